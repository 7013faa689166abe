/*
 * A base class for admin user operations that take no attributes of their own. Each nested User
 * element gets an AdminUserActuator that holds this actuator and the allowChildren flag; any other
 * child name yields null.
 */
package com.dalrevel.pinsafe.server.admin;

import java.util.Arrays;
import java.util.Collection;

public abstract class AbstractAdminCRUDActuator extends
		AbstractUserOperationActuator {

	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] {});

	private boolean allowChildren;

	public AbstractAdminCRUDActuator(String adminOp, boolean allowChildren) {
		super(adminOp, SUPPORTED_ATTRIBUTES);
		this.allowChildren = allowChildren;
	}

	@Override
	final AbstractActuator getActuator(String childQName) {
		return childQName.equals("User") ? new AdminUserActuator(this, allowChildren) : null;
	}

}
