/*
 * Handles Nexmo callbacks, taking the "to" number as the device that sent the message and "digits"
 * as its text.
 */
package com.dalrevel.pinsafe.server.transport.inbound;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of Inbound Servlet
 * 
 **/
public class NexmoServlet extends AbstractInboundServlet {

	
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(NexmoServlet.class);

	protected void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
			
		// Both parameters are required; if either is missing, the request is ignored and no
		// response body is written.
		if (request.getParameter("to") != null) {
			final String mobile = request.getParameter("to");
			
			if (request.getParameter("digits") != null) {
				final String otc = request.getParameter("digits");
											
				processInboundSms(mobile, otc);
			}
		}
	}
}
