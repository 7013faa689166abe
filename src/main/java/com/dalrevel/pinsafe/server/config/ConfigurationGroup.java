package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.ItemBase;

import java.util.List;
import java.util.Map;

/**
 * The basic interface to a configuration group to allow the retrieval of
 * configurable items.
 * 
 * This interface specifies the requirements for a class which provides access
 * to configuration items contained within a parent GroupType configuration
 * element.
 * 
 * All registration methods allow the configuration group to be registered
 * providing a list of available options. The configuration group may subsequently
 * be modified using the setString, setLong and setBoolean methods whereby methods
 * will allow assignment of values which are contained in the registered list.
 * 
 * If a registration method is called for an item which already exists with a value
 * or if a registration method is called for an item and value but the supplied value differs
 * the registration will fail. Of course, the registration will also fail if
 * the supplied item is truly invalid (bounds violation).
 * 
 */
public interface ConfigurationGroup {

	/**
	 * Add an object as listening for configuration changes
	 * @param listener the instance to add
	 */
	public void addListener(ConfigurationListener listener);

	/**
	 * Return true if a choice item exists in our list
	 * @param key
	 * @return true if exists as a choice item.
	 */
	public boolean containsChoice(String key);
	
	/**
	 * Return true if a list exists in our list
	 * @param key
	 * @return true if exists as a list item.
	 */
	public boolean containsList(String key);
	
	/**
	 * Copy the contents of one group to ourselves
	 * @param group the object to copy from
	 */
	public void copy(ConfigurationGroup group);
	
	/**
	 * Get a boolean item representing the value of the supplied item
	 * or NULL if there isn't one.
	 * @param item the name of the item to lookup.
	 * @return the registered Boolean representing the item, or NULL if not available.
	 */
	public Boolean getBoolean(String item);

	/**
	 * Return the choice referenced by the passed key, this may be null.
	 * @param key
	 * @return
	 */
	public ConfigurationChoice getChoice(String key);

	/**
	 * Return the choice map.
	 * @return
	 */
	public Map<String, ConfigurationChoice> getChoices();
	
	/**
	 * Get an encrypted string from the configuration group
	 * @param item The item representing the encrypted string
	 * @return The user visible text of the encrypted string or "" 
	 *         if (a) it doesn't exist or (b) it can't be decrypted.
	 */
	
	public String getEncrypted(String item);
	
	/**
	 * Get an encrypted string from the configuration group
	 * @param item The item representing the encrypted string
	 * @return The name of the encrypted string as held in the
	 *         config file or "" if (a) it doesn't exist.
	 */
	public String getEncryptedText(String item);
	
	/**
	 * Return the given list
	 * @param key
	 * @return The configured list for the given key.
	 */
	public ConfigurationList getList(String key);
	
	/**
	 * Return our hook in to change listeners allowing us to construct callback
	 * pairs of objects which react to configuration changes for an object.
	 * @return A list, possibly empty, of listeners.
	 */
	public List<ConfigurationListener> getListeners();
	
	/**
	 * Get the listener wrapped for this object.
	 * @return
	 */
	public ConfigurationWrapper getListenerWrapper();

	/**
	 * Get a long representing the value of the supplied item
	 * or NULL if there isn't one.
	 * @param item the name of the item to lookup.
	 * @return the registered Long representing the item, or NULL if not available.
	 */
	public Long getLong(String item);
	
	/**
	 * Get a lookup string from the configuration group
	 * @param item
	 * @return the string representation of the lookup
	 */
	public String getLookup(String item);
	
	/**
	 * Return the name of the object.
	 * @return The name of the object.
	 */
	public String getName();
	
	/**
	 * Return the map containing the registered parameters.
	 * @return The map of registered parameters.
	 */
	public Map<String, ItemBase> getParams();

	/**
	 * Get a schedule string from the configuration group
	 * @param item
	 * @return the string representation of the schedule
	 */
	public String getSchedule(String item);
	
	/**
	 * Return the user visible section name. If the section name is not set
	 * the group name is returned along with a message log entry. (getName()
	 * must not return null). If both are null then something bad is happening
	 * and an exception is raised
	 * @return The sectionName if set, otherwise the group name if getName returns
	 *         non-null. An exception is raised in other cases.
	 */
	public String getSectionName();
	
