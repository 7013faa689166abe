/*
 * Provides the shared LDAP plumbing for directory-backed user repositories, reaching the server
 * through JNDI contexts bound with the configured administrator account. Most public lookups open
 * a fresh context with getLdapContext, delegate to an overload that takes that context, and close
 * it in a finally block through closeContext. Incoming DNs are made relative by stripping the base
 * DN before they are read. The default naming context is discovered lazily from the root entry and
 * cached, and configure discards it together with the base DN when the server changes. Group
 * membership is resolved recursively through the subclass hooks, with membersCache preventing
 * repeated lookups.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.LDAPRepository;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Abstract LDAP repository; subclasses supply the object class and member attribute names, the
 * search context, and the internal group and membership lookups that the methods here call.
 */
public abstract class AbstractLDAPRepositoryBase extends AbstractRepositoryBase implements LDAPRepository
{
    // Default LDAP attribute for the email address
    private static final String DEFAULT_EMAIL_ATTR = "mail";
    // Default LDAP attribute for the phone number
    private static final String DEFAULT_PHONE_ATTR = "mobile";
    // Default LDAP attribute for the full name
    private static final String DEFAULT_USERNAME_ATTR = "cn";
    // Default LDAP attribute for the unique ID
    private static final String DEFAULT_ALT_USERNAME_ATTR = "uid";
    // Default LDAP attribute for the family name
    private static final String DEFAULT_FAMILY_NAME_ATTR = "sn";
    // Default LDAP attribute for the given name
    private static final String DEFAULT_GIVEN_NAME_ATTR = "givenName";
    /**
     * Lower-case prefix of a DNS application partition; getNamingContexts skips contexts starting
     * with this when choosing a default naming context.
     */
    private static final String DOMAIN_DNS_CONTEXT = "dc=domaindnszones";
    /**
     * Lower-case prefix of the forest-wide DNS partition, which is skipped in the same way as the
     * domain one.
     */
    private static final String FOREST_DNS_CONTEXT = "dc=forestdnszones";

    /**
     * Requested whenever a search must return an entry's full DN; it is also the fallback
     * attribute list when a caller asks for nothing.
     */
    protected static final String DN_ATTR = "distinguishedName";
    protected static final String OBJECT_CLASS_ATTR = "objectClass";
    /**
     * Passed to String.split in getSuffix, so it is read as a regular expression; "@" has no
     * special meaning there.
     */
    private static String domainDelimeter = "@";
    
    /**
     * Bind name for every context opened here; getSuffix also derives the user-name suffix from
     * it.
     */
    private String administrator;
    /**
     * Prefix removed from incoming DNs before relative reads; it stays null until setBaseDN is
     * called, and configure resets it when the server changes.
     */
    private LdapName baseDN = null;
    /**
     * Holds the configured "ignorenamechange" flag, which defaults to true when the setting is
     * absent.
     */
    private boolean ignoreNameChange;
    private String ldapServer;
    protected final PINsafeLogger logger;
    /**
     * Maps a group DN to its resolved member set while nested groups are expanded; getGroupMembers
     * clears it before each top-level resolution.
     */
    protected Map<String, Set<String>> membersCache;
    private String password;
    /**
     * Refreshed by lookupGroups on each call and used there as the DN suffix that decides which
     * groups are expanded for their parents.
     */
    protected String searchContext = null;
    
    /**
     * Search base for lookupGroupsByMember; the empty string parses to an empty LdapName, which is
     * the context root.
     */
    private String groupContainer = "";
  
    /**
     * Cached by getNamingContexts; the empty string records that discovery found nothing, and the
     * getters repeat discovery in that case.
     */
    private String defaultNamingContext = null;
    private String schemaNamingContext = null;
    private String schemaSubEntry = null;

    /**
     * The logger is keyed by the concrete implementation class so that log entries identify the
     * subclass.
     */
    protected AbstractLDAPRepositoryBase(Class<? extends ReadOnlyRepository> implClass)
    {
        this.logger = PINsafeLogger.getLogger(implClass);
    }

    /**
     * Used to close any persistent data, used by database repositories.
     */
    public void close()
    {
    }

