<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:g="http://dalrevel.com/group-rights" exclude-result-prefixes="g">
  <xsl:include href="common.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'grouprights_title'"/>
      <xsl:with-param name="help" select="'grouprights'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="g:group-rights"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <!-- One checkbox chk_<user group>_<helpdesk group> per pair. -->
  <xsl:template match="g:group-rights">
    <form method="post" action="{$contextPath}/grouprights">
      <p>
        <xsl:call-template name="label"><xsl:with-param name="key" select="'grouprights_type'"/></xsl:call-template>
        <xsl:text> </xsl:text>
        <select name="management-type">
          <xsl:for-each select="g:management-types/g:management-type">
            <option value="{@name}">
              <xsl:if test="@selected = 'selected'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
              <xsl:call-template name="label"><xsl:with-param name="key" select="concat('grouprights_', @name)"/></xsl:call-template>
            </option>
          </xsl:for-each>
        </select>
      </p>
      <table>
        <tr>
          <th><xsl:call-template name="label"><xsl:with-param name="key" select="'grouprights_user_group'"/></xsl:call-template></th>
          <xsl:for-each select="g:helpdesk-groups/g:group"><th><xsl:value-of select="."/></th></xsl:for-each>
        </tr>
        <xsl:for-each select="g:rights/g:user-group">
          <xsl:variable name="userGroup" select="@name"/>
          <tr>
            <td><xsl:value-of select="$userGroup"/></td>
            <xsl:for-each select="g:helpdesk-group">
              <td>
                <input type="checkbox" name="chk_{$userGroup}_{@name}" value="on">
                  <xsl:if test="@allowed = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
                </input>
              </td>
            </xsl:for-each>
          </tr>
        </xsl:for-each>
      </table>
      <p>
        <input type="submit" name="apply">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'button_apply'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
