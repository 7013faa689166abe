/*
 * Wraps one named group of an XML configuration section and exposes typed parameters (string,
 * long, boolean, secret, encrypted), plus choices and lists that are created on first request. A
 * parameter must be registered before use. Registering finds or adds its item in the group,
 * refreshes its default and validation, removes a stored value that no longer validates, saves the
 * parameters file when anything changed, and caches the item in params. Every getter and setter
 * then looks the name up in that cache. Changes to the group are made while holding the group's
 * monitor, and saving happens after the monitor is released.
 */
package com.dalrevel.pinsafe.config;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * One instance is bound to one group for its lifetime, and every choice and list it hands out is
 * bound to that same group.
 */
public class ConfigurationGroupImpl extends ConfigBase implements ConfigurationGroup
{
	/*
	 * Static Element(s)
	 */
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationGroupImpl.class);
	/*
	 * Variable Element(s)
	 */
	private Group _group = null;
	/**
	 * Synchronized list kept free of duplicates by addListener and returned as is by getListeners,
	 * so callers share this list rather than a copy.
	 */
	private List<ConfigurationListener> listeners = null;
	/**
	 * Caches of choice wrappers keyed by name, filled on demand by getChoice; being a Hashtable,
	 * it rejects a null name with an exception.
	 */
	private Map<String, ConfigurationChoice> choices = null;
	/**
	 * Caches of list wrappers keyed by name, filled on demand by getList, with the same null-name
	 * rule as choices.
	 */
	private Map<String, ConfigurationList> lists = null;
	/**
	 * Insertion order is kept, so getParams and copy walk parameters in the order they were
	 * registered; only the register methods add entries.
	 */
	private Map<String, ItemBase> params = null;
	/**
	 * Held only in memory and never written to the group; copy sets it to the source group's name.
	 */
	private String _translationName = "";

	/**
	 * Constructor
	 * @param section
	 * @param name
	 */
	public ConfigurationGroupImpl(Section section, String name)
	{
		// The loop stops at the first group whose name matches ignoring case, in section order,
		// and renames that group to the given spelling if it differed. For example, an existing
		// "Radius" asked for as "RADIUS" is reused and renamed "RADIUS". Searching and adding
		// under the section monitor keeps two constructors from both adding the same name.
		logger.debugEntering(section, name);
		
		// Critical Section : Modifying underlying config structure.
		synchronized(section.monitor())
		{
			// Search for existing groups with names identical to the one being added.
			Iterator<Group> iter = section.getGroupList().iterator();
			while (iter.hasNext() == true)
			{
				Group group = iter.next();
				// If case sensitive.
				if (group.getName().equals(name) == true)
				{
					_group = group;
					break;
				}
				// If a group exists with the same name in a different case.
				else if (group.getName().equalsIgnoreCase(name) == true)
				{
					_group = group;
					_group.setName(name);
					break;
				}
			}
			
			if (_group == null)
			{
				// No group matched, so a new one is appended and named; nothing is saved here.
				_group = section.addNewGroup();
				_group.setName(name);
			}
		}
		
		// The caches start empty even for a reused group, so its existing items stay invisible to
		// getters until they are registered again.
		lists = new Hashtable<String, ConfigurationList>();
		choices = new Hashtable<String, ConfigurationChoice>();
		params = new LinkedHashMap<String, ItemBase>();
		listeners = Collections.synchronizedList(new ArrayList<ConfigurationListener>());
		logger.debugLeaving();
	}

	public void addListener(ConfigurationListener listener)
	{
		logger.debugEntering(listener);

		// Listeners are compared with equals, so adding an equal listener a second time has no
		// effect.
		if (listeners.contains(listener) == false)
		{
			listeners.add(listener);
		}
		logger.debugLeaving();
	}


	public boolean containsChoice(String name)
	{
		logger.debugEntering(name);

		boolean result = choices.containsKey(name);

		logger.debugLeaving(result);
		return result;
	}

	public boolean containsList(String name)
	{
		logger.debugEntering(name);

		boolean result = lists.containsKey(name);

		logger.debugLeaving(result);
		return result;
	}

	public void copy(ConfigurationGroup src)
	{
		Entry<String, ItemBase> param = null;
		// Each registered source item is registered here under the same key, with the source's
		// effective value becoming this group's default rather than its value.
		Iterator<Entry<String, ItemBase>> iter = src.getParams().entrySet().iterator();
		while (iter.hasNext() == true)
		{
			param = iter.next();

			String key = param.getKey();

			ItemBase item = param.getValue();
			if (item instanceof StringItem)
			{
				String newVal = ((StringItem)item).getValue();
				// An empty or missing value falls back to the source default, then to "". For
				// example, value "" with default "abc" registers default "abc".
				if ((newVal == null) || (newVal.equals("")))
				{
					newVal = ((StringItem)item).getDefault();
					
					if (newVal == null)	newVal = "";
				}
				
				registerString(key, newVal);
			}
			else if (item instanceof LongItem)
			{
				long newVal;
				LongItem longItem = (LongItem)item;
				// The stored value if set, otherwise the default, becomes the default here.
				if (longItem.isSetValue())
				{
					newVal = ((LongItem)item).getValue();
				}
				else
				{
					newVal = ((LongItem)item).getDefault();
				}
				
				// The range is carried over only when a max is set; a min without a max is
				// dropped. For example, min 1 and max 10 gives registerLong(key, v, 1, 10), while
				// min 1 alone gives the full long range.
				if (longItem.isSetMax())
				{
					registerLong(key, newVal, longItem.isSetMin() ? longItem.getMin() : Long.MIN_VALUE, longItem.getMax());
				}
				else
				{
					registerLong(key, newVal);
				}
			}
			else if (item instanceof SecretItem)
			{
				// Secret and encrypted items are registered by name only, so their values are not
				// copied.
				registerSecret(key);
			}
			else if (item instanceof BooleanItem)
			{
				BooleanItem boolItem = (BooleanItem)item;
				registerBoolean(key, boolItem.isSetValue() ? boolItem.getValue() : boolItem.getDefault());
			}
			else if (item instanceof EncryptedItem)
			{
				registerEncrypted(key);
			}
		}
		
		Entry<String, ConfigurationChoice> choiceEntry = null;
		Iterator<Entry<String, ConfigurationChoice>> iter2 = src.getChoices().entrySet().iterator();
		while (iter2.hasNext() == true)
		{
			choiceEntry = iter2.next();

			// getChoice creates the choice here if it is missing, then takes the source's option
			// list.
			getChoice(choiceEntry.getKey()).registerOptions(choiceEntry.getValue().getOptionList(), false);
		}
		
		// setGenerated saves the parameters file at once.
		setGenerated(true);
		setTranslationName(src.getName());
	}

	public Boolean getBoolean(String name)
	{
		Boolean result = null;

		logger.debugEntering(name);

		if (params.containsKey(name) == true)
		{
			// The cast assumes the name was registered as a boolean; a name registered as another
			// type throws ClassCastException. An unregistered name returns null, and an unset
			// value returns the default.
			BooleanItem item = (BooleanItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item.monitor())
			{
				if (item.isSetValue())
				{
					result = item.getValue();
				}
				else
				{
					result = item.getDefault();
				}
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Synchronized on this, so callers racing on a new name all receive the same wrapper.
	 */
	public synchronized ConfigurationChoice getChoice(String name)
	{
		logger.debugEntering(name);

		ConfigurationChoice result = null;
		if (choices.containsKey(name) == true)
		{
			result = (ConfigurationChoice)choices.get(name);
		}
		else
		{
			result = new ConfigurationGroupChoice(_group, name);
			choices.put(name, result);
		}

		logger.debugLeaving(result);
		return result;
	}

	public Map<String, ConfigurationChoice> getChoices()
	{
		// Returns the live cache, not a copy.
		return choices;
	}

	public String getEncrypted(String name)
	{
		String result = null;

		logger.debugEntering(name);

		if (params.containsKey(name) == true)
		{
			// An unregistered name returns null, and an unset value returns "" rather than a
			// default. The log gets "xxxx" in place of the result, so the value is kept out of the
			// log.
			EncryptedItem item = (EncryptedItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				if (item.isSetValue())
				{
					// The stored text is passed through dec before it is returned.
					result = dec(item.getValue());
				}
				else
				{
					result = "";
				}
			}
		}
		logger.debugLeaving("xxxx");
		return result;
	}
	
	/**
	 * Same lookup as getEncrypted but returns the stored text without passing it through dec.
	 */
	public String getEncryptedText(String name)
	{
		String result = null;

		logger.debugEntering(name);

		if (params.containsKey(name) == true)
		{
			EncryptedItem item = (EncryptedItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				if (item.isSetValue())
				{
					result = item.getValue();
				}
				else
				{
					result = "";
				}
			}
		}
		logger.debugLeaving("xxxx");
		return result;
	}

	public synchronized ConfigurationList getList(String name)
	{
		logger.debugEntering(name);

		ConfigurationList result = null;
		if (lists.containsKey(name) == true)
		{
			// Same find-or-create pattern as getChoice, guarded by the same object lock.
			result = (ConfigurationList)lists.get(name);
		}
		else
		{
			result = new ConfigurationListImpl(_group, name);
			lists.put(name, result);
		}

		logger.debugLeaving(result);
		return result;
	}

	public List<ConfigurationListener> getListeners()
	{
		logger.debugEntering();

		logger.debugLeaving(listeners);
		// Callers iterating this synchronized list must hold its lock themselves, as the
		// Collections.synchronizedList contract requires.
		return listeners;
	}

	public Long getLong(String name)
	{
		Long result = null;
		logger.debugEntering(name);

		if (params.containsKey(name) == true)
		{
			LongItem item = (LongItem)params.get(name);
			synchronized(item.monitor())
			{
				if (item.isSetValue())
				{
					result = item.getValue();
				}
				else
				{
					result = item.getDefault();
				}
			}
		}
		
		logger.debugLeaving(result);
		return result;
	}

	public String getName()
	{
		String result;

		logger.debugEntering();
		// Critical Section : Accessing underlying config structure.
		synchronized(_group.monitor())
		{
			result = _group.getName();
		}
		logger.debugLeaving(result);
		return result;
	}

	public Map<String, ItemBase> getParams()
	{
		// Returns the live map that copy reads from another instance.
		return params;
	}
	
	public String getSecret(String name)
	{
		String result = null;
		logger.debugEntering(name);

		if (params.containsKey(name) == true)
		{
			SecretItem item = (SecretItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				// An unset secret reads as "", and an unregistered name reads as null.
				if (item.isSetValue())
				{
					// Secret values are always plain text.
					result = item.getValue();
				}
				else
				{
					result = "";
				}
			}
		}
		logger.debugLeaving("xxxx");
		return result;
	}
		
	public String getString(String name)
	{
		String result = null;

		logger.debugEntering(name);

		if (params.containsKey(name) == true)
		{
			StringItem item = (StringItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				// Falls back to the default, which may itself be null.
				if (item.isSetValue())
				{
					result = item.getValue();
				}
				else
				{
					result = item.getDefault();
				}
			}
		}
		logger.debugLeaving(result);
		return result;
	}

	public String getTranslationName()
	{
		String result;
		
		logger.debugEntering();
		
		result = _translationName;

		logger.debugLeaving(result);
		return result;
	}
	
	public String getTrimmedString(String name)
	{
		String value = getString(name);
		// Null passes through untouched; for example, "  abc " becomes "abc".
		return ((value != null) ? value.trim() : null);
	}


	public boolean isGenerated()
	{
		boolean result;
		
		logger.debugEntering();
		// Critical Section : Accessing underlying config structure.
		synchronized(_group.monitor())
		{
			// Read from the group rather than from a field, so the flag survives a restart once
			// saved.
			result = _group.getGenerated();
		}
		logger.debugLeaving(result);
		return result;
	}

	public boolean registerBoolean(String name, boolean def)
	{
		boolean result = false;

		logger.debugEntering(name, def);
		// A name already in params returns false and touches nothing. Otherwise the item is found
		// by name or created with the given default, and a differing default is overwritten.
		// isDirty records whether the file must be saved, and the save runs after the monitor is
		// released.
		if (params.containsKey(name) == false)
		{
			boolean isDirty = false;
			BooleanItem param = null;
			
			// Critical Section : Modifying underlying config structure.
			synchronized(_group.monitor())
			{
				param = (BooleanItem)ConfigurationStore.getItem(_group.getBooleanList(), name);
				if (param == null)
				{
					param = _group.addNewBoolean();
					param.setName(name);
					param.setDefault(def);
					isDirty = true;
				}
				else
				{
					if (param.getDefault() != def)
					{
						param.setDefault(def);
						isDirty = true;
					}
				}
				result = true;
			}
			if (isDirty)
			{
				ConfigurationStore.saveParametersFile();
			}
			// Cached even when nothing changed, so later get and set calls can find it.
			params.put(name, param);
		}
		logger.debugLeaving(result);
		return result;
	}

	public boolean registerEncrypted(String name)
	{
		boolean result = false;

		logger.debugEntering(name);
		if (params.containsKey(name) == false)
		{
			boolean isDirty = false;
			EncryptedItem param = null;
			// Critical Section : Modifying underlying config structure.
			synchronized(_group.monitor())
			{
				// Linear search by exact-case name; a newly added item has no value, so
				// getEncrypted returns "" until setEncrypted is called.
				List<EncryptedItem> encrypteds = _group.getEncryptedList();
				Iterator<EncryptedItem> iter = encrypteds.iterator();
				while (iter.hasNext() == true)
				{
					EncryptedItem p = iter.next();
					if (p.getName().equals(name) == true)
					{
						param = p;
						break;
					}
				}

				if (param == null)
				{
					param = _group.addNewEncrypted();
					param.setName(name);
					isDirty = true;
				}

				result = true;
			}

			if (isDirty)
			{
				ConfigurationStore.saveParametersFile();
			}
			params.put(name, param);
		}
		logger.debugLeaving(result);
		return result;
	}

	public boolean registerLong(String name, long def)
	{
		logger.debugEntering(name, def);

		// The full long range rejects no value but still goes through updateLongValidation.
		boolean result = registerLong(name, def, Long.MIN_VALUE, Long.MAX_VALUE);
		
		logger.debugLeaving(result);
		return result;
	}

	public boolean registerLong(String name, long def, long min, long max)
	{
		boolean result = false;

		logger.debugEntering(name, def, min, max);
		
		if (params.containsKey(name) == false)
		{
			boolean isDirty = false;
			LongItem param = null;
			// Critical Section : Modifying underlying config structure.
			synchronized(_group.monitor())
			{
				param = (LongItem)ConfigurationStore.getItem(_group.getLongList(), name);
				if (param == null)
				{
					param = _group.addNewLong();
					param.setName(name);
					param.setDefault(def);
					isDirty = true;
				}
				else
				{
					if (param.getDefault() != def)
					{
						param.setDefault(def);
						isDirty = true;
					}
				}

				// The result is ORed in, so a change made by the validation update alone still
				// triggers a save.
				isDirty |= ConfigurationStore.updateLongValidation(param, min, max);
				
				// Check if the current value is valid according to the newly 
				// set Min and Max range.
				Long currentValue = param.getValue();
				// A value stored before the range changed is checked against it. For example, a
				// stored 50 with a new range of 1..10 is unset and a warning is logged, so getLong
				// then returns the default.
				if (param.isSetValue() && ((currentValue < min) || (currentValue > max)))
				{
					logger.warn("LOG_NON_VALID_LONG_VALUE_REMOVED", name, String.valueOf(currentValue));
					// If not valid, remove current value.
					param.unsetValue();
					isDirty = true;
				}
				
				result = true;
			}

			if (isDirty)
			{
				ConfigurationStore.saveParametersFile();
			}
			params.put(name, param);
		}
		logger.debugLeaving(result);
		return result;
	}
	
	public boolean registerSecret(String name)
	{
		boolean result = false;

		logger.debugEntering(name);
		if (params.containsKey(name) == false)
		{
			boolean isDirty = false;
			SecretItem sparam = null;
			// Critical Section : Modifying underlying config structure.
			synchronized(_group.monitor())
			{
				// Same exact-name search as registerEncrypted; a new secret starts with no value.
				List<SecretItem> secrets = _group.getSecretList();
				Iterator<SecretItem> iter = secrets.iterator();
				while (iter.hasNext() == true)
				{
					SecretItem s = iter.next();
					if (s.getName().equals(name) == true)
					{
						sparam = s;
						break;
					}
				}

				if (sparam == null)
				{
					sparam = _group.addNewSecret();
					sparam.setName(name);
					isDirty = true;
				}

				result = true;
			}

			if (isDirty)
			{
				ConfigurationStore.saveParametersFile();
			}
			params.put(name, sparam);
		}
		logger.debugLeaving(result);
		return result;
	}


	public boolean registerString(String name, String def)
	{
		logger.debugEntering(name, def);

		// A null pattern means any existing value is kept and setString accepts any value.
		boolean result = registerString(name, def, null);

		logger.debugLeaving(result);
		return result;

	}


	public boolean registerString(String name, String def, String regexp)
	{
		boolean result = false;

		logger.debugEntering(name, def);
		if (params.containsKey(name) == false)
		{
			boolean isDirty = false;
			StringItem param = null;
			// Critical Section : Modifying underlying config structure.
			synchronized(_group.monitor())
			{
				param = (StringItem)ConfigurationStore.getItem(_group.getStringList(), name);
				if (param == null)
				{
					param = _group.addNewString();
					param.setName(name);
					param.setDefault(def);
					isDirty = true;
				}
				else
				{
					// Null-safe comparison: null against null counts as equal, while null against
					// "x" counts as different and rewrites the default.
					if ((param.getDefault() == null) ? (def != null) : !param.getDefault().equals(def))
					{
						param.setDefault(def);
						isDirty = true;
					}
				}
				
				isDirty |= ConfigurationStore.updateStringValidation(param, regexp);
				
				// Check if the current value is valid according to the newly 
				// set regular expression.
				if (param.isSetValue() && (regexp != null) && (!param.getValue().matches(regexp)))
				{
					logger.warn("LOG_NON_VALID_STRING_VALUE_REMOVED", name, param.getValue());
					// If not valid, remove current value.
					param.unsetValue();
					isDirty = true;
				}
				
				result = true;
			}
			if (isDirty)
			{
				ConfigurationStore.saveParametersFile();
			}
			params.put(name, param);
		}
		logger.debugLeaving(result);
		return result;
	}

	public ConfigurationSetResult setBoolean(String name, boolean value)
	{
		ConfigurationSetResult result;

		result = ConfigurationSetResult.NOT_FOUND;
		logger.debugEntering(name, value);
		if (params.containsKey(name) == true)
		{
			BooleanItem item = (BooleanItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item.monitor())
			{
				// Always succeeds for a registered name, and the file is saved on every call even
				// when the value is unchanged.
				item.setValue(value);
			}
			ConfigurationStore.saveParametersFile();
			
			result = ConfigurationSetResult.SUCCEEDED;
		}
		logger.debugLeaving(result);
		return result;
	}

	public ConfigurationSetResult setEncrypted(String name, String value)
	{
		ConfigurationSetResult result;

		result = ConfigurationSetResult.NOT_FOUND;
		logger.debugEntering(name, "xxxx");

		if (params.containsKey(name) == true)
		{
			EncryptedItem item = (EncryptedItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				// The value is passed through enc before storing, and the log shows "xxxx" instead
				// of it.
				item.setValue(enc(value));
				result = ConfigurationSetResult.SUCCEEDED;
			}
			
			if (result == ConfigurationSetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(result);
		return result;
	}

	public void setGenerated(boolean isGenerated)
	{
		logger.debugEntering(isGenerated);

		// Critical Section : Accessing underlying config structure.
		synchronized(_group.monitor())
		{
			// Written to the group and saved at once, unlike the translation name.
			_group.setGenerated(isGenerated);
		}
		ConfigurationStore.saveParametersFile();

		logger.debugLeaving();
	}

	public void setHidden(boolean isHidden)
	{
		logger.debugEntering(isHidden);

		// Critical Section : Accessing underlying config structure.
		synchronized(_group.monitor())
		{
			// Persisted the same way as the generated flag.
			_group.setHidden(isHidden);
		}
		ConfigurationStore.saveParametersFile();

		logger.debugLeaving();
	}

	public ConfigurationSetResult setLong(String name, long value)
	{
		ConfigurationSetResult result = ConfigurationSetResult.NOT_FOUND;
		logger.debugEntering(name, value);

		if (params.containsKey(name) == true)
		{
			LongItem item = (LongItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item.monitor())
			{
				// Evaluate the Min and Max value of the current item.
				boolean isSetMin = item.isSetMin();
				// Only bounds that are set are applied. For example, min 1 and max 10 with value
				// 11 returns VALIDATION_FAILED, stores nothing and skips the save.
				long min = isSetMin ? item.getMin() : Long.MIN_VALUE;
				boolean isSetMax = item.isSetMax();
				long max = isSetMax ? item.getMax() : Long.MAX_VALUE;
				// If the desired value is out of range.
				if ((isSetMin && value < min) || (isSetMax && value > max))
				{
					result = ConfigurationSetResult.VALIDATION_FAILED;
				}
				else
				{
					item.setValue(value);
					result = ConfigurationSetResult.SUCCEEDED;
				}
			}
			
			if (result == ConfigurationSetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(result);
		return result;
	}

	public ConfigurationSetResult setSecret(String name, String value)
	{
		ConfigurationSetResult result;

		result = ConfigurationSetResult.NOT_FOUND;
		logger.debugEntering(name, "xxxx");

		if (params.containsKey(name) == true)
		{
			SecretItem item = (SecretItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				// A secret is stored exactly as given, without passing through enc.
				item.setValue(value);
				result = ConfigurationSetResult.SUCCEEDED;
			}
			
			if (result == ConfigurationSetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(result);
		return result;
	}

	public ConfigurationSetResult setString(String name, String value)
	{
		ConfigurationSetResult result;

		result = ConfigurationSetResult.NOT_FOUND;
		logger.debugEntering(name, value);

		if (params.containsKey(name) == true)
		{
			// When the item has a regexp, the whole value must match it. For example, "[a-z]+"
			// rejects "ab1" with VALIDATION_FAILED, and nothing is saved.
			StringItem item = (StringItem)params.get(name);

			// Critical Section : Accessing underlying config structure.
			synchronized(item)
			{
				// If the String 'set' method is restricted by a regular expression.
				if (item.isSetRegexp() && (!value.matches(item.getRegexp())))
				{
					result = ConfigurationSetResult.VALIDATION_FAILED;
				}
				else
				{
					item.setValue(value);
					result = ConfigurationSetResult.SUCCEEDED;
				}
			}
			
			if (result == ConfigurationSetResult.SUCCEEDED)
			{
				ConfigurationStore.saveParametersFile();
			}
		}

		logger.debugLeaving(result);
		return result;
	}

	public void setTranslationName(String name)
	{
		logger.debugEntering(name);
		
		// Only this field changes; nothing is written to the group or saved.
		_translationName = name;

		logger.debugLeaving();
	}
}
