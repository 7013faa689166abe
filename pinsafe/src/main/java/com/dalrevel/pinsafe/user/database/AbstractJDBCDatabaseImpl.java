/*
 * Stores users, servers and their activity in a relational database reached over JDBC, and
 * creates, upgrades, queries and bulk-imports that schema. Most operations borrow a pooled
 * connection from ConnectionPoolManager and hand it back through tidy. getConnection instead opens
 * a direct DriverManager connection, which schema opening, upgrading and importing use.
 * setConnectionParameters must run before open, createNew or openExisting, because openDatabase
 * reads the driver and URL it stores. The Table enum describes, per table, how importData copies
 * rows from another Database while remapping user ids. The policy and database configuration
 * groups are read once, at construction.
 */
package com.dalrevel.pinsafe.user.database;

import static com.dalrevel.pinsafe.user.database.PINsafeSQL.*;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Activity;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.UserProfile;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class AbstractJDBCDatabaseImpl extends AbstractStorage implements Database
{
	/**
	 * Describes one copyable table: its name, its column list, and how one exported row is bound
	 * into the import statement. importFields must bind parameters in the same order as fieldList,
	 * because the default importSql uses fieldList as the INSERT column list. userIDs maps a user
	 * id in the source database to the id the same user got in the target.
	 */
	private static enum Table
	{
		ACTIVITY
		{
			protected String tableName()
			{
				return AbstractStorage.ACTIVITY;
			}

			protected String fieldList()
			{
				return ACTIVITY_USER_ID + ", " + ACTIVITY_ACTIVITY + ", " + ACTIVITY_TIME + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				// The source user id is unboxed from the map. A user id with no entry makes the
				// unboxing throw, and importData wraps that in a DatabaseException.
				importStatement.setInt(1, userIDs.get(exportData.getInt(ACTIVITY_USER_ID)));
				importStatement.setShort(2, exportData.getShort(ACTIVITY_ACTIVITY));
				importStatement.setTimestamp(3, exportData.getTimestamp(ACTIVITY_TIME));
			}

			public String exportSql()
			{
				// Rows with the ACCOUNT_CREATED activity are left out because addUser already
				// inserted one such row for every imported user, so copying them would give each
				// user two.
				return super.exportSql() + " " + "WHERE " + ACTIVITY_ACTIVITY + " <> " + Activity.ACCOUNT_CREATED.ordinal();
			}
		},
		ALERT
		{
			protected String tableName()
			{
				return AbstractStorage.ALERT;
			}

			protected String fieldList()
			{
				return ALERT_USER_ID + ", " + ALERT_TRANSPORT_ID + ", " + ALERT_DESTINATION + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(ALERT_USER_ID)));
				importStatement.setString(2, exportData.getString(ALERT_TRANSPORT_ID));
				importStatement.setString(3, exportData.getString(ALERT_DESTINATION));
			}
		},
		AUDIT
		{
			protected String tableName()
			{
				return AbstractStorage.AUDIT;
			}

			protected String fieldList()
			{
				return AUDIT_ACTIVITY + ", " + AUDIT_ADDRESS + ", " + AUDIT_DETAIL + ", " + AUDIT_REPOSITORY_NAME + ", " + AUDIT_TIME + ", " + AUDIT_USER_ID + ", " + AUDIT_USER_NAME + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				// Audit rows keep their source user id unchanged, unlike the other per-user
				// tables, and also carry the user name as text.
				importStatement.setShort(1, exportData.getShort(AUDIT_ACTIVITY));
				importStatement.setString(2, exportData.getString(AUDIT_ADDRESS));
				importStatement.setString(3, exportData.getString(AUDIT_DETAIL));
				importStatement.setString(4, exportData.getString(AUDIT_REPOSITORY_NAME));
				importStatement.setTimestamp(5, exportData.getTimestamp(AUDIT_TIME));
				importStatement.setInt(6, exportData.getInt(AUDIT_USER_ID));
				importStatement.setString(7, exportData.getString(AUDIT_USER_NAME));
			}
		},
		MEMBERSHIP
		{
			protected String tableName()
			{
				return AbstractStorage.MEMBERSHIP;
			}

			protected String fieldList()
			{
				return MEMBERSHIP_USER_ID + ", " + MEMBERSHIP_GROUP_ID + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(MEMBERSHIP_USER_ID)));
				importStatement.setInt(2, exportData.getInt(MEMBERSHIP_GROUP_ID));
			}
		},
		POLICY_FLAGS
		{
			protected String tableName()
			{
				return AbstractStorage.POLICY_FLAGS;
			}

			protected String fieldList()
			{
				return POLICY_FLAGS_USER_ID + ", " + POLICY_FLAGS_TYPE + ", " + POLICY_FLAGS_VALUE + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(POLICY_FLAGS_USER_ID)));
				importStatement.setShort(2, exportData.getShort(POLICY_FLAGS_TYPE));
				importStatement.setShort(3, exportData.getShort(POLICY_FLAGS_VALUE));
			}
		},
		SERVERS
		{
			protected String tableName()
			{
				return AbstractStorage.SERVERS;
			}

			protected String fieldList()
			{
				return SERVERS_SERVER_ID + ", " + SERVERS_SERVER_NAME + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, exportData.getInt(SERVERS_SERVER_ID));
				importStatement.setString(2, exportData.getString(SERVERS_SERVER_NAME));
			}
		},
		TOKEN_STRINGS
		{
			protected String tableName()
			{
				return AbstractStorage.TOKEN_STRINGS;
			}

			protected String fieldList()
			{
				return TOKEN_STRINGS_USER_ID + ", " + TOKEN_STRINGS_STRING + ", " + TOKEN_STRINGS_NDEX + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(TOKEN_STRINGS_USER_ID)));
				importStatement.setString(2, exportData.getString(TOKEN_STRINGS_STRING));
				importStatement.setShort(3, exportData.getShort(TOKEN_STRINGS_NDEX));
			}
		},
		TRANS_STRINGS
		{
			protected String tableName()
			{
				return AbstractStorage.TRANS_STRINGS;
			}

			protected String fieldList()
			{
				return TRANS_STRINGS_USER_ID + ", " + TRANS_STRINGS_STRING + ", " + TRANS_STRINGS_NDEX + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(TRANS_STRINGS_USER_ID)));
				importStatement.setString(2, exportData.getString(TRANS_STRINGS_STRING));
				importStatement.setShort(3, exportData.getShort(TRANS_STRINGS_NDEX));
			}
		},
		TRANSPORT
		{
			protected String tableName()
			{
				return AbstractStorage.TRANSPORT;
			}

			protected String fieldList()
			{
				return TRANSPORT_USER_ID + ", " + TRANSPORT_TRANSPORT_ID + ", " + TRANSPORT_DESTINATION + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(TRANSPORT_USER_ID)));
				importStatement.setString(2, exportData.getString(TRANSPORT_TRANSPORT_ID));
				importStatement.setString(3, exportData.getString(TRANSPORT_DESTINATION));
			}
		},
		USER_GROUP
		{
			protected String tableName()
			{
				return AbstractStorage.USER_GROUP;
			}

			protected String fieldList()
			{
				return USER_GROUP_USER_ID + ", " + USER_GROUP_GROUP_NAME + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				importStatement.setInt(1, userIDs.get(exportData.getInt(USER_GROUP_USER_ID)));
				importStatement.setString(2, exportData.getString(USER_GROUP_GROUP_NAME));
			}
		},
		USERS
		{
			protected String tableName()
			{
				return AbstractStorage.USERS;
			}

			protected String fieldList()
			{
				return USERS_MSG_COUNT + ", " + USERS_LOCK_COUNT + ", " + USERS_RESET_COUNT + ", " + USERS_USER_ID + "";
			}

			public void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException
			{
				// The three counters are bound first and the user id last, matching the
				// placeholder order of the UPDATE in importSql below.
				importStatement.setInt(1, exportData.getInt(USERS_MSG_COUNT));
				importStatement.setShort(2, exportData.getShort(USERS_LOCK_COUNT));
				importStatement.setShort(3, exportData.getShort(USERS_RESET_COUNT));
				importStatement.setInt(4, userIDs.get(exportData.getInt(USERS_USER_ID)));
			}

			public String importSql()
			{
				// USERS rows already exist in the target because importData created them through
				// addUser, so this table is updated in place rather than inserted; only the
				// counters are copied.
				return "UPDATE " + tableName() + " " + "SET " + USERS_MSG_COUNT + " = ?, " + USERS_LOCK_COUNT + " = ?, " + USERS_RESET_COUNT + " = ? " + "WHERE " + USERS_USER_ID
						+ " = ?";
			}
		};

		protected abstract String tableName();

		protected abstract String fieldList();

		public String exportSql()
		{
			// Importing reads these columns back by name, so the same fieldList drives both sides
			// of the copy.
			return "SELECT " + fieldList() + " FROM " + tableName();
		}

		public String importSql()
		{
			// Builds one placeholder per column by counting commas in fieldList. For "a, b, c" two
			// commas are found, giving "?, ?, ?". The loop assumes no column name contains a
			// comma.
			StringBuffer questionMarks = new StringBuffer();
			String fields = fieldList();
			questionMarks.append('?');
			// indexOf finds the next comma at or after index, and index++ then steps past it; the
			// loop ends when indexOf returns -1.
			for (int index = 0; (index = fields.indexOf(',', index)) >= 0; index++)
			{
				questionMarks.append(", ?");
			}

			return "INSERT INTO " + tableName() + " (" + fields + ") VALUES (" + questionMarks.toString() + ")";
		}

		public abstract void importFields(PreparedStatement importStatement, ResultSet exportData, Map<Integer, Integer> userIDs) throws SQLException;
	}

	/**
	 * Pairs a java.sql.Types code with a value, so the value can be bound through setObject with
	 * an explicit SQL type even when it is null.
	 */
	protected static class SQLParam
	{
		private int paramType;
		private Object paramValue;

		public SQLParam(int type, Object value)
		{
			paramType = type;
			paramValue = value;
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
	 * Ordered parameter list filled by getUserListSql. The entry at position i is bound to
	 * placeholder i + 1 in getUsersAndRights, so entries must be added in the order their
	 * placeholders appear in the SQL.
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

		public int getType(int index)
		{
			return get(index).getType();
		}

		public Object getValue(int index)
		{
			return get(index).getValue();
		}
	}

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(AbstractJDBCDatabaseImpl.class);
	private String driver;
	private String url;
	private String username;
	private String password;
	/**
	 * Isolation level applied to each connection handed to a PINsafeUser by addUser and getUser.
	 */
	private int isolation;
	/**
	 * Set only after openDatabase succeeds and cleared by close; setConnectionParameters uses it
	 * to decide whether a change needs a reopen.
	 */
	private boolean open;
	/**
	 * Source of the "logintries" lock threshold used by the locked-user queries.
	 */
	private ConfigurationGroup policyGroup;
	/**
	 * Source of the "casesensitiveuser" flag that chooses between the exact and the lowercased
	 * user name lookups.
	 */
	private ConfigurationGroup storeGroup;

	public AbstractJDBCDatabaseImpl()
	{
		// Defaults to repeatable-read isolation for connections given to user objects.
		this(Connection.TRANSACTION_REPEATABLE_READ);
	}

	/**
	 * The policy and database configuration groups are fetched here, so those configuration
	 * sections must be available before an instance is built.
	 */
	public AbstractJDBCDatabaseImpl(int isolation)
	{
		logger.debugEntering();
		this.isolation = isolation;
		policyGroup = ConfigurationStore.getSection("policy").getGroup("general");
		storeGroup = ConfigurationStore.getSection("database").getGroup("general");
		logger.debugLeaving();
	}

	/**
	 * create a new user with the userName and the given serverID
	 * 
	 * @param repositoryName
	 * @param userName
	 * @param serverID
	 * 
	 * @return the new PINsafeUser object
	 */
	@Override
	public PINsafeUser addUser(String repositoryName, String userName, int serverID, String rightsGroup)
	{
		// A null creation time lets the database supply the ACCOUNT_CREATED time, and a null
		// connection makes the overload borrow a pooled one.
		return addUser(repositoryName, userName, null, serverID, null, rightsGroup);
	}

	/**
	 * Inserts the user row, then an ACCOUNT_CREATED activity row, and returns a PINsafeUser bound
	 * to the connection. If conn is null a pooled connection is used and the returned user is told
	 * to give it back. If conn is given, the caller keeps ownership and it is never returned to
	 * the pool here. Returns null when no user id is generated or on any exception; in both cases
	 * a pooled connection is released first.
	 */
	protected PINsafeUser addUser(String repositoryName, String userName, Timestamp creationTime, int serverID, Connection conn, String rightsGroup)
	{
		PINsafeUser user = null;
		logger.debugEntering(repositoryName, userName);
		Connection connection = conn;
		try
		{
			if(conn == null)
			{
				connection = ConnectionPoolManager.getInstance().getConnection();
			}
			PreparedStatement stat = null;
			try
			{
				int userID = insertUser(connection, repositoryName, userName, serverID);
				if(userID > 0)
				{
					if(creationTime == null)
					{
						// Without a creation time this statement takes only the user id and the
						// activity, so parameter 3 is bound only in the other branch.
						stat = connection.prepareStatement(SQL_INSERT_USER_ID_AND_ACTIVITY);
					} else
					{
						stat = connection.prepareStatement(SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
						stat.setTimestamp(3, creationTime);
					}
					stat.setInt(1, userID);
					stat.setShort(2, (short) Activity.ACCOUNT_CREATED.ordinal());
					stat.executeUpdate();

					// Switching off auto-commit and then committing makes the two inserts durable.
					// It also leaves the connection in manual-commit mode for the user object that
					// takes it over.
					connection.setAutoCommit(false);
					connection.commit();

					connection.setTransactionIsolation(isolation);
					// The server name is read on the same connection, and the last argument is
					// true only when the connection came from the pool.
					user = getUser(connection, userID, userName, serverID, getServerName(serverID, connection), conn == null);
				} else
				{
					if((conn == null) && (connection != null))
					{
						tidy(connection);
						connection = null;
					}
				}
			} finally
			{
				tidy(stat);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			user = null;
			if((conn == null) && (connection != null))
			{
				tidy(connection);
			}
		}
		logger.debugLeaving(user);
		return user;
	}

	/**
	 * Delegates to the variant that limits rows itself; a subclass whose SQL already limits rows
	 * can override this to call buildUserListAlreadyLimited instead.
	 */
	protected SortedMap<String, UserProfile> buildUserList(ResultSet rs, int startUserNumber, int numberOfUsers, int lockCount) throws SQLException
	{
		return buildUserListFromAllUsers(rs, startUserNumber, numberOfUsers, lockCount);
	}

	/**
	 * Folds rows of (user name, right, ...) into one UserProfile per user. Consecutive rows with
	 * an identical name add their column-2 right to the current profile, and a change of name
	 * stores the finished profile and starts a new one from the current row. rs.absolute(n) places
	 * the cursor on row n, so the first next() reads row n + 1; startUserNumber therefore counts
	 * rows skipped, and the result set must be scrollable. Every row is read after that.
	 */
	protected SortedMap<String, UserProfile> buildUserListAlreadyLimited(ResultSet rs, int startUserNumber, int lockCount) throws SQLException
	{
		SortedMap<String, UserProfile> map = new TreeMap<String, UserProfile>();
		String userName = null;
		String newUserName = null;
		UserProfile profile = null;
		if(startUserNumber > 0)
		{
			rs.absolute(startUserNumber);
		}
		while(rs.next())
		{
			newUserName = rs.getString(1);
			// The exact, case-sensitive comparison only merges rows that sit next to each other,
			// so the query must return a user's rows together.
			if(newUserName.equals(userName))
			{
				profile.addRight(rs.getInt(2));
			} else
			{
				if(profile != null)
				{
					map.put(userName, profile);
				}
				profile = new UserProfile(rs, lockCount);
				userName = newUserName;
			}
		}
		// The last profile is still pending when the loop ends, so it is stored here.
		if(profile != null)
		{
			map.put(userName, profile);
		}
		return map;
	}

	/**
	 * Same folding as buildUserListAlreadyLimited, but it stops after numberOfUsers rows. The
	 * limit counts rows, not distinct users. For example, with a limit of 3, user A holding rights
	 * 1 and 2, and then user B holding right 1, all three rows are read and two profiles are
	 * built. A limit of 0 or less reads nothing and returns an empty map.
	 */
	protected SortedMap<String, UserProfile> buildUserListFromAllUsers(ResultSet rs, int startUserNumber, int numberOfUsers, int lockCount) throws SQLException
	{
		SortedMap<String, UserProfile> map = new TreeMap<String, UserProfile>();
		String userName = null;
		String newUserName;
		UserProfile profile = null;
		if(startUserNumber > 0)
		{
			rs.absolute(startUserNumber);
		}
		while(numberOfUsers > 0 && rs.next())
		{
			newUserName = rs.getString(1);
			if(newUserName.equals(userName))
			{
				profile.addRight(rs.getInt(2));
			} else
			{
				if(profile != null)
				{
					map.put(userName, profile);
				}
				profile = new UserProfile(rs, lockCount);
				userName = newUserName;
			}
			numberOfUsers--;
		}
		if(profile != null)
		{
			map.put(userName, profile);
		}
		return map;
	}

	/**
	 * Close the storage.
	 */
	@Override
	public void close()
	{
		logger.debugEntering();
		// Only the flag changes; pooled and direct connections are not touched here.
		open = false;
		logger.debugLeaving();
	}

	protected void createActivity(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_ACTIVITY);
	}

	protected void createAlert(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_ALERT);
	}

	protected void createAudit(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_AUDIT);
		st.execute(SQL_CREATE_INDEX_AUDIT_TIME);
		st.execute(SQL_CREATE_INDEX_AUDIT_USER_ID);
	}

	protected void insertServer(Statement st, String serverName) throws SQLException
	{
		// The name is placed into the SQL literally, so the caller must already have doubled any
		// single quotes, as createInitialRepositories does.
		st.execute("INSERT INTO " + SERVERS + " (" + SERVERS_SERVER_NAME + ") VALUES ('" + serverName + "')");
	}

	/**
	 * Inserts one server row for each configured repository server and returns the generated id of
	 * the last one. The result is -1 when the list is empty or that lookup finds nothing or fails.
	 * A failed insert is fatal and is thrown as a DatabaseException. upgrade uses the returned id
	 * as the default server for existing users.
	 */
	protected int createInitialRepositories(Statement st) throws DatabaseException
	{
		String query;
		int ret = -1;
		ConfigurationList list = ConfigurationStore.getSection("repository").getGroup("servers").getList("servers");
		int length = list.length();
		// Registering a default of "" lets getString return an empty value for entries that have
		// no name.
		list.registerString("name", "");
		for(int i = 0; i < length; i++)
		{
			String name = list.getString(i, "name");
			if(name == null || name.equals(""))
			{
				// A blank name is replaced by the local host name, or by "default" if that cannot
				// be resolved, and the choice is written back to the configuration list.
				try
				{
					name = InetAddress.getLocalHost().getHostName();
				} catch(UnknownHostException ex)
				{
					name = "default";
				}
				list.setString(i, "name", name);
			}
			// Doubling single quotes keeps a name such as O'Neil a valid SQL string literal for
			// insertServer and the lookup below.
			name = name.replace("'", "''");
			try
			{
				insertServer(st, name);
			} catch(SQLException ex)
			{
				logger.fatal("LOG_PINSAFEDATABASE_EXCEPTION", ex);
				throw new DatabaseException(ex);
			}
			// Only the last entry's id is looked up, so it alone becomes the return value.
			if(i == length - 1)
			{
				query = "SELECT " + SERVERS_SERVER_ID + " FROM " + SERVERS + " WHERE " + SERVERS_SERVER_NAME + " = '" + name + "'";
				try
				{
					ResultSet rs = st.executeQuery(query);
					try
					{
						if(rs.next())
						{
							ret = rs.getInt(1);
						} else
						{
							ret = -1;
						}
					} finally
					{
						tidy(rs);
					}
				} catch(SQLException ex)
				{
					logger.error("LOG_PINSAFEDATABASE_EXCEPTION", ex);
					ret = -1;
				}
			}
		}
		return ret;
	}

	protected void createMembership(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_MEMBERSHIP);
	}

	@Override
	public void createNew() throws DatabaseException
	{
		// Allows creation but forbids use of an existing schema, so open(Statement, ...) throws
		// LOG_DATABASE_EXISTS when a version row is already present.
		openDatabase(true, false);
	}

	protected void createPolicyFlags(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_POLICY_FLAGS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrevel.pinsafe.user.Database#createServer(java.lang.String, boolean)
	 */
	@Override
	public int createServer(String serverName, boolean returnExistingId) throws DatabaseException
	{
		// Borrows a pooled connection and always returns it. Every exception, including the
		// DatabaseException raised for an existing name, is logged and turned into -1.
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			try
			{
				return createServer(serverName, connection, returnExistingId);
			} finally
			{
				ConnectionPoolManager.getInstance().returnConnection(connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			return -1;
		}
	}

	/**
	 * An existing name either returns its id or throws LOG_REPOSITORY_SERVER_EXISTS, depending on
	 * returnExistingId. Otherwise it inserts the name and reads the id back with a second lookup,
	 * because the insert does not return generated keys. An SQL failure is logged and gives -1 (or
	 * whatever the lookup found). The caller owns conn.
	 */
	protected int createServer(String serverName, Connection conn, boolean returnExistingId) throws DatabaseException
	{
		int serverID = -1;
		logger.debugEntering(serverName);
		serverID = getServerID(serverName, conn);
		if(serverID > 0)
		{
			if(returnExistingId)
			{
				return serverID;
			} else
			{
				logger.error("LOG_REPOSITORY_SERVER_EXISTS", serverName);
				throw new DatabaseException("LOG_REPOSITORY_SERVER_EXISTS");
			}
		}
		try
		{
			PreparedStatement stat = null;
			try
			{
				stat = conn.prepareStatement(SQL_INSERT_SERVER_GIVEN_NAME);
				stat.setString(1, serverName);
				stat.execute();
			} finally
			{
				tidy(stat);
			}
			serverID = getServerID(serverName, conn);
		} catch(SQLException e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
		logger.debugLeaving(serverID);
		return serverID;
	}

	protected void createServers(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_SERVERS);
	}

	protected void createSequence(Statement st) throws SQLException
	{
	}

	/**
	 * Servers are created before users and the version table last, so the version row that open()
	 * checks exists only after every table and index statement has succeeded.
	 */
	protected void createTables(Statement st) throws SQLException
	{
		createSequence(st);
		createServers(st);
		createUsers(st);
		createActivity(st);
		createAlert(st);
		createAudit(st);
		createMembership(st);
		createPolicyFlags(st);
		createTokenStrings(st);
		createTransStrings(st);
		createTransport(st);
		createUserGroup(st);
		createVersion(st);
	}

	protected void createTokenStrings(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_TOKEN_STRINGS);
	}

	protected void createTransport(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_TRANSPORT);
	}

	protected void createTransStrings(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_TRANS_STRINGS);
	}

	protected void createUserGroup(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_USER_GROUP);
		st.execute(SQL_CREATE_INDEX_USER_GROUP_USER_ID);
	}

	protected void createUsers(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_USERS);
	}

	protected final void createVersion(Statement st) throws SQLException
	{
		st.execute(SQL_CREATE_TABLE_VERSION);
		st.execute(SQL_SET_VERSION);
	}

	/**
	 * Delete audit entries older than the given date
	 */
	@Override
	public void deleteAudit(Timestamp deleteBefore)
	{
		// Failures, including a failure to get a connection, are only logged; the caller gets no
		// indication.
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try
			{
				stat = connection.prepareStatement(SQL_DELETE_AUDIT_GIVEN_CUTOFF_TIME);
				stat.setTimestamp(1, deleteBefore);
				stat.executeUpdate();
			} finally
			{
				tidy(stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
	}

	@Override
	public Set<String> getAdminUsers(int serverID)
	{
		Set<String> result;
		logger.debugEntering();
		result = getUsersWithRight(PINsafeUser.UserRight.ADMIN, serverID);
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Opens a new, unpooled connection that the caller must close. An empty user name connects
	 * with the URL alone, so credentials can be embedded in the URL.
	 */
	public Connection getConnection() throws SQLException
	{
		if(username.length() > 0)
		{
			return DriverManager.getConnection(url, username, password);
		} else
		{
			return DriverManager.getConnection(url);
		}
	}

	@Override
	public int getDisabledUserCount()
	{
		// Returns 0 when the count query yields no row and -1 on any error.
		int numberOfUserIDs = 0;

		logger.debugEntering();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = connection.prepareStatement(SQL_COUNT_DISABLED_USERS);
				// The DISABLED policy flag type is bound first and true as the flag value second.
				stat.setShort(1, (short) PINsafeUser.PolicyFlag.DISABLED.ordinal());
				stat.setBoolean(2, true);
				rs = stat.executeQuery();
				if(rs.next())
				{
					numberOfUserIDs = rs.getInt(1);
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			numberOfUserIDs = -1;
		}
		logger.debugLeaving(numberOfUserIDs);
		return numberOfUserIDs;
	}

	@Override
	public Set<String> getDisabledUsers(int serverID)
	{
		Set<String> users;
		logger.debugEntering();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				// A server id of 0 or less selects disabled users across all servers; a positive
				// id adds a third parameter. The LinkedHashSet keeps the query's row order.
				stat = connection.prepareStatement((serverID > 0 ? SQL_SELECT_DISABLED_USERS_GIVEN_SERVER_ID : SQL_SELECT_DISABLED_USERS));
				stat.setShort(1, (short) PINsafeUser.PolicyFlag.DISABLED.ordinal());
				stat.setBoolean(2, true);
				if(serverID > 0)
				{
					stat.setInt(3, serverID);
				}
				users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while(rs.next())
				{
					users.add(rs.getString(1));
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			users = null;
		}
		logger.debugLeaving(users);
		return users;
	}

	@Override
	public Set<String> getDualChannelUsers(int serverID)
	{
		Set<String> result;
		logger.debugEntering();
		result = getUsersWithRight(PINsafeUser.UserRight.DUAL, serverID);
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Set<String> getHelpdeskUsers(int serverID)
	{
		Set<String> result;
		logger.debugEntering();
		result = getUsersWithRight(PINsafeUser.UserRight.HELPDESK, serverID);
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public List<UserIdleActivity> getIdleUsers(int serverID, Timestamp idleDate)
	{
		// Collects users whose selected activities all fall on or before idleDate. Each user's
		// rows must arrive together: a change of name in column 1 starts a new entry. Any row
		// later than idleDate marks the entry not idle, and it is removed when the next user
		// starts or after the loop. For example, a user with logins at times before and after
		// idleDate is dropped, while one with only earlier rows stays with those timestamps. On
		// error the entries gathered so far are returned.
		List<UserIdleActivity> result = new ArrayList<UserIdleActivity>();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = connection.prepareStatement((serverID > 0 ? SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS_GIVEN_SERVER_ID : SQL_SELECT_USERNAME_AND_IDLE_TIMESTAMPS));
				stat.setShort(1, (short) Activity.SELF_RESET.ordinal());
				if(serverID > 0)
				{
					stat.setInt(2, serverID);
				}
				rs = stat.executeQuery();
				UserIdleActivity activity = null;
				Timestamp time;
				String username = null;
				while(rs.next())
				{
					if(!rs.getString(1).equals(username))
					{
						// Drop the previous user if it had activity after the idle date
						if(activity != null && !activity.idle)
						{
							// The previous user's entry is always the last one added, so removing
							// the final element drops exactly that user.
							result.remove(result.size() - 1);
						}
						result.add(activity = new UserIdleActivity(username = rs.getString(1)));
					}
					if((time = rs.getTimestamp(3)).after(idleDate))
					{
						activity.idle = false;
					} else
					{
						// The stored short is an Activity ordinal, so it indexes Activity.values()
						// to recover the constant; a value outside the enum's range throws and
						// ends the scan.
						activity.timestamps.put(Activity.values()[rs.getShort(2)], time);
					}
				}
				// Same check for the last user
				if(activity != null && !activity.idle)
				{
					result.remove(result.size() - 1);
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
		return result;
	}

	/**
	 * Return the number of locked users on the server.
	 * 
	 * @return the number of locked users.
	 */
	@Override
	public int getLockedUserCount()
	{
		// Counts distinct user ids among the returned rows, counting an id once each time it
		// differs from the row before. Rows for one user must therefore be adjacent: ids 4, 4, 7
		// give 2. Returns -1 on error.
		int numberOfLockedUsers = 0;

		logger.debugEntering();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				long numberOfTries = policyGroup.getLong("logintries");

				// A positive logintries adds a third parameter holding the lock threshold, cast to
				// short; 0 or less uses the query that ignores login counts.
				stat = connection.prepareStatement((numberOfTries > 0 ? SQL_COUNT_LOCKED_USERS_HONOURING_MAX_LOGINS : SQL_COUNT_LOCKED_USERS_IGNORING_MAX_LOGINS));
				stat.setShort(1, (short) PINsafeUser.PolicyFlag.LOCKED.ordinal());
				stat.setBoolean(2, true);
				if(numberOfTries > 0)
				{
					stat.setShort(3, (short) numberOfTries);
				}
				rs = stat.executeQuery();
				int lastID = -1;
				while(rs.next())
				{
					int newID = rs.getInt(1);
					if(newID != lastID)
					{
						numberOfLockedUsers++;
						lastID = newID;
					}
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			numberOfLockedUsers = -1;
		}
		logger.debugLeaving(numberOfLockedUsers);
		return numberOfLockedUsers;
	}

	@Override
	public Set<String> getLockedUsers(int serverID)
	{
		// Chooses one of four queries from two switches: a positive logintries adds the lock
		// threshold, and a positive server id restricts to that server. Returns null on error.
		Set<String> users;
		logger.debugEntering();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				String sql;
				long numberOfTries = policyGroup.getLong("logintries");
				if(numberOfTries > 0)
				{
					sql = (serverID > 0 ? SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS_GIVEN_SERVER_ID : SQL_SELECT_LOCKED_USERS_HONOURING_MAX_LOGINS);
				} else
				{
					sql = (serverID > 0 ? SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS_GIVEN_SERVER_ID : SQL_SELECT_LOCKED_USERS_IGNORING_MAX_LOGINS);
				}
				stat = connection.prepareStatement(sql);
				stat.setShort(1, (short) PINsafeUser.PolicyFlag.LOCKED.ordinal());
				stat.setBoolean(2, true);
				// Optional parameters start at index 3, so the server id lands at 3 when no
				// threshold is bound and at 4 when one is.
				int i = 3;
				if(numberOfTries > 0)
				{
					stat.setShort(i++, (short) numberOfTries);
				}
				if(serverID > 0)
				{
					stat.setInt(i, serverID);
				}
				users = new LinkedHashSet<String>();
				rs = stat.executeQuery();
				while(rs.next())
				{
					users.add(rs.getString(1));
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			users = null;
		}
		logger.debugLeaving(users);
		return users;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public Set<String> getPinlessUsers(int serverID)
	{
		Set<String> result;
		logger.debugEntering();
		result = getUsersWithRight(PINsafeUser.UserRight.PINLESS, serverID);
		logger.debugLeaving(result);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrevel.pinsafe.user.Database#getServerID(java.lang.String)
	 */
	@Override
	public int getServerID(String serverName)
	{
		// Uses a pooled connection, returned through tidy. Returns -1 when the name is unknown or
		// on any error.
		int serverID = -1;
		logger.debugEntering(serverName);
		try
		{
			Connection conn = ConnectionPoolManager.getInstance().getConnection();
			try
			{
				serverID = getServerID(serverName, conn);
			} finally
			{
				tidy(conn);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
		logger.debugLeaving(serverID);
		return serverID;
	}

	/**
	 * Runs on the caller's connection and leaves it open. Returns -1 when no row matches; errors
	 * are logged and also give -1.
	 */
	protected int getServerID(String serverName, Connection conn)
	{
		int serverID = -1;
		logger.debugEntering(serverName);
		try
		{
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = conn.prepareStatement(SQL_SELECT_SERVER_ID_GIVEN_SERVER_NAME);
				stat.setString(1, serverName);
				rs = stat.executeQuery();
				if(rs.next())
				{
					serverID = rs.getInt(1);
				}
			} finally
			{
				tidy(rs, stat);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
		logger.debugLeaving(serverID);
		return serverID;
	}

	@Override
	public String getServerName(int serverID)
	{
		logger.debugEntering(serverID);
		String serverName = null;
		Connection conn = null;
		try
		{
			conn = ConnectionPoolManager.getInstance().getConnection();
			serverName = getServerName(serverID, conn);
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		} finally
		{
			tidy(conn);
		}

		logger.debugLeaving(serverName);
		return serverName;

	}

	/**
	 * Exceptions propagate to the caller, which owns conn; null is returned when the id has no
	 * row.
	 */
	private String getServerName(int serverID, Connection conn) throws Exception
	{
		String serverName = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try
		{
			stat = conn.prepareStatement(SQL_SELECT_SERVER_NAME_GIVEN_SERVER_ID);
			stat.setInt(1, serverID);

			rs = stat.executeQuery();
			if(rs.next())
			{
				serverName = rs.getString(1);
			}
		} finally
		{
			tidy(rs, stat);
		}

		logger.debugLeaving(serverName);
		return serverName;
	}

	@Override
	public Map<String, Integer> getServers()
	{
		// Maps server name to id. If two rows shared a name, the later row's id would win. On
		// error the entries read so far are returned.
		Map<String, Integer> servers = new HashMap<String, Integer>();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = connection.prepareStatement(SQL_SELECT_SERVER_ID_AND_SERVER_NAME);
				rs = stat.executeQuery();
				while(rs.next())
				{
					servers.put(rs.getString(2), rs.getInt(1));
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error(e);
		}
		return servers;
	}

	@Override
	public Set<String> getSingleChannelUsers(int serverID)
	{
		Set<String> result;
		logger.debugEntering();
		result = getUsersWithRight(PINsafeUser.UserRight.SINGLE, serverID);
		logger.debugLeaving(result);
		return result;
	}

	@Override
	public Set<String> getTokenUsers(int serverID)
	{
		Set<String> result;
		logger.debugEntering();
		result = getUsersWithRight(PINsafeUser.UserRight.SWIVLET, serverID);
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Return the total number of users on the server.
	 * 
	 * @return the number of users.
	 */
	@Override
	public int getTotalUserCount()
	{
		// A server id of 0 makes getUserCount count users on every server.
		return getUserCount(0);
	}

	/**
	 * Factory hook used by addUser: subclasses can override it to return another PINsafeUser.
	 * returnConnection tells the user object whether to give the connection back to the pool when
	 * it is done.
	 */
	protected PINsafeUser getUser(Connection connection, int userID, String userName, int serverID, String serverName, boolean returnConnection)
	{
		return new PINsafeUserImpl(connection, userID, userName, serverID, serverName, returnConnection);
	}

	/**
	 * Same as the overload above, but also passes the stored account creation time.
	 */
	protected PINsafeUser getUser(Connection connection, int userID, String userName, int serverID, String serverName, Timestamp creationTime, boolean returnConnection)
	{
		return new PINsafeUserImpl(connection, userID, userName, serverID, serverName, creationTime, returnConnection);
	}

	/**
	 * Get a PINsafeUser object for the named user.
	 * 
	 * @param userName
	 *            the name of the user to retrieve.
	 */
	@Override
	public PINsafeUser getUser(String userName)
	{
		// A null name returns null without touching the database. In case-insensitive mode the
		// name is lowercased to match the lowercased copy that insertUser stores. When found, the
		// connection stays open and moves to the new user object, which must be closed to release
		// it, as importData does with masterUser. When not found, it goes straight back to the
		// pool. On error it is returned and null is the result.
		PINsafeUser user = null;
		if(userName != null)
		{
			logger.debugEntering(userName);
			{
				Connection connection = null;
				try
				{
					connection = ConnectionPoolManager.getInstance().getConnection();
					PreparedStatement stat = null;
					ResultSet rs = null;
					try
					{
						if(isCaseSensitive())
						{
							stat = connection.prepareStatement(SQL_SELECT_USER_DETAILS_HONOURING_CASE);
							stat.setString(1, userName);
						} else
						{
							stat = connection.prepareStatement(SQL_SELECT_USER_DETAILS_IGNORING_CASE);
							stat.setString(1, userName.toLowerCase());
						}
						// The ACCOUNT_CREATED ordinal selects which activity row provides the
						// creation timestamp in column 3.
						stat.setShort(2, (short) Activity.ACCOUNT_CREATED.ordinal());
						rs = stat.executeQuery();
						if(rs.next())
						{
							int userID = rs.getInt(1);
							String storedUserName = rs.getString(2);
							Timestamp accountCreatedTime = rs.getTimestamp(3);
							int serverID = rs.getInt(4);
							String serverName = rs.getString(5);
							// The result set is closed before the connection is handed over, so
							// only the statement remains for the finally block.
							rs.close();

							// The connection given to the user runs in manual-commit mode at the
							// configured isolation level.
							connection.setAutoCommit(false);
							connection.setTransactionIsolation(isolation);
							// The stored user name is passed on, so the object carries the
							// database's spelling rather than the caller's casing.
							user = getUser(connection, userID, storedUserName, serverID, serverName, accountCreatedTime, true);
						} else
						{
							ConnectionPoolManager.getInstance().returnConnection(connection);
							connection = null;
						}
					} finally
					{
						tidy(rs, stat);
					}
				} catch(Exception e)
				{
					if(connection != null)
					{
						try
						{
							ConnectionPoolManager.getInstance().returnConnection(connection);
						} catch(Exception e1)
						{
						}
					}
					logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
					user = null;
				}
			}
			logger.debugLeaving(user);
		}
		return user;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrevel.pinsafe.user.Database#getUser(java.lang.String, int)
	 */
	@Override
	public PINsafeUser getUser(String userName, int serverID)
	{
		// Same lookup and connection handover as getUser(String), but only a user on the given
		// server matches; the server id is bound as the second parameter.
		PINsafeUser user = null;
		logger.debugEntering(userName);
		{
			Connection connection = null;
			try
			{
				connection = ConnectionPoolManager.getInstance().getConnection();
				PreparedStatement stat = null;
				ResultSet rs = null;
				try
				{
					if(isCaseSensitive())
					{
						stat = connection.prepareStatement(SQL_SELECT_USER_DETAILS_FOR_SERVER_HONOURING_CASE);
						stat.setString(1, userName);
					} else
					{
						stat = connection.prepareStatement(SQL_SELECT_USER_DETAILS_FOR_SERVER_IGNORING_CASE);
						stat.setString(1, userName.toLowerCase());
					}
					stat.setInt(2, serverID);
					stat.setShort(3, (short) Activity.ACCOUNT_CREATED.ordinal());
					rs = stat.executeQuery();
					if(rs.next())
					{
						int userID = rs.getInt(1);
						String storedUserName = rs.getString(2);
						Timestamp accountCreatedTime = rs.getTimestamp(3);
						int usersServerID = rs.getInt(4);
						String serverName = rs.getString(5);
						rs.close();

						connection.setAutoCommit(false);
						connection.setTransactionIsolation(isolation);
						user = getUser(connection, userID, storedUserName, usersServerID, serverName, accountCreatedTime, true);
					} else
					{
						ConnectionPoolManager.getInstance().returnConnection(connection);
						connection = null;
					}
				} finally
				{
					tidy(rs, stat);
				}
			} catch(Exception e)
			{
				if(connection != null)
				{
					try
					{
						ConnectionPoolManager.getInstance().returnConnection(connection);
					} catch(Exception e1)
					{
					}
				}
				logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
				user = null;
			}
		}
		logger.debugLeaving(user);

		return user;
	}

	@Override
	public int getUserCount(int serverID)
	{
		// Keeps the value from the last row read. Returns 0 when there are no rows or on error.
		int count = 0;
		logger.debugEntering(serverID);
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = connection.prepareStatement((serverID > 0 ? SQL_COUNT_USERS_GIVEN_SERVER_ID : SQL_COUNT_USERS));
				if(serverID > 0)
				{
					stat.setInt(1, serverID);
				}
				rs = stat.executeQuery();
				while(rs.next())
				{
					count = rs.getInt(1);
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
		logger.debugLeaving(count);
		return count;
	}

	/**
	 * Get the ID for the user name.
	 * 
	 * @param userName
	 *            the user name.
	 * 
	 * @return the corresponding ID or -1 for unknown users.
	 */
	@Override
	public int getUserId(String userName)
	{
		// Returns -1 for an unknown name or on error; in case-insensitive mode the name is
		// lowercased before the lookup.
		int id = -1;

		logger.debugLeaving(userName);
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				if(isCaseSensitive())
				{
					stat = connection.prepareStatement(SQL_SELECT_USER_ID_HONOURING_CASE_GIVEN_USER_NAME);
					stat.setString(1, userName);
				} else
				{
					stat = connection.prepareStatement(SQL_SELECT_USER_ID_IGNORING_CASE_GIVEN_USER_NAME);
					stat.setString(1, userName.toLowerCase());
				}
				rs = stat.executeQuery();
				if(rs.next())
				{
					id = rs.getInt(1);
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
		logger.debugLeaving(id);
		return id;
	}

	/**
	 * Builds the user-and-rights query and appends one parameter per placeholder, in placeholder
	 * order. whereClause stays true until the first condition, which gets " WHERE "; later ones
	 * get " AND ". For example, server 2, filter "ab", lockedOnly and lockCount 5 give the
	 * parameters [2, "ab", LOCKED ordinal, 5]. The filter value is bound unchanged.
	 */
	protected String getUserListSql(int serverID, int startIndex, int count, String filter, boolean lockedOnly, boolean disabledOnly, int lockCount, SQLParamList parameters)
	{
		boolean whereClause = true;
		StringBuilder sql = new StringBuilder(_SQL_SELECT_USER_NAMES_AND_RIGHTS);
		if(lockedOnly || disabledOnly)
		{
			sql.append(_SQL_POLICY_FLAGS_TABLE_AS_P);
		}
		if(serverID > 0)
		{
			sql.append(whereClause ? " WHERE " : " AND ");
			whereClause = false;
			sql.append(_SQL_QRY_USERS_SERVER_ID);
			parameters.addInt(serverID);
		}
		if(filter != null && !"".equals(filter))
		{
			sql.append(whereClause ? " WHERE " : " AND ");
			whereClause = false;
			sql.append(_SQL_QRY_USER_NAME_LIKE);
			parameters.addString(filter);
		}
		if(lockedOnly)
		{
			sql.append(whereClause ? " WHERE " : " AND ");
			whereClause = false;
			sql.append(_SQL_JOIN_USERS_POLICY_FLAGS);
			sql.append(" AND ");
			parameters.addInt(PINsafeUser.PolicyFlag.LOCKED.ordinal());
			// A positive lockCount adds the threshold condition and its parameter after the LOCKED
			// flag type.
			if(lockCount > 0)
			{
				sql.append(_SQL_QRY_POLICY_FLAG_SET_WITH_LOCK_COUNT);
				parameters.addInt(lockCount);
			} else
			{
				sql.append(_SQL_QRY_POLICY_FLAG_SET);
			}
		}
		if(disabledOnly)
		{
			sql.append(whereClause ? " WHERE " : " AND ");
			whereClause = false;
			sql.append(_SQL_JOIN_USERS_POLICY_FLAGS);
			sql.append(" AND ");
			sql.append(_SQL_QRY_POLICY_FLAG_SET);
			parameters.addInt(PINsafeUser.PolicyFlag.DISABLED.ordinal());
		}
		// Ordering by the lower-cased name keeps each user's rows together, which the
		// buildUserList variants rely on.
		sql.append(_SQL_ORDER_BY_LOW_USER_NAME);
		return sql.toString();
	}

	@Override
	public Set<String> getUsers(int serverID)
	{
		Set<String> users;
		logger.debugEntering();
		// Offset 0 and the largest int as the limit return every user.
		users = getUsers(serverID, 0, Integer.MAX_VALUE);
		logger.debugLeaving(users);
		return users;
	}

	/**
	 * Skips offset rows by stepping the cursor, then collects names until limit distinct names are
	 * held. A negative offset skips nothing. Returns null on error.
	 */
	@Override
	public Set<String> getUsers(int serverID, int offset, int limit)
	{
		Set<String> users;
		logger.debugEntering();
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				stat = connection.prepareStatement((serverID > 0 ? SQL_SELECT_USER_NAME_GIVEN_SERVER_ID : SQL_SELECT_USERS));
				if(serverID > 0)
				{
					stat.setInt(1, serverID);
				}
				rs = stat.executeQuery();
				users = new LinkedHashSet<String>();
				for(int i = 0; i < offset; i++)
				{
					if(!rs.next())
					{
						break;
					}
				}
				// next() is called before the size check, so the loop advances one row past the
				// last name it keeps.
				while(rs.next() && users.size() < limit)
				{
					users.add(rs.getString(1));
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			users = null;
		}
		logger.debugLeaving(users);
		return users;
	}

	@Override
	public Set<String> getUsers(int serverID, String pattern)
	{
		Set<String> users;
		logger.debugEntering(pattern);
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				if(serverID > 0)
				{
					stat = connection.prepareStatement(SQL_SELECT_USER_NAME_GIVEN_PATTERN_AND_SERVER_ID);
				} else
				{
					stat = connection.prepareStatement(SQL_SELECT_USER_NAME_GIVEN_PATTERN);
				}
				// The pattern is lowercased and wrapped in % wildcards, so "ann" matches any name
				// containing "ann". A null pattern throws inside the try, which yields null.
				stat.setString(1, "%" + pattern.toLowerCase() + "%");
				if(serverID > 0)
				{
					stat.setInt(2, serverID);
				}
				rs = stat.executeQuery();
				users = new LinkedHashSet<String>();
				while(rs.next())
				{
					users.add(rs.getString(1));
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			users = null;
		}
		logger.debugLeaving(users);
		return users;
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndRights(int serverID, int startUserNumber, int numberOfUsers, String userNamePrefix, boolean lockedUsersOnly, boolean disabledUsersOnly)
	{
		SortedMap<String, UserProfile> users;
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			// The lock threshold is read from the configuration on every call instead of from
			// policyGroup.
			int lockCount = ConfigurationStore.getSection("policy").getGroup("general").getLong("logintries").intValue();
			try
			{
				SQLParamList params = new SQLParamList();
				// A scroll-insensitive result set is required because the list builders call
				// rs.absolute to skip to startUserNumber.
				stat = connection.prepareStatement(getUserListSql(serverID, startUserNumber, numberOfUsers, userNamePrefix, lockedUsersOnly, disabledUsersOnly, lockCount, params),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				for(int i = 0; i < params.size(); i++)
				{
					// JDBC parameters are 1-based, hence i + 1, and each value is bound with the
					// SQL type stored beside it.
					stat.setObject(i + 1, params.getValue(i), params.getType(i));
				}
				rs = stat.executeQuery();
				users = buildUserList(rs, startUserNumber, numberOfUsers, lockCount);
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			users = null;
		}
		logger.debugLeaving(users);
		return users;
	}

	/**
	 * A right's enum ordinal serves as the group id in the membership query. A positive server id
	 * adds a second parameter. The HashSet gives no order. Returns null on error.
	 */
	private Set<String> getUsersWithRight(PINsafeUser.UserRight right, int serverID)
	{
		Set<String> users;
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			ResultSet rs = null;
			try
			{
				users = new HashSet<String>();
				stat = connection.prepareStatement((serverID > 0 ? SQL_SELECT_USER_NAME_GIVEN_GROUP_ID_AND_SERVER_ID : SQL_SELECT_USER_NAME_GIVEN_GROUP_ID));
				stat.setInt(1, right.ordinal());
				if(serverID > 0)
				{
					stat.setInt(2, serverID);
				}
				rs = stat.executeQuery();
				while(rs.next())
				{
					users.add(rs.getString(1));
				}
			} finally
			{
				tidy(rs, stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			users = null;
		}
		logger.debugLeaving(users);
		return users;
	}

	/**
	 * Returns 0 when the version query fails or returns no row; open() treats 0 as "no schema
	 * yet".
	 */
	protected int getVersion(Statement st)
	{
		short ret = 0;
		ResultSet rs = null;
		try
		{
			rs = st.executeQuery(SQL_SELECT_VERSION);
			if(rs != null && rs.next())
			{
				ret = rs.getShort(1);
			}
		} catch(SQLException ex)
		{
			// Silently fail, we can assume an error here means the version
			// table hasn't been created.
		} finally
		{
			tidy(rs);
		}
		return ret;
	}

	/**
	 * Copies every row that table.exportSql returns from the source into the target, binding and
	 * executing one import statement per row. Any failure, including a missing user id mapping, is
	 * thrown as a DatabaseException.
	 */
	private void importData(Connection exportDatabase, Connection importDatabase, Table table, Map<Integer, Integer> userIDs) throws DatabaseException
	{
		try
		{
			PreparedStatement importStatement = null;
			Statement exportStatement = null;
			ResultSet exportData = null;
			try
			{
				importStatement = importDatabase.prepareStatement(table.importSql());
				exportStatement = exportDatabase.createStatement();
				exportData = exportStatement.executeQuery(table.exportSql());
				while(exportData.next())
				{
					table.importFields(importStatement, exportData, userIDs);
					importStatement.executeUpdate();
				}
			} finally
			{
				tidy(exportData, exportStatement);
				tidy(importStatement);
			}
		} catch(Exception e)
		{
			throw new DatabaseException(e);
		}
	}

	/**
	 * Replaces the target's contents with the source's. It deletes the target servers and
	 * recreates each source server, recording old id to new id. It then deletes the target users
	 * and recreates each source user through addUser, copying credentials and recording the user
	 * id mapping. Finally it copies the remaining tables with ids remapped. The source connection
	 * is reopened for each phase, and any failure is thrown as a DatabaseException.
	 */
	@Override
	public void importData(Database database) throws DatabaseException
	{
		try
		{
			Statement st = null;
			Map<Integer, Integer> userIDMap = new HashMap<Integer, Integer>();
			Connection importDatabase = getConnection();
			Connection exportDatabase = null;
			ResultSet exportData = null;
			Map<Integer, Integer> serverIDs = new HashMap<Integer, Integer>();
			try
			{
				try
				{
					st = importDatabase.createStatement();
					st.execute(SQL_DELETE_SERVERS);
				} finally
				{
					tidy(st);
				}
				try
				{
					exportDatabase = database.getConnection();
					st = exportDatabase.createStatement();
					exportData = st.executeQuery(SQL_SELECT_SERVER_ID_AND_SERVER_NAME);
					while(exportData.next())
					{
						int oldID = exportData.getInt(1);
						// Passing false makes createServer throw if the name already exists in the
						// target, which ends the import.
						int newID = createServer(exportData.getString(2), importDatabase, false);
						serverIDs.put(oldID, newID);
					}
				} finally
				{
					tidy(exportData, st);
					if(exportDatabase != null)
					{
						exportDatabase.close();
					}
				}
				try
				{
					st = importDatabase.createStatement();
					st.execute(SQL_DELETE_USERS);
				} finally
				{
					tidy(st);
				}
				try
				{
					exportDatabase = database.getConnection();
					st = exportDatabase.createStatement();
					exportData = st.executeQuery(SQL_SELECT_USERS_REPOS_NAME_USER_NAME_SERVER_ID_NAME_AND_CREATION_TIME);
					while(exportData.next())
					{
						PINsafeUser user = null;
						PINsafeUser masterUser = null;
						try
						{
							// Columns are 1 repository, 2 user name, 3 source server id, 4 rights
							// group and 5 creation time. The source server id is translated
							// through serverIDs, and the target connection is passed in so addUser
							// neither borrows nor releases a pooled one.
							user = addUser(exportData.getString(1), exportData.getString(2), exportData.getTimestamp(5), serverIDs.get(exportData.getInt(3)), importDatabase, exportData
									.getString(4));
							// The source user is fetched by name to read its credentials. Its
							// getUser call holds a connection, so the object is closed in the
							// finally block.
							masterUser = database.getUser(exportData.getString(2));
							Tuple master = masterUser.getCredentials();
							user.setCredentials((String) master.a(), (String) master.b());
							userIDMap.put(masterUser.getID(), user.getID());
						} finally
						{
							if(masterUser != null)
							{
								masterUser.close();
							}
						}
					}
					// addUser switched this connection to manual commit and set its isolation
					// level. Closing it and opening a new direct connection gives the table copies
					// a connection in the driver's default state.
					importDatabase.close();
					importDatabase = this.getConnection();
					// USERS comes last because it updates the counters on rows that addUser
					// created, and every user-keyed table depends on userIDMap, which is complete
					// only after the user loop.
					importData(exportDatabase, importDatabase, Table.AUDIT, userIDMap);
					importData(exportDatabase, importDatabase, Table.ALERT, userIDMap);
					importData(exportDatabase, importDatabase, Table.MEMBERSHIP, userIDMap);
					importData(exportDatabase, importDatabase, Table.POLICY_FLAGS, userIDMap);
					importData(exportDatabase, importDatabase, Table.ACTIVITY, userIDMap);
					importData(exportDatabase, importDatabase, Table.TOKEN_STRINGS, userIDMap);
					importData(exportDatabase, importDatabase, Table.TRANS_STRINGS, userIDMap);
					importData(exportDatabase, importDatabase, Table.TRANSPORT, userIDMap);
					importData(exportDatabase, importDatabase, Table.USER_GROUP, userIDMap);
					importData(exportDatabase, importDatabase, Table.USERS, userIDMap);
				} finally
				{
					tidy(exportData, st);
				}
			} finally
			{
				tidy(importDatabase);
				if(exportDatabase != null)
				{
					exportDatabase.close();
				}
			}
		} catch(Exception e)
		{
			throw new DatabaseException(e);
		}
	}

	/**
	 * Stores both the name and its lowercased form, so case-insensitive lookups can match on the
	 * second. Returns the generated key, or 0 when no row was inserted or no key came back. SQL
	 * errors propagate to the caller.
	 */
	protected int insertUser(Connection connection, String repositoryName, String userName, int serverID) throws SQLException
	{
		int userID = 0;
		PreparedStatement stat = null;
		ResultSet rs = null;
		try
		{
			stat = connection.prepareStatement(SQL_INSERT_USER, Statement.RETURN_GENERATED_KEYS);

			stat.setString(1, repositoryName);
			stat.setString(2, userName);
			stat.setString(3, userName.toLowerCase());
			stat.setInt(4, serverID);
			int i = stat.executeUpdate();
			if(i == 1)
			{
				rs = stat.getGeneratedKeys();
				if(rs.next())
				{
					userID = rs.getInt(1);
				}
			}
		} finally
		{
			tidy(rs, stat);
		}
		return userID;
	}

	@Override
	public boolean isCaseSensitive()
	{
		// Read on each call, so a configuration change affects the next lookup.
		return storeGroup.getBoolean("casesensitiveuser");
	}

	/**
	 * Is this database read only?
	 * 
	 * @return true if the database is read only.
	 */
	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	/**
	 * Open the database.
	 * 
	 * If no database already exists in the repository a new database will be created.
	 * 
	 * @exception DatabaseException
	 *                is thrown if a an error occurs in opening the storage.
	 */
	@Override
	public void open() throws DatabaseException
	{
		// Permits both creating a missing schema and upgrading an existing one.
		openDatabase(true, true);
	}

	/**
	 * Picks the action from the stored version. With 0, it creates the tables, or throws
	 * LOG_NO_DATABASE_EXISTS when creation is not allowed. Any other version requires canUpdate,
	 * or LOG_DATABASE_EXISTS is thrown. Versions below 3400 are upgraded and then stamped 3400;
	 * for example, 3300 runs only the 3400 step before the row changes from 3300 to 3400.
	 */
	protected void open(Statement st, boolean canCreate, boolean canUpdate) throws SQLException, DatabaseException
	{
		int version = getVersion(st);
		if(version == 0)
		{
			if(!canCreate)
			{
				throw new DatabaseException("LOG_NO_DATABASE_EXISTS");
			}
			createTables(st);
		} else
		{
			if(!canUpdate)
			{
				throw new DatabaseException("LOG_DATABASE_EXISTS");
			}
			if(version < 3400)
			{
				upgrade(st, version);
				st.executeUpdate("UPDATE " + VERSION + " " + "SET " + VERSION_VERSION + " = " + 3400 + " WHERE " + VERSION_VERSION + " = " + version);
			}
		}
	}

	/**
	 * Needs a non-empty driver class name and URL. It loads the driver by reflection, opens one
	 * direct connection, runs open(Statement, ...) on it and always closes it. The open flag is
	 * set only after that succeeds, and every failure is logged and thrown as a DatabaseException.
	 */
	protected void openDatabase(boolean canCreate, boolean canUpdate) throws DatabaseException
	{
		if(driver.length() > 0)
		{
			try
			{
				// Instantiating the driver class runs its static initialisation, which lets
				// DriverManager find it for the URL.
				Class.forName(driver).newInstance();
				logger.info("LOG_JDBC_DRIVER_LOADED", driver);
			} catch(ClassNotFoundException e)
			{
				logger.error("LOG_JDBC_DRIVER_LOAD_FAILED", e);
				throw new DatabaseException(e);
			} catch(InstantiationException e)
			{
				logger.error("LOG_JDBC_DRIVER_LOAD_FAILED", e);
				throw new DatabaseException(e);
			} catch(IllegalAccessException e)
			{
				logger.error("LOG_JDBC_DRIVER_LOAD_FAILED", e);
				throw new DatabaseException(e);
			}
			if(url.length() > 0)
			{
				try
				{
					Connection connection = this.getConnection();
					Statement st = null;
					try
					{
						st = connection.createStatement();
						open(st, canCreate, canUpdate);
					} finally
					{
						tidy(st);
						connection.close();
					}
					open = true;
					logger.info("LOG_JDBC_STORE_OPENED", url);
				} catch(Exception e)
				{
					logger.error("LOG_JDBC_OPEN_FAILED", e);
					throw new DatabaseException(e);
				}
			} else
			{
				logger.error("LOG_JDBC_MISSING_URL");
				throw new DatabaseException("LOG_JDBC_MISSING_URL");
			}
		} else
		{
			logger.error("LOG_JDBC_MISSING_DRIVER");
			throw new DatabaseException(LanguageStore.getPhrase("LOG_JDBC_MISSING_DRIVER"));
		}
	}

	@Override
	public void openExisting() throws DatabaseException
	{
		// Never creates a schema; an empty database ends in LOG_NO_DATABASE_EXISTS.
		openDatabase(false, true);
	}

	@Override
	public void registerConfiguration()
	{
	}

	@Override
	public void registerConfiguration(String option)
	{
	}

	/**
	 * Deletes the server's users before the server row itself. An unknown name does nothing, and
	 * errors are only logged.
	 */
	@Override
	public void removeServer(String serverName)
	{
		logger.debugEntering(serverName);
		int serverID = getServerID(serverName);
		if(serverID > 0)
		{
			try
			{
				Connection connection = ConnectionPoolManager.getInstance().getConnection();
				PreparedStatement stat = null;
				try
				{
					stat = connection.prepareStatement(SQL_DELETE_USERS_GIVEN_SERVER_ID);
					stat.setInt(1, serverID);
					stat.executeUpdate();
					// The first statement is closed by hand before the variable is reused, because
					// the finally block closes only the second.
					stat.close();
					stat = connection.prepareStatement(SQL_DELETE_SERVERS_GIVEN_SERVER_ID);
					stat.setInt(1, serverID);
					stat.executeUpdate();
				} finally
				{
					tidy(stat);
					ConnectionPoolManager.getInstance().returnConnection(connection);
				}
			} catch(Exception e)
			{
				logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			}
		}
	}

	/**
	 * Returns true whenever the delete runs, even if no row matched. The name is bound exactly as
	 * given.
	 */
	@Override
	public boolean removeUser(String userName)
	{
		boolean ok = false;
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try
			{
				stat = connection.prepareStatement(SQL_DELETE_USERS_GIVEN_USER_NAME);
				stat.setString(1, userName);
				stat.executeUpdate();
				ok = true;
			} finally
			{
				tidy(stat);
				ConnectionPoolManager.getInstance().returnConnection(connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Returns true only when exactly one row was deleted for that name on that server.
	 */
	@Override
	public boolean removeUser(String userName, int serverID)
	{
		boolean ok = false;
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try
			{
				stat = connection.prepareStatement(SQL_DELETE_USERS_GIVEN_USER_NAME_AND_SERVER_ID);
				stat.setString(1, userName);
				stat.setInt(2, serverID);
				ok = stat.executeUpdate() == 1;
			} finally
			{
				tidy(stat);
				ConnectionPoolManager.getInstance().returnConnection(connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			ok = false;
		}
		return ok;
	}

	/**
	 * Set the JDBC access parameters.
	 * 
	 * @param driver
	 *            the name of the JDBC driver class.
	 * @param url
	 *            the JDBC connection URL.
	 * @param username
	 *            the JDBC connection user name.
	 * @param password
	 *            the JDBC connection password.
	 */
	public void setConnectionParameters(String driver, String url, String username, String password)
	{
		// Stores the four values. A reopen happens only when the store is already open and a value
		// differs from a non-null previous one, so the first call never reopens. When the store is
		// open, each argument must be non-null because equals is called on it. A failed reopen is
		// logged, not thrown.
		boolean reopen = false;
		if(open)
		{
			reopen |= !driver.equals(this.driver) && this.driver != null;
			reopen |= !url.equals(this.url) && this.url != null;
			reopen |= !username.equals(this.username) && this.username != null;
			reopen |= !password.equals(this.password) && this.password != null;
		}
		this.driver = driver;
		this.url = url;
		this.username = username;
		this.password = password;
		if(reopen)
		{
			this.close();
			try
			{
				open();
			} catch(DatabaseException ex)
			{
				logger.error("LOG_STORE_OPEN_FAILED", ex);
			}
		}
	}

	/**
	 * If the connection is in manual-commit mode, any pending work is committed before the
	 * connection goes back to the pool. A null connection is ignored, and errors are logged.
	 */
	protected void tidy(Connection connection)
	{
		try
		{
			if(connection != null)
			{
				if(!connection.getAutoCommit())
				{
					connection.commit();
				}
				ConnectionPoolManager.getInstance().returnConnection(connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}
	}

	protected void tidy(ResultSet rs, Statement st, Connection conn)
	{
		// Released in dependency order: result set, then statement, then connection.
		tidy(rs);
		tidy(st);
		tidy(conn);
	}

	protected void tidy(Statement st, Connection conn)
	{
		tidy(st);
		tidy(conn);
	}

	/**
	 * Translates an old timestamp type, used as the array index, into the Activity ordinal stored
	 * in the activity table; upgrade indexes it with each stored type. The array is sized from
	 * TimestampType, and ten slots are filled here.
	 */
	protected short[] timestampActivityMap()
	{
		short[] map = new short[PINsafeUser.TimestampType.values().length];
		map[0] = (short) Activity.ACCOUNT_CREATED.ordinal();
		map[1] = (short) Activity.USER_LOGIN.ordinal();
		map[2] = (short) Activity.CHANGE_PIN.ordinal();
		map[3] = (short) Activity.SELF_RESET.ordinal();
		map[4] = (short) Activity.PIN_RESET.ordinal();
		map[5] = (short) Activity.PASSWORD_RESET.ordinal();
		map[6] = (short) Activity.ACCOUNT_DISABLED.ordinal();
		map[7] = (short) Activity.ACCOUNT_ENABLED.ordinal();
		map[8] = (short) Activity.ACCOUNT_LOCKED.ordinal();
		map[9] = (short) Activity.ACCOUNT_UNLOCKED.ordinal();
		return map;
	}

	@Override
	public boolean updateServerName(int serverID, String newName) throws DatabaseException
	{
		// A name already used by another server gives false. If the name belongs to this same
		// server, the result is true without an update.
		int id = getServerID(newName);
		if(id > 0)
		{
			if(id != serverID)
			{
				logger.error("LOG_REPOSITORY_SERVER_EXISTS", newName);
				return false;
			}
			return true;
		}
		try
		{
			Connection connection = ConnectionPoolManager.getInstance().getConnection();
			PreparedStatement stat = null;
			try
			{
				stat = connection.prepareStatement(SQL_UPDATE_SERVER_NAME_GIVEN_SERVER_ID);
				stat.setString(1, newName);
				stat.setInt(2, serverID);
				int ret = stat.executeUpdate();
				// Zero updated rows means the server id does not exist.
				if(ret == 0)
				{
					logger.error("LOG_NO_SERVER_EXISTS", serverID);
					return false;
				}
				return true;
			} finally
			{
				tidy(stat, connection);
			}
		} catch(Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
			return false;
		}
	}

	/**
	 * Below 3300 it creates the servers table, fills it from configuration, and gives existing
	 * users the last configured server's id. Below 3400 it copies the old timestamp rows into the
	 * new activity table through the type map, then creates the audit table and drops the
	 * timestamps table. Each step is synchronized on the runtime class, so concurrent opens in one
	 * JVM do not interleave them. SQL errors are thrown as DatabaseException.
	 */
	protected void upgrade(Statement st, int version) throws DatabaseException
	{
		if(version < 3300)
		{
			synchronized(getClass())
			{
				try
				{
					createServers(st);
					upgradeUserServerID(st, createInitialRepositories(st));
				} catch(SQLException ex)
				{
					throw new DatabaseException(ex);
				}
			}
		}
		if(version < 3400)
		{
			synchronized(getClass())
			{
				Connection conn = null;
				ResultSet rs = null;
				PreparedStatement stat = null;
				try
				{
					try
					{
						// The inserts use a separate connection, because executing another
						// statement on st would close the result set the loop is still reading.
						conn = getConnection();
						short[] map = timestampActivityMap();
						createActivity(st);
						rs = st.executeQuery(SQL_SELECT_TIMESTAMPS);
						stat = conn.prepareStatement(SQL_INSERT_ACTIVITY_GIVEN_USER_ID_ACTIVITY_AND_TIME);
						while(rs.next())
						{
							stat.setInt(1, rs.getInt(1));
							stat.setShort(2, map[rs.getShort(2)]);
							stat.setTimestamp(3, rs.getTimestamp(3));
							stat.executeUpdate();
						}
						createAudit(st);
						st.executeUpdate(SQL_DROP_TABLE_TIMESTAMPS);
					} finally
					{
						tidy(rs, stat);
						if(conn != null)
						{
							conn.close();
						}
					}
				} catch(SQLException ex)
				{
					throw new DatabaseException(ex);
				}
			}
		}
	}

	protected void upgradeUserServerID(Statement st, int defaultID) throws SQLException
	{
		// NOT NULL with a default fills the new column for every existing user row with defaultID.
		String sql = "ALTER TABLE " + USERS + " " + "ADD " + USERS_SERVER_ID + " SMALLINT NOT NULL " + "DEFAULT " + defaultID;
		st.executeUpdate(sql);
	}
}
