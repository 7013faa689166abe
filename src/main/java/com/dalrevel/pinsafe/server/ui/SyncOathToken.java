package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.oath.token.OathException;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Two-step token synchronisation form. GET remembers the chosen serial id in the session, and POST
 * reads it back from there rather than from the form.
 */
public class SyncOathToken extends InterfaceServlet {

    private static final String OATH_TOKENS_PAGE = "/config/oath/oathtokens";
    /**
     * The key is prefixed with the class name so it cannot clash with other session attributes.
     */
    private static final String SERIALID_ATTRIBUTE = SyncOathToken.class.getName() + ".serialid";
    private String serialid = "";

    public SyncOathToken() {}

    @Override
    protected void executeGet(final HttpServletRequest req, final HttpServletResponse resp, final String admin, final String helpdesk) throws ServletException, IOException {
        // The token to synchronise is identified by the "serialid" request parameter.
        final Map<String, Object> params = new TreeMap<String, Object>();
        final String requestSerialId = req.getParameter("serialid");
        // The session is created if needed so the following POST can find the serial id. A missing
        // parameter stores null, which removes the attribute.
        req.getSession(true).setAttribute(SERIALID_ATTRIBUTE, requestSerialId);
        // The token may be null. The page then renders with an empty username and serial id.
        final OathToken token = ModeManager.getMode().getOathTokenForSerialId(requestSerialId);

        displayXml(req, resp, PathStore.Paths.OathSyncToken, getXMLToReturnAsString(token), params, null);
    }

    @Override
    protected void executePost(final HttpServletRequest req, final HttpServletResponse resp, final String admin, final String helpdesk) throws ServletException, IOException {
        String action = "";
        final String submit = req.getParameter("oath_sync_save");
        // An absent or empty save parameter is treated as Cancel, which sends the user back to the
        // token list.
        if ((submit == null) || "".equals(submit)) {
            // The cancel button was pushed. Return user to oath Tokens.
            resp.sendRedirect(req.getContextPath() + OATH_TOKENS_PAGE);
            return;
        }
        else {
            action = "done";
            final List<String> errors = new LinkedList<String>();

            // 2 One Time Passwords are required, ensure they are provided - form validation
            final String otp1 = req.getParameter("oath_sync_otp1");
            final String otp2 = req.getParameter("oath_sync_otp2");
            req.getParameter("oath_sync_username");
            boolean bErrorsExist = false;
            // Each blank password adds its own message, so both can be reported in one response.
            if ((null == otp1) || otp1.equals("")) {
                errors.add("One time password 1 cannot be blank");
                bErrorsExist = true;
            }

            if ((null == otp2) || otp2.equals("")) {
                errors.add("One time password 2 cannot be blank");
                bErrorsExist = true;
            }
            // The token comes from the serial id saved by GET. With no session or no saved value,
            // the lookup uses "".
            OathToken token = ModeManager.getMode().getOathTokenForSerialId(getSessionSerialId(req));
            if (bErrorsExist) {
                // Validation failed; the messages are shown with the form and no sync is attempted.
            }
            else if (token != null) {
                try {
                    // Try to sync with the supplied OTPs
                    int event = token.manualSynchToken(otp1, otp2);
                    // Test return value
                    if (event != -99) { // TOKEN_OK
                        // Token synchronised?, update DB with new event count
                        // try and update the token with new event count, if this fails
                        // we have a token that is out of sync as we need to handle it as
                        // tho it were in "errored"
                        if (!ModeManager.getMode().updateOathTokenEventCount(token.getSerialNumber(), event)) {
                            // The token synchronised, but the new count was not stored, so it is
                            // reported as a failure.
                            errors.add("UNABLE_TO_SYNC_TOKEN");
                        }
                        else {
                            errors.add("Token Synced Correctly");
                            // After a successful save the token is cleared, so the redisplayed
                            // form shows empty fields.
                            token = null;
                        }
                    }
                    else {
                        errors.add(LanguageStore.getPhrase("OATH_SYNC_FAILURE"));
                        bErrorsExist = true;
                    }
                }
                catch (final OathException e) {
                    errors.add("TOKEN_BAD_SEED");
                    bErrorsExist = true;
                }
            }
            else {
                // If we have no token here, we have a serious problem
                bErrorsExist = true;
                errors.add("OATH_TOKEN_NOT_FOUND_FOR_USER");
            }
            final Map<String, Object> params = new TreeMap<String, Object>();
            // The errors list carries success and failure messages alike and is shown with the
            // form.
            displayXml(req, resp, PathStore.Paths.OathSyncToken, getXMLToReturnAsString(token), params, errors);

            return;
        }
    }

    /**
     * Never returns null. A missing session, a missing attribute or a non-String value all give
     * "".
     */
    private String getSessionSerialId(final HttpServletRequest req) {
        final HttpSession session = req.getSession(false);
        final Object value = (session != null) ? session.getAttribute(SERIALID_ATTRIBUTE) : null;
        return (value instanceof String) ? (String) value : "";
    }

    /**
     * A null token still yields a token element, with empty username and serialid attributes.
     */
    private String getXMLToReturnAsString(final OathToken token) {
        final Element xml = new Element("token-edit", new String[][] {{"xmlns", "http://dalrevel.com/edit-oath-sync"}});
        Element tokenElem;
        if (token != null) {
            tokenElem = new Element("token", new String[][] {{"username", token.getUserName()}});
            tokenElem.addAttribute("serialid", token.getSerialNumber());
        }
        else {
            tokenElem = new Element("token", new String[][] {{"username", ""}});
            tokenElem.addAttribute("serialid", "");
        }

        xml.addContent(tokenElem);
        return xml.toXML();
    }

}
