<?xml version="1.0" encoding="UTF-8"?>
<!-- Instant reports (Reporting, /reporting/instant): choose a report, fill in its parameters, run
     it, page through the result and export it as CSV or XML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:r="http://dalrevel.com/reporting" exclude-result-prefixes="r">
  <xsl:include href="common.xsl"/>

  <!-- Set by Reporting.displayReports. -->
  <xsl:param name="report" select="''"/>
  <xsl:param name="dateFormat" select="''"/>
  <xsl:param name="rowsPerPage" select="50"/>
  <xsl:param name="startRow" select="0"/>
  <xsl:param name="rowCount" select="0"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'reporting_title'"/>
      <xsl:with-param name="help" select="'reporting'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="r:reporting"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="r:reporting">
    <!-- Choosing another report re-reads the page for its parameters; runReport runs it. -->
    <form method="get" action="{$contextPath}/reporting/instant">
      <select name="report">
        <xsl:for-each select="r:reports/r:report">
          <option value="{@name}">
            <xsl:if test="@name = $report"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="r:title"/>
          </option>
        </xsl:for-each>
      </select>
      <xsl:text> </xsl:text>
      <input type="submit" name="select">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_select'"/></xsl:call-template></xsl:attribute>
      </input>
      <p><xsl:value-of select="r:description"/></p>
      <table>
        <xsl:for-each select="r:params/r:param">
          <tr>
            <td><xsl:value-of select="@label"/><xsl:if test="@type = 'Date'"> (<xsl:value-of select="$dateFormat"/>)</xsl:if></td>
            <td><input type="text" name="param_{@name}" value="{@value}"/></td>
          </tr>
        </xsl:for-each>
        <tr>
          <td><xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_rows_per_page'"/></xsl:call-template></td>
          <td><input type="text" name="rows_per_page" size="5" value="{$rowsPerPage}"/></td>
        </tr>
      </table>
      <input type="submit" name="runReport">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_run'"/></xsl:call-template></xsl:attribute>
      </input>
    </form>
    <xsl:apply-templates select="r:result"/>
  </xsl:template>

  <!-- The rows of the current page; export and paging work on the last result of the session. -->
  <xsl:template match="r:result">
    <p>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_rows'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <xsl:value-of select="$rowCount"/>
      <xsl:text> </xsl:text>
      <xsl:if test="$startRow &gt; 0">
        <a href="{$contextPath}/reporting/instant?report={$report}&amp;startRow={$startRow - $rowsPerPage}">
          <xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_previous'"/></xsl:call-template>
        </a>
        <xsl:text> </xsl:text>
      </xsl:if>
      <xsl:if test="$startRow + $rowsPerPage &lt; $rowCount">
        <a href="{$contextPath}/reporting/instant?report={$report}&amp;startRow={$startRow + $rowsPerPage}">
          <xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_next'"/></xsl:call-template>
        </a>
        <xsl:text> </xsl:text>
      </xsl:if>
      <a href="{$contextPath}/reporting/instant?report={$report}&amp;export=csv">
        <xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_export_csv'"/></xsl:call-template>
      </a>
      <xsl:text> </xsl:text>
      <a href="{$contextPath}/reporting/instant?report={$report}&amp;export=xml">
        <xsl:call-template name="label"><xsl:with-param name="key" select="'reporting_export_xml'"/></xsl:call-template>
      </a>
    </p>
    <table>
      <tr>
        <th>#</th>
        <xsl:for-each select="r:headers/r:header"><th><xsl:value-of select="."/></th></xsl:for-each>
      </tr>
      <xsl:for-each select="r:rows/r:row">
        <tr>
          <td><xsl:value-of select="$startRow + position()"/></td>
          <xsl:for-each select="r:column"><td><xsl:value-of select="."/></td></xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
