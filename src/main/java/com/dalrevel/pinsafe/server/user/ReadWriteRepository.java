/*
 * Extends the read-only repository contract with creating, fetching, committing and removing
 * users, flushing, dirty checks and listing user names, each listing returned as a SortedSet.
 */
package com.dalrevel.pinsafe.server.user;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

public interface ReadWriteRepository extends ReadOnlyRepository {

	/**
	 * addUser returns a WriteableRepositoryUser that commitUser takes back, with success reported
	 * as a boolean.
	 */
	WriteableRepositoryUser addUser(String userID, String secret, String other);
    void clearInitialCredentials();
	boolean commitUser(WriteableRepositoryUser user);
	boolean contains(String username);
	void flush();
	List<String> getAttributeList();
	String getExpiryDateAttribute();
	WriteableRepositoryUser getUser(String userId);
    int getUserCount();
	/**
	 * getUsers takes a maximum count and start position together with a Collection of names.
	 */
	SortedSet<String> getUsers(int maxUsers, int startPos, Collection<String> names);
	SortedSet<String> identifyDuplicates();
	void removeUser(String userId);
	SortedSet<String> searchUsersBySurname(String pattern, boolean exact, Collection<String> names);
	SortedSet<String> searchUsersByUsername(String pattern, boolean exact, Collection<String> names);
	boolean showPasswordField();
	boolean isDirty(String userId);
	boolean checkForDirty();

}
