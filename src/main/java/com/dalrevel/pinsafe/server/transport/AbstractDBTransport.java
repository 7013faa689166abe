package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class used as the base implementation for SQL-based database
 * message delivery transports.
 *
 */
abstract class AbstractDBTransport extends AbstractPINsafeTransport
{
    /** The class logger.
     *
     */
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AbstractDBTransport.class);

	/** A connection string.
	 *
	 */
	private String databaseURI;

	/** The database username.
	 *
	 */
	private String dbUsername;

	/** The database password.
	 *
	 */
	private String dbPassword;

	/** The SQL statement for insertion to the database.
	 *
	 */
	private String sqlStatement;

	/**
	 * Constructor
	 *
	 * @param sid The transport sid in the configuration
	 */
	public AbstractDBTransport(String sid)
	{
	    super(sid);
	}

	/**
	 * Set the jdbc connection information.
	 *
	 * @return Whether setting the connection information was successful
	 */
	protected boolean setConnection(String driverClassName,
		String databaseURI, String dbUsername, String dbPassword)
    {
		try
		{
			Object o = Class.forName(driverClassName).newInstance();
			if (!(o instanceof Driver))
			{
			    LOGGER.error("JDBC_INVALID_DRIVER", driverClassName);
			    return false;
			}
		}
		catch (InstantiationException e)
		{
        	LOGGER.error("JDBC_DRIVER_LOAD_FAILED", e);
			return false;
		}
		catch (IllegalAccessException e)
		{
        	LOGGER.error("JDBC_DRIVER_LOAD_FAILED", e);
			return false;
		}
		catch (ClassNotFoundException e)
		{
        	LOGGER.error("JDBC_DRIVER_LOAD_FAILED", e);
			return false;
		}

		this.databaseURI = databaseURI;
		this.dbUsername = dbUsername;
		this.dbPassword = dbPassword;

		return true;
    }

  	/**
  	 * Create a SQL Insert Statement to be used by the DBTransport to submit mssage
  	 * data.
  	 */
  	protected void createSqlStatement(String tableName, LinkedHashMap<String, String> columnValues)
  	{
  		StringBuffer sql = new StringBuffer("INSERT INTO ");
  		sql.append(tableName);

  		StringBuffer sb1 = new StringBuffer();
  		StringBuffer sb2 = new StringBuffer();

  		for (Map.Entry<String, String> entry : columnValues.entrySet())
  		{
			sb1.append(", ");
  			sb1.append(entry.getKey());
			sb2.append(", ");
  			sb2.append(entry.getValue());
  		}

  		sql.append(" (");
  		sql.append(sb1.substring(2));
  		sql.append(") VALUES (");
  		sql.append(sb2.substring(2));
  		sql.append(")");

  		// Set the SQL statement to be used by this transport
  		sqlStatement = sql.toString();
  	}

	/*
	 * Creates the database record for a message.
	 */
    protected abstract boolean createMessageRecord(String destination, String text, boolean alert);

	@Override
	protected boolean sendMessageText(String destination, String text, boolean alert)
    {
		return createMessageRecord(destination, text, alert);
    }

    /*
     * Extending DBTransport subclasses must create their own message by passing the correct
     * data fields to this method.
     *
     * @param messageData in the column order in the query.
     * @return Whether or not the message was inserted to the database.
     */
	protected final boolean insertMessageRecord(List<?> messageData)
	{
		Connection conn = null;

		try
		{
		  	conn = getConnection();
		  	PreparedStatement stmt = conn.prepareStatement(sqlStatement);
		  	if (messageData != null && messageData.size() > 0)
		  	{
		  		for (int index=0; index<messageData.size(); index++)
		  		{
		  			stmt.setObject(index+1, messageData.get(index));
		  		}
		  	}

		  	return (stmt.executeUpdate() == 1);
		}
		catch (SQLException e)
		{
			LOGGER.error("", e);
		}
		finally
		{
		  if (conn != null)
          {
              try
              {
                  conn.close();
              }
              catch (SQLException e)
              {
                  LOGGER.error("JDBC_ERROR_CLOSING", e);
              }
          }

		}

		return false;
	}

	/** Gets database connection.
	 *
	 * @throws SQLException
	 */
	private Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(databaseURI, dbUsername, dbPassword);
	}
}
