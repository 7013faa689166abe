/*
 * Binds a choice wrapper to the named choice element of a group, creating that element when the
 * group has none by the name. The parameters file is saved only when a new choice element was
 * added.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.Group;

	public class ConfigurationGroupChoice extends ConfigurationChoice
	{
	private static PINsafeLogger logger =
		PINsafeLogger.getLogger(ConfigurationGroupChoice.class);
	
	private Group group;
	
	public ConfigurationGroupChoice(Group group, String name)
	{	
		logger.debugEntering(group,name);

		this.group = group;
		
		Choice choice = (Choice)ConfigurationStore.getItem(
				group.getChoiceList(),name);
		
		if (addChoice(choice,name))ConfigurationStore.saveParametersFile();
		
		logger.debugLeaving();
	}
	
	private boolean addChoice(Choice choice, String name)
	{
		boolean write = false;
		
		synchronized(group.monitor())
		{
			// The lookup is repeated under the group monitor, so the check for an existing choice
			// and the add of a new one happen together.
			choice = (Choice)ConfigurationStore.getItem(
					group.getChoiceList(),name);
			if (choice == null){
				choice = group.addNewChoice();
				choice.setName(name);
				write = true;
			}
		}
		
		setChoice(choice);
				
		return write;		
	}
}
