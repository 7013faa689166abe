package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.List;
import com.dalrevel.xmlconfig.ListElement;

/**
 * Class to manage the specific factory methods needed to handle a choice option for a parameter list element.
 *
 */

public class ConfigurationListChoice extends AbstractConfigurationChoice 
{
    /**
     * The package version of this List choice object.
     */
    private List list;

    /**
     * Constructs a choice object bound to this list instance.
     *
     * @param list the list the choice belongs to.
     * @param element the index of the list element to which we are bound.
     * @param name the name of the choice object.
     */
    public ConfigurationListChoice(final List list, final int element, final String name)
    {
        // Kept so that addChoice can reach the element definition and the element array.
        this.list = list;
        //Get the current choice from list or register if not there.
        Choice choice;
        boolean saveNeeded = false;
        // Only indexes up to the current element count are handled. An index equal to the count
        // appends a new element; a larger one leaves no choice bound and saves nothing. For
        // example, with 3 elements, index 3 adds a fourth element and index 5 does nothing.
        int elementCount = list.sizeOfElementArray();
        if (elementCount >= element)
        {
            ListElement el;
            if (elementCount == element)
            {
               synchronized(list.monitor())
               {
                  el = (list.sizeOfElementArray() == element) ? list.addNewElement() : list.getElementArray(element);
               }
            }
            else
            {
               el = list.getElementArray(element);
            }

            choice = ConfigurationStore.getItem(el.getChoiceList(), name);
            saveNeeded = addChoice(choice, element, name);
            if (saveNeeded)
            {
               ConfigurationStore.save();
            }
        }
    }
    
    /**
     * The choice is created on the element only when the list's element definition declares it;
     * options are then copied from that definition. Returns true only when a choice was added, so
     * the constructor saves only after a change.
     */
    private boolean addChoice(Choice choice, int element, String name)
    {
        boolean extra = false;
        Choice chRef =
           ConfigurationStore.getItem(
              list.getElementDef().getChoiceList(), name);
        if (chRef != null)
        {
           // Check and add run under the list monitor, so code that locks the same monitor sees
           // them as one step.
           synchronized(list.monitor())
           {
              //No such choice configured so register it.
              choice = ConfigurationStore.getItem(list.getElementArray(element).getChoiceList(), name);
              if (choice == null)
              {
                 choice = list.getElementArray(element).addNewChoice();
                 choice.setName(name);
                 extra = true;
              }
           }
        }
        setChoice(choice);
        //Now add in the options.
        java.util.Iterator iter = chRef.getOptionList().iterator();
        while(iter.hasNext())
        {
           registerOption(((Choice.Option)iter.next()).getStringValue());
        }
        return extra;
    }
}
