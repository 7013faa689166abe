/*
 * Contract for a transport that handles an inbound SMS directly from the HTTP request and
 * response.
 */
package com.dalrevel.pinsafe.server.transport.inbound;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InboundTransport {

	public void processInboundSms(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
