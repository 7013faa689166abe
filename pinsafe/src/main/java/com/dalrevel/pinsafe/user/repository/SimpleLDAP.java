/*
 * Connects to an LDAP directory through JNDI with simple authentication, taking its port, base DN,
 * SSL mode, object classes, membership attributes and account-flag attribute names from a
 * configuration group. configure must run before getLdapContext, because the connection reads the
 * SSL mode and port it sets. registerConfiguration declares every setting with its default and
 * gives the base class empty group and member caches. The group search filter and the disabled
 * check build on the base class's escapeAttribute and getAttribute helpers.
 */
package com.dalrevel.pinsafe.user.repository;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class SimpleLDAP extends LDAPMemberBase {

    /**
     * Choices for the sslOptions setting; getLdapContext tests the chosen value against "OFF" and
     * "DUMMY" only, so "ON" means SSL with the default socket factory.
     */
    private static final String[]   SSL_OPTIONS = { "OFF", "ON", "DUMMY"};

    /**
     * Names of directory attributes, not flag values; when disabledName is non-empty, isDisabled
     * never consults enabledName.
     */
    private String  disabledName;
    private String  enabledName;
    private String  groupClassName;
    private int     ldapPort;
    private String  memberAttributeName;
    private String  memberGroupAttributeName;
    /**
     * Set to a non-null string on every configure, empty when neither the setting nor the
     * directory lookup supplies a value.
     */
    private String  searchContext;
    private String  sslOption;
    private String  userClassName;

    public SimpleLDAP() {
        super(SimpleLDAP.class);
    }

    @Override
    public void configure(ConfigurationGroup configurationGroup) {

        // Runs first so that the base-class isConfigured check and the getAttribute call later in
        // this method see the base settings.
        super.configure(configurationGroup);
        logger.debugEntering(configurationGroup);

        // The setting is stored as a Long (default 389) and narrowed to int for the provider URL.
        ldapPort = configurationGroup.getLong("port").intValue();
        groupClassName = configurationGroup.getString("groupClassName");
        String baseDNString = configurationGroup.getString("basedn");
        // A blank basedn leaves baseDN untouched; a value that fails to parse is only logged, so
        // baseDN also keeps its earlier value.
        if ((baseDNString != null) && !baseDNString.equals("")) {
            try {
                this.baseDN = new LdapName(baseDNString);
            } catch (NamingException e) {
                logger.error(e);
            }
        }
        sslOption = configurationGroup.getChoice("sslOptions").getValue();
        memberAttributeName = configurationGroup.getString("memberAttribute");
        memberGroupAttributeName =
            configurationGroup.getString("memberGroupAttribute");
        userClassName = configurationGroup.getString("userClassName");
        // A configured searchContext wins; otherwise the defaultNamingContext attribute of the
        // entry with the empty DN is read. This must follow the assignments above, since
        // isConfigured tests memberAttributeName, userClassName and groupClassName.
        searchContext = "";
        String searchContextValue;
        searchContextValue = configurationGroup.getString("searchContext");
        if ((searchContextValue != null) && !searchContextValue.equals(""))
            searchContext = searchContextValue;
        else if (isConfigured()) {
            try {
                String [] attribute = getAttribute("", "defaultNamingContext");
                if(attribute != null) searchContext = attribute[0];
            } catch (RepositoryException e) {}
                //If an exception is thrown or if the result is null I'll
                //default it to and empty string.
        }
        // Read after the lookup above, so they only affect later isDisabled calls.
        disabledName = configurationGroup.getString("disabledFlag");
        enabledName = configurationGroup.getString("enabledFlag");

        logger.debugLeaving();
    }

    @Override
    protected String getGroupClassName() {
        return groupClassName;
    }

    @Override
    protected LdapContext getLdapContext() throws NamingException {
        return getLdapContext(getAdministrator(), getPassword());
    }

    @Override
    protected LdapContext getLdapContext(String administrator, String password)
                                                throws NamingException {

        LdapContext ldapContext = null;

        logger.debugEntering();

        StringBuilder providerUrlBuilder = new StringBuilder("ldap://");
        providerUrlBuilder.append(getLdapServer());
        providerUrlBuilder.append(":");
        providerUrlBuilder.append(ldapPort);
        providerUrlBuilder.append("/");
        if (baseDN != null) {
           providerUrlBuilder.append(baseDN);
        }
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, providerUrlBuilder.toString());
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        // "OFF" opens a plain connection; any other choice sets the ssl protocol, and "DUMMY" also
        // swaps in DummySSLSocketFactory for the sockets.
        if (!sslOption.equals("OFF")) {
            environment.put(Context.SECURITY_PROTOCOL, "ssl");
            if (sslOption.equals("DUMMY"))
                environment.put("java.naming.ldap.factory.socket",
                    "com.dalrevel.pinsafe.user.DummySSLSocketFactory");
        }
        // Enables JNDI LDAP connection pooling, with idle pooled connections closed after 60000
        // milliseconds.
        environment.put("com.sun.jndi.ldap.connect.pool", "true");
        environment.put("com.sun.jndi.ldap.connect.pool.timeout", "60000");
        environment.put(Context.SECURITY_PRINCIPAL, administrator);
        environment.put(Context.SECURITY_CREDENTIALS, password);
        // Referrals returned by the server are chased automatically instead of raising an
        // exception.
        environment.put(Context.REFERRAL, "follow");

        ldapContext = new InitialLdapContext(environment, null);

        logger.debugLeaving(ldapContext);

        return ldapContext;
    }

    @Override
    protected String getMemberAttributeName() {
        return memberAttributeName;
    }

    @Override
    protected String getMemberGroupAttributeName() {
        return memberGroupAttributeName;
    }

    @Override
    protected String getSearchContext() {
        return searchContext;
    }

    @Override
    protected String getSearchGroupsFilter(String userDN) {

        String memberGroupAttributeName = this.getMemberGroupAttributeName();

        // With groupOfNames, member and memberGroupAttribute "uniqueMember", the second form gives
        // "(&(objectClass=groupOfNames)(|(member=DN)(uniqueMember=DN)))". Only the user DN is
        // escaped; class and attribute names go in as configured.
        if ((memberGroupAttributeName == null) ||
                (memberGroupAttributeName.compareTo("") == 0))
            return String.format("(&(objectClass=%s)(%s=%s))",
                                 getGroupClassName(),
                                 getMemberAttributeName(),
                                 escapeAttribute(userDN));
        else
            return String.format("(&(objectClass=%s)(|(%s=%s)(%s=%s)))",
                                 getGroupClassName(),
                                 getMemberAttributeName(),
                                 escapeAttribute(userDN),
                                 memberGroupAttributeName,
                                 escapeAttribute(userDN));
    }

    @Override
    protected String getUserClassName() {
        return userClassName;
    }

    @Override
    public boolean isConfigured() {

        // memberGroupAttribute and searchContext are optional, so only these three names plus the
        // base-class checks decide readiness.
        if (!super.isConfigured()) {
            return false;
        }

        if (memberAttributeName == null || memberAttributeName.equals("")) {
            return false;
        }

        if (userClassName == null || userClassName.equals("")) {
            return false;
        }

        if (groupClassName == null || groupClassName.equals("")) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isDisabled(String userName) throws RepositoryException {

        boolean result = false;

        // Only the first value of the chosen attribute counts. With disabledFlag set, "1" or any
        // case of "true" means disabled; otherwise with enabledFlag set, "0" or any case of
        // "false" means disabled. Missing, empty or other values such as "yes" yield false. Since
        // disabledFlag defaults to "disabled", enabledFlag takes effect only once disabledFlag is
        // cleared.
        if ((disabledName != null) && (disabledName.compareTo("") != 0))
        {
            String[] disabledAttribute;
            disabledAttribute = getAttribute(userName, disabledName);
            if ((disabledAttribute != null) && (disabledAttribute.length > 0))
            {
                String disabledValue = disabledAttribute[0];
                if ((disabledValue != null) &&
                            (disabledValue.compareTo("") != 0))
                {
                    result =
                        (disabledValue.compareTo("1") == 0) ||
                        (disabledValue.compareToIgnoreCase("true") == 0);
                }
            }
        }
        else if ((enabledName != null) && (enabledName.compareTo("") != 0))
        {
            String[] enabledAttribute;
            enabledAttribute = getAttribute(userName, enabledName);
            if ((enabledAttribute != null) && (enabledAttribute.length > 0))
            {
                String enabledValue = enabledAttribute[0];
                if ((enabledValue != null) &&
                            (enabledValue.compareTo("") != 0))
                {
                    // An enabled flag of "0" or "false" means the user is disabled.
                    result =
                        (enabledValue.compareTo("0") == 0) ||
                        (enabledValue.compareToIgnoreCase("false") == 0);
                }
            }
        }

        return result;
    }

    /**
     * Registers the template group "simpleldap" in the "repositorytemplates" section.
     */
    public void registerConfiguration() {
        registerConfiguration(
                    ConfigurationStore.getSection("repositorytemplates"),
                    "simpleldap");
    }

    /**
     * Registers a group with the given name in the "repository" section.
     */
    public void registerConfiguration(String defaultConfiguration) {
        registerConfiguration(ConfigurationStore.getSection("repository"),
                              defaultConfiguration);
    }

    private void registerConfiguration(ConfigurationSection configurationSection,
                                      String defaultConfiguration) {

        ConfigurationGroup configurationGroup =
            configurationSection.getGroup(defaultConfiguration);

        // Each setting gets its default here; the password is registered encrypted and given no
        // default.
        configurationGroup.registerString("administrator", "");
        configurationGroup.registerEncrypted("password");
        configurationGroup.registerString("server", "");
        configurationGroup.registerLong("port", 389L);
        configurationGroup.registerString("basedn", "");
        // Supplies the three SSL choices that configure reads back through getChoice.
        configurationGroup.getChoice("sslOptions").registerOptions(SSL_OPTIONS);
        configurationGroup.registerString("usersync", "");
        configurationGroup.registerString("userattribute", "uid");
        configurationGroup.registerString("pinattribute", "");
        configurationGroup.registerString("pwdattribute", "");
        configurationGroup.registerString("searchContext", "");
        configurationGroup.registerString("groupClassName", "groupOfNames");
        configurationGroup.registerString("userClassName", "inetOrgPerson");
        configurationGroup.registerString("memberAttribute", "member");
        configurationGroup.registerString("memberGroupAttribute", "");
        configurationGroup.registerBoolean("importdisabled", false);
        configurationGroup.registerBoolean("ignorenamechange", true);
        configurationGroup.registerString("disabledFlag", "disabled");
        configurationGroup.registerString("enabledFlag", "");
        // Each registration replaces both caches with empty tables, discarding any cached groups
        // and members.
        groupsCache = new Hashtable<>();
        membersCache = new Hashtable<>();

        logger.debugLeaving();
    }

}
