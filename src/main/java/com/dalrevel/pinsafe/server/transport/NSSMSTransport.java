package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Outbound transport that sends messages by calling a stored procedure over JDBC.
 */
public class NSSMSTransport extends AbstractPINsafeTransport
{

	/** Name of this transport */
	private static final String TRANSPORT_NAME = "nssms";
	
	/** JDBC connection string */
	private static final String JDBC_CONNECTOR = "jdbcuri";

    /** Database Username */
	private static final String DB_USER = "username";

    /** Database Password */
	private static final String DB_PASSWORD = "password";

    /** Database Stored Proc Name */
	private static final String SQL_STATEMENT = "sqlstatement";

	/** SQL template */
	private static final String SQL_TEMPLATE = "{call %s(%s)}";
	
	/** Logging */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(NSSMSTransport.class);
	
	/** Mapping of JDBC URI prefixes to driver classes */
	private Map<String,String> driverMap = new TreeMap<String,String>();


	/**
	 * Start the transport up.
	 */
	public NSSMSTransport() 
	{
		this(TRANSPORT_NAME);
	}
	
	
	/**
	 * Start the transport up.
	 * @param name transport name
	 */
	public NSSMSTransport(String name) 
	{
		super(name);
		
		// Keys are the URI segment after "jdbc:"; values are driver classes loaded by name at send
		// time.
		driverMap.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		driverMap.put("mysql", "com.mysql.jdbc.Driver");
		driverMap.put("oracle", "oracle.jdbc.OracleDriver");

		configGroup.registerString(JDBC_CONNECTOR, "");
		configGroup.registerString(DB_USER, "");
		configGroup.registerEncrypted(DB_PASSWORD);
        configGroup.registerString(SQL_STATEMENT, "nssms.sp_otp_msg_trans");
        // param1 to param6 define the stored procedure's arguments in call order.
        for (int i = 1; i <= 6; i++)
        {
            configGroup.registerString("param" + i, "");
        }
        registerConfig();
	}
	

	/**
	 * Get the name of this transport.
	 * @return the name
	 */
	public String getName() {
		// Always "nssms", whatever name was passed to the constructor.
		return TRANSPORT_NAME;
	}
	

	/**
	 * Get a connection to db.
	 * @param jdbcUri URI of database to which to connect
	 * @param username Database username
	 * @param password Database password
	 * @return the connection, or null if the URI or driver is not usable
	 */	
	private Connection getConnection(String jdbcUri, String username, String password) 
		throws SQLException
	{
		if (!jdbcUri.toLowerCase().startsWith("jdbc:")) {
			jdbcUri = "jdbc:" + jdbcUri;
		}
		// The database type is the text between "jdbc:" (5 characters) and the next colon. For
		// example, "jdbc:oracle:thin:@host" gives "oracle".
		int startPos = 5;
		int endPos = jdbcUri.indexOf(':', startPos);
		// indexOf gives -1 when there is no second colon, or 5 for "jdbc::". Both leave no type
		// name.
		if (endPos <= startPos) {
			logger.error("ERR_SGT_INVALID_URI", jdbcUri);
			return null;
		}
		String dbType = jdbcUri.substring(startPos, endPos);
		// The lookup is case-sensitive, so the type must be one of the lower-case keys registered
		// in the constructor.
		if (!driverMap.containsKey(dbType)) {
			logger.error("ERR_SGT_UNKNOWN_DB", dbType);
			return null;
		}
		String dbClass = driverMap.get(dbType);
		try {
			// Loading the driver class lets DriverManager find a driver for this URI.
			Class.forName(dbClass);
		} catch (ClassNotFoundException e) {
			logger.error("ERR_SGT_INVALID_DBCLASS", dbClass);
			return null;
		}
	
		return DriverManager.getConnection(jdbcUri, username, password);
	}
	

