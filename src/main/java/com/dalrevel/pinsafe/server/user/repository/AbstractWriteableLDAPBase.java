/*
 * Reads and writes users, groups and containers in an LDAP directory, and lists, counts and
 * searches users. Searches can leave out members of "banned" groups, and that set is widened to
 * include nested subgroups. Most operations get a connection from getContext, which hands back the
 * shared context opened by open() when there is one and otherwise a new one. closeContext closes
 * only non-shared contexts, so the shared one lives until close(). Writes pass through addEntry or
 * updateUser, which give the entry its full object class chain read from the schema and turn
 * expiry dates into epoch milliseconds. Group membership changes are then applied by updateGroups,
 * and subclasses supply container naming, existing-user loading and password-required handling.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;
import com.dalrevel.pinsafe.utility.CaseInsensitiveStringComparator;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public abstract class AbstractWriteableLDAPBase extends AbstractLDAPMemberBase
        implements WriteableLDAPRepository {

    /**
     * Automatic makes addEntry put a random password on each new user entry, and Manual is the
     * only value for which showPasswordField returns true.
     */
    public enum InitialPasswordOptions {
        None, Automatic, Manual
    }

    /**
     * Cache from an object class name to its objectClass attribute holding that class and all its
     * schema superclasses, filled by getClassList. It is static, so every instance of every
     * subclass shares it whatever directory it talks to, and keys match case-sensitively.
     */
    private static final Map<String, Attribute> classHierarchy = new TreeMap<String, Attribute>();

    /**
     * nextInt(8) yields 0 to 7, so the length is 8 to 15, and every character is drawn on its own
     * from SecureRandom.
     */
    private static String generateRandomPassword() {
        SecureRandom rand = new SecureRandom();

        // Generate a string with between 8 and 15 characters.
        int nChars = rand.nextInt(8) + 8;
        char[] chars = new char[nChars];
        // nextInt(94) yields 0 to 93, so adding 33 gives codes 33 to 126: a draw of 0 becomes '!'
        // and a draw of 93 becomes '~'.
        for (int idx = 0; idx < nChars; idx++) {
            // Restrict to printable ASCII characters ('!' to '~')
            chars[idx] = (char) (rand.nextInt(94) + 33);
        }
        return new String(chars);
    }

    /**
     * Set by open() and cleared by close(). While it is non-null, getContext returns it and
     * closeContext leaves it open.
     */
    private LdapContext currentContext = null;

    /**
     * Source of the configured user container, attribute names and initial-password option. It is
     * not assigned in this class, so it must be set before any method that reads it.
     */
    protected WriteableLDAPHelper helper2;

    /**
     * Writes a timestamped line to standard output and is used to trace entry into and exit from
     * getUsersInContainer.
     */
    private static void writeLog(String message) {
        Date date = new Date();
        DateFormat fmt = SimpleDateFormat.getDateTimeInstance();
        System.out.println(String.format("ReadWriteRepository %s %s", fmt
                .format(date), message));
    }

    protected AbstractWriteableLDAPBase(
            Class<? extends WriteableLDAPRepository> implClass) {
        super(implClass);
    }

    @Override
    public String addContainer(String newContainer, String parent) {
        try {
            Attributes attrs = new BasicAttributes();
            LdapName fqName = getContainerDetails(newContainer, parent, attrs);

            DirContext ctx = null;
            try {
                ctx = getContext();
                String fqdn = fqName.toString();
                return addEntry(ctx, fqdn, parent, getContainerClass(), attrs) ? fqdn
                        : null;
            } finally {
                closeContext(ctx);
            }
        } catch (javax.naming.NamingException e) {
            logger.externalError("LDAP_ADD_CONTAINER_ERROR", e);
        } catch (RepositoryException e) {
            logger.error("LDAP_ADD_CONTAINER_ERROR", e);
        }
        return null;
    }

    protected boolean addEntry(DirContext ctx, String fqName, String container,
            String objectClass, Attributes attrs) throws NamingException,
            RepositoryException {
        // The parent container has to exist and read without error before anything is written,
        // otherwise the add is refused with false rather than an exception.
        LdapEntry contEntry = getEntry(container);
        if (contEntry == null || LdapEntry.isEmpty(contEntry) || contEntry.isError()) {
            logger.error("LDAP_CONTAINER_NOT_FOUND", container);
            return false;
        }

        // Replaces any objectClass already in attrs with the full class chain, for example user,
        // organizationalPerson, person and top. The caller's Attributes object is changed in
        // place.
        attrs.put(getClassList(objectClass));
        // The class name is compared case-sensitively with the user class name, so only user
        // entries receive the generated password.
        if (helper2.getInitPasswordOption() == InitialPasswordOptions.Automatic
                && objectClass.equals(getUserClassName())) {
            // New user? Assign a random password.
            attrs.put(new BasicAttribute(getPwdAttribute(),
                    generateRandomPassword()));
        }

        // Must come after the objectClass and password puts so that they are carried into the
        // rebuilt set. The result can be a new object, and an expiry value that is empty or fails
        // to parse is left out of it.
        attrs = processAttributes(attrs);

        // Creates the entry. If the name is already bound, NameAlreadyBoundException propagates to
        // the caller, and commitUser reports it separately.
        DirContext entryContext = ctx.createSubcontext(fqName, attrs);
        if (entryContext != null) {
            entryContext.close();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean addGroup(String groupName) {
        DirContext ctx = null;
        try {
            ctx = getContext();
            String groupContainer = getGroupContainer();
            LdapName fqName = getGroupLdapName(groupName, groupContainer);

            Attributes attrs = new BasicAttributes();
            setGroupAttributes(groupName, groupContainer, attrs);

            return addEntry(ctx, fqName.toString(), groupContainer,
                    getGroupClassName(), attrs);

        } catch (NamingException e) {
            logger.externalError("LDAP_CREATE_GROUP_ERROR", e, groupName);
        } catch (RepositoryException e) {
            logger.error("LDAP_CREATE_GROUP_ERROR", e, groupName);
        } finally {
            closeContext(ctx);
        }

        return false;
    }

    private void addSubGroups(DirContext context, Set<String> groups,
            String parent) {
        try {
            Attributes attrs = context.getAttributes(parent,
                    new String[] { getMemberAttributeName() });
            NamingEnumeration<? extends Attribute> attrIter = attrs.getAll();
            if (attrIter.hasMore()) {
                Attribute attr = attrIter.next();
                NamingEnumeration<?> subGroups = attr.getAll();
                while (subGroups.hasMore()) {
                    String subGroup = subGroups.next().toString();
                    if (isGroup(context, subGroup) && groups.add(subGroup)) {
                        addSubGroups(context, groups, subGroup);
                    }
                }
            }
        } catch (NamingException e) {
            // Don't care if no sub groups found.
        }
    }

    @Override
    public void clearInitialCredentials() {
    }

    @Override
    public void close() {
        if (currentContext != null) {
            try {
                currentContext.close();
            } catch (NamingException e) {
            }
            currentContext = null;
        }
    }

    /**
     * The shared context that open() holds is left open, so it stays usable for later calls.
     * Any other context is closed.
     */
    @Override
    public void closeContext(DirContext context) {
        if (context != currentContext) {
            super.closeContext(context);
        }
    }

    @Override
    public boolean commitUser(WriteableRepositoryUser user) {
        if (user == null) {
            logger.error("LDAP_CREATE_USER_MISSING");
            return false;
        }

        DirContext ctx = null;
        try {
            WriteableLDAPUser ldapUser = (WriteableLDAPUser) user;
            Set<String> oldGroups = null;
            ctx = getContext();

            boolean result;
            if (user.isNew()) {
                result = addEntry(ctx, ldapUser.getUserId(), ldapUser
                        .getContainer(), getUserClassName(), ldapUser
                        .getAttributes());
                oldGroups = new TreeSet<String>();
            } else {
                WriteableLDAPUser oldUser = getExistingUser(ldapUser
                        .getUserId());
                // The stored user is the baseline for both the attribute diff in updateUser and
                // the group diff in updateGroups.
                result = updateUser(ctx, ldapUser.getUserId(), ldapUser
                        .getAttributes(), oldUser);
                oldGroups = oldUser.getGroups();
            }

            // Groups are touched only once the entry write succeeds. If the group step then fails,
            // the method returns false even though the entry is already saved.
            if (result) {
                result &= updateGroups(ldapUser, oldGroups);
            }

            return result;
        } catch (NameAlreadyBoundException e) {
            logger.error("LDAP_CREATE_USER_ALREADY_EXISTS", user.getUsername());
        } catch (NamingException e) {
            if (user.isNew()) {
                logger.externalError("LDAP_CREATE_USER_ERROR", e, user
                        .getUsername());
            } else {
                logger.externalError("LDAP_UPDATE_USER_ERROR", e, user
                        .getUsername());
            }
        } catch (RepositoryException e) {
            if (user.isNew()) {
                logger.error("LDAP_CREATE_USER_ERROR", e, user.getUsername());
            } else {
                logger.error("LDAP_UPDATE_USER_ERROR", e, user.getUsername());
            }
        } finally {
            closeContext(ctx);
        }

        return false;
    }

    @Override
    public boolean contains(String username) {
        try {
            return findUser(username) != null;
        } catch (NamingException e) {
            return false;
        }
    }

    protected String findUser(String username) throws NamingException {
        // Builds (&(objectClass=<userClass>)(<userAttr>={0})) and passes the username as filter
        // argument {0}, so JNDI escapes it. A username such as a*b therefore matches only itself
        // and not a wildcard. The search covers the whole subtree under the user container, and
        // the distinguished name of the first hit is returned, or null when nothing matches.
        StringBuffer filter = new StringBuffer("(&(");
        filter.append("objectClass");
        filter.append("=");
        filter.append(getUserClassName());
        filter.append(")(");
        filter.append(getUserAttribute());
        filter.append("={0}))");

        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        DirContext context = getContext();
        try {
            NamingEnumeration<SearchResult> results = context.search(
                    new LdapName(getUserContainer()), filter.toString(),
                    new String[] { username }, ctrls);
            try {
                if (results.hasMore()) {
                    SearchResult sr = results.next();
                    return sr.getNameInNamespace();
                }
            } finally {
                results.close();
            }
        } finally {
            closeContext(context);
        }

        return null;
    }

    @Override
    public void flush() {
    }

    private Collection<String> getAllGroups(Collection<String> bannedGroups) {
        // Returns the banned groups plus all nested subgroups, compared case-sensitively in a
        // TreeSet. If no context can be opened, the original collection is returned unexpanded.
        Set<String> allGroups = new TreeSet<String>();
        DirContext context = null;
        try {
            context = getContext();
            for (String group : bannedGroups) {
                allGroups.add(group);
                addSubGroups(context, allGroups, group);
            }
        } catch (NamingException e) {
            return bannedGroups;
        } finally {
            closeContext(context);
        }
        return allGroups;
    }

    private SortedSet<String> getAllUsers(Collection<String> bannedGroups) {
        // Expansion is skipped for a null or empty collection, and memberOfAny then treats nobody
        // as banned.
        if (bannedGroups != null && bannedGroups.size() > 0) {
            bannedGroups = getAllGroups(bannedGroups);
        }

        // Names are ordered by CaseInsensitiveStringComparator, and names it ranks equal are kept
        // only once. The returned set is never null.
        SortedSet<String> users = new TreeSet<String>(
                new CaseInsensitiveStringComparator());
        getUsersInContainer(helper2.getUserContainer(), users, bannedGroups);
        return users;
    }

    @Override
    public List<String> getAttributeList() {
        ArrayList<String> attrs = new ArrayList<String>();
        String firstNameAttr = helper2.getFirstNameAttr();
        String surnameAttr = helper2.getSurnameAttr();
        String expiryDateAttr = helper2.getExpiryDateAttr();

        if (firstNameAttr != null && !"".equals(firstNameAttr)) {
            attrs.add(firstNameAttr);
        }

        if (surnameAttr != null && !"".equals(surnameAttr)) {
            attrs.add(surnameAttr);
        }

        RepositoryManager repMgr = RepositoryManager.getInstance();
        Map<String, String> alertTransportAttrs = repMgr
                .getUserAttributesForServer(getName());

        for (String attr : alertTransportAttrs.values()) {
            if (!attrs.contains(attr)) {
                attrs.add(attr);
            }
        }

        if (expiryDateAttr != null && !"".equals(expiryDateAttr)) {
            attrs.add(expiryDateAttr);
        }

        return attrs;
    }

    protected String[] getAttributesToRead() {
        // getAttributeList returns a new list on every call, so adding the naming and disabled
        // attributes here does not affect other callers.
        List<String> attrs = getAttributeList();
        attrs.add(getUserAttribute());
        attrs.add(getDisabledAttribute());
        return attrs.toArray(new String[0]);
    }

    protected Attribute getClassList(String className) throws NamingException,
            RepositoryException {
        // A cached hierarchy is returned without touching the directory, so schema changes made
        // after the first lookup are not seen.
        if (classHierarchy.containsKey(className)) {
            return classHierarchy.get(className);
        }

        Attribute attr = new BasicAttribute("objectClass");

        DirContext context = null;
        try {
            context = getContext();
            // The schema root of the server is read and the class chain is walked through its
            // ClassDefinition entries.
            DirContext schema = context.getSchema("");

            lookupObjectClass(schema, attr, className);
            classHierarchy.put(className, attr);

            return attr;
        } finally {
            closeContext(context);
        }
    }

    protected abstract String getContainerClass();

    protected abstract LdapName getContainerDetails(String newContainer,
            String parent, Attributes attrs) throws NamingException;

    protected DirContext getContext() throws NamingException {
        // Callers pair every call with closeContext, which closes only contexts that are not the
        // shared one.
        return currentContext == null ? getLdapContext() : currentContext;
    }

    protected abstract WriteableLDAPUser getExistingUser(String userId)
            throws RepositoryException;

    protected abstract WriteableLDAPUser getExistingUser(String reposUser,
            String username) throws RepositoryException;

    @Override
    public String getExpiryDateAttribute() {
        return helper2.getExpiryDateAttr();
    }

    protected LdapName getGroupLdapName(String groupName, String groupContainer)
            throws InvalidNameException {
        return (LdapName) new LdapName(groupContainer).add("CN=" + groupName);
    }

    @Override
    public WriteableRepositoryUser getUser(String username) {
        try {
            String reposUser = findUser(username);
            if (reposUser == null) {
                return null;
            }
            return getExistingUser(reposUser, username);
        } catch (RepositoryException e) {
            logger.error("LDAP_FIND_USER_ERROR", e, username);
        } catch (NamingException e) {
            logger.externalError("LDAP_FIND_USER_ERROR", e, username);
        }

        return null;
    }

    @Override
    public WriteableRepositoryUser getUserFromFQDN(String reposUser) {
        try {
            if (!itemExists(reposUser, getUserClassName())) {
                return null;
            }
            return getExistingUser(reposUser);
        } catch (RepositoryException e) {
            logger.error("LDAP_FIND_USER_ERROR", e, reposUser);
        } catch (NamingException e) {
            logger.error("LDAP_FIND_USER_ERROR", e, reposUser);
        }

        return null;
    }

    @Override
    public String getUserContainer() {
        return helper2.getUserContainer();
    }

    @Override
    public int getUserCount() {
        Set<String> users = getAllUsers(null);
        return users == null ? 0 : users.size();
    }

    @Override
    public SortedSet<String> getUsers(int offset, int limit,
            Collection<String> bannedGroups) {
        // The full filtered list is built before paging. With 10 users, offset 8 and limit 5, the
        // loop copies indices 8 and 9 and returns 2 names. An offset past the end or a limit of 0
        // or less gives an empty set. Offset 0 with a limit covering the whole list returns the
        // built set itself.
        SortedSet<String> userList = getAllUsers(bannedGroups);
        if (offset >= userList.size() || limit <= 0) {
            return new TreeSet<String>();
        }
        if (offset == 0 && limit >= userList.size()) {
            return userList;
        }

        String[] userArray = userList.toArray(new String[0]);
        SortedSet<String> users = new TreeSet<String>(
                new CaseInsensitiveStringComparator());
        for (int idx = offset; idx < userList.size() && idx < (offset + limit); idx++) {
            users.add(userArray[idx]);
        }

        return users;
    }

    private void getUsersInContainer(String container,
            SortedSet<String> users, Collection<String> bannedGroups) {
        // Adds matching users from this container first, then recurses into each child container.
        // Each child name is joined to its parent, so OU=Sales under DC=ex becomes OU=Sales,DC=ex.
        // A read error at one step is logged and the other step still runs.
        writeLog(String.format("getUsersInContainer(%s) - start", container));

        String[] attList = new String[] { "objectClass", "distinguishedName",
                getUserAttribute(), getMemberOfAttributeName() };
        try {
            List<LdapEntry> childUsers = getChildren(container,
                    getUserClassName(), attList);
            for (LdapEntry child : childUsers) {
                String[] groups = child.getAttribute(getMemberOfAttributeName());
                // Users with any memberOf value in the banned set are skipped. The comparison in
                // memberOfAny ignores case.
                if (memberOfAny(groups, bannedGroups)) {
                    continue;
                }

                String username = child.getUsername();
                // When an entry has no username, its name string is listed instead so that the
                // user still appears.
                if (username == null) {
                    users.add(child.getNameString());
                } else {
                    users.add(username);
                }
            }
        } catch (RepositoryException e) {
            logger.error("LDAP_CHILD_READ_ERROR", container, e);
        }

        try {
            String[] subContainers = getChildEntries(container,
                    getContainerClass());
            for (String subContainer : subContainers) {
                getUsersInContainer(subContainer + "," + container, users,
                        bannedGroups);
            }
        } catch (RepositoryException e) {
            logger.error("LDAP_CONTAINER_READ_ERROR", container, e);
        }

        writeLog(String.format("getUsersInContainer(%s) - end", container));
    }

    @Override
    public SortedSet<String> identifyDuplicates() {
        SortedSet<String> dups = new TreeSet<String>();
        SortedSet<String> singles = new TreeSet<String>();

        identifyDuplicatesInContainer(getUserContainer(), dups, singles);

        return dups;
    }

    private void identifyDuplicatesInContainer(String container,
            SortedSet<String> dups, SortedSet<String> singles) {

        String[] attList = new String[] { "objectClass", "distinguishedName",
                getUserAttribute(), getMemberOfAttributeName() };
        try {
            List<LdapEntry> childUsers = getChildren(container,
                    getUserClassName(), attList);
            for (LdapEntry child : childUsers) {
                String username = child.getUsername();
                // Entries without a username cannot clash and are ignored.
                if (username == null || "".equals(username)) {
                    continue;
                }

                // Lower-casing makes Ann, ann and ANN one name. The first sighting goes into
                // singles, the second moves it to dups, and later ones are skipped, so the result
                // is {ann}.
                username = username.toLowerCase();
                if (dups.contains(username)) {
                    continue;
                }

                if (singles.contains(username)) {
                    dups.add(username);
                    singles.remove(username);
                    continue;
                }

                singles.add(username);
            }
        } catch (RepositoryException e) {
            logger.error("LDAP_CHILD_READ_ERROR", container, e);
        }

        try {
            String[] subContainers = getChildEntries(container,
                    getContainerClass());
            for (String subContainer : subContainers) {
                identifyDuplicatesInContainer(
                        subContainer + "," + container, dups, singles);
            }
        } catch (RepositoryException e) {
            logger.error("LDAP_CONTAINER_READ_ERROR", container, e);
        }

    }

    @Override
    public boolean isDirty(String userId) {
        return false;
    }

    @Override
    public boolean isDisabled(String username) throws RepositoryException {
        // Only the first value counts, and Boolean.valueOf returns true only for "true" in any
        // case. So TRUE counts as disabled, while 1, yes or a missing attribute do not.
        String[] attrs = getAttribute(username, getDisabledAttribute());
        if (attrs == null || attrs.length == 0) {
            return false;
        }
        return Boolean.valueOf(attrs[0]);
    }

    private void lookupObjectClass(DirContext schema, Attribute attr,
            String className) throws NamingException, RepositoryException {
        // An empty or null name ends the walk, and this is how recursion stops at a class with no
        // usable superclass.
        if (className == null || "".equals(className)) {
            return;
        }

        // BasicAttribute is unordered by default and ignores a value it already holds, so a class
        // reached along two paths, such as top, is stored once.
        attr.add(className);

        // Reads the SUP values of the class definition and recurses into each one, collecting the
        // whole superclass chain.
        DirContext classSchema = (DirContext) schema.lookup("ClassDefinition/"
                + className);
        Attributes parentClasses = classSchema.getAttributes("",
                new String[] { "SUP" });

        NamingEnumeration<? extends Attribute> parentClassList = parentClasses
                .getAll();
        while (parentClassList.hasMore()) {
            Attribute parentClassAttr = parentClassList.next();

            NamingEnumeration<?> parentClassValues = parentClassAttr.getAll();
            while (parentClassValues.hasMore()) {
                lookupObjectClass(schema, attr, parentClassValues.next()
                        .toString());
            }
        }
    }

    private boolean memberOfAny(String[] userGroups,
            Collection<String> bannedGroups) {
        // Null or empty input on either side means no match. Otherwise each pair is compared
        // ignoring case, and the first match returns true.
        if (userGroups == null || userGroups.length == 0) {
            return false;
        }

        if (bannedGroups == null || bannedGroups.size() == 0) {
            return false;
        }

        for (String userGroup : userGroups) {
            for (String bannedGroup : bannedGroups) {
                if (userGroup.compareToIgnoreCase(bannedGroup) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean open() throws RepositoryException {
        // Calling open() again while the shared context exists reuses it. A failed connection
        // returns false rather than throwing.
        if (currentContext != null) {
            return true;
        }

        try {
            currentContext = getLdapContext();
            return true;
        } catch (javax.naming.NamingException e) {
            currentContext = null;
        }

        return false;
    }

    private Attributes processAttributes(Attributes attrs)
            throws NamingException {
        // The attribute set is rebuilt only when an expiry attribute is configured and present.
        // Otherwise the same object is returned unchanged.
        String expiryDateAttribute = getExpiryDateAttribute();

        if (expiryDateAttribute == null
                || attrs.get(expiryDateAttribute) == null) {
            return attrs;
        }

        Attributes newAttrs = new BasicAttributes();
        NamingEnumeration<? extends Attribute> attrEnum = attrs.getAll();
        while (attrEnum.hasMore()) {
            Attribute attr = attrEnum.next();
            // The expiry value is replaced by its millisecond form. If stringToUnixDate returns
            // null, the attribute is left out, so no expiry is written.
            if (attr.getID().equals(expiryDateAttribute)) {
                Attribute newAttr = stringToUnixDate(attr);
                if (newAttr != null) {
                    newAttrs.put(newAttr);
                }
            } else {
                newAttrs.put(attr);
            }
        }

        return newAttrs;
    }

    @Override
    public void removeUser(String username) {
        // The user is looked up first to get its distinguished name. An unknown username does
        // nothing and logs nothing.
        WriteableLDAPUser user = (WriteableLDAPUser) getUser(username);
        if (user != null) {
            DirContext context = null;
            try {
                context = getContext();
                context.destroySubcontext(user.getUserId());
                logger.info("LDAP_USER_DELETED", username);
            } catch (NamingException e) {
                logger.externalError("LDAP_USER_DELETE_ERROR", e, username);
            } finally {
                closeContext(context);
            }
        }
    }

    private SortedSet<String> searchUsers(String field, String pattern,
            boolean startOnly, Collection<String> bannedGroups) {
        SortedSet<String> users = new TreeSet<String>();

        // The banned set is widened to include nested subgroups before the search, just as in
        // getAllUsers.
        boolean hasGroups = bannedGroups != null && bannedGroups.size() > 0;
        if (hasGroups) {
            bannedGroups = getAllGroups(bannedGroups);
        }

        DirContext context = null;
        try {
            // A new connection is opened here rather than through getContext. Because it is not
            // the shared context, closeContext in the finally block closes it.
            context = getLdapContext();
            SearchControls ctrls = new SearchControls();
            ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctrls.setReturningAttributes(new String[] { getUserAttribute(),
                    getMemberOfAttributeName() });

            // With startOnly the filter is (&(objectClass=C)(field={0}*)), otherwise
            // (&(objectClass=C)(field=*{0}*)). So pattern smi without startOnly matches
            // Blacksmith, while with startOnly it matches only names beginning with smi.
            StringBuilder filter = new StringBuilder("(&(objectClass=");
            filter.append(getUserClassName());
            filter.append(")(");
            filter.append(field);
            filter.append("=");
            if (!startOnly) {
                filter.append("*");
            }
            // The pattern is passed as a filter argument so that it is escaped.
            filter.append("{0}");
            filter.append("*))");

            // The pattern travels as filter argument {0}, so a '*' inside it is matched literally.
            // A naming error at any point returns the names collected up to then.
            NamingEnumeration<SearchResult> results = context.search(
                    getUserContainer(), filter.toString(),
                    new Object[] { pattern }, ctrls);

            while (results.hasMore()) {
                SearchResult result = results.next();
                Attribute nameAttr = result.getAttributes().get(
                        getUserAttribute());
                if (nameAttr != null) {
                    if (hasGroups) {
                        Attribute groupAttr = result.getAttributes().get(
                                getMemberOfAttributeName());
                        if (groupAttr != null) {
                            boolean banned = false;
                            NamingEnumeration<?> groups = groupAttr.getAll();
                            while (groups.hasMore()) {
                                String group = (String) groups.next();
                                // Unlike memberOfAny, this check is an exact, case-sensitive
                                // contains on the expanded set.
                                if (bannedGroups.contains(group)) {
                                    banned = true;
                                    break;
                                }
                            }

                            if (banned) {
                                continue;
                            }
                        }
                    }

                    // Only the first value of the naming attribute is listed. Results are in
                    // natural String order, not the case-insensitive order that getUsers uses.
                    Object attrVal = nameAttr.get();
                    if (attrVal != null) {
                        users.add(attrVal.toString());
                    }
                }
            }
        } catch (NamingException e) {
            return users;
        } finally {
            closeContext(context);
        }

        return users;
    }

    @Override
    public SortedSet<String> searchUsersBySurname(String pattern,
            boolean startOnly, Collection<String> bannedGroups) {
        return searchUsers(helper2.getSurnameAttr(), pattern, startOnly,
                bannedGroups);
    }

    @Override
    public SortedSet<String> searchUsersByUsername(String pattern,
            boolean startOnly, Collection<String> bannedGroups) {
        return searchUsers(getUserAttribute(), pattern, startOnly, bannedGroups);
    }

    protected void setGroupAttributes(String groupName, String groupContainer,
            Attributes attrs) {
        // The group name is also stored in the configured group-name attribute of the new entry.
        attrs.put(helper2.getGroupNameAttr(), groupName);
    }

    protected void setInitPasswordOption(
            InitialPasswordOptions initPasswordOption) {
        helper2.setInitPasswordOption(initPasswordOption);
    }

    protected abstract void setPasswordRequired(List<ModificationItem> mods,
            boolean required);

    @Override
    public boolean showPasswordField() {
        // Only Manual exposes a password field. With Automatic the password is generated instead.
        return helper2.getInitPasswordOption() == InitialPasswordOptions.Manual;
    }

    /**
     * This method assumes that the date string will be in the format
     * "dd-MM-yyyy".
     */
    private Attribute stringToUnixDate(Attribute oldAttr)
            throws NamingException {
        Object value = oldAttr.get();
        if (value == null || "".equals(value.toString())) {
            return null;
        }

        // SimpleDateFormat is lenient by default, so 32-01-2020 rolls over to 01-02-2020 instead
        // of failing. Parsing uses the default time zone, so the value is local midnight.
        DateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date newDate = fmt.parse(value.toString());
            // The stored value is epoch milliseconds as a string. In a UTC zone, 01-01-1970
            // becomes "0".
            return new BasicAttribute(oldAttr.getID(), String.valueOf(newDate
                    .getTime()));
        } catch (ParseException e) {
            // A value that cannot be parsed is logged and yields null, and callers then drop the
            // attribute.
            getLogger().warn("INVALID_DATE_IGNORED", value);
        }
        return null;
    }

    protected boolean updateGroups(WriteableLDAPUser user,
            Set<String> oldGroups) {
        DirContext context = null;
        try {
            context = getContext();
            // Both group lists pass through getInvariantGroupDefinition so that differently
            // written names for one group compare equal. With old {A,B} and new {B,C}, the user is
            // removed from A and added to C. When oldGroups is null, nothing is removed and every
            // group is added.
            Set<String> groups = user.getGroups();
            Set<String> newGroups = null;
            Set<String> modOldGroups = new TreeSet<String>();

            newGroups = new TreeSet<String>();
            for (String group : groups) {
                newGroups.add(getInvariantGroupDefinition(group));
            }

            if (oldGroups != null) {
                for (String oldGroup : oldGroups) {
                    modOldGroups.add(getInvariantGroupDefinition(oldGroup));
                }
                // A copy is needed because removeAll below cuts newGroups down to the added
                // groups, while the full new list is still needed to prune modOldGroups.
                Set<String> allNewGroups = new TreeSet<String>(newGroups);
                // Identify the new groups, i.e. the ones that have been added
                // to the group list.
                newGroups.removeAll(modOldGroups);

                // Remove from modOldGroups those that exist in the new group list.
                Iterator<String> oldIter = modOldGroups.iterator();
                while (oldIter.hasNext()) {
                    String next = oldIter.next();
                    if (allNewGroups.contains(next)) {
                        oldIter.remove();
                    }
                }
            }

            // One member attribute holding the user's distinguished name is reused for every group
            // change.
            Attributes userAttrs = new BasicAttributes();
            Attribute userAttr = new BasicAttribute(getMemberAttributeName());
            userAttr.add(user.getUserId());
            userAttrs.put(userAttr);

            // Each group is changed in its own call. A naming error partway through leaves earlier
            // changes in place and returns false.
            for (String group : modOldGroups) {
                // modOldGroups now only contains groups the user has left.
                context.modifyAttributes(group,
                        DirContext.REMOVE_ATTRIBUTE, userAttrs);
            }

            for (String group : newGroups) {
                context
                        .modifyAttributes(group, DirContext.ADD_ATTRIBUTE,
                                userAttrs);
            }

            return true;
        } catch (NamingException e) {
            logger.externalError("LDAP_GROUP_MEMBER_ERROR", e, user
                    .getUsername());
        } finally {
            closeContext(context);
        }

        return false;
    }

    protected boolean updateUser(DirContext ctx, String userId,
            Attributes attributes, WriteableLDAPUser oldUser)
            throws NamingException, RepositoryException {

        // Only attributes in the submitted set are compared, so stored attributes missing from it
        // are left untouched. All changes go to the directory in one call. The method returns true
        // whenever no exception is thrown.
        NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
        ArrayList<ModificationItem> mods = new ArrayList<ModificationItem>(attributes
                .size());
        /*
         * Compare the attributes being saved with the old ones and note those
         * whose values have changed. It's also possible that attributes may
         * have been deleted.
         */
        while (attrEnum.hasMore()) {
            Attribute newAttr = attrEnum.next();
            String[] oldValues = oldUser.getAttribute(newAttr.getID());

            // The expiry date is converted before comparison. An empty or unparseable value skips
            // the attribute, so the stored expiry is kept.
            if (newAttr.getID().equals(getExpiryDateAttribute())) {
                newAttr = stringToUnixDate(newAttr);
                if (newAttr == null) {
                    continue;
                }
            } else if (newAttr.getID().equals(getPwdAttribute())) {
                // Password may have been typed, or not. If the attribute values
                // are empty, it could mean either.
                boolean hasPassword = true;
                NamingEnumeration<?> values = newAttr.getAll();
                if (newAttr.size() == 0) {
                    hasPassword = false;
                } else {
                    Object value = values.next();
                    if (value == null || "".equals(value.toString())) {
                        hasPassword = false;
                    }
                }
                values.close();

                // The password is never compared with the stored one. A non-empty value replaces
                // it, while an empty one removes it and asks the subclass to mark the password as
                // not required.
                if (hasPassword) {
                    mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                            newAttr));
                } else {
                    // Clear the password.
                    mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            newAttr));
                    setPasswordRequired(mods, false);
                }
                continue;
            } else if (newAttr.getID().equals(getDisabledAttribute())) {
                // The previous value is rebuilt as TRUE or FALSE from isDisabled, and the later
                // string comparison is case-sensitive. A new value of FALSE with an old value of
                // false therefore produces no change, but a new value of false produces a replace.
                Boolean disabled = oldUser.isDisabled();
                if (disabled == null) {
                    oldValues = null;
                } else {
                    oldValues = new String[] { Boolean.toString(disabled)
                            .toUpperCase() };
                }
            }

            // With no stored values, the attribute is added if it has values and ignored if it is
            // empty as well.
            if (oldValues == null || oldValues.length == 0) {
                if (newAttr.size() == 0) {
                    // The old and new user objects have nothing stored here.
                    continue;
                }
                mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE,
                        newAttr));
                continue;
            }

            if (newAttr.size() == 0) {
                mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                        newAttr));
            }

            // If the size of the old array doesn't match the new one, they're
            // different.
            if (oldValues.length != newAttr.size()) {
                mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                        newAttr));
                continue;
            }

            if (newAttr.size() == 0) {
                mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                        newAttr));
                continue;
            }

            // A single value is compared as a string with the first stored value. A null new value
            // removes the attribute, and any difference replaces it.
            if (newAttr.size() == 1) {
                Object nextValue = newAttr.get();
                if (nextValue == null) {
                    mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            newAttr));
                } else if (!nextValue.toString().equals(oldValues[0])) {
                    mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                            newAttr));
                }
                continue;
            }

            // If a single distinct value of the values doesn't match then they
            // don't match.
            boolean matches = true;
            // Multiple values are compared by position, so old {a,b} and new {b,a} count as
            // changed and cause a replace. The loop stops at the first mismatch.
            NamingEnumeration<?> newValues = newAttr.getAll();
            int idx = 0;
            while (newValues.hasMore()) {
                Object nextValue = newValues.next();
                if (nextValue == null) {
                    if (oldValues[idx] == null) {
                        continue;
                    }
                    matches = false;
                } else {
                    if (nextValue.toString().equals(oldValues[idx])) {
                        continue;
                    }
                    matches = false;
                }
                break;
            }

            if (!matches) {
                mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                        newAttr));
            }
        }

        // No directory call is made when nothing changed.
        if (mods.size() > 0) {
            ctx.modifyAttributes(userId, mods.toArray(new ModificationItem[0]));
        }

        return true;
    }

    @Override
    public boolean checkForDirty() {
        return false;
    }

    protected boolean itemExists(String fqdn, String objectClass)
            throws NamingException {
        // Builds (&(objectClass=<class>)(distinguishedName={0})) with the name passed as an
        // escaped argument. The search covers only the subtree under the user container, so an
        // entry elsewhere reports false.
        StringBuffer filter = new StringBuffer("(&(");
        filter.append("objectClass");
        filter.append("=");
        filter.append(objectClass);
        filter.append(")(");
        filter.append("distinguishedName");
        filter.append("={0}))");

        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        DirContext context = getContext();
        try {
            NamingEnumeration<SearchResult> results = context.search(new LdapName(
                    getUserContainer()), filter.toString(),
                    new String[] { fqdn }, ctrls);
            try {
                if (results.hasMore()) {
                    return true;
                }
            } finally {
                results.close();
            }
        } finally {
            closeContext(context);
        }

        return false;
    }
}
