<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:e="http://dalrevel.com/error" exclude-result-prefixes="e">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'error_title'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="e:error"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="e:error">
    <p>
      <xsl:choose>
        <xsl:when test="e:PinsafeValid/@value = 'yes'"><xsl:call-template name="label"><xsl:with-param name="key" select="'error_server_valid'"/></xsl:call-template></xsl:when>
        <xsl:otherwise><xsl:call-template name="label"><xsl:with-param name="key" select="'error_server_invalid'"/></xsl:call-template></xsl:otherwise>
      </xsl:choose>
    </p>
    <p><a href="{e:PinsafeUrl}/login"><xsl:call-template name="label"><xsl:with-param name="key" select="'error_login_link'"/></xsl:call-template></a></p>
  </xsl:template>
</xsl:stylesheet>
