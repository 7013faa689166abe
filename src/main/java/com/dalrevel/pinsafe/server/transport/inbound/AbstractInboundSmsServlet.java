/*
 * Base for servlets that receive inbound SMS over HTTP. GET and POST are handled the same way: the
 * request encoding is set, the caller's address is pushed onto the log4j diagnostic context for
 * the length of the request, and the work is delegated to the subclass's processRequest.
 * processInboundSms sends the text first to the stop-message processor, and only if that declines
 * it is the text queued as a one-time code for the sending user.
 */
package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public abstract class AbstractInboundSmsServlet extends HttpServlet
{
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The encoding has to be set before any parameter is read, or non-ASCII message text may
        // be decoded wrongly.
        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());
        try
        {
            processRequest(request, response);
        }
        finally
        {
            // The context is cleared in finally so that a pooled request thread does not carry
            // this client's address into later log lines, even after an exception.
            NDC.clear();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.setCharacterEncoding("UTF8");
        NDC.push(request.getRemoteAddr());
        try
        {
            processRequest(request, response);
        }
        finally
        {
            NDC.clear();
        }
    }
    
    protected void processInboundSms(String mobile, String otc)
    {
        /* Check the users stop attribute and if not STOP process the message */
        String username = ModeManager.getMode().getUsernameByDest(mobile);
        
        String stopusername;
        // A number with no matching user is still offered to the stop processor under the name
        // "UNKNOWN", so stop requests from unknown numbers are seen.
        if (username == null)
        {
            stopusername = "UNKNOWN";
        }
        else
        {
            stopusername = username;
        }
        StopMessageProcessor sp = PinsafeTransportManager.getInstance().getStopProcessor();
        // A false return means the stop processor did not consume the text. Only then, and only
        // for a known user, is it delivered as a code to the session queue.
        if (!sp.processMessage(stopusername, otc, mobile))
        {
            if (username != null)
                SessionQueue.processMessage(username, otc);
        }
    }

    protected abstract void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException;

}
