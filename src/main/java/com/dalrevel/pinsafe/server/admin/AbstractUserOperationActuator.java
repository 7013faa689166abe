/*
 * Base for operation elements such as Create or Delete, whose execute receives the user actuator
 * and calls back into the matching method.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.utility.xml.Element;

import java.util.Collection;

public abstract class AbstractUserOperationActuator extends AbstractActuator
{
	
	public AbstractUserOperationActuator(final String elementName, final Collection<String> attributes)
    {
		super(elementName,true, attributes);
	}

	abstract Element execute(AbstractUserActuator u);

}
