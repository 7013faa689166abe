/*
 * Test servlet that takes a login form post and sends the username, password and one-time code as
 * an agent XML request to the server and agent secret named in the form. It then redirects back to
 * a login page with the outcome. The redirect target comes from the url parameter only when that
 * is a path on this host; otherwise a fixed test page is used. Neither admin nor helpdesk rights
 * are required.
 */
package com.dalrevel.pinsafe.server.ui.test;

import com.dalrevel.pinsafe.client.agent.AgentXmlRequest;
import com.dalrevel.pinsafe.server.ui.InterfaceServlet;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessLogin
extends InterfaceServlet
{
    @Override
    protected void executeGet(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk)
    throws ServletException, IOException
    {
        /* Do nothing. */
    }

    @Override
    protected void executePost(HttpServletRequest req, HttpServletResponse resp, String admin, String helpdesk)
    throws ServletException, IOException
    {
        String result = "";
        String username = req.getParameter("username");
        // A missing or empty username or OTC stops before any request is sent; the password is
        // passed through as given.
        if (username != null && !"".equals(username))
        {
            String password = req.getParameter("password");
            String otc = req.getParameter("otc");
            if (otc != null && !"".equals(otc))
            {
                /* Generate the agent XML request and send it to the specified server. */
                AgentXmlRequest request = new AgentXmlRequest(req.getParameter("swivelserver"), req.getParameter("agentsecret"));
                request.login(username, password, otc);
                // After this block result holds either a failure text or the agent's result, so it
                // is never empty.
                if (! request.send())
                    result = "Failed to submit request";
                else
                    result = "Login result: " + request.getAgentResult();
            }
            else
                result = "No OTC entered";
        }
        else
        {
            username = "";
            result = "No username entered";
        }

        StringBuilder url = new StringBuilder(req.getContextPath());
        String returnUrl = req.getParameter("url");
        // Example: url=//example.org/x fails the check and is replaced by /test/Login.jsp, so the
        // redirect stays under this context path.
        if (!isLocalPath(returnUrl))
            returnUrl = "/test/Login.jsp";
        url.append(returnUrl);

        // The first query parameter uses ? and the second &. For example, user bob with result "No
        // OTC entered" gives /test/Login.jsp?username=bob&result=No+OTC+entered, since URLEncoder
        // turns spaces into +.
        char separator = '?';
        if (username != null && !"".equals(username))
        {
            url.append("?username=");
            url.append(URLEncoder.encode(username, "UTF-8"));
            separator = '&';
        }

        if (result != null && !"".equals(result))
        {
            url.append(separator);
            url.append("result=");
            url.append(URLEncoder.encode(result, "UTF-8"));
        }

        resp.sendRedirect(url.toString());
    }

    /**
     * Accepts only paths that start with a single slash: / and /test pass, while null, test,
     * //host and /\host fail, since a leading double slash is read by browsers as the start of a
     * host name.
     */
    private static boolean isLocalPath(String path)
    {
        if (path == null || !path.startsWith("/"))
            return false;
        return path.length() == 1 || (path.charAt(1) != '/' && path.charAt(1) != '\\');
    }

    @Override
    protected boolean requiresAdmin()
    {
        return false;
    }

    @Override
    protected boolean requiresHelpdesk()
    {
        return false;
    }
}
