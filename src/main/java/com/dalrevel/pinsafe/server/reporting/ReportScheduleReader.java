/*
 * SAX handler that turns a schedules XML document into ScheduledReport objects keyed by schedule
 * name. startElement builds a schedule from each "report" element, resolving its "report"
 * attribute against the definition map passed to the constructor. Nested "param" elements are
 * applied to that schedule's definition, and endElement stores the finished schedule. parse
 * creates the result map and drives the parser, so the handlers depend on it having run first.
 */
package com.dalrevel.pinsafe.server.reporting;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the PINsafe report schedules from an XML file.
 */
public class ReportScheduleReader extends DefaultHandler
{
  /** Collection of all reports to be run */
  private ConcurrentHashMap<String, ScheduledReport> reports;
  /** Report definitions by name */
  private final Map<String, ReportDefinition> reportMap;
  /** Current report schedule being defined */
  private ScheduledReport                     currentReport = null;


  public ReportScheduleReader( Map<String, ReportDefinition> reportmap )
  {
    super();
    // startElement uses the map only for name lookups. A schedule that names a definition not in
    // the map is dropped.
    reportMap = reportmap;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
   * java.lang.String)
   */
  @Override
  public void endElement( String uri, String localName, String qName ) throws SAXException
  {
    if ( "report".equals( qName ) )
    {
      // A schedule rejected in startElement leaves currentReport null, so nothing is stored. A
      // later report with the same name replaces the earlier one in the map.
      if ( currentReport != null )
        reports.put( currentReport.getName(), currentReport );
      currentReport = null;
    }
  }

  /**
   * Parses the given XML
   * 
   * @param xml
   * @return
   */
  public ConcurrentHashMap<String, ScheduledReport> parse( BufferedReader xml )
  {
    if ( xml != null )
    {
      // Each call starts a fresh map. With a null reader the method returns the map left by an
      // earlier call, or null if there was none.
      reports = new ConcurrentHashMap<String, ScheduledReport>();
      // Use a SAXParserFactory to get a SAXParser
      SAXParserFactory factory = SAXParserFactory.newInstance();

      SAXParser saxParser;
      try
      {
        // Do not resolve external entities
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        saxParser = factory.newSAXParser();
        // Configuration, parse and I/O errors are swallowed, so the caller receives only the
        // schedules completed before the failure point, possibly none.
        saxParser.parse( new InputSource( xml ), this );
      }
      catch ( ParserConfigurationException e )
      {        
      }
      catch ( SAXException e )
      {
      }
      catch ( IOException e )
      {
      }
    }
    return reports;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
   * java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElement( String uri, String localName, String qName, Attributes attributes )
      throws SAXException
  {
    if ( "report".equals( qName ) )
    {
      String reportName = attributes.getValue( "name" );
      String defName = attributes.getValue( "report" );
      String schedule = attributes.getValue( "schedule" );
      String enabled = attributes.getValue( "enabled" );
      String format = attributes.getValue( "format" );
      String filename = attributes.getValue( "filename" );
      String email = attributes.getValue( "email" );
      // The name, report and schedule attributes are required. If any is missing, this element and
      // its params are discarded.
      if ( reportName == null || defName == null || schedule == null )
      {
        currentReport = null;
        return;
      }
      ReportDefinition currentDef = null;
      if ( !reportMap.containsKey( defName ) )
      {
        currentReport = null;
        return;
      }
      currentDef = reportMap.get( defName );
      if ( currentDef == null )
      {
        currentReport = null;
        return;
      }
      currentReport = new ScheduledReport( reportName, currentDef );
      currentReport.setSchedule( schedule );
      // enabled and email keep the ScheduledReport default of false when absent or empty. Any
      // value other than "true", in any letter case, parses to false.
      if ( enabled != null && !"".equals( enabled ) )
        currentReport.setEnabled( Boolean.parseBoolean( enabled ) );
      if ( email != null && !"".equals( email) )
        currentReport.setEmail( Boolean.parseBoolean( email ) );
      if ( format != null && !"".equals( format) )
      {
        try
        {
          // valueOf needs the exact constant name, such as "CSV". An unknown name falls back to
          // XML, as does a missing attribute.
          currentReport.setFormat( ReportFormat.valueOf( format ) );
        }
        catch ( IllegalArgumentException ex )
        {
          currentReport.setFormat( ReportFormat.XML );
        }
      }
      else
        currentReport.setFormat( ReportFormat.XML );
      // The default name ends in .txt for CSV and .xml otherwise. The %d and %t placeholders are
      // expanded only when the report runs.
      if ( filename != null && !"".equals( filename ) )
        currentReport.setFilename( filename );
      else
        currentReport.setFilename( "report_%d-%t" + ( currentReport.getFormat() == ReportFormat.CSV ? ".txt" : ".xml" ) );
    }
    else if ( "param".equals( qName ) && currentReport != null )
    {
      ReportDefinition currentDef = currentReport.getDefinition();
      String paramName = attributes.getValue( "name" );
      String paramValue = attributes.getValue( "value" );
      // The currentReport check keeps params outside a valid report from reaching here. The value
      // is set on the definition held by this schedule.
      currentDef.setParameterValue( paramName, paramValue );
    }
  }
}
