<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/edit-oath" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'oathtokenedit_title'"/>
      <xsl:with-param name="help" select="'oathtokenedit'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:token-edit"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="field">
    <xsl:param name="name"/>
    <xsl:param name="value"/>
    <tr>
      <td><xsl:call-template name="label"><xsl:with-param name="key" select="$name"/></xsl:call-template></td>
      <td><input type="text" name="{$name}" value="{$value}"/></td>
    </tr>
  </xsl:template>

  <xsl:template name="submit">
    <xsl:param name="name"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="$name"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="o:token-edit">
    <form method="post" action="{$contextPath}/editoath">
      <table>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'oath_edit_serialid'"/><xsl:with-param name="value" select="o:token/@serialid"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'oath_edit_seed'"/><xsl:with-param name="value" select="o:token/@seed"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'oath_edit_event_count'"/><xsl:with-param name="value" select="o:token/@eventCount"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'oath_edit_import_timestamp'"/><xsl:with-param name="value" select="''"/></xsl:call-template>
      </table>
      <p>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_edit_save'"/></xsl:call-template>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_edit_done'"/></xsl:call-template>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'oath_edit_cancel'"/></xsl:call-template>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
