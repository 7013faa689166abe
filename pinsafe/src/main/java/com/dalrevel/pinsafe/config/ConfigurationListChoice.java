/*
 * Binds a choice wrapper to the named choice inside element i of a list, using the list's element
 * definition as the template. A missing choice is created in the element only when the definition
 * declares it, and each option string of that definition is then passed to registerOption.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.List;
import com.dalrevel.xmlconfig.ListElement;

public class ConfigurationListChoice extends ConfigurationChoice
{
	private static PINsafeLogger logger =
		PINsafeLogger.getLogger(ConfigurationListChoice.class);
	
	private List list;
	
	public ConfigurationListChoice(List list, int i, String name)
	{	
		logger.debugEntering(list,name);
		
		this.list = list;
		
		int size = list.sizeOfElementArray();
		// An index equal to the element count appends a new element: with 2 elements, i = 2 adds
		// element 2, while i = 3 skips all setup.
		if (size >= i)
		{
			ListElement element;
			
			if (size == i) element = list.addNewElement();
			else element = list.getElementArray(i);

			Choice choice = (Choice)ConfigurationStore.getItem(
					element.getChoiceList(),name);
			if (addChoice(choice,i,name)) ConfigurationStore.saveParametersFile();
		}
		logger.debugLeaving();
	}
	
	private boolean addChoice(Choice choice, int i, String name)
	{
		boolean write = false;
		
		Choice def = (Choice)ConfigurationStore.getItem(
				list.getElementDef().getChoiceList(),name);
		
		if (def != null){
			synchronized(list.monitor()){
				if (choice == null){
					ListElement element = list.getElementArray(i);
					choice = element.addNewChoice();
					choice.setName(name);
					write = true;
				}
			}
		}
		
		setChoice(choice);
		
		// A null definition skips option registration.
		if (def != null) for (Choice.Option option : def.getOptionList())
		{
			registerOption(option.getStringValue());
		}
		
		return write;		
	}
}
