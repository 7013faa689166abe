package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * Generic implementation methods and instance variables for repository interfaces
 * to be used by all repository types as necessary
 *
 *
 */
public abstract class AbstractRepositoryBase implements ReadOnlyRepository
{
	/** The name of the repository attribute to hold the user's PINpad PIN */

	private String pinAttribute = null;

	/** The name of the repository attribute to hold the user's password */

	private String pwdAttribute = null;

	/** The string used to match the user's username value */

	private String userAttribute = null;

	/** The type of value for matching usernames */

	private String syncValue = null;

	/** Additional string used to qualify domain/repository usernames */

	private String domainQualifier = "";

	/** Where to add the domain qualifier */

	private RepositoryManager.DomainQualifierFormat qualifierFormat = RepositoryManager.DomainQualifierFormat.None;

	/** True when we need to process phone numbers */

	private boolean parsePhoneNumber = false;

	/** The dialling code to add to phone numbers */

	private String defaultCountryCode = "";

	/** The prefix on telephone numbers which is removed before the dialling code is added */

	private String prefixToRemove = "";

	/** True when users are to be marked as deleted. */

	private boolean markAsDeleted;

	/** The configuration group */

	private ConfigurationGroup group;

	/** The choice of repository domain qualifier options */

	private ConfigurationChoice choice;

	/** Repository name. */

	private String reposName;

	/** Repository id. */

	private int reposID;

	/** Whether to import disabled users. */

	private boolean importDisabledUsers;

	/** Whether to import disabled accounts as disabled users. */

	private boolean importDisabledState;


	/**
	 * Adds the domain/repository qualifier value to the username supplied,
	 *  returning a domain/repository qualified username.
	 *
	 * @param username  The username to be qualified
	 *
	 * @return The username qualified by the domain/repository qualifier
	 */

	public String addQualifier(String username)
	{
		// With qualifier "@corp", Prefix gives "@corpbob" for "bob" and Suffix gives "bob@corp".
		// Any format other than Prefix or Suffix returns the name unchanged.
		switch(qualifierFormat)
		{
			case Prefix:

				return domainQualifier.concat(username);

			case Suffix:

				return username.concat(domainQualifier);

			case None:

				return username;

			default:

				return username;
		}
	}


	/**
	 * Configure the repository settings from the config group supplied.
	 *
	 * @param configGroup The configuration group
	 */

	public void configure(ConfigurationGroup configGroup)
	{
		// A boolean key that is missing reads as null and becomes false here, whatever default was
		// registered for it.
		Boolean bMarkAsDeleted = configGroup.getBoolean("markdeleted");
		setMarkAsDeleted(bMarkAsDeleted == null ? false : bMarkAsDeleted.booleanValue());
		// These string settings may come back null. getRequiredUserAttributes and
		// reformatPhoneNumber both test for null before using them.
		setPinAttribute(configGroup.getString("pinattribute"));
		setPwdAttribute(configGroup.getString("pwdattribute"));

		Boolean bImportDisabled = configGroup.getBoolean("importdisabled");
		setImportDisabledState(bImportDisabled == null ? false : bImportDisabled.booleanValue());

		bImportDisabled = configGroup.getBoolean("importdisabledusers");
		setImportDisabledUsers(bImportDisabled == null ? false : bImportDisabled.booleanValue());

		Boolean bParse = configGroup.getBoolean("parsephone");
		setParsePhoneNumber(bParse == null ? false : bParse.booleanValue());
		// Keys read here must match the names registered in registerAttributes and
		// registerPhoneOptions.
		setPrefixToRemove(configGroup.getString("treposreplacefirst"));
		setDefaultCountryCode(configGroup.getString("treposreplacewith"));
	}


	/**
	 * Gets the value(s) corresponding to the user attribute supplied.
	 * This method just wraps getAttributes().
	 *
	 * @param username    The user to lookup
	 * @param attributeName The attribute to retrieve
	 *
	 * @return The array of values corresponding to the attribute name
	 *         supplied.
	 *
	 * @exception RepositoryException
	 */

	public String[] getAttribute(String username, String attributeName)
			throws RepositoryException
	{
		Map<String,String[]> attrs = getAttributes(username,new String[] { attributeName } );
		String[] values;

		// A null map or an absent key gives an empty array rather than null.
		if(attrs != null && attrs.containsKey(attributeName))
		{
			values = attrs.get(attributeName);
		}
		else
		{
			values = new String[0];
		}

		return values;
	}


	/**
	 * Gets the value(s) corresponding to the user attribute and value supplied.
	 * This method just wraps getAttributes().
	 *
	 * @param idAttrName  The ID attribute to search for.
	 * @param idAttrValue The identity attribute value to match.
	 * @param attributeName   The attribute to retrieve.
	 *
	 * @return The array of values corresponding to the attribute name
	 *         supplied.
	 *
	 * @exception RepositoryException
	 */

