package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes a user's token index as two-digit text.
 */
public class TokenIndex extends AbstractDcServlet {

	/**
	 * The PINsafe logger.
	 */
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(DCIndex.class);

	@Override
	protected void writeError(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Errors are answered with the language store's "pinsafe_unavailable" phrase as plain
		// text.
		writeText(response, LanguageStore.getPhrase("pinsafe_unavailable"));
	}

	/**
	 * Write the response, i.e. the number.
	 * 
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the response to write to
	 * @param username
	 *            the name of the user to get the token index for
	 * @param sesh
	 *            Ignored for this so null never checked
	 * @throws IOException
	 *             when an IO error occurs
	 */

	@Override
	protected void writeLocal(HttpServletRequest request,
			HttpServletResponse response, String username,
			AuthenticationSession sesh) throws IOException {
		PINsafeUser userData = null;
		// "00" is written if neither branch sets the text.
		String text = "00";
		try {
			userData = ModeManager.getMode().getUser(username);
			if (userData != null) {
				// %02d pads to two digits, e.g. 7 gives "07". Values of 100 or more keep all their
				// digits.
				text = String.format("%02d", userData.getTokenIndex());
				LOGGER.info("LOG_TOKEN_INDEX_TEXT", username);
			} else {
				LOGGER.warn("LOG_TOKEN_INDEX_TEXT_REQUEST_FOR_NONUSER",username);
				// Unknown users get a mock index from their username, so the reply has the same
				// form as for a real user.
				text = String.format("%02d", Utility.getMockIndex(username));
			}
		} finally {
			if (userData != null) {
				// The user is closed in finally even if reading the token index throws.
				userData.close();
			}
		}
		writeText(response, text);
	}
}
