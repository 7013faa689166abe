/*
 * A base class for helpdesk user operations whose element supports only a repository attribute.
 * Each nested User element gets a HelpdeskUserActuator that holds this actuator and the
 * allowChildren flag; any other child name yields null.
 */
package com.dalrevel.pinsafe.server.admin;

import java.util.Arrays;
import java.util.Collection;

public abstract class AbstractHelpdeskCRUDActuator extends
		AbstractUserOperationActuator {

	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "repository" });

	private boolean allowChildren;

	public AbstractHelpdeskCRUDActuator(String adminOp, boolean allowChildren) {
		super(adminOp, SUPPORTED_ATTRIBUTES);
		this.allowChildren = allowChildren;
	}
	
	@Override
	final AbstractActuator getActuator(String childQName) {
		return childQName.equals("User") ? new HelpdeskUserActuator(this, allowChildren) : null;
	}

}
