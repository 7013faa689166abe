<?xml version="1.0" encoding="UTF-8"?>
<!-- Scheduled reports (Reporting, /reporting/schedule): the list of schedules with edit and delete,
     and the form of the selected or new schedule. Field names are those PINsafeReporting reads. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:r="http://dalrevel.com/reporting" exclude-result-prefixes="r">
  <xsl:include href="common.xsl"/>

  <xsl:param name="dateFormat" select="''"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'reportschedule_title'"/>
      <xsl:with-param name="help" select="'reportschedule'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="r:reporting"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="submit">
    <xsl:param name="name"/>
    <xsl:param name="key"/>
    <input type="submit" name="{$name}">
      <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="$key"/></xsl:call-template></xsl:attribute>
    </input>
  </xsl:template>

  <xsl:template match="r:reporting">
    <form method="post" action="{$contextPath}/reporting/schedule">
      <table>
        <tr>
          <xsl:for-each select="('name', 'report', 'schedule', 'format', 'enabled', 'email')">
            <th><xsl:call-template name="label"><xsl:with-param name="key" select="concat('reportschedule_', .)"/></xsl:call-template></th>
          </xsl:for-each>
          <th/>
        </tr>
        <xsl:for-each select="r:reports/r:report">
          <tr>
            <td><xsl:value-of select="@name"/></td>
            <td><xsl:value-of select="@report"/></td>
            <td><xsl:value-of select="@schedule"/></td>
            <td><xsl:value-of select="@format"/></td>
            <td><xsl:value-of select="@enabled"/></td>
            <td><xsl:value-of select="@email"/></td>
            <td>
              <xsl:call-template name="submit"><xsl:with-param name="name" select="concat('edit.', @name)"/><xsl:with-param name="key" select="'reportschedule_edit'"/></xsl:call-template>
              <xsl:call-template name="submit"><xsl:with-param name="name" select="concat('delete.', @name)"/><xsl:with-param name="key" select="'reportschedule_delete'"/></xsl:call-template>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <xsl:call-template name="submit"><xsl:with-param name="name" select="'add'"/><xsl:with-param name="key" select="'reportschedule_add'"/></xsl:call-template>
    </form>
    <xsl:apply-templates select="r:selected-report"/>
  </xsl:template>

  <!-- setreport re-reads the form for another definition's parameters without saving; apply saves
       and reschedules. -->
  <xsl:template match="r:selected-report">
    <xsl:variable name="current" select="."/>
    <form method="post" action="{$contextPath}/reporting/schedule">
      <table>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_name'"/></xsl:call-template></td>
          <td>
            <xsl:choose>
              <xsl:when test="@name != ''"><xsl:value-of select="@name"/><input type="hidden" name="scheduleName" value="{@name}"/></xsl:when>
              <xsl:otherwise><input type="text" name="scheduleName"/></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_report'"/></xsl:call-template></td>
          <td>
            <select name="scheduleReport">
              <xsl:for-each select="../r:definitions/r:definition">
                <option value="{@name}">
                  <xsl:if test="@name = $current/@report"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                  <xsl:value-of select="@title"/>
                </option>
              </xsl:for-each>
            </select>
            <xsl:text> </xsl:text>
            <xsl:call-template name="submit"><xsl:with-param name="name" select="'setreport'"/><xsl:with-param name="key" select="'reportschedule_setreport'"/></xsl:call-template>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_schedule'"/></xsl:call-template></td>
          <td><input type="text" name="scheduleSchedule" value="{@schedule}"/></td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_format'"/></xsl:call-template></td>
          <td>
            <select name="scheduleFormat">
              <option value="XML"><xsl:if test="@format = 'XML'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>XML</option>
              <option value="CSV"><xsl:if test="@format = 'CSV'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>CSV</option>
            </select>
          </td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_filename'"/></xsl:call-template></td>
          <td><input type="text" name="scheduleFilename" value="{@filename}"/></td>
        </tr>
        <xsl:for-each select="r:parameters/r:parameter">
          <tr>
            <td><xsl:value-of select="@label"/><xsl:if test="@type = 'Date'"> (<xsl:value-of select="$dateFormat"/>)</xsl:if></td>
            <td><input type="text" name="param_{@name}" value="{@value}"/></td>
          </tr>
        </xsl:for-each>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_enabled'"/></xsl:call-template></td>
          <td><input type="checkbox" name="scheduleEnabled"><xsl:if test="@enabled = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td>
        </tr>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reportschedule_email'"/></xsl:call-template></td>
          <td><input type="checkbox" name="emailReport"><xsl:if test="@email = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td>
        </tr>
      </table>
      <xsl:call-template name="submit"><xsl:with-param name="name" select="'apply'"/><xsl:with-param name="key" select="'reportschedule_apply'"/></xsl:call-template>
    </form>
  </xsl:template>
</xsl:stylesheet>
