/*
 * String-typed report parameter: any text given to setStringValue becomes its value and is marked
 * valid, and setStatementValue binds that value with setString.
 */
package com.dalrevel.pinsafe.server.reporting;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Report parameter holding a string value
 */
public class StringParameter extends ReportParameter<String>
{
  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.reporting.ReportParameter#getType()
   */
  @Override
  public ColumnType getType()
  {
    return ColumnType.String;
  }

  /* (non-Javadoc)
   * @see com.dalrevel.pinsafe.server.reporting.ReportParameter#setStatementValue(int, java.sql.PreparedStatement)
   */
  @Override
  public void setStatementValue( int idx, PreparedStatement stat ) throws SQLException
  {
    // getValue returns null until setStringValue has run, so an unset parameter binds as a null
    // string.
    stat.setString( idx, getValue() );
  }

  @Override
  public void setStringValue( String sValue )
  {
    super.setStringValue( sValue );
    setValue( sValue );
    // Any input is marked valid, including null or empty text, because a string needs no
    // conversion.
    validValue = true;
  }

}
