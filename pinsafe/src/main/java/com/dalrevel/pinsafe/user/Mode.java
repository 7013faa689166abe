package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.user.mode.ModeException;

import java.util.Set;

/**
 *	This interface defines the user access methods provided by server mode implementations.
 */
public interface Mode extends Configurable, ConfigurationListener {

	/**
	 * Adds a user to the repository.
	 *
	 * @param username the username
	 * @param displayName the display name
	 * @param groups the groups
	 * @return The newly added PINsafeUser object.
	 */
	PINsafeUser addUser(String username, String displayName, int groups);

	/**
	 * Closes the repository after use.
	 */
	void close();

	/**
	 * Returns true if the repository contains a user with the given username.
	 *
	 * @param username the username
	 * @return true if the repository contains the user, false otherwise.
	 */
	boolean containsUser(String username);

	/**
	 * Gets a set of the usernames of admin users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getAdminUsers(int groups);

	/**
	 * Gets the disabled user count.
	 *
	 * @return An integer representing the number of disabled users in the repository.
	 */
	int getDisabledUserCount();

	/**
	 * Gets a set of the usernames of disabled users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getDisabledUsers(int groups);

	/**
	 * Gets a set of the usernames of dual users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getDualChannelUsers(int groups);

	/**
	 * Gets a set of the usernames of helpdesk users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getHelpdeskUsers(int groups);

	/**
	 * Gets the locked user count.
	 *
	 * @return An integer representing the number of locked users in the repository.
	 */
	int getLockedUserCount();

	/**
	 * Gets a list of locked users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getLockedUsers(int groups);

	/**
	 * Gets a set of the usernames of pinless users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getPinlessUsers(int groups);

	/**
	 * Gets a set of the usernames of single channel users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getSingleChannelUsers(int groups);

	/**
	 * Gets a set of the usernames of token users.
	 *
	 * @param groups the groups
	 * @return A set of username String objects.
	 */
	Set<String> getTokenUsers(int groups);

	/**
	 * Returns the total number of users in the repository.
	 *
	 * @return An integer representing the total number of users in the repository.
	 */
	int getTotalUserCount();

	/**
	 * Returns the user with the given <code>username</code>.
	 *
	 * @param username the username
	 * @return The PINsafeUser which has the same <code>username</code> as the supplied
	 * 		<code>username</code>.
	 * @see PINsafeUser
	 */
	PINsafeUser getUser(String username);

	/**
	 * Gets the number of users in the given set of groups.
	 *
	 * @param groups the groups
	 * @return The number of users in the given set of groups.
	 */
	int getUserCount(int groups);

	/**
	 * Gets a set of Strings of the usernames for the given groups.
	 *
	 * @param groups the groups
	 * @return A set of Strings containing the usernames.
	 * @see Group
	 */
	Set<String> getUsers(int groups);

	/**
	 * Gets a set of Strings of the usernames for the given groups, name starting with a typed filter.
	 *
	 * @param groups the groups
	 * @param filter A string for filtering the usernames
	 * @return A set of Strings containing the usernames.
	 * @see Group
	 */
	Set<String> getUsers(int groups, String filter);

	/**
	 * Gets a set of Strings of the usernames for the given groups, between fromPos and toPos.
	 *
	 * @param fromPos Earliest row to retrieve
	 * @param toPos Latest row to retrieve
	 * @param groups Groups
	 * @return A set of Strings containing the usernames.
	 * @see Group
	 */
	Set<String> getUsers(int fromPos, int toPos, int groups);

	/**
	 * Opens the repository prior to use.
	 *
	 * @throws ModeException if there is a problem opening the repository.
	 */
	void open() throws ModeException;

	/**
	 * Returns true if the mode has a repository.
	 *
	 * @return the boolean
	 */
	boolean hasRepository();

	/**
	 * Removes the given user.
	 *
	 * @param username the username
	 */
	void removeUser(String username);
}
