package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.List;

/**
 * Class to manage the specific factory methods needed to handle a choice option
 * bound to a List definition instance.
 *
 */

public class ConfigurationListDefChoice extends AbstractConfigurationChoice 
{
    /**
     * The package version of this List choice object.
     */
    private List list;

    /**
     * Constructs a choice object bound to this list's element definition.
     *
     * @param list the list the choice belongs to.
     * @param name the name of the choice object.
     */
    public ConfigurationListDefChoice(final List list, final String name)
    {
        // Kept so that addChoice can reach the element definition.
        this.list = list;

        Choice choice = ConfigurationStore.getItem(list.getElementDef().getChoiceList(), name);
        boolean saveNeeded = addChoice(choice, name);
        if (saveNeeded)
        {
           ConfigurationStore.save();
        }
    }
    
 
    /**
     * Creates the choice on the element definition when it is missing. Returns true only in that
     * case, so the constructor saves only after a change.
     */
    private boolean addChoice(Choice choice, String name)
    {
        boolean extra = false;
        synchronized(list.monitor())
        {
           //No such choice configured so register it.
           if (choice == null)
           {
              choice = list.getElementDef().addNewChoice();
              choice.setName(name);
              extra = true;
           }
        }
        setChoice(choice);
        return extra;
    }
}