	public String[] getAttribute(String idAttrName, String idAttrValue, String attributeName)
			throws RepositoryException
	{
		Map<String,String[]> attrs = getAttributes(idAttrName,idAttrValue,new String[] { attributeName } );
		String[] values;

		// A null or empty attribute name falls through to the next branch instead of matching a
		// key.
		if(attrs != null && attributeName != null && attrs.containsKey(attributeName))
		{
			values = attrs.get(attributeName);
		}
		else if((attributeName == null ||"".equals(attributeName)) && attrs != null && attrs.values() != null && attrs.values().size() > 0) {
			// With no attribute name given, the first value in the map's iteration order is
			// returned. Which value that is depends on the map the implementation builds.
			values = attrs.values().iterator().next();
		} else {
			values = new String[0];
		}

		return values;
	}


	/**
	 * @return Returns the configuration group.
	 */

	protected ConfigurationGroup getConfigGroup()
	{
		return group;
	}


	/**
	 * Returns a map of attributes to be requested for new users which need to be inserted
	 * @return Attribute map.
	 */

	public Map<String,String> getDefaultAttributes()
	{
		// TreeMap keeps the attribute names sorted.
		Map<String,String> attrs = new TreeMap<String,String>();
		String[] attrNames = RepositoryManager.DEFAULT_USER_ATTRS;
		// This is called first so that a subclass's own mappings take precedence. The loop below
		// only fills in default names the subclass left out, mapping each to itself. The base
		// version already puts every default name, with an empty value.
		setDefaultAttributeMap(attrs);

		for(int idx = 0; idx < attrNames.length ; idx++)
		{
			String attrName = attrNames[idx];

			if(!attrs.containsKey(attrName))
			{
				attrs.put(attrName,attrName);
			}
		}

		return attrs;
	}


	/**
	 * @return Returns the defaultCountryCode.
	 */

	public String getDefaultCountryCode()
	{
		return defaultCountryCode;
	}


	/**
	 * @return Default initial password attribute.
	 */

	protected abstract String getDefaultInitialPasswordAttribute();


	/**
	 * @return Default initial PIN attribute name.
	 */

	protected abstract String getDefaultInitialPinAttribute();


	/**
	 * @return Returns the domainQualifier.
	 */

	public String getDomainQualifier()
	{
		return domainQualifier;
	}


	/**
	 * @return Repository id.
	 */

	public int getID()
	{
		return reposID;
	}


	/**
	 * @return Repository name.
	 */

	public String getName()
	{
		return reposName;
	}


	/**
	 * @return Returns the pinAttribute.
	 */

	public String getPinAttribute()
	{
		return pinAttribute;
	}


	/**
	 * @return Phone number prefix to remove.
	 */

	public String getPrefixToRemove()
	{
		return prefixToRemove;
	}


	/**
	 * @return Returns the pwdAttribute.
	 */

	public String getPwdAttribute()
	{
		return pwdAttribute;
	}


	/**
	 * @return List of mandatory user attributes as a list of strings.
	 */

	public List<String> getRequiredUserAttributes(String serverName)
	{
		List<String> attrList = new LinkedList<String>();
		// The username attribute always comes first in the list. Entries are not de-duplicated.
		attrList.add(getUserAttribute());

		Map<String,String> transportAttributes = RepositoryManager.getInstance().getUserAttributesForServer(serverName);

		if(transportAttributes != null)
		{
			for(String attr : transportAttributes.values())
			{
				if (attr != null && !"".equals(attr))
					attrList.add(attr);
			}
		}

		String pinAttr = getPinAttribute();

		// An attribute name that starts with "#" is left out of the requested list. The same rule
		// applies to the password attribute below.
		if(pinAttr != null && !"".equals(pinAttr) && !pinAttr.startsWith("#"))
		{
			attrList.add(pinAttr);
		}

		String pwdAttr = getPwdAttribute();

		if(pwdAttr != null && !"".equals(pwdAttr) && !pwdAttr.startsWith("#"))
		{
			attrList.add(pwdAttr);
		}

		return attrList;
	}


	/**
	 * @return the syncValue
	 */

	public String getSyncValue()
	{
		return syncValue;
	}


	/**
	 * @return Returns the userAttribute.
	 */

	public String getUserAttribute()
	{
		return userAttribute;
	}


	/**
	 * @return Configured state flag.
	 */

	public boolean isConfigured()
	{
		// The base class always reports itself as not configured.
		return false;
	}


	/**
	 * @return Whether to import disabled state.
	 */

	public boolean isImportDisabledState()
	{
		return importDisabledState;
	}


