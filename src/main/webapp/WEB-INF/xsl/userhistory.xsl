<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:h="http://dalrevel.com/user-history" exclude-result-prefixes="h">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'userhistory_title'"/>
      <xsl:with-param name="help" select="'userhistory'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="h:user-history"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- GET /history/<user>?activity=...; close returns to the user list. -->
  <xsl:template match="h:user-history">
    <h2><xsl:value-of select="@username"/></h2>
    <form method="get">
      <select name="activity">
        <xsl:for-each select="h:activities/h:activity">
          <option value="{@name}">
            <xsl:if test="@selected = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:call-template name="label"><xsl:with-param name="key" select="concat('activity_', @name)"/></xsl:call-template>
          </option>
        </xsl:for-each>
      </select>
      <xsl:text> </xsl:text>
      <input type="submit">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'history_show'"/></xsl:call-template></xsl:attribute>
      </input>
      <xsl:text> </xsl:text>
      <input type="submit" name="close">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'history_close'"/></xsl:call-template></xsl:attribute>
      </input>
    </form>
    <table>
      <xsl:for-each select="h:history-event[1]">
        <tr><xsl:for-each select="@*"><th><xsl:call-template name="label"><xsl:with-param name="key" select="concat('history_', local-name())"/></xsl:call-template></th></xsl:for-each></tr>
      </xsl:for-each>
      <xsl:for-each select="h:history-event">
        <tr><xsl:for-each select="@*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
      </xsl:for-each>
    </table>
    <xsl:if test="not(h:history-event)">
      <p><xsl:call-template name="label"><xsl:with-param name="key" select="'history_none'"/></xsl:call-template></p>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
