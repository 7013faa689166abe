<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/edit-oath-sync" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'oathsynctoken_title'"/>
      <xsl:with-param name="help" select="'oathsynctoken'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:token-edit"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- The serial id is kept in the session by the GET. -->
  <xsl:template match="o:token-edit">
    <form method="post" action="{$contextPath}/syncoathtoken">
      <input type="hidden" name="oath_sync_username" value="{o:token/@username}"/>
      <table>
        <tr><td><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_serial_id'"/></xsl:call-template></td><td><xsl:value-of select="o:token/@serialid"/></td></tr>
        <tr><td><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_username'"/></xsl:call-template></td><td><xsl:value-of select="o:token/@username"/></td></tr>
        <tr><td><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_sync_otp1'"/></xsl:call-template></td><td><input type="text" name="oath_sync_otp1" value=""/></td></tr>
        <tr><td><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_sync_otp2'"/></xsl:call-template></td><td><input type="text" name="oath_sync_otp2" value=""/></td></tr>
      </table>
      <p>
        <input type="submit" name="oath_sync_save">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'oath_sync_save'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="oath_sync_cancel">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
