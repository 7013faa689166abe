/*
 * Acts as the document root of a request and accepts one top-level AdminRequest or HelpdeskRequest
 * element. action runs each child and returns the element of the last one.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.utility.Element;

public final class DocumentActuator extends AbstractActuator
{
	private AbstractRequestActuator	content;

	public DocumentActuator()
	{
		super("");
	}

	@Override
	Element action(int userId)
	{
		Element element = null;
		{
			for (AbstractActuator actuator : getChildren()) element = actuator.action(userId);
		}
		return element;
	}

	@Override
	AbstractActuator getActuator(String qualifiedName)
	{
		// Only the first recognised top-level element is kept; a second one or any other name
		// yields null.
		if (content == null)
		{
			if (qualifiedName.equals("AdminRequest"))
			{
				return content = new AdminRequestActuator();
			}
			else if (qualifiedName.equals("HelpdeskRequest"))
			{
				return content = new HelpdeskRequestActuator();
			}
		}

		return null;
	}

	String getSecret()
	{
		return content.getSecret();
	}
}
