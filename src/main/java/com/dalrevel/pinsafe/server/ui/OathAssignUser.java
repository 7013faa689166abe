/*
 * Lists users who have no OATH token yet so that one can be picked for a given token serial id,
 * and makes that assignment. GET, and any POST that does not end in a successful assignment, go
 * through displayUsernamesXml. It fetches the unassigned usernames, filters them by a
 * case-insensitive substring, cuts out one page, and renders the username XML with paging
 * parameters through OathAssignUserTemplateFile. A successful assignment redirects to the OATH
 * tokens page instead. The redirect carries that page's page number, page size and search text,
 * taken from this request, so the tokens page reopens as it was.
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

public class OathAssignUser extends InterfaceServlet {

	private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(OathAssignUser.class);

	private static final int DEFAULT_USERS_PER_PAGE = 50;
	/**
	 * Path, relative to the context path, that a successful assignment redirects to.
	 */
	private static final String OATH_TOKENS_PAGE = "/config/oath/oathtokens";
	
	/**
	 * parametersUsers must hold searchUserName, spelt with a capital N as executeGet and
	 * executePost put it. errors is null on GET.
	 */
	private void displayUsernamesXml(HttpServletRequest req, HttpServletResponse resp,
	                                 Hashtable<String, String> parametersUsers,
			  						final List<String> errors, 
			  						Hashtable<String, String> parametersToken) throws IOException {
		// XXX The number of users is hopefully not to big for memory
		List<String> usernames = ModeManager.getMode().getNotAssignedOathUsers();
		// Total number of unassigned users before filtering
		int userCount = usernames.size();
		
		String searchUsername = parametersUsers.get("searchUserName");
		// Removal happens in place on the list returned by getNotAssignedOathUsers, so that list
		// must allow removal through its iterator.
		filterUsers(usernames, searchUsername);
		
		Object[] paramsAndXmlUsernames = getParametersAndXmlUsernames(req,
	              											userCount, usernames, parametersUsers,
	              											searchUsername, parametersToken);
		// Index 0 holds the XML string and index 1 the parameter table, in the order
		// getParametersAndXmlUsernames fills them.
		String xml = (String) paramsAndXmlUsernames[0]; // always there
		@SuppressWarnings("unchecked") // cause it's the type
		Hashtable<String, Object>parameters = (Hashtable<String, Object>) paramsAndXmlUsernames[1];

		displayXml(req, resp,
				   PathStore.Paths.OathAssignUserTemplateFile, xml, parameters, errors);
	}
	
	/**
	 * A blank or non-numeric value, or one below 1, gives 50.
	 */
	private int getUsersPerPage(HttpServletRequest req) {
		String stpp = req.getParameter("oath_assignuser_users_per_page");
		int usersPerPage = DEFAULT_USERS_PER_PAGE;
		if(stpp != null && (!"".equals(stpp))) {
			try {
				usersPerPage = Integer.parseInt(stpp);
				if(usersPerPage < 1) {
					usersPerPage = DEFAULT_USERS_PER_PAGE;
				}
			} catch(NumberFormatException ignored) {}
		}
		return usersPerPage;
	}
	
	/**
	 * 1-based page number. A blank or non-numeric value, or one below 1, gives 1.
	 */
	private int getPageNumber(HttpServletRequest req) {
		int pageNumber = 1;
		String sPage = req.getParameter("oath_assignuser_page_number");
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
   * Pages the filtered usernames and builds the XML and parameters from that page. pages counts
   * only filtered entries, while usernameCount handed to the template is the unfiltered total.
   */
  private Object[] getParametersAndXmlUsernames(HttpServletRequest req, int userCount,
	                                            List<String> usernames, 
	                                            Hashtable<String, String> parametersUsers,
	                                            String searchUsername,
	                                            Hashtable<String, String> parametersToken) {
	String xml;
	Hashtable<String, Object> parameters;

    // get the page numbers and users list
	int usersPerPage = getUsersPerPage(req);
	int pageNumber = getPageNumber(req);
	// After filter
	int userCountAfterFilter = usernames.size();
	// list to scroll
	Object[] paramsAndXmlUsernames = new Object[2];

	// At 50 per page, 100 filtered users give 99 / 50 + 1 = 2 pages, so an exact multiple adds no
	// empty page; 101 users give 3.
	int numPages = userCount == 0 ? 1 :
                       (userCountAfterFilter - 1) / usersPerPage + 1;
	// A single page skips slicing, sends the whole filtered list and forces the page to 1.
	if(numPages > 1) {
    	int startIndex = usersPerPage * (pageNumber - 1);
    	// For 75 users, page 4 starts at 150, past the end. It is moved to the last page, start 50
    	// and page 2, showing users 50..74.
    	if(startIndex >= userCountAfterFilter) {
    		// go to the last page
    		startIndex = usersPerPage * (numPages - 1);
    		pageNumber = numPages;
    	}
    	// For 75 users on page 2 this is min(75, 100) = 75, a last page of 25 entries.
    	int endIndex = Math.min(userCountAfterFilter, startIndex + usersPerPage);
    	usernames = usernames.subList(startIndex, endIndex);
	} else {
		pageNumber = 1;
	}

	xml = getUserNamesXml(usernames);
	parameters = getParameters(numPages, pageNumber,
	        usersPerPage, userCount, parametersUsers, searchUsername,
	                                   parametersToken);

	paramsAndXmlUsernames[0] = xml;
	paramsAndXmlUsernames[1] = parameters;

	return paramsAndXmlUsernames;
  }  
    
    /**
     * Keeps, in place, only names containing the filter case-insensitively; a null or empty filter
     * keeps all of them. For "ann", "JoAnne" stays and "bob" is removed.
     */
    private void filterUsers(List<String> usernames, String usernameToFilter) {
    	boolean filterUser = usernameToFilter != null && !"".equals(usernameToFilter);
    	if(filterUser) {
			// Filter the usernames
			ListIterator<String> iter = usernames.listIterator();
			while (iter.hasNext()) {
			   String username = iter.next();
			   if (!username.toLowerCase().contains(usernameToFilter.toLowerCase())) {
			      iter.remove();
			   }
			}
    	}
    }
    
    /**
     * Collects the tokens page's paging and search state from this request, turning missing values
     * into empty strings, so every key is present with a non-null value.
     */
    private Hashtable<String, String> getParametersToken(HttpServletRequest req) {
    	Hashtable<String, String> parametersToken = new Hashtable<String, String>();
    	
    	String tokensPageNumber = req.getParameter("oath_oathtokens_page_number");
    	String tokensPerPage = req.getParameter("oath_oathtokens_tokens_per_page");
    	String tokensSearchSerialId = req.getParameter("oath_tokens_search_serialid");
    	parametersToken.put("tokensPageNumber", tokensPageNumber == null ? "" : tokensPageNumber);
    	parametersToken.put("tokensPerPage", tokensPerPage == null ? "" : tokensPerPage);
    	parametersToken.put("tokensSearchSerialId", tokensSearchSerialId == null ? "" : tokensSearchSerialId);
    	
    	return parametersToken;
    }
    
	/**
	 * The template keys are usernamesPerPage and usernameCount. The token table is added after the
	 * user table, so it would win on a shared key.
	 */
	private Hashtable<String, Object> getParameters(int numPages, int pageNumber,
			                          	int usersPerPage, int userCount,
	                                    Hashtable<String, String> parametersUsers,
	                                    String searchUsername, Hashtable<String, String> parametersTokens) {
		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		parameters.put("pages", numPages);
		parameters.put("page", pageNumber);
		parameters.put("usernamesPerPage", usersPerPage);
		parameters.put("usernameCount", userCount);
		
		// To navigate
		parameters.putAll(parametersUsers);
		// To return to tokens
		parameters.putAll(parametersTokens);

		return parameters;
	}
	
	/**
	 * Builds an oath-usernames document with one username element per name under a single
	 * usernames element. An empty list yields a usernames element with no children.
	 */
	private String getUserNamesXml(List<String> usernames) {
		Element xml = new Element("oath-usernames", new String[][] { {
				"xmlns", "http://dalrevel.com/oath-usernames" } });
		Element usernamesElem = new Element("usernames");
		for (String username : usernames) {
			Element usernameElem = new Element("username",
					new String[][] { { "username", username } });
			usernamesElem.addContent(usernameElem);
		}
		xml.addContent(usernamesElem);
		return xml.toXML();
	}
	
	/**
	 * The target token comes from the serialid parameter here, whereas executePost reads it from
	 * oath_assignuser_serialid.
	 */
	@Override
	protected void executeGet(
			HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk)
			throws ServletException, IOException {
		
		Hashtable<String, String> parametersUsers = new Hashtable<String, String>();
		parametersUsers.put("assignSerialId", req.getParameter("serialid"));
		
		String searchUsername = req.getParameter("oath_assignuser_search_username");
		
		parametersUsers.put("searchUserName", searchUsername == null ? "" : searchUsername);
		
		Hashtable<String, String> parametersToken = getParametersToken(req);
		displayUsernamesXml(req, resp, parametersUsers, null, parametersToken);
	}
	
	@Override
	protected void executePost(
			HttpServletRequest req, HttpServletResponse resp,
			String admin, String helpdesk)
			throws ServletException, IOException {
		
		List<String> errors = new LinkedList<String>();
		
		// Only a POST carrying oath_assignuser_select attempts an assignment; any other POST just
		// redisplays the list.
		String selectCommand = req.getParameter("oath_assignuser_select");
		
		String assignSerialId = req.getParameter("oath_assignuser_serialid");
		
		Hashtable<String, String> parametersToken = getParametersToken(req);
	    Hashtable<String, String> parametersUsers = new Hashtable<String, String>();
		parametersUsers.put("assignSerialId", assignSerialId);
		String searchUserName = req.getParameter("oath_assignuser_search_username");
		parametersUsers.put("searchUserName", searchUserName == null ? "" : searchUserName);
		
		if(selectCommand != null) {
			// A user has been selected
			String assignUser = req.getParameter("oath_assignuser_username_assigned");
			// A select without a chosen username falls through to the redisplay with no message.
			if(assignUser != null && (!assignUser.equals(""))) {
				// Arguments go serial id first, then username, the same order the token-side page
				// uses.
				if(!ModeManager.getMode().assignOathTokenToUser(assignSerialId, assignUser)) {
					errors.add(LanguageStore.getPhrase("OATH_ASSIGN_USER_FAILED", assignUser, assignSerialId));
				}  else {
					LOGGER.info("OATH_USER_ASSIGNED", assignSerialId, assignUser);
				}
				// errors was created empty in this call, so this is true exactly when the
				// assignment succeeded.
				if (errors.isEmpty()) {
					// Return to the tokens page keeping its paging and search state
					StringBuilder paramsTokensPage = new StringBuilder("?");
					for (String nameParam : parametersToken.keySet()) {
						// An ampersand goes before every pair except the first, detected by the
						// builder still holding only "?". Key order is whatever the Hashtable
						// yields.
						paramsTokensPage = paramsTokensPage.length() > 1 ?
								paramsTokensPage.append("&") :
							        paramsTokensPage;
						String value = parametersToken.get(nameParam);
						value = value == null ? "" : value;
						paramsTokensPage.append(nameParam).append("=")
						               .append(URLEncoder.encode(value, "UTF-8"));
					}
                    // With no pairs appended, the lone "?" is dropped.
                    paramsTokensPage = paramsTokensPage.length() > 1 ?
                            paramsTokensPage : new StringBuilder("");
                    resp.sendRedirect(req.getContextPath() + OATH_TOKENS_PAGE
                                                          + paramsTokensPage.toString());
                    return;
                }
			}
		}

		// Reached after a failed assignment, with its message, or when no assignment was
		// attempted.
		displayUsernamesXml(req, resp, parametersUsers, errors, parametersToken);
	}
	
	@Override
	protected boolean requiresAdmin() {
		// Uses the same helpdesk policy flag as the token-side page, so both pages require admin
		// under the same condition.
		return !HelpdeskPolicy.heldeskCanManageOathTokens();
	}

}
