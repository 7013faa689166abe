/*
 * Logs the request, then adds one User element, carrying only its name, for every locked user that
 * the current mode reports for the inherited repositoryId, under the superclass's action result.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

public final class LockedActuator extends AbstractActuator
{
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(LockedActuator.class);

	public LockedActuator()
	{
		super("Locked", true);
	}

	@Override
	final Element action(int id)
	{
		LOGGER.info("LOG_REPORT_LOCKED_USERS");
		Element e = super.action(id);

		for (String user : ModeManager.getMode().getLockedUsers(repositoryId))
		{
			e.addContent(new Element("User", new String[][] { { "name", user } }));
		}
		return e;
	}
}
