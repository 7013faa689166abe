/*
 * Represents one user entry in a writable LDAP repository, either loaded from the directory or
 * built in memory for a user that does not exist there yet. Attribute, password and disabled-state
 * changes are recorded on the wrapped LdapEntry, and group membership is kept in a separate sorted
 * set. Only moveUser acts on the directory directly, renaming the entry through a context taken
 * from the repository. isNew tells which constructor built the object.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

public class WriteableLDAPUser implements WriteableRepositoryUser
{

   private static final PINsafeLogger logger = PINsafeLogger
         .getLogger(RWLDAPRepository.class);
   /**
    * The repository this user is a member of.
    */
   private final WriteableLDAPRepository repos;

   private LdapEntry user;
   private final boolean newUser;

   private Set<String> groups = new TreeSet<String>();

   public WriteableLDAPUser(WriteableLDAPRepository repos, LdapEntry user,
         final String[] attrsToRead) throws RepositoryException
   {
      newUser = false;
      this.repos = repos;
      this.user = user;

      // Extra attributes are fetched by DN only when some are requested. Otherwise the entry keeps
      // just what it already holds.
      if (attrsToRead != null && attrsToRead.length > 0)
      {
         Map<String, String[]> attributes = repos.getAttributes(user.getFqdn(),
               attrsToRead);
         user.addAll(attributes);
         // The condition groups as a null username OR (an empty username AND the user attribute
         // was returned). A null username always enters, so the null check on the looked-up values
         // below is still needed.
         if (user.getUsername() == null
               || "".equals(user.getUsername())
               && attributes.containsKey(repos.getUserAttribute()))
         {
            // Only the first value of the username attribute is used.
            String[] usernameAttrs = attributes.get(repos.getUserAttribute());
            if (usernameAttrs != null && usernameAttrs.length > 0)
               user.setUsername(usernameAttrs[0]);
         }
      }

      // Membership is looked up by the entry's DN and replaces the initial empty set.
      groups = repos.getGroups(user.getFqdn());
   }

   public WriteableLDAPUser(WriteableLDAPRepository repos, String username,
         String container)
   {
      this(repos, username, username, container);
   }

   public WriteableLDAPUser(WriteableLDAPRepository repos, String username,
         String userid, String container)
   {
      newUser = true;
      this.repos = repos;
      try
      {
         // LdapName.add puts the new RDN at the leftmost position. For example, container
         // "OU=Users,DC=example,DC=com" with userid "bob" gives
         // "CN=bob,OU=Users,DC=example,DC=com".
         LdapName ldapName = (LdapName) new LdapName(container).add("CN="
               + userid);
         user = LdapEntry.getLdapEntry(ldapName.toString(),
               repos.getUserClassNames(), username);
         user.setAttribute(repos.getUserAttribute(),
               new String[]
               {
                  username
               });
      }
      catch (InvalidNameException e)
      {
         // A container that cannot be parsed as a DN does not throw. An error entry is stored
         // instead, and groups stays empty.
         user = LdapEntry.getErrorEntry(userid, e);
      }
   }

   @Override
   public String[] getAttribute(String attributeName)
   {
      return user.getAttribute(attributeName);
   }

   public Attributes getAttributes()
   {
      Attributes attrs = new BasicAttributes();
      // Copies every attribute, with all its values, into a new JNDI BasicAttributes set. Later
      // changes to the user do not alter the returned set.
      for (String name : user.getAttributeNames())
      {
         Attribute attr = new BasicAttribute(name);
         for (String value : user.getAttribute(name))
            attr.add(value);
         attrs.put(attr);
      }
      return attrs;
   }

   public String getContainer()
   {
      String userDN = user.getFqdn();
      if (userDN == null || "".equals(userDN))
         return "";
      try
      {
         LdapName ldapUserName = new LdapName(userDN);
         // getPrefix(size - 1) drops the leftmost RDN, so "CN=bob,OU=Users,DC=example,DC=com"
         // yields "OU=Users,DC=example,DC=com". An empty or unparsable DN yields "".
         return ldapUserName.getPrefix(ldapUserName.size() - 1).toString();
      }
      catch (InvalidNameException e)
      {
         return "";
      }
   }

   @Override
   public Set<String> getGroups()
   {
      return groups;
   }

   @Override
   public String getUserId()
   {
      return user.getFqdn();
   }

   @Override
   public String getUsername()
   {
      return user.getUsername();
   }

   @Override
   public Boolean isDirty()
   {
      // Dirty state is not tracked, so null is returned, matching setDirty doing nothing.
      return null;
   }

   @Override
   public Boolean isDisabled()
   {
      String disabledAttribute = repos.getDisabledAttribute();
      if (disabledAttribute == null || "".equals(disabledAttribute))
         return null;
      String[] disabled = user.getAttribute(disabledAttribute);
      if (disabled == null || disabled.length == 0)
         return null;
      try
      {
         // Boolean.valueOf accepts "true" in any case, so the "TRUE" written by setDisabled reads
         // back as true and any other text as false. When no disabled attribute is configured or
         // it has no value, the result is null.
         return Boolean.valueOf(disabled[0]);
      }
      catch (IllegalArgumentException e)
      {
         return null;
      }
   }

   @Override
   public boolean isNew()
   {
      return newUser;
   }

   @Override
   public boolean moveUser(final String newPath) throws RepositoryException
   {
      LdapEntry newContainer = LdapEntry.getLdapEntry(newPath);
      if (newContainer.isError())
      {
         logger.error("LDAP_INVALID_NEW_PATH", newPath);
         return false;
      }
      LdapEntry userContainer = LdapEntry.getLdapEntry(repos.getUserContainer());
      // The target must lie below the repository's user container. Otherwise nothing is renamed
      // and false is returned.
      if (!newContainer.isChildOf(userContainer))
      {
         logger.error("LDAP_INVALID_USER_CONTAINER", newPath);
         return false;
      }
      LdapContext ldapContext = null;
      try
      {
         Name userName = user.getName();
         // The user's leftmost RDN is appended to the target, so moving "CN=bob,OU=Old,DC=example"
         // to "OU=New,DC=example" gives "CN=bob,OU=New,DC=example".
         Name newName = newContainer.getName().add(
               userName.get(userName.size() - 1).toString());
         ldapContext = repos.getLdapContext();
         ldapContext.rename(user.getName(), newName);
      }
      catch (NamingException e)
      {
         logger.error("LDAP_MOVE_USER_ERROR", this.getUsername(), newPath, e);
         return false;
      }
      finally
      {
         // The context is handed back to the repository whether the rename succeeded or failed.
         repos.closeContext(ldapContext);
      }
      return true;
   }

   @Override
   public boolean setAttribute(String attributeName, String[] attributeValue)
   {
      user.setAttribute(attributeName, attributeValue);
      // Always reports success.
      return true;
   }

   @Override
   public void setDirty(boolean value) throws RepositoryException
   {
      // Nothing to do.
   }

   @Override
   public void setDisabled(boolean value) throws RepositoryException
   {
      String disabledAttribute = repos.getDisabledAttribute();
      if (disabledAttribute != null && !"".equals(disabledAttribute))
      {
         // The value is written in upper case, as "TRUE" or "FALSE", and only when the repository
         // names a disabled attribute.
         user.setAttribute(disabledAttribute,
               new String[]
               {
                  Boolean.toString(value).toUpperCase()
               });
      }
   }

   @Override
   public boolean setGroups(Set<String> groups)
   {
      // Copies into the existing set rather than keeping the caller's set, so later changes to the
      // argument don't alter this user's groups.
      this.groups.clear();
      this.groups.addAll(groups);
      return true;
   }

   @Override
   public void setPassword(String password) throws RepositoryException
   {
      String pwdAttr = repos.getPwdAttribute();
      // The password is stored as given, and only when the repository names a password attribute.
      // Otherwise the call has no effect.
      if (pwdAttr != null && !"".equals(pwdAttr))
      {
         user.setAttribute(pwdAttr,
               new String[]
               {
                  password
               });
      }
   }

}
