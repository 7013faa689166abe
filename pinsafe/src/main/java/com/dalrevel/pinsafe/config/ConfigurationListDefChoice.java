/*
 * Binds a choice wrapper to the named choice on a list's element definition, adding it there when
 * absent and saving the parameters file only in that case.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.List;

public class ConfigurationListDefChoice extends ConfigurationChoice
{
    private static PINsafeLogger logger =
        PINsafeLogger.getLogger(ConfigurationListChoice.class);
    
    private List list;
    
    public ConfigurationListDefChoice(List list, String name)
    {   
        logger.debugEntering(list,name);
        
        this.list = list;
        
        Choice choice = (Choice)ConfigurationStore.getItem(
                list.getElementDef().getChoiceList(),name);
        
        if (addChoice(choice,name))ConfigurationStore.saveParametersFile();
        
        logger.debugLeaving();
    }
    
    private boolean addChoice(Choice choice, String name)
    {
        boolean write = false;
        
        synchronized(list.monitor()){
        
            if (choice == null){
                // A choice added here lands on the element definition, which
                // ConfigurationListChoice reads as the template for choices in each list element.
                choice = list.getElementDef().addNewChoice();
                choice.setName(name);
                write = true;
            }
        }
        
        setChoice(choice);
        
        return write;       
    }
}
