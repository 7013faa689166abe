/*
 * Handles AQL callbacks by taking "originator" as the sending device and "message" as the text,
 * then logging and passing both to processInboundSms. If either parameter is absent, nothing is
 * processed and no body is written.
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
public class AqlServlet extends AbstractInboundServlet {

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(AqlServlet.class);

	protected void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// Currently a basic implementation to read 'message' from aql which contains
		// the OTC.
		if (request.getParameter("originator") != null) {
			final String mobile = request.getParameter("originator");
			if (request.getParameter("message") != null) {
				final String otc = request.getParameter("message");
					
				LOGGER.info("LOG_INBOUND_MESSAGE", "AQL", mobile);
					
				processInboundSms(mobile, otc);
			}
		}
	}
}
