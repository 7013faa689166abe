package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenIndexImage extends AbstractDcServlet {
	/**
	 * The PINsafe logger.
	 */
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(DCIndexImage.class);

	/**
	 * Write the response, i.e the number as an image.
	 * 
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the response to write to
	 * @param username
	 *            the name of the user to get the token index for
	 * @param sesh
	 *            not used
	 * @throws IOException
	 *             when an IO error occurs
	 */

	@Override
	protected void writeLocal(HttpServletRequest request,
			HttpServletResponse response, String username,
			AuthenticationSession sesh) throws IOException {

		// Same lookup as TokenIndex, but the text is returned as an image.
		PINsafeUser userData = null;
		String text = "00";
		try {
			userData = ModeManager.getMode().getUser(username);
			if (userData != null) {
				// %02d pads to two digits, e.g. 3 gives "03".
				text = String.format("%02d", userData.getTokenIndex());
				LOGGER.info("LOG_TOKEN_INDEX_IMAGE", username);
			} else {
				LOGGER.warn("LOG_TOKEN_INDEX_IMAGE_REQUEST_FOR_NONUSER", username);
				// Unknown users get a mock index from their username, so an image is always
				// returned.
				text = String.format("%02d", Utility.getMockIndex(username));
			}
		} finally {
			if (userData != null) {
				// The user is closed in finally even if reading the token index throws.
				userData.close();
			}
		}
		returnImage(response, Utility.getStringAsImage(text));
	}
}
