package com.dalrevel.pinsafe.server.reporting;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains a report result set
 */
public class ReportResult implements Serializable
{
  public class ResultRow implements Serializable
  {
    private static final long          serialVersionUID = 1L;
    private List<Serializable> values;

    /**
     * Constructor
     */
    public ResultRow()
    {
      // The initial capacity comes from the enclosing result's header count, so headers should be
      // set before rows are built. With no headers the capacity is 0 and the list still grows.
      values = new ArrayList<Serializable>( ReportResult.this.getColumnCount() );
    }

    /**
     * Adds the given value to the end of this row
     * 
     * @param value
     */
    public void addValue( Object value )
    {
      // Null is kept as a placeholder so later values stay in their column positions.
      // Non-serializable values are stored as their toString() so the row stays serializable.
      if ( value == null )
        values.add( null );
      else if ( value instanceof Serializable )
        values.add( (Serializable) value );
      else
        values.add( value.toString() );
    }

    /**
     * @param idx
     * @return
     */
    public String getStringValue( int idx, DateFormat dateFormat, DateFormat timeFormat )
    {
      Serializable value = getValue( idx );
      if ( value == null )
      {
        return "";
      }
      else if ( value instanceof Date )
      {
        // java.sql.Timestamp does not extend java.sql.Date, so date-only values use dateFormat and
        // timestamps use timeFormat.
        return dateFormat.format( (Date) value );
      }
      else if ( value instanceof Timestamp )
      {
        return timeFormat.format( (Timestamp) value );
      }
      return value.toString();
    }

    /**
     * @param idx
     * @return
     */
    public Serializable getValue( int idx )
    {
      // A negative or out-of-range index gives null, never an exception. This includes -1 from an
      // unmatched header name.
      return ( values != null && idx >= 0 && idx < values.size() ) ? values.get( idx ) : null;
    }

    /**
     * @param name
     * @return
     */
    public Serializable getValue( String name )
    {
      return getValue( getHeaderIndex( name ) );
    }
  }

  public ReportResult()
  {
  }

  /**
   * The serialisable version ID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor populating from a result set
   * 
   * @param headers
   * @param rs
   */
  public ReportResult( String[] headers, ResultSet rs ) throws SQLException
  {
    this();
    setHeaders( headers );
    if ( rs == null )
      return;
    // Every column in the result set is copied, whether or not it matches the number of headers.
    // JDBC columns are numbered from 1.
    int nCols = rs.getMetaData().getColumnCount();
    while ( rs.next() )
    {
      ResultRow row = new ResultRow();
      for ( int idx = 1; idx <= nCols; ++idx )
      {
        Object value = rs.getObject( idx );
        row.addValue( value );
      }
      rows.add( row );
    }
  }

  /**
   * Headers for the result set
   */
  private String[]           headers;

  /** List of rows contained in this result set */
  private List<ResultRow>    rows             = new LinkedList<ResultRow>();

  /**
   * Gets the number of columns in this resultset
   */
  public int getColumnCount()
  {
    // The count is taken from the headers, not from the row data.
    return headers == null ? 0 : headers.length;
  }

  /**
   * Gets the index of the header matching the given name
   * 
   * @param header
   * @return
   */
  public int getHeaderIndex( String header )
  {
    if ( header == null || headers == null || headers.length == 0 )
      return -1;
    for ( int idx = 0; idx < headers.length; idx++ )
    {
      String name = headers[ idx ];
      // Matching ignores case, and the first match wins if headers repeat.
      if ( header.equalsIgnoreCase( name ) )
      {
        return idx;
      }
    }
    return -1;
  }

  /**
   * @return Returns the headers.
   */
  public String[] getHeaders()
  {
    return headers;
  }

  /**
   * Gets the number of rows in this resultset
   */
  public int getRowCount()
  {
    return rows == null ? 0 : rows.size();
  }

  /**
   * @return Returns the rows.
   */
  public List<ResultRow> getRows()
  {
    return rows;
  }

  /**
   * Gets the given section of the list of rows
   * 
   * @param startRow
   * @param rowCount
   * @return
   */
  public List<ResultRow> getRows( int startRow, int rowCount )
  {
    if ( rows == null )
      return null;
    // A request covering every row returns the list itself rather than a sublist view.
    if ( startRow == 0 && rowCount >= getRowCount() )
      return getRows();
    int endRow = getRowCount();
    // A rowCount of zero or less means every row from startRow to the end. With 100 rows, startRow
    // 90 and rowCount 20 give rows 90 to 99.
    if ( rowCount > 0 )
      endRow = Math.min( endRow, startRow + rowCount );
    // subList returns a view backed by rows, and it throws if startRow is past the end.
    return rows.subList( startRow, endRow );
  }

  /**
   * @param headers
   *          The headers to set.
   */
  public void setHeaders( String[] headers )
  {
    this.headers = headers;
  }

  /**
   * @param rows
   *          The rows to set.
   */
  public void setRows( List<ResultRow> rows )
  {
    this.rows = rows;
  }
}
