/*
 * Keeps PINsafe users, servers and per-user data in a relational database reached through JDBC.
 * openDatabase loads the driver, opens one direct connection and reads the VERSION table, then
 * either creates every table, upgrades an older schema, or refuses, depending on the caller's
 * flags. Most query methods borrow a connection from ConnectionPoolManager, return it in a finally
 * block, and turn exceptions into a logged sentinel result such as false, -1, 0 or null. addUser
 * and getUser are different: when they return a user object, the borrowed connection stays with
 * it. importData copies another Database into this one, rebuilding server and user IDs and
 * remapping them through the nested Table enum.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.utility.Tuple;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract JDBC store whose protected create methods, the createSequence hook, insertUser and the
 * getUser factories are the points a subclass can override for its own SQL dialect or user class.
 */
public abstract class JDBCDatabaseImpl
  extends Storage
  implements Database
{
  private static final PINsafeLogger logger = PINsafeLogger.getLogger(JDBCDatabaseImpl.class);
  /**
   * Schema version written into VERSION by createVersion and compared in open; both of those use
   * the literal 3300, so changing the version means changing all three places together.
   */
  public static final int PINSAFE_VERSION = 3300;
  /**
   * Driver class name, set only by setConnectionParameters; openDatabase calls length() on it, so
   * it must be set before any open call.
   */
  private String driver;
  /**
   * JDBC transaction isolation level applied to every connection that is handed to a user object.
   */
  private int isolation;
  /**
   * Set true only after openDatabase has checked the schema, and cleared by close;
   * setConnectionParameters reads it to decide whether a restart is needed.
   */
  private boolean open;
  /**
   * Used by getConnection only when username is non-empty.
   */
  private String password;
  /**
   * Supplies "logintries", the lock-count threshold used by the locked-user queries.
   */
  private ConfigurationGroup policyGroup;
  /**
   * Supplies "casesensitiveuser", which isCaseSensitive reads on every call.
   */
  private ConfigurationGroup storeGroup;
  /**
   * JDBC URL; openDatabase refuses an empty value before any connection is attempted.
   */
  private String url;
  /**
   * An empty username makes getConnection use the URL-only DriverManager overload.
   */
  private String username;
  
  /**
   * Defaults to isolation level 4, the value of Connection.TRANSACTION_REPEATABLE_READ in JDBC.
   */
  public JDBCDatabaseImpl()
  {
    this(4);
  }
  
  /**
   * Looks up the two configuration groups once, so the configuration sections must already be
   * loaded when an instance is built; connection parameters are still unset afterwards.
   */
  public JDBCDatabaseImpl(int isolation)
  {
    logger.debugEntering();
    this.isolation = isolation;
    this.policyGroup = ConfigurationStore.getSection("policy").getGroup("general");
    this.storeGroup = ConfigurationStore.getSection("database").getGroup("general");
    logger.debugLeaving();
  }
  
  /**
   * Public entry point: passes a null connection, so a pool connection is borrowed and, on
   * success, handed to the returned user.
   */
  public PINsafeUser addUser(String repositoryName, String username, int serverId)
  {
    return addUser(repositoryName, username, null, serverId, null);
  }
  
  /**
   * Used by importData so users are inserted over the import connection instead of a pooled one.
   */
  private PINsafeUser addUser(String repositoryName, String username, int serverId, Connection connection)
  {
    return addUser(repositoryName, username, null, serverId, connection);
  }
  
  /**
   * Inserts the USERS row, records a CREATION timestamp, commits, and wraps the new ID in a user
   * object. With a null connection, one is borrowed from the pool. On success that connection
   * stays with the user object and is not returned here. Any failure gives null.
   */
  protected PINsafeUser addUser(String repositoryName, String username, Timestamp creationTime, int serverId, Connection connection)
  {
    PreparedStatement statement = null;
    PINsafeUser user = null;
    
    logger.debugEntering(new Object[] { repositoryName, username });
    Connection con = connection;
    try
    {
      if (con == null) {
        con = ConnectionPoolManager.getInstance().getConnection();
      }
      try
      {
        // insertUser yields the generated key, or 0 when no row or key came back; only a positive
        // ID goes on to the timestamp insert.
        int id = insertUser(con, repositoryName, username, serverId);
        if (id > 0)
        {
          // A null creationTime lets the database stamp CURRENT_TIMESTAMP; otherwise the given
          // time is bound as the third parameter.
          if (creationTime == null) {
            statement = con.prepareStatement("INSERT INTO " + TIMESTAMPS + " (" + TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + ", " + TIMESTAMPS_TIME + ") " + "VALUES (?, ?, CURRENT_TIMESTAMP)");
          } else {
            statement = con.prepareStatement("INSERT INTO " + TIMESTAMPS + " (" + TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + ", " + TIMESTAMPS_TIME + ") " + "VALUES (?, ?, ?)");
            statement.setTimestamp(3, creationTime);
          }
          statement.setInt(1, id);
          // The type column stores the enum ordinal, so reordering TimestampType would change the
          // meaning of stored rows.
          statement.setShort(2, (short)PINsafeUser.TimestampType.CREATION.ordinal());
          statement.executeUpdate();
          
          // Closed and nulled here so the finally block does not close it a second time.
          statement.close();
          statement = null;
          
          // Leaves the connection in manual-commit mode at the configured isolation, the same
          // state getUser(String) sets before handing a connection to a user object; the commit
          // makes the two inserts durable if the connection was already in manual mode.
          con.setAutoCommit(false);
          con.commit();
          con.setTransactionIsolation(this.isolation);
          
          // The shared flag is true only when this method borrowed the connection itself, so a
          // caller-supplied connection is never marked as shared with the user object.
          user = getUser(con, id, username, serverId, getServerName(serverId, con), connection == null);
        }
        else if ((connection == null) && (con != null))
        {
          // When the insert produced no ID, a borrowed connection goes straight back to the pool;
          // a caller's connection is left for the caller.
          ConnectionPoolManager.getInstance().returnConnection(con);
          con = null;
        }
      }
      finally
      {
        if (statement != null) {
          statement.close();
        }
      }
    }
    catch (Exception e)
    {
      // The user is forced to null so a half-built object is never returned; only a connection
      // borrowed here is returned to the pool.
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      user = null;
      if ((connection == null) && (con != null)) {
        try
        {
          ConnectionPoolManager.getInstance().returnConnection(con);
        }
        catch (Exception exception) {
          logger.error("LOG_PINSAFEDATABASE_EXCEPTION", exception);
        }
      }
    }
    logger.debugLeaving(user);
    return user;
  }
  
  /**
   * Only clears the flag; it closes no connection and does nothing to pooled connections or user
   * objects.
   */
  public void close()
  {
    logger.debugEntering();
    
    this.open = false;
    
    logger.debugLeaving();
  }
  
  /**
   * Counts rows whose name matches, using the exact or the lowercased column depending on the
   * case-sensitivity setting.
   */
  public boolean containsUser(String username)
  {
    logger.debugLeaving(username);
    boolean contains;
    try
    {
      Connection con = ConnectionPoolManager.getInstance().getConnection();
      PreparedStatement statement = null;
      ResultSet results = null;
      try
      {
        // In case-sensitive mode the stored name must match exactly; otherwise the lowercased
        // column is compared with the lowercased argument, so "Bob" finds "bob".
        if (isCaseSensitive())
        {
          statement = con.prepareStatement("SELECT COUNT(*) FROM " + USERS + " " + "WHERE " + USERS_USERNAME + " = ?");
          statement.setString(1, username);
        }
        else
        {
          statement = con.prepareStatement("SELECT COUNT(*) FROM " + USERS + " " + "WHERE " + USERS_LUSERNAME + " = ?");
          statement.setString(1, username.toLowerCase());
        }
        results = statement.executeQuery();
        // True only for a count of exactly 1; a count of 0, or of 2 or more, gives false, as does
        // any exception.
        if ((results.next()) && (results.getInt(1) == 1)) {
          contains = true;
        } else {
          contains = false;
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (statement != null) {
          statement.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      contains = false;
    }
    logger.debugLeaving(Boolean.valueOf(contains));
    return contains;
  }
  
  /**
   * The user ID is the primary key, so each user has at most one alert row; the row goes when the
   * user is deleted, through ON DELETE CASCADE.
   */
  protected void createAlert(Statement st)
    throws SQLException
  {
    st.execute("CREATE TABLE " + ALERT + " (" + ALERT_USERID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + ALERT_TRANSPORTID + " VARCHAR(32) NOT NULL, " + ALERT_DESTINATION + " VARCHAR(128) NOT NULL" + ")");
  }
  
  /**
   * The name is concatenated into a quoted SQL literal, so callers must already have doubled any
   * single quotes, as createInitialRepositories and createServer do.
   */
  protected void insertServer(Statement st, String name)
    throws SQLException
  {
    st.execute("INSERT INTO " + SERVER + " (" + SERVER_NAME + ") VALUES ('" + name + "')");
  }
  
  /**
   * Called during upgrade. It inserts one SERVER row for each entry in the "servers" configuration
   * list and returns the ID of the last entry, or -1 when the list is empty or that lookup fails.
   * For example, entries "" and "b" on host "h1" insert "h1" and "b" and return the ID of "b".
   */
  protected int createInitialRepositories(Statement st)
    throws DatabaseException
  {
    ConfigurationGroup group = ConfigurationStore.getSection("repository").getGroup("servers");
    ConfigurationList servers = group.getList("servers");
    int count = servers.length();
    // Registers an empty-string default, so an entry without a name reads as "" and takes the
    // host-name branch below.
    servers.registerString("name", "");
    
    int serverId = -1;
    for (int i = 0; i < count; i++)
    {
      String name = servers.getString(i, "name");
      if ((name == null) || (name.equals("")))
      {
        try
        {
          // A blank name becomes the local host name, or "default" if that lookup fails, and is
          // written back to the configuration list so later readers see the same name.
          name = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
          name = "default";
        }
        servers.setString(i, "name", name);
      }
      // Doubles quotes for the literal, for example O'Neil becomes O''Neil; the escaped form is
      // also used in the lookup query below.
      name = name.replace("'", "''");
      try
      {
        insertServer(st, name);
      }
      catch (SQLException e)
      {
        // A failed insert aborts the whole upgrade as a DatabaseException.
        logger.fatal("LOG_PINSAFEDATABASE_EXCEPTION", e);
        throw new DatabaseException(e);
      }
      // Only the last entry's ID is looked up; it becomes the default server for existing users.
      if (i == count - 1)
      {
        String sql = "SELECT " + SERVER_ID + " FROM " + SERVER + " WHERE " + SERVER_NAME + " = '" + name + "'";
        try
        {
          ResultSet results = st.executeQuery(sql);
          try
          {
            if (results.next()) {
              serverId = results.getInt(1);
            } else {
              serverId = -1;
            }
          }
          finally
          {
            results.close();
          }
        }
        catch (SQLException e)
        {
          // A failed lookup is logged and returns -1 instead of aborting.
          logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
          serverId = -1;
        }
      }
    }
    return serverId;
  }
  
  protected void createMembership(Statement st)
    throws SQLException
  {
    // The key is user plus group, so a user holds each group ID at most once; the group ID column
    // carries a UserFunction ordinal, as getUsersWithFunction queries it.
    st.execute("CREATE TABLE " + MEMBERSHIP + " (" + MEMBERSHIP_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + MEMBERSHIP_GROUPID + " INT NOT NULL, " + "CONSTRAINT " + MEMBERSHIP_MEMBERSHIP_PK + " PRIMARY KEY (" + MEMBERSHIP_USERID + ", " + MEMBERSHIP_GROUPID + ")" + ")");
  }
  
  /**
   * Creates the schema only; open(Statement, ...) throws LOG_DATABASE_EXISTS when a version row is
   * already present.
   */
  public void createNew()
    throws DatabaseException
  {
    openDatabase(true, false);
  }
  
  protected void createPolicyFlags(Statement st)
    throws SQLException
  {
    // One row per user and flag type; the value column is a SMALLINT that the queries here bind as
    // boolean true.
    st.execute("CREATE TABLE " + POLICY_FLAGS + " (" + POLICY_FLAGS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + POLICY_FLAGS_TYPE + " SMALLINT NOT NULL, " + POLICY_FLAGS_VALUE + " SMALLINT NOT NULL, " + "CONSTRAINT " + POLICY_FLAGS_POLICY_FLAGS_PK + " PRIMARY KEY (" + POLICY_FLAGS_USERID + ", " + POLICY_FLAGS_TYPE + ")" + ")");
  }
  
  /**
   * Wraps the private overload with a pooled connection; every failure, including a name that
   * already exists, is logged and turned into -1.
   */
  public int createServer(String name)
    throws DatabaseException
  {
    int serverId;
    try
    {
      Connection con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        serverId = createServer(name, con);
      }
      finally
      {
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      serverId = -1;
    }
    return serverId;
  }
  
  /**
   * Refuses a name that already has a positive ID, inserts the row with quotes escaped, then reads
   * the new ID back by name. If the SQL fails it is only logged, and the earlier non-positive
   * lookup result is returned.
   */
  private int createServer(String name, Connection con)
    throws DatabaseException
  {
    logger.debugEntering(name);
    int serverId = getServerID(name, con);
    if (serverId > 0)
    {
      logger.error("LOG_REPOSITORY_SERVER_EXISTS", name);
      throw new DatabaseException("LOG_REPOSITORY_SERVER_EXISTS");
    }
    try
    {
      Statement st = null;
      try
      {
        st = con.createStatement();
        // the name is placed in a quoted SQL literal
        insertServer(st, name.replace("'", "''"));
      }
      finally
      {
        if (st != null) {
          st.close();
        }
      }
      serverId = getServerID(name, con);
    }
    catch (SQLException e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
    logger.debugLeaving(Integer.valueOf(serverId));
    
    return serverId;
  }
  
  protected void createServers(Statement st)
    throws SQLException
  {
    // Server IDs come from AUTO_INCREMENT, and names are unique and at most 32 characters.
    st.execute("CREATE TABLE " + SERVER + " (" + SERVER_ID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " + SERVER_NAME + " VARCHAR(32) NOT NULL UNIQUE" + ")");
  }
  
  /**
   * Empty hook that createTables runs first, so a subclass can create a sequence before any table
   * needs it.
   */
  protected void createSequence(Statement st)
    throws SQLException
  {}
  
  /**
   * Parent tables SERVER and USERS come before the tables that reference USERS; VERSION comes
   * last, so its row is written only after every other CREATE has succeeded.
   */
  protected void createTables(Statement st)
    throws SQLException
  {
    createSequence(st);
    createServers(st);
    createUsers(st);
    createAlert(st);
    createMembership(st);
    createPolicyFlags(st);
    createTimestamps(st);
    createTokenStrings(st);
    createTransStrings(st);
    createTransport(st);
    createUserGroup(st);
    createVersion(st);
  }
  
  protected void createTimestamps(Statement st)
    throws SQLException
  {
    // The key is user plus type, so a user has at most one time per TimestampType.
    st.execute("CREATE TABLE " + TIMESTAMPS + " (" + TIMESTAMPS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + TIMESTAMPS_TYPE + " SMALLINT NOT NULL, " + TIMESTAMPS_TIME + " TIMESTAMP NOT NULL, " + "CONSTRAINT " + TIMESTAMPS_TIMESTAMPS_PK + " PRIMARY KEY (" + TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + ")" + ")");
  }
  
  protected void createTokenStrings(Statement st)
    throws SQLException
  {
    // Per-user list of CHAR(10) strings, keyed by user and position, so each position holds
    // exactly one string.
    st.execute("CREATE TABLE " + TOKEN_STRINGS + " (" + TOKEN_STRINGS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + TOKEN_STRINGS_STRING + " CHAR(10) NOT NULL, " + TOKEN_STRINGS_NDEX + " SMALLINT NOT NULL, " + "CONSTRAINT " + TOKEN_STRINGS_TOKEN_STRINGS_PK + " PRIMARY KEY (" + TOKEN_STRINGS_USERID + ", " + TOKEN_STRINGS_NDEX + ")" + ")");
  }
  
  protected void createTransport(Statement st)
    throws SQLException
  {
    // The user ID is the primary key, so each user has at most one transport row.
    st.execute("CREATE TABLE " + TRANSPORT + " (" + TRANSPORT_USERID + " INT NOT NULL PRIMARY KEY REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + TRANSPORT_TRANSPORTID + " VARCHAR(32) NOT NULL, " + TRANSPORT_DESTINATION + " VARCHAR(128) NOT NULL" + ")");
  }
  
  protected void createTransStrings(Statement st)
    throws SQLException
  {
    // Same layout as TOKEN_STRINGS: one CHAR(10) string per user and position.
    st.execute("CREATE TABLE " + TRANS_STRINGS + " (" + TRANS_STRINGS_USERID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + TRANS_STRINGS_STRING + " CHAR(10) NOT NULL, " + TRANS_STRINGS_NDEX + " SMALLINT NOT NULL, " + "CONSTRAINT " + TRANS_STRINGS_TRANS_STRINGS_PK + " PRIMARY KEY (" + TRANS_STRINGS_USERID + ", " + TRANS_STRINGS_NDEX + ")" + ")");
  }
  
  protected void createUserGroup(Statement st)
    throws SQLException
  {
    // Has no primary key, so a user may have many group names, including repeats; the index below
    // speeds up lookups by user.
    st.execute("CREATE TABLE " + USER_GROUP + " (" + USER_GROUP_USER_ID + " INT NOT NULL REFERENCES " + USERS + " (" + USERS_USERID + ") ON DELETE CASCADE ON UPDATE RESTRICT, " + USER_GROUP_GROUP_NAME + " VARCHAR(512) NOT NULL" + ")");
    st.execute("CREATE INDEX " + USER_GROUP_USER_IDX + " ON " + USER_GROUP + " (" + USER_GROUP_USER_ID + ")");
  }
  
  protected void createUsers(Statement st)
    throws SQLException
  {
    // Both the stored name and its lowercase copy are UNIQUE, so "Bob" and "bob" cannot both exist
    // even in case-sensitive mode; the counters default to 0.
    st.execute("CREATE TABLE " + USERS + " (" + USERS_USERID + " INT NOT NULL AUTO_INCREMENT PRIMARY KEY, " + USERS_REPOSNAME + " VARCHAR(512) NOT NULL, " + USERS_USERNAME + " VARCHAR(128) NOT NULL UNIQUE, " + USERS_LUSERNAME + " VARCHAR(128) NOT NULL UNIQUE, " + USERS_CREDENTIALS + " VARCHAR(256) NOT NULL DEFAULT '', " + USERS_MSG_COUNT + " INT NOT NULL DEFAULT 0, " + USERS_LOCK_COUNT + " SMALLINT NOT NULL DEFAULT 0, " + USERS_RESET_COUNT + " SMALLINT NOT NULL DEFAULT 0, " + USERS_SERVER + " SMALLINT NOT NULL" + ")");
  }
  
  /**
   * Final so every subclass writes the single version row that open(Statement, ...) reads through
   * getVersion.
   */
  protected final void createVersion(Statement st)
    throws SQLException
  {
    st.execute("CREATE TABLE " + VERSION + " (" + VERSION_VERSION + " SMALLINT" + ")");
    st.execute("INSERT INTO " + VERSION + " " + "VALUES (" + 3300 + ")");
  }
  
  public Set<String> getAdminUsers(int server)
  {
    logger.debugEntering();
    // Users holding the ADMIN function in MEMBERSHIP; server 0 or below means every server.
    Set<String> set = getUsersWithFunction(PINsafeUser.UserFunction.ADMIN.ordinal(), server);
    
    logger.debugLeaving(set);
    return set;
  }
  
  /**
   * Opens a fresh DriverManager connection that does not come from the pool; the caller must close
   * it. openDatabase and importData use it, and importData also calls it on the source database.
   */
  public Connection getConnection()
    throws SQLException
  {
    Connection con;
    if (this.username.length() > 0) {
      con = DriverManager.getConnection(this.url, this.username, this.password);
    } else {
      con = DriverManager.getConnection(this.url);
    }
    return con;
  }
  
  /**
   * Counts users whose DISABLED flag is set, across every server; returns -1 on any error.
   */
  public int getDisabledUserCount()
  {
    Connection con = null;
    PreparedStatement statement = null;
    ResultSet results = null;
    int count = 0;
    
    logger.debugEntering();
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        // The inner join leaves out users with no POLICY_FLAGS rows, who cannot be disabled.
        statement = con.prepareStatement("SELECT COUNT(*) FROM " + USERS + ", " + POLICY_FLAGS + " " + "WHERE " + USERS + "." + USERS_USERID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USERID + " " + "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? " + "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?");
        
        statement.setShort(1, (short)PINsafeUser.PolicyFlag.DISABLED.ordinal());
        statement.setBoolean(2, true);
        results = statement.executeQuery();
        if (results.next()) {
          count = results.getInt(1);
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (statement != null) {
          statement.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      count = -1;
    }
    logger.debugLeaving(Integer.valueOf(count));
    
    return count;
  }
  
  /**
   * Lists names with the DISABLED flag set, ordered by lowercase name; a positive server adds a
   * third parameter that restricts the list to that server. Returns null on error.
   */
  public Set<String> getDisabledUsers(int server)
  {
    Connection con = null;
    PreparedStatement statement = null;
    ResultSet results = null;
    Set<String> set = null;
    
    logger.debugEntering();
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        String sql = "SELECT " + USERS_USERNAME + " FROM " + USERS + ", " + POLICY_FLAGS + " " + "WHERE " + USERS + "." + USERS_USERID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USERID + " " + "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? " + "AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?";
        if (server > 0) {
          sql = sql + " AND " + USERS + "." + USERS_SERVER + " = ?";
        }
        statement = con.prepareStatement(sql + " ORDER BY " + USERS + "." + USERS_LUSERNAME);
        
        statement.setShort(1, (short)PINsafeUser.PolicyFlag.DISABLED.ordinal());
        statement.setBoolean(2, true);
        if (server > 0) {
          statement.setInt(3, server);
        }
        // LinkedHashSet keeps the ORDER BY order for callers.
        set = new LinkedHashSet();
        results = statement.executeQuery();
        while (results.next()) {
          set.add(results.getString(1));
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (statement != null) {
          statement.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      set = null;
    }
    logger.debugLeaving(set);
    
    return set;
  }
  
  public Set<String> getDualChannelUsers(int server)
  {
    logger.debugEntering();
    // Users holding the DUAL function, optionally limited to one server.
    Set<String> set = getUsersWithFunction(PINsafeUser.UserFunction.DUAL.ordinal(), server);
    
    logger.debugLeaving(set);
    return set;
  }
  
  public Set<String> getHelpdeskUsers(int server)
  {
    logger.debugEntering();
    // Users holding the HELPDESK function, optionally limited to one server.
    Set<String> set = getUsersWithFunction(PINsafeUser.UserFunction.HELPDESK.ordinal(), server);
    
    logger.debugLeaving(set);
    return set;
  }
  
  /**
   * A user counts as locked when the LOCKED flag is set or, if "logintries" is positive, when the
   * lock count has reached it. For example, with logintries 3, user A with lock count 3 and no
   * flag plus user B with the flag set give 2. Returns -1 on error.
   */
  public int getLockedUserCount()
  {
    Connection con = null;
    PreparedStatement statement = null;
    ResultSet results = null;
    int count = 0;
    
    logger.debugEntering();
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        // LEFT OUTER JOIN keeps users without any flag rows, so the lock-count branch can still
        // match them; DISTINCT collapses users who have several flag rows.
        String sql = "SELECT DISTINCT " + USERS + "." + USERS_USERID + " FROM " + USERS + " " + "LEFT OUTER JOIN " + POLICY_FLAGS + " ON " + USERS + "." + USERS_USERID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USERID + " " + "WHERE (" + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?)";
        
        long tries = this.policyGroup.getLong("logintries");
        if (tries > 0L) {
          // With "logintries" at 0 or below, only the explicit flag counts.
          sql = sql + " OR (" + USERS + "." + USERS_LOCK_COUNT + " >= ?)";
        }
        statement = con.prepareStatement(sql);
        statement.setShort(1, (short)PINsafeUser.PolicyFlag.LOCKED.ordinal());
        statement.setBoolean(2, true);
        if (tries > 0L) {
          // Narrowed to short for the SMALLINT column; values above 32767 wrap, for example 40000
          // becomes -25536.
          statement.setShort(3, (short)(int)tries);
        }
        results = statement.executeQuery();
        
        // Counts each change of ID between rows, which equals the row count because DISTINCT
        // already leaves one row per user.
        int lastID = -1;
        while (results.next())
        {
          int id = results.getInt(1);
          if (id != lastID)
          {
            lastID = id;
            count++;
          }
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (statement != null) {
          statement.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      count = -1;
    }
    logger.debugLeaving(Integer.valueOf(count));
    
    return count;
  }
  
  /**
   * Same locked test as getLockedUserCount, returning names ordered by lowercase name, optionally
   * for one server; null on error.
   */
  public Set<String> getLockedUsers(int server)
  {
    Connection con = null;
    PreparedStatement statement = null;
    ResultSet results = null;
    Set<String> set = null;
    
    logger.debugEntering();
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        // The brackets are closed step by step below. With both options the clause reads WHERE
        // ((type = ? AND value = ?) OR (lock >= ?)) AND (server = ?); with neither it reads WHERE
        // ((type = ? AND value = ?)).
        StringBuffer sql = new StringBuffer("SELECT " + USERS_USERNAME + " FROM " + USERS + " LEFT OUTER JOIN " + POLICY_FLAGS + " ON " + USERS + "." + USERS_USERID + " = " + POLICY_FLAGS + "." + POLICY_FLAGS_USERID + " WHERE ((" + POLICY_FLAGS + "." + POLICY_FLAGS_TYPE + " = ? AND " + POLICY_FLAGS + "." + POLICY_FLAGS_VALUE + " = ?");
        
        long tries = this.policyGroup.getLong("logintries");
        if (tries > 0L) {
          sql.append(") OR (" + USERS + "." + USERS_LOCK_COUNT + " >= ?");
        }
        sql.append(")");
        if (server > 0) {
          sql.append(") AND (" + USERS + "." + USERS_SERVER + " = ?");
        }
        sql.append(") ORDER BY " + USERS + "." + USERS_LUSERNAME);
        
        statement = con.prepareStatement(sql.toString());
        statement.setShort(1, (short)PINsafeUser.PolicyFlag.LOCKED.ordinal());
        statement.setBoolean(2, true);
        // Parameter positions move with the optional clauses: the server is bound to 4 when
        // logintries is used, or to 3 when it is not.
        int index = 3;
        if (tries > 0L) {
          statement.setShort(index++, (short)(int)tries);
        }
        if (server > 0) {
          statement.setInt(index++, server);
        }
        // A user with several flag rows appears more than once in the join; the set keeps each
        // name only once, at its first position.
        set = new LinkedHashSet();
        results = statement.executeQuery();
        while (results.next()) {
          set.add(results.getString(1));
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (statement != null) {
          statement.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      set = null;
    }
    logger.debugLeaving(set);
    
    return set;
  }
  
  public Set<String> getPinlessUsers(int server)
  {
    logger.debugEntering();
    // Users holding the PINLESS function, optionally limited to one server.
    Set<String> set = getUsersWithFunction(PINsafeUser.UserFunction.PINLESS.ordinal(), server);
    
    logger.debugLeaving(set);
    return set;
  }
  
  /**
   * A null or empty name returns 1 without touching the database; an unknown name or any error
   * returns -1.
   */
  public int getServerID(String name)
  {
    int id = -1;
    if ((name == null) || (name.equals(""))) {
      return 1;
    }
    logger.debugEntering(name);
    try
    {
      Connection con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        id = getServerID(name, con);
      }
      finally
      {
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
    logger.debugLeaving(Integer.valueOf(id));
    
    return id;
  }
  
  /**
   * Looks up the ID over the caller's connection, which it leaves open; -1 when no row matches,
   * and errors are logged, not thrown.
   */
  private int getServerID(String name, Connection con)
  {
    PreparedStatement st = null;
    ResultSet results = null;
    int id = -1;
    
    logger.debugEntering(name);
    try
    {
      try
      {
        st = con.prepareStatement("SELECT " + SERVER_ID + " FROM " + SERVER + " WHERE " + SERVER_NAME + "=?");
        st.setString(1, name);
        results = st.executeQuery();
        if (results.next()) {
          id = results.getInt(1);
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (st != null) {
          st.close();
        }
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
    logger.debugLeaving(Integer.valueOf(id));
    
    return id;
  }
  
  /**
   * Returns null when the ID is unknown or an error occurs; the borrowed connection is returned
   * even when that fails.
   */
  public String getServerName(int id)
  {
    Connection con = null;
    String name = null;
    
    logger.debugEntering(Integer.valueOf(id));
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      name = getServerName(id, con);
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
    finally
    {
      if (con != null) {
        try
        {
          ConnectionPoolManager.getInstance().returnConnection(con);
        }
        catch (Exception ignored) {}
      }
    }
    logger.debugLeaving(name);
    
    return name;
  }
  
  /**
   * Unlike most helpers here it throws, so the caller decides how to handle failures; the caller's
   * connection stays open.
   */
  private String getServerName(int id, Connection con)
    throws Exception
  {
    String name = null;
    PreparedStatement st = null;
    ResultSet results = null;
    try
    {
      st = con.prepareStatement("SELECT " + SERVER_NAME + " FROM " + SERVER + " WHERE " + SERVER_ID + "=?");
      st.setInt(1, id);
      results = st.executeQuery();
      if (results.next()) {
        name = results.getString(1);
      }
      // Closed early and nulled, so the finally block closes only a result set left open by an
      // exception.
      results.close();
      results = null;
    }
    finally
    {
      if (results != null) {
        results.close();
      }
      if (st != null) {
        st.close();
      }
    }
    return name;
  }
  
  /**
   * Maps server name to ID in no particular order; on an error the entries already read are kept
   * and the map is returned.
   */
  public Map<String, Integer> getServers()
  {
    Map<String, Integer> servers = new HashMap();
    try
    {
      Connection con = ConnectionPoolManager.getInstance().getConnection();
      PreparedStatement st = null;
      ResultSet results = null;
      try
      {
        st = con.prepareStatement("SELECT " + SERVER_ID + ", " + SERVER_NAME + " FROM " + SERVER);
        results = st.executeQuery();
        while (results.next()) {
          servers.put(results.getString(2), Integer.valueOf(results.getInt(1)));
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (st != null) {
          st.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error(e);
    }
    return servers;
  }
  
  public Set<String> getSingleChannelUsers(int server)
  {
    logger.debugEntering();
    // Users holding the SINGLE function, optionally limited to one server.
    Set<String> set = getUsersWithFunction(PINsafeUser.UserFunction.SINGLE.ordinal(), server);
    
    logger.debugLeaving(set);
    return set;
  }
  
  public Set<String> getTokenUsers(int server)
  {
    logger.debugEntering();
    // Users holding the TOKEN function, optionally limited to one server.
    Set<String> set = getUsersWithFunction(PINsafeUser.UserFunction.TOKEN.ordinal(), server);
    
    logger.debugLeaving(set);
    return set;
  }
  
  public int getTotalUserCount()
  {
    // A server of 0 drops the WHERE clause, counting every user.
    return getUserCount(0);
  }
  
  /**
   * Factory for user objects, which a subclass can replace; the connection and shared flag are
   * passed through unchanged.
   */
  protected PINsafeUser getUser(Connection con, int id, String username, int serverId, String serverName, boolean shared)
  {
    return new PINsafeUserImpl(con, id, username, serverId, serverName, shared);
  }
  
  protected PINsafeUser getUser(Connection con, int id, String username, int serverId, String serverName, Timestamp creationTimestamp, boolean shared)
  {
    return new PINsafeUserImpl(con, id, username, serverId, serverName, creationTimestamp, shared);
  }
  
  /**
   * Finds one user by name, following the case-sensitivity setting, and builds a user object that
   * keeps the pooled connection. A null name returns null before any database work.
   */
  public PINsafeUser getUser(String username)
  {
    Connection con = null;
    PreparedStatement statement = null;
    ResultSet results = null;
    PINsafeUser user = null;
    
    if (username == null) {
      return null;
    }
    logger.debugEntering(username);
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        if (isCaseSensitive())
        {
          // The three-way join needs a SERVER row and a CREATION timestamp, so a user lacking
          // either is reported as not found.
          statement = con.prepareStatement("SELECT " + USERS + "." + USERS_USERID + ", " + USERS + "." + USERS_USERNAME + ", " + TIMESTAMPS + "." + TIMESTAMPS_TIME + ", " + USERS + "." + USERS_SERVER + ", " + SERVER + "." + SERVER_NAME + " " + "FROM " + USERS + ", " + SERVER + ", " + TIMESTAMPS + " " + "WHERE " + USERS + "." + USERS_USERNAME + " = ? " + "AND " + SERVER + "." + SERVER_ID + " = " + USERS + "." + USERS_SERVER + " " + "AND " + TIMESTAMPS + "." + TIMESTAMPS_USERID + " = " + USERS + "." + USERS_USERID + " " + "AND " + TIMESTAMPS + "." + TIMESTAMPS_TYPE + " = ?");
          
          statement.setString(1, username);
        }
        else
        {
          statement = con.prepareStatement("SELECT " + USERS + "." + USERS_USERID + ", " + USERS + "." + USERS_USERNAME + ", " + TIMESTAMPS + "." + TIMESTAMPS_TIME + ", " + USERS + "." + USERS_SERVER + ", " + SERVER + "." + SERVER_NAME + " " + "FROM " + USERS + ", " + SERVER + ", " + TIMESTAMPS + " " + "WHERE " + USERS + "." + USERS_LUSERNAME + " = ? " + "AND " + SERVER + "." + SERVER_ID + " = " + USERS + "." + USERS_SERVER + " " + "AND " + TIMESTAMPS + "." + TIMESTAMPS_USERID + " = " + USERS + "." + USERS_USERID + " " + "AND " + TIMESTAMPS + "." + TIMESTAMPS_TYPE + " = ?");
          
          statement.setString(1, username.toLowerCase());
        }
        statement.setShort(2, (short)PINsafeUser.TimestampType.CREATION.ordinal());
        results = statement.executeQuery();
        if (results.next())
        {
          int id = results.getInt(1);
          String name = results.getString(2);
          Timestamp timestamp = results.getTimestamp(3);
          int serverId = results.getInt(4);
          String serverName = results.getString(5);
          // The result set is closed before the connection goes to the user object; nulling it
          // keeps the finally block from closing it again.
          results.close();
          results = null;
          
          // The connection is switched to manual commit at the configured isolation and handed
          // over with shared set to true; it is not returned to the pool here.
          con.setAutoCommit(false);
          con.setTransactionIsolation(this.isolation);
          
          user = getUser(con, id, name, serverId, serverName, timestamp, true);
        }
        else
        {
          // No match: the connection goes back to the pool and null is returned.
          ConnectionPoolManager.getInstance().returnConnection(con);
          con = null;
        }
      }
      finally
      {
        if (results != null) {
          try
          {
            results.close();
          }
          catch (SQLException ignored) {}
        }
        if (statement != null) {
          statement.close();
        }
      }
    }
    catch (Exception e)
    {
      // On error the connection, which may already be in manual mode, is returned to the pool and
      // null is returned.
      if (con != null) {
        try
        {
          ConnectionPoolManager.getInstance().returnConnection(con);
        }
        catch (Exception ignored) {}
      }
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      user = null;
    }
    logger.debugLeaving(user);
    
    return user;
  }
  
  /**
   * Counts users, filtered by server when it is positive; unlike the other counts here, errors
   * give 0 instead of -1.
   */
  public int getUserCount(int server)
  {
    Connection con = null;
    PreparedStatement st = null;
    ResultSet results = null;
    int count = 0;
    
    logger.debugEntering(Integer.valueOf(server));
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        String sql = "SELECT COUNT(*) FROM " + USERS;
        if (server > 0) {
          sql = sql + " WHERE " + USERS_SERVER + " = ?";
        }
        st = con.prepareStatement(sql);
        if (server > 0) {
          st.setInt(1, server);
        }
        results = st.executeQuery();
        while (results.next()) {
          count = results.getInt(1);
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (st != null) {
          st.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
    logger.debugLeaving(Integer.valueOf(count));
    
    return count;
  }
  
  public Set<String> getUsers(int server)
  {
    logger.debugEntering();
    // Offset 0 and count Integer.MAX_VALUE return every matching name.
    Set<String> set = getUsers(server, 0, Integer.MAX_VALUE);
    
    logger.debugLeaving(set);
    return set;
  }
  
  /**
   * Pages through names ordered by lowercase name. The offset is skipped by moving the cursor, not
   * in SQL, and at most count names are collected; for example, offset 10 and count 5 give the
   * 11th to 15th names. A result with fewer rows than the offset gives an empty set.
   */
  public Set<String> getUsers(int server, int offset, int count)
  {
    Connection con = null;
    PreparedStatement st = null;
    ResultSet results = null;
    Set<String> set = null;
    
    logger.debugEntering();
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        String sql = "SELECT " + USERS_USERNAME + " FROM " + USERS;
        if (server > 0) {
          sql = sql + " WHERE " + USERS_SERVER + " = ?";
        }
        st = con.prepareStatement(sql + " ORDER BY " + USERS_LUSERNAME);
        if (server > 0) {
          st.setInt(1, server);
        }
        results = st.executeQuery();
        set = new LinkedHashSet();
        for (int i = 0; i < offset; i++) {
          if (!results.next()) {
            break;
          }
        }
        while ((results.next()) && (set.size() < count)) {
          set.add(results.getString(1));
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (st != null) {
          st.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      set = null;
    }
    logger.debugLeaving(set);
    
    return set;
  }
  
  /**
   * Case-insensitive substring search: the argument is lowercased and wrapped in % for LIKE
   * against the lowercased column, whatever the case-sensitivity setting. A % or _ in the argument
   * acts as a wildcard. A null substring ends in the catch block and gives null.
   */
  public Set<String> getUsers(int server, String substring)
  {
    Connection con = null;
    PreparedStatement st = null;
    ResultSet results = null;
    Set<String> set = null;
    
    logger.debugEntering(substring);
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        String sql = "SELECT " + USERS_USERNAME + " FROM " + USERS + " WHERE " + USERS_LUSERNAME + " LIKE ? ";
        if (server > 0) {
          sql = sql + "AND " + USERS_SERVER + " = ? ";
        }
        st = con.prepareStatement(sql + "ORDER BY " + USERS_LUSERNAME);
        st.setString(1, '%' + substring.toLowerCase() + '%');
        if (server > 0) {
          st.setInt(2, server);
        }
        results = st.executeQuery();
        
        set = new LinkedHashSet();
        while (results.next()) {
          set.add(results.getString(1));
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (st != null) {
          st.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      set = null;
    }
    logger.debugLeaving(set);
    
    return set;
  }
  
  /**
   * Selects names whose MEMBERSHIP group ID equals the given UserFunction ordinal, optionally for
   * one server. It returns a HashSet, so unlike the other lists the order is not defined; null on
   * error.
   */
  private Set<String> getUsersWithFunction(int function, int server)
  {
    Connection con = null;
    PreparedStatement st = null;
    ResultSet results = null;
    Set<String> set = null;
    
    logger.debugEntering(Integer.valueOf(function));
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        set = new HashSet();
        
        String sql = "SELECT " + USERS + "." + USERS_USERNAME + " FROM " + USERS + ", " + MEMBERSHIP + " " + "WHERE " + MEMBERSHIP + "." + MEMBERSHIP_USERID + " = " + USERS + "." + USERS_USERID + " " + "AND " + MEMBERSHIP + "." + MEMBERSHIP_GROUPID + " = ?";
        if (server > 0) {
          sql = sql + " AND " + USERS_SERVER + " = ?";
        }
        st = con.prepareStatement(sql);
        st.setInt(1, function);
        if (server > 0) {
          st.setInt(2, server);
        }
        results = st.executeQuery();
        while (results.next()) {
          set.add(results.getString(1));
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (st != null) {
          st.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      set = null;
    }
    logger.debugLeaving(set);
    
    return set;
  }
  
  /**
   * Returns 0 when the VERSION table is missing, because the query throws and the exception is
   * ignored, and also when the table has no rows; open treats 0 as "no database".
   */
  protected int getVersion(Statement st)
  {
    int version = 0;
    try
    {
      ResultSet result = st.executeQuery("SELECT " + VERSION_VERSION + " FROM " + VERSION);
      if ((result != null) && (result.next()))
      {
        version = result.getShort(1);
        result.close();
      }
    }
    catch (SQLException ignored) {}
    return version;
  }
  
  /**
   * Streams every row of one table from the source, binds it into the table's import statement,
   * remapping user IDs, and runs it once per row. Any failure, including a user ID missing from
   * the map, is wrapped in a DatabaseException.
   */
  private void importData(Connection source, Connection destination, Table table, Map<Integer, Integer> userIds)
    throws DatabaseException
  {
    try
    {
      PreparedStatement toStatement = null;
      Statement fromStatement = null;
      ResultSet results = null;
      try
      {
        toStatement = destination.prepareStatement(table.importSql());
        
        fromStatement = source.createStatement();
        results = fromStatement.executeQuery(table.exportSql());
        while (results.next())
        {
          table.importFields(toStatement, results, userIds);
          toStatement.executeUpdate();
        }
      }
      finally
      {
        if (results != null) {
          results.close();
        }
        if (fromStatement != null) {
          fromStatement.close();
        }
        toStatement.close();
      }
    }
    catch (Exception e)
    {
      throw new DatabaseException(e);
    }
  }
  
  /**
   * Replaces this database's servers and users with the source's. Servers are recreated first so
   * their new IDs can be mapped, then users are re-added with remapped servers and copied
   * credentials. Finally the per-user tables and the USERS counters are copied using the
   * old-to-new user ID map.
   */
  public void importData(Database source)
    throws DatabaseException
  {
    Map<Integer, Integer> userIds = new HashMap();
    try
    {
      Connection con = getConnection();
      Connection sourceCon = null;
      try
      {
        Statement st = null;
        ResultSet results = null;
        
        Map<Integer, Integer> serverIds = new HashMap();
        try
        {
          st = con.createStatement();
          // Empties SERVER so that createServer below does not reject a name as already present.
          st.execute("DELETE FROM " + SERVER);
        }
        finally
        {
          if (st != null) {
            st.close();
          }
        }
        try
        {
          sourceCon = source.getConnection();
          
          st = sourceCon.createStatement();
          results = st.executeQuery("SELECT " + SERVER_ID + ", " + SERVER_NAME + " FROM " + SERVER);
          while (results.next())
          {
            int oldID = results.getInt(1);
            // New IDs come from AUTO_INCREMENT, so old and new IDs may differ, for example old 5
            // may become new 1; the map records each pair.
            int newID = createServer(results.getString(2), con);
            serverIds.put(Integer.valueOf(oldID), Integer.valueOf(newID));
          }
        }
        finally
        {
          if (results != null) {
            results.close();
          }
          if (st != null) {
            st.close();
          }
          if (sourceCon != null) {
            sourceCon.close();
          }
        }
        try
        {
          st = con.createStatement();
          // Deleting users also removes their rows in every table that declares ON DELETE CASCADE,
          // so the child tables start empty before the copy.
          st.execute("DELETE FROM " + USERS);
        }
        finally
        {
          if (st != null) {
            st.close();
          }
        }
        try
        {
          sourceCon = source.getConnection();
          
          st = sourceCon.createStatement();
          results = st.executeQuery("SELECT " + USERS_REPOSNAME + ", " + USERS_USERNAME + ", " + USERS_SERVER + " FROM " + USERS);
          while (results.next())
          {
            PINsafeUser user = null;
            PINsafeUser oldUser = null;
            try
            {
              // Goes through the private addUser with this connection, so the new user is not
              // marked shared. A source server ID with no mapping throws when unboxed, and the
              // import aborts.
              user = addUser(results.getString(1), results.getString(2), ((Integer)serverIds.get(Integer.valueOf(results.getInt(3)))).intValue(), con);
              
              // The source user is loaded only to read its credentials and its old ID, and is
              // closed in the finally block.
              oldUser = source.getUser(results.getString(2));
              Tuple<String, String> credentials = oldUser.getCredentials();
              user.setCredentials((String)credentials.a(), (String)credentials.b());
              
              // The old-to-new pair is what every Table.importFields uses to rewrite user ID
              // columns.
              userIds.put(oldUser.getID(), user.getID());
            }
            finally
            {
              if (oldUser != null) {
                oldUser.close();
              }
            }
          }
          // The bulk copy runs over a fresh connection opened after the one used for the user
          // inserts is closed.
          con.close();
          con = getConnection();
          
          // Child tables are copied before USERS, because USERS is copied as an UPDATE of the rows
          // that addUser has just created.
          importData(sourceCon, con, Table.ALERT, userIds);
          importData(sourceCon, con, Table.MEMBERSHIP, userIds);
          importData(sourceCon, con, Table.POLICY_FLAGS, userIds);
          importData(sourceCon, con, Table.TIMESTAMPS, userIds);
          importData(sourceCon, con, Table.TOKEN_STRINGS, userIds);
          importData(sourceCon, con, Table.TRANS_STRINGS, userIds);
          importData(sourceCon, con, Table.TRANSPORT, userIds);
          importData(sourceCon, con, Table.USER_GROUP, userIds);
          importData(sourceCon, con, Table.USERS, userIds);
        }
        finally
        {
          try
          {
            if (results != null) {
              results.close();
            }
          }
          catch (SQLException ignored) {}
          if (st != null) {
            st.close();
          }
        }
      }
      finally
      {
        con.close();
        sourceCon.close();
      }
    }
    catch (Exception e)
    {
      throw new DatabaseException(e);
    }
  }
  
  /**
   * Inserts the name, its lowercase copy, the repository and the server, asking for generated keys
   * (1 is Statement.RETURN_GENERATED_KEYS). Returns the new ID, or 0 if no row was inserted or no
   * key came back.
   */
  protected int insertUser(Connection con, String repositoryName, String username, int serverId)
    throws SQLException
  {
    PreparedStatement st = con.prepareStatement("INSERT INTO " + USERS + " (" + USERS_REPOSNAME + ", " + USERS_USERNAME + ", " + USERS_LUSERNAME + ", " + USERS_SERVER + ") VALUES (?, ?, ?, ?)", 1);
    
    st.setString(1, repositoryName);
    st.setString(2, username);
    st.setString(3, username.toLowerCase());
    st.setInt(4, serverId);
    int id = 0;
    if (st.executeUpdate() == 1)
    {
      ResultSet generatedKeys = st.getGeneratedKeys();
      if (generatedKeys.next()) {
        id = generatedKeys.getInt(1);
      }
      generatedKeys.close();
    }
    st.close();
    st = null;
    
    return id;
  }
  
  public boolean isCaseSensitive()
  {
    return this.storeGroup.getBoolean("casesensitiveuser");
  }
  
  public boolean isReadOnly()
  {
    // This store always accepts writes.
    return false;
  }
  
  public void open()
    throws DatabaseException
  {
    // Accepts either an empty database, which gets created, or an existing one, which gets
    // upgraded.
    openDatabase(true, true);
  }
  
  /**
   * Decides from the stored version: 0 means create the tables when allowed, otherwise
   * LOG_NO_DATABASE_EXISTS; a positive version needs existingAllowed, otherwise
   * LOG_DATABASE_EXISTS. For example, version 3200 with existingAllowed runs upgrade and then
   * rewrites the row to 3300. Versions of 3300 and above are left as they are.
   */
  protected void open(Statement st, boolean createAllowed, boolean existingAllowed)
    throws SQLException, DatabaseException
  {
    int version = getVersion(st);
    if (version == 0)
    {
      if (createAllowed)
      {
        createTables(st);
      }
      else
      {
        throw new DatabaseException("LOG_NO_DATABASE_EXISTS");
      }
    }
    else if (existingAllowed)
    {
      if (version < 3300)
      {
        upgrade(st, version);
        // The WHERE clause matches the old version so that only that row is rewritten.
        st.executeUpdate("UPDATE " + VERSION + " " + "SET " + VERSION_VERSION + " = " + 3300 + " WHERE " + VERSION_VERSION + " = " + version);
      }
    }
    else
    {
      throw new DatabaseException("LOG_DATABASE_EXISTS");
    }
  }
  
  /**
   * Checks the driver and URL, loads and instantiates the driver class so DriverManager can find
   * it, and runs the schema check over one direct connection that is closed afterwards. open
   * becomes true only if all of that succeeds; every failure is logged and thrown as a
   * DatabaseException.
   */
  protected void openDatabase(boolean createAllowed, boolean existingAllowed)
    throws DatabaseException
  {
    if (this.driver.length() > 0)
    {
      try
      {
        Class.forName(this.driver).newInstance();
        logger.info("LOG_JDBC_DRIVER_LOADED", this.driver);
      }
      catch (ClassNotFoundException e)
      {
        logger.error("LOG_JDBC_DRIVER_LOAD_FAILED", e);
        throw new DatabaseException(e);
      }
      catch (InstantiationException e)
      {
        logger.error("LOG_JDBC_DRIVER_LOAD_FAILED", e);
        throw new DatabaseException(e);
      }
      catch (IllegalAccessException e)
      {
        logger.error("LOG_JDBC_DRIVER_LOAD_FAILED", e);
        throw new DatabaseException(e);
      }
      if (this.url.length() > 0) {
        try
        {
          Connection con = getConnection();
          Statement st = null;
          try
          {
            st = con.createStatement();
            open(st, createAllowed, existingAllowed);
          }
          finally
          {
            if (st != null) {
              st.close();
            }
            // The check connection is always closed here; later work borrows connections from the
            // pool or from getConnection.
            con.close();
          }
          this.open = true;
          logger.info("LOG_JDBC_STORE_OPENED", this.url);
        }
        catch (Exception e)
        {
          logger.error("LOG_JDBC_OPEN_FAILED", e);
          throw new DatabaseException(e);
        }
      } else {
        logger.error("LOG_JDBC_MISSING_URL");
        throw new DatabaseException("LOG_JDBC_MISSING_URL");
      }
    }
    else
    {
      logger.error("LOG_JDBC_MISSING_DRIVER");
      throw new DatabaseException(LanguageStore.getPhrase("LOG_JDBC_MISSING_DRIVER"));
    }
  }
  
  public void openExisting()
    throws DatabaseException
  {
    // Opens only a database that already has a version row, upgrading it if needed; an empty
    // database throws.
    openDatabase(false, true);
  }
  
  /**
   * Both registration methods do nothing in this class.
   */
  public void registerConfiguration() {}
  
  public void registerConfiguration(String section) {}
  
  /**
   * Deletes every user of the server first, which cascades to their per-user rows, then the server
   * row. A name with no positive ID does nothing. Because getServerID maps a null or empty name to
   * 1, such a name removes server 1 and its users.
   */
  public void removeServer(String name)
  {
    logger.debugEntering(name);
    int id = getServerID(name);
    if (id > 0) {
      try
      {
        Connection con = ConnectionPoolManager.getInstance().getConnection();
        PreparedStatement st = null;
        try
        {
          st = con.prepareStatement("DELETE FROM " + USERS + " " + "WHERE " + USERS_SERVER + " = ?");
          st.setInt(1, id);
          st.executeUpdate();
          st.close();
          st = null;
          
          st = con.prepareStatement("DELETE FROM " + SERVER + " " + "WHERE " + SERVER_ID + " = ?");
          st.setInt(1, id);
          st.executeUpdate();
        }
        finally
        {
          if (st != null) {
            st.close();
          }
          ConnectionPoolManager.getInstance().returnConnection(con);
        }
      }
      catch (Exception e)
      {
        logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      }
    }
  }
  
  /**
   * Matches the stored name exactly, whatever the case-sensitivity setting; the per-user rows go
   * through ON DELETE CASCADE. Errors are only logged.
   */
  public void removeUser(String username)
  {
    Connection con = null;
    PreparedStatement statement = null;
    
    logger.debugEntering(username);
    try
    {
      con = ConnectionPoolManager.getInstance().getConnection();
      try
      {
        statement = con.prepareStatement("DELETE FROM " + USERS + " " + "WHERE " + USERS_USERNAME + " = ?");
        statement.setString(1, username);
        statement.executeUpdate();
      }
      finally
      {
        if (statement != null) {
          statement.close();
        }
        ConnectionPoolManager.getInstance().returnConnection(con);
      }
    }
    catch (Exception e)
    {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
    logger.debugLeaving();
  }
  
  /**
   * Stores new connection parameters and, if the store is open, closes and reopens it when any old
   * value was non-null and differs. The comparison is by reference, so an equal string held in a
   * different object also counts as a change. A failed reopen is only logged.
   */
  public void setConnectionParameters(String driver, String url, String username, String password)
  {
    boolean restart = false;
    if (this.open) {
      restart = restart | ((driver != this.driver) && (this.driver != null)) | ((url != this.url) && (this.url != null)) | ((username != this.username) && (this.username != null)) | ((password != this.password) && (this.password != null));
    }
    this.driver = driver;
    this.url = url;
    this.username = username;
    this.password = password;
    if (restart)
    {
      close();
      try
      {
        open();
      }
      catch (DatabaseException e)
      {
        logger.error("LOG_STORE_OPEN_FAILED", e);
      }
    }
  }
  
  /**
   * Renames a server unless another server already has the name. If the name already belongs to
   * this ID it returns true without an update; if no row has the ID it returns false. Since
   * getServerID maps an empty name to 1, an empty name returns true for ID 1 and false for any
   * other ID.
   */
  public boolean updateServerName(int id, String name)
    throws DatabaseException
  {
    boolean success = false;
    
    int oldId = getServerID(name);
    if (oldId > 0)
    {
      if (oldId != id)
      {
        logger.error("LOG_REPOSITORY_SERVER_EXISTS", name);
        success = false;
      }
      else
      {
        success = true;
      }
    }
    else
    {
      try
      {
        Connection con = ConnectionPoolManager.getInstance().getConnection();
        PreparedStatement st = null;
        try
        {
          st = con.prepareStatement("Update " + SERVER + " Set " + SERVER_NAME + " = ? Where " + SERVER_ID + " = ?");
          st.setString(1, name);
          st.setInt(2, id);
          int rowsAffected = st.executeUpdate();
          if (rowsAffected != 0)
          {
            success = true;
          }
          else
          {
            logger.error("LOG_NO_SERVER_EXISTS", Integer.valueOf(id));
            
            success = false;
          }
        }
        finally
        {
          if (st != null) {
            st.close();
          }
          ConnectionPoolManager.getInstance().returnConnection(con);
        }
      }
      catch (Exception e)
      {
        logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
        success = false;
      }
    }
    return success;
  }
  
  /**
   * Brings a pre-3300 schema up to date: it adds the SERVER table, fills it from configuration,
   * and gives every existing user the last configured server. Locking the runtime class keeps two
   * upgrades on the same subclass from running at once in this JVM.
   */
  protected void upgrade(Statement st, int version)
    throws DatabaseException
  {
    if (version < 3300) {
      synchronized (getClass())
      {
        try
        {
          createServers(st);
          int defaultServer = createInitialRepositories(st);
          upgradeUserServerID(st, defaultServer);
        }
        catch (SQLException e)
        {
          throw new DatabaseException(e);
        }
      }
    }
  }
  
  protected void upgradeUserServerID(Statement st, int serverId)
    throws SQLException
  {
    // Existing rows take the default, so with serverId 2 every current user gets server 2; if
    // createInitialRepositories returned -1 they get -1.
    st.executeUpdate("ALTER TABLE " + USERS + " ADD " + USERS_SERVER + " SMALLINT NOT NULL " + "DEFAULT " + serverId);
  }
  
  /**
   * Describes each copied table to importData: its column list, its table name, and how to bind
   * one source row into the import statement while rewriting user IDs.
   */
  private static enum Table
  {
    ALERT
    {
      // The column order here sets both the SELECT order and the INSERT placeholder order, so
      // importFields must bind in the same order.
      protected String fieldList()
      {
        return ALERT_USERID + ", " + ALERT_TRANSPORTID + ", " + ALERT_DESTINATION + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(ALERT_USERID)))).intValue());
        statement.setString(2, results.getString(ALERT_TRANSPORTID));
        statement.setString(3, results.getString(ALERT_DESTINATION));
      }
      
      protected String tableName()
      {
        return Storage.ALERT;
      }
    },  MEMBERSHIP
    {
      protected String fieldList()
      {
        return MEMBERSHIP_USERID + ", " + MEMBERSHIP_GROUPID + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(MEMBERSHIP_USERID)))).intValue());
        statement.setInt(2, results.getInt(MEMBERSHIP_GROUPID));
      }
      
      protected String tableName()
      {
        return Storage.MEMBERSHIP;
      }
    },  POLICY_FLAGS
    {
      protected String fieldList()
      {
        return POLICY_FLAGS_USERID + ", " + POLICY_FLAGS_TYPE + ", " + POLICY_FLAGS_VALUE + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(POLICY_FLAGS_USERID)))).intValue());
        statement.setShort(2, results.getShort(POLICY_FLAGS_TYPE));
        statement.setShort(3, results.getShort(POLICY_FLAGS_VALUE));
      }
      
      protected String tableName()
      {
        return Storage.POLICY_FLAGS;
      }
    },  SERVERS
    {
      // Binds server IDs and names as they stand, with no remapping.
      protected String fieldList()
      {
        return SERVER_ID + ", " + SERVER_NAME + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, results.getInt(SERVER_ID));
        statement.setString(2, results.getString(SERVER_NAME));
      }
      
      protected String tableName()
      {
        return Storage.SERVER;
      }
    },  TIMESTAMPS
    {
      protected String fieldList()
      {
        return TIMESTAMPS_USERID + ", " + TIMESTAMPS_TYPE + ", " + TIMESTAMPS_TIME + "";
      }
      
      // Leaves out CREATION rows, because addUser has already inserted one for each new user, and
      // a second one would break the (user, type) primary key.
      public String exportSql()
      {
        return super.exportSql() + " WHERE " + TIMESTAMPS_TYPE + " <> " + (short)PINsafeUser.TimestampType.CREATION.ordinal();
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(TIMESTAMPS_USERID)))).intValue());
        statement.setShort(2, results.getShort(TIMESTAMPS_TYPE));
        statement.setTimestamp(3, results.getTimestamp(TIMESTAMPS_TIME));
      }
      
      protected String tableName()
      {
        return Storage.TIMESTAMPS;
      }
    },  TOKEN_STRINGS
    {
      protected String fieldList()
      {
        return TOKEN_STRINGS_USERID + ", " + TOKEN_STRINGS_STRING + ", " + TOKEN_STRINGS_NDEX + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(TOKEN_STRINGS_USERID)))).intValue());
        statement.setString(2, results.getString(TOKEN_STRINGS_STRING));
        statement.setShort(3, results.getShort(TOKEN_STRINGS_NDEX));
      }
      
      protected String tableName()
      {
        return Storage.TOKEN_STRINGS;
      }
    },  TRANS_STRINGS
    {
      protected String fieldList()
      {
        return TRANS_STRINGS_USERID + ", " + TRANS_STRINGS_STRING + ", " + TRANS_STRINGS_NDEX + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(TRANS_STRINGS_USERID)))).intValue());
        statement.setString(2, results.getString(TRANS_STRINGS_STRING));
        statement.setShort(3, results.getShort(TRANS_STRINGS_NDEX));
      }
      
      protected String tableName()
      {
        return Storage.TRANS_STRINGS;
      }
    },  TRANSPORT
    {
      protected String fieldList()
      {
        return TRANSPORT_USERID + ", " + TRANSPORT_TRANSPORTID + ", " + TRANSPORT_DESTINATION + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(TRANSPORT_USERID)))).intValue());
        statement.setString(2, results.getString(TRANSPORT_TRANSPORTID));
        statement.setString(3, results.getString(TRANSPORT_DESTINATION));
      }
      
      protected String tableName()
      {
        return Storage.TRANSPORT;
      }
    },  USER_GROUP
    {
      protected String fieldList()
      {
        return USER_GROUP_USER_ID + ", " + USER_GROUP_GROUP_NAME + "";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, ((Integer)userIds.get(Integer.valueOf(results.getInt(USER_GROUP_USER_ID)))).intValue());
        statement.setString(2, results.getString(USER_GROUP_GROUP_NAME));
      }
      
      protected String tableName()
      {
        return Storage.USER_GROUP;
      }
    },  USERS
    {
      protected String fieldList()
      {
        // The user ID is last so that it lines up with the WHERE parameter of the UPDATE below.
        return USERS_MSG_COUNT + ", " + USERS_LOCK_COUNT + ", " + USERS_RESET_COUNT + ", " + USERS_USERID + "";
      }
      
      // Copies counters into rows that addUser created, instead of inserting new USERS rows.
      public String importSql()
      {
        return "UPDATE " + tableName() + " " + "SET " + USERS_MSG_COUNT + " = ?, " + USERS_LOCK_COUNT + " = ?, " + USERS_RESET_COUNT + " = ? " + "WHERE " + USERS_USERID + " = ?";
      }
      
      public void importFields(PreparedStatement statement, ResultSet results, Map<Integer, Integer> userIds)
        throws SQLException
      {
        statement.setInt(1, results.getInt(USERS_MSG_COUNT));
        statement.setShort(2, results.getShort(USERS_LOCK_COUNT));
        statement.setShort(3, results.getShort(USERS_RESET_COUNT));
        // The old user ID is mapped to the new one and used as the UPDATE key.
        statement.setInt(4, ((Integer)userIds.get(Integer.valueOf(results.getInt(USERS_USERID)))).intValue());
      }
      
      protected String tableName()
      {
        return Storage.USERS;
      }
    };
    
    protected abstract String fieldList();
    
    protected abstract String tableName();
    
    /**
     * Selects exactly the fieldList columns; importFields reads them by column name.
     */
    public String exportSql()
    {
      return "SELECT " + fieldList() + " FROM " + tableName();
    }
    
    /**
     * Builds one placeholder per column by counting the commas in fieldList. For example, "a, b,
     * c" has two commas and gives "?, ?, ?". The index++ moves the search past each comma it
     * finds.
     */
    public String importSql()
    {
      StringBuffer values = new StringBuffer();
      String fields = fieldList();
      values.append('?');
      for (int index = 0; (index = fields.indexOf(',', index)) >= 0; index++) {
        values.append(", ?");
      }
      return "INSERT INTO " + tableName() + " (" + fields + ") " + "VALUES (" + values.toString() + ")";
    }
    
    /**
     * Binds one source row into the statement from importSql, rewriting user IDs through the map;
     * an ID missing from the map throws when unboxed.
     */
    public abstract void importFields(PreparedStatement paramPreparedStatement, ResultSet paramResultSet, Map<Integer, Integer> paramMap)
      throws SQLException;
  }
}
