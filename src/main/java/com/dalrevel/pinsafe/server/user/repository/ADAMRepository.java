/*
 * Adapts a directory in ADAM (LDS) mode to the writeable LDAP repository framework, keeping only
 * the ADAM-specific attribute names, naming rules and settings here. Password checks, ranged
 * attribute reads, nested group expansion and LDAP connection setup are passed to an ADHelper,
 * while group container handling goes through the inherited helper2. configure must run before the
 * port, SSL flags and expired-password flag hold values, since they are set only there. The
 * registerConfiguration overloads register the defaults that configure later reads.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Provides access to ADAM (LDS) - as an LDAP repository 
 *  
 */
public class ADAMRepository extends AbstractWriteableLDAPBase implements
    WriteableLDAPRepository, ADRepositoryInterface
{
  /**
   * The attribute that stores the flag indicating if a user account is locked
   * or not.
   */
  public static final String DISABLED_ATTRIBUTE = "msDS-UserAccountDisabled";

  /**
   * The attribute that stores the user password clear text
   */
  public static final String PASSWORD_ATTRIBUTE = "userPassword"; 

  /**
   * Written by setPasswordRequired with the inverse of the required flag.
   */
  private static final String PASSWORD_OPTIONAL_ATTRIBUTE 
                                              = "msDS-UserPasswordNotRequired";

  private static final String USER_ID_ATTRIBUTE = "uid";

  private static final String CONTAINER_CLASS = "container";

  /**
   * Options offered for the sslOptions choice; configure reads the chosen one back to set useSsl
   * and useDummySSL.
   */
  private static final String[] SSL_OPTIONS = {"OFF", "ON", "DUMMY"};

  private final ADHelper helper;

  private String  ldapPort;

  private boolean useDummySSL;

  private boolean useSsl;

  private boolean allowExpiredOrToResetPassword;

  /**
   * Create a new ADAM repository instance.
   */
  public ADAMRepository()
  {
    super(ADAMRepository.class);
    // Both helpers are given this instance so they can call back for settings such as the port,
    // SSL mode and member attribute names.
    helper = new ADHelper(this);
    helper2 = new WriteableLDAPHelper(this);
  }

  @Override
  public WriteableRepositoryUser addUser(String username, String userid,
      String container)
  {
    return new ADAMRepositoryUser(this, username, userid, container);
  }

  @Override
  public boolean checkPassword(String user, String password)
  {
    return helper.checkPassword(user, password);
  }  

  @Override 
  public void configure(ConfigurationGroup configGroup)
  {
    super.configure(configGroup);      
    // super.configure always runs, but the ADAM-specific settings are read only when the group
    // passed in is this repository's own group (reference equality).
    if (configGroup == getConfigGroup()) {  
      helper.configure(configGroup);
      // The stored long is narrowed to int before becoming a string, so 389L becomes "389".
      ldapPort = String.valueOf(configGroup.getLong("port").intValue());  
      //only one choice
      ConfigurationChoice sslChoice = configGroup.getChoice("sslOptions");  
      String sslOption = sslChoice.getValue();
      // Any value other than "OFF" turns SSL on; "DUMMY" additionally sets useDummySSL, which
      // makes ADHelper plug in its own socket factory.
      useSsl = !sslOption.equals("OFF");
      useDummySSL = sslOption.equals("DUMMY"); 

      allowExpiredOrToResetPassword = configGroup.getBoolean("adallowexpiredortoresetpassword");

      helper2.configure(configGroup);      
      // Must follow helper2.configure, since the group container comes from the helper's freshly
      // read settings.
      setGroupContainer(helper2.getGroupContainer());
    }
  }

  @Override
  public boolean isAllowExpiredOrToResetPassword() {
    return allowExpiredOrToResetPassword;
  }

  @Override
  public List<String> getAttribute(DirContext context, String fqdn,
      String attrName, int start, int end) throws RepositoryException {
    return helper.getAttribute(context, fqdn, attrName, start, end);
  }
  
  @Override
  public Map<String, String[]> getAttributes(String username,
      String[] attrNames) throws RepositoryException
  {
    Map<String, String[]> attrs = super.getAttributes(username, attrNames);
    
    // The expiry date is stored as a string of epoch milliseconds and is returned as dd-MM-yyyy,
    // formatted in the JVM default time zone.
    if (attrs.containsKey(getExpiryDateAttribute())) {
      String[] values = attrs.get(getExpiryDateAttribute());
      // Only a single-valued expiry is rewritten; missing or multi-valued entries pass through
      // unchanged.
      if (values != null && values.length == 1) {
        String sDateLong = values[0];
        
        // If Expiry date is blank, leave it unchanged
        if (sDateLong == null || "".equals(sDateLong)) {
          return attrs;
        }        
        
        try {
          Long lDate = Long.valueOf(sDateLong);
       
          Date date = new Date(lDate);
          DateFormat format = new SimpleDateFormat("dd-MM-yyyy");
          attrs.put(getExpiryDateAttribute(), new String[] {format.format(date)});
        } catch (NumberFormatException e) {
          // A non-numeric expiry is dropped from the result rather than returned raw.
          attrs.remove(getExpiryDateAttribute());
        }
      }          
    }
    
    return attrs;    
  }

  @Override
  protected String getContainerClass()
  {
    return CONTAINER_CLASS;
  }

  @Override
  protected LdapName getContainerDetails(String newContainer, String parent,
      Attributes attrs) throws NamingException
  {
    attrs.put("name", newContainer);
    // LdapName.add appends the new RDN as the most specific part, so parent "OU=A,DC=x" and
    // container "Sales" give "CN=Sales,OU=A,DC=x".
    return (LdapName) new LdapName(parent).add("CN=" + newContainer);
  }

  @Override
  public String getDefaultUsernameAttribute()
  {
    return USER_ID_ATTRIBUTE;
  }

  @Override
  public String getDisabledAttribute()
  {
    return null;
  }
  
  /**
   * Get an {@link ADAMRepositoryUser} instance representing the user
   * identified by the given fqdn
   *
   * @param userid The user's id - unique key into repository
   * @return ADAMUser instance representing this user
   * @throws RepositoryException If the user id is not found
   */
  @Override
  protected WriteableLDAPUser getExistingUser(String userid)
                                                   throws RepositoryException
  {
    return new ADAMRepositoryUser(this, LdapEntry.getLdapEntry(userid), getAttributesToRead());
  }

  /**
   * Get an {@link ADAMRepositoryUser} instance representing the user
   * with the given username in the given repository location
   *
   * @param reposId The repository id used to locate the user entry
   * @param username The name of the user
   * @return ADAMUser instance representing this user
   * @throws RepositoryException If the user entry cannot be read
   */
  @Override
  protected WriteableLDAPUser getExistingUser(String reposId,
      String username) throws RepositoryException
  {
    return new ADAMRepositoryUser(this, LdapEntry.getLdapEntry(reposId,
        username), getAttributesToRead());
  }

  @Override
  public String getGroupClassName()
  {
    return "group";
  }

  @Override
  public String getGroupFQDN(String groupid, String container) {

    try {
      // An unparseable group name yields null, so callers must cope with a null FQDN.
      return getGroupLdapName(groupid, container).toString();
    }
    catch (InvalidNameException e) {
      return null;
    }
  }

  @Override
  public Set<String> getGroupMembersInternal(DirContext groupCtx, String groupname)
                              throws NamingException, IOException, RepositoryException
  {  
    return helper.getGroupMembersInternal(groupCtx, groupname);
  }  

  @Override
  public LdapContext getLdapContext(String user, String pass, boolean usePooling) throws NamingException {
    return helper.getLdapContext(user, pass, usePooling);
  }

  @Override
  public String getLdapPort() {
    return ldapPort;
  }

  @Override
  public String getMemberAttributeName()
  {
    return "member";
  }  
  
  @Override 
  public String getMemberGroupAttributeName()
  {
    return "member";
  }

  @Override
  public String getMemberOfAttributeName()
  {
    return "memberOf";
  }

  @Override
  public String getPwdAttribute()
  {
    return PASSWORD_ATTRIBUTE;
  }
  
  @Override
  protected String getSearchContext() throws RepositoryException {
    // Reads defaultNamingContext from the root entry (empty name) and falls back to an empty
    // string when the value is absent.
    String[] tmp = getAttribute("", "defaultNamingContext");
    if (tmp != null && tmp.length > 0)
      return tmp[0];

    return "";
  }
  
  @Override
  public String getUserClassName() {
    return "user";
  }
  
  @Override
  public String[] getUserClassNames() {
    try {
      // Lists the values of the class list for "user"; on any naming or repository failure the
      // result falls back to just "user".
      Attribute userClasses = getClassList(getUserClassName());
      
      NamingEnumeration<?> values = userClasses.getAll();
      String[] classes = new String[userClasses.size()];
      int idx = 0;
      // Stops at whichever ends first, the array sized from the attribute or the enumeration, so
      // the array is never overrun.
      while (idx < classes.length && values.hasMore())
        classes[idx++] = values.next().toString();
      
      values.close();
      return classes;
    } catch (NamingException x) {
      return new String[]{ getUserClassName() };
    } catch (RepositoryException x) {
      return new String[]{ getUserClassName() };
    }
  }

  @Override 
  public String getUserFQDN(String userid, String container) {
    // Built by plain concatenation, so "jsmith" in "OU=Users,DC=x" becomes
    // "CN=jsmith,OU=Users,DC=x".
    return "CN=" + userid
        + "," + container;
  }

  @Override
  public boolean isConfigured()
  {
    // Beyond the base checks, both the user and group containers must be non-empty and parse as
    // LDAP names.
    if (!super.isConfigured())
      return false;
    
    String userContainer = getUserContainer();
    if (userContainer == null || "".equals(userContainer))
      return false;

    String groupContainer = getGroupContainer();
    if (groupContainer == null || "".equals(groupContainer))
      return false;
    
    try {
      // Each LdapName is built only to prove the string parses; a NamingException reports the
      // repository as not configured.
      new LdapName(getUserContainer());
      new LdapName(groupContainer);
      return true;
    }
    catch (NamingException e) {
      return false;
    }
  }

  @Override
  public boolean isPortSecure()
  {
    return useSsl;
  }

  @Override
  public void registerConfiguration()
  {
  }

  @Override
  public void registerConfiguration(ConfigurationSection section,
      String groupName)
  {
    // The base class creates the config group first; both helpers then register their settings
    // into that same group.
    super.registerConfiguration(section, groupName);
    ConfigurationGroup configGroup = getConfigGroup();
    helper.registerConfiguration(configGroup);
    helper2.registerConfiguration(configGroup);    
  }

  @Override
  public void registerConfiguration(String groupName)
  {
    // Registers this repository under the shared "repository" configuration section.
    registerConfiguration(ConfigurationStore
        .getSection("repository"), groupName);
    helper2.registerConfiguration(getConfigGroup());    
  }

  @Override
  public void registerPortSettings(ConfigurationGroup configGroup)
  {
    // Defaults to the plain LDAP port 389; the sslOptions choice receives the OFF, ON and DUMMY
    // options.
    configGroup.registerLong("port", 389L);
    ConfigurationChoice sslChoice = configGroup.getChoice("sslOptions");
    sslChoice.registerOptions(SSL_OPTIONS);
  }

  @Override
  protected void setPasswordRequired(List<ModificationItem> mods, boolean required) {
    // The attribute means "not required", so required=true stores false; REPLACE overwrites any
    // existing value.
    Attribute pwPol = new BasicAttribute(PASSWORD_OPTIONAL_ATTRIBUTE, !required);
    mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, pwPol));
  }

  @Override
  public boolean useDummySSL()
  {
    return useDummySSL;
  }
}
