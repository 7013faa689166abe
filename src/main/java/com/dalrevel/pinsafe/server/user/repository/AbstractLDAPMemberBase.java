/*
 * Sends group-member and group lookups straight to the inherited lookupGroupMembers and
 * lookupGroups, which take the caller's directory context and name. Both memberOf search filters
 * return null here; ADRepository overrides them with real filters.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;

import java.io.IOException;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public abstract class AbstractLDAPMemberBase extends AbstractLDAPRepositoryBase {

  /**
   * Subclasses call this to specify which repository implementation class
   * is used.
   * <p>
   * @param implClass The repository implementation class to use.
   */
  protected AbstractLDAPMemberBase(final Class<? extends ReadOnlyRepository> implClass) {
    super(implClass);
  }

  @Override
  public Set<String> getGroupMembersInternal(final DirContext groupCtx, final String groupname)
      throws NamingException, IOException, RepositoryException
  {
    return lookupGroupMembers(groupCtx, groupname);
  }

  @Override
  protected Set<String> getGroupsInternal(final DirContext context, final String name)
      throws NamingException, IOException, RepositoryException
  {
    return lookupGroups(context, name);
  }

  @Override
  protected String getSearchGroupMemberOfFilter(final String groupname) {
    // Null means this class builds no memberOf filter. ADRepository returns objectCategory-based
    // filters instead.
    return null;
  }

  @Override
  protected String getSearchUserMemberOfFilter(final String groupname) {
    return null;
  }

}
