/*
 * Produces the locked-users report. It logs the request and takes the element built by the base
 * action. It then appends one User element, named by username, for each locked user the current
 * mode returns for repositoryId.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;

public final class LockedActuator extends AbstractActuator
{
	private static final PINsafeLogger	LOGGER	= PINsafeLogger.getLogger(LockedActuator.class);

	public LockedActuator()
	{
		super("Locked", true);
	}

	@Override
	Element action(int userId)
	{
		LOGGER.info("LOG_REPORT_LOCKED_USERS");

		Element element = super.action(userId);

		{
			for (String username : ModeManager.getMode().getLockedUsers(repositoryId)) element.addContent(new Element("User", new String[][]{{"name", username}}));
		}

		return element;
	}
}
