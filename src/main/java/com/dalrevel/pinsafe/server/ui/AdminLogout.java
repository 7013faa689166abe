/*
 * Logs a console user out by removing the admin and helpdesk attributes from the HTTP session and
 * showing a logout page through the logout template. Before doing so, GET looks for at least one
 * admin user who could log back in. Such a user holds a SINGLE, DUAL or SWIVLET right and is
 * either PINLESS or has a PIN of at least the policy pinsize, plus a non-empty password when the
 * password policy enforces one. If none qualifies and no "force" parameter is present, a warning
 * page is shown and the session is left as it is. POST does nothing.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminLogout extends InterfaceServlet {

    private static PINsafeLogger logger = PINsafeLogger.getLogger(AdminLogout.class);
    /**
     * The policy groups are read when checking admin credentials. pinGroup is set by its field
     * initializer and passwordGroup by the static block; both run once at class load.
     */
    private static ConfigurationGroup passwordGroup;
    private static ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").registerGroup("pin");

    static {
        passwordGroup = ConfigurationStore.getSection("policy").registerGroup("password");
    }

    /**
     * Display logout message.
     */
    private void displayLogout(HttpServletRequest request, HttpServletResponse response, String title, String message)
            throws IOException {
        String xml = logoutXml(title, message);
        displayXml(request, response, PathStore.Paths.LogoutTemplateFile, xml, null, null);
    }

    /**
     * Response to an HTTP "GET".
     */
    @Override
    protected void executeGet(HttpServletRequest request, HttpServletResponse response, String adminUser, String helpdeskUser)
            throws IOException {
        boolean validAdmin = false;
        Mode database = ModeManager.getMode();
        // With no mode available the credential check is skipped and the logout goes ahead.
        if (database == null) {
            validAdmin = true;
        } else {
            Set<String> adminUsers = database.getAdminUsers(0);
            if (adminUsers != null) {
                for (String adminName : adminUsers) {
                    PINsafeUser data = ModeManager.getMode().getUser(adminName);
                    if (data != null) {
                        try {
                            Set<UserRight> rights = data.getRights();
                            // A user with none of these three rights is passed over whatever its
                            // credentials are.
                            if ((rights.contains(UserRight.SINGLE)
                                    || rights.contains(UserRight.DUAL)
                                    || rights.contains(UserRight.SWIVLET))) {
                                // A PINLESS user qualifies without any credential check and ends
                                // the search.
                                if (rights.contains(UserRight.PINLESS)) {
                                    validAdmin = true;
                                    break;
                                } else {
                                    StringTuple credentials = data.getCredentials();
                                    // A user with no stored credentials is skipped; the finally
                                    // block still closes its record.
                                    if (credentials == null) {
                                        continue;
                                    }

                                    String password = credentials.a();
                                    String pin = credentials.b();
                                    // The PIN length is compared against the pinsize policy. For
                                    // example, with pinsize 4 a PIN "1234" passes and "123" does
                                    // not.
                                    if (pin.length() >= pinGroup.getLong("pinsize")) {
                                        // A password is needed only when enforcepassword is on.
                                        // With it off, an empty password still qualifies the user.
                                        if (!passwordGroup.getBoolean("enforcepassword") || password.length() > 0) {
                                            validAdmin = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } finally {
                            data.close();
                        }
                    }
                }
            }
        }

        String contextPath = request.getContextPath();
        // Any "force" parameter, even an empty one, skips the warning and logs out regardless of
        // the check.
        if (!validAdmin && request.getParameter("force") == null) {
            // Warn that there is no admin user defined who can log back in.
            displayLogout(
                    request,
                    response,
                    LanguageStore.getPhrase("logout_warning_title"),
                    LanguageStore.getPhrase(
                    "logout_warning_msg",
                    new Object[]{null}));
        } else {
            // Remove the login from the session.
            HttpSession session = request.getSession(true);
            // Only the two login attributes are removed; the HTTP session itself, and anything
            // else in it, stays.
            session.removeAttribute("SwivelAdmin");
            session.removeAttribute("SwivelHelpDesk");

            // And display a logout message.
            displayLogout(
                    request,
                    response,
                    LanguageStore.getPhrase("logout_title"),
                    LanguageStore.getPhrase(
                    "logout_msg",
                    contextPath + "/login"));

            // Logged only on an actual logout, not when the warning is shown.
            logger.info("LOG_ADMIN_LOGOUT");
        }
    }

    /**
     * Response to an HTTP "POST".
     */
    @Override
    protected void executePost(HttpServletRequest req, HttpServletResponse resp, String adminUser, String helpdeskUser)
            throws ServletException, IOException {
    }

    /**
     * Redirect target for the logout page.
     */
    @Override
    protected String getRedirectUrl(HttpServletRequest request) {
        // Always "/status", whatever the request.
        return "/status";
    }

    /**
     * Logout page XML.
     */
    private String logoutXml(String title, String message) {
        // Make the XML.
        Element xml
                = new Element("logout",
                new String[][]{
                    {"xmlns", "http://dalrevel.com/logout"}
                })
                .addContent(new Element("title", title))
                .addContent(new Element("message", message));

        // Turn the Element tree into an XML string.
        return xml.toXML("1.0", "UTF-8");
    }
}
