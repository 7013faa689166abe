package com.dalrevel.pinsafe.server.session;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * TextById returns the security string as text for a session looked up by an
 * id.
 * 
 */

public class TextById extends AbstractIdServlet {
	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Deliver the text that comprises the security string.
	 * 
	 * @param response
	 *            the servlet response
	 * @param securityString
	 *            the security string
	 * @param pinless
	 *            true if the user is pinless, false otherwise
	 * @throws IOException
	 *             if an IO error occurs
	 */

	@Override
	protected void deliverLocal(HttpServletResponse response,
			String securityString, boolean pinless) throws IOException {
		// Pinless users get only the string. Others get the digit row "1234567890" on the line
		// above it. Every line ends with a newline.
		writeText(response, (pinless ? "" : "1234567890\n") + securityString
				+ "\n");
	}
}