	/**
	 * @return Whether to import disabled users.
	 */

	public boolean isImportDisabledUsers()
	{
		return importDisabledUsers;
	}


	/**
	 * @return Whether users in this repository are mark deleted.
	 */

	public boolean isMarkAsDeleted()
	{
		return markAsDeleted;
	}


	/**
	 * @return the parsePhoneNumber
	 */

	public boolean isParsePhoneNumber()
	{
		return parsePhoneNumber;
	}


	/**
	 * @return Validity of group name pattern.
	 */

	public boolean isValidGroupName(String name)
	{
		return true;
	}


	/**
	 * Constructs a pretty phone number for output and display or
	 * non-repository storage
	 *
	 * @param originalPhoneNumber Repository phone number
	 * @return Reformatted phone number
	 */

	public String reformatPhoneNumber(String originalPhoneNumber)
	{
		// Null input, or input with no digits at all, gives "" rather than null.
		if(originalPhoneNumber == null)
		{
			return "";
		}

		StringBuilder phoneNumberBuilder = new StringBuilder();
		char[] phoneNumberChars = originalPhoneNumber.toCharArray();

		// Only digits are kept, so spaces, dashes and any leading "+" are dropped: "+99 (0)12-34"
		// becomes "9901234".
		for (char c : phoneNumberChars)
		{
			if (Character.isDigit(c))
			{
				phoneNumberBuilder.append(c);
			}
		}

		String phoneNumber = phoneNumberBuilder.toString();

		if(phoneNumber.length() == 0)
		{
			return "";
		}

		if(!isParsePhoneNumber())
		{
			return phoneNumber;
		}

		boolean addPrefix = false;

		String prefix = getPrefixToRemove();

		// Worked example with prefix "0" and country code "99": "012345" becomes "12345" and then
		// "9912345". When a prefix is configured and the number does not start with it, no country
		// code is added. With no prefix configured, the code is added unless the number already
		// starts with it.
		if(prefix != null && !"".equals(prefix) && phoneNumber.startsWith(prefix)) {
			phoneNumber = phoneNumber.substring(prefix.length());
			addPrefix = true;
		} else if(prefix == null || "".equals(prefix)) {
			addPrefix = true;
		}

		prefix = getDefaultCountryCode();

		if(prefix != null && !"".equals(prefix) && addPrefix && !phoneNumber.startsWith(prefix))
		{
			phoneNumber = prefix + phoneNumber;
		}

		return phoneNumber;
	}


	/**
	 * Tell the repository to register any attributes it needs.  Registration
	 * may not occur immediately and no access should be made to configuration
	 * values during this call.
	 *
	 * @param configGroup The configuration group used by the repository.
	 */

	void registerAttributes(ConfigurationGroup configGroup)
	{
		// "markdeleted" is registered as true here, but configure treats a missing value as false.
		configGroup.registerBoolean("markdeleted",true);
		configGroup.registerString("pinattribute",getDefaultInitialPinAttribute());
		configGroup.registerString("pwdattribute",getDefaultInitialPasswordAttribute());
		configGroup.registerBoolean("importdisabledusers",false);
		configGroup.registerBoolean("importdisabled",false);
	}


	/**
	 * Does nothing in the base implementation.
	 */

	public void registerConfiguration()
	{
	}


	/**
	 * Register the configuration settings required by the repository.
	 *
	 * @param section The section of the configuration used by the repository.
	 * @param groupName The name to use for the configuration group.
	 */

	public void registerConfiguration(ConfigurationSection section, String groupName)
	{
		// The group name doubles as the repository name. The id is looked up from
		// RepositoryManager under that same name. getConfigGroup returns null until this has run.
		reposName = groupName;
		RepositoryManager repMgr = RepositoryManager.getInstance();
		reposID = repMgr.getServerId(groupName);
		group = section.registerGroup(groupName);
	}


	/**
	 * Does nothing in the base implementation.
	 */

	public void registerConfiguration(String groupName)
	{
	}


	/**
	 * Register the configuration settings required for domain qualified
	 * usernames.
	 *
	 * @param configGroup The configuration group.
	 */

	void registerDomainConfiguration(ConfigurationGroup configGroup)
	{
		// These options come from RepositoryManager. The chosen value is applied through
		// setQualifierFormat; configure does not read it.
		choice = configGroup.getChoice("reposQualOptions");
		choice.registerOptions(RepositoryManager.getInstance().getRepositoryQualifierOptions());
		configGroup.registerString("domainQualifier","");
	}


	/**
	 * Register the phone options.
	 *
	 * @param configGroup The configuration group
	 */

	void registerPhoneOptions(ConfigurationGroup configGroup)
	{
		configGroup.registerBoolean("parsephone",false);
		configGroup.registerString("treposreplacefirst","");
		configGroup.registerString("treposreplacewith","");
	}

