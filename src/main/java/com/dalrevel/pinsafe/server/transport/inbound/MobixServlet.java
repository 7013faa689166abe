/*
 * Handles Mobix callbacks using "originator" as the sending device. The text comes from a
 * "confirm" parameter or, failing that, from "message", and is logged and passed to
 * processInboundSms.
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
public class MobixServlet extends AbstractInboundServlet {

	
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(MobixServlet.class);

	protected void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		System.out.println("MobixServlet::processRequest");
		if (request.getParameter("originator") != null) {
			final String mobile = request.getParameter("originator");

			// When both parameters are sent, only "confirm" is processed and "message" is ignored.
			if (request.getParameter("confirm") != null) {
				final String confirm = request.getParameter("confirm");
				request.getParameter("loginurl");
				LOGGER.info("LOG_INBOUND_MESSAGE", "MOBIX", mobile);
				
				processInboundSms(mobile, confirm);
			} else if (request.getParameter("message") != null) {
				System.out.println("Retrieved login mode");
				final String otc = request.getParameter("message");
				
				LOGGER.info("LOG_INBOUND_MESSAGE", "MOBIX", mobile);
				
				processInboundSms(mobile, otc);
			}
		}
	}
}
