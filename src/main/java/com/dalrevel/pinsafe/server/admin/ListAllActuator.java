/*
 * Logs the request, then adds one User element, carrying only its name, for every user the current
 * mode returns for the inherited repositoryId, under the element produced by the superclass's
 * action.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

public final class ListAllActuator extends AbstractActuator
{
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(ListAllActuator.class);

	ListAllActuator()
	{
		super("AllUsers", true);
	}

	@Override
	final Element action(int id)
	{
		LOGGER.info("LOG_REPORT_ALL_USERS");
		Element e = super.action(id);

		for (String user : ModeManager.getMode().getUsers(repositoryId))
		{
			e.addContent(new Element("User", new String[][] { { "name", user } }));
		}
		return e;
	}
}
