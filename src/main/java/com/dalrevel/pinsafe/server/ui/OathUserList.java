/*
 * Serves a page that lists OATH token users with search filtering and paging, and handles the
 * actions on that page. GET and POST both end in displayUsersXml, which loads every OATH user from
 * the current mode, filters them by serial and username substrings, cuts out the requested page
 * and renders the list as XML through the OATH users template. GET passes its paging and search
 * values in a map that overrides the matching request fields. POST passes no map, and may instead
 * redirect to the token assignment or sync pages, or unassign a user's token before redisplaying.
 * Access needs an admin unless helpdesk policy lets helpdesk staff manage OATH tokens.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.oath.token.OathUser;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OathUserList extends InterfaceServlet
{
	private static final long	serialVersionUID		= 4646760563903746968L;
	/**
	 * Page size used when no valid positive size is supplied.
	 */
	private final static int	DEFAULT_USERS_PER_PAGE	= 50;

	/**
	 * Renders one page of the user list. assignSerialId, assignUserName and errors come from a
	 * POST and may be null. paramsGet comes from a GET and is null on POST, so a POST reads only
	 * request parameters.
	 */
	private void displayUsersXml(final HttpServletRequest req, final HttpServletResponse resp, final String assignSerialId, final String assignUserName, final List<String> errors,
			final Hashtable<String, String> paramsGet)
	{
		// The filter step below removes entries from this list through its iterator, so the
		// unfiltered size must be read first for userCount.
		List<OathUser> oathUsers = ModeManager.getMode().getAllOathUsers();
		final int userCount = oathUsers.size();

		final int usersPerPage = getUsersPerPage(req, paramsGet);

		int pageNumber = getPageNumber(req, paramsGet);

		// The serial search is read from the request only; paramsGet is not consulted for it.
		final String searchSerialId = req.getParameter("oath_users_search_serialid");
		final String searchUsername = getSearchUserName(req, paramsGet);
		filterUsers(oathUsers, searchUsername, searchSerialId);
		final int countUserFiltered = oathUsers.size();

		int numPages;
		// userCount is the count before filtering. When the filter removes every user, the formula
		// below still gives one page, since (0 - 1) / n is 0 in integer division.
		if (userCount == 0)
		{
			numPages = 1;
		}
		else
		{
			// Ceiling division: 101 filtered users at 50 per page gives 100 / 50 + 1 = 3 pages,
			// while 100 users gives 99 / 50 + 1 = 2.
			numPages = (countUserFiltered - 1) / usersPerPage + 1;
		}
		int startIndex, endIndex;
		if (numPages > 1)
		{
			// Pages are 1-based, so page 2 at 50 per page starts at index 50.
			startIndex = usersPerPage * (pageNumber - 1);
			// Requested page lies beyond the filtered list: fall back to the last page
			if (startIndex >= countUserFiltered)
			{
				// Shows the last page; with 120 filtered and 50 per page the slice starts at 100,
				// page 3.
				startIndex = (numPages - 1) * usersPerPage;
				pageNumber = numPages;
			}
			// The last page may be short: with 120 users the slice for page 3 ends at 120, not
			// 150.
			endIndex = Math.min(countUserFiltered, startIndex + usersPerPage);
			oathUsers = oathUsers.subList(startIndex, endIndex);
		}
		else
		{
			// A single page shows the whole filtered list, so any requested page number is reset
			// to 1.
			pageNumber = 1;
		}
		final String xml = getUsersXml(oathUsers);

		// Template parameters, with null search and assign values turned into empty strings;
		// userCount reports the total before filtering.
		final Hashtable<String, Object> parameters = new Hashtable<>();
		parameters.put("pages", numPages);
		parameters.put("page", pageNumber);
		parameters.put("usersPerPage", usersPerPage);
		parameters.put("userCount", userCount);
		parameters.put("searchSerialId", searchSerialId == null ? "" : searchSerialId);
		parameters.put("searchUserName", searchUsername == null ? "" : searchUsername);
		parameters.put("assignSerialId", assignSerialId == null ? "" : assignSerialId);
		parameters.put("assignUserName", assignUserName == null ? "" : assignUserName);
		displayXml(req, resp, PathStore.Paths.OathUsersTemplateFile, xml, parameters, errors);
	}

	/**
	 * Get the search username param; a value given in the method parameters
	 * takes precedence over the request parameter.
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param paramsGet
	 *            Hashtable with params
	 * @return return the search username param
	 */
	private String getSearchUserName(final HttpServletRequest req, final Hashtable<String, String> paramsGet)
	{
		String searchUsername = req.getParameter("oath_oathusers_search_username");
		// An empty string in the map still counts as present. On GET the map always holds a value,
		// so this request parameter is replaced there.
		if (paramsGet != null && paramsGet.get("usersSearchUsername") != null)
		{
			searchUsername = paramsGet.get("usersSearchUsername");
		}
		return searchUsername;
	}

	/**
	 * Get the page number param; a value given in the method parameters
	 * takes precedence over the request parameter.
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param paramsGet
	 *            Hashtable with params
	 * @return return the page number param
	 */
	private int getPageNumber(final HttpServletRequest req, final Hashtable<String, String> paramsGet)
	{
		int pageNumber = 1;
		String sPage = req.getParameter("oath_oathusers_page_number");
		if (paramsGet != null && paramsGet.get("usersPageNumber") != null)
		{
			sPage = paramsGet.get("usersPageNumber");
		}

		// A missing, empty, non-numeric or below-1 value falls back to page 1; a page past the end
		// is handled later by the caller.
		if (sPage != null && !"".equals(sPage))
		{
			try
			{
				pageNumber = Integer.parseInt(sPage);
				if (pageNumber < 1)
				{
					pageNumber = 1;
				}
			}
			catch (final NumberFormatException e)
			{
				pageNumber = 1;
			}
		}
		return pageNumber;
	}

	/**
	 * Get the users per page param; a value given in the method parameters
	 * takes precedence over the request parameter.
	 *
	 * @param req
	 *            HttpServletRequest
	 * @param paramsGet
	 *            Hashtable with params
	 * @return return the users per page param
	 */
	private int getUsersPerPage(final HttpServletRequest req, final Hashtable<String, String> paramsGet)
	{
		int usersPerPage = DEFAULT_USERS_PER_PAGE;
		String stpp = req.getParameter("oath_oathusers_users_per_page");
		if (paramsGet != null && paramsGet.get("usersPerPage") != null)
		{
			stpp = paramsGet.get("usersPerPage");
		}
		// Missing or empty input keeps the default of 50, and zero, negative or non-numeric input
		// also resets to 50.
		if (stpp != null && !"".equals(stpp))
		{
			try
			{
				usersPerPage = Integer.parseInt(stpp);
				if (usersPerPage < 1)
				{
					usersPerPage = DEFAULT_USERS_PER_PAGE;
				}
			}
			catch (final NumberFormatException e)
			{
				usersPerPage = DEFAULT_USERS_PER_PAGE;
			}
		}
		return usersPerPage;
	}

	/**
	 * Copies the four GET paging and search parameters into a map, storing absent ones as empty
	 * strings, and renders the list with no assignment state or errors.
	 */
	@Override
	protected void executeGet(final HttpServletRequest req, final HttpServletResponse resp, final String admin, final String helpdesk) throws ServletException, IOException
	{
		final String usersPageNumber = req.getParameter("usersPageNumber");
		final String usersPerPage = req.getParameter("usersPerPage");
		final String usersSearchSerialId = req.getParameter("usersSearchSerialId");
		final String usersSearchUsername = req.getParameter("usersSearchUsername");
		final Hashtable<String, String> paramsGet = new Hashtable<>();
		paramsGet.put("usersPageNumber", usersPageNumber == null ? "" : usersPageNumber);
		paramsGet.put("usersPerPage", usersPerPage == null ? "" : usersPerPage);
		paramsGet.put("usersSearchSerialId", usersSearchSerialId == null ? "" : usersSearchSerialId);
		paramsGet.put("usersSearchUsername", usersSearchUsername == null ? "" : usersSearchUsername);
		displayUsersXml(req, resp, null, null, null, paramsGet);
	}

	@Override
	protected void executePost(final HttpServletRequest req, final HttpServletResponse resp, final String admin, final String helpdesk) throws ServletException, IOException
	{
		final List<String> errors = new LinkedList<>();

		final String assignUser = req.getParameter("oath_oathusers_assign_username");
		String assignSerialId = req.getParameter("oath_oathusers_assign_serialid");
		final String requestSerialId = req.getParameter("oath_oathusers_request_serialid");
		// A token request redirects to the assignment page for the chosen user, carrying the
		// current paging and search values along in the query string.
		if (requestSerialId != null)
		{
			final String usersPerPage = req.getParameter("oath_oathusers_users_per_page");
			final String pageNumber = req.getParameter("oath_oathusers_page_number");
			final String searchUsername = req.getParameter("oath_oathusers_search_username");
			resp.sendRedirect(req.getContextPath() + "/oathAssignToken?username=" + urlEncode(assignUser) + "&oath_oathusers_page_number=" + urlEncode(pageNumber) + "&oath_oathusers_users_per_page=" + urlEncode(usersPerPage)
					+ "&oath_oathusers_search_username=" + urlEncode(searchUsername));
			return;
		}

		final String unsetToken = req.getParameter("oath_oathusers_unset_serialid");
		// Unassigning needs both a marker and a username, and passing null as the serial clears
		// the user's token. The assign serial is then dropped, so the sync check below cannot fire
		// and the page shows no selected serial.
		if ((unsetToken != null) && (!"".equals(unsetToken)) && (assignUser != null) && (!"".equals(assignUser)))
		{
			if (!ModeManager.getMode().assignOathTokenToUser(null, assignUser))
			{
				errors.add(LanguageStore.getPhrase("OATH_UNASSIGN_TOKEN_FAILED", assignUser));
			}
			assignSerialId = null;
		}

		final String syncCount = req.getParameter("oath_oathusers_sync_count");
		// The sync redirect needs a non-empty serial, so it happens only when no unassign took
		// place in this request.
		if ((syncCount != null) && (!"".equals(syncCount)) && (assignSerialId != null) && (!"".equals(assignSerialId)))
		{
			resp.sendRedirect(req.getContextPath() + "/syncoathtoken?serialid=" + assignSerialId);
			return;
		}
		// paramsGet is null here, so paging and search come from request parameters alone.
		displayUsersXml(req, resp, assignSerialId, assignUser, errors, null);
	}

	/**
	 * Encodes as UTF-8 form data; String.valueOf turns a null value into the text null before
	 * encoding.
	 */
	private static String urlEncode(final String value) throws IOException
	{
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Filter certain users of the list.
	 *
	 * @param users
	 * @param username
	 * @param serialId
	 */
	private void filterUsers(final List<OathUser> users, final String username, final String serialId)
	{
		// Null or empty criteria are ignored, and with neither set the list is left untouched.
		final boolean filterUser = ((username != null) && (!"".equals(username)));
		final boolean filterSerialId = ((serialId != null) && (!"".equals(serialId)));
		if (filterSerialId || filterUser)
		{
			final ListIterator<OathUser> iter = users.listIterator();
			while (iter.hasNext())
			{
				final OathUser oathUser = iter.next();
				// Matching is case-insensitive substring containment. Under a serial filter, users
				// without a serial are always removed. A user who fails either active filter is
				// dropped, so both criteria must match.
				if (filterSerialId && ((oathUser.getSerialNumber() == null) || (!oathUser.getSerialNumber().toLowerCase().contains(serialId.toLowerCase()))))
				{
					iter.remove();
				}
				else if (filterUser && (!oathUser.getUserName().toLowerCase().contains(username.toLowerCase())))
				{
					iter.remove();
				}
			}
		}
	}

	private String getUsersXml(final List<OathUser> oathUsers)
	{
		// Builds oath-users, users and user elements with username, serial-id (empty when absent)
		// and event-count attributes.
		final Element xml = new Element("oath-users", new String[][] { { "xmlns", "http://dalrevel.com/oath-users" } });
		final Element usersElem = new Element("users");
		for (final OathUser oathUser : oathUsers)
		{
			final Element userElem = new Element("user", new String[][] { { "username", oathUser.getUserName() }
					, { "serial-id", oathUser.getSerialNumber() == null ? "" : oathUser.getSerialNumber() }, { "event-count", String.valueOf(oathUser.getEventNumber()) } });
			usersElem.addContent(userElem);
		}
		xml.addContent(usersElem);
		return xml.toXML();
	}

	@Override
	protected boolean requiresAdmin()
	{
		// Admin rights are required unless helpdesk policy allows OATH token management.
		return !HelpdeskPolicy.heldeskCanManageOathTokens();
	}

}
