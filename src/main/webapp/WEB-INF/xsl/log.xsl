<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer (LogViewer, /log): the events of the XML log newest first, with level, search and
     count filters, paging to older and newer events, and the download of what is shown. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:l="http://jakarta.apache.org/log4j/" exclude-result-prefixes="l xs">
  <xsl:include href="common.xsl"/>

  <!-- Set by LogViewer.executeGet. startTime and endTime are the oldest and newest event shown
       (-1 when none); LogViewer leaves out the event at the time it is given, so they page on. -->
  <xsl:param name="level" select="'ALL'"/>
  <xsl:param name="stacktrace" select="false()"/>
  <xsl:param name="search" select="''"/>
  <xsl:param name="startTime" select="-1"/>
  <xsl:param name="endTime" select="-1"/>
  <xsl:param name="setStartTime" select="0"/>
  <xsl:param name="setEndTime" select="0"/>
  <xsl:param name="count" select="200"/>
  <xsl:param name="dateFormat" select="''"/>

  <xsl:variable name="filters" select="concat('level=', $level, '&amp;search=', encode-for-uri($search), '&amp;count=', $count, if (string($stacktrace) = 'true') then '&amp;stacktrace=on' else '')"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="title" select="'log_title'"/>
      <xsl:with-param name="help" select="'log'"/>
      <xsl:with-param name="content">
        <xsl:apply-templates select="l:eventSet"/>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="link">
    <xsl:param name="query"/>
    <xsl:param name="key"/>
    <a href="{$contextPath}/log?{$query}"><xsl:call-template name="label"><xsl:with-param name="key" select="$key"/></xsl:call-template></a>
    <xsl:text> </xsl:text>
  </xsl:template>

  <xsl:template match="l:eventSet">
    <form method="get" action="{$contextPath}/log">
      <xsl:call-template name="label"><xsl:with-param name="key" select="'log_level'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <select name="level">
        <xsl:for-each select="('ALL', 'INFO', 'WARN', 'ERROR', 'FATAL')">
          <option value="{.}">
            <xsl:if test=". = $level"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
            <xsl:value-of select="."/>
          </option>
        </xsl:for-each>
      </select>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'log_search'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <input type="text" name="search" value="{$search}"/>
      <xsl:text> </xsl:text>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'log_count'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <input type="text" name="count" size="5" value="{$count}"/>
      <xsl:text> </xsl:text>
      <input type="checkbox" name="stacktrace">
        <xsl:if test="string($stacktrace) = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
      </input>
      <xsl:call-template name="label"><xsl:with-param name="key" select="'log_stacktrace'"/></xsl:call-template>
      <xsl:text> </xsl:text>
      <input type="submit">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="key" select="'log_show'"/></xsl:call-template></xsl:attribute>
      </input>
    </form>
    <p>
      <xsl:call-template name="link"><xsl:with-param name="query" select="$filters"/><xsl:with-param name="key" select="'log_latest'"/></xsl:call-template>
      <xsl:if test="number($endTime) &gt; 0">
        <xsl:call-template name="link"><xsl:with-param name="query" select="concat('startTime=', $endTime, '&amp;', $filters)"/><xsl:with-param name="key" select="'log_newer'"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="number($startTime) &gt; 0">
        <xsl:call-template name="link"><xsl:with-param name="query" select="concat('endTime=', $startTime, '&amp;', $filters)"/><xsl:with-param name="key" select="'log_older'"/></xsl:call-template>
        <xsl:call-template name="link"><xsl:with-param name="query" select="concat('download=1&amp;startTime=', xs:integer($startTime) - 1, '&amp;endTime=', xs:integer($endTime) + 1, '&amp;', $filters)"/><xsl:with-param name="key" select="'log_download'"/></xsl:call-template>
      </xsl:if>
    </p>
    <table>
      <tr>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'log_time'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'log_level'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'log_source'"/></xsl:call-template></th>
        <th><xsl:call-template name="label"><xsl:with-param name="key" select="'log_message'"/></xsl:call-template></th>
      </tr>
      <xsl:apply-templates select="l:event"/>
    </table>
    <xsl:if test="not(l:event)">
      <p><xsl:call-template name="label"><xsl:with-param name="key" select="'log_none'"/></xsl:call-template></p>
    </xsl:if>
  </xsl:template>

  <xsl:template match="l:event">
    <tr>
      <td><xsl:value-of select="format-dateTime(adjust-dateTime-to-timezone(xs:dateTime('1970-01-01T00:00:00Z') + xs:dayTimeDuration('PT0.001S') * xs:integer(@timestamp)), '[Y0001]-[M01]-[D01] [H01]:[m01]:[s01]')"/></td>
      <td><xsl:value-of select="@level"/></td>
      <td><xsl:value-of select="l:NDC"/></td>
      <td>
        <xsl:value-of select="l:message"/>
        <xsl:if test="string($stacktrace) = 'true' and l:throwable">
          <pre><xsl:value-of select="l:throwable"/></pre>
        </xsl:if>
      </td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
