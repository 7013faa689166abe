package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.config.ConfigurationStore.SetResult;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.BooleanItem;
import com.dalrevel.xmlconfig.EncryptedItem;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.SecretItem;
import com.dalrevel.xmlconfig.Section;
import com.dalrevel.xmlconfig.StringItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a parameter group from the XML config database. The parameter group consists
 * of a set of strings, longs and booleans and a set of choices.
 *  
 */
public class ConfigurationGroup extends ConfigBase
{
	/**
	 * Shared by every instance; the debug entry and exit calls in this class go through it.
	 */
	private static final PINsafeLogger	logger	= PINsafeLogger.getLogger(ConfigurationGroup.class);

	private Group						_group;

	private String						_translationName	= "";

	/**
	 * Only choices fetched through getChoice on this object are held here; containsChoice does not
	 * look in the XML.
	 */
	private Map<String, ConfigurationChoice>			choices;

	private List<ConfigurationListener>				listeners;

	/**
	 * Only lists fetched through getList on this object are held here; containsList does not look
	 * in the XML.
	 */
	private Map<String, ConfigurationList>				lists;

	/**
	 * Only names registered through this object are held here, so getters and setters report them
	 * as absent until registered. Registration order is kept, and copy() replays it in that order.
	 */
	private Map<String, ItemBase> params;

	/**
	 * The Constructor.
	 * 
	 * @param section
	 *            pointer to the configuration section
	 * @param name
	 *            name of the group
	 */
	public ConfigurationGroup(Section section, String name)
	{
		super();

		logger.debugEntering(section, name);

		// The search and the add run under one section monitor, so callers that lock the same
		// monitor see a single group per name.
		synchronized(section.monitor())
		{
			for (Group group : section.getGroupList())
			{
				// The first group matching either way is taken, so a case-only match earlier in
				// the list wins over an exact match later.
				if (group.getName().equals(name))
				{
					// Normal case - exact match
					_group = group;
					break;
				}
				else if (group.getName().equalsIgnoreCase(name))
				{
					// Edge case - configured with different case
					_group = group;
					// The stored group is renamed to the requested case so later exact-case
					// lookups find it. The rename is only in memory until something else saves the
					// parameters file.
					_group.setName(name);
					break;
				}
			}

			if (_group == null)
			{
				// A new group is not saved here either; the next registration or setter that saves
				// will write it.
				_group = section.addNewGroup();
				_group.setName(name);
			}
		}

		lists = new Hashtable<String, ConfigurationList>();

		choices = new Hashtable<String, ConfigurationChoice>();

		params = new LinkedHashMap<String, ItemBase>();

		listeners = Collections.synchronizedList(new ArrayList<ConfigurationListener>());

		logger.debugLeaving();

	}

	/**
	 * A listener already in the list is not added a second time.
	 */
	public void addListener(ConfigurationListener listener)
	{
		logger.debugEntering(listener);

		if (!listeners.contains(listener))
			listeners.add(listener);

		logger.debugLeaving();
	}

