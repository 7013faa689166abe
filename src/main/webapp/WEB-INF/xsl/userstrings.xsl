<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="http://dalrevel.com/user-strings" exclude-result-prefixes="s">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'userstrings_title'"/>
      <xsl:with-param name="help" select="'userstrings'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="s:user-strings"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="button">
    <xsl:param name="name"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="concat('strings_', $name)"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <!-- Posts back to /strings/<user>: show, show_dual or return. -->
  <xsl:template match="s:user-strings">
    <form method="post">
      <xsl:for-each select="s:user">
        <h2><xsl:value-of select="@username"/></h2>
        <xsl:if test="s:single">
          <h3><xsl:call-template name="label"><xsl:with-param name="key" select="'strings_single'"/></xsl:call-template></h3>
          <xsl:if test="s:single/@sessionid">
            <p><img alt="" src="{$contextPath}/SCImage?sessionid={s:single/@sessionid}"/></p>
          </xsl:if>
          <xsl:call-template name="button"><xsl:with-param name="name" select="'show'"/></xsl:call-template>
        </xsl:if>
        <xsl:if test="s:dual">
          <h3><xsl:call-template name="label"><xsl:with-param name="key" select="'strings_dual'"/></xsl:call-template></h3>
          <xsl:choose>
            <xsl:when test="s:dual/@ondemand = 'true'">
              <xsl:if test="s:dual/@sessionid">
                <p><img alt="" src="{$contextPath}/DCImage?sessionid={s:dual/@sessionid}"/></p>
              </xsl:if>
              <xsl:call-template name="button"><xsl:with-param name="name" select="'show_dual'"/></xsl:call-template>
            </xsl:when>
            <xsl:otherwise>
              <p>
                <xsl:call-template name="label"><xsl:with-param name="key" select="'strings_index'"/></xsl:call-template>
                <xsl:text> </xsl:text><xsl:value-of select="s:dual/@index"/>
              </p>
              <p><img alt="" src="{$contextPath}/DCImage?username={@username}"/></p>
            </xsl:otherwise>
          </xsl:choose>
        </xsl:if>
        <xsl:if test="s:token">
          <h3><xsl:call-template name="label"><xsl:with-param name="key" select="'strings_token'"/></xsl:call-template></h3>
          <p>
            <xsl:call-template name="label"><xsl:with-param name="key" select="'strings_index'"/></xsl:call-template>
            <xsl:text> </xsl:text><xsl:value-of select="s:token/@index"/>
          </p>
          <p><img alt="" src="{$contextPath}/TokenImage?username={@username}&amp;index={s:token/@index}"/></p>
        </xsl:if>
      </xsl:for-each>
      <p><xsl:call-template name="button"><xsl:with-param name="name" select="'return'"/></xsl:call-template></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
