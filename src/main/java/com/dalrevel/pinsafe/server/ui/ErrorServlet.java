/*
 * Renders one error page for every request it receives. The page is an "error" XML document that
 * carries whether the server is valid ("yes"/"no") and the context path, passed through the error
 * template. doGet, executeGet and executePost all call the same displayErrorXml, so the method and
 * any admin or helpdesk user make no difference to the output. The page declares no EULA or
 * helpdesk requirement.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This class provides generic error handling to requests. 
 */
@Controller
@RequestMapping(value = {"/error"})
public class ErrorServlet extends InterfaceServlet {

    private static final long serialVersionUID = 1L;
    
    private void displayErrorXml(HttpServletRequest request, HttpServletResponse response) {
        Element xml = new Element("error", new String[][]{{"xmlns", "http://dalrevel.com/error"}});
        // The attribute value is "yes" or "no" from Config.isPinsafeValid(), read fresh on each
        // request.
        Element validElem = new Element("PinsafeValid",new String[][]{{"value", Config.isPinsafeValid() ? "yes":"no"}});
        xml.addContent(validElem);
        Element urlElem = new Element("PinsafeUrl");
        // The context path goes in as text content, so the template can build links back into the
        // application.
        urlElem.addContent(request.getContextPath());
        xml.addContent(urlElem);
        displayXml(request, response, PathStore.Paths.ErrorTemplateFile, xml.toXML("1.0", "UTF-8"), null, null);
    }

    /**
     * Renders without the validity check of InterfaceServlet.doGet: while the server is not valid
     * that check redirects every GET here, so inheriting it would redirect to itself.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        displayErrorXml(request, response);
    }

     @Override
    protected void executeGet(HttpServletRequest request, HttpServletResponse response, String adminUser, String helpdeskUser) 
            throws ServletException, IOException {
        displayErrorXml(request, response);
    }
     // POST renders the same page as GET, so a failed form submission also lands on this page.
     @Override
    protected void executePost(HttpServletRequest request, HttpServletResponse response, String adminUser, String helpdeskUser) 
            throws ServletException, IOException {
        displayErrorXml(request, response);
    }
    
// The error page needs no accepted EULA and no helpdesk rights, so it can still be shown while
// those checks fail.
@Override
    protected boolean requiresEula() {
        return false;
    }    
    @Override
    protected boolean requiresHelpdesk() {
        return false;
    }   
}
