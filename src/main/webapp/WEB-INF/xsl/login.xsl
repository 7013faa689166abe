<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:l="http://dalrevel.com/login" exclude-result-prefixes="l">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'login_title'"/>
      <xsl:with-param name="help" select="'login'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="l:login"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="l:login">
    <form method="post" action="{$contextPath}/login">
      <table>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'login_username'"/></xsl:call-template></td>
          <td><input type="text" name="username" value="{l:username}"/></td>
        </tr>
        <xsl:if test="@showPassword = 'true'">
          <tr>
            <td><xsl:call-template name="label"><xsl:with-param name="key" select="'login_password'"/></xsl:call-template></td>
            <td><input type="password" name="password" value="{l:password}"/></td>
          </tr>
        </xsl:if>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'login_otc'"/></xsl:call-template></td>
          <td><input type="password" name="otc" value=""/></td>
        </tr>
      </table>
      <xsl:if test="l:sessionid">
        <input type="hidden" name="sessionid" value="{l:sessionid}"/>
        <xsl:if test="@showTuring = 'true'">
          <p><img alt="" src="{$contextPath}/SCImage?sessionid={l:sessionid}"/></p>
        </xsl:if>
      </xsl:if>
      <button type="submit" name="action" value="login"><xsl:call-template name="label"><xsl:with-param name="key" select="'login_button'"/></xsl:call-template></button>
      <xsl:if test="@showTuring = 'true'">
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="sessionstart"><xsl:call-template name="label"><xsl:with-param name="key" select="'login_start_session'"/></xsl:call-template></button>
      </xsl:if>
    </form>
  </xsl:template>
</xsl:stylesheet>
