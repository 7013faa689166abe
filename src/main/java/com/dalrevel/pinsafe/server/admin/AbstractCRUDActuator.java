/*
 * A base class for user operations that take no attributes of their own. It passes the operation
 * name and an empty list of supported attributes up to AbstractUserOperationActuator.
 */
package com.dalrevel.pinsafe.server.admin;

import java.util.Arrays;
import java.util.Collection;

public abstract class AbstractCRUDActuator extends
		AbstractUserOperationActuator {

	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] {});

	public AbstractCRUDActuator(String adminOp, boolean allowChildren) {
		super(adminOp, SUPPORTED_ATTRIBUTES);
	}

}
