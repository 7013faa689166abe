/*
 * Reads and holds the LDAP settings of a repository and builds JNDI connections from them.
 * registerConfiguration declares each setting with its default, and configure reads the same names
 * back into fields. The getters, isDisabled and getLdapContext then use those fields together with
 * the server, port and base DN that the repository reports. Until configure has run, the fields
 * are null or zero and isConfigured returns false.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.LDAPRepository;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

class LDAPHelper extends AbstractLDAPHelper {

	/**
	 * The choices offered for sslOptions; isPortSecure and useDummySSL compare the stored choice
	 * against the first and third of them.
	 */
	private static final String[] SSL_OPTIONS = { "OFF", "ON", "DUMMY" };

	private String disabledName;
	private String enabledName;
	private String groupClassName;
	private int ldapPort;
	private String memberAttributeName;
	private String memberGroupAttributeName;
	private String searchContext;
	private String sslOption;
	private String userClassName;
	private LdapName baseDN;
	private int syncAmount;

	protected LDAPHelper(LDAPRepository repos) {
		super(repos);
	}
	
	@Override
	public void configure(ConfigurationGroup configGroup) {
		// The port is stored as a long setting, registered with default 389, and narrowed to int
		// here.
		ldapPort = configGroup.getLong("port").intValue();
		groupClassName = configGroup.getString("groupClassName");
		String sBaseDN = configGroup.getString("basedn");
		// A missing base DN becomes the empty name, which parses to zero RDNs. Only a string that
		// LdapName rejects leaves baseDN null, after logging the error.
		if (sBaseDN == null) sBaseDN = "";
		try {
			baseDN = new LdapName(sBaseDN);
		} catch (NamingException e) {
			getLogger().error(e);
			baseDN = null;
		}
		ConfigurationChoice sslChoice = configGroup.getChoice("sslOptions");
		sslOption = sslChoice.getValue();
		memberAttributeName = configGroup.getString("memberAttribute");
		memberGroupAttributeName = configGroup.getString("memberGroupAttribute");
		userClassName = configGroup.getString("userClassName");
		// Reset first, so a reconfigure with no search context and no readable default naming
		// context ends with the empty string rather than the old value.
		searchContext = "";
		String sTmp = configGroup.getString("searchContext");
		if ((sTmp == null) || "".equals(sTmp)) {
			// isConfigured reads groupClassName, memberAttributeName and userClassName, all
			// assigned above, so this lookup depends on that order. If any of them is blank, the
			// directory is not queried.
			if (isConfigured()) {
				try {
					// Asks the root entry, named by the empty DN, for defaultNamingContext and
					// keeps its first value. A failure is logged as a warning and leaves the
					// search context empty.
					String[] tmp = getRepository().getAttribute("", "defaultNamingContext");
					if (tmp != null && tmp.length > 0) searchContext = tmp[0];
				} catch (RepositoryException x) {
					getLogger().warn("FAILED_TO_GET_DEFAULT_NAMING_CONTEXT_ATTRIBUTE", x);
				}
			}
		} else {
			searchContext = sTmp;
		}
		disabledName = configGroup.getString("disabledFlag");
		enabledName = configGroup.getString("enabledFlag");
		getBaseRepository().setDomainQualifier(configGroup.getString("domainQualifier"));
		getBaseRepository().setQualifierFormat(configGroup.getChoice("reposQualOptions").getValue());
	}
		
	/**
	 * Returns a window of one attribute's values, with end used as a count rather than an index.
	 * With 10 values, start 4 and end 3 gives values 4 to 6, and start 8 and end 5 gives values 8
	 * and 9. A start past the size returns a new empty list, and a start equal to the size returns
	 * an empty sublist; the sublist is a view over the repository's list.
	 */
	public List<String> getAttribute(DirContext context, String fqdn, String attrName, int start, int end) throws RepositoryException {
		List<String> attrs = getRepository().getAttribute(context, fqdn, attrName);
		if (start > attrs.size()) {
			return new LinkedList<String>();
		}
		return attrs.subList(start, Math.min(attrs.size(), start + end));
	}
	
	public LdapName getBaseDN() {
		return baseDN;
	}

	public String getDisabledName() {
		return disabledName;
	}
	
	public String getEnabledName() {
		return enabledName;
	}
	
	public String getGroupClassName() {
		return groupClassName;
	}
	
	public LdapContext getLdapContext(String user, String pass, boolean usePooling) throws NamingException {
		
		LdapContext context = null;
		StringBuilder jndiURL = new StringBuilder("ldap://");
		LDAPRepository repos = getRepository();
		jndiURL.append(repos.getLdapServer());
		jndiURL.append(":");
		jndiURL.append(repos.getLdapPort());
		jndiURL.append("/");
		LdapName baseDn = repos.getBaseDN();
		if (baseDn != null) {
			jndiURL.append(baseDn.toString());
		}
		
		Hashtable<String, String> env = new Hashtable<String, String>();

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, jndiURL.toString());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		if (isPortSecure()) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
			if (sslOption.equals("DUMMY")) {
				env.put("java.naming.ldap.factory.socket", "com.dalrevel.utility.ssl.SelfSignedSSLSocketFactory");
			} 
		}
		// Asks the JNDI provider to pool this connection and to close pooled connections after
		// 60000 ms idle.
		if (usePooling) {
			env.put("com.sun.jndi.ldap.connect.pool", "true");
			env.put("com.sun.jndi.ldap.connect.pool.timeout", "60000");
		}
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, pass);
		env.put(Context.REFERRAL, "follow");

		context = new InitialLdapContext(env, null);

		return context;
	}
	
	public int getSyncAmount() {
		return syncAmount;
	}

	public int getLdapPort() {
		return this.ldapPort;
	}
	
	public String getMemberAttributeName() {
		return memberAttributeName;
	}
	
	public String getMemberGroupAttributeName() {
		return memberGroupAttributeName;
	}
	
	public String getSearchContext() {
		return this.searchContext;
	}
	
	public String getUserClassName() {
		return userClassName;
	}
		
	public boolean isConfigured() {
		if (memberAttributeName == null || memberAttributeName.equals("")) return false;
		if (userClassName == null || userClassName.equals("")) return false;
		if (groupClassName == null || groupClassName.equals("")) return false;
		return true;
	}
	
	/**
	 * A non-blank disabledFlag name takes precedence: the user is disabled when that attribute's
	 * first value is "1" or "true" in any case. Only when that name is blank is enabledFlag used,
	 * where "0" or "false" means disabled. A missing attribute, no values, an empty first value,
	 * other values such as "yes", or both names blank all count as enabled.
	 */
	public boolean isDisabled(String username) throws RepositoryException {
		boolean disabledFlag = false;
		if (disabledName == null || disabledName.compareTo("") == 0) {
			if (enabledName != null && enabledName.compareTo("") != 0) {
				String sVal;
				String[] attrs = getRepository().getAttribute(username, enabledName);
				if (attrs != null && attrs.length > 0) {
					sVal = attrs[0];
					if (sVal != null && sVal.compareTo("") != 0) {
						disabledFlag = ((sVal.compareTo("0") == 0) || (sVal.compareToIgnoreCase("false") == 0));
					}
				}
			}
		} else {
			String sVal;
			String[] attrs = getRepository().getAttribute(username, disabledName);
			if (attrs != null && attrs.length > 0) {
				sVal = attrs[0];
				if (sVal != null && sVal.compareTo("") != 0) {
					disabledFlag = ((sVal.compareTo("1") == 0) || (sVal.compareToIgnoreCase("true") == 0));
				}
			}
		}
		return disabledFlag;
	}
	
	/**
	 * Any value other than OFF, that is ON or DUMMY, counts as secure.
	 */
	public boolean isPortSecure() {
		return !("OFF".equals(sslOption));
	}
	
	@Override
	public void registerConfiguration(ConfigurationGroup configGroup) {
		configGroup.registerString("administrator", "");
		configGroup.registerEncrypted("password");
		configGroup.registerString("server", "");
		configGroup.registerLong("port", 389L);
		configGroup.registerString("basedn", "");
		ConfigurationChoice sslChoice = configGroup.getChoice("sslOptions");
		sslChoice.registerOptions(SSL_OPTIONS);
		getBaseRepository().registerSyncSchedule(configGroup);
		configGroup.registerString("userattribute", "uid");
		getBaseRepository().registerAttributes(configGroup);
		configGroup.registerString("searchContext", "");
		configGroup.registerString("groupClassName", "groupOfNames");
		configGroup.registerString("userClassName", "inetOrgPerson");
		configGroup.registerString("memberAttribute", "member");
		configGroup.registerString("memberGroupAttribute", "");
		configGroup.registerBoolean("ignorenamechange", true);
		configGroup.registerBoolean("markdeleted", true);
		configGroup.registerString("disabledFlag", "");
		configGroup.registerString("enabledFlag", "");
		getBaseRepository().registerPhoneOptions(configGroup);
		getBaseRepository().registerDomainConfiguration(configGroup);
		configGroup.registerBoolean("browseable", true, true);
	}
	
	public boolean useDummySSL() {
		return "DUMMY".equals(sslOption);
	}
}
