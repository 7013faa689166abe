<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:i="http://dalrevel.com/import-users" exclude-result-prefixes="i">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'importusers_title'"/>
      <xsl:with-param name="help" select="'importusers'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="i:import-users"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="submit">
    <xsl:param name="name"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="concat('importusers_', $name)"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="i:import-users">
    <form method="post" action="{$contextPath}/import" enctype="multipart/form-data">
      <input type="hidden" name="repository" value="{@repository}"/>
      <table>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_repository'"/></xsl:call-template></td>
          <td><xsl:value-of select="@repository"/></td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_file'"/></xsl:call-template></td>
          <td>
            <input type="file" name="file"/>
            <xsl:text> </xsl:text><xsl:value-of select="i:file"/>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_file_type'"/></xsl:call-template></td>
          <td>
            <select name="file_type">
              <xsl:variable name="type" select="i:file-types/@type"/>
              <xsl:for-each select="i:file-types/i:file-type">
                <option value="{@name}">
                  <xsl:if test="@name = $type"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                  <xsl:call-template name="label"><xsl:with-param name="key" select="concat('importusers_type_', @name)"/></xsl:call-template>
                </option>
              </xsl:for-each>
            </select>
            <xsl:text> </xsl:text>
            <input type="checkbox" name="file_zipped" value="on">
              <xsl:if test="i:file/@zipped = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
            </input>
            <xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_zipped'"/></xsl:call-template>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_container'"/></xsl:call-template></td>
          <td>
            <input type="text" name="user_container" size="60" value="{i:user-container}"/>
            <xsl:if test="i:user-container/@browseable = 'true'">
              <xsl:text> </xsl:text>
              <xsl:call-template name="submit"><xsl:with-param name="name" select="'container'"/></xsl:call-template>
            </xsl:if>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_group_import_type'"/></xsl:call-template></td>
          <td>
            <select name="group_import_type">
              <xsl:variable name="gtype" select="i:groups/i:group-import-types/@type"/>
              <xsl:for-each select="i:groups/i:group-import-types/i:group-import-type">
                <option value="{@name}">
                  <xsl:if test="@name = $gtype"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                  <xsl:call-template name="label"><xsl:with-param name="key" select="concat('importusers_group_', @name)"/></xsl:call-template>
                </option>
              </xsl:for-each>
            </select>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_groups'"/></xsl:call-template></td>
          <td>
            <xsl:for-each select="i:groups/i:group">
              <input type="checkbox" name="group_{@name}" value="on">
                <xsl:if test="@checked = 'checked'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input>
              <xsl:value-of select="@name"/>
              <br/>
            </xsl:for-each>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'importusers_delete_users'"/></xsl:call-template></td>
          <td><input type="checkbox" name="delete_users" value="on"/></td>
        </tr>
      </table>
      <p>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'import'"/></xsl:call-template>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'cancel'"/></xsl:call-template>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
