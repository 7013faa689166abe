/*
 * Logs an admin or helpdesk user out of the web console, but first warns them if logging out could
 * leave nobody able to log in again. Only GET is handled. The user is found through the inherited
 * getAdmin and getHelpDesk, and a request with neither is redirected to the context root.
 * Otherwise each admin user of the current mode is checked for a single, dual or token function
 * with a PIN at least the policy size, plus a password when policy enforces one. If any user
 * passes, or the request carries force, both role attributes are removed and the logout page is
 * shown. If not, a warning page links back here with force=true, and both pages are built by
 * logoutXml through "LogoutTemplateFile".
 */
package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Mode;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.NDC;

public class AdminLogout extends InterfaceServlet
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(AdminLogout.class);
    /**
     * Both policy groups are looked up once at class load and shared; pinsize and enforcepassword
     * are read from them on each logout check.
     */
    private static ConfigurationGroup passwordGroup = ConfigurationStore.getSection("policy").getGroup("password");
    private static ConfigurationGroup pinGroup = ConfigurationStore.getSection("policy").getGroup("pin");
    
    
    /**
     * Renders the given title and message through the "LogoutTemplateFile" template.
     */
    private void displayLogout(HttpServletRequest request, HttpServletResponse response, String logouttitle, String logoutmessage) throws IOException
    {
        logger.debugEntering(request, response, logouttitle, logoutmessage);
        
        String xml = logoutXml(logouttitle, logoutmessage);
        displayXml(request, response, "LogoutTemplateFile", xml, null, null);
        
        logger.debugLeaving();
    }
    
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());
        logger.debugEntering(request, response);
        
        // ensure they are actually logged on as an admin or helpdesk
        String adminUser = getAdmin(request);
        // The admin name is tried first and the helpdesk name second; either one becomes the NDC
        // user context.
        if (adminUser == null)
            // maybe they are just a help desk user
            adminUser = getHelpDesk(request);
        
        if (adminUser == null)
        {
            // they are not logged in as admin or helpdesk
            response.sendRedirect(request.getContextPath());
        }
        else
        {
            NDC.push(adminUser);
            
            // check if they can safely logout
            boolean allow = false;
            Mode mode = ModeManager.getMode();
            // With no mode there are no users to check, so logout goes ahead without a warning.
            if (mode == null)
                allow = true;
            else
            {
                // get a list of the admin users
                Set users = mode.getAdminUsers(0);
                if (users != null)
                {
                    // look through and see if there is one with proper credentials
                    Iterator iterator = users.iterator();
                    while(iterator.hasNext())
                    {
                        // get a user
                        String username = (String)iterator.next();
                        // Each user record is opened through the mode and closed in the finally
                        // block, including after the break.
                        PINsafeUser user = ModeManager.getMode().getUser(username);
                        if (user != null)
                        {
                            try
                            {
                                // do these credentials allow us to login safely?
                                Set functions = user.getGroups();
                                if (functions.contains(PINsafeUser.UserFunction.SINGLE) || functions.contains(PINsafeUser.UserFunction.DUAL) || functions.contains(PINsafeUser.UserFunction.TOKEN))
                                {
                                    // check the credentials are valid first
                                    Tuple credentials = user.getCredentials();
                                    String password = (String)credentials.a();
                                    // The second credential element must be at least pinsize long,
                                    // and the first must be non-empty only when enforcepassword is
                                    // on. For example, with pinsize 4, "1234" passes; if
                                    // enforcepassword is true and the password is "", the user
                                    // does not count.
                                    if (((String)credentials.b()).length() >= pinGroup.getLong("pinsize") && (!passwordGroup.getBoolean("enforcepassword") || password.length() > 0))
                                    {
                                        // ok we can quit now, don't need to check all users
                                        allow = true;
                                        // One qualifying user is enough, so the rest of the set is
                                        // not checked.
                                        break;
                                    }
                                }
                            }
                            finally
                            {
                                user.close();
                            }
                        }
                    }
                }
            }
            
            String contextPath = request.getContextPath();
            // The force parameter bypasses the check whatever its value; the warning page's link
            // supplies it.
            if (allow || request.getParameter("force") != null)
            {
                // try to logout as normal
                HttpSession session = request.getSession(true);
                // Only the two role attributes are removed, so the session and any other
                // attributes remain.
                session.removeAttribute("SwivelAdmin");
                session.removeAttribute("SwivelHelpDesk");
                
                String logouttitle = LanguageStore.getPhrase("logout_title");
                // The message phrase is filled with the login page address so the page can link
                // back to it.
                String logoutmessage = LanguageStore.getPhrase("logout_msg", contextPath + "/login");
                displayLogout(request, response, logouttitle, logoutmessage);
                
                logger.info("LOG_ADMIN_LOGOUT");
            }
            else
            {
                // ask the user if they really want to logout
                String logouttitle = LanguageStore.getPhrase("logout_warning_title");
                // The warning message is formatted with the force-logout link.
                String logoutmessage = LanguageStore.getPhrase("logout_warning_msg", new Object[] 
                    {
                        contextPath + request.getServletPath() + "?force=true"
                    });
                displayLogout(request, response, logouttitle, logoutmessage);
            }
        }
        
        logger.debugLeaving();
        NDC.clear();
    }
    
    /**
     * Both title and message are always added, XML-encoded; the finished document is also passed
     * to the debug leaving log.
     */
    private String logoutXml(String logouttitle, String logoutmessage)
    {
        logger.debugEntering(logouttitle, logoutmessage);
        
        // generate the xml logout container
        Element xml = new Element("logout", new String[][]{
            {"xmlns", "http://dalrevel.com/logout"}
        });
        
        xml.addContent(new Element("title", XmlEncoder.encode(logouttitle)));
        xml.addContent(new Element("message", XmlEncoder.encode(logoutmessage)));
        
        String result = xml.toXML("1.0", "UTF-8");
        
        logger.debugLeaving(result);
        return result;
    }
}
