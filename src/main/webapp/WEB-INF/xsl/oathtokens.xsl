<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/oath-tokens" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <!-- Set by OathTokenList.displayTokensXml. -->
  <xsl:param name="pages" select="1"/>
  <xsl:param name="page" select="1"/>
  <xsl:param name="tokensPerPage" select="50"/>
  <xsl:param name="tokenCount" select="0"/>
  <xsl:param name="searchSerialId" select="''"/>
  <xsl:param name="searchUserName" select="''"/>
  <xsl:param name="assignSerialId" select="''"/>
  <xsl:param name="assignUserName" select="''"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'oathtokens_title'"/>
      <xsl:with-param name="help" select="'oathtokens'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:oath-tokens"/>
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

  <xsl:template name="state">
    <input type="hidden" name="oath_oathtokens_page_number" value="{$page}"/>
    <input type="hidden" name="oath_oathtokens_tokens_per_page" value="{$tokensPerPage}"/>
    <input type="hidden" name="oath_tokens_search_serialid" value="{$searchSerialId}"/>
    <input type="hidden" name="oath_tokens_search_username" value="{$searchUserName}"/>
  </xsl:template>

  <xsl:template match="o:oath-tokens">
    <xsl:variable name="action" select="concat($contextPath, '/config/oath/oathtokens')"/>
    <form method="post" action="{$action}">
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_tokens_search_serialid" value="{$searchSerialId}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_tokens_search_username" value="{$searchUserName}"/>
      <br/>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_oathtokens_page_number" size="3" value="{$page}"/> / <xsl:value-of select="$pages"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'oath_per_page'"/></xsl:call-template>
      <xsl:text> </xsl:text><input type="text" name="oath_oathtokens_tokens_per_page" size="3" value="{$tokensPerPage}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_search'"/></xsl:call-template>
      <xsl:call-template name="submit"><xsl:with-param name="name" select="'new-command'"/></xsl:call-template>
      <xsl:if test="string($admin) = 'true'">
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'import-command'"/></xsl:call-template>
      </xsl:if>
    </form>
    <p><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_token_count'"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="$tokenCount"/></p>
    <table>
      <tr>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_event_count'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_token_type'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_import_date'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_alloc_date'"/></xsl:call-template></th>
        <th></th>
      </tr>
      <xsl:for-each select="o:tokens/o:token">
        <tr>
          <td><xsl:value-of select="@serial-id"/></td>
          <td><xsl:value-of select="@username"/></td>
          <td><xsl:value-of select="@event-count"/></td>
          <td><xsl:value-of select="@token-type"/></td>
          <td><xsl:value-of select="@import-date"/></td>
          <td><xsl:value-of select="@alloc-date"/></td>
          <td>
            <form method="post" action="{$action}">
              <xsl:call-template name="state"/>
              <input type="hidden" name="oath_oathtokens_assign_serialid" value="{@serial-id}"/>
              <input type="hidden" name="oath_oathtokens_assign_username" value="{@username}"/>
              <xsl:choose>
                <xsl:when test="@username = ''">
                  <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathtokens_request_username'"/></xsl:call-template>
                </xsl:when>
                <xsl:otherwise>
                  <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathtokens_unset_username'"/></xsl:call-template>
                </xsl:otherwise>
              </xsl:choose>
              <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathtokens_sync_count'"/></xsl:call-template>
              <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_oathtokens_delete'"/></xsl:call-template>
            </form>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
