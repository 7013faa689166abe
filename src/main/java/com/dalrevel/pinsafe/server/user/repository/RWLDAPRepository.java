/*
 * A writeable LDAP user repository that takes its directory settings, connection building and
 * disabled-user test from an LDAPHelper, and its group container from a second writeable helper.
 * registerConfiguration declares the helpers' settings plus its own keys for the member-of
 * attribute, the password attribute, and the container class and name. configure reads them back,
 * but only for the repository's own group. It also builds the DNs for new users, groups and
 * containers.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class RWLDAPRepository extends AbstractWriteableLDAPBase {
	private static final String USER_ID_ATTRIBUTE = "uid";

	private final LDAPHelper helper;
	private String memberOfAttributeName;
	private String passwordAttribute;
	private String containerClass;
	private String containerName;

	protected RWLDAPRepository() {
		super(WriteableLDAPRepository.class);
		// The helper reads the server, port and base DN back through this repository when it opens
		// connections.
		helper = new LDAPHelper(this);
		this.helper2 = new WriteableLDAPHelper(this);
	}
	
	public WriteableRepositoryUser addUser(String username, String userid, String container) {
		return new WriteableLDAPUser(this, username, userid, container);
	}
	
	public boolean checkPassword(String user, String password) {
		return helper.checkPassword(user, password);
	}
	
	@Override
	public void configure(ConfigurationGroup configGroup) {
		super.configure(configGroup);
		// Other groups get only the superclass handling. The helper is configured first, because
		// the search context and base DN copied from it exist only afterwards; the base DN is null
		// if the configured string does not parse.
		if (configGroup == this.getConfigGroup()) {
			helper.configure(configGroup);
			this.searchContext = helper.getSearchContext();
			this.setBaseDN(helper.getBaseDN());
			helper2.configure(configGroup);
			memberOfAttributeName = configGroup.getString("memberofattribute");
			passwordAttribute = configGroup.getString("passwordattribute");
			containerClass = configGroup.getString("containerclass");
			containerName = configGroup.getString("containername");
			setGroupContainer(helper2.getGroupContainer());
		}
	}
	
	public List<String> getAttribute(DirContext context, String fqdn, String attrName, int start, int end) throws RepositoryException {
		return helper.getAttribute(context, fqdn, attrName, start, end);
	}
	
	protected String getContainerClass() {
		return containerClass;
	}
	
	/**
	 * Adds containerName=newContainer to the parent as its new leftmost RDN. Parent
	 * dc=example,dc=com with the default ou and Sales gives ou=Sales,dc=example,dc=com. A parent
	 * that does not parse throws NamingException.
	 */
	protected LdapName getContainerDetails(String newContainer, String parent, Attributes attrs) throws NamingException {
		return (LdapName)new LdapName(parent).add(containerName + "=" + newContainer);
	}
	
	@Override
	public String getDefaultUsernameAttribute() {
		return USER_ID_ATTRIBUTE;
	}
	
	public String getDisabledAttribute() {
		return helper.getDisabledName();
	}
	
	/**
	 * The id is parsed as a DN without script decoding. An id that does not parse gives an error
	 * entry rather than an exception from this call.
	 */
	protected WriteableLDAPUser getExistingUser(String userid) throws RepositoryException {
		return new WriteableLDAPUser(this, LdapEntry.getLdapEntry(userid), getAttributesToRead());
	}
	
	protected WriteableLDAPUser getExistingUser(String reposid, String username) throws RepositoryException {
		return new WriteableLDAPUser(this, LdapEntry.getLdapEntry(reposid, username), getAttributesToRead());
	}
	
	public String getGroupClassName() {
		return helper.getGroupClassName();
	}
	
	/**
	 * Puts the id as given in a CN RDN before the container: group1 in ou=Groups,dc=example,dc=com
	 * gives CN=group1,ou=Groups,dc=example,dc=com.
	 */
	public String getGroupFQDN(String groupid, String container) {
		return "CN=" + groupid + "," + container;
	}

	public LdapContext getLdapContext(String user, String pass, boolean usePooling) throws NamingException {
		return helper.getLdapContext(user, pass, usePooling);
	}
	
	/**
	 * Returned as text; LDAPHelper.getLdapContext puts the repository's port after the colon in
	 * its URL.
	 */
	public String getLdapPort() {
		return String.valueOf(helper.getLdapPort());
	}
	
	public String getMemberAttributeName() {
		return helper.getMemberAttributeName();
	}
	
	public String getMemberGroupAttributeName() {
		return helper.getMemberGroupAttributeName();
	}
	
	public String getMemberOfAttributeName() {
		return memberOfAttributeName;
	}
	
	public String getPwdAttribute() {
		return this.passwordAttribute;
	}

	protected String getSearchContext() throws RepositoryException {
		return searchContext;
	}
	
	public String getUserClassName() {
		return helper.getUserClassName();
	}
	
	@Override
	public String[] getUserClassNames() {
		return null;
	}
	
	public String getUserFQDN(String userid, String container) {
		return "CN=" + userid + "," + container;
	}
	
	/**
	 * Requires both the superclass checks and the helper's class and member attribute names.
	 */
	@Override
	public boolean isConfigured() {
		if (!super.isConfigured()) {
			return false;
		}
		return helper.isConfigured();
	}
	
	public boolean isDisabled(String username) throws RepositoryException {
		return helper.isDisabled(username);
	}

	public boolean isPortSecure() {
		return helper.isPortSecure();
	}

	public void registerConfiguration() {
	}

	@Override
	public void registerConfiguration(ConfigurationSection section, String groupName) {
		// getConfigGroup is read only after the superclass registration. The helpers then declare
		// their settings before the four keys of this class.
		super.registerConfiguration(section, groupName);
		ConfigurationGroup configGroup = this.getConfigGroup();
		helper.registerConfiguration(configGroup);
		helper2.registerConfiguration(configGroup);
		configGroup.registerString("memberofattribute", "");
		configGroup.registerString("passwordattribute", "userPassword");
		configGroup.registerString("containerclass", "organizationalUnit");
		configGroup.registerString("containername", "ou");
	}
	
	public void registerConfiguration(String groupName) {
		this.registerConfiguration(ConfigurationStore.getSection("repository"), groupName);
	}

	@Override
	protected void setGroupAttributes(String groupName, String groupContainer, Attributes attrs) {
		attrs.put(this.getMemberAttributeName(), "");
	}

	@Override
	protected void setPasswordRequired(List<ModificationItem> mods, boolean required) {
	}
}
