package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * A helper class for the AD implementation of the Repository interface. The
 * intention is that methods which need to be accessed from outside the
 * Repository class remain in the interface, and the ADRepository class
 * itself retains only methods required to satisfy the interface, calling
 * helper methods to do the real work. This means that the helper can provide
 * methods tailored to other AD repository implementations the while providing
 * an easy way to override default behavior in those cases where it does
 * not fit the specific AD instance. Methods which are intended to be
 * overridden should be declared protected.
 */
class ADHelper extends AbstractLDAPHelper
{
  private static int MAX_ATTRIBUTE_VALUES = 1000;

  private static final String N_ATTRIBUTES_PER_BATCH = "attributesperbatch";

  private int maxAttributeValues;

  public int getMaxAttributeValues()
  {
    return maxAttributeValues;
  }

  public void setMaxAttributeValues(int maxAttributeValues)
  {
    this.maxAttributeValues = maxAttributeValues;
  }

  /**
   * Create a new ADHelper instance for the given repository
   */
  public ADHelper(ADRepositoryInterface repos)
  {
    super(repos);
    setMaxAttributeValues(MAX_ATTRIBUTE_VALUES);
  }

  @Override
  public void configure(ConfigurationGroup configGroup)
  {
    getBaseRepository().setDomainQualifier(configGroup
        .getString("domainQualifier"));
    getBaseRepository().setQualifierFormat(configGroup.getChoice(
        "reposQualOptions").getValue());
  }

  private ADRepositoryInterface getADRepository()
  {
    return (ADRepositoryInterface) getRepository();
  }

  /**
   * Get a specific attribute for the user with the given username.
   * 
   * @param  userctx  A {@link DirContext} object
   * @param  username The username of the user to return the attribute for
   * @param  attrName The attribute whose values are to be returned
   * @param  start The index of the first value to fetch
   * @param  end The index of the last value to fetch
   * @return List of String values for the given attribute - empty if the
   * attribute is not present
   * @throws RepositoryException If the user cannot be found or the
   * attribute cannot be read
   */
  public List<String> getAttribute(DirContext userctx, String username,
      String attrName, int start, int end)
          throws RepositoryException
  {
    List<String> tempValues = new LinkedList<String>();


    try {        
        Name name = new LdapName(username);

        // The repository class may append a context that is overkill with ADAM as
        // our context is already properly set up onto the directory. If
        // the name starts with the back end service root names, remove them.
        Name baseDN = getADRepository().getBaseDN();
        if (baseDN != null && name.startsWith(baseDN)) {
          name = name.getSuffix(baseDN.size());
        }
        
        // Get value range for this attribute.
        int rangeStart = start;
        int rangeEnd = Math.min(end, ((start + maxAttributeValues) - 1));
        do {
          // Assemble an attribute name based on the ranged value options.
          // eg: "member;range=0-999"
          
          StringBuilder attrRange = new StringBuilder(attrName);
          attrRange.append(";range=");
          attrRange.append(rangeStart);
          attrRange.append("-");
          attrRange.append(rangeEnd); //End of batched set.

          String[] attrNames = { attrRange.toString() };
          Attributes attrs = userctx.getAttributes(name, attrNames);

          NamingEnumeration<? extends Attribute> ae = attrs.getAll();

          try {
            if (ae.hasMoreElements()) {
              Attribute attr = ae.nextElement();

              // Get all attribute values out of the attribute
              NamingEnumeration<?> e = attr.getAll();
              while (e.hasMoreElements()) {
                tempValues.add((String) e.nextElement());
              }

              // If the ID of the attribute ends with an asterisk(*) then this
              // was the last range bucket and all values have been fetched.
              // Otherwise there are (potentially) more range buckets to fetch.
              if (attr.getID().endsWith("*")) {
                break;
              } else {
                //Prepare here for the possibility of another loop.
                rangeStart = (rangeEnd +1);
                rangeEnd = Math.min(end, ((rangeStart + maxAttributeValues) - 1));
              }
            } else {
              break;
            }
          } finally {
            ae.close();
          }
        } while (rangeStart <= end);
      } catch (NameNotFoundException x) {
        getLogger().warn("LOG_REPOSITORY_USER_NOT_FOUND", username);
        throw new RepositoryException(x);
      } catch (NamingException x) {
        getLogger().externalError("LOG_REPOSITORY_ATTRIBUTE_EXCEPTION", x, username, attrName);
        throw new RepositoryException(x);
      }
    
    return tempValues;
  }  
  
  public Set<String> getGroupMembersInternal(DirContext groupCtx, String groupname)
                              throws NamingException, IOException, RepositoryException {  
    
    ADRepositoryInterface repos = getADRepository();
    
    Map<String, Set<String>> membersCache = repos.getMembersCache();

    // Allow for nested groups. This recursive structure has the consequence
    // that if a group has already been processed in this synchronization,
    // there is no need to process it again as the first check in this
    // method will return the members list that was retrieved for that group
    // earlier.
    
    if (membersCache.containsKey(groupname))
    {
      return membersCache.get(groupname);
    }    
    membersCache.put(groupname, new HashSet<String>());
    
    String attributeName = repos.getMemberAttributeName();
    
    Name baseDN = repos.getBaseDN();
    
    Name name = new LdapName(groupname);
    
    // The repository class may append a context that is overkill with ADAM as
    // our context is already properly set up onto the directory. If
    // the name starts with the back end service root names, remove them.
    if (baseDN != null && name.startsWith(baseDN)) {
      name = name.getSuffix(baseDN.size());
    }
    
    Set<String> tempMembers = new HashSet<String>();

    List<String> members = getAttribute(groupCtx, groupname, attributeName, 0, Integer.MAX_VALUE);

    for (String member : members)
    {
      boolean memberIsGroup = false;
      try {
        memberIsGroup = repos.isGroup(groupCtx, member);
      } catch (NamingException e) {
        getLogger().error("LOG_REPOSITORY_GROUPMEMBER_CHECK_EXCEPTION", e, member, groupname);
        continue;
      }

      if (memberIsGroup)
      {
        // Retrieve the membership of the group recursively.
        tempMembers.addAll(getGroupMembersInternal(groupCtx, member));
      }
      else 
      {
        tempMembers.add(member);
      }
    }
    
    membersCache.put(groupname, tempMembers);
    return tempMembers;
  }  

