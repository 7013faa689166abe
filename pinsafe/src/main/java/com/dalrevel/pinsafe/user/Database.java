/*
 * Declares the contract for a user store that is reached through a JDBC Connection and that groups
 * users under integer server ids. A store is first set up through createNew, openExisting or open,
 * and these three are the only declared creation paths. Servers are mapped between names and ids
 * by getServerID, createServer and getServers. Most user queries then take that server id to
 * narrow their results.
 */
package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.user.database.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public interface Database extends Configurable {

	/**
	 * Per-user record returned in the list from getIdleUsers.
	 */
	public static class UserIdleActivity{
		public String username;
		public Map<Activity, Timestamp> timestamps;
		/**
		 * The constructor starts every record as idle, with an empty timestamp map.
		 */
		public boolean idle;
		
		public UserIdleActivity(String username){ 
			this.idle = true;
			// The capacity of 3 is only a sizing hint for the HashMap, not a limit on entries.
			this.timestamps = new HashMap<Activity,Timestamp>(3);
			this.username = username;
		}
	}
	
	public void 								createNew() throws DatabaseException;
	public void 								openExisting() throws DatabaseException;
	public void 								open() throws DatabaseException;
	public Set<String> 							getUsers(int serverId);
	public Set<String> 							getUsers(int serverId, String where);
	public Set<String> 							getLockedUsers(int serverId);
	public Set<String> 							getDisabledUsers(int serverId);
	public Set<String> 							getPinlessUsers(int serverId);
	public Set<String> 							getTokenUsers(int serverId);
	public Set<String> 							getDualChannelUsers(int serverId);
	public Set<String> 							getSingleChannelUsers(int serverId);
	public Set<String> 							getAdminUsers(int serverId);
	public Set<String> 							getHelpdeskUsers(int serverId);
	public PINsafeUser 							getUser(String username, int serverId);
	public PINsafeUser 							getUser(String username);
	/**
	 * Pages through the users with from and count, and returns them as a String-keyed SortedMap of
	 * profiles.
	 */
	public SortedMap<String, UserProfile> 		getUsersAndRights(int serverId, int from, int count, String sortBy, boolean desc, boolean fetchAuth);
	public Set<String> 							getUsers(int serverId, int from, int count);
	public int 									getTotalUserCount();
	public int 									getUserCount(int serverId);
	public int 									getUserId(String username);
	/**
	 * Unlike getLockedUsers and getDisabledUsers, this count and the next take no server id.
	 */
	public int 									getLockedUserCount();
	public int 									getDisabledUserCount();
	public boolean 								isReadOnly();
	public PINsafeUser 							addUser(String username, String publicData, int serverId, String xml);
	public boolean 								removeUser(String username);
	/**
	 * The boolean result reports the outcome; the overload above removes by name alone.
	 */
	public boolean 								removeUser(String username, int serverId);
	public List<Database.UserIdleActivity> 		getIdleUsers(int serverId, java.sql.Timestamp since);
	public void 								removeServer(String serverName);
	/**
	 * Reads from another Database implementation and can fail with DatabaseException.
	 */
	public void 								importData(Database database) throws DatabaseException;
	public void 								close();
	public void 								deleteAudit(Timestamp ts);
	public int 									getServerID(String serverName);
	/**
	 * Returns an int for the new server, in the same form as the ids that getServerID returns.
	 */
	public int 									createServer(String serverName, boolean adList) throws DatabaseException; 
	public boolean 								updateServerName(int serverID, String serverName) throws DatabaseException;
	public Map<String, Integer> 				getServers();
	public String 								getServerName(int serverId);
	public boolean 								isCaseSensitive();
	public Connection 							getConnection() throws SQLException;
	public void 								setConnectionParameters(String host, String user, String password, String dbName);
}
