/*
 * Reports disabled accounts: action starts from the element returned by the inherited action and
 * appends one User element, carrying a name attribute, for each disabled account.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

/** Actuator for Disabled element, which reports on user accounts that are disabled on a repository  */
public final class DisabledActuator extends AbstractActuator
{
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DisabledActuator.class);

    /** Constructor */
    public DisabledActuator()
    {
        super("Disabled", true);
    }

    @Override
    Element action(int id)
    {
        LOGGER.info("LOG_REPORT_DISABLED_USERS");
        Element e = super.action(id);
        // Queries the inherited repositoryId field rather than the id argument; no disabled users
        // leaves the element empty.
        for (String user : ModeManager.getMode().getDisabledUsers(repositoryId)) {
            e.addContent(new Element("User", new String[][]{{"name", user}}));
        }
        return e;
    }
}
