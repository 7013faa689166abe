/*
 * Serves the administration login page and turns a successful local authentication into an admin
 * or helpdesk web session. A GET sends visitors who already hold either role attribute to /status
 * and shows everyone else an empty form. A POST with action "login" checks username, password and
 * one-time code through LocalAuth, then loads the user to read its groups. It then renews the HTTP
 * session, sets the role attributes from those groups and redirects. A POST with action
 * "sessionstart" gets a session id for the user, and every path that does not redirect redraws the
 * form through loginXml and the "LoginTemplateFile" template. The remote address, and any
 * username, are pushed onto the log4j NDC for the request and cleared on each exit.
 */
package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.session.Session;
import com.dalrevel.pinsafe.user.LocalAuth;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.SessionID;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.NDC;

public class AdminLogin extends InterfaceServlet
{
    /**
     * One logger shared by every instance and request; the per-request context comes from the NDC
     * instead.
     */
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(AdminLogin.class);
    
    
    /**
     * The password goes into the page XML but is left out of the debug entry log.
     */
    private void displayLogin(HttpServletRequest request, HttpServletResponse response, String username, String password, String sessionid) throws IOException
    {
        logger.debugEntering(request, response, username, sessionid);
        
        String xml = loginXml(username, password, sessionid);
        displayXml(request, response, "LoginTemplateFile", xml, null, null);
        
        logger.debugLeaving();
    }
    
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Must run before any parameter is read, or the container decodes the body with its
        // default charset.
        request.setCharacterEncoding("UTF8");
        // Tags every log line of this request with the client address; NDC.clear below removes it
        // again.
        NDC.push(request.getRemoteAddr());
        logger.debugEntering(request, response);
        
        // Passing false means an anonymous visitor gets no session created just by viewing the
        // form.
        HttpSession session = request.getSession(false);
        if (session != null && (session.getAttribute("SwivelAdmin") != null || session.getAttribute("SwivelHelpDesk") != null))
        {
            response.sendRedirect(request.getContextPath() + "/status");
        }
        else
            displayLogin(request, response, "", "", "");
        
