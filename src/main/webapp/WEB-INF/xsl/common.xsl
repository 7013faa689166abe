<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared parameters, labels and page frame of the console templates. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <!-- Set by InterfaceServlet.displayXml on every page. -->
  <xsl:param name="contextPath" select="''"/>
  <xsl:param name="languageFile"/>
  <xsl:param name="helpFile"/>
  <xsl:param name="configFile"/>
  <xsl:param name="interfaceFile"/>
  <xsl:param name="cssClassFile"/>
  <xsl:param name="admin" select="'false'"/>
  <xsl:param name="helpDesk" select="'false'"/>
  <xsl:param name="helpdeskView" select="'XXXX'"/>
  <xsl:param name="errorString" select="''"/>
  <xsl:param name="servername" select="''"/>

  <xsl:variable name="phrases" select="document($languageFile)/dataroot/Phrases/Phrase"/>
  <xsl:variable name="cssClasses" select="document($cssClassFile)/classes/class"/>
  <xsl:variable name="menuItems" select="document($interfaceFile)/interface/menu/item"/>

  <!-- The phrase for a key from the language file, else the default (the key itself). -->
  <xsl:template name="label">
    <xsl:param name="key"/>
    <xsl:param name="default" select="$key"/>
    <xsl:variable name="phrase" select="$phrases[PhraseIdentifier = $key][1]/PhraseContent"/>
    <xsl:choose>
      <xsl:when test="string($phrase) != ''"><xsl:value-of select="$phrase"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$default"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="css">
    <xsl:param name="name"/>
    <xsl:value-of select="$cssClasses[@name = $name]"/>
  </xsl:template>

  <!-- Page frame: title, menu, help line, errors, then the page content. -->
  <xsl:template name="page">
    <xsl:param name="title"/>
    <xsl:param name="help" select="''"/>
    <xsl:param name="content"/>
    <!-- HTML text written unescaped before the content, because copying the content drops
         disable-output-escaping. -->
    <xsl:param name="html" select="''"/>
    <xsl:variable name="titleText">
      <xsl:call-template name="label"><xsl:with-param name="key" select="$title"/></xsl:call-template>
    </xsl:variable>
    <html>
      <head>
        <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
        <title><xsl:value-of select="$titleText"/><xsl:if test="$servername != ''"> - <xsl:value-of select="$servername"/></xsl:if></title>
      </head>
      <body>
        <xsl:if test="string($helpDesk) = 'true'">
          <xsl:call-template name="menu"/>
        </xsl:if>
        <h1><xsl:value-of select="$titleText"/></h1>
        <xsl:if test="$help != ''">
          <p><xsl:value-of select="document($helpFile)/help/page[@name = $help]"/></p>
        </xsl:if>
        <xsl:if test="string($errorString) != ''">
          <div>
            <xsl:attribute name="class"><xsl:call-template name="css"><xsl:with-param name="name" select="'error'"/></xsl:call-template></xsl:attribute>
            <xsl:value-of select="$errorString" disable-output-escaping="yes"/>
          </div>
        </xsl:if>
        <xsl:value-of select="$html" disable-output-escaping="yes"/>
        <xsl:copy-of select="$content"/>
      </body>
    </html>
  </xsl:template>

  <!-- Menu from interface.xml; configuration groups from config.xml for an admin. -->
  <xsl:template name="menu">
    <div>
      <xsl:attribute name="class"><xsl:call-template name="css"><xsl:with-param name="name" select="'menu'"/></xsl:call-template></xsl:attribute>
      <xsl:for-each select="$menuItems">
        <xsl:if test="string($admin) = 'true' or (not(@admin = 'true') and (not(@view) or contains($helpdeskView, @view)))">
          <a href="{$contextPath}{@href}"><xsl:call-template name="label"><xsl:with-param name="key" select="@key"/></xsl:call-template></a>
          <xsl:text> | </xsl:text>
        </xsl:if>
      </xsl:for-each>
      <xsl:if test="string($admin) = 'true'">
        <xsl:for-each select="document($configFile)/*/*[local-name() = 'section']">
          <xsl:variable name="section" select="@name"/>
          <br/>
          <b><xsl:call-template name="label"><xsl:with-param name="key" select="$section"/></xsl:call-template></b>
          <xsl:text>: </xsl:text>
          <xsl:for-each select="*[local-name() = 'group'][not(@hidden = 'true')]">
            <a href="{$contextPath}/config/{$section}/{@name}"><xsl:call-template name="label"><xsl:with-param name="key" select="concat($section, '_', @name)"/><xsl:with-param name="default" select="@name"/></xsl:call-template></a>
            <xsl:text> </xsl:text>
          </xsl:for-each>
        </xsl:for-each>
      </xsl:if>
    </div>
    <hr/>
  </xsl:template>

</xsl:stylesheet>
