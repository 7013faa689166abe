<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:p="http://dalrevel.com/pid-user" exclude-result-prefixes="p">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'piduser_title'"/>
      <xsl:with-param name="help" select="'piduser'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="p:pid-user"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- Posts back to /pid/<user>: register, delete.<device id> or cancel. -->
  <xsl:template match="p:pid-user">
    <h2><xsl:value-of select="p:username"/></h2>
    <form method="post">
      <table>
        <xsl:for-each select="p:device">
          <tr>
            <td><xsl:call-template name="label"><xsl:with-param name="key" select="'pid_device'"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="p:id"/></td>
            <td>
              <xsl:if test="p:key">
                <xsl:call-template name="label"><xsl:with-param name="key" select="'pid_key'"/></xsl:call-template><xsl:text> </xsl:text><xsl:value-of select="p:key"/>
              </xsl:if>
              <xsl:for-each select="p:sub-device">
                <div>
                  <xsl:value-of select="p:id"/>
                  <xsl:for-each select="p:attribute"><xsl:text> </xsl:text><xsl:value-of select="p:name"/>=<xsl:value-of select="p:value"/></xsl:for-each>
                </div>
              </xsl:for-each>
            </td>
            <td>
              <input type="submit" name="delete.{p:id}">
                <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'pid_delete'"/></xsl:call-template></xsl:attribute>
              </input>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <p>
        <input type="submit" name="register">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'pid_register'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="cancel">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
