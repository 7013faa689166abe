package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TimestampType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal (Derby) database connection manager
 *
 */
public class InternalDatabase extends AbstractJDBCDatabaseImpl
{
   /**
    * Log to the PINsafe Log.
    */
   private static final PINsafeLogger logger = PINsafeLogger.getLogger(InternalDatabase.class);
   
   /**
    * URL of the database, without any parameters.
    */
   private static final String JDBC_URL = "jdbc:derby:";
   
   /** Boot password parameter. */
   private static final String DES_BOOT_PASSWORD = ";bootPassword=BOOT_PASSWORD_PLACEHOLDER";

   /**
    * Cryptographic attributes.
    */
   private static final String AES_ENCRYPTION_KEY = ";encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey=951eca08a89db2bbb7b45b2c998220fc";
   /**
    * The name of the database.
    */
   private String dbName = "swivel";
   
   /**
    * Create the internal database using the default ("swivel") name.
    */
   public InternalDatabase() throws DatabaseException {}

   /**
    * Extend the fields in Audit.ADDRESS.
    */
   @Override
   protected void alterAuditAddressLength(Statement s) throws DatabaseException
   {
      try 
      {
         s.execute(PINsafeSQL.SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH_INTERNAL);
      } 
      catch (SQLException x) 
      {
         throw new DatabaseException(x);
      }
   }

   @Override
   protected void alterAttributeValueLength(Statement s) throws DatabaseException 
   {
      try
      {
         s.executeUpdate(PINsafeSQL.SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE_INTERNAL);
      } 
      catch (SQLException e)
      {
         throw new DatabaseException(e);
      }
   }
   
   /**
    * Add the new columns to the OATH table (i.e. the total type length and the 
    * dates for the imported CSV tokens).
    * @param s The SQL statement to use for the modifications.
    * @param addType <code>true</code> to add type.
    * @param addDates <code>true</code> to add the dates.
    */
   @Override
   protected void alterOathTokensTable(Statement s, boolean addType, boolean addDates) throws SQLException
   {
      // Add the total type field if required.
      if (addType)
      {
         s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_TYPE_MYSQL);
      }
      
