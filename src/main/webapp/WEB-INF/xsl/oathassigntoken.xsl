<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/oath-serialids" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <!-- Set by OathAssignToken. -->
  <xsl:param name="pages" select="1"/>
  <xsl:param name="page" select="1"/>
  <xsl:param name="tokensPerPage" select="50"/>
  <xsl:param name="tokenCount" select="0"/>
  <xsl:param name="assignUserName" select="''"/>
  <xsl:param name="searchSerialId" select="''"/>
  <xsl:param name="usersPageNumber" select="''"/>
  <xsl:param name="usersPerPage" select="''"/>
  <xsl:param name="usersSearchUsername" select="''"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'oathassigntoken_title'"/>
      <xsl:with-param name="help" select="'oathassigntoken'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:oath-serialids"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="o:oath-serialids">
    <h2><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$assignUserName"/></h2>
    <form method="post" action="{$contextPath}/oathAssignToken">
      <input type="hidden" name="oath_assigntoken_username" value="{$assignUserName}"/>
      <input type="hidden" name="oath_oathusers_page_number" value="{$usersPageNumber}"/>
      <input type="hidden" name="oath_oathusers_users_per_page" value="{$usersPerPage}"/>
      <input type="hidden" name="oath_oathusers_search_username" value="{$usersSearchUsername}"/>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_assigntoken_search_serialid" value="{$searchSerialId}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_assigntoken_page_number" size="3" value="{$page}"/> / <xsl:value-of select="$pages"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_per_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_assigntoken_tokens_per_page" size="3" value="{$tokensPerPage}"/>
      <xsl:text> </xsl:text>
      <input type="submit" name="oath_search">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_search'"/></xsl:call-template></xsl:attribute>
      </input>
      <p>
        <select name="oath_assigntoken_serialid_assigned" size="10">
          <xsl:for-each select="o:serialids/o:serialid">
            <option value="{@serialid}"><xsl:value-of select="@serialid"/></option>
          </xsl:for-each>
        </select>
      </p>
      <input type="submit" name="oath_assigntoken_select">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_assign'"/></xsl:call-template></xsl:attribute>
      </input>
      <xsl:text> </xsl:text>
      <a href="{$contextPath}/config/oath/oathusers"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></a>
    </form>
  </xsl:template>
</xsl:stylesheet>
