/*
 * Delivers a message by calling a configured database stored procedure over JDBC, with the
 * destination and text bound to its parameters. sendMessageText checks the connection settings,
 * opens a connection through getConnection, maps up to six configured parameter templates to
 * values or output slots, and has getPreparedStatement build and bind the call. A return-code
 * output parameter, when configured, decides success; otherwise a completed call counts as sent. A
 * new connection is opened and closed for every message, and the driver map filled in the
 * constructor is the only state kept between calls.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SmileGateTransport extends AbstractPINsafeTransport
{
    // Transport Constants
    private final static String  SMILEGATE_NAME      = "smilegate";
    
    // Configuration Constants
    private final static String  JDBC_CONNECTOR      = "jdbcuri";
    private final static String  DB_USER             = "username";
    private final static String  DB_PASSWORD         = "password";
    private final static String  SQL_STATEMENT       = "sqlstatement";
    /**
     * Produces calls such as {call proc(?, ?, ?)}: the first %s takes the procedure name and the
     * second the comma-separated placeholders.
     */
    private final static String  SQL_TEMPLATE        = "{call %s(%s)}";
    
    
    // Transport specific variables
    private final static PINsafeLogger logger           = PINsafeLogger.getLogger(SmileGateTransport.class);

    /**
     * Keys are the database type taken from the JDBC URI and are matched exactly, so the lowercase
     * keys added in the constructor accept only a lowercase type.
     */
    private Map<String, String>      driverMap          = new TreeMap<String, String>();
    
    public SmileGateTransport()
    {
        this(SMILEGATE_NAME);
    }
    
    public SmileGateTransport(String name)
    {
        super(name);
        
        // Map of jdbc prefixes to driver classes
        driverMap.put("sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        driverMap.put("mysql", "com.mysql.jdbc.Driver");
        driverMap.put("oracle", "oracle.jdbc.OracleDriver");

        // Register transport group defaults
        this.configGroup.registerString(JDBC_CONNECTOR, "");
        this.configGroup.registerString(DB_USER, "");
        this.configGroup.registerEncrypted(DB_PASSWORD);
        // Default procedure name used when the configuration does not set one.
        this.configGroup.registerString(SQL_STATEMENT, "nssms.sp_otp_msg_trans");
        // Six parameter slots are available; each holds either a literal value or one of %number,
        // %phone, %message, %returncode or %returnmessage, which sendMessageText resolves per
        // message.
        this.configGroup.registerString("param1", "");
        this.configGroup.registerString("param2", "");
        this.configGroup.registerString("param3", "");
        this.configGroup.registerString("param4", "");
        this.configGroup.registerString("param5", "");
        this.configGroup.registerString("param6", "");
        
        // Register inherited defaults
        registerConfig();
    }

    @Override
    public String getName() { return SMILEGATE_NAME; }
    
    /**
     * Returns an open connection, or null after logging when the URI has no database type, the
     * type is not in driverMap, or the driver class cannot be loaded; failures inside
     * DriverManager propagate as SQLException.
     */
    private Connection getConnection(String jdbcUri, String username, String password) throws SQLException
    {
        // Make sure uri is prefixed by "jdbc:"
        if(!jdbcUri.toLowerCase().startsWith( "jdbc:" ))
            jdbcUri = "jdbc:" + jdbcUri;
        
        // Extract the db type from the jdbc uri
        int startPos = "jdbc:".length();
        int endPos = jdbcUri.indexOf(':', startPos);
        
        // Debug message if url is not of expected format
        if(endPos <= startPos)
        {
            logger.error("ERR_SGT_INVALID_URI", jdbcUri);
            return null;
        }
        
        String dbType = jdbcUri.substring(startPos, endPos);
        
        if(!driverMap.containsKey(dbType))
        {
            logger.error("ERR_SGT_UNKNOWN_DB", dbType);
            return null;
        }
        
        // Dynamically load class
        String dbClass = driverMap.get(dbType);
        try
        {
            // Loading the class by name runs its static initialiser, which is how such JDBC
            // drivers register themselves with DriverManager.
            Class.forName(dbClass);
        }
        catch(ClassNotFoundException x)
        {
            logger.error("ERR_SGT_INVALID_DBCLASS", dbClass);
            return null;
        }
        
        return DriverManager.getConnection(jdbcUri, username, password);
        
    }
    
    /**
     * Builds the call with one placeholder per list entry and binds by 1-based position: the
     * positions equal to retCodeIndex and retMessageIndex become INTEGER and VARCHAR output
     * parameters, and every other position gets its list value as a string; an index of -1 matches
     * no position.
     */
    private CallableStatement getPreparedStatement(Connection connect, String procName, List<String> paramList, int retCodeIndex, int retMessageIndex) throws SQLException
    {
        StringBuilder paramString = new StringBuilder();
        
        for(@SuppressWarnings("unused") String param : paramList)
        {
            paramString.append("?, ");
        }
        // Drop the trailing separator, if any parameters were added
        if(paramString.length() > 0)
            paramString.setLength(paramString.length() - 2);
        
        CallableStatement statement = connect.prepareCall(String.format(SQL_TEMPLATE, procName, paramString));
        
        for(int paramNum = 1; paramNum <= paramList.size(); paramNum++)
        {
            if(paramNum == retCodeIndex)
                statement.registerOutParameter(paramNum, java.sql.Types.INTEGER);
            else if(paramNum == retMessageIndex)
                statement.registerOutParameter(paramNum, java.sql.Types.VARCHAR);
            else
                statement.setString(paramNum, paramList.get(paramNum-1));
        }
        
        return statement;
    }

    /**
     * All transports must implement this method
     */
    @Override
    protected boolean sendMessageText(String destination, String text, boolean alert)
    {
        // Extract config details
        String jdbcUri = configGroup.getString(JDBC_CONNECTOR);
        String username = configGroup.getString(DB_USER);
        String password = configGroup.getEncrypted(DB_PASSWORD);
        String procName = configGroup.getString(SQL_STATEMENT);
        
        // All four settings must be non-empty, so a database account without a password cannot be
        // used here.
        if(jdbcUri == null || "".equals(jdbcUri) || 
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
            
            try
            {
                connect = getConnection(jdbcUri, username, password);
                
                // Prepare SQL statement from request
                if(connect == null)
                    return false;
                
                List<String> paramList = new LinkedList<String>();
                int retCodeIndex = -1, retMessageIndex = -1;
                
                // Reading stops at the first empty slot, so any values set in later slots after a
                // gap are never used.
                for(int paramNum = 1; paramNum <= 6; paramNum++)
                {
                    String paramValue = configGroup.getString(("param" + paramNum));
                    if(paramValue == null || "".equals(paramValue))
                        break;
                    else
                    {
                        // Placeholder matching ignores case; any other value is passed to the
                        // procedure unchanged as a literal.
                        if(paramValue.toLowerCase().equals("%number") || paramValue.toLowerCase().equals("%phone"))
                            paramValue = destination;
                        else if(paramValue.toLowerCase().equals("%message"))
                            paramValue = text;
                        else if(paramValue.toLowerCase().equals("%returncode"))
                        {
                            retCodeIndex = paramNum;
                            // The empty string keeps the list position aligned with the parameter
                            // number even though output slots are not bound from the list.
                            paramValue = "";
                        }
                        else if(paramValue.toLowerCase().equals("%returnmessage"))
                        {
                            retMessageIndex = paramNum;
                            paramValue = "";
                        }
                    }
                
                    paramList.add(paramValue);
                }
                
                statement = getPreparedStatement(connect, procName, paramList, retCodeIndex, retMessageIndex);
                statement.executeUpdate();
                
                // With param1=%phone, param2=%message and param3=%returncode, the call has three
                // placeholders, slot 3 is read back here, and 0 means sent; without a return-code
                // slot the code is taken as 0 and the default message is logged.
                int returnCode = (retCodeIndex > 0) ? statement.getInt(retCodeIndex) : 0;
                String returnMessage = (retMessageIndex > 0) ? statement.getString(retMessageIndex) : "Message sent successfully";
                
                if(returnCode == 0)
                {
                    logger.info("ERR_SGT_OK", returnMessage);
                    return true;
                }
                else
                {
                    logger.error("ERR_SGT_FAIL", returnCode, returnMessage);
                    return false;
                }
            }
            finally
            {
                // Closing the statement before its connection runs on every exit from the inner
                // try, including the early return when no connection was made; an SQLException
                // from close is caught below like any other.
                if(statement != null)
                    statement.close();
                if(connect != null)
                    connect.close();
            }
        }
        catch(SQLException x)
        {
            logger.error("ERR_SGT_DATA_ERROR", x);
            return false;
        }
    }
    
}
