package com.dalrevel.pinsafe.server.reporting;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A typed parameter of a report definition
 */
public abstract class ReportParameter<T extends Serializable>
{
  /** The field's label */
  private String        label;
  /** the field's name */
  private String        name;
  /** value input by user */
  private T             value;
  /** Validated String value entered by user */
  private String        stringValue;
  /** flag for when a valid value has been entered */
  protected boolean     validValue;

  /**
   * Default constructor
   */
  public ReportParameter()
  {
  }

  /**
   * Copy constructor
   * 
   * @param orig
   */
  public ReportParameter( ReportParameter<?> orig )
  {
    // Only the name and label are copied. The value, string value and validity start unset, so the
    // copy reports isValid() false until a value is entered.
    name = orig.getName();
    label = orig.getLabel();
  }

  /**
   * @return the label
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the string value, or an empty string if none has been set
   */
  public String getStringValue()
  {
    // Null maps to an empty string so callers can display it without a null check.
    return stringValue == null ? "" : stringValue;
  }

  /**
   * Gets the column type of this parameter
   * 
   * @return
   */
  public abstract ColumnType getType();

  /** @return the value, or null if no valid value has been entered */
  public T getValue()
  {
    // The stored value is hidden until validValue is set. Calling setValue alone does not make it
    // visible; a subclass must set validValue after accepting the input.
    return isValid() ? value : null;
  }

  /** @return true if the user has entered a valid value */
  public boolean isValid()
  {
    return validValue;
  }

  /**
   * @param label
   *          the label to set
   */
  public void setLabel( String label )
  {
    this.label = label;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * This method is called to apply the parameter value to the prepared statement - each parameter needs to know its
   * type for this purpose
   * 
   * @param idx
   * @param stat
   * @throws SQLException
   */
  public abstract void setStatementValue( int idx, PreparedStatement stat ) throws SQLException;

  /**
   * @param sValue
   *          the string value to set
   */
  public void setStringValue( String sValue )
  {
    stringValue = sValue;
  }

  /** @param value the value to set */
  public void setValue( T value )
  {
    this.value = value;
  }
}
