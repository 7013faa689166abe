/*
 * SAX handler that builds ReportDefinition objects from a report definitions XML document, keeping
 * only those that apply to the database type in use. startElement opens a definition for each
 * "report", resets the header or parameter lists, and creates typed parameters; for any other
 * element it records the element's name and "db" attribute. characters collects text, and
 * endElement routes that text into the open definition by the recorded element name. parse creates
 * the result list and runs the parser, and the handlers need that list to exist.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.user.database.DatabaseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the PINsafe report definitions from an XML file.
 */
class ReportsReader extends DefaultHandler
{
  /**
   * Name of the most recent element not handled specially in startElement. endElement uses it, not
   * the closing tag, to decide where text goes.
   */
  private String                    currentElement;
  /** Definition for the current report */
  private ReportDefinition          currentDef;
  /**
   * Text gathered since that element started. SAX may deliver text in several chunks, so it is
   * appended as it arrives and trimmed only in endElement.
   */
  private StringBuilder             currentText = new StringBuilder();
  private List<String>              currentHeaders = new LinkedList<>();
  /**
   * Database type, read once at construction and compared with the supporteddbs and db attributes.
   */
  private String                    dbName;

  /**
   * The db attribute of the current element. It is null when absent or empty, and the element then
   * applies to every database.
   */
  private String                    currentDb;

  /**
   * True when the current report has no supporteddbs list or its list names this database.
   */
  private boolean                   supported;
  private List<ReportParameter<? extends Serializable>> currentParams = new LinkedList<>();
  /** The list of report definitions being parsed from the file */
  private List<ReportDefinition>    reports     = null;

  public ReportsReader()
  {
    dbName = DatabaseManager.getDatabase().getDbType();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
   */
  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException
  {
    currentText.append( ch, start, length );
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
      // Definitions that are unsupported or have no name are not added to the result.
      if ( supported && currentDef != null && currentDef.getName() != null )
      {
        reports.add( currentDef );
        currentDef = null;
      }
    }
    else if ( currentDef != null )
    {
      if ( "headers".equals( qName ) )
      {
        // Headers and params are gathered in lists while their children are read, then copied to
        // arrays when the container element closes.
        currentDef.setHeaders( currentHeaders.toArray( new String[0] ) );
      }
      else if ( "params".equals( qName ) )
      {
        currentDef.setParameters( currentParams.toArray( new ReportParameter[0] ) );
      }
      else
      {
        String text = currentText.toString().trim();
        // fields, tables and query are taken only when db is absent or equals the database type
        // exactly. The last matching element wins, so on Oracle a plain <query> placed after
        // <query db="oracle"> replaces it.
        if ( "title".equals( currentElement ) )
          currentDef.setTitle( text );
        else if ( "description".equals( currentElement ) )
          currentDef.setDescription( text );
        else if ( "fields".equals( currentElement ) && ( currentDb == null || currentDb.equals( dbName ) ) )
          currentDef.setFields( text );
        else if ( "tables".equals( currentElement ) && ( currentDb == null || currentDb.equals( dbName ) ) )
          currentDef.setTables( text );
        else if ( "query".equals( currentElement ) && ( currentDb == null || currentDb.equals( dbName ) ) )
          currentDef.setQuery( text );
        else if( "header".equals( currentElement ) )
        {
          currentHeaders.add( text );
        }
      }
    }
  }

  /**
   * Parses the given XML
   * 
   * @param xml
   * @return
   */
  public List<ReportDefinition> parse( BufferedReader xml )
  {
    if ( xml != null )
    {
      // Each call starts a fresh list. A null reader returns the list from an earlier call, or
      // null. Parse errors are swallowed, leaving whatever definitions were completed.
      reports = new LinkedList<ReportDefinition>();
      // Use a SAXParserFactory to get a SAXParser
      SAXParserFactory factory = SAXParserFactory.newInstance();

      SAXParser saxParser;
      try
      {
        // Do not resolve external entities
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        saxParser = factory.newSAXParser();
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
      currentDef = new ReportDefinition();
      currentDef.setName( attributes.getValue( "name" ) );
      supported = true;
      String supportedDBs = attributes.getValue( "supporteddbs" );
      if ( supportedDBs != null && !"".equals( supportedDBs ) )
      {
        supported = false;
        // supporteddbs is a comma-separated list whose entries are trimmed and matched
        // case-sensitively; "mysql, oracle" accepts a database type of "oracle" but not "Oracle".
        String[] dbs = supportedDBs.split( "," );
        for ( String db : dbs )
        {
          if ( dbName.equals( db.trim() ) )
          {
            supported = true;
            break;
          }
        }
      }
    }
    else if ( "headers".equals( qName ) )
    {
      currentHeaders.clear();
    }
    else if ( "params".equals( qName ) )
    {
      currentParams.clear();
    }
    else if ( "param".equals( qName ) )
    {
      try
      {
        // The type must be the exact name of a ColumnType constant. An unknown name throws
        // IllegalArgumentException, which is caught below, and the param is skipped.
        ColumnType type = Enum.valueOf( ColumnType.class, attributes.getValue( "type" ) );
        ReportParameter<? extends Serializable> currentParam = null;
        switch( type )
        {
          case String:
            currentParam = new StringParameter();
            break;
          case Integer:
            currentParam = new IntegerParameter();
            break;
          case Date:
            currentParam = new DateParameter();
            break;
          // Column types other than String, Integer and Date produce no parameter.
          default:
            break;
        }
        if ( currentParam != null )
        {
          String name = attributes.getValue( "name" );
          // Params without a name are dropped. The label defaults to the name.
          if ( name != null && !"".equals( name ) )
          {
            currentParam.setName( name );
            String label = attributes.getValue( "label" );
            currentParam.setLabel( label == null || "".equals( label ) ? name : label );
            currentParams.add( currentParam );
          }
        }
      }
      catch ( IllegalArgumentException ex )
      {
        // param has invalid type, skip
      }
    }
    else
    {
      currentElement = qName;
      // Clearing the buffer here stops text from an earlier element leaking into this one.
      currentText.setLength( 0 );
      currentDb = null;
      String db = attributes.getValue( "db" );
      if ( db != null && !"".equals( db ) )
      {
        currentDb = db;
      }
    }
  }
}
