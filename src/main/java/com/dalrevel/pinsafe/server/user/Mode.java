/*
 * Declares the operations a user store must offer: starting and stopping it, finding users by
 * name, numeric id or attribute, adding and removing them, managing OATH tokens and assigning them
 * to users, and counting or listing users by status, often narrowed by a server id. It has no
 * members of its own beyond these abstract methods, and through its two parent interfaces every
 * implementation must also meet the Configurable and ConfigurationListener contracts. Only open
 * declares a checked exception.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.OathUser;
import com.dalrevel.pinsafe.server.user.mode.ModeException;
import com.dalrevel.utility.tuple.StringTuple;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

public interface Mode
extends Configurable, ConfigurationListener
{
    public abstract boolean hasRepository();
    /**
     * A startup failure surfaces here as ModeException; no other method in this interface declares
     * one.
     */
    public abstract void open()
        throws ModeException;
    public abstract void close();
    public abstract String getUsername(int userId);
    public abstract int getUserId(String username);
    public abstract PINsafeUser getUser(String username, int serverId);
    /**
     * Unlike the overload above, this lookup takes no server id.
     */
    public abstract PINsafeUser getUser(String username);
    public abstract StringTuple getFingerprintGivenUnique(String unique);
    public abstract void invalidateFingerprints();
    public abstract PINsafeUser addUser(String username, String identity, int serverId, String repositoryName);
    public abstract boolean removeUser(String username);
    /**
     * Both removal forms report their outcome as a boolean rather than by throwing.
     */
    public abstract boolean removeUser(String username, int serverId);
    public abstract String getCachedPassword(String repositoryName, String username);
    public abstract boolean updateOathTokenEventCount(String oathToken, int eventCount);
    public abstract OathToken getOathTokenForUser(String username);
    public abstract OathToken getOathTokenForSerialId(String serialId);
    public abstract OathToken addOathToken(String oath_serial_nr, String tokenType, int deviceType, String tokenData);
    /**
     * The token and the user are matched only by string keys, a serial number and a username.
     */
    public abstract boolean assignOathTokenToUser(String oath_serial_number, String username);
    public abstract int getOathTokenCount();
    public abstract List<OathToken> getAllOathTokens();
    public abstract List<OathUser> getAllOathUsers();
    /**
     * These two unassigned lists hold plain strings, not OathToken or OathUser objects.
     */
    public abstract List<String> getNotAssignedOathUsers();
    public abstract List<String> getNotAssignedOathTokens();
    public abstract boolean deleteOathToken(String oath_serial_nr);
    /**
     * Each per-server query like this one returns a Set, so a result cannot hold the same string
     * twice.
     */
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
     * Unlike the neighbouring queries, this one returns a List of Database.UserIdleActivity
     * records, filtered by server id and by a Timestamp.
     */
    public abstract List<Database.UserIdleActivity> getIdleUsers(int serverId, Timestamp since);
    public abstract Set<String> getLockedUsers(int serverId);
    public abstract int getUserCount(int serverId);
    /**
     * These four counts take no server id.
     */
    public abstract int getTotalUserCount();
    public abstract int getInactiveUserCount();
    public abstract int getLockedUserCount();
    public abstract String getUsernameByAttribute(String username, String group);
    public abstract String getUsernameByDest(String dest);
    public abstract String getAttributeNameByAttributeValue(String attrValue);
    public abstract int getUserIdByAttributes(String group, Set<String> names);
    public abstract Set<String> getUsers(int serverId);
    public abstract Set<String> getUsers(int serverId, String group);
    public abstract Set<String> getUsers(int serverId, int offset, int selected);
    public abstract List<String> getUnprovisionedUsers(int serverId);
}
