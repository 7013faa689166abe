/*
 * Adapts an LDAP directory as a user repository by forwarding nearly every query, password check
 * and connection request to an LDAPHelper built around this instance. Setup runs in two steps:
 * registerConfiguration(String) declares the settings under the "repository" section and lets the
 * helper add its own settings to the same group. configure then lets the helper read them and
 * copies its search context and base DN into the base class. configure only does this for the
 * group obtained at registration, so registration must come first.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.LDAPRepository;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

/**
 * An LDAP repository that searches for and authenticates users against an LDAP server,
 * delegating most of its work to an LDAPHelper.
 */
public class SimpleLDAP extends AbstractLDAPMemberBase implements
      LDAPRepository {
	private static final String USER_ID_ATTRIBUTE = "uid";

	private final LDAPHelper helper;

	public SimpleLDAP() {
		super(SimpleLDAP.class);
		helper = new LDAPHelper(this);
	}

	/**
	 * Checks the users password.
	 */
	@Override
	public boolean checkPassword(String id, String password) {
		return helper.checkPassword(id, password);
	}

	@Override
	public void configure(ConfigurationGroup configGroup) {
		super.configure(configGroup);
		// This is an identity check, not equals. Any group other than the one this repository
		// registered goes to the base class only, leaving the helper, search context and base DN
		// untouched.
		if (configGroup == getConfigGroup()) {
			helper.configure(configGroup);
			searchContext = helper.getSearchContext();
			setBaseDN(helper.getBaseDN());
		}
	}

	@Override
	public List<String> getAttribute(DirContext dtx, String id,
			String attribute, int start, int end) throws RepositoryException {
		return helper.getAttribute(dtx, id, attribute, start, end);
	}

	@Override
    public String getDefaultUsernameAttribute() {
        return USER_ID_ATTRIBUTE;
    }
    
	@Override
	public String getGroupClassName() {
		return helper.getGroupClassName();
	}

	@Override
	public LdapContext getLdapContext(String id, String password,
			boolean usePooling) throws NamingException {
		return helper.getLdapContext(id, password, usePooling);
	}

	@Override
	public String getLdapPort() {
		// The helper holds the port as an int, and it is turned into decimal text, so 636 becomes
		// "636".
		return Integer.toString(helper.getLdapPort());
	}

	@Override
	public String getMemberAttributeName() {
		return helper.getMemberAttributeName();
	}

	@Override
	public String getMemberGroupAttributeName() {
		return helper.getMemberGroupAttributeName();
	}

	@Override
	public String getMemberOfAttributeName() {
		// No member-of attribute name is supplied for this repository, so callers get null.
		return null;
	}

	@Override
	protected String getSearchContext() {
		return searchContext;
	}

	@Override
	public String getUserClassName() {
		return helper.getUserClassName();
	}

	@Override
	public boolean isConfigured() {
		// Both the base class and the helper must report configured. The helper is not asked once
		// the base class says no.
		if (!super.isConfigured())
			return false;

		return helper.isConfigured();
	}

	@Override
	public boolean isDisabled(String id) throws RepositoryException {
		return helper.isDisabled(id);
	}

	@Override
	public boolean isPortSecure() {
		return helper.isPortSecure();
	}

	/**
	 * Does nothing; configuration is registered by group name instead.
	 */
	@Override
	public void registerConfiguration() {
		// Do nothing
	}

	@Override
	public void registerConfiguration(ConfigurationSection configSection,
			String configName) {
		super.registerConfiguration(configSection, configName);
		// Runs after the base registration, so the helper's settings land in the group that
		// configure later compares against.
		helper.registerConfiguration(getConfigGroup());
	}

	@Override
	public void registerConfiguration(String configName) {
		registerConfiguration(ConfigurationStore.getSection("repository"),
				configName);
	}
}
