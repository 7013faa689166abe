package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Oracle version of the JDBC store. Columns get no sequence default here, so every insert into
 * servers or users names SEQUENCE.NextVal itself.
 */
public class Oracle10gDatabase extends JDBCDatabaseImpl {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(Oracle10gDatabase.class);

	public Oracle10gDatabase() throws DatabaseException
	{
		super(8);

		logger.debugEntering();

		logger.debugLeaving();
	}
	
	/**
	 * One alert per user, because UserID is the primary key. Deleting the user deletes the alert
	 * row through the cascade.
	 */
	@Override
	protected void createAlert(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE alert (UserID     INT          NOT NULL PRIMARY KEY REFERENCES users (userID) ON DELETE CASCADE, 
		// 	                   TransportID VARCHAR(32)  NOT NULL, 
		//                     Destination VARCHAR(128) NOT NULL)
		
		sql.append("CREATE TABLE ")
		   .append(ALERT)
		   .append(" (")
		   .append(ALERT_USERID)
		   .append(" INT NOT NULL PRIMARY KEY REFERENCES ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(") ON DELETE CASCADE, ")
		   .append(ALERT_TRANSPORTID)
		   .append(" VARCHAR(32) NOT NULL, ")
		   .append(ALERT_DESTINATION)
		   .append(" VARCHAR(128) NOT NULL")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}
	
	/**
	 * The composite key lets a user join a group only once. GroupID has no foreign key, so any
	 * number is accepted.
	 */
	@Override
	protected void createMembership(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE membership (UserID  INT NOT NULL REFERENCES users (userID) ON DELETE CASCADE, 
		// 		                 GroupID INT NOT NULL,
		//                          CONSTRAINT membership_pk PRIMARY KEY (UserID, GroupID))
		
		sql.append("CREATE TABLE ")
		   .append(MEMBERSHIP)
		   .append(" (")
		   .append(MEMBERSHIP_USERID)
		   .append(" INT NOT NULL REFERENCES ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(") ON DELETE CASCADE, ")
		   .append(MEMBERSHIP_GROUPID)
		   .append(" INT NOT NULL, ")
		   .append("CONSTRAINT ")
		   .append(MEMBERSHIP_MEMBERSHIP_PK)
		   .append(" PRIMARY KEY (")
		   .append(MEMBERSHIP_USERID)
		   .append(", ")
		   .append(MEMBERSHIP_GROUPID)
		   .append(")")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}
	
	/**
	 * Each user holds at most one value per flag type. A second flag of the same type must update
	 * the row, not insert another.
	 */
	@Override
	protected void createPolicyFlags(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE policyflags (UserID INT      NOT NULL REFERENCES users (userID) ON DELETE CASCADE,
		//                           Type   SMALLINT NOT NULL,
		//                           Value  SMALLINT NOT NULL,
		//                           CONSTRAINT policyflags_pk PRIMARY KEY (UserID, Type))
		
		sql.append("CREATE TABLE ")
		   .append(POLICY_FLAGS)
		   .append(" (")
		   .append(POLICY_FLAGS_USERID)
		   .append(" INT NOT NULL REFERENCES ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(") ON DELETE CASCADE, ")
		   .append(POLICY_FLAGS_TYPE)
		   .append(" SMALLINT NOT NULL, ")
		   .append(POLICY_FLAGS_VALUE)
		   .append(" SMALLINT NOT NULL, ")
		   .append("CONSTRAINT ")
		   .append(POLICY_FLAGS_POLICY_FLAGS_PK)
		   .append(" PRIMARY KEY (")
		   .append(POLICY_FLAGS_USERID)
		   .append(", ")
		   .append(POLICY_FLAGS_TYPE)
		   .append(")")
		   .append(")");
		   
		stmt.execute(sql.toString());		
	}
	
	/**
	 * The server ID comes from the same sequence as user IDs, so server and user IDs share one
	 * counter and have gaps in each table.
	 */
	@Override
	protected void insertServer(Statement stmt, String serverName) throws SQLException
	{
		// INSERT INTO Servers (Id, Name) VALUES (Servers_seq.NextVal, 'My Server')

		// Quotes are doubled so the name stays inside the SQL string literal
		String escapedName = serverName == null ? null : serverName.replace("'", "''");

		// The name is inlined as a literal, so a name like O'Neil is sent as 'O''Neil'.
		stmt.execute(
				"INSERT INTO " + 
				SERVER + 
				" (" + 
						SERVER_ID + 
						", " + 
						SERVER_NAME + 
				") VALUES (" + 
						SEQUENCE + 
						".NextVal, '" + 
						escapedName + 
				"')");
	}
	
	/**
	 * An existing name is rejected before any insert. Insert errors are only logged, so the caller
	 * learns of them only through the ID read back afterwards.
	 */
	@Override
	public int createServer(String serverName) throws DatabaseException {

		logger.debugEntering(serverName);
		if (getServerID(serverName) > 0)
		{
			logger.error("LOG_REPOSITORY_SERVER_EXISTS", serverName);
       
			throw new DatabaseException("LOG_REPOSITORY_SERVER_EXISTS");
		}
       
		try
		{
			Connection con = ConnectionPoolManager.getInstance().getConnection();
			Statement stmt = con.createStatement();
  		   
			try
			{
				insertServer(stmt, serverName);
			}
			finally 
			{
				if (stmt != null)
				{
					stmt.close();
				}
  		   	  
				// The connection goes back to the pool even when the insert throws.
				ConnectionPoolManager.getInstance().returnConnection(con);
			}
		}
		catch (Exception e)
		{
			logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
		}

		// The ID is read back by name because a plain Statement insert returns no key. Name is
		// UNIQUE, so the lookup finds at most one row.
		int id = getServerID(serverName);
		
		logger.debugLeaving(id);

		return id;
	}
	
	/**
	 * The ID has no default, which is why insertServer supplies NextVal. Names longer than 32
	 * characters are rejected by the column.
	 */
	@Override
	protected void createServers(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE servers (ID   INT         NOT NULL PRIMARY KEY,
		//                       Name VARCHAR(32) NOT NULL UNIQUE)
		
		sql.append("CREATE TABLE ")
		   .append(SERVER)
		   .append(" (")
		   .append(SERVER_ID)
		   .append(" INT NOT NULL PRIMARY KEY, ")
		   .append(SERVER_NAME)
		   .append(" VARCHAR(32) NOT NULL UNIQUE")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}
	
	@Override
	protected void createTimestamps(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE timestamps (UserID    INT       NOT NULL REFERENCES users (userID) ON DELETE CASCADE,
		//                          Type      SMALLINT  NOT NULL,
		//                          Timestamp TIMESTAMP NOT NULL,
		//                          CONSTRAINT timestamps_pk PRIMARY KEY (UserID, Type))
		
		sql.append("CREATE TABLE ")
		   .append(TIMESTAMPS)
		   .append(" (")
		   .append(TIMESTAMPS_USERID)
		   .append(" INT NOT NULL REFERENCES ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(") ON DELETE CASCADE, ")
		   .append(TIMESTAMPS_TYPE)
		   .append(" SMALLINT NOT NULL, ")
		   .append(TIMESTAMPS_TIME)
		   .append(" TIMESTAMP NOT NULL, ")
		   .append("CONSTRAINT ")
		   .append(TIMESTAMPS_TIMESTAMPS_PK)
		   .append(" PRIMARY KEY (")
		   .append(TIMESTAMPS_USERID)
		   .append(", ")
		   .append(TIMESTAMPS_TYPE)
		   .append(")")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}
	
	/**
	 * One string per (user, Ndex). CHAR(10) pads shorter values with trailing spaces, and they
	 * come back padded.
	 */
	@Override
	protected void createTokenStrings(Statement stmt) throws SQLException 
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE tokenstrings (UserID INT      NOT NULL REFERENCES users (userID) ON DELETE CASCADE, 
		//                            String CHAR(10) NOT NULL,
		//                            Ndex   SMALLINT    NOT NULL,
		//                            CONSTRAINT tokenstrings_pk PRIMARY KEY (UserID, Ndex))
		
		sql.append("CREATE TABLE ")
		   .append(TOKEN_STRINGS)
		   .append(" (")
		   .append(TOKEN_STRINGS_USERID)
		   .append(" INT NOT NULL REFERENCES ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(") ON DELETE CASCADE, ")
		   .append(TOKEN_STRINGS_STRING)
		   .append(" CHAR(10) NOT NULL, ")
		   .append(TOKEN_STRINGS_NDEX)
		   .append(" SMALLINT NOT NULL, ")
		   .append("CONSTRAINT ")
		   .append(TOKEN_STRINGS_TOKEN_STRINGS_PK)
		   .append(" PRIMARY KEY (")
		   .append(TOKEN_STRINGS_USERID)
		   .append(", ")
		   .append(TOKEN_STRINGS_NDEX)
		   .append(")")
		   .append(")");
		   
		stmt.execute(sql.toString());		
	}
	
	
	/**
	 * Same layout as the alert table: at most one transport row per user, removed with the user.
	 */
	@Override
	protected void createTransport(Statement stmt) throws SQLException 
	{
		StringBuilder sql = new StringBuilder(); 
		
		// CREATE TABLE Transport (UserID        INT          NOT NULL PRIMARY KEY REFERENCES users (userID) ON DELETE CASCADE, 
		//                         TransportID VARCHAR(32)  NOT NULL, 
		//                         Destination VARCHAR(128) NOT NULL)
		
		sql.append("CREATE TABLE ")
		   .append(TRANSPORT)
		   .append(" (")
		   .append(TRANSPORT_USERID)
		   .append(" INT NOT NULL PRIMARY KEY REFERENCES ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(") ON DELETE CASCADE, ")
		   .append(TRANSPORT_TRANSPORTID)
		   .append(" VARCHAR(32) NOT NULL, ")
		   .append(TRANSPORT_DESTINATION)
		   .append(" VARCHAR(128) NOT NULL")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}
	
	/**
	 * One string per (user, Ndex). CHAR(10) pads shorter values with spaces, as in tokenstrings.
	 */
	@Override
	protected void createTransStrings(Statement stmt) throws SQLException 
	{
		StringBuilder sql = new StringBuilder(); 
		
		// CREATE TABLE transstrings (UserID INT      NOT NULL REFERENCES users (userID) ON DELETE CASCADE, 
		//                            String CHAR(10) NOT NULL,
		//                            Ndex   SMALLINT NOT NULL,
		//                            CONSTRAINT transstrings_pk PRIMARY KEY (UserID, Ndex))
		
		sql.append("CREATE TABLE ")
		 .append(TRANS_STRINGS)
		 .append(" (")
		 .append(TRANS_STRINGS_USERID)
		 .append(" INT NOT NULL REFERENCES ")
		 .append(USERS)
		 .append(" (")
		 .append(USERS_USERID)
		 .append(") ON DELETE CASCADE, ")
		 .append(TRANS_STRINGS_STRING)
		 .append(" CHAR(10) NOT NULL, ")
		 .append(TRANS_STRINGS_NDEX)
		 .append(" SMALLINT NOT NULL, ")
		 .append("CONSTRAINT ")
		 .append(TRANS_STRINGS_TRANS_STRINGS_PK)
		 .append(" PRIMARY KEY (")
		 .append(TRANS_STRINGS_USERID)
		 .append(", ")
		 .append(TRANS_STRINGS_NDEX)
		 .append(")")
		 .append(")");
		   
		stmt.execute(sql.toString());		
	}
	
	/**
	 * This table has no primary key, so the same group name can be stored twice for one user. The
	 * index on the user ID serves lookups by user.
	 */
	@Override
	protected void createUserGroup(Statement stmt) throws SQLException 
	{
		StringBuilder sql = new StringBuilder(); 
		
		// CREATE TABLE user_group (USER_ID INT NOT NULL REFERENCES USERS (USERS_USERID) ON DELETE CASCADE, 
		// 							GROUP_NAME VARCHAR(512) NOT NULL)
		
		sql.append("CREATE TABLE ")
		 .append(USER_GROUP)
		 .append(" (")
		 .append(USER_GROUP_USER_ID)
		 .append(" INT NOT NULL REFERENCES ")
		 .append(USERS)
		 .append(" (")
		 .append(USERS_USERID)
		 .append(") ON DELETE CASCADE, ")
		 .append(USER_GROUP_GROUP_NAME)
		 .append(" VARCHAR(512) NOT NULL")
		 .append(")");
		   
		stmt.execute(sql.toString());
		
		
		// The builder is cleared so the index statement does not carry the table text. The index
		// can only be created once the table exists.
		sql.setLength(0);
		sql.append("CREATE INDEX ")
		 .append(USER_GROUP_USER_IDX)
		 .append(" ON ")
		 .append(USER_GROUP)
		 .append(" (")
		 .append(USER_GROUP_USER_ID)
		 .append(")");
		   
		stmt.execute(sql.toString());
	}

	/**
	 * Servers and users both draw IDs from this sequence, so it must exist before the first
	 * insertServer or insertUser. The first ID handed out is 1.
	 */
	@Override
	protected void createSequence(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
	    // create sequence Servers_seq (
        //	INCREMENT BY 1
        //	START WITH 1)
		
		sql.append("CREATE SEQUENCE ")
		   .append(SEQUENCE)
		   .append(" INCREMENT BY 1 START WITH 1");
		   
		stmt.execute(sql.toString());
	}
	
	/**
	 * LUsername is UNIQUE, so two names that differ only in case cannot both be stored. UserID has
	 * no default, so insertUser supplies NextVal.
	 */
	@Override
	protected void createUsers(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE users (UserID     INT          NOT NULL PRIMARY KEY, 
		//                     Repository VARCHAR(512) NOT NULL,
		//                     Username   VARCHAR(128) NOT NULL UNIQUE,
		//                     LUsername  VARCHAR(128) NOT NULL UNIQUE,
		//                     Credentials VARCHAR(256) DEFAULT '',
		//                     MsgCount   INT          DEFAULT 0 NOT NULL,
		//                     LockCount  SMALLINT     DEFAULT 0 NOT NULL,
		//         		       ResetCount SMALLINT     DEFAULT 0 NOT NULL,
		//                     Server     SMALLINT     NOT NULL)
		 
		sql.append("CREATE TABLE ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(" INT NOT NULL PRIMARY KEY, ")
		   .append(USERS_REPOSNAME)
		   .append(" VARCHAR(512) NOT NULL, ")
		   .append(USERS_USERNAME)
		   .append(" VARCHAR(128) NOT NULL UNIQUE, ")
		   .append(USERS_LUSERNAME)
		   .append(" VARCHAR(128) NOT NULL UNIQUE, ")
		   .append(USERS_CREDENTIALS)
		   .append(" VARCHAR(256) DEFAULT '', ")
		   .append(USERS_MSG_COUNT)
		   .append(" INT DEFAULT 0 NOT NULL, ")
		   .append(USERS_LOCK_COUNT)
		   .append(" SMALLINT DEFAULT 0 NOT NULL, ")
		   .append(USERS_RESET_COUNT)
		   .append(" SMALLINT DEFAULT 0 NOT NULL, ")
		   .append(USERS_SERVER)
		   .append(" SMALLINT NOT NULL")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}		

	/**
	 * Returns 0 when the insert does not change exactly one row or the follow-up lookup finds
	 * nothing. A null username throws before anything is executed.
	 */
	@Override
	protected int insertUser(Connection con, String repositoryName, String username, int serverID) throws SQLException {
		   
		PreparedStatement insertStmt;
		StringBuilder sql = new StringBuilder();
		int userID = 0;
		   
		sql.append("INSERT INTO ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(", ")
		   .append(USERS_REPOSNAME)
		   .append(", ")
		   .append(USERS_USERNAME)
		   .append(", ")
		   .append(USERS_LUSERNAME)
		   .append(", ")
		   .append(USERS_SERVER)
		   .append(") ")
		   .append("VALUES (")
		   .append(SEQUENCE)
		   .append(".NextVal, ?, ?, ?, ?)");   
		   
		// Oracle's driver returns the row's ROWID as the generated key, not the UserID value,
		// hence the second query.
		insertStmt = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
		try
		{

		insertStmt.setString(1, repositoryName);
		insertStmt.setString(2, username);
		// The lower-cased copy fills LUsername, whose UNIQUE constraint makes usernames unique
		// regardless of case.
		insertStmt.setString(3, username.toLowerCase());
		insertStmt.setInt(4, serverID);
		
		if(insertStmt.executeUpdate() == 1)
		{
			ResultSet rs = insertStmt.getGeneratedKeys();
			
			if(rs.next())
			{
				// The generated key is the row's ROWID; look the user ID up by it
				String rowid = rs.getString(1);
				rs.close();
				
				sql.setLength(0);
				sql.append("SELECT ")
				   .append(USERS_USERID)
				   .append(" FROM ")
				   .append(USERS)
				   .append(" ")
				   .append("WHERE ROWID = ?");
				
				// The insert statement is closed before the variable is reused, so only the SELECT
				// is left for the close at the end.
				insertStmt.close();
				insertStmt = con.prepareStatement(sql.toString());
					
				insertStmt.setString(1, rowid);
				
				rs = insertStmt.executeQuery();
				
				if(rs.next())
				{
					userID = rs.getInt(1);
				}	
			}
			rs.close();
		}		
		
		}
		finally
		{
			insertStmt.close();
		}
		
		return userID;
	}

	/**
	 * Adding a NOT NULL column to a table that already has rows needs a default. Every existing
	 * user is assigned to serverID.
	 */
	@Override
	protected void upgradeUserServerID(Statement stmt, int serverID) throws SQLException 
	{
		   stmt.executeUpdate("ALTER TABLE " + USERS + " ADD " + USERS_SERVER + " SMALLINT DEFAULT " + serverID + " NOT NULL");		   
	}	
}
