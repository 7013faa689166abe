/*
 * Base for elements nested under User. Each one can read its part of a loaded user for a Read
 * response and can be linked back to the owning user actuator.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.utility.xml.Element;

import java.util.Collection;

public abstract class AbstractUserFunctionActuator extends AbstractActuator
{
	
	protected AbstractUserActuator user;
	
	public AbstractUserFunctionActuator(final String elementName, final Collection<String> attributes)
    {
		super(elementName,attributes);
	}

    abstract Element read(PINsafeUser u);
    
    public final AbstractActuator setUser(final AbstractUserActuator u)
    {
    	user = u;
    	return this;
    }
}
