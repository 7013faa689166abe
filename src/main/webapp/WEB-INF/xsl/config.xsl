<?xml version="1.0" encoding="UTF-8"?>
<!-- Configuration editor: renders one group of config.xml as a form. Field names follow
     ConfigurationEditor: <type>.<item> for items, <type>.<list>.<index>.<item> for list elements
     (map items: map.<list>.<index>.<item>$<server>), delete.<list>.<index> to remove an element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:c="http://dalrevel.com/xmlconfig" exclude-result-prefixes="c">
  <xsl:include href="common.xsl"/>

  <!-- Set by ConfigurationEditor.displayConfig. -->
  <xsl:param name="sectionName" select="''"/>
  <xsl:param name="groupName" select="''"/>
  <xsl:param name="groupTranslationName" select="''"/>
  <xsl:param name="isConfigSync" select="'false'"/>
  <xsl:param name="noSyncSectionStr" select="'No'"/>
  <xsl:param name="localAttributesName" select="''"/>
  <xsl:param name="infoMessages" select="''"/>
  <xsl:param name="changedLists" select="''"/>

  <xsl:variable name="config" select="/c:config"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'config_title'"/>
      <xsl:with-param name="help" select="'config'"/>
      <xsl:with-param name="html" select="$infoMessages"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="c:config/c:section[@name = $sectionName]/c:group[@name = $groupName]"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="text">
    <xsl:param name="key"/>
    <xsl:param name="default" select="$key"/>
    <xsl:call-template name="label"><xsl:with-param name="key" select="$key"/><xsl:with-param name="default" select="$default"/></xsl:call-template>
  </xsl:template>

  <xsl:template name="submit">
    <xsl:param name="name"/>
    <xsl:param name="key"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="text"><xsl:with-param name="key" select="$key"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="c:group">
    <h2>
      <xsl:call-template name="text"><xsl:with-param name="key" select="$sectionName"/></xsl:call-template>
      <xsl:text> &gt; </xsl:text>
      <xsl:call-template name="text"><xsl:with-param name="key" select="concat($sectionName, '_', $groupName)"/><xsl:with-param name="default" select="$groupTranslationName"/></xsl:call-template>
    </h2>
    <form method="post" action="{$contextPath}/config/{$sectionName}/{$groupName}">
      <table>
        <xsl:for-each select="*[not(self::c:list)][not(@hidden = 'true')]">
          <xsl:sort select="@order" data-type="number"/>
          <tr>
            <td><xsl:call-template name="text"><xsl:with-param name="key" select="concat($sectionName, '_', $groupName, '_', @name)"/><xsl:with-param name="default" select="@name"/></xsl:call-template></td>
            <td><xsl:apply-templates select="."><xsl:with-param name="field" select="concat(local-name(), '.', @name)"/></xsl:apply-templates></td>
          </tr>
        </xsl:for-each>
      </table>
      <xsl:for-each select="c:list[not(@hidden = 'true')]">
        <xsl:sort select="@order" data-type="number"/>
        <xsl:call-template name="list"/>
      </xsl:for-each>
      <p>
        <xsl:call-template name="submit"><xsl:with-param name="name" select="'apply'"/><xsl:with-param name="key" select="'config_apply'"/></xsl:call-template>
        <xsl:if test="$sectionName = 'repository' and $groupName = 'groups'">
          <xsl:call-template name="submit"><xsl:with-param name="name" select="'grouprights'"/><xsl:with-param name="key" select="'config_group_rights'"/></xsl:call-template>
        </xsl:if>
        <xsl:if test="$sectionName = 'server' and $groupName = 'peers'">
          <xsl:call-template name="submit"><xsl:with-param name="name" select="'peersync'"/><xsl:with-param name="key" select="'config_peer_sync'"/></xsl:call-template>
        </xsl:if>
        <xsl:if test="string($isConfigSync) = 'true' and c:choice[@name = 'type_sync']">
          <xsl:call-template name="submit"><xsl:with-param name="name" select="'synchronisenow'"/><xsl:with-param name="key" select="'config_synchronise_now'"/></xsl:call-template>
        </xsl:if>
      </p>
    </form>
  </xsl:template>

  <!-- Current value of an item: its value, else its default (else the element-def default). -->
  <xsl:template name="current">
    <xsl:param name="item" select="."/>
    <xsl:param name="def" select="/.."/>
    <xsl:choose>
      <xsl:when test="$item/c:value"><xsl:value-of select="$item/c:value"/></xsl:when>
      <xsl:when test="$item/c:default"><xsl:value-of select="$item/c:default"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$def/c:default"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="c:boolean">
    <xsl:param name="field"/>
    <xsl:param name="def" select="/.."/>
    <xsl:variable name="value"><xsl:call-template name="current"><xsl:with-param name="def" select="$def"/></xsl:call-template></xsl:variable>
    <xsl:choose>
      <xsl:when test="@readonly = 'true'"><xsl:call-template name="text"><xsl:with-param name="key" select="$value"/></xsl:call-template></xsl:when>
      <xsl:otherwise>
        <select name="{$field}">
          <option value="true"><xsl:if test="$value = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:call-template name="text"><xsl:with-param name="key" select="'true'"/></xsl:call-template></option>
          <option value="false"><xsl:if test="$value != 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:call-template name="text"><xsl:with-param name="key" select="'false'"/></xsl:call-template></option>
        </select>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="c:string | c:long | c:schedule">
    <xsl:param name="field"/>
    <xsl:param name="def" select="/.."/>
    <xsl:variable name="value"><xsl:call-template name="current"><xsl:with-param name="def" select="$def"/></xsl:call-template></xsl:variable>
    <xsl:choose>
      <xsl:when test="@readonly = 'true'"><xsl:value-of select="$value"/></xsl:when>
      <xsl:otherwise>
        <input type="text" name="{$field}" value="{$value}">
          <xsl:if test="@maxlength"><xsl:attribute name="maxlength"><xsl:value-of select="@maxlength"/></xsl:attribute></xsl:if>
        </input>
        <xsl:if test="@browseable = 'true' and $sectionName = 'repository' and not($def)">
          <xsl:text> </xsl:text>
          <xsl:call-template name="submit"><xsl:with-param name="name" select="concat('browse.', @name)"/><xsl:with-param name="key" select="'config_browse'"/></xsl:call-template>
        </xsl:if>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The stored text is never sent to the page; the field is named (and so posted) only once
       something is typed into it. -->
  <xsl:template match="c:encrypted | c:secret">
    <xsl:param name="field"/>
    <xsl:if test="not(@readonly = 'true')">
      <input type="password" value="" oninput="this.name='{$field}'"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="c:choice">
    <xsl:param name="field"/>
    <xsl:param name="def" select="/.."/>
    <xsl:variable name="options" select="c:option | $def[not(current()/c:option)]/c:option"/>
    <xsl:variable name="value">
      <xsl:choose>
        <xsl:when test="c:option[@selected = 'true']"><xsl:value-of select="c:option[@selected = 'true']"/></xsl:when>
        <xsl:when test="c:value"><xsl:value-of select="c:value"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$options[@default = 'true']"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="@readonly = 'true'"><xsl:value-of select="$value"/></xsl:when>
      <xsl:otherwise>
        <select name="{$field}">
          <xsl:for-each select="$options">
            <option value="{.}">
              <xsl:if test=". = $value"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
              <xsl:choose>
                <xsl:when test="@displayValue"><xsl:value-of select="@displayValue"/></xsl:when>
                <xsl:otherwise><xsl:call-template name="text"><xsl:with-param name="key" select="string(.)"/></xsl:call-template></xsl:otherwise>
              </xsl:choose>
            </option>
          </xsl:for-each>
        </select>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- A lookup offers the names of the elements of the list it names. -->
  <xsl:template match="c:lookup">
    <xsl:param name="field"/>
    <xsl:param name="def" select="/.."/>
    <xsl:variable name="lookup" select="(@lookup | $def/@lookup)[1]"/>
    <xsl:variable name="blank" select="(@blank | $def/@blank)[1]"/>
    <xsl:variable name="value" select="string(c:value)"/>
    <xsl:choose>
      <xsl:when test="@readonly = 'true'"><xsl:value-of select="$value"/></xsl:when>
      <xsl:otherwise>
        <select name="{$field}">
          <option value=""><xsl:if test="$blank"><xsl:call-template name="text"><xsl:with-param name="key" select="$blank"/></xsl:call-template></xsl:if></option>
          <xsl:for-each select="$config//c:list[@name = $lookup]">
            <xsl:variable name="nameItem" select="@nameItem"/>
            <xsl:for-each select="c:element/*[@name = $nameItem]/c:value">
              <option value="{.}"><xsl:if test=". = $value"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
            </xsl:for-each>
          </xsl:for-each>
        </select>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="c:map">
    <xsl:param name="field"/>
    <xsl:param name="def" select="/.."/>
    <xsl:variable name="value"><xsl:call-template name="current"><xsl:with-param name="def" select="$def"/></xsl:call-template></xsl:variable>
    <input type="text" name="{$field}" value="{$value}"/>
  </xsl:template>

  <!-- A list: one row per element, then an empty row that adds an element when filled in. -->
  <xsl:template name="list">
    <xsl:variable name="list" select="."/>
    <xsl:variable name="listName" select="@name"/>
    <xsl:variable name="defs" select="c:element-def/*[not(@hidden = 'true')]"/>
    <h3><xsl:call-template name="text"><xsl:with-param name="key" select="concat($sectionName, '_', $groupName, '_', $listName)"/><xsl:with-param name="default" select="$listName"/></xsl:call-template></h3>
    <table>
      <tr>
        <xsl:for-each select="$defs">
          <xsl:sort select="@order" data-type="number"/>
          <th>
            <xsl:call-template name="text"><xsl:with-param name="key" select="concat($sectionName, '_', $groupName, '_', $listName, '_', @name)"/><xsl:with-param name="default" select="@name"/></xsl:call-template>
            <xsl:if test="self::c:map"> (<xsl:value-of select="@server"/>)</xsl:if>
          </th>
        </xsl:for-each>
        <th></th>
      </tr>
      <xsl:for-each select="c:element">
        <xsl:variable name="element" select="."/>
        <xsl:variable name="index" select="position() - 1"/>
        <tr>
          <xsl:for-each select="$defs">
            <xsl:sort select="@order" data-type="number"/>
            <xsl:variable name="def" select="."/>
            <xsl:variable name="item" select="$element/*[local-name() = local-name(current()) and @name = current()/@name and (not(current()/@server) or @server = current()/@server)]"/>
            <xsl:variable name="field">
              <xsl:value-of select="concat(local-name(), '.', $listName, '.', $index, '.', @name)"/>
              <xsl:if test="self::c:map"><xsl:value-of select="concat('$', @server)"/></xsl:if>
            </xsl:variable>
            <td>
              <xsl:choose>
                <xsl:when test="$item and $element/@readonly = 'true' and not(self::c:boolean or self::c:choice or self::c:lookup)">
                  <xsl:value-of select="$item/c:value"/>
                </xsl:when>
                <xsl:when test="$item"><xsl:apply-templates select="$item"><xsl:with-param name="field" select="$field"/><xsl:with-param name="def" select="$def"/></xsl:apply-templates></xsl:when>
                <xsl:otherwise><xsl:apply-templates select="$def"><xsl:with-param name="field" select="$field"/><xsl:with-param name="def" select="$def"/></xsl:apply-templates></xsl:otherwise>
              </xsl:choose>
              <xsl:if test="self::c:map and $sectionName = 'repository'">
                <xsl:text> </xsl:text>
                <xsl:call-template name="submit"><xsl:with-param name="name" select="concat('browse.', $listName, '.', $index, '.', @server)"/><xsl:with-param name="key" select="'config_browse'"/></xsl:call-template>
              </xsl:if>
            </td>
          </xsl:for-each>
          <td>
            <xsl:if test="not(@readonly = 'true')">
              <xsl:call-template name="submit"><xsl:with-param name="name" select="concat('delete.', $listName, '.', $index)"/><xsl:with-param name="key" select="'config_delete'"/></xsl:call-template>
            </xsl:if>
          </td>
        </tr>
      </xsl:for-each>
      <tr>
        <xsl:variable name="index" select="count(c:element)"/>
        <xsl:for-each select="$defs">
          <xsl:sort select="@order" data-type="number"/>
          <xsl:variable name="field">
            <xsl:value-of select="concat(local-name(), '.', $listName, '.', $index, '.', @name)"/>
            <xsl:if test="self::c:map"><xsl:value-of select="concat('$', @server)"/></xsl:if>
          </xsl:variable>
          <td><xsl:apply-templates select="."><xsl:with-param name="field" select="$field"/><xsl:with-param name="def" select="."/></xsl:apply-templates></td>
        </xsl:for-each>
        <td><xsl:call-template name="text"><xsl:with-param name="key" select="'config_add'"/></xsl:call-template></td>
      </tr>
    </table>
  </xsl:template>
</xsl:stylesheet>