    /**
     * Accepts null and only logs close failures, so the finally blocks that call it never replace
     * the exception being propagated.
     */
    public void closeContext(DirContext ctx)
    {
        try
        {
            if (ctx != null) ctx.close();
        }
        catch (NamingException e)
        {
            logger.warn("FAILED_CLOSING_USER_CONTEXT", e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.AbstractRepositoryBase#configure(com.dalrevel.pinsafe.server.config.ConfigurationGroup)
     */
    public void configure(ConfigurationGroup configGroup)
    {
        // Base settings are applied first, before the LDAP-specific keys are read.
        super.configure(configGroup);
        
        setUserAttribute(configGroup.getString("userattribute"));
        
        administrator = configGroup.getString("administrator");
        // The password is read through getEncrypted, and getPassword later hands it to the bind.
        password = configGroup.getEncrypted("password");
        // The previous server is kept to detect a change; on the first configure it is null, so
        // equals returns false and the cached contexts are cleared.
        String oldLdapServer = ldapServer; 
        ldapServer = configGroup.getString("server");
        
        // If the server has changed, throw away the base DN
        if (!ldapServer.equals(oldLdapServer))
        {
            defaultNamingContext = null;
            baseDN = null;
        }
        Boolean bIgnoreNameChange = configGroup.getBoolean("ignorenamechange");
        // An absent "ignorenamechange" setting yields true, not false.
        ignoreNameChange = (bIgnoreNameChange == null) ? true : bIgnoreNameChange.booleanValue();        
    }
    
    /**
     * Each returned attribute becomes one map entry keyed by its ID, replacing any existing key.
     * Values that are not Strings, such as binary byte arrays, are dropped, so an attribute
     * holding only binary values maps to an empty array.
     */
    private void copyAttributesToMap(Map<String, String[]> values, Attributes attrs) throws NamingException
    {
        NamingEnumeration<? extends Attribute> ae = attrs.getAll();
        while (ae.hasMoreElements())
        {
            Attribute attr = ae.nextElement();
            String attrName = attr.getID();
            NamingEnumeration<?> e = attr.getAll();
            Vector<String> tempValues = new Vector<String>();
            while (e.hasMoreElements())
            {
                Object att = e.nextElement();
                if (att instanceof String)
                {
                  tempValues.add((String) att);
                }
            }
            String[] attrValues = new String[tempValues.size()];
            tempValues.copyInto(attrValues);
            values.put(attrName, attrValues);
        }
    }

    /**
     * Return the escaped attribute value for use in an LDAP filter
     * 
     * @param value
     * @return
     */
    protected String escapeAttribute(String value)
    {
        // Each filter metacharacter is replaced by a backslash and two hex digits in a single
        // pass, so nothing is escaped twice. For example, "a*(b)" becomes "a\2a\28b\29", and a
        // backslash becomes "\5c". A null value throws from value.length().
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAdministrator()
     */
    public String getAdministrator()
    {
        return administrator;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAttribute(javax.naming.directory.DirContext, java.lang.String, java.lang.String)
     */
    public List<String> getAttribute(DirContext userctx, String username, String attrName) throws RepositoryException
    {
        // The result is a list of every String value of the single requested attribute, or an
        // empty list when the entry lacks it.
        List<String> tempValues = new LinkedList<String>();
        try
        {
            Name name = new LdapName(username);
            // LdapName compares from the rightmost RDN, so with base "dc=example,dc=com" the name
            // "cn=Bob,ou=Users,dc=example,dc=com" is reduced to "cn=Bob,ou=Users" relative to the
            // context.
            if (baseDN != null && name.startsWith(baseDN))
            {
                name = name.getSuffix(baseDN.size());
            }
            String[] attrNames = new String[] { attrName };
            Attributes attrs = userctx.getAttributes(name, attrNames);
            NamingEnumeration<? extends Attribute> ae = attrs.getAll();
            while (ae.hasMoreElements())
            {
                Attribute attr = ae.nextElement();
                NamingEnumeration<?> e = attr.getAll();
                while (e.hasMoreElements())
                {
                    tempValues.add((String) e.nextElement());
                }
            }

            return tempValues;
        }
        catch (NameNotFoundException x)
        {
            logger.warn("LOG_REPOSITORY_USER_NOT_FOUND", username);
            throw new RepositoryException(x);
        }
        catch (NamingException x)
        {
            logger.externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",x, username, attrName);            
            throw new RepositoryException(x);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAttribute(java.lang.String, java.lang.String)
     */
    public String[] getAttribute(String username, String attrName) throws RepositoryException
    {
        // A NamingException caught here can only come from opening the context, because the
        // context-taking overload wraps its own failures.
        DirContext userctx = null;
        try
        {
            userctx = getLdapContext();
            return getAttribute(userctx, username, attrName).toArray(new String[0]);
        }
        catch (NamingException e)
        {
            logger.externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",e, username, attrName);            
            throw new RepositoryException(e);
        }
        finally
        {
            closeContext(userctx);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAttribute(java.lang.String, java.lang.String, int, int)
     */
    public String[] getAttribute(String username, String attrName, int start, int end) throws RepositoryException
    {
        // Follows the same open, delegate and close pattern, passing the start and end bounds
        // unchanged to the context-taking overload.
        DirContext userctx = null;
        try
        {
            userctx = getLdapContext();
            return getAttribute(userctx, username, attrName, start, end).toArray(new String[0]);
        }
        catch (NamingException e)
        {
            logger.externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",e, username, attrName);            
            throw new RepositoryException(e);
        }
        finally
        {
            closeContext(userctx);
        }
    }

    /**
     * Get all the requested attributes for the user identifed by
     * the idAttrName, idAtrValue pair or null if the user cannot be found
     * 
     * @param userctx
     * @param idAttrName
     * @param idAttrValue
     * @param attrNames
     * @return
     * @throws RepositoryException
     */
    private Map<String, String[]> getAttributes(DirContext userctx, String idAttrName, String idAttrValue, String[] attrNames) throws RepositoryException
    {
        // This form finds the user by searching for an attribute value instead of reading a known
        // DN, and it returns null when there is no match.
        try
        {
            // The search base is chosen in this order: the base DN, then the discovered default
            // naming context, then the empty root name.
            Name baseName = getBaseDN();
            if (baseName == null)
            {
                // This call may trigger naming-context discovery against the root entry.
                String dnc = getDefaultNamingContext();
                if (dnc != null && !"".equals(dnc))
                {
                    try
                    {
                        baseName = new LdapName(dnc);
                    }
                    catch (NamingException e)
                    {
                        // Invalid naming context, fall back to the root below
                    }
                }
            }
            if (baseName == null)
            {
                try
                {
                    // Constructing an empty LdapName does not fail in practice, so the null return
                    // below is only a guard.
                    baseName = new LdapName("");
                }
                catch (NamingException e)
                {
                    return null;
                }
            }
            // The {0} placeholder is filled from the filter arguments by DirContext.search, which
            // escapes the value, so idAttrValue needs no escapeAttribute call. The user class and
            // attribute name are inserted as given; for example, "person" and "mail" give
            // "(&(objectClass=person)(mail={0}))".
            String filter = String.format("(&(objectClass=%s)(%s={0}))", getUserClassName(), idAttrName);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningObjFlag(false);
            // A null, empty or blank first attribute name is replaced by the DN attribute alone,
            // so a match still returns an entry map.
            if (attrNames == null || attrNames.length == 0 || attrNames[0] == null || "".equals(attrNames[0]))
                attrNames = new String[]{ DN_ATTR };
            controls.setReturningAttributes(attrNames);
            NamingEnumeration<SearchResult> results = userctx.search(baseName, filter, new Object[]{ idAttrValue }, controls);
            if (results == null)
                return null;
            try
            {
                // Only the first match is used; any further matching entries are ignored.
                if (!results.hasMore())
                    return null;
                SearchResult result = results.next();
                Map<String, String[]> values = new HashMap<String, String[]>();
                copyAttributesToMap(values, result.getAttributes());
                return values;
            }
            finally
            {
                // The enumeration is closed even after the early return or the first result, which
                // releases the search on the server.
                results.close();
            }
        }        
        catch (NamingException x)
        {
            throw new RepositoryException(x);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAttributes(javax.naming.directory.DirContext, java.lang.String, java.lang.String[])
     */
    public Map<String, String[]> getAttributes(DirContext userctx, String username, String[] attrNames) throws RepositoryException
    {
        // This form reads a known DN directly. Requested attributes that the entry lacks are
        // simply absent from the returned map.
        Map<String, String[]> values = new HashMap<String, String[]>();

        try
        {
            Name name = new LdapName(username);
            if (baseDN != null && name.startsWith(baseDN))
            {
                name = name.getSuffix(baseDN.size());
            }
            Attributes attrs = userctx.getAttributes(name , attrNames);
            copyAttributesToMap(values, attrs);
            return values;
        }
        catch (NameNotFoundException x)
        {
            logger.warn("LOG_REPOSITORY_USER_NOT_FOUND", username);
            throw new RepositoryException(x);
        }
        catch (NamingException x)
        {
            logger.externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",x, username, attrNames[0]);            
            throw new RepositoryException(x);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAttributes(java.lang.String, java.lang.String, java.lang.String[])
     */
    public Map<String, String[]> getAttributes(String idAttrName, String idAttrValue, String[] attrNames) throws RepositoryException
    {
        // The search-by-value variant: it returns null when no entry matches idAttrValue, and it
        // throws only on directory errors.
        DirContext userctx = null;
        try
        {
            userctx = getLdapContext();
            return getAttributes(userctx, idAttrName, idAttrValue, attrNames);
        }
        catch (NamingException e)
        {
            logger.externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",e, idAttrValue, attrNames[0]);            
            throw new RepositoryException(e);
        }
        finally
        {
            closeContext(userctx);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getAttributes(java.lang.String, java.lang.String[])
     */
    public Map<String, String[]> getAttributes(String username, String[] attrNames) throws RepositoryException
    {
        // The read-by-DN variant, which opens its own context around the direct attribute read.
        DirContext userctx = null;
        try
        {
            userctx = getLdapContext();
            return getAttributes(userctx, username, attrNames);
        }
        catch (NamingException x)
        {
            logger.externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION",x, username, attrNames[0]);            
            throw new RepositoryException(x);
        }
        finally
        {
            closeContext(userctx);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getBaseDN()
     */
    public LdapName getBaseDN()
    {
        return baseDN;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getChildEntries(java.lang.String)
     */
    public LdapEntry[] getChildEntries(String parent) throws RepositoryException
    {
        // The type "*" yields the filter "objectClass=*", which matches every immediate child.
        ArrayList<LdapEntry> children = getChildren(parent, "*", null);

        return children.toArray(new LdapEntry[0]);
    }

    /**
     * Returns an array of containers within the input parentContainer
     */
    public String[] getChildEntries(String parent, String type) throws RepositoryException
    {
        // Only the entry names are returned, in the order the search produced them.
        ArrayList<LdapEntry> children = getChildren(parent, type, null);

        String[] entries = new String[children.size()];

        for (int idx = 0; idx < children.size(); idx++)
        {
            LdapEntry entry = children.get(idx);
            entries[idx] = entry.getNameString();
        }

        return entries;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getChildEntries(java.lang.String, java.lang.String, java.lang.String[])
     */
    public LdapEntry[] getChildEntries(String parent, String type, String[] attrs) throws RepositoryException
    {
        ArrayList<LdapEntry> children = getChildren(parent, type, attrs);

        return children.toArray(new LdapEntry[0]);
    }

    /**
     * Performs a one-level, paged search below the parent and collects every child as an
     * LdapEntry. When the server reports a size, referral or partial-result limit, the entries
     * gathered so far are still returned.
     */
    protected ArrayList<LdapEntry> getChildren(String parent, String type, String[] attrList) throws RepositoryException
    {
        LdapContext context = null;
        ArrayList<LdapEntry> children = new ArrayList<LdapEntry>();
        
        RepositoryState state = getState();
        // An unconfigured repository is allowed through here, unlike getGroupMembers, which
        // requires OK.
        if ((state != RepositoryState.OK) && (state != RepositoryState.NotConfigured))
        {
            throw new RepositoryException(state);
        }
        try
        {
            context = getLdapContext();            

            // The parent is validated after the context is opened; the finally block still closes
            // the context when this throws.
            if ((parent == null) || ("".equals(parent)))
            {
                throw new RepositoryException(LanguageStore.getPhrase("REPOS_MISSING_CONTAINER"));
            }

            LdapName parentName;
            try
            {
                parentName = new LdapName(parent);
                LdapName baseDn = getBaseDN();
                // The base DN is stripped only when it is non-empty and really is a prefix, so
                // searches run relative to the context.
                if (baseDn != null && baseDn.size() > 0 && parentName.startsWith(baseDn))
                {
                    parentName = (LdapName) parentName.getSuffix(baseDn.size());
                }
            }
            catch (NamingException e)
            {
                throw new RepositoryException(LanguageStore.getPhrase("REPOS_INVALID_CONTAINER", parent), e);
            }

            SearchControls searchCtrls = new SearchControls();
            searchCtrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            searchCtrls.setReturningObjFlag(false);
            if (attrList == null || attrList.length == 0)
            {
                // The default attributes supply the type list and the DN that getChildrenSubset
                // reads from each result.
                attrList = new String[] {OBJECT_CLASS_ATTR, DN_ATTR};
            }
            searchCtrls.setReturningAttributes(attrList);
            
            try
            {   // Request the first page of results
                // Requests pages of 500 entries with the control marked critical. If the control
                // cannot be encoded, the IOException is logged and the search runs without paging.
                context.setRequestControls(new Control[] {new PagedResultsControl(500, true)});
            }
            catch (IOException e1)
            {
                logger.warn("LDAP paging not allowed");
            }

            try
            {
                getChildrenSubset(context, type, parentName, searchCtrls, children);
                
                // The server returns a cookie in a PagedResultsResponseControl; it is null once
                // there are no more pages, and that null ends the loop below.
                byte[] cookie = null;
                // The cookie needs to be submitted to fetch subsequent pages
                Control[] controls = context.getResponseControls();
                if (controls != null)
                {
                    for (int i = 0; i < controls.length; i++)
                    {
                        if (controls[i] instanceof PagedResultsResponseControl)
                        {
                            PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                            cookie = prrc.getCookie();
                        }
                    }
                }    
                while (cookie != null && controls != null) 
                {
                    try
                    {   // Request the next page of results
                        // Each later page must carry the previous cookie in a new control, or the
                        // server would start again from the first page.
                        context.setRequestControls(new Control[] {new PagedResultsControl(500, cookie, true)});
                        getChildrenSubset(context, type, parentName, searchCtrls, children);
                        controls = context.getResponseControls();
                        if (controls != null)
                        {
                            for (int i = 0; i < controls.length; i++)
                            {
                                if (controls[i] instanceof PagedResultsResponseControl)
                                {
                                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
                                    cookie = prrc.getCookie();
                                }
                            }
                        }
                    }catch (IOException e){
                        logger.warn("LDAP paging not allowed");
                    }
                }
            }
            catch (SizeLimitExceededException e)
            {
                logger.warn("Browser limit exceeded");
            }
            catch (PartialResultException e)
            {
                logger.warn("Not all results returned");
            }
            catch (LimitExceededException e)
            {
                logger.warn("Referral limit exceeded");
            }
        }
        catch (NamingException e)
        {
            throw new RepositoryException(e);
        }
        finally
        {
            closeContext(context);
        }

        return children;
    }

    /**
     * Runs the search for one page and appends its results. A NamingException on one entry becomes
     * an error entry instead of aborting the remaining results.
     */
    private void getChildrenSubset(LdapContext context, String type, LdapName parentName, SearchControls searchCtrls, ArrayList<LdapEntry> children)
            throws NamingException
    {
        // The type is concatenated without escaping or outer parentheses, for example
        // "objectClass=organizationalUnit".
        NamingEnumeration<SearchResult> results = context.search(parentName, "objectClass=" + type, searchCtrls);

        while (results.hasMore())
        {
            // Initialised to "" so that an error entry still has a name when next() itself fails.
            String name = "";
            try
            {
                SearchResult result = results.next();
                name = result.getName();
                // Try for attributes
                Attributes attributes = result.getAttributes();
                NamingEnumeration<? extends Attribute> attrs = attributes.getAll();
                ArrayList<String> types = new ArrayList<String>();
                String dn = null;
                String username = null;
                while (attrs.hasMore())
                {
                    Attribute attr = attrs.next();
                    NamingEnumeration<?> attList = null;
                    try
                    {
                        // Attribute IDs are compared case-sensitively. Every objectClass value is
                        // collected, but only the first value of the DN and user-name attributes
                        // is used.
                        if (attr.getID().equals(OBJECT_CLASS_ATTR))
                        {
                            attList = attr.getAll();
                            while (attList.hasMore())
                            {
                                types.add(attList.next().toString());
                            }
                        }
                        else if (attr.getID().equals(DN_ATTR))
                        {
                            attList = attr.getAll();
                            dn = attList.next().toString();
                        }
                        else if (attr.getID().equals(getUserAttribute()))
                        {
                            attList = attr.getAll();
                            username = attList.next().toString();
                        }
                    }
                    finally
                    {
                        if (attList != null) attList.close();
                    }
                }
                // When no DN attribute was returned, one is built from the parent and the relative
                // name; for example, parent "ou=Users" and name "cn=Bob" give "cn=Bob,ou=Users",
                // relative to the base DN that was stripped earlier.
                if (dn == null)
                {
                    LdapName distName = new LdapName(parentName.toString());
                    distName.add(name);
                    dn = distName.toString();
                }
                children.add(LdapEntry.getLdapEntry(dn, types, username, attributes));
            }
            catch (NamingException e)
            {
                children.add(LdapEntry.getErrorEntry(name, e));
            }
        }
    }

    /**
     * Returns the default name of the LDAP attribute used to store a user’s password.
     * 
     * @return
     */
    protected String getDefaultInitialPasswordAttribute()
    {
        // The empty string means no password attribute by default; a subclass can override this to
        // name one.
        return "";
    }

    /**
     * Returns the default name of the LDAP attribute used to store a user’s PIN.
     * 
     * @return
     */
    protected String getDefaultInitialPinAttribute()
    {
        // The empty string means no PIN attribute by default; a subclass can override this in the
        // same way.
        return "";
    }

    /**
     *  Returns the name of the naming context that will be considered "default". This defines
     *  the point in the directory tree at which the search for users/groups will start.
     *  If the LDAP server does not supply one, the base DN is used.
     * @throws RepositoryException 
     * 
     */
    public String getDefaultNamingContext() throws RepositoryException
    {
        // Discovery runs whenever the cached value is null or empty. Because a failed discovery
        // stores "", each later call queries the root entry again.
        if (defaultNamingContext == null || "".equals(defaultNamingContext))
        {
            // Get the naming contexts available from the LDAP server.
            getNamingContexts();
        }
        // If we were not able to get the defaultNamingContext from the LDAP server, use the base DN
        if (defaultNamingContext == null || "".equals(defaultNamingContext) && baseDN != null)
        {
            defaultNamingContext = baseDN.toString();
        }
        return defaultNamingContext;
    }

    /**
     * Return a list of the attributes required to display the data in the
     * console
     */
    public List<String> getDisplayedUserAttributes(String reposName)
    {
        // The console shows exactly the attributes the repository requires; there is no separate
        // display list.
        return getRequiredUserAttributes(reposName);
    }
    
    /**
     * Errors are returned as error entries, never thrown, so listing code can show failures
     * inline.
     */
    public LdapEntry getEntry(DirContext ctx, String fqdn)
    {
        try
        {
            List<String> types = getAttribute(ctx, fqdn, "objectClass");
            return LdapEntry.getLdapEntry(fqdn, types);
        }
        catch (RepositoryException e)
        {
            return LdapEntry.getErrorEntry(fqdn, e);
        }
    }

    /**
     * Get the LDAP entry for the supplied DN.
     * @param fqdn
     * @param nameAttr 
     * @return
     */
    public LdapEntry getEntry(DirContext ctx, String fqdn, String nameAttr)
    {
        // The object classes and the naming attribute are fetched in one read; the user name is
        // optional, and only its first value is used.
        try
        {
            Map<String, String[]> attrs = getAttributes(ctx, fqdn, new String[]{OBJECT_CLASS_ATTR, nameAttr});
            String[] types = attrs.get(OBJECT_CLASS_ATTR);
            String[] usernames = attrs.get(nameAttr);
            if (usernames != null && usernames.length > 0)
                return LdapEntry.getLdapEntry(fqdn, types, usernames[0]);
            else
                return LdapEntry.getLdapEntry(fqdn, types);
        }
        catch (RepositoryException e)
        {
            return LdapEntry.getErrorEntry(fqdn, e);
        }
    }

    /**
     * Get the LDAP entry for the supplied DN.
     * @param name 
     * @return
     */
    public LdapEntry getEntry(Name name)
    {
        // A null or empty name stands for the root and gets the empty entry, so name is never null
        // in the catch below.
        try
        {
            if (name == null || name.size() == 0)
            {
                return LdapEntry.getEmptyEntry();
            }            
            String[] types = getAttribute(name.toString(), OBJECT_CLASS_ATTR);
            return LdapEntry.getEntry(name, types);
        }
        catch (RepositoryException e)
        {
            return LdapEntry.getErrorEntry(name.toString(), e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getEntry(java.lang.String)
     */
    public LdapEntry getEntry(String fqdn)
    {
        try
        {
            String[] types = getAttribute(fqdn, OBJECT_CLASS_ATTR);
            return LdapEntry.getLdapEntry(fqdn, types);
        }
        catch (RepositoryException e)
        {
            return LdapEntry.getErrorEntry(fqdn, e);
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getGroupClassName()
     */
    public abstract String getGroupClassName();

    public String getGroupContainer()
    {
        return groupContainer;
    }

    /**
     * Get all the members of the specified group.
     * 
     * @param groupname
     * @return
     * @throws RepositoryException 
     */
    public Set<String> getGroupMembers(String groupname) throws RepositoryException
    {
        // The NamingException handled here comes only from opening the context; the overload wraps
        // its own failures.
        LdapContext userctx = null;
        try
        {
            userctx = getLdapContext();
            return getGroupMembers(userctx, groupname);
        }
        catch (NamingException x)
        {
            logger.externalError("LOG_REPOSITORY_GROUPMEMBERS_EXCEPTION",x, groupname);            
            throw new RepositoryException(x);
        }
        finally
        {
            if (userctx != null) closeContext(userctx);
        }
    }

    /**
     * Get all members of the supplied group
     * @param userctx 
     * @param groupname 
     * @return
     * @throws RepositoryException 
     */
    public Set<String> getGroupMembers(LdapContext userctx, String groupname) throws RepositoryException
    {
        // Requires the OK state strictly. getState binds and closes a throwaway context, so each
        // call costs an extra connection.
        Set<String> users = null;
        
        // Check that we're actually ready to use the repository.
        RepositoryState state = getState();
        if (state != RepositoryState.OK)
            throw new RepositoryException(state);
        
        // The cache is emptied for each top-level request, so stale memberships from earlier calls
        // are not reused, and it is rebuilt during the recursion.
        if (membersCache == null)
        {
            membersCache = new Hashtable<String, Set<String>>();
        }
        else
        {
            membersCache.clear();
        }
        
        try
        {
            users = getGroupMembersInternal(userctx, groupname);            
        }
        catch (NamingException x)
        {
            logger.externalError("LOG_REPOSITORY_GROUPMEMBERS_EXCEPTION",x, groupname);            
            throw new RepositoryException(x);            
        }
        catch (IOException x)
        {
            logger.externalError("LOG_REPOSITORY_GROUPMEMBERS_EXCEPTION",x, groupname);            
            throw new RepositoryException(x);            
        }
        
        return users;
    }

    /**
     * Subclass hook that returns all members of a group. getGroupMembers and getUsers call it, and
     * lookupGroupMembers calls it again for each nested group; getUsers treats each returned
     * string as a DN.
     */
    protected abstract Set<String> getGroupMembersInternal(DirContext context, String group)
        throws IOException, NamingException, RepositoryException;

    /**
     * Never throws. Any failure is logged and an empty set is returned, so callers cannot tell an
     * error apart from having no groups.
     */
    public Set<String> getGroups(String username)
    {
        Set<String> groups = new HashSet<String>();
        
        // We cannot use the repository if it is not ready
        RepositoryState state = getState();
        if (state != RepositoryState.OK && state != RepositoryState.NotConfigured)
        {
            // The phrase key is built from the state name, for example
            // "REPOSITORY_STATE_NotFound".
            logger.error(LanguageStore.getPhrase("REPOSITORY_STATE_" + state));
            // Return an empty set rather than null
            return new HashSet<String>();
        }

        DirContext userctx = null;
        try
        {
            userctx = getLdapContext();
            groups = getGroupsInternal(userctx, username);
        }
        catch (NamingException x)
        {
            logger.externalError("LOG_REPOSITORY_GROUP_EXCEPTION", x, username);
        }
        catch (IOException x)
        {
            logger.externalError("LOG_REPOSITORY_GROUP_EXCEPTION", x, username);
        }
        catch (RepositoryException x)
        {
            logger.externalError("LOG_REPOSITORY_GROUP_EXCEPTION", x, username);
        }
        finally
        {
            closeContext(userctx);
        }
        
        return groups;
    }

    /**
     * Subclass hook for a user's groups; lookupGroups calls it again for each group to collect
     * parent groups.
     */
    protected abstract Set<String> getGroupsInternal(DirContext context, String username) throws IOException, NamingException, RepositoryException;

    /**
     * Counts only direct values, so a nested group counts as one. For example, 3 member values
     * plus 2 values of a distinct group-member attribute give 5. Each getAttribute call opens its
     * own context.
     */
    public int getImmediateMemberCount(String group) throws RepositoryException
    {
        String memberAttributeName = getMemberAttributeName();
        String[] members = getAttribute(group, memberAttributeName);
        int count = members.length;
        String memberGroupAttributeName = getMemberGroupAttributeName();
        if (memberGroupAttributeName != null && !memberGroupAttributeName.equals(memberAttributeName))
        {
            members = getAttribute(group, memberGroupAttributeName);
            count += members.length;
        }
        return count;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getImmediateMembers(java.lang.String, int, int)
     */
    public List<LdapEntry> getImmediateMembers(String group, int start, int count) throws RepositoryException
    {
        // Pages over the user-member values followed by the distinct group-member values, as if
        // the two lists were joined. The page is then sorted by the natural order of LdapEntry.
        DirContext ctx = null;
        List<LdapEntry> userEntries = new LinkedList<LdapEntry>();
        
        // We cannot use the repository if it is not ready
        RepositoryState state = getState();
        if (state != RepositoryState.OK && state != RepositoryState.NotConfigured)
            throw new RepositoryException(state);

        try
        {
            ctx = getLdapContext();
            
            String memberAttributeName = getMemberAttributeName();
            String usernameAttribute = getUserAttribute();
            List<String> members = getAttribute(ctx, group, memberAttributeName);
            // Takes the window from start up to start+count, clipped to the size of the list.
            for (int idx = start; idx < members.size() && idx < start + count; idx++)
            {
                userEntries.add(getEntry(ctx, members.get(idx), usernameAttribute));
            }

            String memberGroupAttributeName = getMemberGroupAttributeName();
            if (memberGroupAttributeName != null && !memberGroupAttributeName.equals(memberAttributeName))
            {
                // Worked example with 10 user members, start 8 and count 5: indexes 8 and 9 give 2
                // entries; start becomes -2, so count becomes 3 and start becomes 0, and group
                // indexes 0 to 2 complete the 5. With start 12, no users are taken and the groups
                // are read from index 2.
                if (userEntries.size() < count)
                {
                    // Not enough users yet, so add some groups
                    start -= members.size();    // Start from within the member groups requested
                    if (start < 0)
                    {
                        count += start;
                        start = 0;
                    }

                    members = getAttribute(ctx, group, memberGroupAttributeName);
                    for (int idx = start; idx < members.size() && idx < start + count; idx++)
                    {
                        userEntries.add(getEntry(ctx, members.get(idx), usernameAttribute));
                    }
                }
            }
        }
        catch (NamingException e)
        {
            throw new RepositoryException(e);
        }
        finally
        {
            closeContext(ctx);
        }        
        Collections.sort(userEntries);

        return userEntries;
    }

    /**
     * Use the administrator user to open a connection to the configured LDAP server.
     */
    public LdapContext getLdapContext() throws NamingException
    {
        // Every repository read uses the administrator's credentials, not those of the user being
        // looked up.
        return getLdapContext(getAdministrator(), getPassword(), true);
    }

    public String getLdapServer()
    {
        return ldapServer;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getLogger()
     */
    public PINsafeLogger getLogger()
    {
        return logger;
    }

    /**
     * Returns the name of the member attribute for this implementation
     * @return
     */
    public abstract String getMemberAttributeName();

    /**
     * Returns the name of the memberOf group attribute for this implementation
     * @return
     */
    public abstract String getMemberGroupAttributeName();

    /**
     * Returns the name of the memberOf member attribute for this implementation
     * @return
     */
    public abstract String getMemberOfAttributeName();

    /**
     * Creates the cache on first use, so callers always receive a non-null map.
     */
    public Map<String, Set<String>> getMembersCache()
    {
        if (membersCache == null)
        {
            membersCache = new Hashtable<String, Set<String>>();
        }
        return membersCache;
    }
    
    /**
     * Try to work out the naming contexts
     * @throws RepositoryException 
     */
    private void getNamingContexts() throws RepositoryException
    {
        // See if the LDAP server holds the rootDomainNamingContext or defaultNamingContext attributes
        String[] attrs = getAttribute("", "rootDomainNamingContext");
        if (attrs == null || attrs.length == 0)
        {
            attrs = getAttribute("", "defaultNamingContext");
            if (attrs == null || attrs.length == 0)
            {
                // Get all the naming contexts available.
                attrs = getAttribute("", "namingContexts");
                // Missing values are normalised to an empty array, which leads to the "" result
                // further down.
                if (attrs == null || (attrs != null && attrs.length == 0))
                    attrs = new String[0];
            }
            else
            {
                // If the server returned a defaultNamingContext, use that. It should only have one attribute value
                logger.info("REPOS_defaultNamingContext", getName(), attrs[0]);
            }
            
        }
        else
        {
            // Use rootDomainNamingContext if we can get it
            logger.info("REPOS_rootDomainNamingContext", getName(), attrs[0]);
        }
        
        if (attrs != null && attrs.length > 0)
        {
            // A single value, whichever attribute supplied it, is used as-is.
            if (attrs.length == 1)
            {
                // There is only one attribute anyway.
                defaultNamingContext = attrs[0];
            }
            else
            {
                // We need to look at multiple attributes because a defaultNamingContext or rootDomainNamingContext were not supplied.
                // We select the default naming context that has the smallest suffix.
                defaultNamingContext = null;
                // Work out schemaNamingContext..
                String[] schemaContexts = getAttribute("", "schemaNamingContext");
                // schemaNamingContext is assigned only on this multi-context path; on other paths
                // it keeps its previous value.
                schemaNamingContext = (schemaContexts == null || schemaContexts.length == 0) ? null : schemaContexts[0];
                String[] configContexts = getAttribute("", "configurationNamingContext");
                String configContext = (configContexts == null || configContexts.length == 0) ? null : configContexts[0];
                for (String context : attrs)
                {
                    if ((schemaNamingContext != null && schemaNamingContext.equals(context)) ||
                        (configContext != null && configContext.equals(context)) ||
                        context.toLowerCase().startsWith(DOMAIN_DNS_CONTEXT) ||
                        context.toLowerCase().startsWith(FOREST_DNS_CONTEXT)
                    )
                    {
                        continue;
                    }
                        
                    if (defaultNamingContext == null)
                    {
                        // First one
                        defaultNamingContext = context;
                    }
                    else if (defaultNamingContext.toLowerCase().endsWith(context.toLowerCase()))
                    {
                        // We already have a context, does this give us a thinner domain?
                        defaultNamingContext = context;
                    }
                }
            }
            
            // The empty string records that discovery completed without a usable context.
            if (defaultNamingContext == null)
                defaultNamingContext = "";
            else
                logger.info("REPOS_NAMING_CONTEXT_SET", getName(), defaultNamingContext);
        }
        else
        {
            defaultNamingContext = "";
        }
        
        // subschemaSubentry is read only while no schema naming context is known, which gives the
        // schema getters an alternative source.
        if (schemaNamingContext == null)
        {
            String[] subSchema = getAttribute("", "subschemaSubentry");
            if (subSchema != null && subSchema.length > 0)
                schemaSubEntry = subSchema[0];
        }
    }

    protected String getPassword()
    {
        return this.password;
    }

    /**
     * If discovery does not reach the multi-context branch, this can still return null, after a
     * fresh round of root reads on every call.
     */
    protected String getSchemaNamingContext() throws RepositoryException
    {
        if (schemaNamingContext == null || "".equals(schemaNamingContext))
        {
            // Get the naming contexts available from the LDAP server. This will set the field.
            getNamingContexts();
        }
        return schemaNamingContext;
    }

    protected String getSchemaSubEntry() throws RepositoryException
    {
        // Like the schema context, this triggers a full discovery whenever the value is unset.
        if (schemaSubEntry == null || "".equals(schemaSubEntry))
        {
            // Get the naming contexts available from the LDAP server. This will set the field.
            getNamingContexts();
        }
        return schemaSubEntry;
    }

    /**
     * lookupGroups uses the returned DN as the suffix that decides which of a user's groups are
     * expanded for parent groups.
     */
    protected abstract String getSearchContext() throws RepositoryException;

    protected abstract String getSearchGroupMemberOfFilter(String groupName);

    protected abstract String getSearchUserMemberOfFilter(String username);

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getState()
     */
    public RepositoryState getState()
    {
        // The checks run in order: configuration first, then a trial bind whose context is closed
        // at once. Authentication failure maps to NotAuthenticated, a communication failure to
        // NotFound, and any other naming error to Invalid. The specific catches must stay ahead of
        // NamingException.
        if (!isConfigured())
            return RepositoryState.NotConfigured;
        DirContext context;
        try
        {
            if (ldapServer == null || "".equals(ldapServer))
            {
                return RepositoryState.NotFound;
            }
            context = getLdapContext();
            context.close();
            return (isConfigured() ? RepositoryState.OK : RepositoryState.NotConfigured);
        }
        catch (AuthenticationException e)
        {
            return RepositoryState.NotAuthenticated;
        }
        catch (CommunicationException e)
        {
            return RepositoryState.NotFound;
        }
        catch (NamingException e)
        {
            return RepositoryState.Invalid;
        }
    }

    /**
     * Returns the suffix that is added to the name to create
     * a fully qualified username for this repository.
     * 
     * @return
     */
    public String getSuffix()
    {
        String admin = getAdministrator();
        String[] suffix = admin.split(domainDelimeter);
        return (suffix.length > 1) ? suffix[1] : "";
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getUserClassName()
     */
    public abstract String getUserClassName();

    /**
     * Counts the full recursive membership, and the membership resolution opens its own context.
     */
    public int getUserCount(String group) throws RepositoryException
    {
        return getGroupMembers(group).size();
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#getUsers(java.lang.String, int, int)
     */
    public List<LdapEntry> getUsers(String group, int start, int count) throws RepositoryException
    {
        // The required attributes are collected before the state check. The page is taken from the
        // recursive member set and then sorted.
        List<LdapEntry> userEntries = new LinkedList<LdapEntry>();
        DirContext userctx = null;
        String[] attrs = getRequiredUserAttributes(group).toArray(new String[0]);
        
        // Check that we're actually ready to use the repository.
        RepositoryState state = getState();
        if (state != RepositoryState.OK)
            throw new RepositoryException(state);

        try
        {
            userctx = getLdapContext();
            // The window follows the iteration order of the returned Set. A start past the number
            // of members makes subList throw IndexOutOfBoundsException.
            List<String> users = new ArrayList<String>(getGroupMembersInternal(userctx, group));
            String usernameAttr = getUserAttribute();
            for (String user : users.subList(start, Math.min(start + count, users.size())))
            {
                try
                {
                    // The returned map is discarded. A missing or unreadable user raises
                    // RepositoryException here, and that user becomes an error entry.
                    getAttributes(userctx, user, attrs);                
                    userEntries.add(getEntry(userctx, user, usernameAttr));
                }
                catch (RepositoryException e)
                {
                    userEntries.add(LdapEntry.getErrorEntry(user, e));
                }
            }
        }
        catch (NamingException e)
        {
            throw new RepositoryException(e);
        }
        catch (IOException e)
        {
            throw new RepositoryException(e);
        }
        finally
        {
            closeContext(userctx);
        }
        Collections.sort(userEntries);

        return userEntries;
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#isBrowseable()
     */
    public boolean isBrowseable()
    {
        // LDAP trees can always be browsed through getChildEntries.
        return true;
    }

    /**
     * Return true if the LDAP server has been successfully configured.
     */
    public boolean isConfigured()
    {
        // The password is not checked; only the administrator and the server must be non-empty.
        if (administrator == null || administrator.equals(""))
        {
            return false;
        }
        else
        {
            if (ldapServer == null || ldapServer.equals(""))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.user.repository.LDAPRepository#isDisabled(java.lang.String)
     */
    public abstract boolean isDisabled(String username) throws RepositoryException;

    /**
     * Return true if the entry in the LDAP server at the supplied DN is a group.
     * 
     * @param context The directory context
     * @param itemName The DN to be tested
     * @return true if the entry is a group.
     * @throws NamingException
     */
    public boolean isGroup(DirContext context, String itemName) throws NamingException
    {
        // The DN is made relative to the base before objectClass is read.
        Name name = new LdapName(itemName);
        if (baseDN != null && name.startsWith(baseDN))
        {
            name = name.getSuffix(baseDN.size());
        }
        Attributes types = context.getAttributes(name, new String[] { OBJECT_CLASS_ATTR });
        NamingEnumeration<? extends Attribute> te = types.getAll();
        String groupClass = getGroupClassName();
        String userClass = getUserClassName();
        try
        {
            // Values are scanned in server order, and the first value matching either class
            // decides, case-insensitively. For example, [top, group] with group class "group"
            // gives true, and an entry matching neither class gives false.
            while (te.hasMore())
            {
                Attribute att = te.next();
                NamingEnumeration<?> te2 = att.getAll();
                try
                {
                    while (te2.hasMore())
                    {
                        String type = (String) te2.next();
                        if (type.compareToIgnoreCase(groupClass) == 0)
                            return true;
                        if (type.compareToIgnoreCase(userClass) == 0)
                            return false;
                    }
                }
                finally
                {
                    te2.close();
                }
            }
        }
        finally
        {
            te.close();
        }
        return false;
    }

    public boolean isIgnoreNameChange()
    {
        return ignoreNameChange;
    }

    /**
     * Return true if the supplied group name is valid
     * @param name
     * @return
     */
    public boolean isValidGroupName(String name)
    {
        // An absent group is treated as valid, meaning no group restriction. Otherwise only the DN
        // syntax is checked, not whether the entry exists.
        if (name == null || "".equals(name))
            return true;    //Null group names are valid
        try
        {
            new LdapName(name);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        catch (InvalidNameException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the recursive user members of a group, reusing membersCache entries filled earlier
     * in the same resolution.
     */
    protected Set<String> lookupGroupMembers(DirContext groupCtx, String groupname)
            throws NamingException, IOException, RepositoryException
    {
        if (membersCache == null)
        {
            membersCache = new Hashtable<String, Set<String>>();
        }
        else if (membersCache.containsKey(groupname))
        {
            // This group has been resolved already, return it's members
            return membersCache.get(groupname);
        }
        
        // Add the group to the member caches so that we don't recursivley attempt to lookup groups
        membersCache.put(groupname, new HashSet<String>());

        String attributeName = getMemberAttributeName();
        String groupAttributeName = getMemberGroupAttributeName();
        Name name = new LdapName(groupname);
        if (baseDN != null && name.startsWith(baseDN))
        {
            name = name.getSuffix(baseDN.size());
        }
        boolean allUsers = false, allGroups = false;
        // The second pass is skipped when there is no group-member attribute, or when it is the
        // same as the user-member attribute.
        if (groupAttributeName == null || groupAttributeName.compareTo("") == 0 || groupAttributeName.compareTo(attributeName) == 0)
        {
            allGroups = true;   // No group-member attribute, or it is the same as the user-member attribute and we
                                // don't need to fetch it a second time.
        }
        Set<String> tempMembers = new HashSet<String>();
        while (!allUsers)
        {
            String[] attrsToGet = new String[] { attributeName };
            Attributes attrs = groupCtx.getAttributes(name, attrsToGet);
            NamingEnumeration<? extends Attribute> ae = attrs.getAll();
            // None of the attributes match, so we have finished fetching user-members
            if (!ae.hasMoreElements())
                allUsers = true;
            while (ae.hasMoreElements())
            {
                Attribute attr = ae.nextElement();
                String key = attr.getID();
                // The prefix match accepts attribute IDs that carry options, such as
                // "member;range=0-1499".
                if (key.startsWith(attributeName))
                {
                    NamingEnumeration<?> e = attr.getAll();
                    try
                    {
                        while (e.hasMoreElements())
                        {
                            String member = (String) e.nextElement();
                            boolean memberIsGroup = false;
                            try
                            {
                                // Each member is classified by its objectClass. A member that
                                // cannot be read is logged and skipped, and the rest of the group
                                // is still processed.
                                memberIsGroup = isGroup(groupCtx, member);
                            }
                            catch (NamingException x)
                            {
                                logger.error("LOG_REPOSITORY_GROUPMEMBER_CHECK_EXCEPTION", x, member, groupname);
                                continue;
                            }
                            if (memberIsGroup)
                            {
                                // Nested groups are expanded through the subclass hook, which may
                                // come back here and hit the cache.
                                tempMembers.addAll(getGroupMembersInternal(groupCtx, member));
                            }
                            else
                            {
                                tempMembers.add(member);
                            }
                        }
                    }
                    finally
                    {
                        e.close();
                    }
                    allUsers = true;    // We've done all the users
                }
            }
        }
        while (!allGroups)
        {
            // We have a different way of populating sub-groups
            String[] attrsToGet = new String[] { groupAttributeName };
            Attributes attrs = groupCtx.getAttributes(name, attrsToGet);
            NamingEnumeration<? extends Attribute> ae = attrs.getAll();
            // None of the attributes match, so we have finished fetching group-members
            if (!ae.hasMoreElements())
                allGroups = true;
            while (ae.hasMoreElements())
            {
                Attribute attr = ae.nextElement();
                String key = attr.getID();
                if (key.startsWith(groupAttributeName))
                {
                    NamingEnumeration<?> e = attr.getAll();
                    while (e.hasMoreElements())
                    {
                        String member = (String) e.nextElement();
                        tempMembers.addAll(getGroupMembersInternal(groupCtx, member));
                    }
                    allGroups = true;   // We've done all the groups
                }
            }
        }
        // The placeholder is replaced with the final set, so later lookups of this group reuse it.
        membersCache.put(groupname, tempMembers);
        return tempMembers;
    }
    
    /**
     * Returns a user's groups, including the parents of groups that lie under the search context.
     */
    protected Set<String> lookupGroups(DirContext context, String name) 
      throws NamingException, IOException, RepositoryException
    {
        searchContext = getSearchContext();  
        String attributeName = getMemberOfAttributeName();
        // Double quotes in the name are backslash-escaped before the name is used as a DN or as a
        // filter argument.
        String tempName = name.replace("\"", "\\\"");
        Set<String> tempGroups = new HashSet<String>();
        // Without a memberOf-style attribute, the groups are found by searching for the user as a
        // member instead.
        if (attributeName == null || "".equals(attributeName))
        {
            // From this user do a search of all groups to look for group members
            lookupGroupsByMember(context, tempGroups, tempName);
        }
        else
        {
            // The name is read as given, without stripping the base DN, unlike the other reads in
            // this class.
            Attributes attrs = context
                    .getAttributes(tempName, new String[] { attributeName });
            NamingEnumeration<? extends Attribute> ae = attrs.getAll();
            while (ae.hasMoreElements())
            {
                Attribute attr = ae.nextElement();
                String key = attr.getID();
                if (key.startsWith(attributeName))
                {
                    NamingEnumeration<?> e = attr.getAll();
                    while (e.hasMoreElements())
                    {
                        tempGroups.add((String) e.nextElement());
                    }
                }
            }
            
            // Check the groups for membership in parent groups - avoid adding to the
            // collection being traversed and then using it as a direct reference.
            HashSet<String> parentGroups = new HashSet<String>();
            // Parents are collected into a separate set, because adding to tempGroups while
            // iterating over it would throw ConcurrentModificationException. Only groups under
            // searchContext are expanded; for example, "cn=A,ou=G,dc=x" with context "dc=x" adds
            // cn=A's own groups.
            for (String groupName : tempGroups)
            {
                if (groupName.endsWith(searchContext))
                {
                    parentGroups.addAll(getGroupsInternal(context, groupName));
                }
            }             
            tempGroups.addAll(parentGroups);                
        }
        return tempGroups;
    }

    protected void lookupGroupsByMember(DirContext context, Set<String> groups, String username)
            throws NamingException, InvalidNameException
    {
        // Builds "(&(objectClass=<group class>)(<member attribute>={0}))", and JNDI substitutes
        // the escaped user name for {0}.
        StringBuffer filter = new StringBuffer("(&(");
        filter.append(OBJECT_CLASS_ATTR);
        filter.append("=");
        filter.append(getGroupClassName());
        filter.append(")(");
        filter.append(getMemberAttributeName());
        filter.append("={0}))");
        
        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctrls.setReturningObjFlag(false);
        
        // The subtree search starts at the group container, and results are added as full DNs
        // through getNameInNamespace.
        NamingEnumeration<SearchResult> results = context.search(
                new LdapName(getGroupContainer()), filter.toString(), new String[]{username}, ctrls);
        while (results.hasMore())
        {
            SearchResult sr = results.next();
            groups.add(sr.getNameInNamespace());
        }
    }

    /**
     * Used to open a persistent connection for repositories that require it.
     * @throws RepositoryException 
     */
    public boolean open() throws RepositoryException
    {
        // There is no persistent connection to open, so this always reports success; close is
        // likewise a no-op.
        return true;
    }

    protected void setBaseDN(LdapName value)
    {
        baseDN = value;
    }

    protected void setDefaultAttributeMap(Map<String, String> attrs)
    {
        // Setup the default attributes associated with the repository.
        attrs.put("email", DEFAULT_EMAIL_ATTR);
        attrs.put("phone", DEFAULT_PHONE_ATTR);
        attrs.put("username", DEFAULT_USERNAME_ATTR);
        attrs.put("altusername", DEFAULT_ALT_USERNAME_ATTR);
        attrs.put("familyname", DEFAULT_FAMILY_NAME_ATTR);
        attrs.put("givenname", DEFAULT_GIVEN_NAME_ATTR);
    }

    protected void setGroupContainer(String value)
    {
        groupContainer = value;
    }
    
    /**
     * Normalize the supplied group distinguished name by converting all
     * the characters to lower case and returning it. This must only return
     * an invariant group definition, not a username string as it is used in 
     * a map key to confirm group membership.
     * 
     * @param groupDef The distinguished name to normalize
     * @return The normalized distinguished name
     */    
    public String getInvariantGroupDefinition(String groupDef)
    {
        // Lower-cases the DN as parsed; for example, "CN=Admins,DC=Example,DC=Com" becomes
        // "cn=admins,dc=example,dc=com". Spacing is kept because LdapName.toString returns the
        // original form. An unparsable DN gives null.
        try
        {
            LdapName name = new LdapName(groupDef);
            return name.toString().toLowerCase();
        }
        catch (NamingException e)
        {
            return null;
        }
    }
}
