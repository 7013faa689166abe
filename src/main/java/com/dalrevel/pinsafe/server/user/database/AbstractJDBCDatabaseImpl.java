/*
 * Stores users, servers, activity and audit history, attributes, cached passwords and OATH tokens
 * in a relational database over JDBC, and also creates the schema, upgrades it between versions
 * and bulk-imports from another store. Most public methods borrow a pooled connection, run one
 * prepared statement from PINsafeSQL, map the rows and give the connection back through tidy,
 * logging SQL errors and returning null, -1, 0 or false instead of throwing.
 * setConnectionParameters must supply the driver, URL and credentials before open, createNew or
 * openExisting, which all go through openDatabase and then open(Statement, ...) to create or
 * upgrade the tables. User lookups hand the returned user object a connection switched to manual
 * commit at the configured isolation level. The nested Table enum describes, for each table, how
 * rows are read from an old store and bound into inserts or updates on this one during import.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.agent.AgentManager;
import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigSecurity;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.OathConfig;
import com.dalrevel.pinsafe.server.oath.token.HotpToken;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.OathUser;
import com.dalrevel.pinsafe.server.oath.token.OathUserImpl;
import com.dalrevel.pinsafe.server.oath.token.TotpToken;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.TimestampType;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.pinsafe.utility.CaseInsensitiveStringComparator;
import com.dalrevel.utility.id.IdGenerator;
import com.dalrevel.utility.tuple.StringTuple;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * An implementation of a JDBC Data store.
 */

public abstract class AbstractJDBCDatabaseImpl extends AbstractStorage implements Database
{
	/**
	 * Pairs one bind value with its java.sql.Types code so getUsersWithQuery can bind it through
	 * setObject with an explicit SQL type rather than letting the driver infer one.
	 */
	protected static class SQLParam
	{
		private final int paramType;
		private final Object paramValue;
		
		public SQLParam(int type, Object value)
		{
			this.paramType =type;
			this.paramValue = value;
		}

		public int getType()
		{
			return paramType;
		}


		public Object getValue()
		{
			return paramValue;
		}
		
	}
	
	/**
	 * Ordered list of bind values collected while a query string is built; index 0 binds to
	 * placeholder 1, so values must be added in the same order as their placeholders are appended
	 * to the SQL text.
	 */
	protected static class SQLParamList extends LinkedList<SQLParam>
	{
		private static final long serialVersionUID = 1L;
		
		public void addInt(int value)
		{
			add(new SQLParam(Types.INTEGER, value));
			
		}
		
		public void addString(String value)
		{
			add(new SQLParam(Types.VARCHAR, value));
		}
		
		public int getType(int idx)
		{
			return get(idx).getType();
		}
		
		public Object getValue(int idx)
		{
			return get(idx).getValue();
		}
	}
	
