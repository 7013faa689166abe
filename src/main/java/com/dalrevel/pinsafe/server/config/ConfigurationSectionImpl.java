/*
 * Wraps one named section of the XML configuration document, finding it by name or adding it when
 * absent, and caches ConfigurationGroup wrappers by name in a Hashtable. Groups enter the cache
 * through registerGroup, which creates a wrapper without looking at the XML, or through
 * containsGroup, which scans the section's XML group list on a cache miss. Changes to the XML
 * beans happen under the section's or config's monitor, and removeGroup and setHidden call
 * ConfigurationStore.save after leaving that lock.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.ConfigDocument;
import com.dalrevel.xmlconfig.Group;
import com.dalrevel.xmlconfig.Section;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ConfigurationSectionImpl implements ConfigurationSection 
{
    /**
     * The XMLConfigclient implementation class object to bind to.
     */
    private Section _section;
    
    private Hashtable<String, ConfigurationGroup> groups;
    
    /**
     * The first section whose name equals name exactly is bound. If there is none, a new section
     * is added. Search and add share one lock on the config monitor.
     */
    public ConfigurationSectionImpl(ConfigDocument.Config config, String name)
    {
        synchronized (config.monitor())
        {
            Iterator iter = config.getSectionList().iterator();
            while(iter.hasNext())
            {
                Section s = (Section)iter.next();
                if (s.getName().equals(name))
                {
                    _section = s;
                    break;
                }
            }
            if (_section == null)
            {
               _section = config.addNewSection();
               _section.setName(name);
            }
        }
        groups = new Hashtable<String, ConfigurationGroup>();
    }

    public synchronized boolean containsGroup(String name)
    {
       boolean result = groups.containsKey(name);
       if (!result)
       {
          // On a cache miss the XML group list is scanned, and a match is cached so that later
          // getGroup calls find it.
          synchronized (_section.monitor())
          {
             Iterator iter = _section.getGroupList().iterator();
             while (iter.hasNext())
             {
                if (((Group)iter.next()).getName().equals(name))
                {
                   result = true;
                   groups.put(name, new ConfigurationGroupImpl(_section, name));
                   break;
                }
             }
          }
       }
       return result;
    }
    
    /**
     * Reads only the cache, so a group present in the XML but not yet loaded by containsGroup or
     * registerGroup gives null.
     */
    public synchronized ConfigurationGroup getGroup(String name)
    {
       if (groups.containsKey(name))
       {
          return groups.get(name);
       }
       else 
       {
          return null;
       }
    }
    
    public synchronized ConfigurationGroup registerGroup(String name)
    {
        ConfigurationGroup og;
        if (groups.containsKey(name))
        {
           og = groups.get(name);
        }
        else
        {
           og = new ConfigurationGroupImpl(_section, name);
           groups.put(name, og);
        }
        return og;
    }
    
    public Collection<ConfigurationGroup> getGroups()
    {
        return groups.values();
    }
    
    public void removeGroup(String name)
    {
        boolean saving = false;
        synchronized (_section.monitor())
        {
            // This local list shadows the groups field, which is why the cache is reached as
            // this.groups below.
            List groups = _section.getGroupList();
            int i = 0;
            for (i=0; i < groups.size(); i++)
            {
                if (((Group)groups.get(i)).getName().equals(name))
                {
                    _section.removeGroup(i);
                    saving = true;
                    break;
                }
            }
            // The cache entry is dropped whether or not an XML group matched, but a save follows
            // only when one was removed.
            this.groups.remove(name);
        }
        if (saving)
        {
            //Save on exit of synchronisation as we have changed the XMLBeans objects.
            ConfigurationStore.save();
        }
    }
    
    public ConfigurationSetResult renameGroup(String oldName, String newName)
    {
        ConfigurationSetResult ret = ConfigurationSetResult.NOT_FOUND;
        ConfigurationGroup group = this.getGroup(oldName);
        if (group != null)
        {
           synchronized (_section.monitor())
           {
              // The wrapper is re-keyed under newName whatever result rename returns.
              groups.remove(oldName);
              ret = group.rename(newName);
              groups.put(newName, group);
           }
        }
        return ret;
    }
    
    public void setHidden(boolean hidden)
    {
        synchronized (_section.monitor())
        {
            _section.setHidden(hidden);
        }
      //Save the config changes as we know they are valid.
        ConfigurationStore.save();
    }
}
