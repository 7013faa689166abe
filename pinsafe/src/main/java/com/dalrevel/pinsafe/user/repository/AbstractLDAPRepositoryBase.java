/*
 * Serves as the base for LDAP-backed user repositories. It keeps the connection settings read by
 * configure and resolves a user's groups and a group's members recursively, using attribute names,
 * object class names and internal lookups that subclasses supply. Each public lookup opens a
 * DirContext with the administrator credentials, delegates, and closes the context in a finally
 * block. The recursive lookups share two DN-keyed caches. Before a DN is resolved, an empty set is
 * stored for it, so a repeated visit to that DN during the same resolution returns the placeholder
 * instead of recursing again.
 */
package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

public abstract class AbstractLDAPRepositoryBase extends
    AbstractRepositoryBase {
    /**
     * Used by getSuffix as a split pattern; "@" has no special regex meaning, so the split is
     * literal.
     */
    private static String domainDelimeter = "@";

    /**
     * Defaults to true in configure when the setting is absent, while importDisabled defaults to
     * false.
     */
    private boolean ignoreNameChange;
    private boolean importDisabled;

    private String administrator;
    private String password;
    private String ldapServer;

    protected final PINsafeLogger logger;

    /**
     * Collects the DNs in the user's member-of attribute and expands each one that lies under the
     * search context through getGroupsInternal. The result is cached under the original, unescaped
     * userDN. For example, with search context "dc=example,dc=com", "cn=staff,dc=example,dc=com"
     * is expanded, but "cn=x,o=other" is kept without expansion.
     */
    protected HashSet<String> lookupGroups(DirContext ctx, String userDN)
    throws NamingException, IOException, RepositoryException {
        logger.debugEntering(ctx, userDN);

        // The shared field is refreshed on each call, so the nested expansion below tests against
        // the current value.
        searchContext = getSearchContext();

        if (groupsCache.containsKey(userDN)) {
            HashSet<String> cachedValue = groupsCache.get(userDN);
            logger.debugLeaving(cachedValue);
            return cachedValue;
        }

        // The empty placeholder makes a revisit of this DN during nested expansion return at once
        // instead of recursing without end.
        groupsCache.put(userDN, new HashSet<String>());

        String memberOfAttributeName = getMemberOfAttributeName();

        String dn = userDN;
        // Escapes embedded double quotes with a backslash before the string is used as a name.
        dn = dn.replace("\"", "\\\"");
        boolean done = false;
        HashSet<String> groups = new HashSet();

        while(!done) {
            Attributes attributes = ctx.getAttributes(dn,
                                    new String[]{memberOfAttributeName});
            NamingEnumeration<? extends Attribute>
            attributeEnum = attributes.getAll();

            // No attribute came back, so the user has no memberships and the loop ends.
            if (!attributeEnum.hasMoreElements())
                done = true;

            while (attributeEnum.hasMoreElements()) {
                Attribute attribute = attributeEnum.nextElement();
                // Uses a prefix match, so attribute IDs that extend the requested name are
                // accepted as well as exact ones.
                if (attribute.getID().startsWith(memberOfAttributeName)) {
                    NamingEnumeration<?> groupsEnum = attribute.getAll();
                    while (groupsEnum.hasMoreElements()) {
                        groups.add((String) groupsEnum.nextElement());
                    }
                    done = true;
                }
            }

            // Nested results go into a separate set because adding to groups while iterating over
            // it would fail.
            HashSet<String> nestedGroups = new HashSet<String>();
            for(String groupDN : groups) {
                if (groupDN.endsWith(searchContext))
                    nestedGroups.addAll(getGroupsInternal(ctx, groupDN));
            }
            groups.addAll(nestedGroups);
        }

        // Replaces the placeholder with the completed set.
        groupsCache.put(userDN, groups);

        logger.debugLeaving(groups);
        return groups;
    }

    /**
     * The logger is named after the concrete subclass passed in, not after this base class.
     */
    protected AbstractLDAPRepositoryBase(Class clazz) {
        this.logger = PINsafeLogger.getLogger(clazz);
    }

    public void close() {
    }

    /**
     * The password is read with getEncrypted, while the other values are read as plain strings;
     * the two boolean flags fall back to their defaults when the key is missing.
     */
    public void configure(ConfigurationGroup group) {
        super.configure(group);

        administrator = group.getString("administrator");
        password = group.getEncrypted("password");
        ldapServer = group.getString("server");

        Boolean importDisabled = group.getBoolean("importdisabled");
        this.importDisabled = importDisabled == null ? false :
                              importDisabled.booleanValue();

        Boolean ignoreNameChange = group.getBoolean("ignorenamechange");
        this.ignoreNameChange = ignoreNameChange == null ? true :
                                ignoreNameChange.booleanValue();
    }

    /**
     * Doubles each backslash, so a\b becomes a\\b.
     */
    protected String escapeAttribute(String attribute) {
        return attribute.replace("\\", "\\\\");
    }

    protected String getAdministrator() {
        return administrator;
    }

    /**
     * Returns each requested attribute that exists as its ID mapped to all of its values;
     * attributes the entry lacks are simply missing from the map. A missing entry is logged as a
     * warning, and other failures are logged as errors naming the first requested attribute; both
     * are rethrown as RepositoryException.
     */
    public Map<String, String[]> getAttributes(String userDN,
            String attributeNames[]) throws RepositoryException {
        DirContext ctx = null;
        Map<String, String[]> results = new HashMap<String, String[]>();
        try {
            ctx = getLdapContext();

            Name dn = new LdapName(userDN);
            // Makes the DN relative to the context. LdapName compares from the rightmost RDN, so
            // with baseDN "dc=example,dc=com", "cn=bob,ou=people,dc=example,dc=com" becomes
            // "cn=bob,ou=people".
            if (baseDN != null && dn.startsWith(baseDN))
                dn = dn.getSuffix(baseDN.size());

            Attributes attributes = ctx.getAttributes(dn, attributeNames);
            NamingEnumeration<? extends Attribute>
            attributeEnum = attributes.getAll();

            while (attributeEnum.hasMoreElements()) {
                Attribute attribute = attributeEnum.nextElement();
                String id = attribute.getID();

                NamingEnumeration<?> enm = attribute.getAll();
                Vector<String> strs = new Vector<String>();
                while (enm.hasMoreElements()) {
                    strs.add((String) enm.nextElement());
                }
                String[] strstr = new String[strs.size()];
                strs.copyInto(strstr);
                results.put(id, strstr);
            }
        } catch (NameNotFoundException nfe) {
            logger.warn("LOG_REPOSITORY_USER_NOT_FOUND", userDN);
            throw new RepositoryException(nfe);
        } catch (Exception e) {
            logger.error("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",
                         userDN, attributeNames[0], e);
            throw new RepositoryException(e);
        } finally {
            try {
                // Errors from closing are swallowed so they cannot hide the result or the original
                // exception.
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e) {
            }
        }

        return results;
    }

    protected abstract String getGroupClassName();

    /**
     * Both caches are cleared first, so each call rebuilds membership from the directory rather
     * than reusing an earlier call's results.
     */
    public HashSet<String> getGroupMembers(String groupDN)
    throws RepositoryException {
        DirContext ctx = null;
        HashSet<String> members = null;

        logger.debugEntering(groupDN);

        groupsCache.clear();
        membersCache.clear();

        try {
            ctx = getLdapContext();

            members = getGroupMembersInternal(ctx, groupDN);
        } catch (Exception e) {
            logger.error("LOG_REPOSITORY_GROUPMEMBERS_EXCEPTION", groupDN, e);
            throw new RepositoryException(e);
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception exp) {
            }
        }

        logger.debugLeaving(members);

        return members;
    }

    protected abstract HashSet<String> getGroupMembersInternal(DirContext ctx,
            String groupDN) throws NamingException, IOException, RepositoryException;

    /**
     * Unlike getGroupMembers, this does not clear the caches, and on failure it logs and returns
     * null instead of throwing.
     */
    public HashSet<String> getGroups(String userDN) {
        DirContext ctx = null;
        HashSet<String> groups = null;

        logger.debugEntering(userDN);

        try {
            ctx = getLdapContext();

            groups = getGroupsInternal(ctx, userDN);
        } catch (Exception e) {
            logger.error("LOG_REPOSITORY_GROUP_EXCEPTION", userDN, e);
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (Exception exp) {
            }
        }

        logger.debugLeaving(groups);

        return groups;
    }

    protected abstract HashSet<String> getGroupsInternal(DirContext ctx,
            String groupDN)
    throws NamingException, IOException, RepositoryException;

    /**
     * Binds with the configured administrator DN and password; subclasses decide how the context
     * is built.
     */
    protected DirContext getLdapContext() throws NamingException {
        return getLdapContext(getAdministrator(), getPassword());
    }

    protected abstract DirContext getLdapContext(String dn, String password)
    throws NamingException;

    protected String getLdapServer() {
        return ldapServer;
    }

    protected abstract String getMemberAttributeName();

    protected abstract String getMemberGroupAttributeName();

    protected abstract String getMemberOfAttributeName();

    protected String getPassword() {
        return password;
    }

    /**
     * When set, DNs that end with this base are shortened to be relative to it before lookup; when
     * null, DNs are used as given.
     */
    protected Name baseDN = null;
    protected Hashtable<String,HashSet<String>> groupsCache;
    protected Hashtable<String,HashSet<String>> membersCache;

    /**
     * Holds the DN suffix that decides which groups lookupGroups expands further; it is assigned
     * at the start of each lookupGroups call.
     */
    protected String searchContext = null;

    protected abstract String getSearchContext() throws RepositoryException;

    protected abstract String getSearchGroupMemberOfFilter(String userDN);

    protected abstract String getSearchUserMemberOfFilter(String userDN);

    public String getSuffix() {
        String domain[] = getAdministrator().split(domainDelimeter);

        if (domain.length > 1 && domain[1] != null)
            return domain[1];
        else
            return "";
    }

    protected abstract String getUserClassName();

    /**
     * Requires a non-empty administrator and server; the password is not checked.
     */
    public boolean isConfigured() {
        if (administrator != null && !administrator.equals("")) {
            if (ldapServer != null && !ldapServer.equals("")) {
                return true;
            }
        }

        return false;
    }

    public abstract boolean isDisabled(String userDN) throws RepositoryException;

    /**
     * Reads objectClass and walks its values in order. The first case-insensitive match decides
     * the answer: the group class gives true and the user class gives false. An entry with neither
     * class counts as not a group.
     */
    protected boolean isGroup(DirContext ctx, String memberDN) throws NamingException {
        Name dn = new LdapName(memberDN);
        if (baseDN != null && dn.startsWith(baseDN))
            dn = dn.getSuffix(baseDN.size());

        Attributes schemaAttributes = ctx.getAttributes(dn, new String[]{"objectClass"});
        NamingEnumeration<? extends Attribute> schemaValues = schemaAttributes.getAll();

        String groupClassName = getGroupClassName();
        String userClassName = getUserClassName();

        while (schemaValues.hasMore()) {
            Attribute attribute = schemaValues.next();
            NamingEnumeration<?> attributeValues = attribute.getAll();

            while (attributeValues.hasMore()) {
                String schemaClassName = (String) attributeValues.next();
                if (schemaClassName.compareToIgnoreCase(groupClassName) == 0)
                    return true;
                if (schemaClassName.compareToIgnoreCase(userClassName) == 0)
                    return false;
            }
        }

        return false;
    }

    public boolean isIgnoreNameChange() {
        return ignoreNameChange;
    }

    public boolean isImportDisabled() {
        return importDisabled;
    }

    /**
     * Builds a group's members in two passes, both cached like lookupGroups. The first pass reads
     * the member attribute and checks each value with isGroup, which costs one extra directory
     * read per member. Values that are groups are expanded through getGroupMembersInternal, and
     * the rest are added as DNs. The second pass reads the member-group attribute and expands
     * every value as a group without checking it.
     */
    protected HashSet<String> lookupGroupMembers(DirContext ctx,
            String groupDN) throws NamingException, IOException, RepositoryException {
        logger.debugEntering(ctx, groupDN);

        if (membersCache.containsKey(groupDN)) {
            HashSet<String> cachedValue = membersCache.get(groupDN);
            logger.debugLeaving(cachedValue);
            return cachedValue;
        }

        membersCache.put(groupDN, new HashSet<String>());

        String memberAttributeName = getMemberAttributeName();
        String memberGroupAttributeName = getMemberGroupAttributeName();

        Name dn = new LdapName(groupDN);
        if (baseDN != null && dn.startsWith(baseDN))
            dn = dn.getSuffix(baseDN.size());

        boolean memberDone = false;
        boolean groupDone = false;

        // The second pass is skipped when no separate member-group attribute exists, or when it
        // names the member attribute, so the same values are not expanded twice.
        if (memberGroupAttributeName == null ||
                memberGroupAttributeName.compareTo("") == 0 ||
                memberGroupAttributeName.compareTo(memberAttributeName) == 0)
            groupDone = true;

        HashSet<String> groupMembers = new HashSet<String>();

        while (memberDone == false) {
            Attributes attributes =
                ctx.getAttributes(dn, new String[]{memberAttributeName});
            NamingEnumeration<? extends Attribute> attributeEnum =
                attributes.getAll();

            // An entry without the member attribute has no direct members, so the first pass ends.
            if (!attributeEnum.hasMoreElements())
                memberDone = true;

            while (attributeEnum.hasMoreElements()) {
                Attribute attribute = attributeEnum.nextElement();
                if (attribute.getID().startsWith(memberAttributeName)) {
                    NamingEnumeration<?> members = attribute.getAll();
                    while (members.hasMoreElements()) {
                        String memberDN = (String) members.nextElement();
                        if (isGroup(ctx, memberDN))
                            groupMembers.addAll(getGroupMembersInternal(ctx, memberDN));
                        else
                            groupMembers.add(memberDN);
                    }
                    memberDone = true;
                }
            }
        }

        while (groupDone == false) {
            Attributes attributes =
                ctx.getAttributes(dn, new String[]{memberGroupAttributeName});
            NamingEnumeration<? extends Attribute> attributeEnum =
                attributes.getAll();

            if (!attributeEnum.hasMoreElements())
                groupDone = true;

            while (attributeEnum.hasMoreElements()) {
                Attribute attribute = attributeEnum.nextElement();
                if (attribute.getID().startsWith(memberGroupAttributeName)) {
                    NamingEnumeration<?> members = attribute.getAll();
                    while (members.hasMoreElements()) {
                        String id = (String) members.nextElement();
                        groupMembers.
                        addAll(getGroupMembersInternal(ctx, id));
                    }
                    groupDone = true;
                }
            }
        }

        // Replaces the placeholder stored above with the full member set.
        membersCache.put(groupDN, groupMembers);

        logger.debugLeaving(groupMembers);
        return groupMembers;
    }

    /**
     * Does nothing; each public call opens and closes its own context.
     */
    public void open() throws RepositoryException {
    }
}
