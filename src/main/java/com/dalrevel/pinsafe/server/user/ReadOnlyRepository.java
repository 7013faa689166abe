/*
 * Declares read access to a user repository: opening, configuring and closing it, reading user
 * attributes, groups and the disabled state, and helpers for name qualifiers and phone numbers. It
 * extends Configurable and also declares its own configure taking a ConfigurationGroup.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryState;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ReadOnlyRepository extends Configurable {

	/**
	 * addQualifier and removeQualifier each map a user name String to another String, paired with
	 * getDomainQualifier and getPrefixToRemove.
	 */
	String addQualifier(String user);
	boolean checkPassword(String username, String authSecret);
	void close();
	void configure(ConfigurationGroup config);
	/**
	 * Attribute reads return String arrays, so one attribute can carry several values, and each
	 * overload may throw RepositoryException.
	 */
	String[] getAttribute(String userName, String attributeName)
			throws RepositoryException;
	String[] getAttribute(String userName, String attributeName,
			String attributeQualifier) throws RepositoryException;
	/**
	 * The map forms take several attribute names at once and map names to arrays of values, with
	 * an optional qualifier overload.
	 */
	Map<String, String[]> getAttributes(String username,
			String attributesQualifier, String[] attributeNames)
			throws RepositoryException;
	Map<String, String[]> getAttributes(String username, String[] attributeNames)
			throws RepositoryException;
	Map<String, String> getDefaultAttributes();
	String getDefaultCountryCode();
	String getDomainQualifier();
	Set<String> getGroupMembers(String name) throws RepositoryException;
	Set<String> getGroups(String userName);
	String getInvariantGroupDefinition(String groupName);
	int getID();
	String getName();
	String getPinAttribute();
	String getPrefixToRemove();
	String getPwdAttribute();
	List<String> getRequiredUserAttributes(String userClass);
	RepositoryState getState();
	String getUserAttribute();
	boolean isBrowseable();
	boolean isDisabled(String userName) throws RepositoryException;
	boolean isIgnoreNameChange();
	boolean isImportDisabledState();
	boolean isImportDisabledUsers();
	boolean isMarkAsDeleted();
	boolean isParsePhoneNumber();
	boolean isValidGroupName(String groupName);
	/**
	 * open reports its outcome as a boolean and may also throw RepositoryException.
	 */
	boolean open() throws RepositoryException;
	String reformatPhoneNumber(String phoneNumber);
	String removeQualifier(String user);

}