	/**
	 * Get a callable statement and register out parameters if appropriate. 
	 * @param connect the SQL connection
	 * @param procName name of the stored procedure
	 * @param paramList list of parameters for stored procedure
	 * @param retCodeIndex index of return code output parameter
	 * @param retMessageIndex index of return message output parameter 
	 * @return a prepared callable statement
	 */
	private CallableStatement getPreparedStatement(Connection connect, String procName, List<String> paramList,
			int retCodeIndex, int retMessageIndex) throws SQLException
	{
		StringBuilder paramString = new StringBuilder();
		for (String param : paramList) {
			paramString.append("?, ");
		}
		// Removes the trailing ", ", so three parameters give "?, ?, ?".
		paramString.setLength(Math.max(0, paramString.length() - 2));
		CallableStatement statement = connect.prepareCall(String.format("{call %s(%s)}", procName, paramString));
		
		// JDBC parameters are 1-based, so paramNum - 1 indexes the list. Output positions get no
		// input value.
		for (int paramNum = 1; paramNum <= paramList.size(); paramNum++)
		{
			if(paramNum == retCodeIndex) {
				statement.registerOutParameter(paramNum, Types.INTEGER);
			} else if(paramNum == retMessageIndex) {
				statement.registerOutParameter(paramNum, Types.VARCHAR);
			} else {
				statement.setString(paramNum, paramList.get(paramNum - 1));
			}
		}
		
		return statement;
	}

	
	/**
	 * Send a one time code message.  
	 * @param destination destination phone
	 * @param text the body of the message
	 * @param alert true if an alert SMS, false if credentials SMS
	 * @return true for success false otherwise
	 */	
	protected boolean sendMessageText(String destination, String text, boolean alert)
	{
		String jdbcUri = configGroup.getString(JDBC_CONNECTOR);
		String username = configGroup.getString(DB_USER);
		String password = configGroup.getEncrypted(DB_PASSWORD);
        String procName = configGroup.getString(SQL_STATEMENT);
		// All four settings must be non-empty, so a database without a password cannot be used.
		if (jdbcUri == null || "".equals(jdbcUri) || 
			username == null || "".equals(username) ||
			password == null || "".equals(password) ||
            procName == null || "".equals(procName))
		{
			logger.error("ERR_SGT_NOT_CONFIGURED");
			return false;
		}
		try 
		{
			Connection connect = null;
			CallableStatement statement = null;
			try {
				connect = getConnection(jdbcUri, username, password);
				if (connect == null) {
					return false;
				}

				int retCodeIndex = -1;
				int retMessageIndex = -1;
				
				List<String> paramList = new LinkedList<String>();
				// Parameters are read in order and stop at the first blank one. If param3 is
				// empty, param4 to param6 are ignored.
				for (int paramNum = 1; paramNum <= 6; paramNum++)
				{
					String paramValue = configGroup.getString("param" + paramNum);
					if (paramValue == null || "".equals(paramValue)) {
						break;
					}
					// Tokens match without regard to case. %number and %phone both insert the
					// destination, and any other value is passed through literally.
					if (paramValue.toLowerCase().equals("%number") || paramValue.toLowerCase().equals("%phone")) {
						paramValue = destination;
					} else if (paramValue.toLowerCase().equals("%message")) {
						paramValue = text;
					} else if (paramValue.toLowerCase().equals("%returncode")) {
						retCodeIndex = paramNum;
						// An empty placeholder keeps list positions aligned with the statement's
						// parameter numbers for the output parameters.
						paramValue = "";
					} else if (paramValue.toLowerCase().equals("%returnmessage")) {
						retMessageIndex = paramNum;
						paramValue = "";
					}
					paramList.add(paramValue);
				}
				
				// setup command and execute
				
				statement = getPreparedStatement(connect, procName, paramList, retCodeIndex, retMessageIndex);
			
				// If no %returncode parameter is configured, the call counts as successful once it
				// completes without an SQLException.
				statement.executeUpdate();
				
				// get return parameter values
				
				int returnCode = retCodeIndex > 0 ? statement.getInt(retCodeIndex) : 0;
				String returnMessage = retMessageIndex > 0 ? statement.getString(retMessageIndex) : "Message sent successfully";
					
				// An SQL NULL return code reads as 0 through getInt, so it counts as success.
				if (returnCode == 0) {
					logger.info("ERR_SGT_OK", returnMessage);
					return true;
				} else {
					logger.error("ERR_SGT_FAIL", returnCode, returnMessage);
					return false;
				}
			
			} finally {
				// The statement is closed before its connection. An SQLException from either close
				// is caught below and the method returns false.
				if (statement != null) {
					statement.close();
				}
				if (connect != null) {
					connect.close();
				}
			}
		} catch (SQLException e) {
			logger.error("ERR_SGT_DATA_ERROR", e);
		}
		return false;
	}
}
