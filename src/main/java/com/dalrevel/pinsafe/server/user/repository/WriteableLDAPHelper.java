/*
 * Holds the settings a writable LDAP repository needs to create users and groups: the attribute
 * names for first name, surname, expiry date and group name, the user and group containers, and
 * how initial passwords are handled. registerConfiguration declares these settings with their
 * defaults on a configuration group, configure reads the current values back into fields, and the
 * protected getters hand them to the repository. Until configure runs, every string field is null
 * and the initial-password option is None.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.WriteableLDAPRepository;

class WriteableLDAPHelper
{
   private static final String DEFAULT_FIRST_NAME_ATTRIBUTE = "givenName";
   private static final String DEFAULT_SURNAME_ATTRIBUTE = "sn";
   private static final String DEFAULT_GROUP_NAME_ATTRIBUTE = "name";
   private static final String DEFAULT_EXPIRY_DATE_ATTRIBUTE = "accountExpires";

   private WriteableLDAPRepository repository;
   private String firstNameAttr;
   private String surnameAttr;
   private String expiryDateAttr;
   private String userContainer;
   private String groupNameAttr;
   private String groupContainer;
   private AbstractWriteableLDAPBase.InitialPasswordOptions initPasswordOption = AbstractWriteableLDAPBase.InitialPasswordOptions.None;

   public WriteableLDAPHelper(WriteableLDAPRepository repos)
   {
      repository = repos;
   }

   public void configure(ConfigurationGroup configGroup)
   {
      firstNameAttr = configGroup
            .getString("firstNameAttr");
      surnameAttr = configGroup.getString("surnameAttr");
      expiryDateAttr = configGroup
            .getString("expiryDateAttr");
      groupNameAttr = configGroup
            .getString("groupNameAttr");
      groupContainer = configGroup
            .getString("groupContainer");
      userContainer = configGroup
            .getString("userContainer");
      // A missing or empty choice falls back to None.
      String initPwOpt = configGroup.getChoice(
            "initpassword").getValue();
      if (initPwOpt == null || "".equals(initPwOpt))
         initPasswordOption = AbstractWriteableLDAPBase.InitialPasswordOptions.None;
      else
      {
         try
         {
            // valueOf needs the exact constant name, so "None" matches but "none" or any unknown
            // text throws. The catch below maps that to None instead of failing the whole
            // configuration.
            initPasswordOption = AbstractWriteableLDAPBase.InitialPasswordOptions.valueOf(initPwOpt);
         }
         catch (IllegalArgumentException e)
         {
            initPasswordOption = AbstractWriteableLDAPBase.InitialPasswordOptions.None;
         }
      }
   }

   protected String getExpiryDateAttr()
   {
      return expiryDateAttr;
   }

   protected String getFirstNameAttr()
   {
      return firstNameAttr;
   }

   protected String getGroupContainer()
   {
      return groupContainer;
   }

   protected String getGroupNameAttr()
   {
      return groupNameAttr;
   }

   protected AbstractWriteableLDAPBase.InitialPasswordOptions getInitPasswordOption()
   {
      return initPasswordOption;
   }

   protected WriteableLDAPRepository getRepository()
   {
      return repository;
   }

   protected String getSurnameAttr()
   {
      return surnameAttr;
   }

   protected String getUserContainer()
   {
      return userContainer;
   }

   public void registerConfiguration(ConfigurationGroup configGroup)
   {
      configGroup.registerString("firstNameAttr",
            DEFAULT_FIRST_NAME_ATTRIBUTE);
      configGroup.registerString("surnameAttr",
            DEFAULT_SURNAME_ATTRIBUTE);
      configGroup.registerString("groupNameAttr",
            DEFAULT_GROUP_NAME_ATTRIBUTE);
      // Unlike the attribute names above, the two containers have an empty default and are
      // registered as browseable strings.
      configGroup.registerBrowseableString(
            "userContainer", "");
      configGroup.registerBrowseableString(
            "groupContainer", "");
      configGroup.registerString("expiryDateAttr",
            DEFAULT_EXPIRY_DATE_ATTRIBUTE);
      ConfigurationChoice initPwdChoice = configGroup.getChoice("initpassword");
      // The array is sized to the number of enum constants and filled in declaration order. Each
      // constant's text becomes one option of the "initpassword" choice that configure later
      // reads.
      String[] initPwdOptions = new String[AbstractWriteableLDAPBase.InitialPasswordOptions.values().length];
      int idx = 0;
      for (AbstractWriteableLDAPBase.InitialPasswordOptions opt : AbstractWriteableLDAPBase.InitialPasswordOptions.values())
         initPwdOptions[idx++] = opt.toString();
      initPwdChoice.registerOptions(initPwdOptions);
   }

   /**
    * A value set here lasts only until configure runs again and overwrites it from the
    * configuration.
    */
   public void setInitPasswordOption(AbstractWriteableLDAPBase.InitialPasswordOptions initPasswordOption)
   {
      this.initPasswordOption = initPasswordOption;
   }

}