	/**
	 * Get a string from the configuration group
	 * @param item The item representing the string
	 * @return The string representation of the supplied item
	 */
	public String getString(String item);

	/**
	 * Return the translation name of the object.
	 * @return
	 */
	public String getTranslationName();
	
	/**
	 * Get a string from the configuration group
	 * @param item The item representing the string
	 * @return The trimmed string representation of the supplied item
	 */
	public String getTrimmedString(String item);

	/**
	 * Register a standard boolean item to the configuration group with registered
	 * value taken from the Configuration Store and supplied default if not present.
	 * This method specifies that the value should not be overwritten by a save
	 * operation - the value will only be saved if explicitly set by a call to setBoolean.
	 * @param item The name of the boolean item
	 * @param theDefault The default to register
	 * @param modify Whether the save operation can change the value
	 */
	public boolean registerBoolean(String item, boolean theDefault, boolean modify);

	/**
	 * Register a standard boolean item to the configuration group with registered
	 * value taken from the Configuration Store and supplied default if not present.
	 * This method specifies that the value should be overwritten by a save
	 * operation.
	 * @param item The name of the boolean item
	 * @param theDefault The default to register
	 */
	public boolean registerBoolean(String item, boolean theDefault);
	
	/**
	 * Register a string item which is a browseable resource by the
	 * means of a configuration registered with the name of the string.
	 * This allows the load method of the registered implementing class
	 * to be called which enables resource reading. The string supplied
	 * is the default value and is only used if (a) not currently set or
	 * (b) the resource does not exist.
	 *
	 * @param item The item name
	 * @param value The default value of the item
	 * @return true If registered
	 */
	public boolean registerBrowseableString(String item, String value);
	
	/**
	 * Register an encrypted item to the group.
	 * @param item the name of the item to represent the encrypted string.
	 * @return true if successful, false otherwise.
	 */
	public boolean registerEncrypted(String item); 
	
	/**
	 * Register a encrypted item to the group.
	 * @param item the name of the item to represent the encrypted string.
	 * @param userVisible true if the value appears in management, false otherwise
	 * @return true if successful, false otherwise.
	 */
	public boolean registerEncrypted(String item, String userVisible);
	
	/**
	 * Register a long item to the configuration group if the registration to the supplied
	 * value if there isn't one present in the configuration store. We don't
	 * check min and max in this instance.
	 * @param item The name of the long item
	 * @param theDefault The default to register
	 */
	public boolean registerLong(String item, long theDefault);
	
	/**
	 * Register a long item to the configuration group if the registration to the supplied
	 * value if there isn't one present in the configuration store.
	 * @param item The name of the long item
	 * @param theDefault The default to register
	 * @param min The minimum value
	 * @param max The maximum value
	 */
	public boolean registerLong(String item, long theDefault, long min, long max);
	
	/**
	 * Register a lookup item to the group.
	 * @param item the name of the lookup item.
	 * @param defaultValue the default value
	 * @param lookup the lookup object
	 * @return true if successful, false otherwise.
	 */
	public boolean registerLookup(String item, String defaultValue, String lookup);

	/**
	 * Register a schedule item to the group.
	 * @param item the name of the schedule item.
	 * @param defaultValue the default value
	 * @return true if successful, false otherwise.
	 */
	public boolean registerSchedule(String item, String defaultValue);
	
	/**
	 * Register a string item to the configuration group if the registration to the supplied
	 * value if there isn't one present in the configuration store. We don't
	 * test the length of the supplied value in this instance.
	 * @param item The name of the string item
	 * @param theDefault The default to register
	 */
	public boolean registerString(String item, String theDefault);
	
	/**
	 * Register a string item to the configuration group if the registration to the supplied
	 * value if there isn't one present in the configuration store, test the length
	 * of the value against the parameter passed as maxLength.
	 * @param item Name of the string item
	 * @param theDefault The default to register
	 * @param maxLength The maximum length of the supplied item
	 * @return true if registered, false otherwise
	 */
	public boolean registerString(String item, String theDefault, int maxLength);
	
