package com.dalrevel.pinsafe.server.session;

import com.dalrevel.pinsafe.server.config.SingleChannelStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.ui.InterfaceServlet;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Returns, to admin or helpdesk callers only, an image of one of a user's stored token strings.
 */
public class TokenImage extends InterfaceServlet {

	/**
	 * The PINsafe logger.
	 */
	private static final PINsafeLogger LOGGER = PINsafeLogger
			.getLogger(DCImage.class);

	/**
	 * The doGet method of the servlet.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws IOException
	 *             if an error occurred
	 */

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			// The encoding is set before any parameter is read, so parameters decode as UTF-8.
			request.setCharacterEncoding("UTF8");
			// The remote address, and later the admin, tag log lines. The outer finally clears
			// them on every exit path.
			NDC.push(request.getRemoteAddr());

			String admin = getAdmin(request);
			if (admin == null) {
				admin = getHelpDesk(request);
			}
			// A caller who is neither admin nor helpdesk gets 401 and nothing else.
			if (admin == null) {
				LOGGER.warn("DCIMAGE_NON_ADMIN");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			NDC.push(admin);
			String username = request.getParameter("username");
			String sIndex = request.getParameter("index");
			int index = 0;
			// A missing, unparseable or negative index falls back to 0.
			if(sIndex != null && !"".equals(sIndex)) {
				try {
					 index = Integer.parseInt(sIndex);
					 if(index < 0)
						 index = 0;
				} catch (NumberFormatException e) {
					// An invalid index falls back to 0
				}
			}
			if (username != null && !"".equals(username)) {
				PINsafeUser user = null;
				try {
					user = ModeManager.getMode().getUser(
							username);
					if (user != null) {
						if (user.getRights().contains(
								UserRight.SWIVLET)) {
							// The early return skips the 400 status set below.
							returnImage(response, user, index);
							return;
						} else {
							LOGGER.warn(
									"DCIMAGE_NOT_DUAL_CHANNEL",
									username);
						}
					} else {
						LOGGER.warn("DCIMAGE_USER_NOT_FOUND",
								username);
					}
				} finally {
					if (user != null) {
						user.close();
					}
				}
			} else {
				LOGGER.warn("DCIMAGE_NO_USER");
			}
			// Every path after authentication that returns no image ends with 400: no username,
			// unknown user, or no SWIVLET right.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} finally {
			NDC.clear();
		}
	}

	@Override
	protected void executeGet(HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk) throws ServletException, IOException {
	}

	@Override
	protected void executePost(HttpServletRequest req,
			HttpServletResponse resp, String admin, String helpdesk)
			throws ServletException, IOException {
	}

	/**
	 * Return the image.
	 * 
	 * @param response
	 *            the response that will get this image
	 * @param user
	 *            the user to return the image for
	 * @param index
	 *            the index of the token string to show
	 * @throws IOException
	 *             if there was an IO error
	 */

	private void returnImage(HttpServletResponse response, PINsafeUser user, int index)
			throws IOException {
		String securityString = user.peekTokenString(index);
		if (securityString != null) {
			final boolean pinless = user.getRights().contains(
					UserRight.PINLESS);
			// Headers are set before getOutputStream so they are sent with the image.
			setHeaders(response, SingleChannelStore.getInstance().getMimeType(
					pinless));
			final OutputStream outputStream = response.getOutputStream();
			SingleChannelStore.getCaptcha(outputStream, securityString,
					pinless);
			outputStream.close();
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * This method sets the appropriate headers.
	 * 
	 * @param response
	 *            the servlet response
	 * @param contentType
	 *            the content type
	 */

	private void setHeaders(HttpServletResponse response, String contentType) {
		// Prevent the image from being cached.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
		response.setContentType(contentType);
	}
}
