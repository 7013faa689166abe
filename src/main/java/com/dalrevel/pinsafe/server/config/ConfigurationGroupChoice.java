package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.Choice;
import com.dalrevel.xmlconfig.Group;

/**
 * Represents a Choice element inside a GroupType XMLBean.
 * The object must be constructed with a GroupType XMLBean
 * and a name for the Choice element inside.
 * 
 * Examples
 * 
 * radius,enforce_2fa,radius2fa.net0
 * radius,auth_protocol,PAP (note incorrect syntax)
 * radius,auth_protocol,base.PAP (preferred / correct syntax)
 *
 */
public class ConfigurationGroupChoice extends AbstractConfigurationChoice {

	private Group group;
	
	/**
	 * Construct the given Choice based on the group choice and choice name
	 * @param group
	 * @param name
	 * @param order
	 */
	public ConfigurationGroupChoice(Group group, String name, int order) {

		this.group = group;

		Choice choice = ConfigurationStore.getItem(group.getChoiceList(), name);
		
		if (addChoice(choice, name, order)) {
			ConfigurationStore.save();
		}
	}
	
	/**
	 * Add a choice item to the configuration group. If the item already
	 * exists in the group then update the ordering.
	 * @param choice
	 * @param name
	 * @param order
	 * @return true if a configuration save is required, false otherwise.
	 */
	private boolean addChoice(Choice choice, String name, int order) {

		boolean save = false;
		
		synchronized (group.monitor()) {
			/* If we didn't find the choice object in the system config then add it with the supplied
			 * default and append it to the end of the list */
			if (choice == null) {
				choice = group.addNewChoice();
				choice.setName(name);
				choice.setOrder(order);
				save = true;
			}
			/* If the supplied choice object already has order then ensure
			 * that the order is in sync 
			 */
			else if (choice.getOrder() != order) {
				choice.setOrder(order);
				save = true;
			}
		}

		setChoice(choice);
		
		return save;
	}
}
