<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="http://dalrevel.com/status" exclude-result-prefixes="s">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'status_title'"/>
      <xsl:with-param name="help" select="'status'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="s:status"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="s:status">
    <table>
      <xsl:apply-templates select="*"/>
    </table>
  </xsl:template>

  <!-- Items carry a name (a phrase key) or a display text, an optional link and class. -->
  <xsl:template match="s:status/*">
    <tr>
      <xsl:if test="@class">
        <xsl:attribute name="class"><xsl:call-template name="css"><xsl:with-param name="name" select="@class"/></xsl:call-template></xsl:attribute>
      </xsl:if>
      <td>
        <xsl:choose>
          <xsl:when test="@display"><xsl:value-of select="@display"/></xsl:when>
          <xsl:when test="@name"><xsl:call-template name="label"><xsl:with-param name="key" select="@name"/></xsl:call-template></xsl:when>
          <xsl:otherwise><xsl:call-template name="label"><xsl:with-param name="key" select="local-name()"/></xsl:call-template></xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:choose>
          <xsl:when test="@link"><a href="{$contextPath}/{@link}"><xsl:value-of select="."/></a></xsl:when>
          <xsl:when test="@value-link"><a href="{@value-link}"><xsl:value-of select="."/></a></xsl:when>
          <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
        </xsl:choose>
        <xsl:for-each select="@*[not(local-name() = 'name' or local-name() = 'display' or local-name() = 'link' or local-name() = 'value-link' or local-name() = 'class')]">
          <xsl:text> </xsl:text><xsl:value-of select="."/>
        </xsl:for-each>
      </td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
