/*
 * Serves the same image as SCImage and then, for a known user, queues the session's string to them
 * through DCOnDemandSender.sendOnDemandCall, which leaves the session's delivery state as it was.
 */
package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the single channel image and also sends the session string to the
 * user on demand.
 *
 */
public class DCImageCall extends SCImage {

	private static final long serialVersionUID = 1L;

	@Override
	protected void writeLocal(HttpServletRequest request,
			HttpServletResponse response, String username,
			AuthenticationSession sesh) throws IOException {

		// Looked up before the parent writes, so an unknown user still gets the image but no
		// message.
		PINsafeUser userData = ModeManager.getMode().getUser(username);
		try {
			super.writeLocal(request, response, username, sesh);

			if (userData != null) {
				DCOnDemandSender sender = new DCOnDemandSender();
				sender.sendOnDemandCall(sesh, userData);
			}
		} finally {
			if (userData != null)
				userData.close();
		}
	}
}
