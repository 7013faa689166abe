package com.dalrevel.pinsafe.server.config;

import java.util.Collection;

/**
 * Basic interface defining the contract for managing a configuration section
 *
 */
public interface ConfigurationSection 
{

    /**
     * Check if a configuration group exists in this section.
     *
     * @param name The name of the group being sought.
     * @return <code>true</code> if the group name is configured, <code>false</code> otherwise.
     */
    public boolean containsGroup(String name);

    /**
     * Fetches the group specified by the name. If the specified group does not exist, we return <code>null</code>.
     *
     * @param name The group name.
     * @return The ConfigurationGroup object corresponding to the specified name or <code>null</code>.
     */
    public ConfigurationGroup getGroup(String name);

    /**
     * Register a group with this section. Only register if it doesn't already exist.
     * If a group is registered with no parameters i.e only the name, it does not get saved to disk.
     *
     * @param name The group name.
     * @return The newly created or existing ConfigurationGroup.
     *
     */
    public ConfigurationGroup registerGroup(String name);
    
    public Collection<ConfigurationGroup> getGroups();
    
    /**
     * Removing a name that is not configured leaves the stored configuration unchanged.
     */
    public void removeGroup(String name);
    
    /**
     * The same group object stays registered, now under newName.
     */
    public ConfigurationSetResult renameGroup(String oldName, String newName);
    
    /**
     * Applies to the whole section and is saved straight away.
     */
    public void setHidden(boolean hidden);
}
