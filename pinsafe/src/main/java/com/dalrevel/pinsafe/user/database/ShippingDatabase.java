/*
 * Serves a read-only user store holding the single user "admin". Every user query answers from one
 * of two fixed sets, one holding only that name and one always empty, and every write is a no-op
 * or returns a fixed value. Server names and IDs are not stored here. They are read from the
 * "servers" list of the "repository" configuration section, and each server's ID is its position
 * in that list. Names are cached in serverNames by position; getServers fills the cache and
 * getServerName reads it.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.PINsafeUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Read-only placeholder database that contains only the user "admin".
 */
public class ShippingDatabase extends Storage implements Database
{
	private final static PINsafeLogger logger = PINsafeLogger.getLogger(ShippingDatabase.class);
	
	/**
	 * Compared case-insensitively in containsUser and matched against a lowercased name in
	 * getUser, so this value must stay lowercase.
	 */
	private final static String USER = "admin";
	/**
	 * One shared instance returned for every user category that has no members.
	 */
	private HashSet<String> empty = new HashSet<String>();
	private HashSet<String> users = new HashSet<String>();
	/**
	 * Cache from list position to server name. getServers and getServerName fill it, and
	 * updateServerName overwrites entries.
	 */
	private Map<Integer, String> serverNames = new HashMap<Integer, String>();
	
	public ShippingDatabase()
	{
		users.add(USER);
	}
	
	public PINsafeUser addUser(String username, String repositoryName,
			int serverID) {
		return null;
	}

	public void close() {}

	public boolean containsUser(String username) {
		// Also matches "Admin" or "ADMIN"; a null username gives false.
		return USER.equalsIgnoreCase(username);
	}

	/**
	 * Creating a schema is refused outright, unlike open and openExisting, which do nothing.
	 */
	public void createNew() throws DatabaseException {
		throw new UnsupportedOperationException();
	}

	public int createServer(String serverName) throws DatabaseException {
		// Returns 0, the same value getServerID gives for an unknown name, and nothing is stored.
		return 0;
	}

	public Set<String> getAdminUsers(int serverID) {
		return users;
	}

	public Connection getConnection() throws SQLException {
		return null;
	}

	public int getDisabledUserCount() {
		return 0;
	}

	public Set<String> getDisabledUsers(int serverID) {
		return empty;
	}

	public Set<String> getDualChannelUsers(int serverID) {
		return empty;
	}

	public Set<String> getHelpdeskUsers(int serverID) {
		return users;
	}

	public int getLockedUserCount() {
		return 0;
	}

	public Set<String> getLockedUsers(int serverID) {
		return empty;
	}

	public Set<String> getPinlessUsers(int serverID) {
		return empty;
	}

	public Set<String> getRadiusUsers(int serverID) {
		return empty;
	}

	public int getServerID(String serverName) {
		// Rebuilds the whole name-to-position map from configuration on each call. For a list
		// [alpha, beta], "beta" gives 1 and "gamma" gives 0.
		Integer serverID = getServers().get(serverName);
		return serverID == null ? 0 : serverID;
	}

	public String getServerName(int serverID) {
		
		// A cached name wins over configuration. Only a miss reads the list entry at serverID, and
		// a null result is not cached, so it is looked up again next time.
		String name = serverNames.get(serverID);
		
		if(name == null)
		{
			name = ConfigurationStore.getSection("repository").getGroup("servers").getList("servers").getString(serverID, "name");
			
			if(name != null)
			{
				serverNames.put(serverID, name);
			}
		}
		
		return name;
	}

	public Map<String, Integer> getServers() {
		
		Map<String, Integer> servers = new HashMap<String, Integer>();

		ConfigurationList cList = ConfigurationStore.getSection("repository").getGroup("servers").getList("servers");
		
		// Reordering the configured list changes every later ID. This loop also replaces any name
		// that updateServerName put at the same position.
		for(int i = 0; i < cList.length(); i++)
		{	
			String serverName = cList.getString(i, "name");
			serverNames.put(i, serverName);
			servers.put(serverName, i);
		}
		
		return servers;
	}

	public Set<String> getSingleChannelUsers(int serverID) {
		return users;
	}

	public Set<String> getTokenUsers(int serverID) {
		return empty;
	}

	public int getTotalUserCount() {
		return 1;
	}

	public PINsafeUser getUser(String username) 
	{
		// Lowercasing first makes the lookup case-insensitive like containsUser. Each hit builds a
		// new user object that keeps the caller's spelling.
		return users.contains(username.toLowerCase()) ? new ShippingUserImpl(username) : null;
	}

	public int getUserCount(int serverID) {
		return 1;
	}

	public Set<String> getUsers(int serverID) {
		// IDs of 1 or below see the admin set; any higher ID gets null rather than an empty set.
		return serverID <= 1 ? users : null;
	}

	public Set<String> getUsers(int serverID, int start, int length) {
		// Paging and attribute arguments are ignored, so every variant returns the same result.
		return getUsers(serverID);
	}

	public Set<String> getUsers(int serverID, String uAttribute) {
		return getUsers(serverID);
	}

	public void importData(Database oldDatabase) throws DatabaseException {}

	public boolean isCaseSensitive() {
		return false;
	}

	public boolean isReadOnly() {
		return true;
	}

	public void open() throws DatabaseException {}

	public void openExisting() throws DatabaseException {}

	public void registerConfiguration() {}

	public void registerConfiguration(String serverName) {}

	public void removeServer(String serverName) {}

	public void removeUser(String username) {}

	public void setConnectionParameters(String dbName, String dbHost,
			String dbUser, String dbPassword) {}

	public boolean updateServerName(int serverID, String serverName) throws DatabaseException {
		
		// Only the in-memory cache changes. The next getServers call rebuilds entries from
		// configuration and can overwrite this name.
		serverNames.put(serverID, serverName);
		
		return true;
	}
	
	protected void upgrade(Statement stmt, int currentVersion) throws SQLException {}
}
