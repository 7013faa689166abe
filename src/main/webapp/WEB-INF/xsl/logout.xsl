<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:l="http://dalrevel.com/logout" exclude-result-prefixes="l">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'logout_page_title'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="l:logout"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- The frame copies this content, which drops disable-output-escaping, so the link back to the
       login page is written here; once logged out, helpDesk is false. -->
  <xsl:template match="l:logout">
    <h2><xsl:value-of select="l:title"/></h2>
    <p><xsl:value-of select="l:message"/></p>
    <xsl:choose>
      <xsl:when test="string($helpDesk) = 'true'">
        <p><a href="{$contextPath}/logout?force=true"><xsl:call-template name="label"><xsl:with-param name="key" select="'logout_force'"/></xsl:call-template></a></p>
      </xsl:when>
      <xsl:otherwise>
        <p><a href="{$contextPath}/login"><xsl:call-template name="label"><xsl:with-param name="key" select="'logout_login'"/></xsl:call-template></a></p>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
