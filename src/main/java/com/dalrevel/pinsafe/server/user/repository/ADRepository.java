package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

/**
 * Active Directory repository. Directory work is passed to ADHelper, and this class adds the AD
 * attribute names, port rules and account-disabled check.
 */
public class ADRepository extends AbstractLDAPMemberBase implements ADRepositoryInterface {

  private static final String SAM_ACCOUNT_NAME = "sAMAccountName";
  /**
   * Bit in userAccountControl that marks a disabled account. For example, 514 & 0x2 = 2 means
   * disabled, and 512 & 0x2 = 0 means enabled.
   */
  private static final long ADS_UF_ACCOUNTDISABLE = 0x0002;
  /**
   * Only these ports can be chosen. 3268 and 3269 are treated as global catalog ports, and 636 and
   * 3269 are treated as secure.
   */
  private static final String[] portOptions = new String[] { "389", "636", "3268", "3269" };
  private static final String[] DISPLAYED_USER_ATTRS =
    new String[] { "cn", "displayName", "name", "sn", "givenName",
                   "userPrincipalName", "mail", "telephoneNumber", "mobile" };
  private static final String DEFAULT_ALT_USERNAME_ATTR = "userPrincipalName";

  private String          ldapPort;
  private boolean         useDummySSL;
  private boolean         allowExpiredOrToResetPassword;
  private final ADHelper  helper = new ADHelper(this);

  /**
   * Basic constructor.
   */
  public ADRepository() {
    super(ADRepository.class);
  }

  /**
   * Attempt to verify a username and password pair. This method executes a simple bind operation
   * against the directory server using the given credentials, returning true if it succeeds.
   * <p>
   * @param username The username to bind with
   * @param password The password to bind with
   * @return If the given credentials can be used to bind a connection to the directory.
   */
  @Override
  public boolean checkPassword(final String username, final String password) {
    return helper.checkPassword(username, password);
  }

  @Override
  public void configure(final ConfigurationGroup configGroup) {
    super.configure(configGroup);
    // AD settings are read only when the group passed in is this repository's own group. Any other
    // group gets only the base configuration.
    if (configGroup == getConfigGroup()) {
      this.helper.configure(configGroup);
      this.ldapPort = configGroup.getChoice("port").getValue();
      this.allowExpiredOrToResetPassword =
          configGroup.getBoolean("adallowexpiredortoresetpassword");
      final Boolean b = configGroup.getBoolean("usedummyssl");
      // If usedummyssl is unset, the previous value is kept, which is false unless set earlier.
      if (b != null) {
        this.useDummySSL = b;
      }
    }
  }

  /**
   * Gets a list of possible values for the named user's attribute.
   * <p>
   * @param userctx The user context to search.
   * @param username The user to get the attribute for.
   * @param attrName The attribute to get.
   * @return A list of possible values.
   * @throws RepositoryException.
   */
  @Override
  public List<String> getAttribute(final DirContext userctx, final String username,
                                   final String attrName, final int start, final int end)
      throws RepositoryException
  {
    return helper.getAttribute(userctx, username, attrName, start, end);
  }

  @Override
  public String getDefaultUsernameAttribute() {
    return SAM_ACCOUNT_NAME;
  }

  @Override
  public boolean isAllowExpiredOrToResetPassword() { return this.allowExpiredOrToResetPassword; }

  /**
   * Returns a list of attributes to display in the web interface. Defaults to
   * the attributes listed in <code>DISPLAYED_USER_ATTRS</code>.
   */
  @Override
  public List<String> getDisplayedUserAttributes(final String reposName) {
    // Display attributes come first in their fixed order, then any required attributes not already
    // listed. For example, required [mail, department] gives the nine defaults followed by
    // department, with mail appearing once.
    final List<String> attrs = new LinkedList<String>();
    final List<String> reqAttrs = getRequiredUserAttributes(reposName);
    for (final String attr : DISPLAYED_USER_ATTRS) {
      attrs.add(attr);
      if (reqAttrs.contains(attr)) { reqAttrs.remove(attr); }
    }
    for (final String attr : reqAttrs) {
      attrs.add(attr);
    }
    return attrs;
  }

  @Override
  public String getGroupClassName() { return "group"; }

  @Override
  public Set<String> getGroupMembersInternal(final DirContext groupCtx, final String groupname)
      throws NamingException, IOException, RepositoryException
  {
    return helper.getGroupMembersInternal(groupCtx, groupname);
  }

