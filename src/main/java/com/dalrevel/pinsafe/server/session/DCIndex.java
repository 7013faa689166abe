/*
 * Answers with the user's transport index as two-digit text. A known user's index comes from their
 * record, while an unknown username gets Utility.getMockIndex instead, so both cases produce the
 * same kind of reply. writeError sends the phrase stored under pinsafe_unavailable.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DCIndex extends AbstractDcServlet {
	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(DCIndex.class);

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.session.AbstractDcServlet#writeError(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void writeError(HttpServletRequest request, HttpServletResponse response)
		throws IOException {

		this.writeText(response, LanguageStore.getPhrase("pinsafe_unavailable"));

	}

	/* (non-Javadoc)
	 * @see com.dalrevel.pinsafe.server.session.AbstractDcServlet#writeLocal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, com.dalrevel.pinsafe.server.session.AuthenticationSession)
	 */
	protected void writeLocal(HttpServletRequest request, HttpServletResponse response,
		String username, AuthenticationSession sesh) throws IOException {

		PINsafeUser userData = null;
		String text = "00";

		try {
			userData = ModeManager.getMode().getUser(username);

			if (userData != null) {
				// %02d pads to two digits, so index 7 gives "07" while 123 stays "123".
				text = String.format("%02d", userData.getTransportIndex());
				LOGGER.info("LOG_DCINDEX_TEXT", username);
			} else {
				LOGGER.warn("LOG_DCINDEX_TEXT_REQUESTFOR_NONUSER", username);
				text = String.format("%02d", Utility.getMockIndex(username));
			}
		} finally {
			// Closing in finally releases the user record before the reply is written.
			if (userData != null) {
				userData.close();
			}
		}
		this.writeText(response, text);
	}
}