	/**
	 * Rename the group to the value supplied
	 * @param rename The new name
	 * @return
	 * 	SUCCEEDED If the rename succeeded
	 *  NOT_FOUND If the supplied item doesn't appear in the list
	 * 	NOT_ALLOWED If the rename itself isn't allowed
	 * 	VALUE_INVALID If the supplied item isn't a valid member of the select list
	 */
	public ConfigurationSetResult rename(String rename);
	
	/**
	 * Set a boolean value in the configuration.
	 * @param name The name of the boolean item
	 * @param value The boolean value to set
	 * @return
	 * 	SUCCEEDED If the set succeeded
	 *  NOT_FOUND If the supplied item doesn't appear in the list
	 * 	NOT_ALLOWED If the rename itself isn't allowed
	 * 	VALUE_INVALID If the supplied item isn't a valid member of the select list
	 */
	public ConfigurationSetResult setBoolean(String name, boolean value);
	
	/**
	 * Set an encrypted string item to the configuration store or an internal store
	 * @param item The name of the item .
	 * @param value The new value of the string.
	 * @return A ConfigurationSetResult indicating success or failure
	 */
	public ConfigurationSetResult setEncrypted(String item, String value);

	/**
	 * Set whether the group is generated or user defined.
	 * @param generated If true the object is generated, otherwise it is
	 *        user defined.
	 */
	public void setGenerated(boolean generated);

	/**
	 * Set whether the group should be available for management.
	 * @param hidden If true the group is hidden from management, otherwise it
	 *        appears in management lists.
	 */
	public void setHidden(boolean hidden);
	
	/**
	 * Set the listener wrapper to the supplied instance. If one is already set
	 * this should be a no-op
	 * @param wrapper
	 */
	public void setListenerWrapper(ConfigurationWrapper wrapper);

	/**
	 * Set a long value in the configuration.
	 * @param name The name of the long item
	 * @param value The long value to set
	 * @return
	 * 	SUCCEEDED If the set succeeded
	 *  NOT_FOUND If the supplied item doesn't appear in the list
	 * 	NOT_ALLOWED If the rename itself isn't allowed
	 * 	VALUE_INVALID If the supplied item isn't a valid member of the select list
	 */
	public ConfigurationSetResult setLong(String name, long value);
	
	/**
	 * Set a lookup string item to the configuration group.
	 * @param item The name of the item .
	 * @param value The value of the item.
	 * @return A ConfigurationSetResult indicating success or failure
	 */
	public ConfigurationSetResult setLookup(String item, String value);

	/**
	 * Set a schedule string item to the configuration group.
	 * @param item The name of the item.
	 * @param value The value of the item.
	 * @return A ConfigurationSetResult indicating success or failure.
	 */
	public ConfigurationSetResult setSchedule(String item, String value);
	
	/**
	 * Set a string item to the configuration group.
	 * @param item The name of the string item
	 * @param value The new value of the string
	 * @return
	 * 	SUCCEEDED If the set succeeded
	 *  NOT_FOUND If the supplied item doesn't appear in the list
	 * 	NOT_ALLOWED If the rename itself isn't allowed
	 * 	VALUE_INVALID If the supplied item isn't a valid member of the select list
	 */
	public ConfigurationSetResult setString(String item, String value);

	/**
	 * Set the name of the translation file to use. Some configuration items
	 * may have more user friendly names to use for display purposes.
	 * @param translationName
	 */
	public void setTranslationName(String translationName);

	/**
	 * EXPERIMENTAL
	 * Reset the parameter list from the given index. This is fairly dangerous
	 * so use with care.
	 * @param index
	 */
	public void resetParamsListFromIndex(int index);
	
	/**
     * Calculates and returns checksum for this object.
     * <p>
     * After calculation it will sort parameters for easier comparison. 
     * This made to support configuration exporting mechanism.
     * <p>
     * Sorting of lists itself is not covered in the interface.
     *  
     * @return checksum of this object parameters
     */
	public long calculateAndGetChecksum();
}
