package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * PostgreSQL version. The ID columns default to NEXTVAL of the sequence, so inserts leave the ID
 * out.
 */
public class PostgreSQL74Database extends JDBCDatabaseImpl {
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PostgreSQL74Database.class);
	
	public PostgreSQL74Database() throws DatabaseException
	{
		super(8);
		
		logger.debugEntering();
		
		logger.debugLeaving();
	}
	
	/**
	 * The default refers to the sequence by name, so createSequence must run before this table is
	 * created.
	 */
	@Override
	protected void createServers(Statement stmt) throws SQLException
	{
	    StringBuilder sql = new StringBuilder();
	    
		// CREATE TABLE Servers (Id   INT         NOT NULL PRIMARY KEY DEFAULT NEXTVAL('Servers_seq'),
		// 		                 Name VARCHAR(32) NOT NULL UNIQUE)	    
	    
	    sql.append("CREATE TABLE ")
		   .append(SERVER)
		   .append(" (")
		   .append(SERVER_ID)
		   .append(" INT NOT NULL PRIMARY KEY DEFAULT NEXTVAL('")
           .append(SEQUENCE)
           .append("'), ")
		   .append(SERVER_NAME)
		   .append(" VARCHAR(32) NOT NULL UNIQUE")
		   .append(")");
	    
        stmt.execute(sql.toString());
	}
		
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
	 * This table uses the same sequence as servers, so user IDs are unique across both tables but
	 * not consecutive within one.
	 */
	@Override
	protected void createUsers(Statement stmt) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		
		// CREATE TABLE users (UserID     INT NOT NULL PRIMARY KEY DEFAULT NEXTVAL('Servers_seq'), 
		//                     Repository VARCHAR(512) NOT NULL,
	    //                     Username   VARCHAR(128) NOT NULL UNIQUE,
		//                     LUsername  VARCHAR(128) NOT NULL UNIQUE,
		//                     Credentials VARCHAR(256) NOT NULL DEFAULT '',
		//                     MsgCount   INT NOT NULL DEFAULT 0,
		//                     LockCount  SMALLINT NOT NULL DEFAULT 0,
		//         		       ResetCount SMALLINT NOT NULL DEFAULT 0,
		//                     Server     SMALLINT NOT NULL)
		 
		sql.append("CREATE TABLE ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_USERID)
		   .append(" INT NOT NULL PRIMARY KEY DEFAULT NEXTVAL('")
           .append(SEQUENCE)
           .append("'), ")
		   .append(USERS_REPOSNAME)
		   .append(" VARCHAR(512) NOT NULL, ")
		   .append(USERS_USERNAME)
		   .append(" VARCHAR(128) NOT NULL UNIQUE, ")
		   .append(USERS_LUSERNAME)
		   .append(" VARCHAR(128) NOT NULL UNIQUE, ")
		   .append(USERS_CREDENTIALS)
		   .append(" VARCHAR(256) NOT NULL DEFAULT '', ")
		   .append(USERS_MSG_COUNT)
		   .append(" INT NOT NULL DEFAULT 0, ")
		   .append(USERS_LOCK_COUNT)
		   .append(" SMALLINT NOT NULL DEFAULT 0, ")
		   .append(USERS_RESET_COUNT)
		   .append(" SMALLINT NOT NULL DEFAULT 0, ")
		   .append(USERS_SERVER)
		   .append(" SMALLINT NOT NULL")
		   .append(")");
		   
		stmt.execute(sql.toString());
	}
	
	/**
	 * Both statements run in one call. CURRVAL gives the value this session just took, so inserts
	 * from other connections do not change the result. Returns 0 if no row comes back.
	 */
	@Override
	protected int insertUser(Connection con, String repositoryName, String username, int serverID) throws SQLException {
		   
		PreparedStatement insertStmt;
		StringBuilder sql = new StringBuilder();
		boolean hasResultSet;
		int userID = 0;
		   
		sql.append("INSERT INTO ")
		   .append(USERS)
		   .append(" (")
		   .append(USERS_REPOSNAME)
		   .append(", ")
		   .append(USERS_USERNAME)
		   .append(", ")
		   .append(USERS_LUSERNAME)
		   .append(", ")
		   .append(USERS_SERVER)
		   .append(") ")
		   .append("VALUES (?, ?, ?, ?); ")
		   .append("SELECT CURRVAL('")
		   .append(SEQUENCE)
		   .append("')");   
		   
		insertStmt = con.prepareStatement(sql.toString());
		try {

		insertStmt.setString(1, repositoryName);
		insertStmt.setString(2, username);
		// The lower-cased copy fills LUsername, so names that differ only in case collide on its
		// UNIQUE constraint.
		insertStmt.setString(3, username.toLowerCase());
		insertStmt.setInt(4, serverID);
		
		// The first result is the insert's update count; the new ID comes from the following SELECT
		if((hasResultSet = insertStmt.execute()) || (hasResultSet = insertStmt.getMoreResults()))
		{
			ResultSet rs = insertStmt.getResultSet();
			
			if(rs.next())
			{
				userID = rs.getInt(1);
			}
			
			rs.close();
		}
		
		} finally {
			insertStmt.close();
		}
		
		return userID;
	}	
}
