/*
 * Reads users, groups and attributes from an LDAP directory for a read-only repository, and leaves
 * the connection, schema names and search filters to subclasses through abstract hooks. The public
 * entry points open a context from getLdapContext, hand it to getGroupMembersInternal or
 * getGroupsInternal, and close it in a finally block. Four resolvers do the work:
 * lookupGroupMembers and lookupGroups read multi-valued attributes in ranged chunks, while
 * searchGroupMembers and searchGroups run subtree searches. Each resolver recurses through the
 * internal hooks to follow nested groups. Results are memoized per DN in groupsCache and
 * membersCache.
 */
package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.ReadOnlyRepository;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public abstract class LDAPRepositoryBase extends RepositoryBase implements ReadOnlyRepository {

    /**
     * Chunk size for ranged attribute reads: a request asks for values start to start+999, so the
     * first chunk is 0-999 and the next is 1000-1999.
     */
    private static int MAX_ATTRIBUTE_VALUES = 1000;
    /**
     * Created from the Class passed by the subclass constructor, so log entries carry the concrete
     * repository class.
     */
    protected final PINsafeLogger logger;
    /**
     * Maps a user name or group DN to the groups found for it; an empty set is stored before
     * resolution starts, so a group nested inside itself ends the recursion instead of looping.
     */
    protected Hashtable<String, HashSet<String>> groupsCache;
    /**
     * Maps a group DN to its resolved members, using the same empty-placeholder rule as
     * groupsCache to stop cycles.
     */
    protected Hashtable<String, HashSet<String>> membersCache;
    /**
     * Reassigned from getSearchContext by lookupGroups, searchGroupMembers and searchGroups on
     * each call.
     */
    protected String searchContext = null;
    /**
     * When set, a DN under this base is cut down to its part below the base before it is passed to
     * the context, as in getAttribute and isGroup.
     */
    protected Name baseDN = null;
    private String administrator;
    private String password;
    private String ldapServer;
    private boolean ignoreNameChange;
    private boolean importDisabled;

    protected LDAPRepositoryBase(Class<?> clazz) {
        logger = PINsafeLogger.getLogger(clazz);
    }

    public void close() {
        /* There is nothing to do. */
    }

    /**
     * Configures the repository.
     *
     * @param configuration the repository configuration.
     */
    public void configure(ConfigurationGroup configuration) {
        super.configure(configuration);
        administrator = configuration.getString("administrator");
        password = configuration.getEncrypted("password");
        ldapServer = configuration.getString("server");
        Boolean importDisabledValue = configuration.getBoolean("importdisabled");
        // A missing importdisabled entry means false, while a missing ignorenamechange entry below
        // means true.
        importDisabled = importDisabledValue == null ? false : importDisabledValue.booleanValue();
        Boolean ignoreNameChangeValue = configuration.getBoolean("ignorenamechange");
        ignoreNameChange = ignoreNameChangeValue == null ? true : ignoreNameChangeValue.booleanValue();
    }

    /**
     * Escape a character in an attribute.  Specifically the backslash character is escaped with a backslash
     *
     * @param s the string containing the character to escape
     * @return a string with the correct escaping applied.
     */
    protected String escapeAttribute(String s) {
        // Example: a\b becomes a\\b; no other character is changed.
        return s.replace("\\", "\\\\");
    }

    /**
     * Returns the LDAP administrator.
     *
     * @return the administrator.
     */
    protected String getAdministrator() {
        return administrator;
    }

    /**
     * Returns attribute values.
     *
     * @param username      the name of the user.
     * @param attributeName the name of the attribute to retrieve.
     * @return an array of attribute values.
     */
    public String[] getAttribute(String username, String attributeName) throws RepositoryException {
        String[] result = null;
        logger.debugEntering(username, attributeName);
        LdapContext context = null;
        try {
            context = getLdapContext();
            Name name = new LdapName(username);
            // LdapName indexes RDNs from the right, so startsWith tests whether the DN ends in
            // baseDN; with baseDN dc=example,dc=com (size 2), cn=Jo,ou=Users,dc=example,dc=com
            // becomes cn=Jo,ou=Users.
            if ((baseDN != null) && (name.startsWith(baseDN))) {
                name = name.getSuffix(baseDN.size());
            }
            // Only one attribute is requested, so just the first returned Attribute is read; if
            // the entry lacks the attribute, result stays null and null is returned.
            Attributes attributes = context.getAttributes(name, new String[]{attributeName});
            NamingEnumeration list = attributes.getAll();
            if (list.hasMoreElements()) {
                Attribute attribute = (Attribute) list.nextElement();
                NamingEnumeration values = attribute.getAll();
                Vector<String> resultList = new Vector<String>();
                while (values.hasMoreElements()) {
                    resultList.add((String) values.nextElement());
                }
                result = new String[resultList.size()];
                resultList.copyInto(result);
            }
        } catch (NameNotFoundException e) {
            // A missing entry is logged as an unknown user; any other failure is logged with the
            // attribute name. Both cases are wrapped in RepositoryException.
            logger.warn("LOG_REPOSITORY_USER_NOT_FOUND", username);
            throw new RepositoryException(e);
        } catch (Exception e) {
            logger.error("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION", username, attributeName, e);
            throw new RepositoryException(e);
        } finally {
            try {
                // If getLdapContext threw, context is still null and this call fails; the catch
                // swallows that failure so the exception already raised is the one that
                // propagates.
                context.close();
            } catch (Exception e) {
                // swallow
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    protected abstract String getGroupClassName();

    public HashSet<String> getGroupMembers(String groupname) throws RepositoryException {
        HashSet<String> result = null;
        logger.debugEntering(groupname);
        // Both caches are emptied so that each call reads current directory data; getGroups does
        // not do this and can return sets cached by earlier calls.
        groupsCache.clear();
        membersCache.clear();
        LdapContext context = null;
        try {
            context = getLdapContext();
            result = getGroupMembersInternal(context, groupname);
        } catch (Exception e) {
            logger.error("LOG_REPOSITORY_GROUPMEMBERS_EXCEPTION", groupname, e);
            throw new RepositoryException(e);
        } finally {
            try {
                context.close();
            } catch (Exception e) {
                // swallow
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    protected abstract HashSet<String> getGroupMembersInternal(LdapContext context, String groupname)
            throws IOException, NamingException, RepositoryException;

    /**
     * Returns the groups for a user
     *
     * @param username the username of the user to retrieve the groups for.
     * @return a list containing the group names the user is a memberof.
     */
    public HashSet<String> getGroups(String username) {
        HashSet<String> result = null;
        logger.debugEntering(username);
        LdapContext context = null;
        try {
            context = getLdapContext();
            result = getGroupsInternal(context, username);
        } catch (Exception e) {
            // Unlike getGroupMembers, a failure here is only logged, so the caller gets null
            // instead of an exception.
            logger.error("LOG_REPOSITORY_GROUP_EXCEPTION", username, e);
        } finally {
            try {
                context.close();
            } catch (Exception e) {
                // swallow
            }
        }
        logger.debugLeaving(result);
        return result;
    }

    protected abstract HashSet<String> getGroupsInternal(LdapContext context, String username)
            throws IOException, NamingException, RepositoryException;

    protected abstract LdapContext getLdapContext() throws NamingException;

    protected abstract LdapContext getLdapContext(String username, String password) throws NamingException;

    /**
     * Returns the LDAP server.
     *
     * @return the ldapServer.
     */
    protected String getLdapServer() {
        return ldapServer;
    }

    protected abstract String getMemberAttributeName();

    protected abstract String getMemberGroupAttributeName();

    protected abstract String getMemberOfAttributeName();

    /**
     * Returns the password of the LDAP administrator.
     *
     * @return the password.
     */
    protected String getPassword() {
        return password;
    }

    protected abstract String getSearchContext() throws RepositoryException;

    protected abstract String getSearchGroupMemberOfFilter(String groupDN);

    protected abstract String getSearchGroupsFilter(String username);

    protected abstract String getSearchUserMemberOfFilter(String username);

    protected abstract String getUserClassName();

    /**
     * Returns true if the LDAP repository is configured to authenticate a user.
     *
     * @return true, if the repository is configured.
     */
    public boolean isConfigured() {

        // Only administrator and server are checked; an unset password still counts as configured.
        if ((administrator == null) || (administrator.equals(""))) {
            return false;
        } else if ((ldapServer == null) || (ldapServer.equals(""))) {
            return false;
        }

        return true;
    }

    public abstract boolean isDisabled(String username) throws RepositoryException;

    /**
     * Reads the entry's objectClass values in the order they are returned. The first value equal,
     * ignoring case, to getGroupClassName gives true, and the first equal to getUserClassName
     * gives false. An entry matching neither is treated as a non-group.
     */
    private boolean isGroup(LdapContext context, String distinguishedName) throws NamingException {
        boolean result = false;
        Name name = new LdapName(distinguishedName);
        if ((baseDN != null) && (name.startsWith(baseDN))) {
            name = name.getSuffix(baseDN.size());
        }
        Attributes attributes = context.getAttributes(name, new String[]{"objectClass"});
        NamingEnumeration members = attributes.getAll();
        String className = getGroupClassName();
        String userClassName = getUserClassName();
        while (members.hasMore()) {
            Attribute member = (Attribute) members.next();
            NamingEnumeration values = member.getAll();
            while (values.hasMore()) {
                String name2 = (String) values.next();
                if (name2.compareToIgnoreCase(className) == 0) {
                    return true;
                } else if (name2.compareToIgnoreCase(userClassName) == 0) {
                    return false;
                }
            }
        }
        return result;
    }

    public boolean isIgnoreNameChange() {
        return ignoreNameChange;
    }

    public boolean isImportDisabled() {
        return importDisabled;
    }

    /**
     * Collects a group's members from its member attribute and, when configured, from a separate
     * attribute that lists nested groups, expanding nested groups through getGroupMembersInternal.
     * A DN already in the cache returns its stored set at once.
     */
    protected HashSet<String> lookupGroupMembers(LdapContext context, String distinguishedName)
            throws NamingException, IOException, RepositoryException {
        logger.debugEntering(context, distinguishedName);
        HashSet<String> result = null;
        if (membersCache.containsKey(distinguishedName)) {
            result = membersCache.get(distinguishedName);
            logger.debugLeaving(result);
            return result;
        }
        // The placeholder is stored before any recursion, so if this group turns up again below
        // itself, the nested call gets the empty set and returns.
        membersCache.put(distinguishedName.toString(), new HashSet<String>());
        String className = getMemberAttributeName();
        String groupClassName = getMemberGroupAttributeName();
        Name name = new LdapName(distinguishedName);
        if ((baseDN != null) && (name.startsWith(baseDN))) {
            name = name.getSuffix(baseDN.size());
        }
        int rangeStart = 0;
        int rangeEnd = MAX_ATTRIBUTE_VALUES - 1;
        boolean done = false;
        boolean done2 = false;
        // The second pass is skipped when the nested-group attribute is unset, empty or the same
        // as the member attribute, because the first pass already reads that attribute.
        if ((groupClassName == null) || (groupClassName.compareTo("") == 0) || (groupClassName.compareTo(className) == 0)) {
            done2 = true;
        }
        result = new HashSet<String>();
        while (!done) {
            // Asks for, for example, member;Range=0-999; the code expects the returned ID to carry
            // the range actually sent and to end in * on the last chunk.
            Attributes attributes = context.getAttributes(name,
                    new String[]{String.format("%s;Range=%d-%d", className, rangeStart, rangeEnd)});
            NamingEnumeration members = attributes.getAll();
            if (members.hasMoreElements()) {
                while (members.hasMoreElements()) {
                    Attribute attribute = (Attribute) members.nextElement();
                    String attributeName = attribute.getID();
                    // Only IDs that begin with the requested name plus ';' are read, as a ranged
                    // reply carries; the match is case-sensitive.
                    if (attributeName.startsWith(className + ';')) {
                        NamingEnumeration values = attribute.getAll();
                        while (values.hasMoreElements()) {
                            String value = (String) values.nextElement();
                            // Each value costs one isGroup lookup. A group is expanded into its
                            // members and is not added itself; any other entry is added as its
                            // full DN.
                            if (isGroup(context, value)) {
                                HashSet<String> memberList = getGroupMembersInternal(context, value);
                                result.addAll(memberList);
                            } else {
                                result.add(value);
                            }
                        }
                        // A reply ending in * is the final chunk; otherwise the range moves on by
                        // 1000, for example from 0-999 to 1000-1999.
                        if (attributeName.endsWith("*")) {
                            done = true;
                        }
                    }
                }
            } else {
                // No attribute in the reply means there are no more values in this range, which
                // also ends the loop.
                done = true;
            }
            if (!done) {
                rangeStart = rangeEnd + 1;
                rangeEnd = rangeStart + MAX_ATTRIBUTE_VALUES - 1;
            }
        }
        if (!done2) {
            rangeStart = 0;
            rangeEnd = MAX_ATTRIBUTE_VALUES - 1;
            while (!done2) {
                Attributes attributes = context.getAttributes(name,
                        new String[]{String.format("%s;Range=%d-%d", groupClassName, rangeStart, rangeEnd)});
                NamingEnumeration members = attributes.getAll();
                if (!members.hasMoreElements()) {
                    done2 = true;
                }
                while (members.hasMoreElements()) {
                    Attribute attribute = (Attribute) members.nextElement();
                    String attributeName = attribute.getID();
                    if (attributeName.startsWith(groupClassName + ';')) {
                        NamingEnumeration values = attribute.getAll();
                        while (values.hasMoreElements()) {
                            String value = (String) values.nextElement();
                            // Values of the nested-group attribute are taken as groups without an
                            // isGroup check, and each one is expanded.
                            HashSet<String> memberList = getGroupMembersInternal(context, value);
                            result.addAll(memberList);
                        }
                        if (attributeName.endsWith("*")) {
                            done2 = true;
                        }
                    }
                }
                if (!done2) {
                    rangeStart = rangeEnd + 1;
                    rangeEnd = rangeStart + MAX_ATTRIBUTE_VALUES - 1;
                }
            }
        }
        // Replaces the placeholder with the finished set.
        membersCache.put(distinguishedName, result);
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Collects the groups listed in the entry's memberOf-style attribute, read in ranged chunks,
     * and adds the groups of those groups recursively.
     */
    protected HashSet<String> lookupGroups(LdapContext context, String distinguishedName)
            throws NamingException, IOException, RepositoryException {
        logger.debugEntering(context, distinguishedName);
        searchContext = getSearchContext();
        HashSet<String> result = null;
        if (groupsCache.containsKey(distinguishedName)) {
            result = groupsCache.get(distinguishedName);
            logger.debugLeaving(result);
            return result;
        }
        groupsCache.put(distinguishedName, new HashSet<String>());
        String className = getMemberOfAttributeName();
        // Double quotes in the DN are backslash-escaped, and the result is passed as a string name
        // without trimming baseDN.
        String escapedDN = distinguishedName.replace("\"", "\\\"");
        boolean done = false;
        int rangeStart = 0;
        int rangeEnd = MAX_ATTRIBUTE_VALUES - 1;
        result = new HashSet<String>();
        while (!done) {
            Attributes attributes = context.getAttributes(escapedDN,
                    new String[]{String.format("%s;range=%d-%d", className, rangeStart, rangeEnd)});
            NamingEnumeration values = attributes.getAll();
            if (!values.hasMoreElements()) {
                done = true;
            }
            while (values.hasMoreElements()) {
                Attribute attribute = (Attribute) values.nextElement();
                String attributeName = attribute.getID();
                if (attributeName.startsWith(className + ';')) {
                    NamingEnumeration attributeValues = attribute.getAll();
                    while (attributeValues.hasMoreElements()) {
                        String attributeValue = (String) attributeValues.nextElement();
                        result.add(attributeValue);
                    }
                    if (attributeName.endsWith("*")) {
                        done = true;
                    }
                }
            }
            if (!done) {
                /* There are more values so update param and retry attrib search */
                rangeStart = rangeEnd + 1;
                rangeEnd = rangeStart + MAX_ATTRIBUTE_VALUES - 1;
            }
            // Runs after every chunk over all groups gathered so far; groups already expanded come
            // back from groupsCache, so repeat passes do not query the directory again for them.
            HashSet<String> groups = new HashSet<String>();
            Iterator<String> iterator = result.iterator();
            while (iterator.hasNext()) {
                String distinguishedName2 = (String) iterator.next();
                // Groups whose DN does not end in searchContext stay in the result, but their own
                // groups are not followed.
                if (distinguishedName2.endsWith(searchContext)) {
                    HashSet<String> groups2 = getGroupsInternal(context, distinguishedName2);
                    groups.addAll(groups2);
                }
            }
            /* nested group membership */
            result.addAll(groups);
        }
        groupsCache.put(distinguishedName, result);
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Opens the repository.
     */
    public void open() throws RepositoryException {
        /* There is nothing to do. */
        return;
    }

    /**
     * Returns the paged results cookie from the response controls, or an empty array if there is none.
     */
    protected byte[] parseControls(Control[] controls) throws NamingException {
        byte[] cookie = null;
        logger.debugEntering(new Object[]{controls});
        if (controls != null) {
            // If several paged-result response controls are present, the cookie from the last one
            // is kept.
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                    cookie = prrc.getCookie();
                }
            }
        }
        // Callers loop while the cookie is non-empty, so an empty array ends paging just as a
        // missing control does.
        if (cookie == null) {
            cookie = new byte[0];
        }
        logger.debugLeaving(cookie);
        return cookie;
    }

    /**
     * Finds a group's direct members with a paged subtree search for entries whose membership
     * matches the group. A second search then finds groups that are members of it, and their
     * members are merged in through getGroupMembersInternal.
     */
    protected HashSet<String> searchGroupMembers(LdapContext context, String distinguishedName) throws IOException, NamingException, RepositoryException {
        logger.debugEntering(context, distinguishedName);
        HashSet<String> result = null;
        if (membersCache.containsKey(distinguishedName)) {
            result = membersCache.get(distinguishedName);
            logger.debugLeaving(result);
            return result;
        }
        membersCache.put(distinguishedName, new HashSet<String>());
        searchContext = getSearchContext();
        if (searchContext != null) {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // An empty attribute list makes the server return names only; getNameInNamespace
            // supplies each full DN.
            controls.setReturningAttributes(new String[]{});
            String searchUserMemberOfFilter = getSearchUserMemberOfFilter(distinguishedName);
            int pageSize = 500;
            byte[] cookie = null;
            // Pages of 500 with the paging control marked critical; each round sends the cookie
            // from the previous response, and the loop stops when the server returns an empty
            // cookie.
            context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, true)});
            result = new HashSet<String>();
            do {
                javax.naming.NamingEnumeration namingEnumeration = context.search(searchContext, searchUserMemberOfFilter, controls);
                while (namingEnumeration.hasMoreElements()) {
                    SearchResult searchResult = (SearchResult) namingEnumeration.nextElement();
                    String username2 = searchResult.getNameInNamespace();
                    result.add(username2);
                }
                cookie = parseControls(context.getResponseControls());
                context.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, true)});
            } while ((cookie != null) && (cookie.length != 0));
            // Paging is cleared so that the nested-group search below runs as a single unpaged
            // request.
            context.setRequestControls(null);

            String searchGroupMemberOfFilter = getSearchGroupMemberOfFilter(distinguishedName);
            javax.naming.NamingEnumeration namingEnumeration = context.search(searchContext, searchGroupMemberOfFilter, controls);
            while (namingEnumeration.hasMoreElements()) {
                SearchResult searchResult = (SearchResult) namingEnumeration.nextElement();
                String distinguishedName2 = searchResult.getNameInNamespace();
                // The members of each nested group are merged in; the nested group's own DN is not
                // added.
                HashSet<String> memberList = getGroupMembersInternal(context, distinguishedName2);
                result.addAll(memberList);
            }
        }
        membersCache.put(distinguishedName, result);
        logger.debugLeaving(result);
        return result;
    }

    /**
     * Finds the groups whose filter matches the user and adds each one as its name below baseDN,
     * or as its full DN when it lies outside. It then recurses on each group's full DN, so the
     * groups that contain that group are added too.
     */
    protected HashSet<String> searchGroups(LdapContext context, String username) throws NamingException, IOException, RepositoryException {
        logger.debugEntering(context, username);
        HashSet<String> result = null;
        if (groupsCache.containsKey(username)) {
            result = groupsCache.get(username);
            logger.debugLeaving(result);
            return result;
        }
        groupsCache.put(username, new HashSet<String>());
        result = new HashSet<String>();
        searchContext = getSearchContext();
        if (searchContext != null) {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{});
            // The loop repeats while the context's response controls carry a non-empty cookie;
            // this method sets no request controls of its own.
            byte[] cookie = null;
            do {
                String searchGroupsFilter = getSearchGroupsFilter(username);
                NamingEnumeration searchResult = context.search(searchContext, searchGroupsFilter, controls);
                while (searchResult.hasMoreElements()) {
                    SearchResult entry = (SearchResult) searchResult.nextElement();
                    String distinguishedName = entry.getNameInNamespace();
                    String shortName;
                    Name name = new LdapName(distinguishedName);
                    // Example: with baseDN dc=example,dc=com, cn=Staff,ou=Groups,dc=example,dc=com
                    // is stored as cn=Staff,ou=Groups.
                    if ((baseDN != null) && (name.startsWith(baseDN))) {
                        shortName = name.getSuffix(baseDN.size()).toString();
                    } else {
                        shortName = distinguishedName;
                    }
                    result.add(shortName);
                    // The recursion uses the full DN, so nested lookups are cached under full DNs,
                    // while the top call is cached under the username as given.
                    HashSet<String> groups = getGroupsInternal(context, distinguishedName);
                    result.addAll(groups);
                }
                cookie = parseControls(context.getResponseControls());
            } while ((cookie != null) && (cookie.length != 0));
        }
        groupsCache.put(username, result);
        logger.debugLeaving(result);
        return result;
    }
}
