package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.ItemBase;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a list item inside a group type within the configuration file hierarchy.
 * The ordering of the list is by the order specified when adding the item to the list.
 * The lowest order is first. 
 */
public interface ConfigurationList {
	
	/**
	 * Check the items property from the configuration system is populated
	 * with the names of the supplied options.
	 * @param key The list index
	 * @param items The names of expected Param items to check.
	 */
	public abstract void checkOptions(int key, String items);
	
	/**
	 * Delete the element referenced by the given index
	 * @param index
	 * @return success
	 */
	public abstract ConfigurationSetResult deleteElement(int index);

	/**
	 * Get the base choice stored by the key
	 * @param key
	 * @return the choice if it exists, null otherwise.
	 */
	public abstract ConfigurationChoice getBaseChoice(String key);

	public abstract Boolean getBoolean(int key, String item);

	/**
	 * Return the order of the list itself.
	 * @return The order of the list.
	 */
	public abstract int getOrder();

	/**
	 * Get the given choice at the supplied index. If the index doesn't exist
	 * then null is returned.
	 * @param key The list index
	 * @param name the name of the ConfigurationChoice to return
	 * @return The choice object if it exists at the given position, otherwise null.
	 */
	public abstract ConfigurationChoice getChoice(int key, String name);
	
	public abstract ConfigurationChoice getChoice(int key, String name, boolean visible);

	/**
	 * Get a new Choice map for the given index. If this is the first use of the
	 * index and it is entry 1 then incorporate the overview choices
	 * @param key The index to get the choicemap for
	 * @return A new choice map containing 
	 *          (a) if there are no entries in the list then nothing or
	 *          (b) existing entries or
	 *          (c) an initial set of new entries
	 */
	public abstract Map<String, ConfigurationChoice> getChoicesByIndex(int key);

	public abstract String getEncrypted(int key, String item);

	public abstract String getEncryptedText(int key, String item);

	public abstract Long getLong(int key, String item);

	public abstract String getLookup(int key, String item);

	/**
	 * Returns the name of the nameItem string
	 * @return name string
	 */
	public abstract String getNameItem();

	/**
	 * Obtains a choice from a list element and returns its selected value
	 * @param key list element
	 * @param name the element selection of which is needed
	 * @return the name of the selected element
	 */
	public abstract String getSelectedChoice(int key, String name);

	public abstract String getString(int key, String item);
	
	/**
	 * Returns value of corresponding key from entry
	 * @param key - the key of needed entry
	 * @param mapName - the name of MapString with entries
	 * @param subkey - needed key of entry
	 * @return value of corresponding key from entry
	 */
	public abstract String getMapString(int key, String mapName, String subkey);
	
	/**
	 * Checks if provided element is expanded
	 * @param key
	 * @return true if element is expanded
	 */
	public abstract boolean isExpanded(int key);

	/**
	 * Return the length of this list
	 * 
	 * @return The list length or -1 for no such choice.
	 */
	public abstract int length();

	public abstract boolean registerBoolean(String item, boolean theDefault);

	public abstract boolean registerBoolean(String item, boolean theDefault, boolean hidden);

	/**
	 * Register a Choice object inside this list. The choice associated with
	 * the given name will be created. If a configuration entry already exists
	 * an error is raised as we don't currently support choice changes after
	 * the list is instantiated.
	 * 
	 * @param name The name of the choice to be added.
	 * @param options The options to pass to the choice creation
	 * @return true If the registration was successful
	 */
	public abstract boolean registerChoice(String name, String[] options);

	public abstract boolean registerEncrypted(String item);

	/**
	 * Register a long item for the key and indicate whether the item should
	 * override the supplied default value if one exists. If copying a list it may
	 * be undesirable to overwrite old values with defaults if the default values
	 * have changed.
	 * @param item
	 * @param theDefault
	 * @param min
	 * @param max
	 * @return The registration result
	 */
	public abstract boolean registerLong(String item, long theDefault, long min, long max);

	/**
	 * Register a lookup string item with a default lookup id.
	 * @param item the name of the item
	 * @param theDefault the default value
	 * @param lookup the id of the lookup object
	 * @return boolean result
	 */
	public abstract boolean registerLookup(String item, String theDefault, String lookup);

	/**
	 * Register the supplied map item with the given values and default value.
	 * 
	 * @param name
	 * @param values
	 * @param defaultValue
	 * @return true if the registration succeeded, false otherwise
	 */
	public abstract boolean registerMap(String name, Collection<String> values, String defaultValue);

	public abstract boolean registerString(String item, String theDefault);

	/**
	 * Register a string item with the given name and default value which is to
	 * be created if it does not already exist in the configuration system.
	 *
	 * @param item The item
	 * @param theDefault The value of the item
	 * @param maxLength The maximum length of the item
	 * @return boolean result
	 */
	public abstract boolean registerString(String item, String theDefault, int maxLength);

	/**
	 * Remove the given key from the supplied MapString's map.
	 * This enables selective deletion of mappings in the map.
	 * @param key
	 * @param mapName
	 */
	public abstract void removeMapString(String key, String mapName);

	/**
	 * Replace the old map value with the new
	 * @param key
	 * @param oldValue
	 * @param newValue
	 */
	public abstract void replaceMapString(String key, String oldValue, String newValue);

	public abstract ConfigurationSetResult setBoolean(int key, String item, boolean value);

	public abstract ConfigurationSetResult setEncrypted(int key, String item, String value);

	/**
	 * Sets the flag showing whether the object is expanded in management.
	 * @param key
	 * @param expanded
	 */
	public abstract void setExpanded(int key, boolean expanded);

	public abstract ConfigurationSetResult setLong(int key, String item, long value);

	public abstract ConfigurationSetResult setLookup(int key, String item, String value);

	/**
	 * Sets the current value for the given MapString entry.
	 * This ensures that we don't touch the configuration file
	 * without calling the observer treatment.
	 * @param key - the index of the list entry
	 * @param item - the name of the MapString that needs changing
	 * @param subkey - the key of the item being changed
	 * @param value - the changed item itself
	 * @return true if setting meant changing, false in other cases
	 */
	public ConfigurationSetResult setMapString(int key, String item, String subkey, String value);
	
	/**
	 * Sets the contents of the nameItem string to provided String
	 * @param name - the name of the name item
	 * @return true if the setting succeeded
	 */
	public abstract boolean setNameItem(String name);

	/**
	 * Set the entry referenced by the given key to be admin only, restricted to changes
	 * by org.super admins.
	 * @param key
	 */
	public abstract void setReadOnly(int key);

	public abstract ConfigurationSetResult setString(int key, String item, String value);

	/** 
	 * Set a string entry to be read only
	 * 
	 * @param key - the key to the list entry
	 * @param item - the string item to be set read-only
	 */ 
	public void setStringReadOnly(int key, String item);

	public abstract ConfigurationSetResult deleteAllElementsFromIndex(int key);

	
	/**
	 * Returns a map of parameters.
	 * @return
	 */
	public Map<String, ItemBase> getParams();
}
