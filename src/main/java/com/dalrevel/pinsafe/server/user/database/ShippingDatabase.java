/*
 * Stands in for the user database with one fixed account named admin, answering user lookups from
 * fixed values, leaving most writes without effect, and reporting itself read-only and
 * case-insensitive. Server ids are positions in the repository section's servers list in the
 * configuration store. getServers rebuilds the name-to-index map from that list on each call and
 * refills the serverNames cache, which getServerName reads first and updateServerName overwrites.
 * Per-server user queries hand back the shared users set or the shared empty set, and the listing
 * methods build one profile per name from getUsers, while getUser hands out ShippingUserImpl
 * instances.
 */
package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.OathUser;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.tuple.StringTuple;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

// Read-only database with a single admin user, for shipping-only capabilities
public class ShippingDatabase implements Database {
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ShippingDatabase.class);
	/**
	 * Sole account name; getUserId and getUsername map it to and from id 1.
	 */
	private static final String USER = "admin";
	/**
	 * Shared empty set returned by several per-server queries; every caller gets this same
	 * instance.
	 */
	private final HashSet<String> empty = new HashSet<String>();
	/**
	 * Cache from a server's index in the configuration list to its name, filled by getServers and
	 * getServerName and overwritten by updateServerName.
	 */
	private final Map<Integer,String> serverNames = new HashMap<Integer,String>();
	/**
	 * Holds only the admin name and is returned as the same instance by getUsers, getAdminUsers,
	 * getHelpdeskUsers and getSingleChannelUsers; getUser checks lowercase names against it.
	 */
	private final HashSet<String> users = new HashSet<String>();
	{
		// Instance initializer, so each database starts with the admin entry before any method
		// runs.
		users.add(USER);
	}

	@Override
	public OathToken addOathToken(String serialNumber, String seed, int eventCount, String tokenType) {
		return null;
	}

	@Override
	public PINsafeUser addUser(String reposName, String username, int serverId, String serverName) {
		return null;
	}

	@Override
	public boolean assignOathTokenToUser(String serialNumber, String username) {
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public void createNew() throws DatabaseException {
		// The exception is unchecked, so it passes through callers that only catch
		// DatabaseException.
		throw new UnsupportedOperationException();
	}

	@Override
	public int createServer(String serverName, boolean duplicatesOk) throws DatabaseException {
		return 0;
	}

	@Override
	public int deleteAudit(Timestamp cutoff) {
		return 0;
	}

	@Override
	public boolean deleteOathToken(String serialNumber) {
		return false;
	}


	@Override
	public Set<String> getAdminUsers(int serverID) {
		// admin is the only administrator reported, whatever server id is asked for.
		return users;
	}

	@Override
	public List<OathToken> getAllOathTokens() {
		return new ArrayList<OathToken>();
	}

	@Override
	public List<OathUser> getAllOathUsers() {
		return new ArrayList<OathUser>();
	}

	@Override
	public List<String> getNotAssignedOathUsers() {
		return new ArrayList<String>();
	}


	@Override
	public List<String> getNotAssignedOathTokens() {
		return new ArrayList<String>();
	}


	@Override
	public String getAttributeForUser(String username,
			String attribute) {
		return null;
	}

	@Override
	public String getAttributeNameByAttributeValue(String attributeValue) {
		return null;
	}

	@Override
	public Connection getConnection()
	throws SQLException {
		// Delegates with a fixed name to the overload below, which returns null, so no JDBC
		// connection is produced either way.
		return getConnection("pinsafe");
	}

	public Connection getConnection(String dbms)
	throws SQLException {
		return null;
	}

	@Override
	public String getDbType()  {
		return "shipping";
	}

	@Override
	public int getDeletedUserCount() {
		return 0;
	}

	@Override
	public Set<String> getDeletedUsers(int serverID) {
		return empty;
	}

	@Override
	public int getDisabledUserCount() {
		return 0;
	}

	@Override
	public Set<String> getDisabledUsers(int serverID) {
		return empty;
	}

	@Override
	public Set<String> getDualChannelUsers(int serverID) {
		return empty;
	}

	@Override
	public Set<String> getExpiredUsers(Date date, Activity inactive) {
		// Unlike the per-server queries, this returns a new set, so callers may modify it without
		// touching the shared one.
		return new HashSet<String>();
	}

	@Override
	public StringTuple getFingerprintGivenUnique(String uniqueAttribute) {
		return null;
	}

	@Override
	public Set<String> getHelpdeskUsers(int serverID) {
		return users;
	}

	@Override
	public List<UserIdleActivity> getIdleUsers(int serverId, Timestamp oldestActivity) {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public int getInactiveUserCount() {
		return 0;
	}

	@Override
	public int getLockedUserCount() {
		return 0;
	}

	@Override
	public Set<String> getLockedUsers(int serverID) {
		return empty;
	}

	@Override
	public Set<String> getMarkedUsers(int serverID) {
		return empty;
	}

	@Override
	public int getOathTokenCount() {
		return 0;
	}

	@Override
	public OathToken getOathTokenForSerialId(String serialNumber) {
		return null;
	}

	@Override
	public OathToken getOathTokenForUser(String username) {
		return null;
	}

	@Override
	public Set<String> getPendingUsers(Date from, Date to) {
		return new HashSet<String>();
	}

	@Override
	public Set<String> getPinlessUsers(int serverID) {
		return empty;
	}

	public Set<String> getRadiusUsers(int serverID) {
		return empty;
	}

	@Override
	public int getServerID(String serverName) {
		// Rebuilds the map from configuration on every call, which also refreshes the serverNames
		// cache as a side effect.
		Map<String,Integer> servers = getServers();
		Integer serverID = servers.get(serverName);
		// A name absent from the configuration list gives 0.
		return serverID == null
		? 0
				: serverID;
	}

	@Override
	public String getServerName(int serverId) {
		// Cached names are served first, so a name set through updateServerName wins over
		// configuration until getServers rewrites that index.
		String serverName = serverNames.get(serverId);

		if(serverName == null) {
			// Falls back to the configuration list by position; for example id 2 reads the name of
			// the third server entry.
			serverName = ConfigurationStore.getSection("repository")
			.getGroup("servers")
			.getList("servers")
			.getString(serverId, "name");

			// Only non-null names are cached, so an id with no entry is looked up in configuration
			// again on the next call.
			if(serverName != null) {
				serverNames.put(serverId, serverName);
			}
		}

		return serverName;
	}

	@Override
	public Map<String, Integer> getServers() {
		Map<String,Integer> servers = new HashMap<String, Integer>();
		ConfigurationList list = ConfigurationStore
		.getSection("repository")
		.getGroup("servers")
		.getList("servers");

		// Index i becomes the server id: with entries named A and B the result is {A=0, B=1} and
		// the cache gets 0 to A and 1 to B. If two entries share a name, the returned map keeps
		// the later index while the cache keeps both.
		for(int i = 0 ; i < list.length() ; i++) {
			String serverName = list.getString(i, "name");
			serverNames.put(i, serverName);
			servers.put(serverName, i);
		}

		return servers;
	}

	@Override
	public Set<String> getSingleChannelUsers(int serverID) {
		return users;
	}

	@Override
	public Set<String> getTokenUsers(int serverID) {
		return empty;
	}

	@Override
	public int getTotalUserCount() {
		return 1;
	}

	@Override
	public Map<String, Integer> getUsedServers() {
		// A fresh empty map on each call, so no server is reported as in use.
		Map<String,Integer>servers = new HashMap<String, Integer>();
		return servers;
	}

	/**
	 * The lookup lowercases the name, so "ADMIN" matches, in line with isCaseSensitive() returning
	 * false. The returned user keeps the caller's spelling. A null username gives null.
	 */
	@Override
	public PINsafeUser getUser(String username) {
		return username != null && users.contains(username.toLowerCase())
		? new ShippingUserImpl(username)
				: null;
	}

	@Override
	public PINsafeUser getUser(String username, int serverId) {
		// serverId is ignored; the lookup is the same for every server.
		return getUser(username);
	}

	@Override
	public List<ActivityDetails> getUserActivity(int userId, Activity activity, int count) {
		return null;
	}

	@Override
	public int getUserCount(int serverID) {
		return 1;
	}

	@Override
	public int getUserId(String username) {
		// Case-insensitive, in line with isCaseSensitive: "Admin" gives 1, and null or any other
		// name gives -1, since equalsIgnoreCase is false for null.
		return USER.equalsIgnoreCase(username)
		? 1
				: -1;
	}

	@Override
	public int getUserIdByAttributes(String username, Set<String> attributes) {
		return -1;
	}

	@Override
	public String getUsername(int userid) {
		// Inverse of getUserId: only id 1 maps back, and it maps to the lowercase admin name.
		return userid == 1
		? USER
				: null;
	}

	@Override
	public String getUsernameByAttribute(String attribute,
			String value) {
		return null;
	}

	@Override
	public String getUsernameByDest(String dest) {
		return null;
	}

	@Override
	public Set<String> getUsers(int serverID) {
		// Server ids up to 1, including 0 and negatives, see the admin; for example getUsers(2)
		// returns a new empty set.
		return serverID <= 1
		? users
				: new HashSet<String>();
	}

	@Override
	public Set<String> getUsers(int serverID, int startFrom, int howMany) {
		// Paging arguments are ignored, so the whole set from getUsers(serverID) comes back.
		return getUsers(serverID);
	}

	@Override
	public Set<String> getUsers(int serverID, String pattern) {
		// pattern is ignored, so names are not filtered.
		return getUsers(serverID);
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndAttributes(int serverID, String groupName,
			int startFrom, int howMany, String searchField,
			String filter, UserFilter userFilter,
			String[] attributeNames, Collection<String> bannedGroups) {

		// Any text filter, or a user filter other than all or active, yields an empty map. For
		// example, a null filter with UserFilter.active on server 1 gives {admin}, while the
		// filter "a" gives an empty map even though admin contains it.
		if(filter != null || (userFilter != UserFilter.all && userFilter != UserFilter.active )) {
			return new TreeMap<String, UserProfile>();
		}

		// startFrom and howMany reach getUsers but are ignored there, so paging never trims the
		// result.
		Set<String> userNames = this.getUsers(serverID, startFrom, howMany);
		SortedMap<String, UserProfile> userMap = new TreeMap<String, UserProfile>();

		// TreeMap keeps names in sorted order; each profile carries only the name.
		for(String username: userNames) {
			userMap.put(username, new UserProfile(username));
		}

		return userMap;
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndGroups(int serverID, String groupName,
			int startFrom, int howMany, String searchField,
			String filter, UserFilter userFilter,
			String[] groups, Collection<String> bannedGroups) {

		// Same filter rule as getUsersAndAttributes, and the profiles again carry only the name.
		if(filter != null || (userFilter != UserFilter.all && userFilter != UserFilter.active )) {
			return new TreeMap<String, UserProfile>();
		}

		Set<String> userNames = this.getUsers(serverID, startFrom, howMany);
		SortedMap<String, UserProfile> userMap = new TreeMap<String, UserProfile>();

		for(String username: userNames) {
			userMap.put(username, new UserProfile(username));
		}

		return userMap;
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndRights(int serverID, String groupName,
			int startFrom, int howMany, String searchField,
			String filter, UserFilter userFilter,
			Collection<String> bannedGroups) {

		if(filter != null || (userFilter != UserFilter.all && userFilter != UserFilter.active )) {
			return new TreeMap<String, UserProfile>();
		}

		Set<String> userNames = this.getUsers(serverID, startFrom, howMany);
		SortedMap<String, UserProfile> userMap = new TreeMap<String, UserProfile>();

		for(String username: userNames) {
			// Each profile gets the same three rights that ShippingUserImpl.getRights returns,
			// with all four boolean arguments false.
			userMap.put(username,
					new UserProfile(username, EnumSet.of(UserRight.SINGLE,UserRight.ADMIN,UserRight.HELPDESK),
					false, false, false, false));
		}

		return userMap;
	}

	@Override
	public SortedMap<String, UserProfile> getUsersAndTransports(int serverID, String groupName,
			int startFrom, int howMany, String searchAttr,
			String filter, UserFilter userFilter, String[] groupNames,
			String[] attributeNames, Collection<String> bannedGroups) {

		// Same filter rule and name-only profiles as getUsersAndAttributes.
		if(filter != null || (userFilter != UserFilter.all && userFilter != UserFilter.active )) {
			return new TreeMap<String, UserProfile>();
		}

		Set<String> userNames = this.getUsers(serverID, startFrom, howMany);
		SortedMap<String, UserProfile> userMap = new TreeMap<String, UserProfile>();

		for(String username: userNames) {
			userMap.put(username, new UserProfile(username));
		}

		return userMap;
	}

	@Override
	public SortedMap<String, UserProfile> getUserRepositoryDetails(int serverID, String groupName,
				int startFrom, int howMany, String searchAttr,
				String filter, UserFilter userFilter,
				Collection<String> bannedGroups) {

		// Same filter rule and name-only profiles as getUsersAndAttributes.
		if(filter != null || (userFilter != UserFilter.all && userFilter != UserFilter.active )) {
			return new TreeMap<String, UserProfile>();
		}

		Set<String> userNames = this.getUsers(serverID, startFrom, howMany);
		SortedMap<String, UserProfile> userMap = new TreeMap<String, UserProfile>();

		for(String username: userNames) {
			userMap.put(username, new UserProfile(username));
		}

		return userMap;
	}
	/**
	 * Does nothing, so an import leaves this database unchanged whether append is true or false.
	 */
	@Override
	public void importData(Database theOtherDatabase, boolean append) throws DatabaseException {
	}

	@Override
	public void invalidateFingerprints() {
	}

	@Override
	public boolean isCaseSensitive() {
		// Tells callers that names match regardless of case, as getUser and getUserId do.
		return false;
	}

	@Override
	public boolean isConfigured() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		// Callers can check this before writing; most write methods here return false, 0 or null
		// and store nothing.
		return true;
	}

	@Override
	public void open() throws DatabaseException {
	}

	@Override
	public void openExisting() throws DatabaseException {
	}

	@Override
	public int purgeMarkedUsers(int serverID) {
		return 0;
	}

	@Override
	public void registerConfiguration() {
	}

	@Override
	public void registerConfiguration(
			ConfigurationSection section, String configGroup) {
	}

	@Override
	public void registerConfiguration(String configGroup) {
	}

	@Override
	public void removeServer(String serverName) {
	}

	@Override
	public boolean removeUser(String username) {
		return false;
	}

	@Override
	public boolean removeUser(String username, int serverId) {
		return false;
	}

	@Override
	public boolean renameGroup(String oldName, String newName) {
		return false;
	}

	@Override
	public boolean renameRepository(String oldName, String newName) {
		return false;
	}

	@Override
	public void setConnectionParameters(String driver, String url, String user, String password) {
	}

	@Override
	public int undeleteMarkedUsers(int serverID) {
		return 0;
	}

	@Override
	public boolean updateOathTokenEventCount(String serialNumber, int eventCount) {
		return false;
	}


	@Override
	public boolean updateServerName(int serverId, String serverName) throws DatabaseException {
		// Only the in-memory cache changes and configuration is untouched, so a later getServers
		// puts the configured name back for this index if the list has an entry there.
		serverNames.put(serverId, serverName);
		return true;
	}

	protected void upgrade(Statement statement, int version) throws SQLException {
	}

	@Override
	public boolean storeCachedPassword(int userId, String ipAddress, String password) {
		return false;
	}

	@Override
	public String getCachedPassword(int userId, String ipAddress) {
		return null;
	}

	@Override
	public List<String> getUnprovisionedUsers(int reposId) {
		// Returns null rather than an empty list.
		return null;
	}
}
