package com.dalrevel.pinsafe.transport;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract class for database transports.
 */
abstract class AbstractDBTransport extends AbstractPINsafeTransport
{
  /** Class logger */
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AbstractDBTransport.class);
  /** The fully qualified name of the JDBC driver */
  private String jdbcDriver;
  /** The URL of the database to connect to */
  private String databaseURI;
  /** The username for the database */
  private String dbUsername;
  /** The password for the database */
  private String dbPassword;
  /** The SQL statement used by this transport */
  private String sqlStatement;

  /**
   * Initializes the transport with the specified name.
   * @param name The transport name.
   */
  public AbstractDBTransport(final String name)
  {
    super(name);
  }

  /**
   * Information the transport needs to connect to the database
   * (e.g. the JDBC driver to use).
   * @param jdbcDriver The fully qualified name of the JDBC driver.
   * @param databaseURI The URI of the database to use.
   * @param dbUsername The username for the database.
   * @param dbPassword The password for the database.
   * @return <code>true</code> if the JDBC driver could be loaded and the
   * connection details were stored.
   */
  protected boolean setConnection(final String jdbcDriver, final String databaseURI,
      final String dbUsername, final String dbPassword)
  {
    this.jdbcDriver = jdbcDriver;
    // Loading the driver class runs its static initializer, which is how JDBC drivers register
    // with DriverManager so getConnection() can find them later.
    try
    {
      // Make sure we can load the JDBC driver.
      Class.forName(this.jdbcDriver).newInstance();
    }
    catch(InstantiationException err)
    {
      // Any load failure returns false before the URI and credentials are stored, so they keep
      // their earlier values while the driver name has already changed.
      LOGGER.error("JDBC_DRIVER_LOAD_FAILED", err);
      return false;
    }
    catch(IllegalAccessException err)
    {
      LOGGER.error("JDBC_DRIVER_LOAD_FAILED", err);
      return false;
    }
    catch(ClassNotFoundException err)
    {
      LOGGER.error("JDBC_DRIVER_LOAD_FAILED", err);
      return false;
    }

    this.databaseURI = databaseURI;
    this.dbUsername = dbUsername;
    this.dbPassword = dbPassword;
    return true;
  }

  /**
   * Creates a simple SQL Statement for use in the insertMessageRecord method.
   * @param table The name of the table to insert into
   * @param fieldNames The field names and values to insert.
   */
  @SuppressWarnings(value = "unchecked")
  protected void createSqlStatement(final String table, final LinkedHashMap<String, String> fieldNames)
  {
    // Map values go into VALUES exactly as given, so each must be an SQL expression, such as a '?'
    // bound by position in insertMessageRecord. Example: table msgs with {dest=?, body=?} gives
    // INSERT INTO msgs (dest, body) VALUES (?, ?).
    StringBuffer sqlStatementBuffer = new StringBuffer("INSERT INTO ");
    sqlStatementBuffer.append(table);

    StringBuffer sqlFieldNames = new StringBuffer();
    StringBuffer sqlFieldValues = new StringBuffer();

    // The LinkedHashMap insertion order fixes both the column order and the order of the
    // parameters callers must pass.
    for (Map.Entry entry : fieldNames.entrySet())
    {
      sqlFieldNames.append(", ");
      sqlFieldNames.append((String)entry.getKey());
      sqlFieldValues.append(", ");
      sqlFieldValues.append((String)entry.getValue());
    }
    sqlStatementBuffer.append(" (");
    // substring(2) drops the leading ", ". An empty map leaves an empty buffer, and this call then
    // throws StringIndexOutOfBoundsException.
    sqlStatementBuffer.append(sqlFieldNames.substring(2));
    sqlStatementBuffer.append(") VALUES (");
    sqlStatementBuffer.append(sqlFieldValues.substring(2));
    sqlStatementBuffer.append(")");

    // Must run before insertMessageRecord, which prepares whatever statement is stored here.
    sqlStatement = sqlStatementBuffer.toString();
  }
  
  protected abstract boolean createMessageRecord(String destination, String message, boolean isAlert);
  
  /**
   * Call the implementing class' createMessageRecord() method. 
   * @param destination The message destination.
   * @param message The message.
   * @param isAlert <code>true</code> if this message is an alert. 
   * @return <code>true</code> if the message was successfully processed.
   */
  @Override
  protected boolean sendMessageText(final String destination,
      final String message, final boolean isAlert)
  {
    return createMessageRecord(destination, message, isAlert);
  }

  /**
   * Inserts a message record in to the database.
   * Called from the implementing class' {@link #createMessageRecord(java.lang.String, java.lang.String, boolean) createMessageRecord()} method.
   * @param parameters a list of parameters specific to this transport's SQL Statement.
   * @return <code>true</code> if a message record was successfully created.
   */
  protected final boolean insertMessageRecord(final List<?> parameters)
  {
    Connection dbConn = null;

    try
    {
      dbConn = getConnection();
      PreparedStatement ps = dbConn.prepareStatement(sqlStatement);

      if(parameters != null && parameters.size() > 0)
      {
        for(int i = 0; i < parameters.size(); i++)
        {
          // JDBC parameter indexes start at 1, so list element i binds placeholder i + 1.
          ps.setObject(i + 1, parameters.get(i));
        }
      }

      int insertCount = ps.executeUpdate();
      // Success means exactly one row was inserted; zero rows or several rows both count as
      // failure.
      return (insertCount == 1);
    }
    catch(SQLException err)
    {
      LOGGER.error("", err);
      return false;
    }
    finally
    {
      // Runs on every path, including the returns above. A close failure is only logged.
      if(dbConn != null)
      {
        try
        {
          dbConn.close();
        }
        catch(SQLException err)
        {
          LOGGER.error("JDBC_ERROR_CLOSING", err);
        }
      }
    }
  }

  /**
   * Obtain a connection to the database
   * @return a connection to the database.
   * @throws SQLException
   */
  private Connection getConnection()
      throws SQLException
  {
    return DriverManager.getConnection(this.databaseURI, this.dbUsername, this.dbPassword);
  }
}
