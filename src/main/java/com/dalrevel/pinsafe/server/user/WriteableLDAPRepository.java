/*
 * Combines the LDAP and read-write repository contracts and adds directory calls: resolving user
 * and group names to fully qualified names, adding containers and groups, and fetching user
 * entries by fully qualified name.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.user.repository.LdapEntry;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;

public interface WriteableLDAPRepository extends LDAPRepository, ReadWriteRepository {

	String addContainer(String userName, String commitMsg);
	boolean addGroup(String groupName);
	/**
	 * getChildEntries takes a custom filter and extra attribute names and may throw
	 * RepositoryException.
	 */
	LdapEntry[] getChildEntries(String fqdn,String customFilter, String [] additionalAttributes)
			throws RepositoryException;
	String getDisabledAttribute();
	String getGroupFQDN(String groupName, String commitMsg);
	String getMemberOfAttributeName();
	String[] getUserClassNames();
	String getUserContainer();
	String getUserFQDN(String userName, String commitMsg);
	WriteableRepositoryUser getUserFromFQDN(String fQDN);

}
