/*
 * Produces the disabled-users report. It logs the request and takes the element built by the base
 * action. It then appends one User element, whose name attribute is the username, for each
 * disabled user that the current mode returns for repositoryId.
 */
package com.dalrevel.pinsafe.admin;

import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;

public final class DisabledActuator extends AbstractActuator
{
	private static final PINsafeLogger	LOGGER	= PINsafeLogger.getLogger(DisabledActuator.class);

	public DisabledActuator()
	{
		super("Disabled", true);
	}

	@Override
	Element action(int userId)
	{
		LOGGER.info("LOG_REPORT_DISABLED_USERS");

		Element element = super.action(userId);

		{
			for (String username : ModeManager.getMode().getDisabledUsers(repositoryId)) element.addContent(new Element("User", new String[][]{{"name", username}}));
		}

		return element;
	}
}