	/**
	 * One constant per table copied by importData(Connection, ...): exportSql reads the source
	 * rows, importSql builds the statement for the target, and importFields binds one source row
	 * into it. importFields binds by position, so its parameter numbers must follow fieldList
	 * order for the default INSERT, or the placeholder order of an overridden importSql. The map
	 * turns source user IDs into target ones, and a false return skips the row.
	 */
	protected enum Table {
		ACTIVITY {
			// Account-creation rows are left out because addUser writes a fresh ACCOUNT_CREATED
			// activity for every user it imports, so copying the old ones would record each
			// creation twice.
			@Override
			public String exportSql() {
				return super.exportSql() + " " +
				"WHERE " + ACTIVITY_ACTIVITY + " <> " + (short) Activity.ACCOUNT_CREATED.getCode();
			}
			@Override
			protected String fieldList() {
				return
				ACTIVITY_USER_ID + ", " +
				ACTIVITY_ACTIVITY + ", " +
				ACTIVITY_TIME + "";
			}
			
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// A source user that was not imported has no entry in the map, so its activity
				// rows are skipped.
				Integer userid = m.get(r.getInt(ACTIVITY_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setShort(2, r.getShort(ACTIVITY_ACTIVITY));
					s.setTimestamp(3, r.getTimestamp(ACTIVITY_TIME));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.ACTIVITY;
			}			
		},
		ALERT {
			@Override
			protected String fieldList() {
				return
				ALERT_USER_ID + ", " +
				ALERT_TRANSPORT_ID + ", " +
				ALERT_DESTINATION + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// As for activity, alerts of users missing from the map are not copied.
				Integer userid = m.get(r.getInt(ALERT_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setString(2, r.getString(ALERT_TRANSPORT_ID));
					s.setString(3, r.getString(ALERT_DESTINATION));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.ALERT;
			}			
		},
		AUDIT {
			@Override
			protected String fieldList() {
				return
				AUDIT_ACTIVITY + ", " +
				AUDIT_ADDRESS + ", " +
				AUDIT_DETAIL + ", " +
				AUDIT_REPOSITORY_NAME + ", " +
				AUDIT_TIME + ", " +
				AUDIT_USER_ID + ", " +
				AUDIT_USER_NAME + "";
			}
			// Audit rows are copied unconditionally with the source user ID and name unchanged, so
			// they are kept even for users that were not imported.
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				s.setShort(1, r.getShort(AUDIT_ACTIVITY));
				s.setString(2, r.getString(AUDIT_ADDRESS));
				s.setString(3, r.getString(AUDIT_DETAIL));
				s.setString(4, r.getString(AUDIT_REPOSITORY_NAME));
				s.setTimestamp(5, r.getTimestamp(AUDIT_TIME));
				s.setInt(6, r.getInt(AUDIT_USER_ID));
				s.setString(7, r.getString(AUDIT_USER_NAME));
				return true;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.AUDIT;
			}			
		},
		IDENTITY {
			@Override
			protected String fieldList() {
				return
				IDENTITY_FINGERPRINT + ", " +
				IDENTITY_IDENTITY + ", " +
				IDENTITY_USER_ID + "";
			}

			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Unlike most tables here, the mapped user ID binds last, matching its place at
				// the end of fieldList.
				Integer userid = m.get(r.getInt(IDENTITY_USER_ID));
				boolean result = false;
				if (userid != null)
				{
					s.setString(1, r.getString(IDENTITY_FINGERPRINT));
					s.setString(2, r.getString(IDENTITY_IDENTITY));
					s.setInt(3, userid);
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.IDENTITY;
			}
		},
		MEMBERSHIP {
			@Override
			protected String fieldList() {
				return
				MEMBERSHIP_USER_ID + ", " +
				MEMBERSHIP_GROUP_ID + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Memberships are copied only for imported users; the group ID is copied as it is.
				Integer userid = m.get(r.getInt(MEMBERSHIP_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setInt(2, r.getInt(MEMBERSHIP_GROUP_ID));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.MEMBERSHIP;
			}			
		},
		POLICY_FLAGS {
			@Override
			protected String fieldList() {
				return
				POLICY_FLAGS_USER_ID + ", " +
				POLICY_FLAGS_TYPE + ", " +
				POLICY_FLAGS_VALUE + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Bind order follows the UPDATE in importSql below (value, user, type), not the
				// fieldList order.
				Integer userid = m.get(r.getInt(POLICY_FLAGS_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setShort(1, r.getShort(POLICY_FLAGS_VALUE));
					s.setInt(2, userid);
					s.setShort(3, r.getShort(POLICY_FLAGS_TYPE));
					result = true;
				}
				return result;
			}
			@Override
			public String importSql() {
				return "UPDATE " + tableName() + " " +
				"SET " + POLICY_FLAGS_VALUE + " = ? " +
				"WHERE " + POLICY_FLAGS_USER_ID + " = ? " +
				"AND " + POLICY_FLAGS_TYPE + " = ?";
			}
			@Override
			protected String tableName() {
				return AbstractStorage.POLICY_FLAGS;
			}			
		},
		SERVERS {
			@Override
			protected String fieldList() {
				return
				SERVERS_SERVER_ID + ", " +
				SERVERS_SERVER_NAME + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Server IDs are copied as they are rather than mapped.
				s.setInt(1, r.getInt(SERVERS_SERVER_ID));
				s.setString(2, r.getString(SERVERS_SERVER_NAME));
				return true;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.SERVERS;
			}			
		},
		TOKEN_STRINGS {
			@Override
			protected String fieldList() {
				return
				TOKEN_STRINGS_USER_ID + ", " +
				TOKEN_STRINGS_STRING + ", " +
				TOKEN_STRINGS_NDEX + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Token strings keep their index column so their order per user survives the copy.
				Integer userid = m.get(r.getInt(TOKEN_STRINGS_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setString(2, r.getString(TOKEN_STRINGS_STRING));
					s.setShort(3, r.getShort(TOKEN_STRINGS_NDEX));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.TOKEN_STRINGS;
			}			
		},
		TRANS_STRINGS {
			@Override
			protected String fieldList() {
				return
				TRANS_STRINGS_USER_ID + ", " +
				TRANS_STRINGS_STRING + ", " +
				TRANS_STRINGS_NDEX + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Transport strings are copied like token strings, keyed by the mapped user and
				// index.
				Integer userid = m.get(r.getInt(TRANS_STRINGS_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setString(2, r.getString(TRANS_STRINGS_STRING));
					s.setShort(3, r.getShort(TRANS_STRINGS_NDEX));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.TRANS_STRINGS;
			}			
		},
		TRANSPORT {
			@Override
			protected String fieldList() {
				return
				TRANSPORT_USER_ID + ", " +
				TRANSPORT_TRANSPORT_ID + ", " +
				TRANSPORT_DESTINATION + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Transport destinations are copied only for imported users.
				Integer userid = m.get(r.getInt(TRANSPORT_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setString(2, r.getString(TRANSPORT_TRANSPORT_ID));
					s.setString(3, r.getString(TRANSPORT_DESTINATION));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.TRANSPORT;
			}			
		},
		USER_ATTRS {
			@Override
			protected String fieldList() {
				return
				ATTRIBUTE_USER_ID + ", " +
				ATTRIBUTE_ID + ", " +
				ATTRIBUTE_VALUE;
				
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Attribute names and values are copied as stored; only the user ID is mapped.
				Integer userid = m.get(r.getInt(ATTRIBUTE_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setString(2, r.getString(ATTRIBUTE_ID));
					s.setString(3, r.getString(ATTRIBUTE_VALUE));
					result = true;
				}
				return result;
			}

			@Override
			protected String tableName() {
				return ATTRIBUTE;
			}			
		},
		USER_GROUP {
			@Override
			protected String fieldList() {
				return
				USER_GROUP_USER_ID + ", " +
				USER_GROUP_GROUP_NAME + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				// Group names are copied only for imported users.
				Integer userid = m.get(r.getInt(USER_GROUP_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, userid);
					s.setString(2, r.getString(USER_GROUP_GROUP_NAME));
					result = true;
				}
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.USER_GROUP;
			}			
		},
		OATH_TOKENS {
			@Override
			protected String fieldList() {
				return
				OATH_TOKEN_SERIAL + ", " +
				OATH_USER_ID + ", " +
				OATH_TOKEN_SEED + ", " +
				OATH_EVENT_COUNT + ", " +
				OATH_TOKEN_TYPE + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				boolean result;
				s.setString(1, r.getString(OATH_TOKEN_SERIAL));
				// Tokens are always copied; a token with no user in the source, or whose user was
				// not imported, is stored with a null user and so stays unassigned.
				if (r.getObject(OATH_USER_ID) == null)
					s.setObject(2, null);
				else
				{
					Integer userid = m.get(r.getInt(OATH_USER_ID));
					if (userid == null)
						s.setObject(2, null);
					else
						s.setInt(2, userid);
				}
				s.setString(3, r.getString(OATH_TOKEN_SEED));
				s.setInt(4, r.getInt(OATH_EVENT_COUNT));
				s.setString(5, r.getString(OATH_TOKEN_TYPE));
				result = true;
				return result;
			}
			@Override
			protected String tableName() {
				return AbstractStorage.OATH_TOKENS;
			}			
		},
		/**
		 * Same as OATH_TOKENS but also carries OATH_TOKEN_ID as the first column, which moves each
		 * other bind position up by one; it writes to the same table name.
		 */
		OATH_TOKENS_ORACLE {
			@Override
			protected String fieldList() {
				return
				OATH_TOKEN_ID + ", " +
				OATH_TOKEN_SERIAL + ", " +
				OATH_USER_ID + ", " +
				OATH_TOKEN_SEED + ", " +
				OATH_EVENT_COUNT + ", " +
				OATH_TOKEN_TYPE + "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				boolean result;
				s.setString(1, r.getString(OATH_TOKEN_ID));
				s.setString(2, r.getString(OATH_TOKEN_SERIAL));
				if (r.getObject(OATH_USER_ID) == null)
					s.setObject(3, null);
				else
				{
					Integer userid = m.get(r.getInt(OATH_USER_ID));
					if (userid == null)
						s.setObject(3, null);
					else
						s.setInt(3, userid);
				}
				s.setString(4, r.getString(OATH_TOKEN_SEED));
				s.setInt(5, r.getInt(OATH_EVENT_COUNT));
				s.setString(6, r.getString(OATH_TOKEN_TYPE));
				result = true;
				return result;
			}

			@Override
			protected String tableName() {
				return AbstractStorage.OATH_TOKENS;
			}			
		},
		/**
		 * Copies only the message, lock and reset counters onto the user row that addUser already
		 * inserted, matched by the mapped user ID.
		 */
		USERS {
			@Override
			protected String fieldList() {
				return
				USERS_MSG_COUNT + ", " +
				USERS_LOCK_COUNT + ", " +
				USERS_RESET_COUNT + ", " +
				USERS_USER_ID+ "";
			}
			@Override
			public boolean importFields(PreparedStatement s, ResultSet r,
					Map<Integer, Integer> m) throws SQLException {
				Integer userid = m.get(r.getInt(USERS_USER_ID));
				boolean result = false;
				if (userid != null) {
					s.setInt(1, r.getInt(USERS_MSG_COUNT));
					s.setShort(2, r.getShort(USERS_LOCK_COUNT));
					s.setShort(3, r.getShort(USERS_RESET_COUNT));
					s.setInt(4, userid);
					result = true;
				}
				return result;
			}
			@Override
			public String importSql() {
				return "UPDATE " + tableName() + " " +
				"SET " + USERS_MSG_COUNT + " = ?, " +
				USERS_LOCK_COUNT + " = ?, " +
				USERS_RESET_COUNT + " = ? " +
				"WHERE " + USERS_USER_ID + " = ?";
			}
			@Override
			protected String tableName() {
				return AbstractStorage.USERS;
			}			
		};
		
		/**
		 * Selects exactly the fieldList columns, so importFields can read each one by name.
		 */
		public String exportSql() {
			return "SELECT " + fieldList() + " " +
			"FROM " + tableName();
		}
		protected abstract String fieldList();
		public abstract boolean importFields(PreparedStatement s, ResultSet r,
				Map<Integer, Integer> m) throws SQLException;
		/**
		 * Builds one placeholder per column by counting commas in fieldList; ALERT lists three
		 * columns joined by two commas, so two ", ?" follow the first "?", giving VALUES (?, ?,
		 * ?). The count assumes no column name contains a comma.
		 */
		public String importSql() {
			StringBuffer placeholders = new StringBuffer();
			String fields = fieldList();
			placeholders.append('?');
			// indexOf returns the next comma at or after startPos and startPos++ moves past it, so
			// each comma is counted once and the loop ends when indexOf returns -1.
			for (int startPos = 0; (startPos = fields.indexOf(',', startPos)) >= 0; startPos++)
				placeholders.append(", ?");
			return "INSERT INTO " + tableName() + " (" + fields + ") " +
			"VALUES (" + placeholders.toString() + ")";
		}
		protected abstract String tableName();
	}	// enum Table

	/**
	 * Message key logged with every caught SQL or pool error in this class.
	 */
	protected static final String GENERIC_DATABASE_EXCEPTION = "LOG_PINSAFEDATABASE_EXCEPTION";
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(AbstractJDBCDatabaseImpl.class);
	
	private String driver;			// name of JDBC driver to use
	/**
	 * Isolation level applied to connections handed to user objects in addUser and getUser.
	 */
	private final int isolation;
	/**
	 * Set only when openDatabase completes; close clears it, and setConnectionParameters reopens
	 * only while it is true.
	 */
	private boolean open;			// record whether the jdbcStore is open
	private String password;		// password to access database
	/**
	 * Policy settings; its logintries value selects the locked-user queries and the lock-count
	 * clauses.
	 */
	private final ConfigurationGroup policyGroup;
	/**
	 * Database settings; its casesensitiveuser flag chooses between exact and lower-cased user
	 * name matching throughout.
	 */
	private final ConfigurationGroup storeGroup;
	private String url;				// JDBC URL to attach to
	private String connectionUsername;		// username to access database
	/**
	 * Encrypts OATH seeds before they are stored and decrypts them when tokens are read back.
	 */
	private final ConfigSecurity encryptor = new ConfigSecurity();

	/**
	 * Creates a new instance of the specified Datastore.
	 */
	public AbstractJDBCDatabaseImpl()
	{
		// Defaults to repeatable-read isolation.
		this(Connection.TRANSACTION_REPEATABLE_READ);
	}
	
	/**
	 * Creates a new instance of the specified Datastore.
	 */
	public AbstractJDBCDatabaseImpl(int isolation)
	{
		this.isolation = isolation;
		// Registers both configuration groups at construction, so ConfigurationStore must be
		// usable before any instance is made.
		policyGroup = ConfigurationStore.getSection("policy").registerGroup("general");
		storeGroup = ConfigurationStore.getSection("database").registerGroup("general");
	}

	/**
	 * Writes one activity row and then the matching audit row on the same connection. The activity
	 * is committed before the audit insert, so an audit failure leaves the activity in place and
	 * returns false; an activity failure writes no audit. A null time selects the statement
	 * variant that binds no time, which is why the time is parameter 3 only in the other branch.
	 */
	private boolean addActivity(Connection conn, int userid, String userName, String serverName, Activity type, String address, Timestamp time)
	{
		boolean result = false;
		PreparedStatement stat = null;
		try {
			if (time == null) {
				stat = conn.prepareStatement(PINsafeSQL.SQL_INSERT_USER_ID_AND_ACTIVITY);
			} else {
				stat = conn.prepareStatement(PINsafeSQL.SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
				stat.setTimestamp(3, time);
			}
			stat.setInt(1, userid);
			stat.setShort(2, (short) type.getCode());
			stat.executeUpdate();
			conn.commit();
			//  Need to add an audit entry as well
			result = addAudit(conn, userid, userName, serverName, type, address, time);
		} catch (SQLException se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		} finally {
			tidy(stat);
		}
		return result;
	}

	/**
	 * Inserts one audit row and commits it; failures are logged and reported as false. A null time
	 * selects the variant without a time, and otherwise the time is parameter 6.
	 */
	private boolean addAudit(Connection conn, int userid, String userName, String serverName, Activity type, String address, Timestamp time)
	{
		boolean result = false;
		PreparedStatement stat = null;
		try {
			if (time == null) {
				stat = conn.prepareStatement(PINsafeSQL.SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_AND_ACTIVITY);
			} else {
				stat = conn.prepareStatement(PINsafeSQL.SQL_INSERT_AUDIT_USERID_USERNAME_ADDRESS_REPOSITORY_ACTIVITY_AND_TIME);
				stat.setTimestamp(6, time);
			}
			stat.setInt(1, userid);
			stat.setString(2, userName);
			// A null or empty address is stored as "?", and a longer one is cut to
			// LEN_AUDIT_ADDRESS characters.
			stat.setString(3, (address != null) && !"".equals(address) ? (address.length() > PINsafeSQL.LEN_AUDIT_ADDRESS ? address.substring(0, PINsafeSQL.LEN_AUDIT_ADDRESS) : address) : "?");
			// The server name follows the same rule with a fixed limit of 32, so a 40-character
			// name is stored as its first 32 characters.
			stat.setString(4, (serverName != null) && !"".equals(serverName) ? (serverName.length() > 32 ? serverName.substring(0, 32) : serverName) : "?");
			stat.setShort(5, (short) type.getCode());
			stat.executeUpdate();
			conn.commit();
			result = true;
		} catch (SQLException se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		} finally {
			tidy(stat);
		}
		return result;
	}
	
	/*
	 * Create ALL the flags, so each one can later
	 * be turned on or off.
	 */
	private void addInitialFlags(PINsafeUser user)
	{
		// Runs over PolicyFlag.values(), so a flag added to the enum is created for new users
		// without any change here.
		for (PolicyFlag flag: PolicyFlag.values())
		{
			user.setPolicyFlag(flag, false);
		}
	}

	/**
	 * Inserts an unassigned token with its seed encrypted and the current time, then builds the
	 * in-memory token from the plain seed. A type containing OathConfig.TOTP gives a TotpToken and
	 * anything else a HotpToken. Returns null when no row was inserted or on SQL error.
	 */
	@Override
	public OathToken addOathToken(String serialId, String seed, int eventNum, String tokenType)
	{
		OathToken token = null;
		Timestamp timestamp = new Timestamp(new java.util.Date().getTime());
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_INSERT_OATH_TOKEN);
			stmt.setString(1, serialId);
			stmt.setString(2, encryptString(seed));
			stmt.setInt(3, eventNum);
			stmt.setString(4, tokenType);
			stmt.setTimestamp(5, timestamp);
			if (stmt.executeUpdate() > 0)
			{
				if (tokenType.contains(OathConfig.TOTP))
					token = new TotpToken(ConfigXmlOathManager.getInstance());
				else
					token = new HotpToken(ConfigXmlOathManager.getInstance());
				token.initialise(seed, serialId, eventNum, timestamp);
			}
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(stmt, conn);
		}
		return token;
	}

	/**
	 * Uses the current time as creation time and a pooled connection that, on success, the
	 * returned user object receives.
	 */
	@Override
	public PINsafeUser addUser(String reposName, String username, int serverID, String serverName)
	{
		return addUser(reposName, username, null, serverID, null, serverName);
	}

	/**
	 * Inserts the user row and its ACCOUNT_CREATED activity under manual commit and returns a user
	 * object built on the same connection. With connIn null a pooled connection is taken and on
	 * success passed to the user object with ownConn true instead of being returned here; on
	 * failure, or when insertUser yields no ID, it goes back to the pool. A caller's connection is
	 * never returned by this method. A null creationTime means now; importData passes the source
	 * creation time.
	 */
	protected PINsafeUser addUser(String reposName, String username, Timestamp creationTime, int serverID, Connection connIn, String serverName)
	{
		PINsafeUser userData = null;
		Connection conn = connIn;
		try
		{
			if (conn == null)
				conn = ConnectionPoolManager.getInstance().getConnection();

			PreparedStatement stat = null;
			try
			{
				// Manual commit lets the user row and the activity row be committed by the
				// explicit commits that follow.
				conn.setAutoCommit(false);
				int id = insertUser(conn, reposName, username, serverID);
				// insertUser returns 0 when a name is too long or no key was generated, so no
				// activity is written and null is returned.
				if (id > 0)
				{
					if (creationTime == null)
					{
						long timestamp = (new java.util.Date()).getTime();
						creationTime = new Timestamp(timestamp);
					}
					addActivity(conn, id, username, getServerName(serverID, conn), Activity.ACCOUNT_CREATED, "?", creationTime);
					conn.commit();
					// apply the configured isolation level.
					conn.setTransactionIsolation(isolation);
					// ownConn is true only when this method took the connection from the pool.
					userData = getUser(conn, id, username, serverID, getServerName(serverID, conn), connIn == null);
					addInitialFlags(userData);
				}
				else if (connIn == null && conn != null)
				{
					tidy(conn);
					conn = null;
				}
			}
			finally
			{
				tidy(stat);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			userData = null;
			// Only a connection this method took is returned; a caller's connection stays open for
			// the caller.
			if (connIn == null && conn != null)
				tidy(conn);
		}
		return userData;
	}



	/**
	 * Wraps the SQL error in DatabaseException so upgrade stops at this step.
	 */
	protected void alterAuditAddressLength(Statement s) throws DatabaseException
	{
		try
		{
			s.execute(PINsafeSQL.SQL_ALTER_AUDIT_SET_ADDRESS_LENGTH);
		}
		catch (SQLException x)
		{
			throw new DatabaseException(x);
		}
	}

	/**
	 * Adds the token-type and date columns as asked; after adding the dates, setDefaultOathDates
	 * fills missing dates on existing rows with the current time.
	 */
	protected void alterOathTokensTable(Statement s, boolean addType, boolean addDates) throws SQLException
	{
		if (addType)
			s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_TYPE);
		if (addDates)
		{
			s.execute(PINsafeSQL.SQL_ALTER_TABLE_OATH_ADD_DATES);
			setDefaultOathDates(s.getConnection());
		}
	}

	/**
	 * Three modes chosen by which argument is null: a null username unassigns the token with that
	 * serial, a null serial unassigns whatever token the user holds, and both present assign the
	 * token to the user only if the user exists. The current time is written with each change.
	 * Returns true when at least one row changed.
	 */
	@Override
	public boolean assignOathTokenToUser(String serialId, String username)
	{
		Timestamp timestamp = new Timestamp(new java.util.Date().getTime());
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = getConnection();
			if (username == null)
			{
				stmt = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_TOKEN);
				stmt.setTimestamp(1, timestamp);
				stmt.setString(2, serialId);
			}
			else if  (serialId == null)
			{
				stmt = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_ID);
				int userid = getUserId(username);
				stmt.setTimestamp(1, timestamp);
				stmt.setInt(2, userid);
			}
			else
			{
				int userid = getUserId(username);
				if (userid <= 0) {
					logger.error("NO_SUCH_USER", username);
					return false;
				}
				stmt = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_SET_USER);
				stmt.setInt(1, userid);
				stmt.setTimestamp(2, timestamp);
				stmt.setString(3, serialId);
			}
			return stmt.executeUpdate() > 0;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(stmt, conn);
		}
		return false;
	}

	/**
	 * Keeps one cached password per user and agent: null deletes it, a first value inserts, a
	 * different value updates, and an unchanged value returns false without writing. SQL errors
	 * are swallowed and reported as false.
	 */
	@Override
	public boolean storeCachedPassword(int userid, String agentId, String userPassword)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = getConnection();
			if (userPassword == null)
			{
				stmt = conn.prepareStatement(PINsafeSQL.SQL_DELETE_CACHED_PASSWORD);	
				stmt.setInt(1, userid);
				stmt.setString(2, agentId);
			}
			else 
			{
				// The existing value is read on the same connection to choose between insert, no
				// change and update.
				String oldPassword = getCachedPassword(conn, userid, agentId);
				if (oldPassword == null) // insert
				{
					stmt = conn.prepareStatement(PINsafeSQL.SQL_INSERT_CACHED_PASSWORD);
					stmt.setInt(1, userid);
					stmt.setString(2, agentId);
					stmt.setString(3, userPassword);
				}
				else if (oldPassword.equals(userPassword))
				{
					return false;
				}
				else // update
				{
					stmt = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_CACHED_PASSWORD);
					stmt.setString(1, userPassword);
					stmt.setInt(2, userid);
					stmt.setString(3, agentId);
				}
			}
			return stmt.executeUpdate() > 0;
		}
		catch (SQLException e)
		{
			// Not fatal. 
		}
		finally
		{
			tidy(stmt, conn);
		}
		return false;
	}

	/**
	 * Returns null both when nothing is cached and when the table cannot be read; errors are not
	 * logged.
	 */
	@Override
	public String getCachedPassword(int userid, String agentId)
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			return getCachedPassword(conn, userid, agentId);
		}
		catch (SQLException e)
		{
			// Not an error if we can't access the password table
		}
		finally
		{
			tidy(conn);
		}
		return null;
	}

	/**
	 * Returns the first matching row's password; the caller keeps ownership of the connection.
	 */
	private String getCachedPassword(Connection conn, int userid, String agentId) 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_CACHED_PASSWORD);
			stmt.setInt(1, userid);
			stmt.setString(2, agentId);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
		}
		catch (SQLException e)
		{
			// Not an error if we can't access the password table
		}
		finally
		{
			tidy(rs, stmt);
		}
		return null;
	}

	/**
	 * Hook for subclasses; the default treats the result set as unpaged and applies offset and
	 * limit in Java through buildUserListFromAllUsers.
	 */
	protected SortedMap<String, UserProfile> buildUserList(ResultSet rs, int offset, int limit, UserProfile.View view, int maxLoginTries) throws SQLException
	{
		return buildUserListFromAllUsers(rs, offset, limit, view, maxLoginTries);
	}

	/**
	 * For result sets whose SQL already applied the limit: reads every remaining row, groups
	 * consecutive rows whose names match ignoring case, and keys the map by the lower-cased name.
	 * Each further row of the same user adds its column 2 right to the profile built from the
	 * first row.
	 */
	protected SortedMap<String, UserProfile> buildUserListAlreadyLimited(ResultSet rs, int offset, UserProfile.View view, int maxLoginTries) throws SQLException
	{
		SortedMap<String, UserProfile> users = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
		String lastUser = null;
		UserProfile prof = null;
		// absolute(offset) leaves the cursor on row offset, so the first next() reads row offset +
		// 1; with offset 20 rows 1 to 20 are skipped. This needs a scrollable result set, which
		// getUsersWithQuery requests.
		if (offset > 0)
			rs.absolute(offset);
		while (rs.next()) {
			String newUser = rs.getString(1);
			if ((lastUser != null) && (newUser.compareToIgnoreCase(lastUser) == 0)) {
				prof.addRight(rs.getInt(2));
			} else {
				if (prof != null)
					users.put(lastUser.toLowerCase(), prof);
				prof = new UserProfile(rs, view, maxLoginTries);
				lastUser = newUser;
			}
		}
		if (prof != null)
			users.put(lastUser.toLowerCase(), prof);
		return users;
	}
	
	/**
	 * Groups consecutive rows with equal names, compared case-sensitively, into one profile each,
	 * so the query must return a user's rows together. limit counts rows read, not users: with
	 * limit 10 and two rights rows per user, five users are built.
	 */
	protected SortedMap<String, UserProfile> buildUserListFromAllUsers(ResultSet rs, int offset, int limit, UserProfile.View view, int maxLoginTries) throws SQLException
	{
		SortedMap<String, UserProfile> users = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
		String lastUser = null;
		UserProfile prof = null;
		if (offset > 0)
			rs.absolute(offset);
		while ((limit > 0) && rs.next()) {
			String newUser = rs.getString(1);
			if (newUser.equals(lastUser)) {
				prof.addRight(rs.getInt(2));
			} else {
				if (prof != null)
					users.put(lastUser, prof);
				prof = new UserProfile(rs, view, maxLoginTries);
				lastUser = newUser;
			}
			limit--;
		}
		if (prof != null)
			users.put(lastUser, prof);
		return users;
	}

	/**
	 * Check whether new columns are required in OATH_TOKENS and add them using
	 * alterOathTokensTable(..) if necessary
	 * 
	 * @param s SQL statement to use
	 * @throws SQLException on Database error
	 */
	private void checkAlterOathTokensTable(Statement s) throws SQLException
	{
		// Both flags start true and are cleared as the matching columns turn up in the table
		// metadata; either date column counts as the dates being present, and the scan stops once
		// both are cleared.
		boolean addType = true;
		boolean addDates = true;
		Connection c = s.getConnection();
		DatabaseMetaData meta = c.getMetaData();
		ResultSet columns = null;
		try
		{
			columns = meta.getColumns(null, null, OATH_TOKENS, null);
			while (columns.next())
			{
				String colName = columns.getString("COLUMN_NAME");
				if (OATH_TOKEN_TYPE.equals(colName))
				{
					addType = false;
					if (!addDates)
						break;
				}
				else if (OATH_TOKEN_IMPORT_DATE.equals(colName) || OATH_TOKEN_ALLOC_DATE.equals(colName))
				{
					addDates = false;
					if (!addType)
						break;
				}
			}
		}
		finally
		{
			if (columns != null)
				columns.close();
		}
		if (addType || addDates)
			alterOathTokensTable(s, addType, addDates);
	}
	
	/**
	 * Determine if the jdbcStore exists.
	 * 
	 * @param s
	 *            an SQL statement used to interrogate the Datastore.
	 * 
	 * @return true if the jdbcStore exists; false if not.
	 * 
	 * @throws SQLException
	 *             on error.
	 */
	protected boolean checkDBExists(Statement s) throws SQLException
	{
		// The VERSION table stands for the whole schema.
		return checkTableExists(s, VERSION);
	}

	/**
	 * Null catalog and schema arguments leave metadata unfiltered by them, so a table with this
	 * name anywhere the connection can see counts.
	 */
	protected boolean checkTableExists(Statement s, String tableName) throws SQLException
	{
		Connection conn = s.getConnection();
		ResultSet tables = null;
		try {
			DatabaseMetaData meta = conn.getMetaData();
			tables = meta.getTables(null, null, tableName, null);
			if (tables.next())
				return true;
		} finally {
			tidy(tables);
		}
		return false;
	}
	
	/**
	 * Close the jdbcStore.
	 */
	@Override
	public void close()
	{
		// Only clears the flag; no connection is closed here.
		open = false;
	}

	/**
	 * Create an activity table.
	 * 
	 * @param s
	 *            the statement to use
	 * 
	 * @throws SQLException
	 *             if the activity table could not be created
	 */

	protected void createActivity(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_ACTIVITY);
	}

	protected void createAlert(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_ALERT);
	}

	/**
	 * Statements run in order, so a failure creating the table stops before either index is
	 * created.
	 */
	protected void createAttribute(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_ATTRIBUTE);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_ATTR_ID_NAME);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_ATTR_VALUE);
		
	}
	protected void createAudit(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_AUDIT);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_TIME);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_AUDIT_USER_ID);
	}

	protected void createIdentity(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_IDENTITY);
	}

	/**
	 * Inserts one SERVERS row per entry in the repository servers configuration list and returns
	 * the ID of the last one, or -1 when the list is empty or the lookup fails. An empty name is
	 * replaced by the local host name, or "default" if that cannot be resolved, and written back
	 * to the configuration. For a list ["", "B"] on host h, h and B are stored and B's ID is
	 * returned.
	 */
	protected int createInitialRepositories(Statement s) throws DatabaseException {
		final String SERVERS_SELECT = "SELECT " + SERVERS_SERVER_ID + " FROM " + SERVERS + " WHERE " + SERVERS_SERVER_NAME + " = "; 
		int serverID = -1;
		ConfigurationList serverList = ConfigurationStore.getSection("repository").registerGroup("servers").getList("servers");
		int numServers = serverList.length();
		serverList.setNameItem("name");
		serverList.registerString("name", "");
		for (int idx = 0; idx < numServers; idx++) {
			String serverName = serverList.getString(idx, "name");
			if ((serverName == null) || serverName.equals("")) {
				try { serverName = InetAddress.getLocalHost().getHostName(); } 
				catch (UnknownHostException e) { 
					logger.error("SERVER_NAME_DEFAULTED", e); 
					serverName = "default"; 
				}
				serverList.setString(idx, "name", serverName);
			}
			// Single quotes are doubled because the name is placed inside a quoted SQL literal,
			// both in insertServer and in the SELECT below; a'b becomes a''b.
			String xServerName = serverName.replace("'", "''");
			try {
				insertServer(s, xServerName);
			} catch (SQLException e) {
				logger.fatal(GENERIC_DATABASE_EXCEPTION, e);
				throw new DatabaseException(e);
			}
			// Only the last server's ID is looked up; upgrade then gives that ID to every existing
			// user.
			if (idx == (numServers - 1)) {
				String sql = SERVERS_SELECT + "'" + xServerName + "'";
				try {
					ResultSet r = s.executeQuery(sql);
					try {
						if (r.next()) {
							serverID = r.getInt(1);
						} else {
							serverID = -1;
						}
					} finally {
						tidy(r);
					}
				} catch (SQLException e) {
					logger.error(GENERIC_DATABASE_EXCEPTION, e);
					serverID = -1;
				}
			}
		}
		return serverID;
	}

	protected void createMembership(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_MEMBERSHIP);
	}

	@Override
	public void createNew() throws DatabaseException {
		// allowNew true and canExist false: a database that already has a version makes open throw
		// LOG_DATABASE_EXISTS.
		openDatabase(true, false);
	}

	/**
	 * The table SQL differs per database, so the subclass creates the table and this method adds
	 * the serial and user-id indexes.
	 */
	protected void createOathTokens(Statement s) throws SQLException
	{
		createOathTokensTable(s);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_OATH_SERIAL);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_OATH_USER_ID);
	}

	/**
	 * Create the OathTokens table in the database using the appropriate SQL for the specific database type
	 * 
	 * @param s an SQL statement to use
	 * @throws SQLException on Database read/write errors
	 */
	protected abstract void createOathTokensTable(Statement s) throws SQLException;

	protected void createPasswordCacheTable(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_PASSWORD_CACHE);
	}
	
	/**
	 * Create the policy flag table.
	 * 
	 * @param s
	 *            the statement to use
	 * 
	 * @throws SQLException
	 *             if the policy flag table could not be created
	 */
	protected void createPolicyFlags(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_POLICY_FLAGS);
	}

	/**
	 * Create the sequence.
	 * 
	 * @param s
	 *            the statement to use
	 * 
	 * @throws SQLException
	 *             if the sequence could not be created
	 */
	protected void createSequence(Statement s) throws SQLException
	{
	}

	/**
	 * Runs the connection variant on a pooled connection. Any exception, including the
	 * DatabaseException thrown for an existing name when duplicatesOk is false, is logged and
	 * turned into -1.
	 */
	@Override
	public int createServer(String serverName, boolean duplicatesOk) throws DatabaseException {
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			try {
				return createServer(serverName, conn, duplicatesOk);
			} finally {
				ConnectionPoolManager.getInstance().returnConnection(conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		return -1;
	}

	/**
	 * Returns the existing ID when the name is present and duplicatesOk is true, and throws
	 * otherwise. After the insert the ID is read back by name, so -1 means the insert or that
	 * lookup failed.
	 */
	protected int createServer(String serverName, Connection conn, boolean duplicatesOk) throws DatabaseException {
		int serverID = getServerID(serverName, conn);
		if (serverID > 0) {
			if (duplicatesOk) {
				return serverID;
			}
			logger.error("LOG_REPOSITORY_SERVER_EXISTS", serverName);
			throw new DatabaseException("LOG_REPOSITORY_SERVER_EXISTS");
		}
		try {
			PreparedStatement s = null;
			try {
				s = conn.prepareStatement(PINsafeSQL.SQL_INSERT_SERVER_GIVEN_NAME);
				s.setString(1, serverName);
				s.execute();
			} finally {
				tidy(s);
			}
			serverID = getServerID(serverName, conn);
		} catch (SQLException e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		return serverID;
	}
	
	/**
	 * Create servers table.
	 * 
	 * @param s Connection's statement
	 * @throws SQLException on Database errors
	 */
	protected void createServers(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_SERVERS);
	}

	/**
	 * Create the appropriate tables for the database.
	 * 
	 * @param s
	 *            an SQL statement to use.
	 * 
	 * @throws SQLException
	 *             when the table(s) could not be created.
	 */
	protected void createTables(Statement s) throws SQLException
	{
		// createSequence runs first; its default body does nothing and is there for subclasses
		// that need one. VERSION is created and set last, so open only finds a version once every
		// other table was created.
		createSequence(s);
		createServers(s);
		createUsers(s);
		createActivity(s);
		createAlert(s);
		createAttribute(s);
		createAudit(s);
		createIdentity(s);
		createMembership(s);
		createOathTokens(s);
		createPolicyFlags(s);
		createTokenStrings(s);
		createTransStrings(s);
		createTransport(s);
		createUserGroup(s);
		createVersion(s);
	}
	
	/**
	 * Create token strings table.
	 * 
	 * @param s the statement to use.
	 * 
	 * @throws SQLException
	 *             when the table could not be created.
	 */
	protected void createTokenStrings(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_TOKEN_STRINGS);
	}
	
	/**
	 * Create transport table.
	 * 
	 * @param s the statement to use.
	 * 
	 * @throws SQLException
	 *             when the table could not be created.
	 */
	protected void createTransport(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANSPORT);
	}
	
	/**
	 * Create transport strings table.
	 * 
	 * @param s the statement to use.
	 * 
	 * @throws SQLException
	 *             when the table could not be created.
	 */
	protected void createTransStrings(Statement s) throws SQLException {
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_TRANS_STRINGS);
	}
	
	protected void createUserGroup(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_USER_GROUP);
		s.execute(PINsafeSQL.SQL_CREATE_INDEX_USER_GROUP_USER_ID);
	}

	/**
	 * Gives every existing user an IDENTITY row whose identity is IdGenerator.shortId of the
	 * lower-case user name. Rows are read through the passed statement but inserted through a
	 * separate connection from getConnection, which tidy commits if needed and returns to the
	 * pool.
	 */
	private void createUserIdentities(Statement s) throws SQLException {
		String sql = "SELECT " + USERS_USER_ID + ", " + USERS_LOW_USER_NAME + " FROM " + USERS;
		ResultSet rs = s.executeQuery(sql);
		String sql2 = "INSERT INTO " + IDENTITY + "(" + IDENTITY_USER_ID + ", " + IDENTITY_IDENTITY + ") VALUES (?, ?)";
		Connection conn = getConnection();
		PreparedStatement p = conn.prepareStatement(sql2);
		try {
			while (rs.next()) {
				int uid = rs.getInt(1);
				String ident = IdGenerator.shortId(rs.getString(2));
				p.setInt(1, uid);
				p.setString(2, ident);
				p.execute();
			}
		} finally {
			tidy(rs, p, conn);
		}
	}
	
	/**
	 * Create the user table.
	 * 
	 * @param s
	 *            the statement to use
	 * 
	 * @throws SQLException
	 *             if the user table could not be created
	 */
	protected void createUsers(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_USERS);
	}

	/**
	 * final because the version row written here is what getVersion later reads to choose between
	 * creating and upgrading.
	 */
	protected final void createVersion(Statement s) throws SQLException
	{
		s.execute(PINsafeSQL.SQL_CREATE_TABLE_VERSION);
		s.execute(PINsafeSQL.SQL_SET_VERSION);
	}

	protected final String decryptString(String s)
	{
		// Counterpart of encryptString; used on seeds read from the token table.
		return encryptor.dec(s);
	}

	/**
	 * Returns the number of audit rows the cutoff query removed, or -1 on any error.
	 */
	@Override
	public int deleteAudit(Timestamp cutoff)
	{
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try {
				stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_AUDIT_GIVEN_CUTOFF_TIME);
				stat.setTimestamp(1, cutoff);
				return stat.executeUpdate();
			} finally {
				tidy(stat, conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			return -1;
		}
	}

	@Override
	public boolean deleteOathToken(String serialId)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_DELETE_OATH_TOKEN_FOR_SERIAL);
			stmt.setString(1, serialId);
			// True when at least one token row was deleted.
			return stmt.executeUpdate() > 0;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(stmt, conn);
		}
		return false;
	}

	protected final String encryptString(String s)
	{
		return encryptor.enc(s);
	}

	/**
	 * Users whose membership contains the ADMIN right code; a server ID of 0 or below means every
	 * server.
	 */
	@Override
	public Set<String> getAdminUsers(int serverID)
	{
		return getUsersWithRight(UserRight.ADMIN, serverID);
	}

	/**
	 * Column layout shared by the token queries here: 1 serial, 2 user name (null when
	 * unassigned), 3 encrypted seed, 4 event count, 5 type, 6 and 7 the two timestamps. Returns
	 * null on SQL error and an empty list when there are no tokens.
	 */
	@Override
	public List<OathToken> getAllOathTokens()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_ALL_OATH_TOKENS);
			rs = stmt.executeQuery();
			List<OathToken> tokens = new ArrayList<OathToken>();
			while (rs.next())
			{
				OathToken token = getTokenFromResultSet(rs);
				
				String username = rs.getString(2);
				// An unassigned token may still carry a column 7 timestamp, so the five-argument
				// initialise is used only when one is present; getSafeTimestamp gives null if
				// column 7 cannot be read.
				if (username == null) {
					Timestamp allocTimestamp = getSafeTimestamp(rs, 7);
					if (allocTimestamp != null)
						//User is unassigned but has an alloc date
						token.initialise(decryptString(rs.getString(3)), rs.getString(1), 
								rs.getInt(4), rs.getTimestamp(6), allocTimestamp);
					else
						//User is unassigned and no alloc date
						token.initialise(decryptString(rs.getString(3)), rs.getString(1), rs.getInt(4),
								rs.getTimestamp(6));
				} else {
					token.initialiseForUser(username, decryptString(rs.getString(3)), 
						rs.getString(1), rs.getInt(4), 
						rs.getTimestamp(6), rs.getTimestamp(7));
				}
				tokens.add(token);
			}
			return tokens;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return null;
	}

	/**
	 * One entry per row; a null serial in column 2 means the user has no token and only the name
	 * is set.
	 */
	@Override
	public List<OathUser> getAllOathUsers()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_ALL_OATH_USERS);
			rs = stmt.executeQuery();
			List<OathUser> users = new ArrayList<OathUser>();
			while (rs.next())
			{
				OathUser ouser = new OathUserImpl();
				String serialId = rs.getString(2);
				if (serialId == null)
					ouser.initialise(rs.getString(1));
				else
					ouser.initialiseForToken(rs.getString(1), serialId, rs.getInt(3));
				users.add(ouser);
			}
			return users;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return null;
	}

	@Override
	public String getAttributeForUser(String username, String attrName) {
		// Null or empty arguments return null without a query. The user name is lower-cased
		// whatever isCaseSensitive says, and only the first row is used.
		if ((username == null) || "".equals(username) || (attrName == null) || "".equals(attrName))
			return null;
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_ATTRIBUTE_VALUE_GIVEN_USER_NAME_AND_ATTRIBUTE_ID);
				stat.setString(1, username.toLowerCase());
				stat.setString(2, attrName);
				rs = stat.executeQuery();
				if (rs.next())
					return rs.getString(1);
			} finally {
				tidy(rs, stat, conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}

	/**
	 * Finds which attribute holds this value. When several users match, the lowest user ID wins
	 * because the map is a TreeMap, and among that user's attribute names the alphabetically first
	 * is returned. Null when nothing matches.
	 */
	@Override
	public String getAttributeNameByAttributeValue(String value) {
		Map<Integer,Set<String>> userAttrs = getAttributeNamesByAttributeValue(value);
		if ((userAttrs == null) || (userAttrs.size() == 0)) {
			logger.warn("LOG_NO_USER_WITH_ANY_ATTRIBUTE", value);
			return null;
		}
		if (userAttrs.size() > 1) {
			logger.warn("LOG_MULTIPLE_USERS_WITH_ATTRIBUTES", value);
		}
		Set<String> attrNames = userAttrs.values().iterator().next();
		if ((attrNames == null) || (attrNames.size() == 0)) {
			logger.warn("LOG_NO_USER_WITH_ANY_ATTRIBUTE", value);
			return null;
		}
		return attrNames.iterator().next();
	}
	
	/**
	 * Maps each user ID to the set of attribute names whose value equals the lower-cased value.
	 * Null for empty input or on error.
	 */
	private Map<Integer,Set<String>> getAttributeNamesByAttributeValue(String value){
		if ((value == null) || "".equals(value))
			return null;
		Map<Integer,Set<String>> userAttrs;
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				userAttrs = new TreeMap<Integer,Set<String>>();
				stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERID_AND_ATTRIBUTE_ID_GIVEN_ATTRIBUTE_VALUE);
				stat.setString(1, value.toLowerCase());
				rs = stat.executeQuery();
				while (rs.next()) {
					Integer userid = rs.getInt(1);
					String attrid = rs.getString(2);
					if (userAttrs.containsKey(userid)) {
						Set<String> names = userAttrs.get(userid);
						names.add(attrid);
					} else {
						Set<String> names = new TreeSet<String>();
						names.add(attrid);
						userAttrs.put(userid, names);
					}
				}
			} finally {
				tidy(rs, stat, conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			return null;
		}
		return userAttrs;
	}

	/**
	 * Opens a new DriverManager connection rather than a pooled one; an empty connection user name
	 * selects the URL-only form. setConnectionParameters must run first, since a null user name
	 * would throw here.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		if (connectionUsername.length() > 0)
			return DriverManager.getConnection(url, connectionUsername, password);
		return DriverManager.getConnection(url);
	}

	@Override
	public int getDeletedUserCount() {
		// Users with the DELETED flag set; -1 on error.
		return getUserCountByPolicyFlag(PolicyFlag.DELETED);
	}

	@Override
	public Set<String> getDeletedUsers(int serverID) {
		return getUsersByPolicyFlag(serverID, PolicyFlag.DELETED);
	}

	@Override
	public int getDisabledUserCount() {
		return getUserCountByPolicyFlag(PolicyFlag.DISABLED);
	}
	
	@Override
	public Set<String> getDisabledUsers(int serverID)
	{
		return getUsersByPolicyFlag(serverID, PolicyFlag.DISABLED);
	}

	@Override
	public Set<String> getDualChannelUsers(int serverID)
	{
		return getUsersWithRight(UserRight.DUAL, serverID);
	}

	/**
	 * Binds both change activities: the one asked for and its counterpart, where CHANGE_PIN pairs
	 * with PIN_RESET and every other type pairs with CHANGE_PIN. The result keeps the query's
	 * order and is null on error.
	 */
	@Override
	public Set<String> getExpiredUsers(java.sql.Date expiryDate, Activity changeType)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				Activity otherChangeType = (changeType == Activity.CHANGE_PIN) ? Activity.PIN_RESET : Activity.CHANGE_PIN;
				final String sql = PINsafeSQL.SQL_SELECT_EXPIRED_USERS;
				stat = conn.prepareStatement(sql);
				java.sql.Date t = new java.sql.Date(expiryDate.getTime());
				stat.setInt(1, changeType.getCode());
				stat.setInt(2, otherChangeType.getCode());
				stat.setDate(3, t);
				final Set<String> users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while (rs.next())
					users.add(rs.getString(1));
				return users;
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}

	protected String getFieldAsLowerCase(String fieldname)
	{
		// Case-insensitive attribute searches wrap the column in this; being protected, a subclass
		// can supply another form.
		return "LOWER(" + fieldname +")";
	}

	/**
	 * Returns the user name and fingerprint of the first matching row as a pair, or null when
	 * there is none or on error.
	 */
	@Override
	public StringTuple getFingerprintGivenUnique(String unique)
	{
		StringTuple result = null;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_NAME_AND_FINGERPRINT_GIVEN_UNIQUE);
				stat.setString(1, unique);
				rs = stat.executeQuery();
				if (rs.next())
					result = new StringTuple(rs.getString(1),
							rs.getString(2));
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return result;
	}

	@Override
	public Set<String> getHelpdeskUsers(int serverID)
	{
		return getUsersWithRight(UserRight.HELPDESK, serverID);
	}

	/**
	 * Builds the list while reading rows that must come grouped by user name. A user is kept only
	 * while none of its rows has a timestamp after since, and the activity times of its older rows
	 * are collected. With t1 < since < t2, a user with rows at t1 and t2 is dropped, and one with
	 * only t1 stays with one timestamp. A server ID of 0 or below queries every server.
	 */
	@Override
	public List<UserIdleActivity> getIdleUsers(int serverId, Timestamp since)
	{
		List<UserIdleActivity> users = new ArrayList<UserIdleActivity>();
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement((serverId > 0) 
						? PINsafeSQL.SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS_GIVEN_SERVER_ID
								: PINsafeSQL.SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS);
				stat.setShort(1, (short) Activity.ACCOUNT_CREATED.getCode());
				if (serverId > 0)
					stat.setInt(2, serverId);
				rs = stat.executeQuery();
				UserIdleActivity u = null;
				String n = null;
				while (rs.next())
				{
					// A new name starts a new entry; the previous entry is the last in the list,
					// so a non-idle one is removed by index.
					if (!rs.getString(1).equals(n))
					{
						if ((u != null) && !u.idle)
							users.remove(users.size() - 1);
						users.add(u = new UserIdleActivity(n = rs.getString(1)));
					}
					Timestamp t;
					// A null timestamp in column 3 throws here, ending the scan through the catch
					// with the list built so far.
					if ((t = rs.getTimestamp(3)).after(since))
						u.idle = false;
					else
						u.timestamps.put(Activity.getActivity(rs.getShort(2)), t);
				}
				// The last user has no following name to trigger the check, so it is done once
				// more after the loop.
				if ((u != null) && !u.idle)
					users.remove(users.size() - 1);
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return users;
	}

	@Override
	public int getInactiveUserCount()
	{
		return getUserCountByPolicyFlag(PolicyFlag.INACTIVE);
	}

	public Set<String> getInactiveUsers(int serverID)
	{
		return getUsersByPolicyFlag(serverID, PolicyFlag.INACTIVE);
	}

	/**
	 * Counts changes of the user ID in column 1, so rows must come grouped by ID: IDs 5, 5, 7
	 * count as 2. With a positive logintries the variant taking that limit as parameter 3 is used,
	 * otherwise only the LOCKED flag is bound. -1 on error.
	 */
	@Override
	public int getLockedUserCount()
	{
		int count = 0;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				long maxLockCount = policyGroup.getLong("logintries");
				stat = conn.prepareStatement((maxLockCount > 0) ? PINsafeSQL.SQL_COUNT_LOCKED_USERS_HONOURING_MAX_LOGINS :
					PINsafeSQL.SQL_COUNT_LOCKED_USERS_IGNORING_MAX_LOGINS);
				stat.setShort(1, (short) PolicyFlag.LOCKED.getCode());
				stat.setBoolean(2, true);
				if (maxLockCount > 0)
					stat.setShort(3, (short) maxLockCount);
				rs = stat.executeQuery();
				int last = -1;
				while (rs.next())
				{
					int curr = rs.getInt(1);
					if (curr != last)
					{
						count++;
						last = curr;
					}
				}
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			count = -1;
		}
		return count;
	}

	@Override
	public Set<String> getLockedUsers(int serverID)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				long maxLockCount = policyGroup.getLong("logintries");
				String s;
				// Four query variants: with or without the login-try limit, each with or without a
				// server filter.
				if (maxLockCount > 0)
					s = serverID > 0 ? PINsafeSQL.SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS_GIVEN_SERVER_ID :
						PINsafeSQL.SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS;
				else
					s = serverID > 0 ? PINsafeSQL.SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS_GIVEN_SERVER_ID :
						PINsafeSQL.SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS;
				stat = conn.prepareStatement(s);
				stat.setShort(1, (short) PolicyFlag.LOCKED.getCode());
				stat.setBoolean(2, true);
				// Parameter numbers shift with the optional parts: with logintries 3 and server 2,
				// parameter 3 is 3 and parameter 4 is 2; with logintries 0 the server ID becomes
				// parameter 3.
				int parmNo = 3;
				if (maxLockCount > 0)
					stat.setShort(parmNo++, (short) maxLockCount);
				if (serverID > 0)
					stat.setInt(parmNo, serverID);
				final Set<String> users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while (rs.next())
					users.add(rs.getString(1));
				return users;
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public Set<String> getMarkedUsers(int serverID) {
		// Runs the same query as getDeletedUsers, selecting users with the DELETED flag.
		return getUsersByPolicyFlag(serverID, PolicyFlag.DELETED);
	}

	@Override
	public List<String> getNotAssignedOathTokens()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_ALL_NOT_ASSIGNED_OATH_TOKENS);
			rs = stmt.executeQuery();
			List<String> serialids = new ArrayList<String>();
			while (rs.next())
			{
				serialids.add(rs.getString(1));
			}
			return serialids;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return null;
	}

	@Override
	public List<String> getNotAssignedOathUsers()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_ALL_NOT_ASSIGNED_OATH_USERS);
			rs = stmt.executeQuery();
			List<String> usernames = new ArrayList<String>();
			while (rs.next())
			{
				usernames.add(rs.getString(1));
			}
			return usernames;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return null;
	}

	/**
	 * Returns 0 both for an empty table and on SQL error.
	 */
	@Override
	public int getOathTokenCount()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_OATH_TOKEN_COUNT);
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getInt(1);
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return 0;
	}

	@Override
	public OathToken getOathTokenForSerialId(String serialId)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_OATH_TOKEN_FROM_SERIAL);
			stmt.setString(1, serialId);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			OathToken token = getTokenFromResultSet(rs);
			// The user name comes from column 2 and is null for an unassigned token; column 7 is
			// read through getSafeTimestamp.
			token.initialiseForUser(rs.getString(2), decryptString(rs.getString(3)), rs.getString(1), rs.getInt(4), rs.getTimestamp(6), getSafeTimestamp(rs, 7));
			return token;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return null;
	}

	@Override
	public OathToken getOathTokenForUser(String userName)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_SELECT_OATH_TOKEN_FOR_USER_NAME);
			stmt.setString(1, userName);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			OathToken token = getTokenFromResultSet(rs);
			// Uses the name passed in rather than a stored one.
			token.initialiseForUser(userName, decryptString(rs.getString(3)), rs.getString(1), rs.getInt(4), rs.getTimestamp(6), rs.getTimestamp(7));
			return token;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stmt, conn);
		}
		return null;
	}

	@Override
	public Set<String> getPendingUsers(java.sql.Date warnDate, java.sql.Date expiryDate)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				final String sql = PINsafeSQL.SQL_SELECT_USERS_PENDING_EXPIRY;
				stat = conn.prepareStatement(sql);
				java.sql.Date t1 = new java.sql.Date(expiryDate.getTime());
				java.sql.Date t2 = new java.sql.Date(warnDate.getTime());
				// The expiry date binds as parameter 1 and the warning date as parameter 2, the
				// reverse of the argument order.
				stat.setDate(1, t1);
				stat.setDate(2, t2);
				final Set<String> users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while (rs.next())
					users.add(rs.getString(1));
				return users;
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}

	@Override
	public Set<String> getPinlessUsers(int serverID)
	{
		return getUsersWithRight(UserRight.PINLESS, serverID);
	}

	/**
	 * -1 when the name is unknown or on error.
	 */
	@Override
	public int getServerID(String serverName)
	{
		int serverID = -1;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			try
			{
				serverID = getServerID(serverName, conn);
			}
			finally {
				tidy(conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		return serverID;
	}
	
	/**
	 * Leaves the connection open for the caller; -1 when no row matches or on error.
	 */
	protected int getServerID(String serverName, Connection conn)
	{
		int serverID = -1;
		try {
			PreparedStatement s = null;
			ResultSet r = null;
			try {
				s = conn.prepareStatement(PINsafeSQL.SQL_SELECT_SERVER_ID_GIVEN_SERVER_NAME);
				s.setString(1, serverName);
				r = s.executeQuery();
				if (r.next())
				{
					serverID = r.getInt(1);
				}
			} finally {
				tidy(r, s);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		return serverID;
	}
	
	@Override
	public String getServerName(int serverId)
	{
		String serverName = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPoolManager.getInstance().getConnection();
			serverName = getServerName(serverId, conn);
		}
		catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(conn);
		}
		return serverName;
	}
	
	/**
	 * Throws SQL errors to the caller, unlike the ID lookup; null when no server has this ID.
	 */
	protected String getServerName(int serverId, Connection conn) throws SQLException
	{
		String serverName = null;
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			s = conn.prepareStatement(PINsafeSQL.SQL_SELECT_SERVER_NAME_GIVEN_SERVER_ID);
			s.setInt(1, serverId);
			r = s.executeQuery();
			if (r.next())
			{
				serverName = r.getString(1);
			}
		} 
		finally
		{
			tidy(r, s);
		}
		return serverName;
	}
		
	@Override
	public Map<String, Integer> getServers()
	{
		return getServers(null);
	}

	/**
	 * Maps server name to ID, so a repeated name keeps the last ID read. A caller-supplied
	 * connection is left open. Errors are logged and give a partly filled or empty map rather than
	 * null.
	 */
	private Map<String, Integer> getServers(Connection conn)
	{
		Map<String, Integer> servers =  
			new HashMap<String, Integer>();
		try
		{
			Connection c = (conn == null) ? ConnectionPoolManager.getInstance().getConnection() : conn;
			PreparedStatement s = null;
			ResultSet r = null;
			try
			{
				s = c.prepareStatement(PINsafeSQL.SQL_SELECT_SERVER_ID_AND_SERVER_NAME);
				r = s.executeQuery();
				while (r.next()) 
				{
					servers.put(r.getString(2), r.getInt(1));
				}
			} finally
			{
				if (conn == null)
					tidy(r, s, c);
				else
					tidy(r, s);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return servers;
	}
	
	@Override
	public Set<String> getSingleChannelUsers(int serverID)
	{
		return getUsersWithRight(UserRight.SINGLE, serverID);
	}
	
	/**
	 * Only picks the class from column 5; a null type or one without OathConfig.TOTP gives a
	 * HotpToken, which the caller must still initialise.
	 */
	private OathToken getTokenFromResultSet(ResultSet rs) throws SQLException
	{
		String tokenType = rs.getString(5);
		OathToken token;
		if (tokenType != null && tokenType.contains(OathConfig.TOTP))
		{
			token = new TotpToken(ConfigXmlOathManager.getInstance());
		}
		else {
			token= new HotpToken(ConfigXmlOathManager.getInstance());
		}
		return token;
	}

	@Override
	public Set<String> getTokenUsers(int serverID)
	{
		// Users holding the SWIVLET right.
		return getUsersWithRight(UserRight.SWIVLET, serverID);
	}

	@Override
	public int getTotalUserCount()
	{
		// A server ID of 0 applies no server filter.
		return getUserCount(0);
	}

	@Override
	public Map<String, Integer> getUsedServers()
	{
		return getServers();
		
	}

	/**
	 * Factory hooks so a subclass can supply its own user class; ownConn tells the user object
	 * whether this class took the connection from the pool for it.
	 */
	protected PINsafeUser getUser(Connection conn, int id, String username, int serverID, String serverName, boolean ownConn)
	{
		return new PINsafeUserImpl(conn, id, username, serverID, serverName, ownConn);
	}
	
	protected PINsafeUser getUser(Connection conn, int id, String username, int serverID, String serverName, Timestamp date, boolean ownConn)
	{
		return new PINsafeUserImpl(conn, id, username, serverID, serverName, date, ownConn);
	}
	
	/**
	 * Matches the name exactly or lower-cased as isCaseSensitive says, and binds the
	 * ACCOUNT_CREATED code so the query can return the creation time in column 3. On a match the
	 * stored spelling of the name is used, the connection is switched to manual commit at the
	 * configured isolation and handed to the user object instead of being returned. No match
	 * returns the connection and null.
	 */
	@Override
	public PINsafeUser getUser(String username)
	{
		if (username == null)
			return null;
		PINsafeUser userData = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				if (isCaseSensitive())
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_DETAILS_HONOURING_CASE);
					stat.setString(1, username);
				}
				else
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_DETAILS_IGNORING_CASE);
					stat.setString(1, username.toLowerCase());
				}
				stat.setShort(2, (short) Activity.ACCOUNT_CREATED.getCode());
				rs = stat.executeQuery();
				if (rs.next())
				{
					int id = rs.getInt(1);
					username = rs.getString(2);
					Timestamp t = rs.getTimestamp(3);
					int serverID = rs.getInt(4);
					String serverName = rs.getString(5);
					rs.close();
					conn.setAutoCommit(false);
					// apply the configured isolation level.
					conn.setTransactionIsolation(isolation);
					userData = getUser(conn, id, username, serverID, serverName, t, true);
				}
				else
				{
					ConnectionPoolManager.getInstance().returnConnection(conn);
					conn = null;
				}
			}
			finally
			{
				tidy(rs, stat);
			}
		}
		catch (Exception se) {
			// On any failure the connection goes back to the pool and null is returned.
			if (conn != null) {
				try {
					ConnectionPoolManager.getInstance().returnConnection(conn);
				} catch (Exception e) {
					logger.error("RETURNING_POOLED_CONNECTION", e);
				}
			}
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			userData = null;
		}
		return userData;
	}

	@Override
	public PINsafeUser getUser(String username, int serverId) 
	{
		// A server ID of 0 searches every server through getUser(String).
		if (serverId == 0)
			return getUser(username);

		PINsafeUser userData = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				if (isCaseSensitive())
				{
					
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_DETAILS_FOR_SERVER_HONOURING_CASE);
					stat.setString(1, username);
				}
				else
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_DETAILS_FOR_SERVER_IGNORING_CASE);
					stat.setString(1, username.toLowerCase());
				}
				// The server ID is parameter 2 here, which moves the activity code to parameter 3.
				stat.setInt(2, serverId);
				stat.setShort(3, (short) Activity.ACCOUNT_CREATED.getCode());
				rs = stat.executeQuery();
				if (rs.next())
				{
					int id = rs.getInt(1);
					username = rs.getString(2);
					Timestamp t = rs.getTimestamp(3);
					int serverID = rs.getInt(4);
					String serverName = rs.getString(5);
					rs.close();
					conn.setAutoCommit(false);
					// apply the configured isolation level.
					conn.setTransactionIsolation(isolation);
					userData = getUser(conn, id, username, serverID, serverName, t, true);
				}
				else
				{
					ConnectionPoolManager.getInstance().returnConnection(conn);
					conn = null;
				}
			}
			finally
			{
				tidy(rs, stat);
			}
		}
		catch (Exception se) {
			if (conn != null) {
				try {
					ConnectionPoolManager.getInstance().returnConnection(conn);
				} catch (Exception e) {
					logger.error("RETURNING_POOLED_CONNECTION", e);
				}
			}
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			userData = null;
		}
		return userData;
	}

	/**
	 * Reads up to count entries from the audit table and, only when that yields none, from the
	 * activity table instead, so the two are never mixed. Errors are logged and whatever was
	 * collected is returned.
	 */
	@Override
	public List<ActivityDetails> getUserActivity(int userId, Activity type, int count)
	{
		ArrayList<ActivityDetails> details = new ArrayList<ActivityDetails>();
		Connection c = null;
		try
		{
			c = ConnectionPoolManager.getInstance().getConnection();
			int idx = getUserAuditDetails(details, c, userId, type, count);
			if (idx == 0)
				getUserActivityDetails(details, c, userId, type, count);
		}
		catch (Exception e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(c);
		}
		return details;
	}

	/**
	 * countParam is false, so the row limit is applied by the read loop in getUserHistoryDetails
	 * rather than in SQL.
	 */
	protected int getUserActivityDetails(List<ActivityDetails> details, Connection c, int userId, Activity type, int count)
	{
		return getUserHistoryDetails(details, c, PINsafeSQL.SQL_SELECT_ACTIVITY_BY_USER_AND_TYPE, userId, type, count, false);
	}
	
	/**
	 * Adds one selected column and one join per attribute name, each passed with its position idx,
	 * before the shared conditions and ordering from getUserListSql. Both loops run over the array
	 * in the same order so each column matches its join.
	 */
	protected String getUserAndAttributesListSql(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, int maxLoginTries, String[] attrNames, 
		Collection<String> bannedGroups, SQLParamList params)
	{
		StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
		for (int idx = 0; idx < attrNames.length; idx++)
			PINsafeSQL.addAttributeToFieldList(qry, idx, attrNames[idx]);
		qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);
		for (int idx = 0; idx < attrNames.length; idx++)
			PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
		getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return qry.toString();
	}

	/**
	 * Same construction as the attribute list, with one column and one join per group name.
	 */
	protected String getUserAndGroupsListSql(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, int maxLoginTries, String[] groups, 
			Collection<String> bannedGroups, SQLParamList params)
	{
		StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
		for (int idx = 0; idx < groups.length; idx++)
			PINsafeSQL.addGroupToFieldList(qry, idx, groups[idx]);
		qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);
		for (int idx = 0; idx < groups.length; idx++)
			PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
		getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return qry.toString();
	}

	/**
	 * Rights list without extra columns; only the shared conditions are appended.
	 */
	protected String getUserAndRightsListSql(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, int maxLoginTries, 
			Collection<String> bannedGroups, SQLParamList params)
	{
		StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS);
		getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return qry.toString();
	}

	/**
	 * Group columns come before attribute columns, and the joins follow in the same order.
	 */
	protected String getUserAndTransportsListSql(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, int maxLoginTries, 
			String[] groups, String[] attrNames, Collection<String> bannedGroups, SQLParamList params)
	{
		StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_NAMES_AND_RIGHTS_LIST);
		for (int idx = 0; idx < groups.length; idx++)
			PINsafeSQL.addGroupToFieldList(qry, idx, groups[idx]);
		for (int idx = 0; idx < attrNames.length; idx++)
			PINsafeSQL.addAttributeToFieldList(qry, idx, attrNames[idx]);
		qry.append(PINsafeSQL._SQL_JOIN_USER_NAMES_AND_RIGHTS);
		for (int idx = 0; idx < groups.length; idx++)
			PINsafeSQL.addGroupJoin(qry, idx, groups[idx]);
		for (int idx = 0; idx < attrNames.length; idx++)
			PINsafeSQL.addAttributeJoin(qry, idx, attrNames[idx]);
		getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return qry.toString();
	}

	/**
	 * Repository details use their own select with the shared conditions appended.
	 */
	private String getUserRepositoryDetailsSql(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, int maxLoginTries, 
			Collection<String> bannedGroups, SQLParamList params)
	{
		StringBuilder qry = new StringBuilder(PINsafeSQL._SQL_SELECT_USER_REPOSITORY_DETAILS);
		getUserListSql(qry, serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return qry.toString();
	}
	
	/**
	 * Reads the audit table with the row limit applied in Java, like the activity variant.
	 */
	protected int getUserAuditDetails(List<ActivityDetails> details, Connection c, int userId, Activity type, int count)
	{
		return getUserHistoryDetails(details, c, PINsafeSQL.SQL_SELECT_AUDIT_BY_USER_AND_TYPE, userId, type, count, false);
	}

	/**
	 * A null connection means borrow one from the pool and return it; a supplied one is left open.
	 * The loop keeps the last row's count, which is 0 when there are no rows or on error.
	 */
	private int getUserCount(Connection c, int serverID)
	{
		int count = 0;
		try
		{
			Connection conn = (c == null) ? ConnectionPoolManager.getInstance().getConnection()
					: c;
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement((serverID > 0) ? PINsafeSQL.SQL_COUNT_USERS_GIVEN_SERVER_ID
						: PINsafeSQL.SQL_COUNT_USERS);
				if (serverID > 0)
					stat.setInt(1, serverID);
				rs = stat.executeQuery();
				while (rs.next())
				{
					count = rs.getInt(1);
				}
			}
			finally
			{
				if (c == null)
					tidy(rs, stat, conn);
				else
					tidy(rs, stat);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return count;
	}

	@Override
	public int getUserCount(int serverID)
	{
		return getUserCount(null, serverID);
	}

	/**
	 * Counts users whose given flag is set true, binding the flag's code as parameter 1 whichever
	 * flag is asked for. -1 on error.
	 */
	private int getUserCountByPolicyFlag(PolicyFlag type)
	{
		int count = 0;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_COUNT_DISABLED_USERS);
				stat.setShort(1, (short) type.getCode());
				stat.setBoolean(2, true);
				rs = stat.executeQuery();
				if (rs.next())
					count = rs.getInt(1);
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			count = -1;
		}
		return count;
	}

	/**
	 * Reads at most count rows into details and returns how many were added, leaving the caller's
	 * connection open. When countParam is true the SQL also takes count as parameter 3. SQL errors
	 * are logged and return 0, which getUserActivity treats like an empty result.
	 */
	protected int getUserHistoryDetails(List<ActivityDetails> details, Connection c, String sql, int userId, Activity type, int count, boolean countParam)
	{
		PreparedStatement s = null;
		ResultSet rs = null;
		try
		{
			s = prepareUserHistoryDetails(c, sql, userId, type, count, countParam);
			rs = s.executeQuery();
			int idx = 0;
			while ((idx < count) && rs.next())
			{
				ActivityDetails det = new ActivityDetails(rs);
				details.add(det);
				idx++;
			}
			return idx;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, s);
		}
		return 0;
	}

	/**
	 * -1 when no user matches or on error; exact or lower-cased matching follows isCaseSensitive.
	 */
	@Override
	public int getUserId(String username)
	{
		int result = -1;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				if (isCaseSensitive())
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_ID_HONOURING_CASE_GIVEN_USER_NAME);
					stat.setString(1, username);
				}
				else
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_ID_IGNORING_CASE_GIVEN_USER_NAME);
					stat.setString(1, username.toLowerCase());
				}
				rs = stat.executeQuery();
				if (rs.next())
				{
					result = rs.getInt(1);
				}
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return result;
	}

	/**
	 * Treats the user name as an attribute value and returns the lowest user ID that holds it
	 * under at least one of the named attributes. With attrs {mail} and value v held by user 2
	 * under phone and user 4 under mail, user 2's set empties after retainAll and 4 is returned.
	 * -1 for empty input or no match.
	 */
	@Override
	public int getUserIdByAttributes(String username, Set<String> attrs) {
		if ((username == null) || "".equals(username) || (attrs == null) || (attrs.size() == 0))
			return -1;
		Map<Integer, Set<String>> userAttrs = getAttributeNamesByAttributeValue(username);
		if ((userAttrs == null) || (userAttrs.size() == 0))
			return -1;
		for (Map.Entry<Integer, Set<String>> entry: userAttrs.entrySet()) {
			Set<String> matchAttrs = entry.getValue();
			if ((matchAttrs != null) && (matchAttrs.size() > 0)) {
				matchAttrs.retainAll(attrs);
				if (matchAttrs.size() > 0)
					return entry.getKey().intValue();
			}
		}
		return -1;
	}

	/**
	 * Appends joins, conditions and ordering to qry and adds one bind value to params for every
	 * placeholder, in the same order. firstClause makes the first condition start with WHERE and
	 * the rest with AND. Server 3, group g and pattern ab% on user names with case-insensitive
	 * matching give WHERE server AND group AND lower-name LIKE, with params [3, g, ab%].
	 */
	protected void getUserListSql(StringBuilder qry, int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, int maxLoginTries, 
			Collection<String> bannedGroups, SQLParamList params)
	{
		boolean firstClause = true;
		// A search field other than the user name adds an attribute join aliased ATTS; the pattern
		// clause below then matches that attribute's value.
		if (!((searchField == null) || "".equals(searchField) || "username".equals(searchField)))
			PINsafeSQL.addAttributeJoin(qry, "ATTS", searchField);
		// The group table join is appended before any condition, since it must come ahead of the
		// WHERE keyword.
		if ((userGroup != null) && !"".equals(userGroup))
			qry.append(PINsafeSQL._SQL_USER_GROUP_AS_G);
		if (serverID > 0)
		{
			qry.append(firstClause ? " WHERE " : " AND ");
			firstClause = false;
			qry.append(PINsafeSQL._SQL_QRY_USERS_SERVER_ID);
			params.addInt(serverID);
		}
		if ((userGroup != null) && !"".equals(userGroup))
		{
			qry.append(firstClause ? " WHERE " : " AND ");
			firstClause = false;
			qry.append(PINsafeSQL._SQL_QRY_USERS_GROUP);
			params.addString(userGroup);
		}
		// The pattern is used as given, so callers supply any LIKE wildcards; for case-insensitive
		// stores the column and the pattern are both lower-cased.
		if ((pattern != null) && !"".equals(pattern))
		{
			if (!((searchField == null) || "".equals(searchField) || "username".equals(searchField)))
			{
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				if (isCaseSensitive())
				{
					qry.append("ATTS." + ATTRIBUTE_VALUE);
					qry.append(" LIKE ?");
					params.addString(pattern);
				}
				else
				{
					qry.append(getFieldAsLowerCase("ATTS." + ATTRIBUTE_VALUE));
					qry.append(" LIKE ?");
					params.addString(pattern.toLowerCase());
				}
			}
			else
			{
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				if (isCaseSensitive())
				{
					qry.append(PINsafeSQL._SQL_QRY_USER_NAME_LIKE);
					params.addString(pattern);
				}
				else
				{
					qry.append(PINsafeSQL._SQL_QRY_LOW_USER_NAME_LIKE);
					params.addString(pattern.toLowerCase());
				}
			}
		}
		switch (filter)
		{
			case active :
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				qry.append("(");
				qry.append(PINsafeSQL._SQL_QRY_USER_ACTIVE);
				// The lock-count check takes maxLoginTries as its own parameter and is added only
				// when a limit is configured.
				if (maxLoginTries > 0)
				{
					qry.append(" AND ");
					qry.append(PINsafeSQL._SQL_QRY_LOCK_COUNT_OK);
					params.addInt(maxLoginTries);
				}
				qry.append(")");
				break;
			case locked :
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				qry.append("(");
				// With a limit, a user counts as locked either by flag or by lock count; the
				// parentheses keep the OR apart from the surrounding AND conditions.
				if (maxLoginTries > 0)
				{
					qry.append(PINsafeSQL._SQL_QRY_LOCKED_FLAG_SET);
					qry.append(" OR ");
					qry.append(PINsafeSQL._SQL_QRY_LOCK_COUNT_FAIL);
					params.addInt(maxLoginTries);
				}
				else
				{
					qry.append(PINsafeSQL._SQL_QRY_LOCKED_FLAG_SET);
				}
				qry.append(")");
				break;
			case disabled :
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				qry.append(PINsafeSQL._SQL_QRY_DISABLED_FLAG_SET);
				break;
			case deleted :
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				qry.append(PINsafeSQL._SQL_QRY_DELETED_FLAG_SET);
				break;
			case inactive :
				qry.append(firstClause ? " WHERE " : " AND ");
				firstClause = false;
				qry.append(PINsafeSQL._SQL_QRY_INACTIVE_FLAG_SET);
				break;
			// Any other filter adds no condition.
			default :
				break;
		}
		// The same test is applied in userNotInBannedGroupsSql, so WHERE or AND is added here only
		// when that method will append a condition.
		if (bannedGroups != null && bannedGroups.size() > 0)
		{
			qry.append(firstClause ? " WHERE " : " AND ");
			firstClause = false;
			userNotInBannedGroupsSql(qry, bannedGroups);
		}
		// Ordering by the lower-case name keeps each user's rows together, which the list builders
		// rely on when grouping.
		qry.append(PINsafeSQL._SQL_ORDER_BY_LOW_USER_NAME);
	}

	/**
	 * Null when no user has this ID or on error.
	 */
	@Override
	public String getUsername(int userid)
	{
		String result = null;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_NAME_GIVEN_USER_ID);
				stat.setInt(1, userid);
				rs = stat.executeQuery();
				if (rs.next())
				{
					result = rs.getString(1);
				}
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return result;
	}

	/**
	 * Returns a name only when exactly one user matches; none or several give null with a warning.
	 * Both the attribute name and the value are matched lower-cased.
	 */
	@Override
	public String getUsernameByAttribute(String attName, String attValue) {
		Set<String> names = getUsernamesByAttribute(attName, attValue);
		if (names == null)
			return null;
		int n = names.size();
		if (n == 1)
			return names.iterator().next();
		if (n == 0) {
			logger.warn("LOG_NO_USER_WITH_ATTRIBUTE", attName, attValue);
		} else {
			logger.warn("LOG_MULTIPLE_USERS_WITH_ATTRIBUTE", attName, attValue);
		}
		return null;
	}

	/**
	 * Same rule as the attribute lookup: exactly one user with this destination gives its name,
	 * none or several give null with a warning.
	 */
	@Override
	public String getUsernameByDest(String dest)
	{
		Set<String> users = getUsernamesByDestination(dest);
		if (users == null)
			return null;
		int n = users.size();
		if (n == 1) {
			return users.iterator().next(); 
		} else if (n == 0) {
			logger.warn("LOG_NO_USER_FOR_DEST", dest);
		} else {
			logger.warn("LOG_MUTLIPLE_USER_FOR_DEST", dest);
		}
		return null;
	}

	private Set<String> getUsernamesByAttribute(String attName, String attValue) {
		if ((attName == null) || (attValue == null) || "".equals(attName) || "".equals(attValue))
			return null;
		Set<String> usernames;
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				usernames = new HashSet<String>();
				stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERNAME_GIVEN_ATTRIBUTE_ID_AND_ATTRIBUTE_VALUE);
				stat.setString(1, attName.toLowerCase());
				stat.setString(2, attValue.toLowerCase());
				rs = stat.executeQuery();
				while (rs.next())
				{
					usernames.add(rs.getString(1));
				}
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			usernames = null;
		}
		return usernames;
	}

	private Set<String> getUsernamesByDestination(String dest) {
		Set<String> users;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				users = new HashSet<String>();
				stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USERNAME_BY_DEST);
				stat.setString(1, dest);
				rs = stat.executeQuery();
				while (rs.next())
				{
					users.add(rs.getString(1));
				}
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			users = null;
		}
		return users;
	}

	/**
	 * Integer.MAX_VALUE as limit returns every user.
	 */
	@Override
	public Set<String> getUsers(int serverID)
	{
		return getUsers(serverID, 0, Integer.MAX_VALUE);
	}
	
	@Override
	public Set<String> getUsers(int serverID, int offset, int limit)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement((serverID > 0) ? PINsafeSQL.SQL_SELECT_USER_NAME_GIVEN_SERVER_ID
						: PINsafeSQL.SQL_SELECT_USERS);
				if (serverID > 0)
					stat.setInt(1, serverID);
				rs = stat.executeQuery();
				final Set<String> users = new LinkedHashSet<String>();
				// Skips offset rows in Java before collecting; the while test calls rs.next()
				// before checking the size, so one row past the limit is read but not added.
				for (int i = 0; i < offset && rs.next(); i++)
					;
				while (rs.next() && users.size() < limit)
				{
					users.add(rs.getString(1));
				}
				return users;
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}

	@Override
	public Set<String> getUsers(int serverID, String pattern) {
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				if (serverID > 0)
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_NAME_GIVEN_PATTERN_AND_SERVER_ID);
				else
					stat = conn.prepareStatement(PINsafeSQL.SQL_SELECT_USER_NAME_GIVEN_PATTERN);
				// The pattern is lower-cased and wrapped in % on both sides, so Ab binds as %ab%
				// and matches anywhere in the name; wildcards inside the pattern stay active.
				stat.setString(1, "%" + pattern.toLowerCase() + "%");
				if (serverID > 0)
					stat.setInt(2, serverID);
				final Set<String> users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while (rs.next())
				{
					users.add(rs.getString(1));
				}
				return users;
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndAttributes(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, 
			UserFilter filter, String[] attrNames, Collection<String> bannedGroups)
	{
		// logintries is read on each call and passed both to the SQL builder, which may add a
		// lock-count parameter, and to each UserProfile.
		int maxLoginTries = ConfigurationStore.getSection("policy").getGroup("general").getLong("logintries").intValue();
		SQLParamList params = new SQLParamList();
		String qry = getUserAndAttributesListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, attrNames, bannedGroups, params);
		// params is filled by the builder and consumed here, so the query and its list must come
		// from the same builder call.
		return getUsersWithQuery(qry, params, offset, limit, UserProfile.View.attributes, maxLoginTries);
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndGroups(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, String[] groups, 
			Collection<String> bannedGroups)
	{
		int maxLoginTries = ConfigurationStore.getSection("policy").getGroup("general").getLong("logintries").intValue();
		SQLParamList params = new SQLParamList();
		String qry = getUserAndGroupsListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, groups, bannedGroups, params);
		return getUsersWithQuery(qry, params, offset, limit, UserProfile.View.groups, maxLoginTries);
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndTransports(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter, 
			String[] groups, String[] attrNames, Collection<String> bannedGroups) 
	{
		int maxLoginTries = ConfigurationStore.getSection("policy").getGroup("general").getLong("logintries").intValue();
		SQLParamList params = new SQLParamList();
		String qry = getUserAndTransportsListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, groups, attrNames, bannedGroups, params);
		// The transport view combines the group and attribute columns in one query.
		return getUsersWithQuery(qry, params, offset, limit, UserProfile.View.transport, maxLoginTries);
	}
	
	@Override
	public SortedMap<String, UserProfile> getUsersAndRights(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter,
			Collection<String> bannedGroups) 
	{
		int maxLoginTries = ConfigurationStore.getSection("policy").getGroup("general").getLong("logintries").intValue();
		SQLParamList params = new SQLParamList();
		String qry = getUserAndRightsListSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return getUsersWithQuery(qry, params, offset, limit, UserProfile.View.rights, maxLoginTries);
	}
	
	@Override
	public SortedMap<String, UserProfile> getUserRepositoryDetails(int serverID, String userGroup, int offset, int limit, String searchField, String pattern, UserFilter filter,
			Collection<String> bannedGroups)
	{
		int maxLoginTries = ConfigurationStore.getSection("policy").getGroup("general").getLong("logintries").intValue();
		SQLParamList params = new SQLParamList();
		String qry = getUserRepositoryDetailsSql(serverID, userGroup, offset, limit, searchField, pattern, filter, maxLoginTries, bannedGroups, params);
		return getUsersWithQuery(qry, params, offset, limit, UserProfile.View.repository, maxLoginTries);
	}
	
	/**
	 * Names of users with the given flag set true, in query order; the server ID is parameter 3
	 * only when positive. Null on error.
	 */
	private Set<String> getUsersByPolicyFlag(int serverID, PolicyFlag type)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				String sql = serverID > 0 ? PINsafeSQL.SQL_SELECT_DISABLED_USERS_GIVEN_SERVER_ID
						: PINsafeSQL.SQL_SELECT_DISABLED_USERS;
				stat = conn.prepareStatement(sql);
				stat.setShort(1, (short) type.getCode());
				stat.setBoolean(2, true);
				if (serverID > 0)
					stat.setInt(3, serverID);
				final Set<String> users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while (rs.next())
					users.add(rs.getString(1));
				return users;
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return null;
	}
	
	/**
	 * Prepares a scroll-insensitive, read-only statement so buildUserList can jump to the offset
	 * with absolute(). Each SQLParam binds at its list index plus one with its Types code. Null on
	 * error.
	 */
	private SortedMap<String, UserProfile> getUsersWithQuery(String qry, SQLParamList params, int offset, int limit, UserProfile.View view, int maxLoginTries)
	{
		SortedMap<String, UserProfile> users;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement(qry, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				for (int idx = 0; idx < params.size(); idx++)
					stat.setObject(idx + 1, params.getValue(idx), params.getType(idx));
				rs = stat.executeQuery();
				users = buildUserList(rs, offset, limit, view, maxLoginTries);
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			users = null;
		}
		return users;
	}


	/**
	 * The right's code is bound as the group ID, so a right is looked up as a membership. A server
	 * ID of 0 or below means every server; null on error.
	 */
	private Set<String> getUsersWithRight(UserRight right, int serverID)
	{
		Set<String> users;
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				users = new HashSet<String>();
				stat = conn.prepareStatement(serverID > 0 ? PINsafeSQL.SQL_SELECT_USER_NAME_GIVEN_GROUP_ID_AND_SERVER_ID
						: PINsafeSQL.SQL_SELECT_USER_NAME_GIVEN_GROUP_ID);
				stat.setInt(1, right.getCode());
				if (serverID > 0)
					stat.setInt(2, serverID);
				rs = stat.executeQuery();
				while (rs.next())
				{
					users.add(rs.getString(1));
				}
			}
			finally
			{
				tidy(rs, stat, conn);
			}
		}
		catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
			users = null;
		}
		return users;
	}
	
	/**
	 * Returns 0 when the version row is missing or the query fails, for example when the table
	 * does not exist, which open treats as no database.
	 */
	protected int getVersion(Statement s)
	{
		int v = 0;
		ResultSet r = null;
		try
		{
			r = s.executeQuery(PINsafeSQL.SQL_SELECT_VERSION);
			if ((r != null) && r.next())
			{
				v = r.getShort(1);
			}
		}
		catch (SQLException x)
		{
			logger.error("TRYING_TO_GET_DATABASE_VERSION", x);
		}
		finally
		{
			tidy(r);
		}
		return v;
	}
	
	/**
	 * Copies one table: each source row selected by exportSql is bound through importFields and
	 * executed on the target only when importFields returns true. Any failure becomes a
	 * DatabaseException, leaving the rows already copied in place.
	 */
	protected void importData(Connection source, Connection target, Table table, Map<Integer, Integer> userMap) throws DatabaseException
	{
		try
		{
			PreparedStatement ts = null;
			Statement ss = null;
			ResultSet sr = null;
			try
			{
				String importSql = table.importSql();
				ts = target.prepareStatement(importSql);
				ss = source.createStatement();
				String exportSql = table.exportSql();
				sr = ss.executeQuery(exportSql);
				while (sr.next()) 
				{
					if (table.importFields(ts, sr, userMap))
						ts.executeUpdate();
				}
			}
			finally
			{
				tidy(sr,ss);
				tidy(ts);
			}
		}
		catch (Exception x)
		{
			throw new DatabaseException(x);
		}
	}

	/**
	 * Copies another store into this one in stages: servers, then users, then the remaining
	 * tables. Without append the target's servers are deleted first, and its users, audit records
	 * and OATH tokens before the users are copied. Each source server is recreated with duplicates
	 * disallowed, so in append mode a server name already present throws and ends the import. The
	 * user map built from old and new IDs decides which dependent rows are copied.
	 */
	@Override
	public void importData(Database oldDb, boolean append) throws DatabaseException {
		try
		{
			Map<Integer, Integer> userMap = new HashMap<Integer, Integer>();
			Statement oldStat = null;
			ResultSet oldData = null;
			Statement newStat = null;
			Map<Integer, Integer> serverMap = new HashMap<Integer, Integer>();
			Connection newConn = getConnection();
			Connection oldConn = null;
			try
			{
				if (!append) {
					try {
						newStat = newConn.createStatement();
						newStat.execute(PINsafeSQL.SQL_DELETE_SERVERS);
					} finally {
						tidy(newStat);
					}
				}
				try
				{
					oldConn = oldDb.getConnection();
					oldStat = oldConn.createStatement();
					oldData = oldStat.executeQuery(PINsafeSQL.SQL_SELECT_SERVER_ID_AND_SERVER_NAME);
					while (oldData.next()) {
						int oldId = oldData.getInt(1);
						// serverMap translates each source server ID for the users read below.
						int newId = createServer(oldData.getString(2), newConn, false);
						serverMap.put(oldId, newId);
					}
				}
				finally
					{
					tidy(oldData, oldStat);
					if (oldConn != null) 
						oldConn.close();
				}
				
				if (!append)
				{
					try
					{
						newStat = newConn.createStatement();
						newStat.execute(PINsafeSQL.SQL_DELETE_USERS);
						newStat.execute(PINsafeSQL.SQL_DELETE_ALL_AUDIT_RECORDS);
						newStat.execute(PINsafeSQL.SQL_DELETE_ALL_OATH_TOKENS);
					}
					finally
					{
						tidy(newStat);
					}
				}
				try
				{
					oldConn = oldDb.getConnection();
					oldStat = oldConn.createStatement();
					oldData = oldStat.executeQuery(PINsafeSQL.SQL_SELECT_USERS_REPOS_NAME_USER_NAME_SERVER_ID_NAME_AND_CREATION_TIME);
					while (oldData.next())
					{
						PINsafeUser newUser = null;
						PINsafeUser oldUser = null;
						String username = oldData.getString(2);
						try
						{
							// Passing newConn makes addUser reuse it and not hand it to the user
							// object. A null result is logged with the existing-user message, and
							// that user has no entry in userMap, so most of its rows are skipped
							// later.
							newUser = addUser(oldData.getString(1), username, oldData.getTimestamp(5), serverMap.get(oldData.getInt(3)), newConn, oldData.getString(4));
							if (newUser == null)
								logger.warn("IMPORT_EXISTING_USER", username);
							else
							{
								// Credentials are read through the source store's own user object,
								// which the finally block closes.
								oldUser = oldDb.getUser(username);
								StringTuple t = oldUser.getCredentials();
								newUser.setCredentials(t.a(), t.b());
								userMap.put(oldUser.getID(), newUser.getID());
							}
						} 
						finally
						{
							if (oldUser != null)
								oldUser.close();
						}
					}
				
					// The connection used for the user inserts is closed and a fresh one opened
					// before the table copies.
					newConn.close();
					newConn = getConnection();
					importTables(oldConn, newConn, userMap);
				}
				finally
				{
					tidy(oldData, oldStat);
				}
			}
			finally
			{
				tidy(newConn);
				tidy(oldConn);
			}
		}
		catch (SQLException x)
		{
			throw new DatabaseException(x);
		}
	}

	/**
	 * Copies tables one at a time in this order; USERS comes last and updates counters on the user
	 * rows addUser created. A failure in any table stops the rest.
	 */
	protected void importTables(Connection oldConn, Connection newConn, Map<Integer, Integer> userMap) throws DatabaseException
	{
		importData(oldConn, newConn, Table.AUDIT, userMap);
		importData(oldConn, newConn, Table.ALERT, userMap);
		importData(oldConn, newConn, Table.MEMBERSHIP, userMap);
		importData(oldConn, newConn, Table.POLICY_FLAGS, userMap);
		importData(oldConn, newConn, Table.ACTIVITY, userMap);
		importData(oldConn, newConn, Table.TOKEN_STRINGS, userMap);
		importData(oldConn, newConn, Table.TRANS_STRINGS, userMap);
		importData(oldConn, newConn, Table.TRANSPORT, userMap);
		importData(oldConn, newConn, Table.USER_GROUP, userMap);
		importData(oldConn, newConn, Table.IDENTITY, userMap);
		importData(oldConn, newConn, Table.USER_ATTRS, userMap);
		importData(oldConn, newConn, Table.OATH_TOKENS, userMap);
		importData(oldConn, newConn, Table.USERS, userMap);
	}
	
	/**
	 * The name goes straight into the SQL text, so callers must pass it with single quotes already
	 * doubled, as createInitialRepositories does.
	 */
	protected void insertServer(Statement s, String xServerName) throws SQLException
	{
		s.execute("INSERT INTO " + SERVERS + " (" + SERVERS_SERVER_NAME + ") VALUES ('" + xServerName + "')");
	}
	
	/**
	 * Returns the generated user ID, or 0 when a name exceeds its column length, when the insert
	 * does not affect exactly one row, or when the driver returns no key. The lower-cased name is
	 * stored alongside for case-insensitive lookups.
	 */
	protected int insertUser(Connection c, String reposName, String username, int serverID) throws SQLException
	{
		int id = 0;
		if (reposName.length() > PINsafeSQL.LEN_USERS_REPOS_NAME)
		{
			logger.error("USER_REPOS_NAME_TOO_LONG", reposName);
			return id;
		}
		if (username.length() > PINsafeSQL.LEN_USERS_USER_NAME) {
			logger.error("USER_NAME_TOO_LONG", username);
			return id;
		}
		
		PreparedStatement s = null;
		ResultSet r = null;
		try
		{
			s = c.prepareStatement(
			PINsafeSQL.SQL_INSERT_USER, Statement.RETURN_GENERATED_KEYS);
			s.setString(1,  reposName);
			s.setString(2, username);
			s.setString(3, username.toLowerCase());
			s.setInt(4,  serverID);

			if (s.executeUpdate() == 1)
			{
				r = s.getGeneratedKeys();
				if (r.next()) id = r.getInt(1);
			}
		}
		finally
		{
			tidy(r, s);
		}
		return id;
	}
	
	@Override
	public void invalidateFingerprints() {
		// Errors are only logged.
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try {
				stat = conn.prepareStatement(PINsafeSQL.SQL_INVALIDATE_FINGERPRINTS);
				stat.execute();
			} finally {
				tidy(stat, conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
	}

	@Override
	public boolean isCaseSensitive() {
		// Read from the database configuration on every call, so a change takes effect on the next
		// lookup.
		return storeGroup.getBoolean("casesensitiveuser");

	}

	@Override
	public boolean isConfigured()
	{
		return true;
	}
	
	@Override
	public boolean isReadOnly()
	{
		return false;
	}


	@Override
	public void open() throws DatabaseException {
		// allowNew and canExist both true: an empty database is created and an existing one opened
		// or upgraded.
		openDatabase(true, true);
	}

	/**
	 * Chooses between creating, upgrading and checking the schema. With allowNew the VERSION table
	 * is checked first, so an empty database is not queried for a version; without it,
	 * getVersion's 0 on failure means no database and throws. A version of 0 creates every table;
	 * an older version is upgraded and stamped with the current one; a current version only gets
	 * OATH_TOKENS and PASSWORD_CACHE created if missing.
	 */
	protected void open(Statement s, boolean allowNew, boolean canExist) throws SQLException, DatabaseException
	{
		int version = 0;
		if (allowNew) {
			if (checkDBExists(s)) {
				version = getVersion(s);
			}
		} else {
			version = getVersion(s);
		}
		if (version == 0) {
			if (!allowNew) {
				throw new DatabaseException("LOG_NO_DATABASE_EXISTS");
			}
			createTables(s);
		} else {
			if (!canExist) {
				throw new DatabaseException("LOG_DATABASE_EXISTS");
			}
			if (version < _PINSAFE_VERSION) {
				upgrade(s, version);
				// The version is updated only after every upgrade step succeeded; a step that
				// throws leaves the old version, so the next open runs the upgrades again.
				s.executeUpdate(PINsafeSQL.SQL_UPDATE_VERSION);	
			} else {
				if (checkTableExists(s, OATH_TOKENS) == false)
					createOathTokens(s);
				//Always check if password cache table exists in the Db.
				if (checkTableExists(s, PASSWORD_CACHE) == false)
					createPasswordCacheTable(s);
			}
		}
	}

	/**
	 * Loads the driver class by name, checks it implements java.sql.Driver, then opens one direct
	 * connection to run open(Statement, ...). An empty driver or URL throws, and a null one would
	 * throw NullPointerException, so setConnectionParameters must run first. The open flag is set
	 * only when the whole check succeeds.
	 */
	protected void openDatabase(boolean allowNew, boolean canExist) throws DatabaseException
	{
		if (driver.length() > 0) {
			try {
				// Class.forName loads the class, which by JDBC convention registers the driver
				// with DriverManager; the instance is used only for the type check.
				Object jdbcClass = Class.forName(driver).newInstance();
				if (jdbcClass instanceof Driver) {
					logger.info("LOG_JDBC_DRIVER_LOADED", driver);
				} else {
					logger.error("JDBC_INVALID_DRIVER", driver);
					throw new DatabaseException(new ClassCastException());
				}
			} catch (ClassNotFoundException x) {
				logger.error("JDBC_DRIVER_LOAD_FAILED", x);
				throw new DatabaseException(x);
			} catch (InstantiationException x) {
				logger.error("JDBC_DRIVER_LOAD_FAILED", x);
				throw new DatabaseException(x);
			} catch (IllegalAccessException x) {
				logger.error("JDBC_DRIVER_LOAD_FAILED", x);
				throw new DatabaseException(x);
			}
			
			if (url.length() > 0) {
				try
				{
					Connection conn = getConnection();
					Statement stat = null;
					try {
						stat = conn.createStatement();
						open(stat, allowNew, canExist);
					} finally {
						tidy(stat);
						// This connection came from DriverManager and is closed directly rather
						// than through tidy.
						conn.close();
					}
					open = true;
					logger.info("LOG_JDBC_STORE_OPENED", url);
					return;
				} catch (SQLException x) {
					logger.error("LOG_JDBC_OPEN_FAILED", x);
					throw new DatabaseException(x);
				}
			} else {
				logger.error("LOG_JDBC_MISSING_URL");
				throw new DatabaseException("LOG_JDBC_MISSING_URL");
			}
		}
		// Reached only when the driver name is empty.
		logger.error("LOG_JDBC_MISSING_DRIVER");
		throw new DatabaseException(LanguageStore.getPhrase("LOG_JDBC_MISSING_DRIVER"));
	}

	@Override
	public void openExisting() throws DatabaseException {
		// allowNew false: a database without a readable version throws LOG_NO_DATABASE_EXISTS
		// instead of being created.
		openDatabase(false, true);
	}

	/**
	 * Parameter 1 is the user ID, 2 the activity code and, when countParam is set, 3 the row
	 * limit; being protected, a subclass can bind its own SQL differently.
	 */
	protected PreparedStatement prepareUserHistoryDetails(Connection c, String sql, int userId, Activity type, int count, boolean countParam) throws SQLException
	{
		PreparedStatement s = c.prepareStatement(sql);
		s.setInt(1, userId);
		s.setInt(2, type.getCode());
		if (countParam) 
			s.setInt(3, count);
		return s;
	}

	/**
	 * Clears token assignments of the server's marked users before deleting them, and returns the
	 * number of deleted user rows, or 0 on error, which looks the same as nothing to purge.
	 */
	@Override
	public int purgeMarkedUsers(int serverID) {
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement s = null;
			try {
				removeMarkedUsersFromTokens(conn, serverID);
				s = conn.prepareStatement(PINsafeSQL.SQL_DELETE_MARKED_USERS);
				s.setInt(1, serverID);
				return s.executeUpdate();
			} finally {
				tidy(s, conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
			return 0;
		}
	}
	
    /**
     * No configuration is registered here; connection settings come in through
     * setConnectionParameters.
     */
    @Override
    public void registerConfiguration()
    {
    }

    @Override
    public void registerConfiguration(ConfigurationSection section, String groupName) 
    {
    }
    
    @Override
    public void registerConfiguration(String groupName) {
    }

	/**
	 * Drops the IDENTITY table if metadata lists it, so upgrade can recreate it; a separate
	 * connection reads the metadata while the drop runs on the passed statement. SQL errors are
	 * ignored.
	 */
	private void removeIdentity(Statement s) {
		Connection c = null;
		ResultSet r = null;
		try {
			c = getConnection();
			DatabaseMetaData metadata = c.getMetaData();
			r = metadata.getTables(null,null,IDENTITY, null);
			if (r.next()) {
				s.execute("DROP TABLE " + IDENTITY);
			}
		} catch (SQLException e) {
		} finally {
			tidy(r);
			tidy(c);
		}
	}
	
	/**
	 * Runs on the caller's connection, which stays open; only the statement is closed.
	 */
	protected void removeMarkedUsersFromTokens(Connection conn, int serverID) throws SQLException
	{
		PreparedStatement s = null;
		try {
			s = conn.prepareStatement(PINsafeSQL.SQL_UDPATE_REMOVE_MARKED_TOKENS);
			s.setInt(1, serverID);
			s.executeUpdate();
		} finally {
			tidy(s);
		}
	}
		
	/**
	 * Deletes the server's users and then its SERVERS row; an unknown name does nothing. A null
	 * connection means borrow one from the pool and return it; a supplied one is left open. Errors
	 * are only logged.
	 */
	private void removeServer(Connection c, String serverName) {
		try {
			Connection conn = (c == null) ? ConnectionPoolManager.getInstance().getConnection() : c;
			int serverID = getServerID(serverName, conn);
			if (serverID > 0) {
				PreparedStatement stat = null;
				try {
					stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_USERS_GIVEN_SERVER_ID);
					stat.setInt(1, serverID);
					stat.executeUpdate();
					stat.close();
					stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_SERVERS_GIVEN_SERVER_ID);
					stat.setInt(1, serverID);
					stat.executeUpdate();
				} finally {
					tidy(stat);
					if (c == null) {
						tidy(conn);
					}
				}
			} else if (c == null) {
				tidy(conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
	}

	@Override
	public void removeServer(String serverName)
	{
		removeServer(null, serverName);
	}
	
	/**
	 * For every agent name that is also a server name, a server with no users is deleted and the
	 * agent's isrepository setting is set false in the configuration, while a server with users is
	 * enabled as a repository through AgentManager. Agent names not found among the servers are
	 * ignored.
	 */
	private void removeUnwantedRepositories() throws DatabaseException 
	{
		String[] agents = AgentManager.getInstance().getAgentNames();
		ConfigurationList agentsList = ConfigurationStore.getSection("server").getGroup("agents").getList("agents");
		Connection conn = null;
		try 
		{
			conn = getConnection();
			Map<String,Integer> reposServers = getServers(conn);
			for (String agent: agents)
			{
				if (reposServers.containsKey(agent))
				{
					int userCount = getUserCount(conn, reposServers.get(agent));
					if (userCount == 0)
					{
						removeServer(conn, agent);
						int index = -1;
						for (int idx = 0; idx < agentsList.length(); idx++)
						{
							String agentName = agentsList.getString(idx, "name");
							if (agentName.equals(agent))
							{
								index = idx;
								break;
							}
						}
						if (index >= 0)
						{
							agentsList.setBoolean(index, "isrepository", false);
						}
					}
					else
					{
						AgentManager.getInstance().enableRepository(agent);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new DatabaseException(e);
		}
		finally
		{
			tidy(conn);
		}
	}
	
	/**
	 * Unassigns the user's tokens, then deletes the user by name on every server; returns true
	 * even when no row matched, and false only for empty input or on error.
	 */
	@Override
	public boolean removeUser(String username)
	{
		if ((username == null) || "".equals(username))
			return false;
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try {
				removeUserFromTokens(conn, username);
				if (isCaseSensitive())
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_USERS_GIVEN_USER_NAME_CASE_SENSITIVE);
					stat.setString(1, username);
				}
				else
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_USERS_GIVEN_USER_NAME);
					stat.setString(1, username.toLowerCase());
				}
				stat.executeUpdate();
				return true;
			} finally {
				tidy(stat);
				ConnectionPoolManager.getInstance().returnConnection(conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return false;
	}
	
	/**
	 * Same steps limited to one server; true only when exactly one user row was deleted.
	 */
	@Override
	public boolean removeUser(String username, int serverId) {
		if ((username == null) || "".equals(username))
			return false;

		try {
			Connection conn;
			PreparedStatement stat = null;
			conn = ConnectionPoolManager.getInstance().getConnection();
			try {
				removeUserFromTokens(conn, username, serverId);
				if (isCaseSensitive())
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID_CASE_SENSITIVE);
					stat.setString(1, username);
				}
				else
				{
					stat = conn.prepareStatement(PINsafeSQL.SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID);
					stat.setString(1, username.toLowerCase());
				}
				stat.setInt(2, serverId);
				return stat.executeUpdate() == 1;
			} finally {
				tidy(stat);
				ConnectionPoolManager.getInstance().returnConnection(conn);
			}
		} catch (Exception se) {
			logger.error(GENERIC_DATABASE_EXCEPTION, se);
		}
		return false;
	}
	
	protected void removeUserFromTokens(Connection conn, String username) throws SQLException
	{
		PreparedStatement stat = null;
		try
		{
			if (isCaseSensitive())
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_RESPECTING_CASE);
				stat.setString(1, username);
			}
			else
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME);
				stat.setString(1, username.toLowerCase());
			}
			stat.executeUpdate();
		} finally {
			tidy(stat);
		}
	}
	
	protected void removeUserFromTokens(Connection conn, String username, int serverId) throws SQLException
	{
		PreparedStatement stat = null;
		try
		{
			if (isCaseSensitive())
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID_RESPECTING_CASE);
				stat.setString(1, username);
			}
			else
			{
				stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_UNSET_USER_BY_USER_NAME_AND_SERVER_ID);
				stat.setString(1, username.toLowerCase());
			}
			stat.setInt(2, serverId);
			stat.executeUpdate();
		} finally {
			tidy(stat);
		}
	}
	
	/**
	 * True only when exactly one row changed; errors give false.
	 */
	@Override
	public boolean renameGroup(String oldName, String newName)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement s = null;
			try
			{
				s = conn.prepareStatement(PINsafeSQL.SQL_RENAME_REPOSITORY_GROUP);
				s.setString(1, newName);
				s.setString(2, oldName);
				return (s.executeUpdate() == 1);
			} finally {
				tidy(s, conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
			return false;
		}
	}

	/**
	 * Same rule as renameGroup: true only when exactly one row changed.
	 */
	@Override
	public boolean renameRepository(String oldName, String newName)
	{
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement s = null;
			try
			{
				s = conn.prepareStatement(PINsafeSQL.SQL_RENAME_REPOSITORY);
				s.setString(1, newName);
				s.setString(2, oldName);
				return (s.executeUpdate() == 1);
			} finally {
				tidy(s, conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
			return false;
		}
	}

	/**
	 * Stores the new settings and, only while the store is open, reopens it when any setting
	 * differs from a previous non-null value. The fields are replaced before the reopen, so open
	 * uses the new values. Because equals is called on the new values, none may be null while the
	 * store is open. A failed reopen is logged and leaves the store closed.
	 */
	@Override
	public void setConnectionParameters(String driver, String URL, String username, String password)
	{
		boolean modified = false;
		if (open)
		{
			modified |= !driver.equals(this.driver) && this.driver != null;
			modified |= !URL.equals(this.url) && this.url != null;
			modified |= !username.equals(this.connectionUsername) && this.connectionUsername != null;
			modified |= !password.equals(this.password) && this.password != null;
		}
		this.driver = driver;
		url = URL;
		connectionUsername = username;
		this.password = password;
		if (modified)
		{
			close();
			try {
				open();
			} catch (DatabaseException x) {
				logger.error("STORE_OPEN_FAILED", x);
			}
		}
	}
	
	/**
	 * Fills missing import and allocation dates with one shared current time; each statement is
	 * closed before the next is prepared.
	 */
	protected void setDefaultOathDates(Connection conn) throws SQLException
	{
		PreparedStatement stat = null;
		Timestamp ts = new Timestamp(new java.util.Date().getTime());
		try {
			stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_SET_MISSING_IMPORT_DATE);
			stat.setTimestamp(1, ts);
			stat.executeUpdate();
		} finally {
			if (stat != null) {
				stat.close();
				stat = null;
			}
		}
		try {
			stat = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_SET_MISSING_ALLOC_DATE);
			stat.setTimestamp(1, ts);
			stat.executeUpdate();
		} finally {
			if (stat != null) {
				stat.close();
				stat = null;
			}
		}
	}
	
	/**
	 * Commits first when auto-commit is off, so work done in manual-commit mode is kept, then
	 * returns the connection to the pool manager, also for connections that came from
	 * getConnection. Errors are logged, never thrown.
	 */
	protected void tidy(Connection c)
	{
		try {
			if (c != null) {
				if (!c.getAutoCommit())
					c.commit();
				ConnectionPoolManager.getInstance().returnConnection(c);
			}
		} catch (Exception x) {
			logger.error(GENERIC_DATABASE_EXCEPTION, x);
		}
	}

	/**
	 * Closes in dependency order: result set, then statement, then connection.
	 */
	protected void tidy(ResultSet r, Statement s, Connection c) {
		tidy(r);
		tidy(s);
		tidy(c);
	}

	protected void tidy(Statement s, Connection c) {
		tidy(s);
		tidy(c);
	}
	
	/**
	 * Maps an old timestamp type number, used as the array index, to an activity code for the
	 * upgrade that moves old timestamps into the activity table; a row of type 2 becomes a
	 * CHANGE_PIN activity. The array length follows TimestampType and indexes 0 to 9 are filled.
	 */
	protected short[] timestampActivityMap()
	{
		short[] m = new short[TimestampType.values().length];
		m[0] = (short) Activity.ACCOUNT_CREATED.getCode();
		m[1] = (short) Activity.USER_LOGIN.getCode();
		m[2] = (short) Activity.CHANGE_PIN.getCode();
		m[3] = (short) Activity.SELF_RESET.getCode();
		m[4] = (short) Activity.PIN_RESET.getCode();
		m[5] = (short) Activity.PASSWORD_RESET.getCode();
		m[6] = (short) Activity.ACCOUNT_DISABLED.getCode();
		m[7] = (short) Activity.ACCOUNT_ENABLED.getCode();
		m[8] = (short) Activity.ACCOUNT_LOCKED.getCode();
		m[9] = (short) Activity.ACCOUNT_UNLOCKED.getCode();
		return m;
	}

	/**
	 * Returns the number of rows changed, or 0 on error.
	 */
	@Override
	public int undeleteMarkedUsers(int serverID) {
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement s = null;
			try {
				s = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_USERS_UNDELETE);
				s.setInt(1, serverID);
				return s.executeUpdate();
			} finally {
				tidy(s, conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
			return 0;
		}
	}

	/**
	 * True when at least one token row changed.
	 */
	@Override
	public boolean updateOathTokenEventCount(String serialId, int eventCount)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_OATH_EVENT_COUNT_GIVEN_SERIAL);
			stmt.setInt(1, eventCount);
			stmt.setString(2, serialId);
			return stmt.executeUpdate() > 0;
		}
		catch (SQLException e)
		{
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(stmt, conn);
		}
		return false;
	}

	/**
	 * If another server already has the new name, returns false; if this same server already has
	 * it, returns true without an update. Otherwise renames by ID and returns false when no server
	 * has that ID.
	 */
	@Override
	public boolean updateServerName(int serverID, String newServerName)
			throws DatabaseException {
		int oldServerID = getServerID(newServerName);
		if (oldServerID > 0) {
			if (oldServerID != serverID) {
				logger.error("LOG_REPOSITORY_SERVER_EXISTS", newServerName);
				return false;
			}
			return true;
		}
		try {
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement s = null;
			try {
				s = conn.prepareStatement(PINsafeSQL.SQL_UPDATE_SERVER_NAME_GIVEN_SERVER_ID);
				s.setString(1, newServerName);
				s.setInt(2, serverID);
				if (s.executeUpdate() == 0) {
					logger.error("LOG_NO_SERVER_EXISTS", serverID);
					return false;
				}
			} finally {
				tidy(s, conn);
			}
		} catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Attempt to upgrade the database from an existing version to the new one.
	 * 
	 * @param s
	 *            an SQL statement to use
	 * @param version
	 *            the version of the database being upgraded.
	 * @throws DatabaseException
	 *             on database errors.
	 */
	protected void upgrade(Statement s, int version) throws DatabaseException
	{
		// Applies each step whose threshold is above the stored version, in this order, so an old
		// database passes through every later step. Version 3500 skips the first two steps,
		// rebuilds identities, widens the audit address, creates OATH_TOKENS and the attribute
		// table, prunes repositories and widens attribute values. Steps run inside synchronized
		// (getClass()) so instances of the same subclass do not run them at once.
		if (version < 3300) {
			synchronized (getClass())
			{
				try {
					createServers(s);
					// Servers are created before users are bound to one; every existing user gets
					// the last configured server's ID.
					int serverID = createInitialRepositories(s);
					upgradeUserServerID(s, serverID);
				} catch (SQLException e) {
					throw new DatabaseException(e);
				}
			}
		}

		if (version < 3400) {
			synchronized (getClass())
			{
				Connection c = null;
				ResultSet r = null;
				PreparedStatement i = null;
				try {
					try {
						c = getConnection();
						// Old timestamp rows become activity rows: column 1 is the user, column 2
						// the timestamp type mapped through m, column 3 the time. The inserts run
						// on a second connection while the select's result set stays open on the
						// statement.
						final short [] m = timestampActivityMap();
						createActivity(s);
						r = s.executeQuery(PINsafeSQL.SQL_SELECT_TIMESTAMPS);
						i = c.prepareStatement(PINsafeSQL.SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
						while (r.next())
						{
							i.setInt(1, r.getInt(1));
							i.setShort(2, m[r.getShort(2)]);
							i.setTimestamp(3, r.getTimestamp(3));
							i.executeUpdate();
						}
						createAudit(s);
						// The old table is dropped only after all rows were copied and the audit
						// table created.
						s.executeUpdate(PINsafeSQL.SQL_DROP_TABLE_TIMESTAMPS);
					} finally {
						tidy(r, i);
						if (c != null) {
							c.close();
						}
					}
				} catch (SQLException x) {
					throw new DatabaseException(x);
				}
			}
		}

		if (version < 3600) {
			synchronized (getClass())
			{
				try {
					// Identities are rebuilt from scratch for every user.
					removeIdentity(s);
					createIdentity(s);
					createUserIdentities(s);
				} catch (SQLException e) {
					throw new DatabaseException(e);
				}
			}
		}
		
		// Below this threshold OATH_TOKENS is created; at or above it the table exists and only
		// missing columns are added.
		if (version < 3960 ) {
			alterAuditAddressLength(s);
			try {
				createOathTokens(s);
			} catch (SQLException e) {
				throw new DatabaseException(e);
			}
		}
		else
		{
			try {
				checkAlterOathTokensTable(s);
			} catch (SQLException e) {
				throw new DatabaseException(e);
			}
		}

		// The attribute table is created for versions below 3850 and for exactly 3900; other
		// versions skip this step.
		if (version < 3850 || version == 3900) {
			synchronized (getClass())
			{
				try
				{
					createAttribute(s);
				}
				catch (SQLException e)
				{
					throw new DatabaseException(e);
				}
			}
		}

		if (version < 3900) 
		{
			// Checks agents against servers, so servers must already exist, which the earlier step
			// ensures.
			removeUnwantedRepositories();
		}	
		
		if (version < 31040)
		{
			// Every version below this threshold, which covers all the earlier thresholds, widens
			// the attribute value column.
			alterAttributeValueLength(s);
		}
		
	}
	
	/**
	 * Wraps the SQL error so upgrade stops at this step.
	 */
	protected void alterAttributeValueLength(Statement s) throws DatabaseException {
		try
		{
			s.executeUpdate(PINsafeSQL.SQL_ALTER_TABLE_ATTRIBUTES_LEN_ATTRIBUTE_VALUE);
		}
		catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * The default server ID is appended directly to the end of the ALTER statement text.
	 */
	protected void upgradeUserServerID(Statement s, int defaultServer) throws SQLException {
		String sql = PINsafeSQL.SQL_ALTER_TABLE_USERS_ADD_SERVER_ID + defaultServer;
		s.executeUpdate(sql);
	}
	
	/**
	 * Appends a condition that the user's count of memberships in the banned groups is zero. Group
	 * names are inlined as quoted literals with single quotes doubled, so groups a and b'c read
	 * ('a', 'b''c')) = 0. Null or empty input appends nothing.
	 */
	protected void userNotInBannedGroupsSql(StringBuilder qry, Collection<String> bannedGroups)
	{
		if ((bannedGroups == null) || (bannedGroups.size() == 0))
			return;
		qry.append("(");
		qry.append(PINsafeSQL._SQL_SELECT_USER_GROUP_COUNT);
		qry.append("(");
		for (Iterator<String> groupIter = bannedGroups.iterator(); groupIter.hasNext();)
		{
			String group = groupIter.next();
			qry.append("'");
			qry.append(group.replace("'", "''"));
			qry.append("'");
			if (groupIter.hasNext())
				qry.append(", ");
		}
		qry.append(")) = 0");
	}

	/**
	 * Returns null instead of throwing when the column cannot be read, such as an index beyond the
	 * result's columns.
	 */
	protected Timestamp getSafeTimestamp(ResultSet rs, int colIndex)
	{
		try
		{
			return rs.getTimestamp(colIndex);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/**
	 * Lists users from SQL_SELECT_UNPROVISIONED_USERS for this repository who also match, by group
	 * name and attribute ID, one of the alert transport tuples, minus those with a pending
	 * provisioning session. Each tuple adds one ORed condition with two placeholders after the
	 * repository ID at parameter 1, so two tuples bind parameters 2 to 5 in tuple order. Null for
	 * a non-positive ID, no alert transports, or an error.
	 */
	@Override
	public List<String> getUnprovisionedUsers(int reposId)
	{
		if (reposId <= 0)
			return null;
		List<StringTuple> alertTransports = PinsafeTransportManager.getInstance().getAlertTransportTuples();
		if ((alertTransports == null) || (alertTransports.size() == 0)) 
			return null;
		Connection conn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try 
		{
			conn = ConnectionPoolManager.getInstance().getConnection();
			StringBuilder qry = new StringBuilder(PINsafeSQL.SQL_SELECT_UNPROVISIONED_USERS);
			List<String> paramList = new ArrayList<String>(alertTransports.size()*2);
			qry.append(" AND ");
			qry.append("(");
			boolean useOr = false;
			for (StringTuple tuple: alertTransports)
			{
				if (useOr)
				{
					qry.append(" OR ");
				}
				else
				{
					useOr = true;
				}
				qry.append("(");
				qry.append(F_USER_GROUP_GROUP_NAME);
				qry.append(" = ?");
				qry.append(" AND ");
				qry.append(F_ATTRIBUTE_ID);
				qry.append(" = ?)");
				paramList.add(tuple.a());
				paramList.add(tuple.b());
			}
			qry.append(")");
			stat = conn.prepareStatement(qry.toString());
			stat.setInt(1, reposId);
			for (int idx = 0; idx < paramList.size(); idx++)
			{
				stat.setString(idx + 2, paramList.get(idx));
			}
			rs = stat.executeQuery();
			List<String> provisionList = new ArrayList<String>();
			while (rs.next())
			{
				provisionList.add(rs.getString(1));
			}
			List<String> pendingUsers = Config.getSm().getPendingProvisionSessions();
			// Users already in a pending provisioning session are removed by equal name.
			provisionList.removeAll(pendingUsers);
			return provisionList;
		}
		catch (Exception e) {
			logger.error(GENERIC_DATABASE_EXCEPTION, e);
		}
		finally
		{
			tidy(rs, stat, conn);
		}
		return null;
	}
	
}
