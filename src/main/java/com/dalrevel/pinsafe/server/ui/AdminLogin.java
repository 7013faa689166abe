/*
 * Spring controller for "/login" that shows the console login form and handles its submissions.
 * GET sends a user who is already logged in to their start page, and otherwise renders an empty
 * form. POST reads the username, password, otc and action parameters. Action "login" authenticates
 * through LocalAuth, checks the user's rights, records the login in the HTTP session and
 * redirects. Action "sessionstart" starts an authentication session and redisplays the form with
 * its id. Every path that does not redirect ends in loginXml plus displayXml on the login
 * template.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.policy.ConsoleLoginPolicy;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.SessionID;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.NDC;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/login")
public class AdminLogin extends InterfaceServlet {

    /**
     * One static logger shared by every request this controller serves.
     */
    private static PINsafeLogger logger = PINsafeLogger.getLogger(AdminLogin.class);

    /**
     * Display login form.
     */
    private void displayLogin(HttpServletRequest request, HttpServletResponse response, String username, String password, String sessionID, List<String> errors)
            throws IOException {
        // The errors list may be null; GET passes null, and POST passes a list that may be empty.
        String xml = loginXml(username, password, sessionID);
        displayXml(request, response, PathStore.Paths.LoginTemplateFile, xml, null, errors);
    }

    /**
     * Response to an HTTP "GET".
     */
    @Override
    protected void executeGet(HttpServletRequest request, HttpServletResponse response, String adminUser, String helpdeskUser)
            throws IOException {
        // The admin check comes first, so a user holding both rights goes to /status, and a
        // helpdesk-only user goes to /users.
        if (adminUser != null) {
            response.sendRedirect(request.getContextPath() + "/status");
        } else if (helpdeskUser != null) {
            response.sendRedirect(request.getContextPath() + "/users");
        } else {
            displayLogin(request, response, "", "", "", null);
        }
    }

    /**
     * Response to an HTTP "POST".
     */
    @Override
    protected void executePost(HttpServletRequest request, HttpServletResponse response, String adminUser, String helpdeskUser)
            throws IOException {
        // id stays empty unless the sessionstart action fills it, and loginXml emits a sessionid
        // element only for a non-empty id.
        String id = "";
        Session session = null;

        String username = "";
        if (request.getParameter("username") != null) {
            username = request.getParameter("username");
        }
        // Pushes the username onto the log4j diagnostic context of this thread only when one was
        // given, so later log lines from this request are tagged with it.
        if (username.length() > 0) {
            NDC.push(username);
        }

        String password = "";
        if (request.getParameter("password") != null) {
            password = request.getParameter("password");
        }

        String OTC = "";
        if (request.getParameter("otc") != null) {
            OTC = request.getParameter("otc");
        }

        String action = "";
        if (request.getParameter("action") != null) {
            action = request.getParameter("action");
        }

        // error stays null for any other action, and for a login with no username or no OTC, so in
        // those cases the form comes back with no error message.
        String error = null;
        if (action.equals("login")) {
            // Only the username and the OTC must be non-empty here; an empty password still goes
            // to auth.login.
            if (username.length() > 0 && OTC.length() > 0) {
                // Now get the corresponding user.
                LocalAuth auth = LocalAuth.authForUser(username);
                if (auth != null) {
                    // Try to authenticate.
                    if (auth.login(request.getRemoteAddr(), false, password, OTC, false, null)) {
                        //authenticated ok - but are they an admin??
                        PINsafeUser data = ModeManager.getMode().getUser(username);
                        try {
                            boolean isAdmin = false;
                            // From here on, username holds the form stored in the user record
                            // rather than the typed one.
                            username = data.getUsername();
                            Set<UserRight> rights = data.getRights();
                            HttpSession httpSession = request.getSession(true);
                            // Both attributes are cleared before any is set, so rights from an
                            // earlier login in the same session do not survive. For example, an
                            // admin who then logs in as a helpdesk-only user would otherwise keep
                            // SwivelAdmin.
                            httpSession.removeAttribute("SwivelAdmin");
                            httpSession.removeAttribute("SwivelHelpDesk");
                            // ADMIN sets both attributes, and HELPDESK sets only SwivelHelpDesk,
                            // so an admin also passes helpdesk checks.
                            if (rights.contains(UserRight.ADMIN)) {
                                isAdmin = true;
                                httpSession.setAttribute("SwivelAdmin", username);
                                httpSession.setAttribute("SwivelHelpDesk", username);
                            }
                            if (rights.contains(UserRight.HELPDESK)) {
                                isAdmin = true;
                                httpSession.setAttribute("SwivelHelpDesk", username);                                
                            }
                            if (isAdmin) {
                                // All well.
                                logger.info("LOG_ADMIN_LOGIN_PASS");
                                // A helpdesk-only user always goes to /users. An admin goes to the
                                // session's redirectUrl, or to /status when that is absent or
                                // empty. For example, a redirectUrl of "/users" sends an admin to
                                // contextPath + "/users".
                                if(!rights.contains(UserRight.ADMIN)){
                                    response.sendRedirect(request.getContextPath() + "/users");
                                } else {
                                    Object redirectUrl = request.getSession().getAttribute("redirectUrl");
                                    if (redirectUrl == null || "".equals(redirectUrl))
                                        redirectUrl = "/status";
                                    response.sendRedirect(request.getContextPath() + redirectUrl);
                                }
                                // Returning skips the form redisplay, and the finally block still
                                // closes the user record.
                                return;
                            }
                            // The user authenticated but holds neither right. Both attributes were
                            // removed and not set again, so the session keeps no console login.
                            logger.info("LOG_ADMIN_LOGIN_NOT_ADMIN");
                            error = "ERR_LOGIN_INVALID";
                        } finally {
                            // Runs on every exit from the try, including the redirect return.
                            data.close();
                        }
                    } else {
                        // No go.
                        error = auth.getError();
                        // When LocalAuth gives no error code, the generic ERR_LOGIN_INVALID is
                        // used instead.
                        if (error == null || error.length() == 0) {
                            error = "ERR_LOGIN_INVALID";
                        }
                        logger.warn("LOG_ADMIN_LOGIN_ERROR",
                                username,
                                LanguageStore.getPhrase(error));
                    }
                } else {
                    // No such user presumably.
                    logger.info("LOG_ADMIN_LOGIN_ERROR",
                            username,
                            LanguageStore.getPhrase("NO_PINSAFE_DATA_FOR_THAT_USER"));
                    // An unknown user gets the same error code as a failed login, so the form
                    // shows the same message for both.
                    error = "ERR_LOGIN_INVALID";
                }
            }
        } else if (action.equals("sessionstart")) {
            // Starting a session.
            if (username.length() > 0) {
                // Needs only a username; the password and OTC are ignored for this action.
                LocalAuth auth = LocalAuth.authForUser(username);
                if (auth != null) {
                    // Now attempt to start the session.
                    session = auth.sessionStart(request.getRemoteAddr(), null);
                    if (session != null) {
                        // Started OK!
                        logger.info("LOG_ADMIN_SESSION_START_PASS");
                        // The id of the started session is echoed into the redisplayed form.
                        id = session.getSessionID();
                    } else {
                        logger.info("LOG_ADMIN_SESSION_START_FAIL",
                                LanguageStore.getPhrase(auth.getError()));
                    }
                } else {
                    // No such user presumably.
                    logger.info("LOG_ADMIN_SESSION_START_FAIL", username);
                }
            }
            // When no session was started, because the user is unknown, the start failed or
            // LocalAuth returned null, the form still shows an id. The page therefore has the same
            // shape whether or not the user exists.
            if (username.length() > 0 && session == null) {
                // Make up a session id regardless.
                try {
                    id = SessionID.create(username);
                } catch (UnsupportedEncodingException e) {
                    // If the id cannot be created, id stays empty and no sessionid element is
                    // rendered.
                    logger.warn("LOG_ADMIN_SESSION_START_FAIL", e);
                }
            }
        }

        // Whatever the specific error code, the page shows only the one generic
        // LOG_ADMIN_LOGIN_FAIL phrase; the specific reason goes only to the log.
        List<String> errors = new LinkedList<String>();
        if (error != null && !"".equals(error)) {
            errors.add(LanguageStore.getPhrase("LOG_ADMIN_LOGIN_FAIL"));
        }

        // Redisplay the login.
        displayLogin(request, response, username, password, id, errors);
    }

    /**
     * Login page XML.
     */
    private String loginXml(String username, String password, String sessionID) {
        // Make the XML.
        Element xml = new Element("login",
                new String[][]{
                    {"xmlns", "http://dalrevel.com/login"}
                });

        // Add show page item if requested.
        ConsoleLoginPolicy policy = ConsoleLoginPolicy.getInstance();
        // The console login policy flags become "true"/"false" attributes on the root element for
        // the template to read.
        xml.addAttribute(new String[]{"showPassword", Boolean.toString(policy.showPassword())});
        xml.addAttribute(new String[]{"showTuring", Boolean.toString(policy.showTuring())});
        // autoTuring is true only when both showTuring and autoShowTuring are true. For example,
        // with showTuring false it is "false" whatever autoShowTuring says.
        xml.addAttribute(new String[]{"autoTuring", Boolean.toString(policy.showTuring() && policy.autoShowTuring())});

        // An empty value produces no element at all rather than an empty one.
        if (username.length() > 0) {
            xml.addContent(new Element("username", username));
        }
        if (password.length() > 0) {
            xml.addContent(new Element("password", password));
        }
        if (sessionID.length() > 0) {
            xml.addContent(new Element("sessionid", sessionID));
        }
        // Turn the Element tree into an XML string.
        return xml.toXML("1.0", "UTF-8");
    }

    /**
     * Login page does NOT require admin rights.
     */
    @Override
    protected boolean requiresAdmin() {
        // The login page must be reachable before anyone is logged in, so it declares no admin
        // requirement.
        return false;
    }

    /**
     * No need to check eula for login page.
     */
    @Override
    protected boolean requiresEula() {
        // It also declares no EULA requirement, so it stays reachable before the EULA is accepted.
        return false;
    }

    /**
     * No need to check helpdesk rights for login page.
     */
    @Override
    protected boolean requiresHelpdesk() {
        // Nor does it need helpdesk rights.
        return false;
    }
}
