<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:f="http://dalrevel.com/userfix" exclude-result-prefixes="f">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'userfix_title'"/>
      <xsl:with-param name="help" select="'userfix'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="f:userfix"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="f:userfix">
    <form method="post" action="{$contextPath}/fixusers">
      <xsl:call-template name="label"><xsl:with-param name="key" select="'userfix_repository'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <select name="repository_server">
        <xsl:for-each select="f:repositories/f:repository">
          <option value="{@name}">
            <xsl:if test="@selected = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="@name"/>
          </option>
        </xsl:for-each>
      </select>
      <xsl:text> </xsl:text>
      <input type="submit">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'userfix_find'"/></xsl:call-template></xsl:attribute>
      </input>
    </form>
    <xsl:if test="f:users">
      <h2><xsl:call-template name="label"><xsl:with-param name="key" select="'userfix_duplicates'"/></xsl:call-template></h2>
      <ul>
        <xsl:for-each select="f:users/f:user"><li><xsl:value-of select="@name"/></li></xsl:for-each>
      </ul>
      <xsl:if test="not(f:users/f:user)">
        <p><xsl:call-template name="label"><xsl:with-param name="key" select="'userfix_none'"/></xsl:call-template></p>
      </xsl:if>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