      // Add the date fields if required.
      if (addDates)
      {
         // Both date columns are added before setDefaultOathDates fills them on the same
         // connection.
         s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_IMPORT_DATE_INTERNAL);
         s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_ALLOC_DATE_INTERNAL);
         
         // Add default dates.
         setDefaultOathDates(s.getConnection());
      }
   }
   
   /**
    * Returns true if either the inherited check or the VERSION table lookup finds the database.
    * False means neither did.
    */
   @Override
   protected boolean checkDBExists(Statement s) throws SQLException
   {
      // Fall back to the presence of the VERSION table.
      if(!super.checkDBExists(s))
      {
         
            Connection conn = s.getConnection();
            ResultSet tables = null;
            try
            {
                 DatabaseMetaData meta = conn.getMetaData();
                 // Derby stores unquoted identifiers in upper case, so the table name must be
                 // upper case to match. A null catalog and schema search every schema.
                 tables = meta.getTables(null, null, "VERSION", null);
                 if (tables.next())
                    return true;
            }
            finally
            {
               tidy(tables);
            }
            return false;
      }
      
      return true;
   }
   
   /**
    * Check to see the USER_GROUP table still exists.
    * @param conn Connection to check.
    * @return <code>true</code> if the USER_GROUP table exists.
    * @throws SQLException if it goes wrong.
    */
   private boolean checkGroupTableExists(Connection conn) throws SQLException
   {
      ResultSet tables = null;
      try
      {
           DatabaseMetaData meta = conn.getMetaData();
           // As in checkDBExists, every schema is searched for the upper-case name USER_GROUP.
           tables = meta.getTables(null, null, "USER_GROUP", null);
           if (tables.next())
              return true;
      }
      finally
      {
         tidy(tables);
      }
      return false;
   }
   

   /**
    * Close the database.
    */
   @Override
   public void close()
   {
      try 
      {
         // Derby reports a successful shutdown by throwing SQLException, so these catches are the
         // normal path and conn.close() is not expected to run. The named database is shut down
         // before the whole system.
         Connection conn = DriverManager.getConnection(getUrl(";shutdown=true"));
         conn.close();
      } 
      catch (SQLException se) {}
      // Shut down the Derby system as a whole.
      try
      {
         Connection conn = DriverManager.getConnection(JDBC_URL + ";shutdown=true");
         conn.close();
      }
      catch (SQLException se) {}
      
      super.close();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void createOathTokensTable(Statement s) throws SQLException
   {
      s.execute(PINsafeSQL.SQL_CREATE_TABLE_OATH_TOKENS_INTERNAL);
   }
   
   /**
    * This old-layout table is created only by upgrades from below 3130. Rows are removed together
    * with their user, and the (USERID, TYPE) key allows one value per user and type.
    */
   private void createPolicyFlagsOld(Statement s) throws SQLException
   {
      s.execute(
         // Table
         "CREATE TABLE POLICY_FLAGS (" +
            // User ID
            "USERID INT NOT NULL REFERENCES USERS " +
               "ON DELETE CASCADE " +
               "ON UPDATE RESTRICT, " +
            // Policy Type
            "TYPE SMALLINT NOT NULL, " +
            // Policy Value
            "VALUE SMALLINT NOT NULL, " +
            // Constraints
            "CONSTRAINT POLICY_FLAGS_PK " +
               // Primary Key
               "PRIMARY KEY (USERID, TYPE)" +
         // Table
         ")"
      );
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void createServers(Statement s) throws SQLException
   {
      s.execute(PINsafeSQL.SQL_CREATE_TABLE_SERVERS_INTERNAL);
   }
   
   /**
    * Same layout as POLICY_FLAGS, but holding a time. The migration below reads one row per user
    * and type from it.
    */
   private void createTimestampsOld(Statement s) throws SQLException
   {
      s.execute(
         // Table
         "CREATE TABLE TIMESTAMPS (" +
            // User ID
            "USERID INT NOT NULL REFERENCES USERS " +
               "ON DELETE CASCADE " +
               "ON UPDATE RESTRICT, " +
            // Timestamp Type
            "TYPE SMALLINT NOT NULL, " +
            // Timestamp Value
            "TIME TIMESTAMP NOT NULL, " +
            // Constraints
            "CONSTRAINT TIMESTAMPS_PK " +
               // Primary Key
               "PRIMARY KEY (USERID, TYPE)" +
         // Table
         ")"
      );
   }
   
   /**
    * Old-layout table with no primary key, so a user may hold the same group name more than once.
    * USER_IDX serves lookups by USER_ID.
    */
   private void createUserGroupOld(Statement s) throws SQLException
   {
      s.execute(
         // Table
         "CREATE TABLE USER_GROUP (" +
            // User ID
            "USER_ID INT NOT NULL REFERENCES USERS " +
               "ON DELETE CASCADE " +
               "ON UPDATE RESTRICT, " +
            // Group Name
            "GROUP_NAME VARCHAR(512) NOT NULL" +
         // Table
         ")"
      );
      
      s.execute(
            // Index
            "CREATE INDEX USER_IDX ON USER_GROUP (USER_ID)"
         );
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void createUsers(Statement s) throws SQLException
   {
      s.execute(PINsafeSQL.SQL_CREATE_TABLE_USERS_INTERNAL);
   }
   
   /* ------------------------------------------------------------ */
   /** Gets the connection.
    * @return A connection to the internal database.
    * @throws SQLException if no connection can be made.
    */
   @Override
   public Connection getConnection() throws SQLException
   {
      // Try to connect with the encryption key first; if that fails,
      // fall back to the boot password.
      try
      {
         // Any failure of an attempt, not only a rejected key, moves on to the next one. Only the
         // exception from the create attempt reaches the caller. With create=true, Derby connects
         // to an existing database with a warning rather than recreating it.
         return DriverManager.getConnection(getUrl());
      }
      catch (SQLException x)
      {
         // Connect with the boot password.
         try
         {
            return DriverManager.getConnection(getUrl(DES_BOOT_PASSWORD));
         }
         catch (SQLException x2)
         {
            // Create a new, encrypted database.
            return DriverManager.getConnection(getUrl(";create=true;dataEncryption=true" + AES_ENCRYPTION_KEY));
         }
      }
   }
   
   /**
    * Get the name of the database type
    */
   @Override
   public String getDbType() {
      return "internal";
   }

   /** Gets the encrypted database. */
   private String getUrl() { return getUrl(AES_ENCRYPTION_KEY); }
   
   /** Gets the database with the appropriate decryption method. */
   private String getUrl(String params)
   {
      // For example, with the default name, getUrl(";shutdown=true") gives
      // "jdbc:derby:swivel;shutdown=true". params must begin with ';' to separate the attributes
      // from the name.
      StringBuilder url = new StringBuilder(JDBC_URL);
      url.append(dbName);
      url.append(params);
      return url.toString();
   }
   
   /**
    * Get the version number, falling back to the old VERSION table
    * if the inherited lookup finds none.
    * @param s The SQL Statement to use to find the version.
    * @return The version number.
    */
   @Override
   protected int getVersion(Statement s)
   {
      // Check to see if the database exists...
      // If it doesn't, this'll avoid the error.
      int v = 0;
      
      // Errors from the inherited check or lookup count as version 0, which sends the lookup to
      // the VERSION table fallback below.
      try 
      {
         if (super.checkDBExists(s))
         {
            v = super.getVersion(s);
         }
      } 
      catch (SQLException x) 
      {
         v = 0;
      }
      
      // Zero means no version has been found yet. If the fallback query also fails, the error is
      // logged and 0 is returned.
      if (v == 0)
      {
         ResultSet r = null;
         try
         {
            // Get the version.
            r = s.executeQuery("SELECT NUMBER FROM VERSION");
            if (r != null && r.next())
               v = r.getShort(1);
         }
         catch (SQLException x)
         {
            logger.error(x);
         }
         finally
         {
            // Clear down nicely.
            tidy(r);
         }
      }
      return v;
   }
   
   /**
    * Open Derby database. If the default connection fails, the
    * boot password is tried; if that fails, a new encrypted
    * database is created.
    * 
    * @throws DatabaseException if there are any problems.
    */
   @Override
   protected void openDatabase(boolean allowNew, boolean canExist) throws DatabaseException
   {
      // Open the derby DB driver.
      try
      {
         // derby.system.home must be set before the embedded driver boots, because Derby resolves
         // the relative database name against it.
         System.setProperty("derby.system.home", PathStore.getPath(PathStore.Paths.DatabasePath));
         // Loading the embedded driver class registers it with DriverManager, which the
         // getConnection calls rely on.
         Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
         logger.info("LOG_DRIVER_LOADED");
      }
      catch (ClassNotFoundException x)
      {
         logger.fatal("LOG_DERBY_FAILED", x);
         throw new DatabaseException(x);
      }
      catch (InstantiationException x)
      {
         logger.fatal("LOG_DERBY_FAILED", x);
         throw new DatabaseException(x);
      }
      catch (IllegalAccessException x)
      {
         logger.fatal("LOG_DERBY_FAILED", x);
         throw new DatabaseException(x); 
      }
      
      try
      {
         // Open a connection to the database.
         Connection conn = getConnection();
         
         try
         {
            Statement stat = conn.createStatement();
            open(stat, allowNew, canExist);
            stat.close();
         } 
         catch (SQLException x)
         {
            logger.error("INTERNAL_DATABASE_FAILED_TO_OPEN", x);
            throw new DatabaseException("INTERNAL_DATABASE_FAILED_TO_OPEN", x);
         }
         finally
         {
            try
            {
               conn.close();
            }
            catch (SQLException x)
            {
               // Ignore failures to close.
            }
         }
      } catch (SQLException x)
      {
         // Only a failure in getConnection reaches here; failures from open are caught and
         // rethrown inside.
         throw new DatabaseException(LanguageStore.getPhrase("LOG_NO_DERBY_CONNECTION"));
      }
      
   }
   
   /**
    * Set the name of the database.
    * @param dbName The name of the database .
    */
   protected void setDBName(String dbName)
   {
      // Every URL build reads this field. Changing it after the database is open makes close shut
      // down the new name rather than the open one.
      this.dbName = dbName;
   }

   @Override
   protected void upgrade(Statement s, int version) throws DatabaseException
   {
      // Steps run in ascending version order, each only when the stored version is below its
      // threshold, so later steps can rely on the columns and tables added by earlier ones. Any
      // SQLException ends the upgrade as a DatabaseException.
      try
      {
         // Change the REPOSNAME field to 512 bytes
         if (version < 3110)
         {
            // Locks on the runtime class, so concurrent upgrades through instances of the same
            // class run one step at a time. An instance of a subclass locks a different monitor.
            synchronized (getClass())
            {
               s.executeUpdate("ALTER TABLE USERS ALTER REPOSNAME SET DATA TYPE VARCHAR(512)");
            }
         }
         
         // Add new column for USERNAME (lower case) and copy the
         // LOWER() of the USERNAME field to it.
         if (version < 3120)
         {
            synchronized (getClass())
            {
               // Order matters. The NOT NULL column needs its '' default to be added to existing
               // rows. It is then filled from LOWER(USERNAME), and only after that can
               // LUSERNAME_UQ be added, because before the fill every row holds ''. If two user
               // names differ only in case, adding the constraint fails and the upgrade throws
               // DatabaseException.
               s.executeUpdate("ALTER TABLE USERS ADD COLUMN LUSERNAME VARCHAR(128) NOT NULL DEFAULT ''");
               s.executeUpdate("UPDATE USERS SET LUSERNAME = LOWER(USERNAME)");
               s.executeUpdate("ALTER TABLE USERS ADD CONSTRAINT LUSERNAME_UQ UNIQUE (LUSERNAME)");
            }
         }
         
         // Add RESET_COUNT column to USERS table.
         if (version < 3121)
         {
            synchronized (getClass())
            {
               s.executeUpdate("ALTER TABLE USERS ADD COLUMN RESET_COUNT SMALLINT NOT NULL DEFAULT 0");
            }
         }
         
         // POLICY_FLAGS and TIMESTAMPS tables
         if (version < 3130) 
         {
            synchronized (getClass())
            {
               createPolicyFlagsOld(s);
               createTimestampsOld(s);
            }
         }
         
         // User groups.
         if (version < 3140)
         {
            synchronized (getClass())
            {
               createUserGroupOld(s);
            }
         }
         
         // Create the new tables and migrate the existing users and
         // their related data into them, using an initial repository.
         if (version < 3200)
         {
            synchronized (getClass())
            {
               PreparedStatement statement = null;
               // The new tables must exist before the migration below writes into them.
               createTables(s);
               
               // Any users that don't have a creation time
               // get one set to the current time.
               String sql = 
                  "INSERT INTO TIMESTAMPS (USERID, TYPE, TIME) " + 
                  "SELECT U.USERID, 0, CURRENT_TIMESTAMP " + 
                  "FROM USERS AS U LEFT OUTER JOIN TIMESTAMPS AS T ON U.USERID = T.USERID " +
                  "GROUP BY U.USERID " + 
                  "HAVING MIN(T.TYPE) IS NULL OR MIN(T.TYPE) > 0";
               
               // Adds a type-0 row at the current time for each user with no TIMESTAMPS rows (MIN
               // is NULL) or whose lowest type is above 0. A user who already has a type-0 row is
               // skipped.
               s.executeUpdate(sql);
               
               int serverID = createInitialRepositories(s);
               
               // Reads go through s, while all migrated writes go through this separate connection
               // c. Each row is committed after it is copied, so it is kept even if a later row
               // fails.
               Connection c = getConnection();
               ResultSet r;
               PINsafeUser p;
               try
               {
               String serverName = getServerName(serverID, c);
               if (serverName == null)
                  serverName = ""; // don't let it be null.
         
               // The map used to convert IDs in the old USERS table to the
               // new one.
               Map<Integer, Integer> userIdMap = new HashMap<Integer, Integer>();
               
               // The user names, keyed by old user ID.
               Map<Integer, String> userNameMap = new HashMap<Integer, String>();
         
               // This uses one select statement to read the old table, and 
               // inserts to write the data to the new one.
               r = s.executeQuery(
                  "SELECT U.USERID, U.REPOSNAME, U.USERNAME, U.LUSERNAME, U.PIN, U.PASSWORD, " + 
                  "U.MSG_COUNT, U.LOCK_COUNT, U.RESET_COUNT, T.TIME FROM USERS AS U, TIMESTAMPS AS T "+ 
                  "WHERE U.USERID = T.USERID AND T.TYPE = " + TimestampType.CREATION.getCode() + " " +
                  "ORDER BY U.USERID");
               // Only users with a TIMESTAMPS row of the CREATION type are read, one row each
               // because of the old (USERID, TYPE) key, in old USERID order. A user without such a
               // row gets no entry in userIdMap.
                  while (r.next())
                  {
                     String name = r.getString(3);
                             
                     // Column 2 is REPOSNAME, 3 is USERNAME and 10 is the creation TIME.
                     // serverName is never null at this point.
                     p = addUser(r.getString(2), name, r.getTimestamp(10), serverID, c, serverName);
            
                     // The finally closes p even if setting the credentials or counts throws.
                     // setCredentials gets column 6 (PASSWORD) before column 5 (PIN), and
                     // setCounts gets MSG_COUNT, LOCK_COUNT and RESET_COUNT.
                     try
                     {
                        // Set the credentials.
                        p.setCredentials(r.getString(6), r.getString(5));
                        // Set the counts.
                        p.setCounts(r.getInt(7), r.getShort(8), r.getShort(9));
                        
                        // The old USERID keys the new ID, which is used to remap every later
                        // table.
                        int old = r.getInt(1);
                        userIdMap.put(old, p.getID());
                        userNameMap.put(old, name);
                     }
                     finally
                     {
                        // Close the user, just to write the values.
                        p.close();
                     }
                     c.commit();
                  }
                  
                  r.close();
               
                  /*
                   * And migrate the alerts, with the USERID changed to the new one.
                   * TRANSPORTID and DESTINATION are copied as is.
                   */
                  statement = c.prepareStatement("INSERT INTO " + ALERT + " (" +
                     ALERT_USER_ID + ", " + ALERT_TRANSPORT_ID + ", " + ALERT_DESTINATION + ") " +
                     "VALUES (?, ?, ?)");
                  
                  // Copy the new rows.
                  r = s.executeQuery(
                     "SELECT USERID, TRANSPORTID, DESTINATION FROM ALERT ORDER BY USERID");
                  
                  while (r.next())
                  {
                     // Every USERID here must have a userIdMap entry. For an unmigrated user, get
                     // returns null, and unboxing it throws NullPointerException, which stops the
                     // migration with earlier rows already committed.
                     statement.setInt(1, userIdMap.get(r.getInt(1)));
                     statement.setString(2, r.getString(2));
                     statement.setString(3, r.getString(3));
                     
                     statement.executeUpdate();
                     c.commit();
                  }
                  
                  r.close();
                  statement.close();
                  
                  /*
                   * And migrate the membership info. 
                   */
                  statement = c.prepareStatement("INSERT INTO " + MEMBERSHIP + " (" +
                        MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + ") " +
                        "VALUES (?, ?)");
                  
                  // Copy the new rows.
                  r = s.executeQuery(
                        "SELECT USERID, GROUPID FROM MEMBERSHIP ORDER BY USERID");
                  
                  while (r.next())
                  {
                     statement.setInt(1, userIdMap.get(r.getInt(1)));
                     statement.setInt(2, r.getInt(2));
                     
                     statement.executeUpdate();
                     c.commit();
                  }
                  
                  r.close();
                  statement.close();
                  
                  /*
                   * POLICY_FLAGS (userID remapped)
                   */
                  // Update such a record, (and if none, insert one).
                  PreparedStatement statement2;
                  statement = c.prepareStatement("UPDATE " + POLICY_FLAGS + " SET " +
                        POLICY_FLAGS_VALUE + "=? WHERE " + POLICY_FLAGS_USER_ID +
                        " = ? AND " + POLICY_FLAGS_TYPE + " = ?");
                  statement2 = c.prepareStatement("INSERT INTO " + POLICY_FLAGS + 
                     " (" + POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + ", " + POLICY_FLAGS_VALUE + ") " +
                     "VALUES (?, ?, ?)");
                  
                  // Copy the new rows.
                  r = s.executeQuery(
                     "SELECT USERID, TYPE, VALUE FROM POLICY_FLAGS ORDER BY USERID");
                  
                  while (r.next())
                  {
                     Integer userid = userIdMap.get(r.getInt(1));
                     short type = r.getShort(2);
                     short value = r.getShort(3);
                     
                     // Update such a record...
                     statement.setShort(1, value);
                     statement.setInt(2, userid);
                     statement.setShort(3, type);
                     // Update first and insert only when no row matched, so a (user, type) row
                     // already in the target is overwritten rather than duplicated.
                     if (statement.executeUpdate() == 0)
                     {
                        // .. if none, insert one.
                        statement2.setInt(1, userid);
                        statement2.setShort(2, type);
                        statement2.setShort(3, value);
                        
                        statement2.executeUpdate();
                     }
                     c.commit();
                  }
                  
                  r.close();
                  statement.close();
                  statement2.close();
                  
                  /*
                   * TIMESTAMPS (user ID remapped, timestamp type mapped
                   * to an activity type).
                   */
                  
                  short[] timestampActivity = timestampActivityMap();
                  
                  // Update such a record, (and if none, insert one).
                  statement = c.prepareStatement(PINsafeSQL.SQL_UPDATE_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);                  
                  statement2 = c.prepareStatement(PINsafeSQL.SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
                  
                  // Copy the new rows.
                  r = s.executeQuery("SELECT USERID, TYPE, TIME FROM TIMESTAMPS");
                  
                  while (r.next())
                  {
                     // The same rule holds here: an old USERID missing from userIdMap throws
                     // NullPointerException when unboxed.
                     int userid = userIdMap.get(r.getInt(1));
                     // The old TIMESTAMPS type indexes the activity array directly, so a type
                     // below 0 or past the end of the array throws ArrayIndexOutOfBoundsException.
                     short type = timestampActivity[r.getShort(2)];
                     Timestamp timestamp = r.getTimestamp(3);
                     
                     // Update such a record...
                     statement.setTimestamp(1, timestamp);
                     statement.setInt(2, userid);
                     statement.setShort(3, type);
                     // Unlike in the other copy loops, an SQL failure here is logged before it is
                     // rethrown as DatabaseException.
                     try
                     {
                        // As with the policy flags, an existing row for this user and activity
                        // type is updated rather than inserted twice.
                        if (statement.executeUpdate() == 0)
                        {
                           // .. if none, insert one.
                           statement2.setInt(1, userid);
                           statement2.setShort(2, type);
                           statement2.setTimestamp(3, timestamp);
                           
                           statement2.executeUpdate();
                        }
                     }
                     catch (SQLException e) {
                        logger.error(e);
                        throw new DatabaseException(e);
                     }
                     c.commit();
                  }
                  
                  r.close();
                  statement.close();
                  statement2.close();
                  
                  /*
                   * TOKEN_STRINGS (user ID remapped)
                   */
                  statement = c.prepareStatement("INSERT INTO " + TOKEN_STRINGS + " (" +
                        TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_STRING + ", " + TOKEN_STRINGS_NDEX + ") " +
                        "VALUES (?, ?, ?)");
                  
                  // Copy the new rows.
                  r = s.executeQuery(
                     "SELECT USERID, STRING, INDEX" +
                     " FROM TOKEN_STRINGS ORDER BY USERID");
                  
                  while (r.next())
                  {
                     statement.setInt(1, userIdMap.get(r.getInt(1)));
                     statement.setString(2, r.getString(2));
                     statement.setShort(3, r.getShort(3));
                     
                     statement.executeUpdate();
                     c.commit();
                  }
                  
                  r.close();
                  statement.close();
                  
                  /*
                   * TRANSPORT (user ID remapped)
                   */
                  statement = c.prepareStatement("INSERT INTO " + TRANSPORT + " (" +
                        TRANSPORT_USER_ID + ", " + TRANSPORT_TRANSPORT_ID + ", " +
                        TRANSPORT_DESTINATION + ") " +
                        "VALUES (?, ?, ?)");
                  
                  // Copy the new rows.
                  r = s.executeQuery(
                     "SELECT USERID, TRANSPORTID, DESTINATION" +
                     " FROM TRANSPORT ORDER BY USERID");
                  
                  while (r.next())
                  {
                     statement.setInt(1, userIdMap.get(r.getInt(1)));
                     statement.setString(2,r.getString(2));
                     statement.setString(3,r.getString(3));
                     
                     statement.executeUpdate();
                     c.commit();
                  }
                  
                  r.close();
                  statement.close();
                  
                  /*
                   * TRANS_STRINGS (user ID remapped)
                   */
                  statement = c.prepareStatement("INSERT INTO " + TRANS_STRINGS + " (" +
                        TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_STRING + ", " + TRANS_STRINGS_NDEX + ") " +
                        "VALUES (?, ?, ?)");
                  
                  // Copy the new rows.
                  r = s.executeQuery(
                     "SELECT USERID, STRING, INDEX" +
                     " FROM TRANS_STRINGS ORDER BY USERID");
                  
                  while (r.next())
                  {
                     statement.setInt(1, userIdMap.get(r.getInt(1)));
                     statement.setString(2, r.getString(2));
                     statement.setShort(3, r.getShort(3));
                     
                     statement.executeUpdate();
                     c.commit();
                  }
                                 
                  r.close();
                  statement.close();
                  
                  /*
                   * USER_GROUP (user ID remapped), if the old table exists.
                   */
                  if (checkGroupTableExists(c))
                  {
                     statement = c.prepareStatement("INSERT INTO " + USER_GROUP + " (" +
                           USER_GROUP_USER_ID + ", " + USER_GROUP_GROUP_NAME + ") " +
                           "VALUES (?, ?)");
                     
                     // Copy the new rows.
                     r = s.executeQuery(
                           "SELECT USER_ID, GROUP_NAME FROM USER_GROUP ORDER BY USER_ID");
                     
                     while (r.next())
                     {
                        statement.setInt(1, userIdMap.get(r.getInt(1)));
                        statement.setString(2, r.getString(2));
                        
                        statement.executeUpdate();
                        c.commit();;
                     }
                     
                     r.close();
                  }
               }
               finally
               {
                  // This finally closes the last prepared statement, then commits and closes c
                  // even after a failure, so a migration stopped partway keeps what it has already
                  // copied.
                  try
                  {
                     if (statement != null)
                        statement.close();
                  }
                  finally
                  {
                     if (c != null && !c.isClosed())
                     {
                        c.commit();
                        c.close();
                     }
                  }
               }
            }
         }
         
         /*
          * Continue the remaining upgrades from the version the
          * migration above leaves the database at.
          */
         if (version < 3200)
            version = 31140; 
        
         // When the version was below 3200 it has just been replaced, so the inherited upgrade
         // continues from that replaced value instead of the stored one.
         super.upgrade(s, version);
      }
      catch (SQLException e)
      {
         throw new DatabaseException(e);
      }
   }
}
