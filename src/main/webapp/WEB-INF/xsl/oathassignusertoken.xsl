<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/oath-usernames" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <!-- Set by OathAssignUser. -->
  <xsl:param name="pages" select="1"/>
  <xsl:param name="page" select="1"/>
  <xsl:param name="usernamesPerPage" select="50"/>
  <xsl:param name="usernameCount" select="0"/>
  <xsl:param name="assignSerialId" select="''"/>
  <xsl:param name="searchUserName" select="''"/>
  <xsl:param name="tokensPageNumber" select="''"/>
  <xsl:param name="tokensPerPage" select="''"/>
  <xsl:param name="tokensSearchSerialId" select="''"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'oathassignuser_title'"/>
      <xsl:with-param name="help" select="'oathassignuser'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:oath-usernames"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="o:oath-usernames">
    <h2><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$assignSerialId"/></h2>
    <form method="post" action="{$contextPath}/oathAssignUser">
      <input type="hidden" name="oath_assignuser_serialid" value="{$assignSerialId}"/>
      <input type="hidden" name="oath_oathtokens_page_number" value="{$tokensPageNumber}"/>
      <input type="hidden" name="oath_oathtokens_tokens_per_page" value="{$tokensPerPage}"/>
      <input type="hidden" name="oath_tokens_search_serialid" value="{$tokensSearchSerialId}"/>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_assignuser_search_username" value="{$searchUserName}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_assignuser_page_number" size="3" value="{$page}"/> / <xsl:value-of select="$pages"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_per_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_assignuser_users_per_page" size="3" value="{$usernamesPerPage}"/>
      <xsl:text> </xsl:text>
      <input type="submit" name="oath_search">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_search'"/></xsl:call-template></xsl:attribute>
      </input>
      <p>
        <select name="oath_assignuser_username_assigned" size="10">
          <xsl:for-each select="o:usernames/o:username">
            <option value="{@username}"><xsl:value-of select="@username"/></option>
          </xsl:for-each>
        </select>
      </p>
      <input type="submit" name="oath_assignuser_select">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_assign'"/></xsl:call-template></xsl:attribute>
      </input>
      <xsl:text> </xsl:text>
      <a href="{$contextPath}/config/oath/oathtokens"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></a>
    </form>
  </xsl:template>
</xsl:stylesheet>
