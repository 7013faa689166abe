/*
 * Servlet page that shows which string sets a user holds, and can start a new authentication
 * session for display. Both GET and POST end in displayStrings. It looks the user up through the
 * current mode and optionally creates a session. It then builds an XML document with stringsXml
 * and passes it, with any error messages, to the user-strings template. POST first checks its
 * buttons: a non-empty return parameter redirects to the user list URL kept in the HTTP session,
 * and otherwise show or show_dual choose which session to create. The looked-up user is closed
 * before the page is rendered.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserStrings
extends InterfaceServlet
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserStrings.class);

    /**
     * Get a user's string sets.
     */
    private void displayStrings(HttpServletRequest request, HttpServletResponse response, String username, boolean newString, boolean newDualString, List<String> errors)
    {
        String xml = null;
        PINsafeUser user = null;
        String sessionId = null;
        String dualSessionId = null;
        // With no username an error is added, but the XML is still built from nulls, so the
        // template always receives a document with a bare root element.
        if (username == null)
        {
            errors.add(LanguageStore.getPhrase("DISPLAY_STRINGS_NO_USER"));
            logger.warn("DISPLAY_STRINGS_NO_USER");
            xml = stringsXml(user, sessionId, dualSessionId);
        }
        else
        {
            // The user object is closed in the finally block below, so everything that reads it,
            // including stringsXml, has to run inside the try.
            user = ModeManager.getMode().getUser(username);
            try
            {
                if (user == null)
                {
                    errors.add(LanguageStore.getPhrase("DISPLAY_STRINGS_USER_NOT_FOUND", username));
                    logger.warn("DISPLAY_STRINGS_USER_NOT_FOUND", username);
                }
                else
                {
                    // The flags are tested in order, so at most one session is created; if both
                    // were true, only the single-channel one would be made.
                    if (newString)
                    {
                        // The new session's ID goes on the single element; the dual branch below
                        // puts its ID on the dual element instead.
                        sessionId = SessionQueue.createAuthenticationSession(username, user).getSessionID();
                        if (sessionId != null)
                            logger.info("VIEW_STRINGS_NEW_SESSION", username);
                    }
                    else if (newDualString)
                    {
                        dualSessionId = SessionQueue.createAuthenticationSession(username, user).getSessionID();
                        if (dualSessionId != null)
                            logger.info("VIEW_STRINGS_NEW_DC_SESSION", username);
                    }
                    else
                    {
                        logger.info("LOG_VIEW_STRINGS", username);
                    }
                }
                // Built before the finally block closes the user, because stringsXml still reads
                // its username, rights and indexes.
                xml = stringsXml(user, sessionId, dualSessionId);
            }
            finally
            {
                if (user != null) user.close();
            }
        }
        // Rendering runs on every path and after the user is closed, so lookup failures reach the
        // page as entries in errors rather than as exceptions.
        displayXml(request, response, PathStore.Paths.UserStringsTemplateFile, xml, null, errors);
    }

    @Override
    protected void executeGet(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException
    {
        List<String> errors = new LinkedList<String>();
        // GET only displays: both flags are false, so no session is created.
        displayStrings(request, response, getUsername(request), false, false, errors);
    }

    @Override
    protected void executePost(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws IOException
    {
        List<String> errors = new LinkedList<String>();
        boolean newString = false;
        boolean newDualString = false;
        // Read from the HTTP session; it is the redirect target for the return button.
        String userList = (String)request.getSession().getAttribute("UserList");
        String cmd = request.getParameter("return");
        // Each button counts as pressed when its parameter is non-empty; return wins over show,
        // and show wins over show_dual.
        if (cmd != null && !"".equals(cmd))
        {
            response.sendRedirect(userList);
            // Returning here keeps displayStrings from writing to a response that has already been
            // redirected.
            return;
        }
        else
        {
            cmd = request.getParameter("show");
            if (cmd != null && !"".equals(cmd))
                newString = true;
            else
            {
                cmd = request.getParameter("show_dual");
                if (cmd != null && !"".equals(cmd))
                    newDualString = true;
            }
        }
        displayStrings(request, response, getUsername(request), newString, newDualString, errors);
    }

    private String stringsXml(PINsafeUser user, String sessionId, String dualSessionId)
    {
        // The root is created even for a null user, so a missing user yields an empty user-strings
        // document.
        Element xml = new Element("user-strings", new String[][]{{"xmlns", "http://dalrevel.com/user-strings"}});
        if (user != null)
        {
            Element userElem = new Element("user");
            userElem.addAttribute(new String[]{"username", user.getUsername()});
            Set<UserRight> rights = user.getRights();
            // Each right adds its own child element, so a user holding DUAL, SINGLE and SWIVLET
            // gets dual, single and token children in that order.
            if (rights.contains(UserRight.DUAL))
            {
                Element stringElem = new Element("dual");
                // When the on-demand dual channel setting is true, the dual element carries
                // ondemand="true", plus the session ID if one was just created; otherwise it
                // carries the user's current transport index.
                if (ConfigurationStore.getSection("server").getGroup("dualchannel").getBoolean("ondemand"))
                {
                    if (dualSessionId != null)
                        stringElem.addAttribute(new String[]{"sessionid", dualSessionId});
                    stringElem.addAttribute(new String[]{"ondemand", "true"});
                }
                else
                {
                    int index = user.getTransportIndex();
                    stringElem.addAttribute("index", String.valueOf(index));
                }
                userElem.addContent(stringElem);
            }
            if (rights.contains(UserRight.SINGLE))
            {
                Element singleElem = new Element("single");
                if (sessionId != null)
                    singleElem.addAttribute(new String[]{"sessionid", sessionId});
                userElem.addContent(singleElem);
            }
            // SWIVLET maps to a token element holding the token index; for example, an index of 4
            // gives index="4".
            if (rights.contains(UserRight.SWIVLET))
            {
                Element stringElem = new Element("token");
                int index = user.getTokenIndex();
                stringElem.addAttribute("index", String.valueOf(index));
                userElem.addContent(stringElem);            
            }
            xml.addContent(userElem);
        }
        // Serialised with an XML declaration for version 1.0 and UTF-8 encoding.
        return xml.toXML("1.0", "UTF-8");
    }
}
