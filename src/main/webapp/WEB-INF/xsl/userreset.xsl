<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:r="http://dalrevel.com/user-reset" exclude-result-prefixes="r">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'userreset_title'"/>
      <xsl:with-param name="help" select="'userreset'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="r:user-reset"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- Posts back to /reset/<user>/<pin|password>; the fields are named after the credential. -->
  <xsl:template match="r:user-reset">
    <xsl:variable name="credential" select="string(r:credential)"/>
    <h2><xsl:value-of select="r:username"/></h2>
    <form method="post">
      <table>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="concat('reset_new_', $credential)"/></xsl:call-template></td>
          <td><input type="password" name="{$credential}" value=""/></td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="concat('reset_confirm_', $credential)"/></xsl:call-template></td>
          <td><input type="password" name="{$credential}2" value=""/></td>
        </tr>
      </table>
      <p>
        <input type="submit" name="reset">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_ok'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="cancel">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
