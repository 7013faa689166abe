<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:b="http://dalrevel.com/ldapbrowser" exclude-result-prefixes="b">
  <xsl:include href="common.xsl"/>

  <!-- Set by LDAPViewer.process2. -->
  <xsl:param name="reason" select="''"/>
  <xsl:param name="field" select="''"/>
  <xsl:param name="title" select="''"/>
  <xsl:param name="displaycount" select="50"/>
  <xsl:param name="start" select="0"/>
  <xsl:param name="more" select="''"/>
  <xsl:param name="usercount" select="-1"/>
  <xsl:param name="show" select="'PAGE'"/>
  <xsl:param name="reposName" select="''"/>
  <xsl:param name="path" select="''"/>
  <xsl:param name="displayPath" select="''"/>
  <xsl:param name="group" select="''"/>
  <xsl:param name="user" select="''"/>
  <xsl:param name="servletName" select="'browse'"/>
  <xsl:param name="parent" select="''"/>
  <xsl:param name="memberAttributeName" select="''"/>
  <xsl:param name="canCreateGroup" select="''"/>
  <xsl:param name="canCreateUser" select="''"/>
  <xsl:param name="canCreateContainer" select="''"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'ldapbrowser_title'"/>
      <xsl:with-param name="help" select="'ldapbrowser'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="b:repository"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="submit">
    <xsl:param name="name"/>
    <xsl:param name="key"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="$key"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <!-- Entries are buttons posting their link form as path (or user), so no URL encoding is needed. -->
  <xsl:template name="entry">
    <xsl:param name="name" select="'path'"/>
    <li><button type="submit" name="{$name}" value="{@name}"><xsl:value-of select="."/></button></li>
  </xsl:template>

  <xsl:template match="b:repository">
    <xsl:if test="$title != ''">
      <h2><xsl:call-template name="label"><xsl:with-param name="key" select="$title"/></xsl:call-template></h2>
    </xsl:if>
    <xsl:for-each select="b:error | b:message">
      <div>
        <xsl:attribute name="class"><xsl:call-template name="css"><xsl:with-param name="name" select="'error'"/></xsl:call-template></xsl:attribute>
        <xsl:value-of select="self::b:error/b:message | self::b:message"/>
      </div>
    </xsl:for-each>
    <form method="post" action="{$contextPath}/{$servletName}">
      <p>
        <xsl:value-of select="$reposName"/>: <xsl:value-of select="$displayPath"/>
      </p>
      <p>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'root'"/><xsl:with-param name="key" select="'browser_root'"/></xsl:call-template>
        <xsl:if test="$parent != ''">
          <button type="submit" name="path" value="{$parent}"><xsl:call-template name="label"><xsl:with-param name="key" select="'browser_parent'"/></xsl:call-template></button>
          <xsl:text> </xsl:text>
        </xsl:if>
        <xsl:if test="$reason != ''">
          <xsl:call-template name="submit"><xsl:with-param name="name" select="'select'"/><xsl:with-param name="key" select="'browser_select'"/></xsl:call-template>
        </xsl:if>
      </p>
      <xsl:if test="b:subContainers">
        <h3><xsl:call-template name="label"><xsl:with-param name="key" select="'browser_containers'"/></xsl:call-template></h3>
        <ul><xsl:for-each select="b:subContainers/b:subContainer"><xsl:call-template name="entry"/></xsl:for-each></ul>
      </xsl:if>
      <xsl:if test="b:groups">
        <h3><xsl:call-template name="label"><xsl:with-param name="key" select="'browser_groups'"/></xsl:call-template></h3>
        <ul><xsl:for-each select="b:groups/b:group"><xsl:call-template name="entry"/></xsl:for-each></ul>
      </xsl:if>
      <xsl:if test="b:users">
        <h3><xsl:call-template name="label"><xsl:with-param name="key" select="'browser_users'"/></xsl:call-template></h3>
        <ul><xsl:for-each select="b:users/b:user"><xsl:call-template name="entry"/></xsl:for-each></ul>
      </xsl:if>
      <xsl:if test="b:members">
        <h3>
          <xsl:call-template name="label"><xsl:with-param name="key" select="'browser_members'"/></xsl:call-template>
          <xsl:if test="number($usercount) &gt;= 0"> (<xsl:value-of select="$usercount"/>)</xsl:if>
        </h3>
        <ul>
          <xsl:for-each select="b:members/b:member">
            <xsl:choose>
              <xsl:when test="@error = '1'"><li><xsl:value-of select="b:message"/></li></xsl:when>
              <xsl:when test="@type = 'user'">
                <li><button type="submit" name="user" value="{@name}"><xsl:value-of select="b:fullname"/></button><xsl:text> </xsl:text><xsl:value-of select="b:username"/></li>
              </xsl:when>
              <xsl:otherwise>
                <li><button type="submit" name="path" value="{@name}"><xsl:value-of select="b:fullname"/></button></li>
              </xsl:otherwise>
            </xsl:choose>
          </xsl:for-each>
        </ul>
        <p>
          <xsl:call-template name="label"><xsl:with-param name="key" select="'browser_show'"/></xsl:call-template>
          <xsl:text> </xsl:text>
          <select name="show">
            <option value="PAGE"><xsl:if test="$show = 'PAGE'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>PAGE</option>
            <option value="SINGLE"><xsl:if test="$show = 'SINGLE'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>SINGLE</option>
            <option value="COUNT"><xsl:if test="$show = 'COUNT'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>COUNT</option>
            <option value="ALL"><xsl:if test="$show = 'ALL'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>ALL</option>
          </select>
          <xsl:text> </xsl:text>
          <xsl:call-template name="label"><xsl:with-param name="key" select="'browser_start'"/></xsl:call-template>
          <xsl:text> </xsl:text>
          <input type="text" name="start" size="5" value="{$start}"/>
          <xsl:text> </xsl:text>
          <xsl:call-template name="label"><xsl:with-param name="key" select="'browser_display_count'"/></xsl:call-template>
          <xsl:text> </xsl:text>
          <input type="text" name="displaycount" size="5" value="{$displaycount}"/>
          <xsl:text> </xsl:text>
          <xsl:call-template name="submit"><xsl:with-param name="name" select="'refresh'"/><xsl:with-param name="key" select="'browser_refresh'"/></xsl:call-template>
          <xsl:if test="$more != ''"><xsl:call-template name="label"><xsl:with-param name="key" select="'browser_more'"/></xsl:call-template></xsl:if>
        </p>
      </xsl:if>
      <xsl:if test="b:user-details">
        <h3><xsl:value-of select="b:user-details/b:name"/></h3>
        <xsl:if test="b:container"><p><xsl:value-of select="b:container"/></p></xsl:if>
        <table>
          <xsl:for-each select="b:user-details/b:attribute">
            <tr>
              <td><xsl:value-of select="@name"/><xsl:if test="@required = '1'"> *</xsl:if></td>
              <td><xsl:for-each select="b:value"><xsl:value-of select="."/><br/></xsl:for-each></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:if test="$canCreateGroup = 'true'">
        <p><input type="text" name="newGroup" value=""/><xsl:text> </xsl:text><xsl:call-template name="submit"><xsl:with-param name="name" select="'addGroup'"/><xsl:with-param name="key" select="'browser_add_group'"/></xsl:call-template></p>
      </xsl:if>
      <xsl:if test="$canCreateUser = 'true'">
        <p><input type="text" name="newUser" value=""/><xsl:text> </xsl:text><xsl:call-template name="submit"><xsl:with-param name="name" select="'addUser'"/><xsl:with-param name="key" select="'browser_add_user'"/></xsl:call-template></p>
      </xsl:if>
      <xsl:if test="$canCreateContainer = 'true'">
        <p><input type="text" name="newContainer" value=""/><xsl:text> </xsl:text><xsl:call-template name="submit"><xsl:with-param name="name" select="'addContainer'"/><xsl:with-param name="key" select="'browser_add_container'"/></xsl:call-template></p>
      </xsl:if>
    </form>
  </xsl:template>
</xsl:stylesheet>