  @Override
  public boolean checkPassword(String username, String password)
  {
    if (password.length() < 2)
      return false;
    
    DirContext context = null;
    
    try {
      context = getRepository().getLdapContext(username, password, false);
      return true;
    }
    catch (NamingException x) {
      String message = x.getMessage().toLowerCase();
      
      if (message.contains("ldap: error code 49 ")) {
        if (message.contains("data 525,")) {
          getLogger().error("LDAP_ERROR_525", username);
        }
        else if (message.contains("data 52e,")) {
          getLogger().error("LDAP_ERROR_52e", username);
        }
        else if (message.contains("data 530,")) {
          getLogger().error("LDAP_ERROR_530", username);
        }
        else if (message.contains("data 531,")) {
          getLogger().error("LDAP_ERROR_531", username);
        }
        else if (message.contains("data 532,")) {
          getLogger().error("LDAP_ERROR_532", username);
          return authenticationOKIfPasswordExpiredOrResetIsAllowed();
        }
        else if (message.contains("data 533,")) {
          getLogger().error("LDAP_ERROR_533", username);
        }
        else if (message.contains("data 701,")) {
          getLogger().error("LDAP_ERROR_701", username);
        }
        else if (message.contains("data 773,")) {
          getLogger().info("LDAP_ERROR_773", username);
          return authenticationOKIfPasswordExpiredOrResetIsAllowed();
        }
        else if (message.contains("data 775,")) {
          getLogger().error("LDAP_ERROR_775", username);
        }
      }
      
    }
    finally {
      if (context != null) {
        try {
          context.close();
        }
        catch (NamingException x) {
          getLogger().warn("FAILED_CLOSING_USER_CONTEXT", x);
        }
      }
    }
    
    getLogger().warn("FAILED_TO_GET_LDAP_CONTEXT", username);
    return false;
  }  

  public boolean authenticationOKIfPasswordExpiredOrResetIsAllowed()
  {
    if (getADRepository().isAllowExpiredOrToResetPassword()) {
      getLogger().info("AD_PASSWORD_EXPIRED_OR_TO_RESET_ALLOWED");
      return true;
    }
    
    return false;
  }

  public List<LdapEntry> getImmediateMembers(String group, int start,
      int count) throws RepositoryException
  {
    List<LdapEntry> userEntries = new LinkedList<LdapEntry>();
    DirContext groupctx = null;
    
    ADRepositoryInterface repos = getADRepository();
    
    try {
      groupctx = repos.getLdapContext();
      
      String usernameAttr = repos.getUserAttribute();
      
      List<String> members = getAttribute(groupctx, group, repos
          .getMemberAttributeName(), start, start + count);
      
      for (String member : members) {
        userEntries.add(repos.getEntry(groupctx, member, usernameAttr));
      }
    }
    catch (NamingException e) {
      throw new RepositoryException(e);
    }
    finally {
      repos.closeContext(groupctx);
    }

    Collections.sort(userEntries);
    return userEntries;
  }
  
  public LdapContext getLdapContext(String user, String pass, boolean usePooling) throws NamingException {
    LdapContext context = null;
    String ldapPort = getADRepository().getLdapPort();
    String jndiURL = "ldap://" + getADRepository().getLdapServer() + ":" + ldapPort + "/";

    Hashtable<String, String> env = new Hashtable<String, String>();

    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, jndiURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put("com.sun.jndi.ldap.connect.pool", usePooling ? "true" : "false");

    if (getRepository().isPortSecure()) {
      env.put(Context.SECURITY_PROTOCOL, "ssl");

      if (getADRepository().useDummySSL()) {
        env.put("java.naming.ldap.factory.socket", "com.dalrevel.utility.ssl.SelfSignedSSLSocketFactory");
      }
    }

    env.put(Context.SECURITY_PRINCIPAL, user);
    env.put(Context.SECURITY_CREDENTIALS, pass);
    env.put(Context.REFERRAL, "follow");
    context = new InitialLdapContext(env, null);

    return context;
  }  

  @Override
  public void registerConfiguration(ConfigurationGroup configGroup)
  {
    configGroup.registerString("server", "");
    configGroup.registerString("administrator", "");
    configGroup.registerEncrypted("password");
    getADRepository().registerPortSettings(configGroup);
    getBaseRepository().registerSyncSchedule(configGroup);
    configGroup.registerString("userattribute",
        getADRepository().getDefaultUsernameAttribute());
    getBaseRepository().registerAttributes(configGroup);
    configGroup.registerBoolean("ignorenamechange", true);
    configGroup.registerBoolean("markdeleted", true);
    configGroup.registerBoolean("browseable", true, true);
    getBaseRepository().registerPhoneOptions(configGroup);
    getBaseRepository().registerDomainConfiguration(configGroup);
    configGroup.registerBoolean("adallowexpiredortoresetpassword", false);
    configGroup.registerLong(N_ATTRIBUTES_PER_BATCH, MAX_ATTRIBUTE_VALUES);
  }
}
