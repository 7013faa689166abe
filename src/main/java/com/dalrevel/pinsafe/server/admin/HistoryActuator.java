/*
 * Answers a History query for a named user. processAttributes validates the name, type and count
 * attributes into fields, recording an error code instead of throwing. action then either reports
 * that error or loads the user by name alone, ignoring the repository id, and returns the
 * requested activity entries.
 */
package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.xml.Element;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Element for handling user history queries
 *
 */
public class HistoryActuator extends AbstractActuator
{

    /**
     * These fields hold state from processAttributes until action runs; error stays null when all
     * attributes were valid.
     */
    private Activity type;
    private int count;
    private String error;
    private String username;

    private static final Set<String> HISTORY_ATTRIBUTES = new TreeSet<String>();
    static
    {
        HISTORY_ATTRIBUTES.add("name");
        HISTORY_ATTRIBUTES.add("type");
        HISTORY_ATTRIBUTES.add("count");
    }

    /* Constructor for the history action */
    public HistoryActuator()
    {
        super("History", HISTORY_ATTRIBUTES);
    }

    /**
     * Returns the History element for the requested user's activity,
     * containing an <Error/> element if a problem is found.
     */
    @Override
    Element action(int id)
    {
        // The outer element from tag(true) is built the same way whatever happens; problems show
        // up only as an Error child.
        required = true;
        Element result = tag(true);
        if (error != null) {
            Element errElem = new Element("Error");
            errElem.addContent(error);
            result.addContent(errElem);
        } else {
            PINsafeUser u = DatabaseManager.getDatabase().getUser(username);
            if (u == null) {
                error = "NO_SUCH_USER";
                Element errElem = new Element("Error");
                errElem.addContent(error);
                result.addContent(errElem);
            } else {
                try {
                    Element history = read(u);
                    result.addContent(history);
                } finally {
                    // Closes the user in finally, so it is released even if reading the history
                    // throws.
                    u.close();
                }
            }
        }
        return result;
    }

    @Override
    void processAttributes(Attributes attributes) throws SAXException
    {
        // Checks run in order and each failure overwrites error, so the last one wins: no name
        // together with count=0 gives NUMBER_NOT_POSITIVE.
        error = null;
        username = attributes.getValue("name");
        if (username == null || "".equals(username)) {
            error = "USER_NOT_SPECIFIED";
        }
        String aType = attributes.getValue("type");
        if (aType != null && !"".equals(aType)) {
            try {
                type = Enum.valueOf(Activity.class, aType);
            } catch (IllegalArgumentException e) {
                // An unknown type leaves the type field unchanged.
                error = "ACTIVITY_INVALID";
            }
        } else {
            // Missing or empty type defaults to USER_LOGIN.
            type = Activity.USER_LOGIN;
        }
        String sCount = attributes.getValue("count");
        if (sCount != null && !"".equals(sCount)) {

            try {
                // For example "abc" gives INVALID_NUMBER and "-5" gives NUMBER_NOT_POSITIVE.
                count = Integer.parseInt(sCount);
                if (count <= 0) {
                    error = "NUMBER_NOT_POSITIVE";
                }
            } catch (NumberFormatException e) {
                error = "INVALID_NUMBER";
            }
        } else {
            // Missing or empty count defaults to 10.
            count = 10;
        }
    }

    Element read(PINsafeUser u)
    {
        Element result = new Element("History");
        // Builds a separate History element with one Activity per returned detail, copying that
        // detail's attributes; action nests it inside its outer element.
        List<ActivityDetails> details = u.getHistory(type, count);
        for (ActivityDetails detail : details) {
            Element detailElem = new Element("Activity");
            detailElem.addAttributes(detail.getAttributes());
            result.addContent(detailElem);
        }
        return result;
    }
}