	/**
	 * Register the scheduled user syncronising settings on the configuration
	 * group supplied.
	 *
	 * @param configGroup The configuration group
	 */

	void registerSyncSchedule(ConfigurationGroup configGroup)
	{
		configGroup.registerSchedule("usersync", "");
	}

	/**
	 * Removes any repository domain/repository qualifier value from the username supplied,
	 *  returning an unqualified username.
	 *
	 * @param username The username to be de-qualified
	 *
	 * @return The username with the domain/repository qualifier value removed
	 */

	public String removeQualifier(String username)
	{
		// A null username, or a null or empty qualifier, is returned unchanged.
		if(username == null || domainQualifier == null || "".equals(domainQualifier))
		{
			return username;
		}

		switch(qualifierFormat)
		{
			case Prefix:

				// With prefix "DOM\", "DOM\bob" becomes "bob".
				if(username.startsWith(domainQualifier))
				{
					return username.substring(domainQualifier.length());
				}

				return username;

			case Suffix:

				if(username.endsWith(domainQualifier))
				{
					// With suffix "@corp", "bob@corp" becomes "bob".
					return username.substring(0,username.length() - domainQualifier.length());
				}

			case None:

				return username;

			default:

				return username;
		}
	}


	/**
	 * Sets the default user attributes
	 * @param defAttrs Map of attribute name -> requested attribute name.
	 */

	protected void setDefaultAttributeMap(Map<String,String> defAttrs)
	{
		for(String attrName : RepositoryManager.DEFAULT_USER_ATTRS)
		{
			defAttrs.put(attrName,"");
		}
	}


	/**
	 * @param defaultCountryCode The defaultCountryCode to set.
	 */

	protected void setDefaultCountryCode(String defaultCountryCode)
	{
		this.defaultCountryCode = defaultCountryCode;
	}


	/**
	 * @param domainQualifier The domain/repository qualifier to be used for this repository
	 */

	public void setDomainQualifier(String domainQualifier)
	{
		this.domainQualifier = domainQualifier;
	}


	/**
	 * @param importDisabledState the importDisabledState to set.
	 */

	protected void setImportDisabledState(boolean importDisabledState)
	{
		this.importDisabledState = importDisabledState;
	}


	/**
	 * @param importDisabledUsers The importDisabledUsers to set.
	 */

	protected void setImportDisabledUsers(boolean importDisabledUsers)
	{
		this.importDisabledUsers = importDisabledUsers;
	}


	/**
	 * @param value Whether to mark users stores in this repository as deleted.
	 */

	protected void setMarkAsDeleted(boolean value)
	{
		markAsDeleted = value;
	}


	/**
	 * @param parsePhoneNumber the parsePhoneNumber to set
	 */

	protected void setParsePhoneNumber(boolean parsePhoneNumber)
	{
		this.parsePhoneNumber = parsePhoneNumber;
	}


	/**
	 * @param value The pinAttribute to set.
	 */

	protected void setPinAttribute(String value)
	{
		pinAttribute = value;
	}


	/**
	 * @param prefixToRemove the prefixToRemove to set
	 */

	protected void setPrefixToRemove(String prefixToRemove)
	{
		this.prefixToRemove = prefixToRemove;
	}


	/**
	 * @param value The pwdAttribute to set.
	 */

	protected void setPwdAttribute(String value)
	{
		pwdAttribute = value;
	}


	/**
	 * @param format The format to set.
	 */

	public void setQualifierFormat(String format)
	{
		// The format must match an enum constant name exactly, case included. Null or unknown text
		// falls back to None, so names are then left unqualified.
		if(format == null) {
			this.qualifierFormat = RepositoryManager.DomainQualifierFormat.None;
		} else {
			try {
				this.qualifierFormat = Enum.valueOf(RepositoryManager.DomainQualifierFormat.class,format);
			} catch(IllegalArgumentException iae) {
				this.qualifierFormat = RepositoryManager.DomainQualifierFormat.None;
			}
		}
	}


	/**
	 * @param syncValue the syncValue to set
	 */

	public void setSyncValue(String syncValue)
	{
		this.syncValue = syncValue;
	}


	/**
	 * @param value The userAttribute to set.
	 */

	protected void setUserAttribute(String value)
	{
		userAttribute = value;
	}


	/**
	 * Convert a group definition to an invariant form so that means of
	 * specifying groups from the outside can me matched. The default
	 * implementation uses lower case.
	 * @param groupDef Group definition to convert.
	 * @return Canonical form of the group definition.
	 */

	public String getInvariantGroupDefinition(String groupDef)
	{
		// Null passes through as null.
		return groupDef == null ? null : groupDef.toLowerCase();
	}
}
