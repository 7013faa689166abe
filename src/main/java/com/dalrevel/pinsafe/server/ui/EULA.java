package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the licence agreement and records whether it was accepted or rejected.
 */
public class EULA extends InterfaceServlet {
	    
    /**
     * Response to an HTTP "GET".
     */
    @Override
    protected void executeGet(HttpServletRequest request,
                              HttpServletResponse response,
                              String adminUser,String helpdeskUser)
        throws IOException {
    	
        Element xml = new Element("eula");
        Map<String, Object> params = new HashMap<String, Object>();
        // The template receives mustAccept as the string "true" until the EULA is accepted.
        params.put("mustAccept", (serverStore.isEULAAccepted() == true) ? "false" : "true"); 
        // Render the template into a string and then set the status to a code.
        displayXml(request,
                   response,
                   PathStore.Paths.EULAFile,
                   xml.toXML("1.0", "UTF-8"), 
                   params,
                   null);
    }

    /**
     * Response to an HTTP "POST".
     */
    @Override
    protected void executePost(HttpServletRequest request,
                               HttpServletResponse response,
                               String adminUser,String helpdeskUser)
        throws ServletException, IOException {
    	
        String accepted = request.getParameter("accept");
        String rejected = request.getParameter("reject");
        ConfigurationGroup group = ConfigurationStore.getSection("server").getGroup("versioninfo");
        // Each button is detected by a non-empty parameter. Accept is checked first, so it wins if
        // both are sent.
        if (accepted != null && !"".equals(accepted)) { //User has hit accept button
        	group.setBoolean("accepteula", true);
        	// Reloaded before the isEULAAccepted() check below, which reads from serverStore.
        	serverStore.reloadConfiguration(group, null, null);
        } else if (rejected != null && !"".equals(rejected)) { //User has refused to accept eula and hit reject button
        	group.setBoolean("accepteula", false);
        	serverStore.reloadConfiguration(group, null, null);
        }
        // When the EULA was rejected, or neither button was sent without a prior acceptance, the
        // page is shown again.
        if (!serverStore.isEULAAccepted()) { //EULA has NOT been accepted
        	executeGet(request, response, adminUser, helpdeskUser);
        	return;
        }
        //eula HAS been accepted
        Object redirectUrl = request.getSession().getAttribute("redirectUrl");
        // Same fallback as after login: no stored redirectUrl, or an empty one, leads to /status.
        if (redirectUrl == null || "".equals(redirectUrl))
            redirectUrl = "/status";
        response.sendRedirect(request.getContextPath() + redirectUrl);
    }

    /**
     * EULA page does require admin rights.
     */
    @Override
    protected boolean requiresAdmin() {
        return true;
    }
    
    @Override
    protected boolean requiresEula() {
        // Must stay false, otherwise a user who has not accepted could never reach the page that
        // accepts it.
        return false;
    }
}
