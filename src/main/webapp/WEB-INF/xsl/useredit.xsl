<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:u="http://dalrevel.com/user-edit" exclude-result-prefixes="u">
  <xsl:include href="common.xsl"/>

  <!-- "true" when the repository is a writeable LDAP repository. -->
  <xsl:param name="ldap" select="'false'"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'useredit_title'"/>
      <xsl:with-param name="help" select="'useredit'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="u:user-edit"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="text">
    <xsl:param name="key"/>
    <xsl:call-template name="label"><xsl:with-param name="key" select="$key"/></xsl:call-template>
  </xsl:template>

  <!-- Posts back to the page's own URL (/edit/<user> or /edit). -->
  <xsl:template match="u:user-edit">
    <form method="post">
      <xsl:if test="u:userid"><input type="hidden" name="userid" value="{u:userid}"/></xsl:if>
      <table>
        <tr>
          <td><xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_username'"/></xsl:call-template></td>
          <td>
            <xsl:choose>
              <xsl:when test="@newuser = 'true'"><input type="text" name="username" value="{u:username}"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="u:username"/><xsl:if test="@dirty = 'true'"> *</xsl:if></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
        <xsl:if test="u:userid and string($ldap) = 'true'">
          <tr><td><xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_userid'"/></xsl:call-template></td><td><xsl:value-of select="u:userid"/></td></tr>
        </xsl:if>
        <xsl:for-each select="u:attributes/*">
          <tr>
            <td><xsl:call-template name="text"><xsl:with-param name="key" select="local-name()"/></xsl:call-template></td>
            <td>
              <input name="{local-name()}" value="{.}">
                <xsl:attribute name="type"><xsl:choose><xsl:when test="@password = 'true'">password</xsl:when><xsl:otherwise>text</xsl:otherwise></xsl:choose></xsl:attribute>
              </input>
            </td>
          </tr>
        </xsl:for-each>
        <xsl:if test="@show-password = 'true'">
          <tr>
            <td><xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_password'"/></xsl:call-template></td>
            <td>
              <input type="checkbox" name="change-password" value="true"/>
              <xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_change_password'"/></xsl:call-template>
              <xsl:text> </xsl:text>
              <input type="password" name="password" value=""/>
            </td>
          </tr>
        </xsl:if>
        <xsl:if test="@show-disabled = 'true'">
          <tr>
            <td><xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_disabled'"/></xsl:call-template></td>
            <td>
              <input type="checkbox" name="disabled" value="true">
                <xsl:if test="@disabled = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input>
            </td>
          </tr>
        </xsl:if>
      </table>
      <h2><xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_groups'"/></xsl:call-template></h2>
      <table>
        <xsl:for-each select="u:groups/u:group">
          <tr>
            <td>
              <input type="checkbox" name="group.{.}" value="on">
                <xsl:if test="@member = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
              </input>
            </td>
            <td><xsl:value-of select="."/><xsl:if test="@isAdmin = 'true'"> (<xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_admin_group'"/></xsl:call-template>)</xsl:if></td>
            <td><xsl:value-of select="@definition"/></td>
          </tr>
        </xsl:for-each>
      </table>
      <p>
        <input type="submit" name="edit-ok">
          <xsl:attribute name="value"><xsl:call-template name="text"><xsl:with-param name="key" select="'button_ok'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <input type="submit" name="edit-apply">
          <xsl:attribute name="value"><xsl:call-template name="text"><xsl:with-param name="key" select="'button_apply'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <xsl:if test="string($ldap) = 'true' and not(@newuser = 'true')">
          <input type="submit" name="moveuser">
            <xsl:attribute name="value"><xsl:call-template name="text"><xsl:with-param name="key" select="'useredit_move'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:text> </xsl:text>
        </xsl:if>
        <input type="submit" name="cancel">
          <xsl:attribute name="value"><xsl:call-template name="text"><xsl:with-param name="key" select="'button_cancel'"/></xsl:call-template></xsl:attribute>
        </input>
      </p>
    </form>
  </xsl:template>
</xsl:stylesheet>
