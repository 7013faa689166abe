package com.dalrevel.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Proxy servlet for the Single channel image servlet within the PINsafe server. This will ensure that
 * any images appear on https pages securely.
 * 
 */
@SuppressWarnings("serial")
public class SCImageProxy extends HttpServlet {
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Properties props;
		
		// A session holding the client settings under "settings" must already exist, because
		// getSession(false) will not create one.
		HttpSession session = request.getSession(false);
		props = (Properties)session.getAttribute("settings");
			
		//Create a new PINsafe client using the props set by the user
		PINsafeClient pc = new PINsafeClient (props);	
		
		String sessionId = request.getParameter("sessionid");
		
		// Without a sessionid, a new PINsafe session is started for the given username, or an
		// empty username if none is sent.
		if (sessionId == null || "".equals(sessionId)) {
			String username = "";
			if (request.getParameter("username") != null) {
				username = request.getParameter("username");
			}
			sessionId = pc.startSession (username);
		}
		
		InputStream in = pc.singleChannelImage(sessionId);
		
		OutputStream os;
		byte[] bs;
		int count;

		response.setHeader("Cache-Control", "no-store"); //HTTP 1.1
		response.setHeader("Pragma", "no-cache"); //HTTP 1.0
		response.setHeader("Expires", "0"); //Prevents caching at the proxy server
		os = response.getOutputStream();
		bs = new byte[1024];
		
		// Copy the image through in 1024-byte chunks until read reports no more data.
		try {
			while ((count = in.read(bs, 0, bs.length)) > 0) {
				os.write(bs, 0, count);
			}
		} finally {
			in.close();
		}
		response.flushBuffer();
	}
}
