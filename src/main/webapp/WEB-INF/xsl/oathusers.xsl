<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/oath-users" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <!-- Set by OathUserList.displayUsersXml. -->
  <xsl:param name="pages" select="1"/>
  <xsl:param name="page" select="1"/>
  <xsl:param name="usersPerPage" select="50"/>
  <xsl:param name="userCount" select="0"/>
  <xsl:param name="searchSerialId" select="''"/>
  <xsl:param name="searchUserName" select="''"/>
  <xsl:param name="assignSerialId" select="''"/>
  <xsl:param name="assignUserName" select="''"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'oathusers_title'"/>
      <xsl:with-param name="help" select="'oathusers'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:oath-users"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="submit">
    <xsl:param name="name"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="$name"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="o:oath-users">
    <xsl:variable name="action" select="concat($contextPath, '/config/oath/oathusers')"/>
    <form method="post" action="{$action}">
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_oathusers_search_username" value="{$searchUserName}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_users_search_serialid" value="{$searchSerialId}"/>
      <br/>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_oathusers_page_number" size="3" value="{$page}"/> / <xsl:value-of select="$pages"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_per_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_oathusers_users_per_page" size="3" value="{$usersPerPage}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_search'"/></xsl:call-template>
    </form>
    <p><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_user_count'"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$userCount"/></p>
    <table>
      <tr>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_event_count'"/></xsl:call-template></th>
        <th></th>
      </tr>
      <xsl:for-each select="o:users/o:user">
        <tr>
          <td><xsl:value-of select="@username"/></td>
          <td><xsl:value-of select="@serial-id"/></td>
          <td><xsl:value-of select="@event-count"/></td>
          <td>
            <form method="post" action="{$action}">
              <input type="hidden" name="oath_oathusers_page_number" value="{$page}"/>
              <input type="hidden" name="oath_oathusers_users_per_page" value="{$usersPerPage}"/>
              <input type="hidden" name="oath_oathusers_search_username" value="{$searchUserName}"/>
              <input type="hidden" name="oath_oathusers_assign_username" value="{@username}"/>
              <input type="hidden" name="oath_oathusers_assign_serialid" value="{@serial-id}"/>
              <xsl:choose>
                <xsl:when test="@serial-id = ''">
                  <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathusers_request_serialid'"/></xsl:call-template>
                </xsl:when>
                <xsl:otherwise>
                  <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathusers_unset_serialid'"/></xsl:call-template>
                  <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathusers_sync_count'"/></xsl:call-template>
                </xsl:otherwise>
              </xsl:choose>
            </form>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
