/*
 * Declares the storage operations the user layer relies on. These cover opening or creating the
 * store, copying data from another store, managing server entries that map names to integer IDs,
 * and reading and changing users, cached passwords, audit records, OATH tokens and user lists.
 * Most queries are scoped by a server ID obtained from createServer or getServerID. The paged
 * listing methods share offset, row count, sort and filter parameters. Lifecycle methods report
 * problems as DatabaseException, getConnection hands out a JDBC connection and may throw
 * SQLException, and UserIdleActivity is the record type returned by getIdleUsers.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.OathUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseException;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.tuple.StringTuple;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public interface Database
extends Configurable
{
    /**
     * Only the lifecycle methods, createServer and updateServerName declare DatabaseException; the
     * rest report outcomes through return values such as booleans, counts and objects.
     */
    public abstract void open()
        throws DatabaseException;
    public abstract void openExisting()
        throws DatabaseException;
    public abstract void createNew()
        throws DatabaseException;
    /**
     * Takes another Database as the source, so any implementation can be copied into any other
     * through this interface alone.
     */
    public abstract void importData(Database source, boolean overwrite)
        throws DatabaseException;
    /**
     * Takes JDBC-style driver, URL and credential strings.
     */
    public abstract void setConnectionParameters(String driver, String url, String user, String password);
    public abstract void close();
    /**
     * Server names and IDs convert both ways through getServerName and getServerID; the int ID is
     * what the user and listing methods below take.
     */
    public abstract int createServer(String serverName, boolean activate)
        throws DatabaseException;
    public abstract void removeServer(String serverName);
    public abstract boolean updateServerName(int serverId, String serverName)
        throws DatabaseException;
    public abstract String getServerName(int serverId);
    public abstract int getServerID(String serverName);
    public abstract Map<String, Integer> getUsedServers();
    public abstract Map<String, Integer> getServers();
    /**
     * PINsafeUser declares close(), and callers such as the user strings page close each user they
     * obtain in a finally block once they are done with it.
     */
    public abstract PINsafeUser addUser(String username, String identity, int serverId, String repositoryName);
    public abstract boolean removeUser(String username);
    public abstract boolean removeUser(String username, int serverId);
    public abstract boolean storeCachedPassword(int userId, String repositoryName, String password);
    public abstract String getCachedPassword(int userId, String repositoryName);
    public abstract int deleteAudit(Timestamp time);
    public abstract String getDbType();
    public abstract PINsafeUser getUser(String username);
    public abstract PINsafeUser getUser(String username, int serverId);
    public abstract StringTuple getFingerprintGivenUnique(String unique);
    public abstract void invalidateFingerprints();
    public abstract boolean renameGroup(String oldName, String newGroup);
    /**
     * The four paged listing methods take the same offset, rows, sortField, sortOrder, UserFilter
     * and match arguments and return a SortedMap keyed by String; they differ only in the extra
     * string arrays they accept.
     */
    public abstract SortedMap<String, UserProfile> getUsersAndAttributes(int serverId, String repositoryName, int offset, int rows, String sortField, String sortOrder, UserFilter filter, String[] attributeNames, Collection<String> match);
    public abstract SortedMap<String, UserProfile> getUsersAndRights(int serverId, String repositoryName, int offset, int rows, String sortField, String sortOrder, UserFilter filter, Collection<String> match);
    public abstract SortedMap<String, UserProfile> getUsersAndGroups(int serverId, String repositoryName, int offset, int rows, String sortField, String sortOrder, UserFilter filter, String[] resultAttributes, Collection<String> match);
    public abstract SortedMap<String, UserProfile> getUserRepositoryDetails(int serverId, String repositoryName, int offset, int rows, String sortField, String sortOrder, UserFilter filter, Collection<String> match);
    /**
     * OATH tokens are identified by their serial number string throughout, including when
     * assigning one to a user and when deleting one.
     */
    public abstract boolean updateOathTokenEventCount(String oathToken, int eventCount);
    public abstract OathToken getOathTokenForUser(String username);
    public abstract OathToken getOathTokenForSerialId(String serialId);
    public abstract OathToken addOathToken(String oathSerialNumber, String tokenType, int deviceType, String timeDrift);
    public abstract boolean assignOathTokenToUser(String oathToken, String username);
    public abstract int getOathTokenCount();
    public abstract List<OathToken> getAllOathTokens();
    public abstract boolean deleteOathToken(String oath_serial_nr);
    public abstract List<OathUser> getAllOathUsers();
    public abstract List<String> getNotAssignedOathUsers();
    public abstract List<String> getNotAssignedOathTokens();
    /**
     * Purge and undelete both act on the marked users of one server and return an int count, while
     * getMarkedUsers returns that set.
     */
    public abstract int purgeMarkedUsers(int serverId);
    public abstract int undeleteMarkedUsers(int serverId);
    public abstract Set<String> getMarkedUsers(int serverId);
    public abstract SortedMap<String, UserProfile> getUsersAndTransports(int serverId, String repositoryName, int offset, int rows, String sortField, String sortOrder, UserFilter filter, String[] showColumns, String[] columnsShown, Collection<String> match);
    public abstract Set<String> getDisabledUsers(int serverId);
    public abstract int getDisabledUserCount();
    public abstract Set<String> getDeletedUsers(int serverId);
    public abstract int getDeletedUserCount();
    public abstract Set<String> getPinlessUsers(int serverId);
    public abstract Set<String> getTokenUsers(int serverId);
    public abstract Set<String> getHelpdeskUsers(int serverId);
    public abstract Set<String> getAdminUsers(int serverId);
    public abstract Set<String> getSingleChannelUsers(int serverId);
    public abstract Set<String> getDualChannelUsers(int serverId);
    /**
     * Takes a Timestamp cut-off and returns the UserIdleActivity records defined below.
     */
    public abstract List<UserIdleActivity> getIdleUsers(int serverId, Timestamp since);
    public abstract Set<String> getLockedUsers(int serverId);
    public abstract Set<String> getExpiredUsers(Date lastDate, Activity activity);
    public abstract List<ActivityDetails> getUserActivity(int serverId, Activity activity, int days);
    public abstract Set<String> getPendingUsers(Date start, Date end);
    public abstract int getUserCount(int serverId);
    public abstract int getTotalUserCount();
    public abstract int getInactiveUserCount();
    public abstract int getLockedUserCount();
    public abstract Set<String> getUsers(int serverId);
    public abstract Set<String> getUsers(int serverId, String group);
    public abstract Set<String> getUsers(int serverId, int offset, int selected);
    public abstract boolean isCaseSensitive();
    public abstract Connection getConnection()
        throws SQLException;
    public abstract boolean renameRepository(String currentName, String newName);
    public abstract int getUserIdByAttributes(String repositoryName, Set<String> filterAttrs);
    public abstract int getUserId(String username);
    public abstract boolean isReadOnly();
    public abstract String getUsername(int userId);
    public abstract String getUsernameByDest(String transport);
    public abstract String getUsernameByAttribute(String attrName, String attrValue);
    public abstract String getAttributeForUser(String username, String attrName);
    public abstract String getAttributeNameByAttributeValue(String attrValue);
    public abstract List<String> getUnprovisionedUsers(int serverId);

    /**
     * A class nested in an interface is implicitly public and static, so it can be created without
     * any Database instance.
     */
    public class UserIdleActivity
    {
        /**
         * Every record starts as idle; the constructor leaves this flag unchanged.
         */
        public boolean idle = true;
        public Map<Activity, Timestamp> timestamps;
        public String username;

        public UserIdleActivity(String username)
        {
            // Sized for three entries, one Timestamp per Activity key; a later put for the same
            // Activity replaces the earlier value.
            this.timestamps = new HashMap<Activity, Timestamp>(3);
            this.username = username;
        }
    }
}
