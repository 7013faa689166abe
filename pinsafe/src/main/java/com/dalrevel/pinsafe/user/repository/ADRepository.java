/*
 * Active Directory user repository built on LDAPMemberOfBase. It verifies passwords by attempting
 * a simple LDAP bind with the given credentials, and it supplies the base class with AD attribute
 * names, search filters and a search base. configure must run before any connection is made,
 * because getLdapContext and getSearchContext both read the port it stores. Ports 636 and 3269
 * switch the connection to SSL, and the global catalogue ports 3268 and 3269 search from an empty
 * base.
 */
package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class ADRepository extends LDAPMemberOfBase {

    /* User accountControl flags (ADS_USER_FLAG_ENUM) */
    private static final long ADS_UF_ACCOUNTDISABLE = 0x000002L;
    /**
     * Options offered for the port setting; getLdapContext and getSearchContext compare ldapPort
     * against these strings.
     */
    private static final String[] portOptions = new String[]{"389", "636", "3268", "3269"};

    /**
     * Set only by configure; before that, getLdapContext and getSearchContext throw
     * NullPointerException on the equals calls.
     */
    private String ldapPort;
    /**
     * Stays false unless the usedummyssl setting is present, and is read only on the SSL ports.
     */
    private boolean useDummySSL;

    public ADRepository() {
        super(ADRepository.class);
        groupsCache = new Hashtable<String, HashSet<String>>();
        membersCache = new Hashtable<String, HashSet<String>>();
    }

    /**
     * Returns true only when a bind with these credentials succeeds. A null or empty password is
     * refused before binding, since an LDAP simple bind with an empty password is treated as an
     * unauthenticated bind.
     */
    public boolean ADCheckPassword(String username, String password) {
        LdapContext context = null;
        if (password == null || password.length() == 0)
            return false;
        try {
            // Any bind failure, including a wrong password, leaves context null and is only
            // logged.
            context = getLdapContext(username, password);
        } catch (Exception e) {
            logger.error("AD_PASSWORD_FAILURE", username);
        }

        if (context != null) {
            try {
                // The open context already proves the bind, so close errors are ignored.
                context.close();
            } catch (NamingException e) {
            }
            return true;
        }

        return false;
    }

    /**
     * Checks password.
     *
     * @param username the username.
     * @param password the password.
     * @return true if authenticated.
     */
    public boolean checkPassword(String username, String password) {

        // Unlike ADCheckPassword, a null password throws here and passwords shorter than two
        // characters are refused.
        LdapContext context = null;
        /* The username is suffixed with the domain of the administrator account, if it has one */
        if (password.length() < 2)
            return false;

        String[] usernameArray = getAdministrator().split("@", 2);
        if (usernameArray.length > 1 && usernameArray[1] != null)
            username = username.concat("@").concat(usernameArray[1]);

        try {
            context = getLdapContext(username, password);
        } catch (Exception e) {
            logger.warn("AD_PASSWORD_FAIL", username);
        }

        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
            }
            return true;
        }

        // Reached only after the bind threw, so both the warning above and this error are logged.
        logger.error("AD_PASSWORD_FAIL", username);
        return false;
    }

    public void configure(ConfigurationGroup configuration) {
        super.configure(configuration);
        // The choice options come from registerConfiguration; a missing usedummyssl setting keeps
        // the previous value.
        ldapPort = configuration.getChoice("port").getValue();
        Boolean useDummySSL = configuration.getBoolean("usedummyssl");
        if (useDummySSL != null)
            this.useDummySSL = useDummySSL.booleanValue();
    }

    protected String getGroupClassName() {
        return "group";
    }

    public HashSet<String> getGroupMembersInternal(LdapContext context, String username)
            throws NamingException, IOException, RepositoryException {
        return lookupGroupMembers(context, username);
    }

    /**
     * Binds as the configured service account, which the base class uses for directory searches.
     */
    protected LdapContext getLdapContext() throws NamingException {
        return getLdapContext(getAdministrator(), getPassword());
    }

    protected LdapContext getLdapContext(String username, String password) throws NamingException {

        LdapContext result = null;
        logger.debugEntering();
        String url = "ldap://" + getLdapServer() + ":" + ldapPort + "/";

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        /* Enable connection pooling */
        env.put("com.sun.jndi.ldap.connect.pool", "true");
        // Idle pooled connections are closed by the JNDI pool after 60000 ms.
        env.put("com.sun.jndi.ldap.connect.pool.timeout", "60000");

        if ((ldapPort.equals("636")) || (ldapPort.equals("3269"))) {
            /* the LDAPS and global catalogue SSL ports use an SSL connection */
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            /* Most AD servers have a self signed certified so this allows us to negotiate the SSL connection */
            if (useDummySSL) {
                // Replaces the default JNDI SSL socket factory with the named class for this
                // connection.
                env.put("java.naming.ldap.factory.socket", "com.dalrevel.pinsafe.user.DummySSLSocketFactory");
            }
        }

        env.put(Context.SECURITY_PRINCIPAL, username);
        env.put(Context.SECURITY_CREDENTIALS, password);
        /*
         * AD will send LDAP referrals if a branch is not supported by an AD server. AD is required to follow these
         * referrals.
         */
        env.put(Context.REFERRAL, "follow");

        // The constructor performs the bind, so bad credentials or an unreachable server throw
        // NamingException here; a null result is never returned.
        InitialLdapContext ctx = new InitialLdapContext(env, null);

        result = ctx;
        logger.debugLeaving(result);
        return result;
    }

    protected String getMemberAttributeName() {
        return "member";
    }

    /**
     * Users and nested groups are both read through the same member attribute.
     */
    protected String getMemberGroupAttributeName() {
        return "member";
    }

    protected String getMemberOfAttributeName() {
        return "memberOf";
    }

    protected String getSearchContext() throws RepositoryException {
        String result = null;
        logger.debugEntering();
        /* Global catalogue doesn't support the defaultNamingContext attribute so set it to blank */
        if ((ldapPort.equals("3268")) || (ldapPort.equals("3269"))) {
            result = "";
        } else {
            /* Look up the RootDSE for the defaultNamingContext */
            String[] namingContext = getAttribute("", "defaultNamingContext");
            // Only the first value is used, and a missing value falls back to an empty base.
            if (namingContext != null)
                result = namingContext[0];
            else
                result = "";
        }
        logger.debugLeaving(result);
        return result;
    }

    protected String getSearchGroupMemberOfFilter(String groupname) {
        // Yields (&(objectCategory=group)(memberOf=NAME)), with NAME being the group name after
        // escapeAttribute.
        return String.format("(&(objectCategory=group)(%s=%s))", getMemberOfAttributeName(), escapeAttribute(groupname));
    }

    protected String getSearchUserMemberOfFilter(String username) {
        return String.format("(&(objectClass=user)(objectCategory=person)(%s=%s))", getMemberOfAttributeName(), escapeAttribute(username));
    }

    protected String getUserClassName() {
        return "user";
    }

    public boolean isDisabled(String username) throws RepositoryException {

        boolean result = false;
        logger.debugEntering(username);

        String[] uac = getAttribute(username, "userAccountControl");
        if (uac != null && uac.length > 0) {
            // userAccountControl is a decimal bit mask; for example 514 (512 plus 2) is disabled
            // and 512 is not. A missing attribute counts as enabled, and a non-numeric value
            // throws NumberFormatException.
            result = (Long.parseLong(uac[0]) & ADS_UF_ACCOUNTDISABLE) == ADS_UF_ACCOUNTDISABLE;
        }

        logger.debugLeaving(result);
        return result;
    }

    public void registerConfiguration() {

        // Registers the defaults on the activedirectory template group, while the String overload
        // registers the same settings on a named repository group.
        registerConfiguration(ConfigurationStore.getSection("repositorytemplates"), "activedirectory");
    }

    public void registerConfiguration(String group) {

        registerConfiguration(ConfigurationStore.getSection("repository"), group);
    }

    private void registerConfiguration(ConfigurationSection section, String group) {

        logger.debugEntering(group);

        ConfigurationGroup configuration = section.getGroup(group);
        configuration.registerString("server", "");
        configuration.registerString("administrator", "");
        configuration.registerEncrypted("password");
        configuration.registerString("usersync", "");
        // Restricts the port choice to the four values in portOptions.
        configuration.getChoice("port").registerOptions(portOptions);
        configuration.registerBoolean("usedummyssl", false);
        configuration.registerString("userattribute", "sAMAccountName");
        configuration.registerString("pinattribute", "");
        configuration.registerString("pwdattribute", "");
        configuration.registerBoolean("importdisabled", false);
        configuration.registerBoolean("ignorenamechange", true);

        logger.debugLeaving();
    }

    /**
     * Escapes forward slashes in the name before looking up its groups.
     */
    @Override
    public HashSet<String> getGroups(String username) {
        // JNDI composite names use / as a component separator, so a name such as A/B is passed on
        // as A\/B.
        return super.getGroups(username.replace("/", "\\/"));
    }
}
