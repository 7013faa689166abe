/*
 * Receives inbound SMS callbacks over HTTP GET or POST, tags the logging context with the caller's
 * address and hands each request to a subclass's processRequest. Subclasses pull the sender and
 * text out of the request and call processInboundSms. That method resolves the sender to a user,
 * offers the text to the stop processor first, and forwards it to the session queue only when it
 * was not a stop keyword and the user is known. returnResultCode writes a bare numeric body with
 * no-cache headers.
 */
package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public abstract class AbstractInboundServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The encoding has to be set before any parameter is read, or the container may already
		// have decoded the body with its default charset.
		request.setCharacterEncoding("UTF8");
		// The remote address goes into the log context so every log line written while processing
		// carries it.
		NDC.push(request.getRemoteAddr());
		
		try {
			processRequest(request, response);
		} finally {
			// Cleared in finally so that a pooled thread does not carry this address into its next
			// request, even when processRequest throws.
			NDC.clear();
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF8");
		NDC.push(request.getRemoteAddr());
		
		try {
			processRequest(request, response);
		} finally {
			NDC.clear();
		}
	}
	
	protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	
	/**
	 * Processes an inbound SMS
	 * 
	 * @param smsSender The device which sent the message 
	 * @param message The message contents
	 */
	protected void processInboundSms(final String smsSender, final String message) {
		// Two-step lookup: first find which user attribute holds this sender value, then find the
		// user who has that attribute set to it.
		final String attname = ModeManager.getMode().getAttributeNameByAttributeValue(smsSender);
		final String username = ModeManager.getMode().getUsernameByAttribute(attname, smsSender);
		String stopusername;
		// Unknown senders still go through stop handling under the name "UNKNOWN", so a stop reply
		// can be queued for them.
		if (username == null) {
			stopusername = "UNKNOWN";
		} else {
			stopusername = username;
		}
		StopMessageProcessor sp = PinsafeTransportManager.getInstance().getStopProcessor();
	
		
		// The stop processor sees every message first. For example, an unknown sender texting
		// "1234" gets false back from the stop processor, but username is null, so the message is
		// dropped.
		if (!sp.processMessage(stopusername, message, smsSender) && username != null) {
			SessionQueue.processMessage(username, message);
		}

	}


	/**
	 * Sets the response code
	 * 
	 * @param response The response to configure
	 * @param code The result code to return
	 * 
	 * @throws IOException If an error handling the response occurs
	 */
	protected void returnResultCode(final HttpServletResponse response, final int code) throws IOException {
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");	
		response.setHeader("Expires", "0");
		response.setContentType("text/plain");
	
		// Closing after the flush commits the response, so nothing more can be written to it.
		final PrintWriter responseWriter = response.getWriter();
		responseWriter.print(code);
		responseWriter.flush();
		responseWriter.close();
	}
}