  /**
   * Returns a set of groups that the user with the supplied uid is in.
   * <p>
   * @param username
   *          The user id to check.
   * @return The groups the user is in.
   */
  @Override
  public Set<String> getGroups(final String username) {
    // Each '/' is escaped as "\/" before the base lookup, because JNDI treats '/' as a
    // name-component separator. For example, "a/b" becomes "a\/b".
    return super.getGroups(username.replace("/", "\\/"));
  }

  @Override
  public int getImmediateMemberCount(final String group) throws RepositoryException {
    // Every value of the member attribute is counted, using the range 0 to Integer.MAX_VALUE.
    final String[] members = getAttribute(group, getMemberAttributeName(), 0, Integer.MAX_VALUE);
    return members.length;
  }

  @Override
  public List<LdapEntry> getImmediateMembers(final String group, final int start, final int count)
      throws RepositoryException
  {
    return helper.getImmediateMembers(group, start, count);
  }

  @Override
  public LdapContext getLdapContext(final String user, final String pass,
                                    final boolean usePooling)
      throws NamingException
  {
    return helper.getLdapContext(user, pass, usePooling);
  }

  @Override
  public String getLdapPort() { return ldapPort; }

  @Override
  public String getMemberAttributeName() { return "member"; }

  @Override
  public String getMemberGroupAttributeName() { return "member"; }

  @Override
  public String getMemberOfAttributeName() { return "memberOf"; }

  @Override
  protected String getSearchContext() throws RepositoryException {
    String ctx = null;
    // On global catalog ports the search starts from the empty base. Otherwise it uses the
    // defaultNamingContext read from the empty DN, and falls back to "" when that value is absent.
    if (isGlobalCatalog()) {
      ctx = "";
    } else {
      final String[] tmp = getAttribute("", "defaultNamingContext");
      if (tmp != null && tmp.length > 0) {
        ctx = tmp[0];
      } else {
        ctx = "";
      }
    }
    return ctx;
  }

  @Override
  protected String getSearchGroupMemberOfFilter(final String groupname) {
    // Finds groups whose memberOf contains the given group, so it finds groups nested inside it.
    // The group name is escaped before it goes into the filter.
    return String.format("(&(objectCategory=group)(%s=%s))", getMemberOfAttributeName(),
                         escapeAttribute(groupname));
  }

  /**
   * Get the search filter for finding the users that are members of a group.
   *
   * @return The search filter.
   */
  @Override
  protected String getSearchUserMemberOfFilter(final String groupname) {
    return String.format("(&(objectClass=user)(objectCategory=person)(%s=%s))",
                         getMemberOfAttributeName(), escapeAttribute(groupname));
  }

  @Override
  public String getUserClassName() { return "user"; }

  @Override
  public boolean isDisabled(final String username) throws RepositoryException {
    boolean result = false;

    final String[] attrValues = getAttribute(username, "userAccountControl");
    if (attrValues != null && attrValues.length > 0) {
      // Only the first value is read, and it must be a decimal number or parseLong throws.
      final long userAccountControl = Long.parseLong(attrValues[0]);
      result = ((userAccountControl & ADS_UF_ACCOUNTDISABLE) == ADS_UF_ACCOUNTDISABLE);
    }

    return result;
  }

  private boolean isGlobalCatalog() {
    // Port 3269 counts as both global catalog and secure.
    return ldapPort.equals("3268") || ldapPort.equals("3269");
  }

  @Override
  public boolean isPortSecure() { return (ldapPort.equals("636") || ldapPort.equals("3269")); }

  @Override
  public void registerConfiguration() {
  }

  @Override
  public void registerConfiguration(final ConfigurationSection section, final String name) {
    // Runs after the base registration so the helper registers its settings against the same
    // config group.
    super.registerConfiguration(section, name);
    helper.registerConfiguration(getConfigGroup());
  }

  @Override
  public void registerConfiguration(final String groupName) {
    this.registerConfiguration(
        ConfigurationStore.getSection("repository"), groupName);
  }

  @Override
  public void registerPortSettings(final ConfigurationGroup configGroup) {
    final ConfigurationChoice portChoice = configGroup.getChoice("port");
    portChoice.registerOptions(portOptions);
    // Dummy SSL is off by default.
    configGroup.registerBoolean("usedummyssl", false);
  }

  @Override
  protected void setDefaultAttributeMap(final Map<String, String> attrs) {
    // The AD username attributes are put after the base defaults so that they replace any base
    // entries for the same keys.
    super.setDefaultAttributeMap(attrs);
    attrs.put("username", SAM_ACCOUNT_NAME);
    attrs.put("altusername", DEFAULT_ALT_USERNAME_ATTR);
  }

  @Override
  public boolean useDummySSL() { return this.useDummySSL; }

}
