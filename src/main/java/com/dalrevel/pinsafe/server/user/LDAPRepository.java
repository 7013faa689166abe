/*
 * Declares the directory operations of a read-only user repository backed by LDAP. These cover
 * building LDAP contexts, reading entries and attributes, listing group members and users, and
 * reporting the server, naming and class settings. Many lookups come in two forms, one taking a
 * caller-supplied DirContext and one without, so a caller holding a context from getLdapContext
 * can reuse it across several calls and then release it with closeContext. Reading methods declare
 * RepositoryException, while the context factories and isGroup declare the JNDI NamingException.
 */
package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.repository.LdapEntry;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public interface LDAPRepository
extends ReadOnlyRepository
{
    /**
     * Redeclared from ReadOnlyRepository with an override marker and the same signature.
     */
    @Override
    public abstract boolean checkPassword(String username, String password);
    public abstract void closeContext(DirContext context);
    public abstract String getAdministrator();
    public abstract List<String> getAttribute(DirContext context, String name, String attrName)
        throws RepositoryException;
    /**
     * The ranged overloads take a min and max pair, the same pair the String[] form takes without
     * a context.
     */
    public abstract List<String> getAttribute(DirContext context, String entry, String attribute, int min, int max)
        throws RepositoryException;
    public abstract String[] getAttribute(String entry, String attribute, int min, int max)
        throws RepositoryException;
    public abstract Map<String, String[]> getAttributes(DirContext context, String name, String[] attrNames)
        throws RepositoryException;
    public abstract LdapName getBaseDN();
    public abstract LdapEntry[] getChildEntries(String dn)
        throws RepositoryException;
    public abstract String[] getChildEntries(String groupDN, String groupPrefix)
        throws RepositoryException;
    public abstract String getDefaultNamingContext()
        throws RepositoryException;
    public abstract String getDefaultUsernameAttribute();
    public abstract List<String> getDisplayedUserAttributes(String groupDN);
    /**
     * Entries can be fetched by DirContext and DN, optionally with a filter, by a JNDI Name, or by
     * DN string alone.
     */
    public abstract LdapEntry getEntry(DirContext context, String dn)
        throws RepositoryException;
    public abstract LdapEntry getEntry(DirContext context, String dn, String filter)
        throws RepositoryException;
    public abstract LdapEntry getEntry(Name name)
        throws RepositoryException;
    public abstract LdapEntry getEntry(String dn)
        throws RepositoryException;
    public abstract String getGroupClassName();
    public abstract String getGroupContainer();
    public abstract Set<String> getGroupMembers(LdapContext context, String groupName)
        throws RepositoryException;
    public abstract int getImmediateMemberCount(String groupDN)
        throws RepositoryException;
    /**
     * Paged member and user listings take a min and a selected argument and return LdapEntry
     * lists, alongside count methods for the same group DN.
     */
    public abstract List<LdapEntry> getImmediateMembers(String groupDn, int min, int selected)
        throws RepositoryException;
    public abstract LdapContext getLdapContext()
        throws NamingException;
    public abstract LdapContext getLdapContext(String user, String password, boolean check)
        throws NamingException;
    public abstract String getLdapPort();
    public abstract String getLdapServer();
    public abstract PINsafeLogger getLogger();
    public abstract String getMemberAttributeName();
    public abstract String getMemberGroupAttributeName();
    public abstract Map<String, Set<String>> getMembersCache();
    public abstract String getSuffix();
    public abstract String getUserClassName();
    public abstract int getUserCount(String groupDN)
        throws RepositoryException;
    public abstract List<LdapEntry> getUsers(String groupDn, int min, int selected)
        throws RepositoryException;
    public abstract boolean isGroup(DirContext context, String name)
        throws NamingException;
    public abstract boolean isPortSecure();
}
