<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>

  <!-- "true" until the server has accepted the agreement. -->
  <xsl:param name="mustAccept" select="'true'"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'eula_title'"/>
      <xsl:with-param name="content">
        <p><xsl:call-template name="label"><xsl:with-param name="key" select="'eula_text'"/></xsl:call-template></p>
        <form method="post" action="{$contextPath}/eula">
          <xsl:choose>
            <xsl:when test="string($mustAccept) = 'true'">
              <input type="submit" name="accept">
                <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'eula_accept'"/></xsl:call-template></xsl:attribute>
              </input>
              <xsl:text> </xsl:text>
              <input type="submit" name="reject">
                <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'eula_reject'"/></xsl:call-template></xsl:attribute>
              </input>
            </xsl:when>
            <xsl:otherwise>
              <p><xsl:call-template name="label"><xsl:with-param name="key" select="'eula_accepted'"/></xsl:call-template></p>
              <input type="submit" name="reject">
                <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'eula_reject'"/></xsl:call-template></xsl:attribute>
              </input>
            </xsl:otherwise>
          </xsl:choose>
        </form>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
