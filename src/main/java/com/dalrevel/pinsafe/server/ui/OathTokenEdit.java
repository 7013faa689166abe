/*
 * Adds a single OATH token by hand from a serial id, seed, event count and optional import time.
 * GET shows an empty form. POST picks an action from whichever submit parameter is non-empty,
 * validates the fields, and stores the token through the current mode with the configured token
 * type. On any error the form is redisplayed with the entered values and messages. A successful
 * save clears the form for the next token, while done and cancel redirect to the OATH tokens page.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.oath.ConfigXmlOathManager;
import com.dalrevel.pinsafe.server.oath.token.HotpToken;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OathTokenEdit extends InterfaceServlet {

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(OathTokenEdit.class);
	private static final String OATH_TOKENS_PAGE = "/config/oath/oathtokens";
	private static final long serialVersionUID = -6199322456308305789L;

	/**
	 * The parameter map is always empty, so the template gets only the token XML and errors, which
	 * is null on GET.
	 */
	private void displayTokenXml(HttpServletRequest req, HttpServletResponse resp,
						         OathToken token, List<String> errors) {

		String xml = getTokenXml(req, token);
		Map<String, Object> parameters = new TreeMap<String, Object>();
		displayXml(req, resp, PathStore.Paths.OathTokenEditTemplateFile, xml, parameters, errors);
	}
	
	@Override
	protected void executeGet(
			HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk)
			throws ServletException, IOException {

		// A fresh HotpToken supplies the blank field values for the empty form.
		displayTokenXml(req, resp, new HotpToken(), null);
	}
	
	@Override
	protected void executePost(
			HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk)
			throws ServletException, IOException {
		
		List<String> errors = new LinkedList<String>();
		// The buttons are checked in the order done, save, cancel, so the first one present wins.
		// With none present, action stays empty and the post behaves like save.
		String action = "";
		String submit = req.getParameter("oath_edit_done");
		if(submit != null && !"".equals(submit)) {
			action = "done";
		} else {
			submit = req.getParameter("oath_edit_save");
			if(submit != null && !"".equals(submit)) {
				action = "save";
			} else {
				// cancel
				submit = req.getParameter("oath_edit_cancel");
				if(submit != null && !"".equals(submit)) {
					action = "cancel";
				}
			}
		}
		if("cancel".equals(action)) {
			resp.sendRedirect(req.getContextPath() + OATH_TOKENS_PAGE);
			return;
		}
		String serialid = req.getParameter("oath_edit_serialid");
		String seed = req.getParameter("oath_edit_seed");
		String eventCount = req.getParameter("oath_edit_event_count");
		String sTimestamp = req.getParameter("oath_edit_import_timestamp");
		Timestamp timestamp;
		// A blank time, or one that Timestamp.valueOf rejects, becomes the current time. The value
		// only feeds the redisplayed form, because addOathToken is not given it.
		if(sTimestamp == null || "".equals(sTimestamp.trim())) {
			// Use the current time
			timestamp = new Timestamp(new Date().getTime());
		} else {
			try {
				 timestamp = Timestamp.valueOf(sTimestamp);
			} catch(IllegalArgumentException e) {
				timestamp = new Timestamp(new Date().getTime());
			}
		}
		OathToken token = new HotpToken();
		boolean isError = false;
		// Stays 0 for a blank or non-numeric count. A negative count is reported and reset to 0.
		int nEvents = 0;
		if (eventCount != null && !"".equals(eventCount)) {
			try {
				nEvents = Integer.parseInt(eventCount);
				if(nEvents < 0) {
					errors.add(LanguageStore.getPhrase("OATH_EDIT_INVALID_EVENT_COUNT", eventCount));
					nEvents = 0;
					isError = true;
				}
			} catch (NumberFormatException e) {
				isError = true;
				errors.add(LanguageStore.getPhrase("OATH_EDIT_INVALID_EVENT_COUNT", eventCount));
			}
			// Refills the form with what was entered, turning nulls into empty strings, so the
			// count can be corrected.
			if (isError) {
				token.initialise(seed == null ? "" : seed,
						         serialid == null ? "" : serialid,
						         nEvents, timestamp);
			}
		}

		if (serialid == null || "".equals(serialid.trim()) ||
			seed == null || "".equals(seed.trim())) {
			// Done with a blank serial id or seed leaves for the tokens page without storing or
			// reporting anything, even if the event count was rejected above.
			if("done".equals(action)) {
				resp.sendRedirect(req.getContextPath() + OATH_TOKENS_PAGE);
				return;
			}
			// Without set fields
			errors.add(LanguageStore.getPhrase("OATH_EDIT_DATA_MISSING"));
			isError = true;
			token.initialise(seed == null ? "" : seed,
        		             serialid == null ? "" : serialid,
        		             nEvents, timestamp);
		}

		// Storing happens only when the count and both required fields passed the checks.
		if (!isError) {
			// Store it
			OathToken newToken = ModeManager.getMode().addOathToken(
					serialid, seed, nEvents,
					ConfigXmlOathManager.getInstance().getTokenType());
			// A null return signals failure, and the entered values go back into the form.
			if (newToken == null) {
				// Drop through to the edit page with the information and the error message
				errors.add(LanguageStore.getPhrase("OATH_EDIT_ADD_FAILED"));
				token.initialise(seed, serialid, nEvents, timestamp);
				isError = true;
			} else {
				// The success text travels in the errors list, the only message channel passed to
				// the template.
				errors.add(LanguageStore.getPhrase("OATH_EDIT_SUCCESS", serialid));
				logger.info("OATH_EDIT_SUCCESS", serialid);
				// For the next
				token.initialise("", "", 0, timestamp);
			}
		}
		// Done redirects only when nothing failed; otherwise the form is shown with its messages.
		if("done".equals(action) && !isError) {
			resp.sendRedirect(req.getContextPath() + OATH_TOKENS_PAGE);
			return;
		}
		displayTokenXml(req, resp, token, errors);
	}
	
	/**
	 * Builds a token-edit document with one token element carrying the serial id, seed, event
	 * count and import time as strings.
	 */
	private String getTokenXml(HttpServletRequest req, OathToken token) {
		Element xml = new Element("token-edit",
				new String[][] { { "xmlns", "http://dalrevel.com/edit-oath" } });
		Element tokenElem = new Element("token", 
				new String[][] {
				   { "serialid", token.getSerialNumber()},
				   { "seed", token.getSeed()},
				   { "eventCount", String.valueOf(token.getEventNumber())},
				   {"importTime", String.valueOf(token.getImportTime())}
			    });
		xml.addContent(tokenElem);

		return xml.toXML();
	}
	
	@Override
	protected boolean requiresAdmin() {
		
		// Returns the negation of the helpdesk OATH policy flag, the same condition the assignment
		// pages use.
		return !HelpdeskPolicy.heldeskCanManageOathTokens();
	}

}
