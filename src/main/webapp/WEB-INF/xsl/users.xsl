<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:u="http://dalrevel.com/users" exclude-result-prefixes="u">
  <xsl:include href="common.xsl"/>

  <!-- Set by UserList.displayUsers. -->
  <xsl:param name="page" select="1"/>
  <xsl:param name="pages" select="1"/>
  <xsl:param name="search" select="''"/>
  <xsl:param name="filter" select="''"/>
  <xsl:param name="searchField" select="'username'"/>
  <xsl:param name="repository" select="''"/>
  <xsl:param name="maxUsers" select="''"/>
  <xsl:param name="usersPerPage" select="''"/>
  <xsl:param name="filterType" select="'contains'"/>
  <xsl:param name="userCount" select="0"/>
  <xsl:param name="view" select="'rights'"/>
  <xsl:param name="xmlHelpDesk" select="'false'"/>
  <xsl:param name="canPurge" select="'false'"/>
  <xsl:param name="userGroup" select="''"/>
  <xsl:param name="editable" select="''"/>
  <xsl:param name="userSet" select="'database'"/>
  <xsl:param name="noReset" select="'false'"/>
  <xsl:param name="showProvision" select="'false'"/>
  <xsl:param name="provisionCount" select="0"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'users_title'"/>
      <xsl:with-param name="help" select="'users'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="u:users"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="option">
    <xsl:param name="value"/>
    <xsl:param name="current"/>
    <xsl:param name="key" select="$value"/>
    <option value="{$value}">
      <xsl:if test="string($value) = string($current)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
      <xsl:call-template name="label"><xsl:with-param name="key" select="$key"/></xsl:call-template>
    </option>
  </xsl:template>

  <xsl:template match="u:users">
    <!-- Search and display options (GET). -->
    <form method="get" action="{$contextPath}/users">
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_repository'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <select name="repository_server">
        <xsl:for-each select="u:servers/u:server">
          <option value="{@serverID}">
            <xsl:if test="not(@serverID)"><xsl:attribute name="value"><xsl:value-of select="."/></xsl:attribute></xsl:if>
            <xsl:if test="@selected = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:call-template name="label"><xsl:with-param name="key" select="string(.)"/></xsl:call-template>
          </option>
        </xsl:for-each>
      </select>
      <xsl:text> </xsl:text>
      <select name="searchField">
        <xsl:call-template name="option"><xsl:with-param name="value" select="'username'"/><xsl:with-param name="current" select="$searchField"/><xsl:with-param name="key" select="'users_search_username'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'surname'"/><xsl:with-param name="current" select="$searchField"/><xsl:with-param name="key" select="'users_search_surname'"/></xsl:call-template>
      </select>
      <select name="filterType">
        <xsl:call-template name="option"><xsl:with-param name="value" select="'contains'"/><xsl:with-param name="current" select="$filterType"/><xsl:with-param name="key" select="'users_filter_contains'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'starts'"/><xsl:with-param name="current" select="$filterType"/><xsl:with-param name="key" select="'users_filter_starts'"/></xsl:call-template>
      </select>
      <input type="text" name="search" value="{$search}"/>
      <br/>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_filter'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <select name="filter">
        <xsl:call-template name="option"><xsl:with-param name="value" select="''"/><xsl:with-param name="current" select="$filter"/><xsl:with-param name="key" select="'users_filter_all'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'active'"/><xsl:with-param name="current" select="$filter"/><xsl:with-param name="key" select="'users_filter_active'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'locked'"/><xsl:with-param name="current" select="$filter"/><xsl:with-param name="key" select="'users_filter_locked'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'disabled'"/><xsl:with-param name="current" select="$filter"/><xsl:with-param name="key" select="'users_filter_disabled'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'deleted'"/><xsl:with-param name="current" select="$filter"/><xsl:with-param name="key" select="'users_filter_deleted'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'inactive'"/><xsl:with-param name="current" select="$filter"/><xsl:with-param name="key" select="'users_filter_inactive'"/></xsl:call-template>
      </select>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_view'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <select name="view">
        <xsl:call-template name="option"><xsl:with-param name="value" select="'rights'"/><xsl:with-param name="current" select="$view"/><xsl:with-param name="key" select="'users_view_rights'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'transport'"/><xsl:with-param name="current" select="$view"/><xsl:with-param name="key" select="'users_view_transport'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'groups'"/><xsl:with-param name="current" select="$view"/><xsl:with-param name="key" select="'users_view_groups'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'attributes'"/><xsl:with-param name="current" select="$view"/><xsl:with-param name="key" select="'users_view_attributes'"/></xsl:call-template>
        <xsl:call-template name="option"><xsl:with-param name="value" select="'repository'"/><xsl:with-param name="current" select="$view"/><xsl:with-param name="key" select="'users_view_repository'"/></xsl:call-template>
      </select>
      <xsl:if test="u:groups">
        <xsl:text> </xsl:text>
        <xsl:call-template name="label"><xsl:with-param name="key" select="'users_group'"/></xsl:call-template>
        <xsl:text> </xsl:text>
        <select name="group">
          <option value=""><xsl:call-template name="label"><xsl:with-param name="key" select="'users_group_any'"/></xsl:call-template></option>
          <xsl:for-each select="u:groups/u:group">
            <xsl:call-template name="option"><xsl:with-param name="value" select="string(.)"/><xsl:with-param name="current" select="$userGroup"/></xsl:call-template>
          </xsl:for-each>
        </select>
      </xsl:if>
      <br/>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_per_page'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <input type="text" name="users_per_page" size="4" value="{$usersPerPage}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_max_users'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <input type="text" name="max_users" size="6" value="{$maxUsers}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_page'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <input type="text" name="page" size="3" value="{$page}"/>
      <xsl:text> / </xsl:text><xsl:value-of select="$pages"/>
      <xsl:text> </xsl:text>
      <input type="submit">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_show'"/></xsl:call-template></xsl:attribute>
      </input>
    </form>
    <p>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'users_count'"/></xsl:call-template>
      <xsl:text> </xsl:text><xsl:value-of select="$userCount"/>
    </p>
    <xsl:if test="string($editable) = 'true' and (string($admin) = 'true' or string($xmlHelpDesk) = 'true')">
      <p><a href="{$contextPath}/edit?repository_server={$repository}"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_add_user'"/></xsl:call-template></a>
      <xsl:if test="string($admin) = 'true'">
        <xsl:text> | </xsl:text>
        <a href="{$contextPath}/import?repository_server={$repository}"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_import'"/></xsl:call-template></a>
      </xsl:if>
      </p>
    </xsl:if>

    <!-- Actions (POST). Per-user buttons are named "<encoded name>.<action>". -->
    <form method="post" action="{$contextPath}/users">
      <input type="hidden" name="repository_server" value="{$repository}"/>
      <table>
        <xsl:attribute name="class"><xsl:call-template name="css"><xsl:with-param name="name" select="'list'"/></xsl:call-template></xsl:attribute>
        <tr>
          <th><xsl:call-template name="label"><xsl:with-param name="key" select="'users_username'"/></xsl:call-template></th>
          <th><xsl:call-template name="label"><xsl:with-param name="key" select="concat('users_view_', $view)"/></xsl:call-template></th>
          <th><xsl:call-template name="label"><xsl:with-param name="key" select="'users_state'"/></xsl:call-template></th>
          <th><xsl:call-template name="label"><xsl:with-param name="key" select="'users_actions'"/></xsl:call-template></th>
        </tr>
        <xsl:apply-templates select="u:user"/>
      </table>
      <p>
        <xsl:if test="@master = 'true'">
          <input type="submit" name="synchronise">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_synchronise'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:text> </xsl:text>
          <input type="submit" name="syncusercount">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_sync_count'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:text> </xsl:text>
        </xsl:if>
        <input type="submit" name="undelete">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_undelete_all'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:if test="string($canPurge) = 'true'">
          <xsl:text> </xsl:text>
          <input type="submit" name="purge">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_purge_all'"/></xsl:call-template></xsl:attribute>
          </input>
        </xsl:if>
        <xsl:if test="string($showProvision) = 'true'">
          <xsl:text> </xsl:text>
          <input type="submit" name="provision">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_bulk_provision'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:if test="number($provisionCount) &gt; 0">
            <xsl:text> </xsl:text>
            <input type="submit" name="noprovision">
              <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'users_bulk_provision_cancel'"/></xsl:call-template></xsl:attribute>
            </input>
          </xsl:if>
        </xsl:if>
      </p>
    </form>
  </xsl:template>

  <xsl:template name="action">
    <xsl:param name="name"/>
    <xsl:param name="action"/>
    <input type="submit" name="{$name}.{$action}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="concat('users_action_', $action)"/></xsl:call-template></xsl:attribute>
    </input>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template name="link">
    <xsl:param name="href"/>
    <xsl:param name="key"/>
    <a href="{$contextPath}/{$href}"><xsl:call-template name="label"><xsl:with-param name="key" select="$key"/></xsl:call-template></a>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="u:user">
    <xsl:variable name="enc" select="u:encode-name"/>
    <tr>
      <td>
        <xsl:choose>
          <xsl:when test="@editable = 'false' or @editable = 'db' or string($editable) != 'true'"><xsl:value-of select="u:username"/></xsl:when>
          <xsl:otherwise><a href="{$contextPath}/edit/{u:encode-repos-name}"><xsl:value-of select="u:username"/></a></xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:choose>
          <xsl:when test="$view = 'transport'">
            <xsl:value-of select="u:transport"/><xsl:text> </xsl:text><xsl:value-of select="u:transport-destination"/>
            <xsl:if test="string(u:alert-transport) != ''"><xsl:text> / </xsl:text><xsl:value-of select="u:alert-transport"/><xsl:text> </xsl:text><xsl:value-of select="u:alert-transport-destination"/></xsl:if>
          </xsl:when>
          <xsl:when test="$view = 'groups'">
            <xsl:for-each select="u:groups/u:group[@member = '1']"><xsl:value-of select="@name"/><xsl:text> </xsl:text></xsl:for-each>
          </xsl:when>
          <xsl:when test="$view = 'attributes'">
            <xsl:for-each select="u:attributes/u:attribute[. != '']"><xsl:value-of select="@name"/>=<xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each>
          </xsl:when>
          <xsl:when test="$view = 'repository'">
            <xsl:value-of select="u:repository"/><xsl:text> </xsl:text><xsl:value-of select="u:repository-name"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:for-each select="u:rights/*">
              <xsl:call-template name="label"><xsl:with-param name="key" select="concat('right_', local-name())"/></xsl:call-template>
              <xsl:text> </xsl:text>
            </xsl:for-each>
          </xsl:otherwise>
        </xsl:choose>
      </td>
      <td>
        <xsl:for-each select="u:locked | u:disabled | u:deleted | u:inactive | u:pid">
          <xsl:call-template name="label"><xsl:with-param name="key" select="concat('state_', local-name())"/></xsl:call-template>
          <xsl:text> </xsl:text>
        </xsl:for-each>
      </td>
      <td>
        <xsl:if test="u:swivel">
          <xsl:call-template name="link"><xsl:with-param name="href" select="concat('policy/', $enc)"/><xsl:with-param name="key" select="'users_link_policy'"/></xsl:call-template>
          <xsl:if test="string($noReset) != 'true' or string($admin) = 'true'">
            <xsl:if test="@needsPin = 'true'">
              <xsl:call-template name="link"><xsl:with-param name="href" select="concat('reset/', $enc, '/pin')"/><xsl:with-param name="key" select="'users_link_reset_pin'"/></xsl:call-template>
            </xsl:if>
            <xsl:call-template name="link"><xsl:with-param name="href" select="concat('reset/', $enc, '/password')"/><xsl:with-param name="key" select="'users_link_reset_password'"/></xsl:call-template>
          </xsl:if>
          <xsl:call-template name="link"><xsl:with-param name="href" select="concat('strings/', $enc)"/><xsl:with-param name="key" select="'users_link_strings'"/></xsl:call-template>
          <xsl:call-template name="link"><xsl:with-param name="href" select="concat('history/', $enc)"/><xsl:with-param name="key" select="'users_link_history'"/></xsl:call-template>
          <xsl:if test="u:pid and string($admin) = 'true'">
            <xsl:call-template name="link"><xsl:with-param name="href" select="concat('pid/', $enc)"/><xsl:with-param name="key" select="'users_link_pid'"/></xsl:call-template>
          </xsl:if>
          <br/>
          <xsl:choose>
            <xsl:when test="u:locked">
              <xsl:call-template name="action"><xsl:with-param name="name" select="$enc"/><xsl:with-param name="action" select="'unlock'"/></xsl:call-template>
            </xsl:when>
            <xsl:when test="u:inactive">
              <xsl:call-template name="action"><xsl:with-param name="name" select="$enc"/><xsl:with-param name="action" select="'unlock'"/></xsl:call-template>
            </xsl:when>
            <xsl:otherwise>
              <xsl:call-template name="action"><xsl:with-param name="name" select="$enc"/><xsl:with-param name="action" select="'lock'"/></xsl:call-template>
            </xsl:otherwise>
          </xsl:choose>
          <xsl:call-template name="action"><xsl:with-param name="name" select="$enc"/><xsl:with-param name="action" select="'resend'"/></xsl:call-template>
          <xsl:if test="u:rights/u:dual or u:rights/u:single">
            <xsl:call-template name="action"><xsl:with-param name="name" select="$enc"/><xsl:with-param name="action" select="'strings'"/></xsl:call-template>
          </xsl:if>
          <xsl:call-template name="action"><xsl:with-param name="name" select="u:userid"/><xsl:with-param name="action" select="'quickprovision'"/></xsl:call-template>
          <xsl:call-template name="action"><xsl:with-param name="name" select="u:userid"/><xsl:with-param name="action" select="'manualprovision'"/></xsl:call-template>
          <xsl:choose>
            <xsl:when test="u:deleted">
              <xsl:call-template name="action"><xsl:with-param name="name" select="u:userid"/><xsl:with-param name="action" select="'undelete'"/></xsl:call-template>
              <xsl:if test="string($canPurge) = 'true' or string($xmlHelpDesk) = 'true'">
                <xsl:call-template name="action"><xsl:with-param name="name" select="$enc"/><xsl:with-param name="action" select="'purge'"/></xsl:call-template>
              </xsl:if>
            </xsl:when>
            <xsl:when test="@editable != 'false' and @editable != 'db' and string($editable) = 'true' and (string($admin) = 'true' or string($xmlHelpDesk) = 'true')">
              <xsl:call-template name="action"><xsl:with-param name="name" select="u:encode-repos-name"/><xsl:with-param name="action" select="'delete'"/></xsl:call-template>
            </xsl:when>
          </xsl:choose>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
