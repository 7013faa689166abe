/*
 * Finds a user's groups by reading the user's memberOf-style attribute through lookupGroups, and
 * finds a group's members by subtree searches through searchGroupMembers. The member, class-name
 * and group-search hooks belong to the other direction and return null here. isGroup, which
 * compares against those class names, is called only from lookupGroupMembers, which this mode does
 * not use.
 */
package com.dalrevel.pinsafe.user.repository;

import java.io.IOException;
import java.util.HashSet;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

public abstract class LDAPMemberOfBase extends LDAPRepositoryBase {

    protected String searchContext = null;

    protected LDAPMemberOfBase(Class<?> clazz) {
        super(clazz);
    }

    @Override
    protected String getGroupClassName() {
        return null;
    }

    @Override
    public HashSet<String> getGroupMembersInternal(LdapContext context, String groupname)
            throws IOException, NamingException, RepositoryException {
        return searchGroupMembers(context, groupname);
    }

    @Override
    protected HashSet<String> getGroupsInternal(LdapContext context, String username)
            throws NamingException, IOException, RepositoryException {
        return lookupGroups(context, username);
    }

    @Override
    protected String getMemberAttributeName() {
        return null;
    }

    @Override
    protected String getMemberGroupAttributeName() {
        return null;
    }

    @Override
    protected String getSearchGroupsFilter(String groupname) {
        return null;
    }

    @Override
    protected String getUserClassName() {
        return null;
    }
}
