/*
 * Finds a group's members by reading the group's member attribute through lookupGroupMembers, and
 * finds a user's groups by a filtered search through searchGroups. The memberOf attribute and
 * memberOf filters are not used on these two paths, so their hooks return null.
 */
package com.dalrevel.pinsafe.user.repository;

import java.io.IOException;
import java.util.HashSet;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

public abstract class LDAPMemberBase extends LDAPRepositoryBase {

    protected LDAPMemberBase(Class<?> clazz) {
        super(clazz);
    }

    @Override
    public HashSet<String> getGroupMembersInternal(LdapContext context, String groupname)
            throws NamingException, IOException, RepositoryException {
        return lookupGroupMembers(context, groupname);
    }

    @Override
    public HashSet<String> getGroupsInternal(LdapContext context, String username)
            throws NamingException, IOException, RepositoryException {
        return searchGroups(context, username);
    }

    @Override
    protected String getMemberOfAttributeName() {
        return null;
    }

    @Override
    protected String getSearchGroupMemberOfFilter(String groupname) {
        return null;
    }

    @Override
    protected String getSearchUserMemberOfFilter(String username) {
        return null;
    }

}
