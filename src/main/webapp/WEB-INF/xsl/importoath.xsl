<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://dalrevel.com/import-oath" exclude-result-prefixes="o">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'importoath_title'"/>
      <xsl:with-param name="help" select="'importoath'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="o:import-oath"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="o:import-oath">
    <form method="post" action="{$contextPath}/importoath" enctype="multipart/form-data">
      <table>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_file'"/></xsl:call-template></td>
          <td><input type="file" name="file"/><xsl:text> </xsl:text><xsl:value-of select="o:file"/></td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_file_type'"/></xsl:call-template></td>
          <td>
            <select name="file_type">
              <xsl:variable name="type" select="o:file-types/@type"/>
              <xsl:for-each select="o:file-types/o:file-type">
                <option value="{@name}">
                  <xsl:if test="@name = $type"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                  <xsl:value-of select="@name"/>
                </option>
              </xsl:for-each>
            </select>
            <xsl:text> </xsl:text>
            <input type="checkbox" name="file_zipped" value="on">
              <xsl:if test="o:file/@zipped = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input>
            <xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_zipped'"/></xsl:call-template>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importoath_delete'"/></xsl:call-template></td>
          <td><input type="checkbox" name="delete_users" value="on"/></td>
        </tr>
      </table>
      <p>
        <input type="submit" name="import">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_import'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="cancel">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
