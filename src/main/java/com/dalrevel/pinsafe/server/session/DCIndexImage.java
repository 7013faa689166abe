/*
 * Renders the user's transport index as a two-digit image through Utility.getStringAsImage. An
 * unknown username is logged and still gets an image, which shows the default "00".
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the user's transport index as an image.
 * 
 */
public class DCIndexImage extends AbstractDcServlet {
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DCIndexImage.class);

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.session.AbstractDcServlet#writeLocal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, com.dalrevel.pinsafe.server.session.AuthenticationSession)
	 */
	protected void writeLocal(HttpServletRequest request, HttpServletResponse response,
		String username, AuthenticationSession sesh) throws IOException {

		PINsafeUser userData = null;
		// Kept as "00" for unknown users, so their reply has the same two-digit form as a real
		// index.
		String text = "00";

		try {
			userData = ModeManager.getMode().getUser(username);

			if (userData != null) {
				// Index 5 renders as "05", while three-digit indexes stay three digits.
				text = String.format("%02d", userData.getTransportIndex());
				LOGGER.info("LOG_DCINDEX_IMAGE", username);
			} else {
				LOGGER.warn("LOG_DCINDEX_IMAGE_REQUESTFOR_NONUSER", username);
			}
		} finally {
			if (userData != null) {
				userData.close();
			}
		}

		this.returnImage(response, Utility.getStringAsImage(text));

	}
}
