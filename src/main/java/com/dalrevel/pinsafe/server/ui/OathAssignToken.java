/*
 * Lists OATH tokens not yet assigned to anyone so that one can be picked for a given user, and
 * makes that assignment. GET, and any POST that does not end in a successful assignment, go
 * through displaySerialIdsXml. It fetches the unassigned serial ids, filters them by a
 * case-insensitive substring, cuts out one page, and renders the serial id XML with paging
 * parameters through the OathAssignTokenTemplateFile template. A successful assignment instead
 * redirects to the OATH users page. The redirect carries that page's page number, page size and
 * search text, read from this request, so the users page reopens in the same state.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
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

public class OathAssignToken extends InterfaceServlet {

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(OathAssignToken.class);

	private static final int DEFAULT_TOKENS_PER_PAGE = 50;
	/**
	 * Path, relative to the context path, that a successful assignment redirects to.
	 */
	private static final String OATH_USERS_PAGE = "/config/oath/oathusers";
	
	/**
	 * Shared rendering path for GET and POST. errors is null on GET and holds failure messages on
	 * POST. parametersTokens must hold searchSerialId, which both filters the list and is passed
	 * back to the template.
	 */
	private void displaySerialIdsXml(HttpServletRequest req, HttpServletResponse resp,
	                                 Hashtable<String, String> parametersTokens,
			  						final List<String> errors, 
			  						Hashtable<String, String> parametersUser) throws IOException {
		// XXX The number of tokens is hopefully not to big for memory
		List<String> serialIds = ModeManager.getMode().getNotAssignedOathTokens();
		// Total number of unassigned tokens before filtering
		int tokenCount = serialIds.size();
		
		// tokenCount was taken before filtering, so the template's tokenCount is the unfiltered
		// total.
		String searchSerialId = parametersTokens.get("searchSerialId");
		// Removal happens in place on the list returned by getNotAssignedOathTokens, so that list
		// must allow removal through its iterator.
		filterTokens(serialIds, searchSerialId);
		
		// Page size and page number are read from the request itself inside this call, not from
		// parametersTokens.
		Object[] paramsAndXmlSerialIds = getParametersAndXmlSerialIds(req,
	              											tokenCount, serialIds, parametersTokens,
	              											searchSerialId, parametersUser);
		// Index 0 holds the XML string and index 1 the template parameter table, in the order
		// getParametersAndXmlSerialIds fills them.
		String xml = (String) paramsAndXmlSerialIds[0]; // always there
		@SuppressWarnings("unchecked") // cause it's the type
		Hashtable<String, Object>parameters = (Hashtable<String, Object>) paramsAndXmlSerialIds[1];

		displayXml(req, resp,
				   PathStore.Paths.OathAssignTokenTemplateFile, xml, parameters, errors);
	}
	
	/**
	 * A blank or non-numeric value, or one below 1, gives 50.
	 */
	private int getTokensPerPage(HttpServletRequest req) {
		String stpp = req.getParameter("oath_assigntoken_tokens_per_page");
		int tokensPerPage = DEFAULT_TOKENS_PER_PAGE;
		if(stpp != null && (!"".equals(stpp))) {
			try {
				tokensPerPage = Integer.parseInt(stpp);
				if(tokensPerPage < 1) {
					tokensPerPage = DEFAULT_TOKENS_PER_PAGE;
				}
			} catch(NumberFormatException ignored) {}
		}
		return tokensPerPage;
	}
	
	/**
	 * Pages are 1-based. A blank or non-numeric value, or one below 1, gives page 1.
	 */
	private int getPageNumber(HttpServletRequest req) {
		int pageNumber = 1;
		String sPage = req.getParameter("oath_assigntoken_page_number");
		if(sPage != null && (!"".equals(sPage))) {
			try {
				pageNumber = Integer.parseInt(sPage);
				if(pageNumber < 1) {
					pageNumber = 1;
				}
			} catch(NumberFormatException ignored) {}
		}
		return pageNumber;
	}


  /**
   * Slices the filtered list to the requested page and builds both the XML and the template
   * parameters from that slice. The page count comes from the filtered size, but the tokenCount
   * passed on stays the unfiltered total.
   */
  private Object[] getParametersAndXmlSerialIds(HttpServletRequest req, int tokenCount,
	                                              List<String> serialIds,
	                                              Hashtable<String, String> parametersTokens,
	                                              String searchSerialId,
	                                              Hashtable<String, String> parametersUser) {
	String xml;
	Hashtable<String, Object> parameters;

    // get the page numbers and tokens list
	int tokensPerPage = getTokensPerPage(req);
	int pageNumber = getPageNumber(req);
	// After filter
	int tokenCountAfterFilter = serialIds.size();
	// list to scroll
	Object[] paramsAndXmlSerialIds = new Object[2];

	// With 120 filtered ids and 50 per page this is 119 / 50 + 1 = 3. With 50 per page and nothing
	// left after filtering, (0 - 1) / 50 truncates to 0, giving 1 page.
	int numPages = tokenCount == 0 ? 1 :
                       (tokenCountAfterFilter - 1) / tokensPerPage + 1;
	// A single page skips slicing. The whole filtered list is sent and the page is forced to 1,
	// whatever was requested.
	if(numPages > 1) {
    	int startIndex = tokensPerPage * (pageNumber - 1);
    	// For 120 ids, page 5 starts at 200, which is past the end. It is moved to the last page,
    	// start 100 and page 3, showing ids 100..119.
    	if(startIndex >= tokenCountAfterFilter) {
    		// go to the last page
    		startIndex = tokensPerPage * (numPages - 1);
    		pageNumber = numPages;
    	}
    	// The last page may be short: page 3 of 120 ids at 50 per page ends at min(120, 150) =
    	// 120.
    	int endIndex = Math.min(tokenCountAfterFilter, startIndex + tokensPerPage);
    	// subList gives a view of the filtered list, which is only read below to build the XML.
    	serialIds = serialIds.subList(startIndex, endIndex);
	} else {
		pageNumber = 1;
	}

	xml = getSerialIdsXml(serialIds);
	parameters = getParameters(numPages, pageNumber,
	        tokensPerPage, tokenCount, parametersTokens, searchSerialId,
	                                   parametersUser);

	paramsAndXmlSerialIds[0] = xml;
	paramsAndXmlSerialIds[1] = parameters;

	return paramsAndXmlSerialIds;
  }  
    
    /**
     * Removes, in place, every id that does not contain the filter as a case-insensitive
     * substring. A null or empty filter leaves the list untouched. For the filter "ab", "XAB12"
     * stays and "XY9" is removed.
     */
    private void filterTokens(List<String> serialIds, String serialidToFilter) {
    	boolean filterSerialId = serialidToFilter != null && !"".equals(serialidToFilter);
    	if(filterSerialId) {
			// Filter the serial ids
			ListIterator<String> iter = serialIds.listIterator();
			while (iter.hasNext()) {
			   String serialId = iter.next();
			   if (!serialId.toLowerCase().contains(serialidToFilter.toLowerCase())) {
			      iter.remove();
			   }
			}
    	}
    }
    
    /**
     * Captures the OATH users page's paging and search state from this request, turning missing
     * values into empty strings. The redirect and the template can then hand that state back to
     * the users page.
     */
    private Hashtable<String, String> getParametersUser(HttpServletRequest req) {
    	Hashtable<String, String> parametersUser = new Hashtable<String, String>();
    	
    	String usersPageNumber = req.getParameter("oath_oathusers_page_number");
    	String usersPerPage = req.getParameter("oath_oathusers_users_per_page");
    	String usersSearchUsername = req.getParameter("oath_oathusers_search_username");
    	parametersUser.put("usersPageNumber", usersPageNumber == null ? "" : usersPageNumber);
    	parametersUser.put("usersPerPage", usersPerPage == null ? "" : usersPerPage);
    	parametersUser.put("usersSearchUsername", usersSearchUsername == null ? "" : usersSearchUsername);
    	
    	return parametersUser;
    }
    
	/**
	 * Combines the paging figures with the token and user tables. parametersUser is added last, so
	 * on a shared key its value would replace the earlier one.
	 */
	private Hashtable<String, Object> getParameters(int numPages, int pageNumber,
			                          	int tokensPerPage, int tokenCount,
			                          	Hashtable<String, String> parametersTokens,
	                                    String searchSerialId, Hashtable<String, String> parametersUser) {
		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		parameters.put("pages", numPages);
		parameters.put("page", pageNumber);
		parameters.put("tokensPerPage", tokensPerPage);
		parameters.put("tokenCount", tokenCount);
		
		parameters.putAll(parametersTokens);
		parameters.putAll(parametersUser);

		return parameters;
	}
	
	/**
	 * Builds an oath-serialids document with one serialid element per id under a single serialids
	 * element. An empty list yields a serialids element with no children.
	 */
	private String getSerialIdsXml(List<String> serialIds) {
		Element xml = new Element("oath-serialids", new String[][] { {
				"xmlns", "http://dalrevel.com/oath-serialids" } });
		Element serialIdsElem = new Element("serialids");
		for (String serialId : serialIds) {
			Element serialIdElem = new Element("serialid",
					new String[][] { { "serialid", serialId } });
			serialIdsElem.addContent(serialIdElem);
		}
		xml.addContent(serialIdsElem);
		return xml.toXML();
	}
	
	/**
	 * Renders the first view with no errors. The user to assign comes from the username parameter,
	 * whereas executePost reads oath_assigntoken_username.
	 */
	@Override
	protected void executeGet(
			HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk)
			throws ServletException, IOException {
		
		Hashtable<String, String> parametersTokens = new Hashtable<String, String>();
		parametersTokens.put("assignUserName", req.getParameter("username"));
		
		String searchSerialId = req.getParameter("oath_assigntoken_search_serialid");
		
		parametersTokens.put("searchSerialId", searchSerialId == null ? "" : searchSerialId);
		
		Hashtable<String, String> parametersUser = getParametersUser(req);
		displaySerialIdsXml(req, resp, parametersTokens, null, parametersUser);
	}
	
	@Override
	protected void executePost(
			HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk)
			throws ServletException, IOException {
		
		List<String> errors = new LinkedList<String>();
		
		// Only a POST carrying oath_assigntoken_select attempts an assignment; any other POST just
		// redisplays the list.
		String selectCommand = req.getParameter("oath_assigntoken_select");
		
		String assignUsername = req.getParameter("oath_assigntoken_username");
		
		Hashtable<String, String> parametersUser = getParametersUser(req);
	    Hashtable<String, String> parametersTokens = new Hashtable<String, String>();
		parametersTokens.put("assignUserName", assignUsername);
		String searchSerialId = req.getParameter("oath_assigntoken_search_serialid");
		parametersTokens.put("searchSerialId", searchSerialId == null ? "" : searchSerialId);
		
		if(selectCommand != null) {
			// A token has been selected
			String assigntoken = req.getParameter("oath_assigntoken_serialid_assigned");
			// A select without a chosen serial id falls through to the redisplay with no message.
			if(assigntoken != null && (!assigntoken.equals(""))) {
				if(!ModeManager.getMode().assignOathTokenToUser(assigntoken, assignUsername)) {
					errors.add(LanguageStore.getPhrase("OATH_ASSIGN_USER_FAILED", assignUsername, assigntoken));
				}  else {
					LOGGER.info("OATH_TOKEN_ASSIGNED", assignUsername, assigntoken);
					
				}
				// errors was created empty in this call, so this is true exactly when the
				// assignment succeeded.
				if (errors.isEmpty()) {
					// Return to the users page keeping its paging and search state
					StringBuilder paramsUsersPage = new StringBuilder("?");
					for (String nameParam : parametersUser.keySet()) {
						// An ampersand goes before every pair except the first, detected by the
						// builder still holding only "?". Pairs follow the Hashtable's key order,
						// which is unspecified.
						paramsUsersPage = paramsUsersPage.length() > 1 ?
							                  paramsUsersPage.append("&") :
							                  paramsUsersPage;
						String value = parametersUser.get(nameParam);
						value = value == null ? "" : value;
						paramsUsersPage.append(nameParam).append("=")
						               .append(URLEncoder.encode(value, "UTF-8"));
					}
					// With no pairs appended, the lone "?" is dropped.
					paramsUsersPage = paramsUsersPage.length() > 1 ?
                            paramsUsersPage : new StringBuilder("");
                    resp.sendRedirect(req.getContextPath() + OATH_USERS_PAGE
                                                          + paramsUsersPage.toString());
                    return;
				}
			}
		}

		// Reached after a failed assignment, with its message, or when no assignment was
		// attempted.
		displaySerialIdsXml(req, resp, parametersTokens, errors, parametersUser);
	}
	
	@Override
	protected boolean requiresAdmin() {
		// Returns the negation of the helpdesk policy flag, so this is true exactly when the
		// helpdesk may not manage OATH tokens.
		return !HelpdeskPolicy.heldeskCanManageOathTokens();
	}
}
