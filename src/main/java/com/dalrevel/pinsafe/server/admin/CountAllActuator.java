package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

/** Actuator for CountUsers element, counts and reports user accounts on a repository  */
public final class CountAllActuator extends AbstractActuator
{

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(CountAllActuator.class);

    CountAllActuator()
    {
        super("CountUsers", true);
    }

    /** Return the total and licensed user counts for this actuator */
    @Override
    Element action(int id)
    {
        // Logged before the base action builds the CountUsers element.
        LOGGER.info("LOG_REPORT_TOTAL_USERS");
        Element e = super.action(id);
        // total counts accounts in this repository, while licensed is the server-wide core-user
        // figure, the same for every repository.
        String total = String.valueOf(ModeManager.getMode().getUserCount(repositoryId));
        String licensed = String.valueOf(LicenseStore.getInstance().getNumberOfCoreUsers());
        e.addContent(new Element("total", total));
        e.addContent(new Element("licensed", licensed));
        return e;
    }
}
