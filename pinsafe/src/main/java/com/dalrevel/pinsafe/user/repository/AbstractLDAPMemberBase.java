/*
 * Fills in the group hooks of AbstractLDAPRepositoryBase for directories where membership is read
 * from the group side. Both membership queries delegate to the inherited lookupGroupMembers and
 * lookupGroups, and the three memberOf hooks return null.
 */
package com.dalrevel.pinsafe.user.repository;

import java.io.IOException;
import java.util.HashSet;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public abstract class AbstractLDAPMemberBase extends AbstractLDAPRepositoryBase {
    protected AbstractLDAPMemberBase(Class clazz) {
        super(clazz);
    }

    @Override
    public HashSet<String> getGroupMembersInternal(DirContext ctx, String groupDN) throws NamingException, IOException, RepositoryException {
        return lookupGroupMembers(ctx, groupDN);
    }

    @Override
    protected HashSet<String> getGroupsInternal(DirContext ctx, String groupDN)
            throws NamingException, IOException, RepositoryException {
        return lookupGroups(ctx, groupDN);
    }

    /**
     * Null here, as in the two filter hooks below, means this class supplies no memberOf attribute
     * name or memberOf search filter.
     */
    @Override
    protected String getMemberOfAttributeName() {
        return null;
    }

    @Override
    protected String getSearchGroupMemberOfFilter(String userDN) {
        return null;
    }

    @Override
    protected String getSearchUserMemberOfFilter(String userDN) {
        return null;
    }
}