	public boolean containsChoice(String name)
	{
		logger.debugEntering(name);
		boolean ret = choices.containsKey(name);
		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Checks to see if a given list exists in the group.
	 * 
	 * @param name
	 *            name of the list
	 *            
	 * @return true if there is a match, false if not
	 */
	public boolean containsList(String name)
	{
		logger.debugEntering(name);
		boolean ret = lists.containsKey(name);
		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Copies a generated group definition from another group.
	 * 
	 * @param group
	 *            The group to copy
	 */
	public void copy(ConfigurationGroup group)
	{
		for (@SuppressWarnings("rawtypes")
				Map.Entry entry : group.params.entrySet())
		{
			String key = (String) entry.getKey();
			ItemBase item = (ItemBase) entry.getValue();

			if (item instanceof StringItem)
			{
				String value = ((StringItem) item).getValue();
				// An empty string counts as unset, so the source default is used, then "" if there
				// is none.
				if (value == null || value.equals(""))
				{
					value = ((StringItem) item).getDefault();
					if (value == null)
					{
						value = "";
					}
				}
				registerString(key, value);
			}
			else if (item instanceof LongItem)
			{
				LongItem _i = (LongItem) item;
				// For example, a stored 30 over a default of 10 registers 30 as the default here.
				long value = _i.isSetValue() ? _i.getValue() : _i.getDefault();

				// The range is copied only when a max is set; a min on its own is dropped and the
				// copy is unbounded.
				if (_i.isSetMax())
					registerLong(key, value, _i.isSetMin() ? _i.getMin() : Long.MIN_VALUE, _i.getMax());
				else
					registerLong(key, value);
			}
			else if (item instanceof SecretItem)
			{
				registerSecret(key);
			}
			else if (item instanceof BooleanItem)
			{
				BooleanItem _i = (BooleanItem) item;
				boolean value = _i.isSetValue() ? _i.getValue() : _i.getDefault(); 
				registerBoolean(key, value);
			}
			else if (item instanceof EncryptedItem)
			{
				registerEncrypted(key);
			}
		}

		for (@SuppressWarnings("rawtypes")
				Map.Entry entry : group.choices.entrySet())
		{
			// Only the option lists of choices the source has already fetched are copied.
			getChoice((String) entry.getKey()).registerOptions(
					((ConfigurationChoice) entry.getValue()).getOptionList(),
					false);
		}

		// This saves the parameters file. Labels are then looked up under the source group's name.
		setGenerated(true);
		setTranslationName(group.getName());
	}

	/**
	 * Gets the value of a boolean parameter.
	 * 
	 * @param name
	 *            name of the parameter
	 *            
	 * @return null if the parameter does not exist
	 * 			otherwise the Boolean value of the parameter
	 */
	public Boolean getBoolean(String name)
	{
		logger.debugEntering(name);

		Boolean ret = null;
		if (params.containsKey(name))
		{
			BooleanItem item = (BooleanItem) params.get(name);
			synchronized(item.monitor())
			{
				if (item.isSetValue())
					ret = new Boolean(item.getValue());
				else
					ret = new Boolean(item.getDefault());
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Gets a choice from the group.
	 * 
	 * @param name
	 *            name of the choice
	 *            
	 * @return the matching ConfigurationChoice
	 */
	public synchronized ConfigurationChoice getChoice(String name)
	{
		logger.debugEntering(name);

		ConfigurationChoice ret;
		if (choices.containsKey(name))
			ret = choices.get(name);
		else
		{
			ret = new ConfigurationGroupChoice(_group, name);
			choices.put(name, ret);
		}
		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Gets an encrypted value from the group.
	 * 
	 * @param name
	 *            name of the encrypted value
	 *            
	 * @return null if the value does not exist
	 * 			otherwise the value
	 */
	public String getEncrypted(String name)
	{
		logger.debugEntering(name);

		String ret = null;
		if (params.containsKey(name))
		{
			EncryptedItem item = (EncryptedItem) params.get(name);
			synchronized (item)
			{
				if (item.isSetValue())
					ret = dec(item.getValue());
				else
					ret = "";
			}
		}

		logger.debugLeaving("xxxx");
		return ret;
	}

	/**
	 * Gets the stored text of an encrypted value from the group, without decrypting it.
	 * 
	 * @param name
	 *            name of the encrypted value
	 *            
	 * @return null if the parameter does not exist
	 * 			otherwise the stored encrypted text
	 */
	public String getEncryptedText(String name)
	{
		logger.debugEntering(name);

		String ret = null;
		if (params.containsKey(name))
		{
			EncryptedItem item = (EncryptedItem) params.get(name);
			synchronized (item)
			{
				if (item.isSetValue())
					ret = item.getValue();
				else
					ret = "";
			}
		}

		logger.debugLeaving("xxxx");
		return ret;
	}

	/**
	 * Gets a list from the group.
	 * 
	 * @param name
	 *            name of the list
	 *            
	 * @return the matching ConfigurationList
	 */
	public synchronized ConfigurationList getList(String name)
	{
		logger.debugEntering(name);
		ConfigurationList ret;
		if (lists.containsKey(name))
			ret = lists.get(name);
		else
		{
			ret = new ConfigurationList(_group, name);
			lists.put(name, ret);
		}
		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Returns the live synchronized list; iterating it needs a lock on the list itself.
	 */
	public List<ConfigurationListener> getListeners()
	{
		logger.debugEntering();
		logger.debugLeaving(listeners);
		return listeners;
	}

	/**
	 * Gets the value of a long parameter.
	 * 
	 * @param name
	 *            name of the parameter
	 *            
	 * @return null if the parameter does not exist
	 * 			otherwise the value of the parameter as a Long
	 */
	public Long getLong(String name)
	{
		logger.debugEntering(name);

		Long ret = null;
		if (params.containsKey(name))
		{
			LongItem item = (LongItem) params.get(name);
			synchronized(item.monitor())
			{
				if (item.isSetValue())
					ret = new Long(item.getValue());
				else
					ret = new Long(item.getDefault());
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Gets the name of the configuration group.
	 * 
	 * @return the name of the group
	 */
	public String getName()
	{
		logger.debugEntering();
		String ret;
		synchronized(_group.monitor())
		{
			ret = _group.getName();
		}
		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Gets the value of a secret parameter.
	 * 
	 * @param name
	 *            name of the parameter
	 *            
	 * @return null if the parameter does not exist
	 * 			otherwise the value of the parameter
	 */
	public String getSecret(String name)
	{
		logger.debugEntering(name);

		String ret = null;
		if (params.containsKey(name))
		{
			SecretItem item = (SecretItem) params.get(name);
			synchronized (item)
			{
				if (item.isSetValue())
					ret = item.getValue();
				else
					ret = "";
			}
		}

		logger.debugLeaving("xxxx");
		return ret;
	}

	/**
	 * Gets the value of a string parameter.
	 * 
	 * @param name
	 *            name of the parameter
	 *            
	 * @return null if the parameter does not exist
	 * 			otherwise the value of the parameter as a String
	 */
	public String getString(String name)
	{
		logger.debugEntering(name);

		String ret = null;
		if (params.containsKey(name))
		{
			StringItem item = (StringItem) params.get(name);
			synchronized (item)
			{
				if (item.isSetValue())
					ret = item.getValue();
				else 
					ret = item.getDefault();
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Returns the translation name for the localised configuration if there is one.
	 * If there is no localised names, an empty string is returned and the config item actual
	 * name should be used instead.
	 * 
	 * @return the name of this item in a translation file.
	 */
	public String getTranslationName()
	{
		logger.debugEntering();
		String ret = _translationName;
		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Gets the trimmed value of a string parameter and trims leading and trailing whitespace.
	 * 
	 * @param name
	 *            name of the parameter
	 *            
	 * @return null if the parameter does not exist
	 * 			otherwise a String representing the parameter value
	 */
	public String getTrimmedString(String name)
	{
		String ret = null;
		String tmp = getString(name);
		if (tmp != null)
		{
			ret = tmp.trim();
		}
		return ret;
	}

	public boolean isGenerated()
	{
		logger.debugEntering();
		boolean ret;
		synchronized(_group.monitor())
		{
			ret = _group.getGenerated();
		}
		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers a boolean parameter with the group.
	 * 
	 * @param name
	 *            name of the parameter
	 * @param defaultValue
	 *            default value of the parameter.
	 *            
	 * @return true if the parameter is successfully registered
	 */
	public boolean registerBoolean(String name, boolean defaultValue)
	{
		boolean ret = false;
		logger.debugEntering(name, new Boolean(defaultValue));

		if (!params.containsKey(name))
		{
			BooleanItem item = null;
			boolean write = false;

			synchronized(_group.monitor())
			{
				item = (BooleanItem) ConfigurationStore.getItem(_group
						.getBooleanList(), name);

				if (item == null)
				{
					item = _group.addNewBoolean();
					item.setName(name);
					item.setDefault(defaultValue);
					write = true;
				}
				else if (item.getDefault() != defaultValue)
				{
					item.setDefault(defaultValue);
					write = true;
				}
				ret = true;
			}

			// The save happens after the group monitor is released.
			if (write)
				ConfigurationStore.saveParametersFile();

			params.put(name, item);
		}

		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers an encrypted value with the group. 
	 * 
	 * @param name
	 *            name of the encrypted value
	 *            
	 * @return true if the value is successfully registered
	 */
	public boolean registerEncrypted(String name)
	{
		boolean ret = false;
		logger.debugEntering(name);

		if (!params.containsKey(name))
		{
			EncryptedItem item = null;
			boolean write = false;

			synchronized(_group.monitor())
			{
				for (EncryptedItem enc : _group.getEncryptedList())
				{
					if (enc.getName().equals(name))
					{
						item = enc;
						break;
					}
				}

				if (item == null)
				{
					item = _group.addNewEncrypted();
					item.setName(name);
					write = true;
				}

				ret = true;
			}

			if (write)
				ConfigurationStore.saveParametersFile();

			params.put(name, item);
		}

		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers a long parameter with the group. 
	 * 
	 * @param name
	 *            name of the parameter
	 * @param defaultValue
	 *            default value of the parameter
	 *            
	 * @return true if the parameter is successfully created
	 */
	public boolean registerLong(String name, long defaultValue)
	{
		logger.debugEntering(name, new Long(defaultValue));
		// The full long range is used, so no stored value can be dropped as out of range.
		boolean ret = registerLong(name, defaultValue, Long.MIN_VALUE, Long.MAX_VALUE);
		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers a long parameter with the group. 
	 * 
	 * @param name
	 *            name of the parameter
	 * @param defaultValue
	 *            default value of the parameter
	 * @param min
	 *            minimum value permitted for the long
	 * @param max
	 *            maximum value permitted for the long
	 * 
	 * @return true if the parameter is successfully registered
	 */
	public boolean registerLong(String name, long defaultValue, long min, long max)
	{
		boolean ret = false;
		logger.debugEntering(name, new Long(defaultValue), new Long(min), new Long(max));

		if (!params.containsKey(name))
		{
			boolean validationUpdated = false;
			LongItem item = null;
			
			synchronized(_group.monitor())
			{
				item = (LongItem) ConfigurationStore.getItem(_group.getLongList(), name);
	
				if (item == null)
				{
					item = _group.addNewLong();
					item.setName(name);
					item.setDefault(defaultValue);
					validationUpdated = true;
				}
				else if (item.getDefault() != defaultValue)
				{
					item.setDefault(defaultValue);
					validationUpdated = true;
				}
	    	
	    		// A non-short-circuit | so the validation update always runs, even when a change
	    		// is already pending.
	    		validationUpdated = validationUpdated | ConfigurationStore.updateLongValidation(item, min, max);
			
				Long value = item.getValue();
			
				// A stored value outside the range is removed and the default then applies. For
				// example, with min 1 and max 10 a stored 50 is unset. The default itself is not
				// checked.
				if (item.isSetValue() && (value < min || value > max))
				{
					logger.warn("LOG_NON_VALID_LONG_VALUE_REMOVED", name, String.valueOf(value));
					item.unsetValue();
					validationUpdated = true;
				}
			
				ret = true;
			}

			if (validationUpdated)
				ConfigurationStore.saveParametersFile();

			params.put(name, item);
		}

		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers a secret in the group. 
	 * 
	 * @param name
	 *            name of the secret
	 *            
	 * @return true if the secret is successfully registered
	 */
	public boolean registerSecret(String name)
	{
		boolean ret = false;
		logger.debugEntering(name);

		if (!params.containsKey(name))
		{
			SecretItem item = null;
			boolean write = false;

			synchronized(_group.monitor())
			{
				for (SecretItem secret : _group.getSecretList())
				{
					if (secret.getName().equals(name))
					{
						item = secret;
						break;
					}
				}

				if (item == null)
				{
					item = _group.addNewSecret();
					item.setName(name);
					write = true;
				}

				ret = true;
			}

			if (write)
				ConfigurationStore.saveParametersFile();

			params.put(name, item);
		}

		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers a string in the group. 
	 * 
	 * @param name
	 *            name of the string
	 * @param defaultValue
	 *            the default value of the string
	 *            
	 * @return true if string is successfully registered
	 */
	public boolean registerString(String name, String defaultValue)
	{
		boolean ret = false;
		logger.debugEntering(name, defaultValue);
		ret = registerString(name, defaultValue, null);
		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Registers a string in the group. 
	 * 
	 * @param name
	 *            name of the string
	 * @param defaultValue
	 *            the default value of the string
	 * @param regexp
	 * 			  a regular expression pattern which the value must match in order to be
	 * 			  set successfully
	 *            
	 * @return true if string is successfully registered
	 */
	public boolean registerString(String name, String defaultValue, String regexp)
	{
		boolean ret = false;
		logger.debugEntering(name, defaultValue);

		if (!params.containsKey(name))
		{
			boolean validationUpdated = false;
			StringItem item = null;

			synchronized(_group.monitor())
			{
				item = (StringItem) ConfigurationStore
				.getItem(_group.getStringList(), name);

				if (item == null)
				{
					item = _group.addNewString();
					item.setName(name);
					item.setDefault(defaultValue);
					validationUpdated = true;
				}
				else
				{
					if (item.getDefault() == null ? defaultValue != null : !item.getDefault().equals(defaultValue))
					{
						item.setDefault(defaultValue);
						validationUpdated = true;
					}
				}
	    	
    			// A non-short-circuit | so the regexp update always runs.
    			validationUpdated = validationUpdated | ConfigurationStore.updateStringValidation(item, regexp);
				if (item.isSetValue())
				{
					// String.matches must match the whole value. For example, with "[0-9]+" a
					// stored "12a" is removed and the default applies.
					if (regexp != null && !item.getValue().matches(regexp))
					{
						logger.warn("LOG_NON_VALID_STRING_VALUE_REMOVED", name, item.getValue());
						item.unsetValue();
						validationUpdated = true;
					}
				}
			
				ret = true;
			}

			if (validationUpdated)
				ConfigurationStore.saveParametersFile();

			params.put(name, item);
		}

		logger.debugLeaving(new Boolean(ret));
		return ret;
	}

	/**
	 * Gives NOT_FOUND for an unregistered name. Every successful set saves the file.
	 */
	public SetResult setBoolean(final String name, final boolean value)
	{
		SetResult ret = SetResult.NOT_FOUND;
		logger.debugEntering(name, new Boolean(value));

		if (params.containsKey(name))
		{
			BooleanItem item = (BooleanItem) params.get(name);
			synchronized(item.monitor())
			{
				item.setValue(value);
			}
			ConfigurationStore.saveParametersFile();
			ret = SetResult.SUCCEEDED;
		}

		logger.debugLeaving(ret);
		return ret;
	}

	public SetResult setEncrypted(final String name, final String value)
	{
		SetResult ret = SetResult.NOT_FOUND;
		logger.debugEntering(name, "xxxx");

		if (params.containsKey(name))
		{
			EncryptedItem item = (EncryptedItem) params.get(name);
			synchronized (item)
			{
				// Only the output of enc() is stored; getEncrypted reverses it with dec().
				item.setValue(enc(value));
				ret = SetResult.SUCCEEDED;
			}
			if (ret == SetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Saves the parameters file on every call, even when the flag is unchanged.
	 */
	public void setGenerated(boolean isGenerated)
	{
		logger.debugEntering(new Boolean(isGenerated));
		synchronized(_group.monitor())
		{
			_group.setGenerated(isGenerated);
		}
		ConfigurationStore.saveParametersFile();
		logger.debugLeaving();
	}

	public void setHidden(boolean isHidden)
	{
		logger.debugEntering(new Boolean(isHidden));
		synchronized(_group.monitor())
		{
			_group.setHidden(isHidden);
		}
		ConfigurationStore.saveParametersFile();
		logger.debugLeaving();
	}

	/**
	 * Only the bounds actually set on the item are checked. With min 1 and no max, Long.MAX_VALUE
	 * is accepted. On failure the stored value stays and nothing is saved.
	 */
	public SetResult setLong(final String name, final long value)
	{
		SetResult ret = SetResult.NOT_FOUND;
		logger.debugEntering(name, new Long(value));

		if (params.containsKey(name))
		{
			LongItem item = (LongItem) params.get(name);
			synchronized(item.monitor())
			{
				boolean minSet = item.isSetMin();
				long min = minSet ? item.getMin() : Long.MIN_VALUE;
				
				boolean maxSet = item.isSetMax();
				long max = maxSet ? item.getMax() : Long.MAX_VALUE;
				
				if ((minSet && value < min) || (maxSet && value > max))
					ret = SetResult.VALIDATION_FAILED;
				else
				{
					item.setValue(value);
					ret = SetResult.SUCCEEDED;
				}
			}
			
			if (ret == SetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	public SetResult setSecret(final String name, final String value)
	{
		SetResult ret = SetResult.NOT_FOUND;
		logger.debugEntering(name, "xxxx");

		if (params.containsKey(name))
		{
			SecretItem item = (SecretItem) params.get(name);
			synchronized (item)
			{
				item.setValue(value);
				ret = SetResult.SUCCEEDED;
			}
			if (ret == SetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	public SetResult setString(final String name, final String value)
	{
		SetResult ret = SetResult.NOT_FOUND;
		logger.debugEntering(name, value);

		if (params.containsKey(name))
		{
			StringItem item = (StringItem) params.get(name);
			synchronized (item)
			{
				// The value must match the whole regexp. Items without a regexp accept anything.
				if (item.isSetRegexp() && !value.matches(item.getRegexp()))
				{
					ret = SetResult.VALIDATION_FAILED;
				}
				else
				{
					item.setValue(value);
					ret = SetResult.SUCCEEDED;
				}
			}
			if (ret == SetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(ret);
		return ret;
	}

	/**
	 * Held in memory only; it is neither saved nor read from the XML.
	 */
	public void setTranslationName(String translationName)
	{
		logger.debugEntering(translationName);
		_translationName = translationName;
		logger.debugLeaving();
	}

}