        logger.debugLeaving();
        NDC.clear();
    }
    
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Stays empty unless the sessionstart branch sets it, and loginXml writes no sessionid
        // element for an empty value.
        String sessionid = "";
        Session pssession = null;
        
        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());
        logger.debugEntering(request, response);
        
        // retrieve the posted parameters
        String username = "";
        // Missing parameters become "" so the length checks and the XML builder below never see
        // null.
        if (request.getParameter("username") != null)
            username = request.getParameter("username");
        if (username.length() > 0)
            NDC.push(username);
        String password = "";
        if (request.getParameter("password") != null)
            password = request.getParameter("password");
        String otc = "";
        if (request.getParameter("otc") != null)
            otc = request.getParameter("otc");
        
        String action = "";
        if (request.getParameter("action") != null)
            action = request.getParameter("action");
        
        // Any other action, including none, skips both branches and just redraws the form with the
        // posted values.
        if (action.equals("login"))
        {
            // A username and a one-time code are both required to attempt a login; the password
            // may be empty. Otherwise the form is shown again and nothing is logged.
            if (username.length() > 0 && otc.length() > 0)
            {
                // do the local auth
                LocalAuth cmd = new LocalAuth();
                if (cmd.login(request.getRemoteAddr(), username, password, otc, null))
                {
                    // retrieve the user to check user functions
                    PINsafeUser user = ModeManager.getMode().getUser(username);
                    if (user != null)
                    {
                        try
                        {
                            boolean allow = false;
                            
                            // they authenticated ok so setup the session
                            username = user.getUsername();
                            
                            // check they have the correct permissions
                            Set functions = user.getGroups();
                            // The session is renewed first and both role attributes are then
                            // dropped, so roles copied over from the old session cannot survive.
                            // For example, a session that held SwivelAdmin from an earlier login
                            // keeps neither attribute when this user has only HELPDESK.
                            HttpSession session = renewSession(request);
                            session.removeAttribute("SwivelAdmin");
                            session.removeAttribute("SwivelHelpDesk");
                            // ADMIN sets both attributes so an admin also passes helpdesk checks;
                            // HELPDESK alone sets only SwivelHelpDesk.
                            if (functions.contains(PINsafeUser.UserFunction.ADMIN))
                            {
                                allow = true;
                                session.setAttribute("SwivelAdmin", username);
                                session.setAttribute("SwivelHelpDesk", username);
                            }
                            
                            if (functions.contains(PINsafeUser.UserFunction.HELPDESK))
                            {
                                allow = true;
                                session.setAttribute("SwivelHelpDesk", username);
                            }
                            
                            if (allow)
                            {
                                logger.info("LOG_ADMIN_LOGIN_PASS");
                                
                                // Helpdesk-only users land on /users, anyone with ADMIN on
                                // /status.
                                if (!functions.contains(PINsafeUser.UserFunction.ADMIN))
                                    response.sendRedirect(request.getContextPath() + "/users");
                                else
                                    response.sendRedirect(request.getContextPath() + "/status");
                                
                                // The early return skips the cleanup at the end of the method, so
                                // the NDC is cleared here; the finally block still closes the
                                // user.
                                logger.debugLeaving();
                                NDC.clear();
                                return;
                            }
                            else
                                // not an admin or helpdesk
                                logger.info("LOG_ADMIN_LOGIN_NOT_ADMIN");
                        }
                        finally
                        {
                            // Runs on every exit from the try, including the redirect's return.
                            user.close();
                        }
                    }
                    else
                        logger.info("LOG_ADMIN_LOGIN_ERROR", LanguageStore.getPhrase("AGENT_ERROR_NO_PINSAFE_USER_DATA"));
                }
                else
                {
                    // The error is a phrase key translated through LanguageStore; an empty error
                    // is logged as a plain failure.
                    String error = cmd.getError();
                    if (error.length() > 0)
                        logger.info("LOG_ADMIN_LOGIN_ERROR", LanguageStore.getPhrase(error));
                    else
                        logger.info("LOG_ADMIN_LOGIN_FAIL");
                }
            }
        }
        else if (action.equals("sessionstart"))
        {
            if (username.length() > 0)
            {
                LocalAuth cmd = new LocalAuth();
                // Asks LocalAuth to start a session for this user from this address; its id is
                // returned in the redrawn form.
                pssession = cmd.sessionStart(request.getRemoteAddr(), username, null);
                if (pssession != null)
                {
                    logger.info("LOG_ADMIN_SESSION_START_PASS");
                    sessionid = pssession.getSessionID();
                }
                else
                    logger.info("LOG_ADMIN_SESSION_START_FAIL", LanguageStore.getPhrase(cmd.getError()));
            }
            
            // If the session start failed, a new id is made from the username instead. If that
            // throws, sessionid stays empty and the form is shown without one.
            if (username.length() > 0 && pssession == null)
            {
                // create a new secure session id
                try
                {
                    sessionid = SessionID.create(username);
                }
                catch (Exception e)
                {
                }
            }
        }
        
        // Reached on every path that did not redirect, and refills the form with the username,
        // password and any session id.
        displayLogin(request, response, username, password, sessionid);
        
        logger.debugLeaving();
        NDC.clear();
    }
    
    /**
     * Gives the request a new session id while keeping its state. Attributes are copied into a map
     * and the old session is invalidated before getSession(true), which would otherwise hand back
     * the same session. With no existing session, a new empty one is returned.
     */
    private HttpSession renewSession(HttpServletRequest request)
    {
        Map attributes = new HashMap();
        HttpSession old = request.getSession(false);
        if (old != null)
        {
            Enumeration names = old.getAttributeNames();
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                // Values are read before invalidate because the servlet API throws
                // IllegalStateException on reading an invalidated session.
                attributes.put(name, old.getAttribute(name));
            }
            old.invalidate();
        }
        
        HttpSession session = request.getSession(true);
        Iterator iterator = attributes.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            session.setAttribute((String)entry.getKey(), entry.getValue());
        }
        return session;
    }
    
    /**
     * Builds a namespaced login element and adds a child only for each non-empty value,
     * XML-encoding the text. For example, username "bob" with an empty password and session id
     * gives a login element whose only child is username.
     */
    private String loginXml(String username, String password, String sessionid)
    {
        // the password is deliberately left out of the debug log
        logger.debugEntering(username, sessionid);
        
        // generate the xml login container
        Element xml = new Element("login", new String[][]{
            {"xmlns", "http://dalrevel.com/login"}
        });
        
        if (username.length() > 0)
            xml.addContent(new Element("username", XmlEncoder.encode(username)));
        if (password.length() > 0)
            xml.addContent(new Element("password", XmlEncoder.encode(password)));
        if (sessionid.length() > 0)
            xml.addContent(new Element("sessionid", XmlEncoder.encode(sessionid)));
        
        String result = xml.toXML("1.0", "UTF-8");
        
        logger.debugLeaving();
        return result;
    }
}
