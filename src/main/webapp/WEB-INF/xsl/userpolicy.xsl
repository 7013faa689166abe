<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:p="http://dalrevel.com/user-policy" exclude-result-prefixes="p">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'userpolicy_title'"/>
      <xsl:with-param name="help" select="'userpolicy'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="p:user-policy"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- Posts back to /policy/<user>; a flag is set when its checkbox is sent. -->
  <xsl:template match="p:user-policy">
    <h2><xsl:value-of select="p:username"/></h2>
    <form method="post">
      <table>
        <xsl:for-each select="p:timestamps/p:timestamp">
          <tr>
            <td><xsl:call-template name="label"><xsl:with-param name="key" select="concat('policy_', @name)"/></xsl:call-template></td>
            <td class="timestamp"><xsl:value-of select="."/></td>
          </tr>
        </xsl:for-each>
        <xsl:for-each select="p:flags/p:flag">
          <tr>
            <td><xsl:call-template name="label"><xsl:with-param name="key" select="concat('policy_', @name)"/></xsl:call-template></td>
            <td>
              <input type="checkbox" name="{@name}" value="on">
                <xsl:if test=". = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                <xsl:if test="@editable = 'false'"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
              </input>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <p>
        <input type="submit" name="edit-ok">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_ok'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="edit-apply">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_apply'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="cancel">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
