/*
 * Shows the OATH token list with search filters and paging, and handles the list page's buttons. A
 * GET copies the query parameters into paramsGet, which then wins over form fields of the same
 * meaning; a POST passes null, so the form fields are read instead. A POST either redirects to
 * another page (new, import, assign, sync) or unassigns or deletes the selected token. It then
 * falls through to displayTokensXml. That method fetches all tokens from the current mode, filters
 * them in place, cuts out one page and renders it with paging parameters.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.oath.OathConfig;
import com.dalrevel.pinsafe.server.oath.token.OathToken;
import com.dalrevel.pinsafe.server.oath.token.TotpToken;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OathTokenList
extends InterfaceServlet
{
    private static final long serialVersionUID  = 4646760563903746967L;
    /**
     * Page size used when none is given, or when the given one is not a positive whole number.
     */
    private static final int  DEFAULT_TOKENS_PER_PAGE = 50;

    private void displayTokensXml(final HttpServletRequest req,
            final HttpServletResponse resp,
            final String assignSerialId,
            final String assignUserName,
            final List<String> errors,
            final Hashtable<String, String> paramsGet)
    {
        // The list is filtered in place with iterator removal and may then be cut with subList, so
        // the mode must return a modifiable list.
        List<OathToken> tokens = ModeManager.getMode().getAllOathTokens();
        // tokenCount is the unfiltered total, and it is what the template receives as tokenCount.
        // The page count below uses the filtered size instead.
        int tokenCount = ModeManager.getMode().getOathTokenCount();
        final int tokensPerPage = getTokensPerPage(req, paramsGet);
        int pageNumber = getPageNumber(req, paramsGet);
        final String searchSerialId = getSearchSerialId(req, paramsGet);
        // Follows the same precedence as getSearchSerialId: a non-null GET value, even an empty
        // one, overrides the form field.
        final String searchUsername = ((paramsGet != null) && (paramsGet.get("tokensSearchUsername") != null))
                ? paramsGet.get("tokensSearchUsername") : req.getParameter("oath_tokens_search_username");
        filterTokens(tokens, searchSerialId, searchUsername);
        final int dispTokenCount = tokens.size();
        // Integer division rounds down, so 120 filtered tokens at 50 per page give 119/50+1 = 3
        // pages. If tokens exist but the filter leaves none, -1/50 is 0 in Java, so the result is
        // 1.
        final int numPages = tokenCount == 0 ? 1: ((dispTokenCount - 1) / tokensPerPage) + 1;
        if (numPages > 1) {
            // If we have more than one screenful of tokens...get the right sub-set
            int startIndex = tokensPerPage * (pageNumber - 1);
            // If we have more than a screenful, and are moving from one page size to another the number of tokens could now be insufficient
            // so drop down to the last page of tokens
            if (startIndex >= dispTokenCount) {
                // Example: with 120 tokens at 100 per page and page 3 asked for, start 200 becomes
                // 100, so the last page, page 2, is shown.
                startIndex = (numPages - 1) * tokensPerPage;
                pageNumber = numPages;
            }
            // endIndex is capped at the filtered size, so page 3 of the example above takes
            // indices 100 up to 120.
            final int endIndex = Math.min(dispTokenCount, startIndex + tokensPerPage);
            tokens = tokens.subList(startIndex, endIndex);
        }
        else {
            // With a single page, the requested page number is ignored and reported as 1.
            pageNumber = 1;
        }
        final String xml = getTokensXml(tokens);
        final Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        parameters.put("pages", numPages);
        parameters.put("page", pageNumber);
        parameters.put("tokensPerPage", tokensPerPage);
        parameters.put("tokenCount", tokenCount);
        // Null values go to the template as empty strings.
        parameters.put("searchSerialId", searchSerialId == null ? "" : searchSerialId);
        parameters.put("searchUserName", searchUsername == null ? "" : searchUsername);
        parameters.put("assignSerialId", assignSerialId == null ? "" : assignSerialId);
        parameters.put("assignUserName", assignUserName == null ? "" : assignUserName);
        displayXml(req, resp, PathStore.Paths.OathTokensTemplateFile, xml, parameters, errors);
    }

    /**
     * A non-null paramsGet entry wins. On a GET every entry is non-null, so an absent query
     * parameter yields an empty string rather than the form field.
     */
    private String getSearchSerialId(final HttpServletRequest req, final Hashtable<String, String> paramsGet)
    {
        String searchSerialId = req.getParameter("oath_tokens_search_serialid");
        if ((paramsGet != null) && (paramsGet.get("tokensSearchSerialId") != null))
            searchSerialId = paramsGet.get("tokensSearchSerialId");
        return searchSerialId;
    }
    /**
     * Falls back to 1 when the value is missing, empty, below 1 or not a whole number. paramsGet
     * takes precedence over the form field.
     */
    private int getPageNumber(final HttpServletRequest req, final Hashtable<String, String> paramsGet)
    {
        int pageNumber = 1;
        String sPage = req.getParameter("oath_oathtokens_page_number");
        if ((paramsGet != null) && (paramsGet.get("tokensPageNumber") != null))
            sPage = paramsGet.get("tokensPageNumber");
        // An empty string keeps the default of 1. A GET supplies an empty string when the query
        // parameter is absent.
        if (sPage != null && ! "".equals(sPage)) {
            try {
                pageNumber = Integer.parseInt(sPage);
                if (pageNumber < 1) {
                    pageNumber = 1;
                }
            }
            catch (final NumberFormatException e) {
                // Ignored. Page number is already set to 1
                pageNumber = 1;
            }
        }
        return pageNumber;
    }

    /**
     * Same precedence as the page number. Falls back to DEFAULT_TOKENS_PER_PAGE when the value is
     * missing, empty, below 1 or not a whole number.
     */
    private int getTokensPerPage(final HttpServletRequest req, final Hashtable<String, String> paramsGet)
    {
        int tokensPerPage = DEFAULT_TOKENS_PER_PAGE;
        String stpp = req.getParameter("oath_oathtokens_tokens_per_page");
        if ((paramsGet != null) && (paramsGet.get("tokensPerPage") != null))
            stpp = paramsGet.get("tokensPerPage");
        // For example, "0", "-5" or "ten" all give 50.
        if (stpp != null && ! "".equals(stpp)) {
            try {
                tokensPerPage =  Integer.parseInt(stpp);
                if (tokensPerPage < 1) {
                    tokensPerPage = DEFAULT_TOKENS_PER_PAGE;
                }
            }
            catch (final NumberFormatException e) {
                tokensPerPage = DEFAULT_TOKENS_PER_PAGE;
            }
        }
        return tokensPerPage;
    }

    @Override
    protected void executeGet(final HttpServletRequest req,
                    final HttpServletResponse resp,
                    final String admin,
                    final String helpdesk) throws ServletException, IOException
    {
        // These query parameter names differ from the form field names that the POST uses. Missing
        // values are stored as empty strings because Hashtable rejects null values.
        final String tokensPageNumber = req.getParameter("tokensPageNumber");
        final String tokensPerPage = req.getParameter("tokensPerPage");
        final String tokensSearchSerialId = req.getParameter("tokensSearchSerialId");
        final String tokensSearchUsername = req.getParameter("tokensSearchUsername");
        final Hashtable<String, String> paramsGet = new Hashtable<String, String>();
        paramsGet.put("tokensPageNumber", tokensPageNumber == null ? "" : tokensPageNumber);
        paramsGet.put("tokensPerPage", tokensPerPage == null ? "" : tokensPerPage);
        paramsGet.put("tokensSearchSerialId", tokensSearchSerialId == null ? "" : tokensSearchSerialId);
        paramsGet.put("tokensSearchUsername", tokensSearchUsername == null ? "" : tokensSearchUsername);
        displayTokensXml(req, resp, null, null, null, paramsGet);
    }

    @Override
    protected void executePost(final HttpServletRequest req,
            final HttpServletResponse resp,
            final String admin,
            final String helpdesk) throws ServletException, IOException
    {
        final List<String> errors = new LinkedList<String>();
        // Commands are checked in order, and the first match wins: new, import, assign request,
        // unassign, delete, then sync.
        final String newCommand = req.getParameter("new-command");
        if (newCommand != null && ! "".equals(newCommand)) {
            resp.sendRedirect(req.getContextPath() + "/editoath");
            return;
        }
        final String importCommand = req.getParameter("import-command");
        if (importCommand != null && ! "".equals(importCommand)) {
            resp.sendRedirect(req.getContextPath() + "/importoath");
            return;
        }
        final String assignUser = req.getParameter("oath_oathtokens_assign_username");
        String assignSerialId = req.getParameter("oath_oathtokens_assign_serialid");
        final String requestUsername = req.getParameter("oath_oathtokens_request_username");
        // Only the presence of this field matters, not its value. The redirect carries the
        // selected serial plus the paging and search state, each URL-encoded. String.valueOf turns
        // a missing value into the text null.
        if (requestUsername != null) {
            final String tokensPerPage = req.getParameter("oath_oathtokens_tokens_per_page");
            final String pageNumber = req.getParameter("oath_oathtokens_page_number");
            final String searchSerialId = req.getParameter("oath_tokens_search_serialid");            resp.sendRedirect(req.getContextPath() + "/oathAssignUser" +
                                     "?serialid=" + URLEncoder.encode(String.valueOf(assignSerialId), "UTF-8") +
                                     "&oath_oathtokens_page_number=" + URLEncoder.encode(String.valueOf(pageNumber), "UTF-8") +
                                     "&oath_oathtokens_tokens_per_page=" + URLEncoder.encode(String.valueOf(tokensPerPage), "UTF-8") +
                                     "&oath_tokens_search_serialid=" + URLEncoder.encode(String.valueOf(searchSerialId), "UTF-8"));
            return;
        }
        final String unsetUser = req.getParameter("oath_oathtokens_unset_username");
        if (unsetUser != null && ! "".equals(unsetUser) && assignSerialId != null && ! "".equals(assignSerialId)) {
            // Passing null as the user removes the assignment. On failure a message is queued and
            // the page still renders.
            if ( ! ModeManager.getMode().assignOathTokenToUser(assignSerialId, null)) {
                errors.add(LanguageStore.getPhrase("OATH_UNASSIGN_USER_FAILED", assignSerialId));
            }
            // Clearing the serial stops the delete and sync steps below from acting on it in the
            // same request, and leaves no token selected on the redisplayed page.
            assignSerialId = null;
        }

        final String deleteToken = req.getParameter("oath_oathtokens_delete");
        // Deletion also needs a selected serial.
        if (deleteToken != null && ! "".equals(deleteToken) && assignSerialId != null && ! "".equals(assignSerialId)) {
            if ( ! ModeManager.getMode().deleteOathToken(assignSerialId)) {
                errors.add(LanguageStore.getPhrase("OATH_DELETE_FAILED", assignSerialId));
            }
            assignSerialId = null;
        }

        final String syncCount = req.getParameter("oath_oathtokens_sync_count");
        if (syncCount != null && ! "".equals(syncCount) && assignSerialId != null && ! "".equals(assignSerialId)) {
            // Sync is handled on a separate page, keyed by the selected serial.
            resp.sendRedirect(req.getContextPath() + "/syncoathtoken?serialid=" + assignSerialId);
            return;
        }
        displayTokensXml(req, resp, assignSerialId, assignUser, errors, null);
    }

    /**
     * Keeps only tokens whose serial contains serialId (case-sensitive) and whose user name
     * contains username (ignoring case). Tokens with no user are dropped whenever a user name
     * filter is set. If both terms are empty or null, the list is left untouched.
     */
    private void filterTokens(final List<OathToken> tokens,
                                final String serialId,
                                    final String username)
    {
        final boolean filterSerial = serialId != null && ! "".equals(serialId);
        final boolean filterUser = username != null && ! "".equals(username);
        if ( ! (filterSerial || filterUser)) {
            return;
        }
        final ListIterator<OathToken> iter = tokens.listIterator();
        while (iter.hasNext()) {
           final OathToken token = iter.next();
           if (filterSerial) {
               if ( ! token.getSerialNumber().contains(serialId)) {
                   iter.remove();
                   // The continue prevents a second remove on the same element, which ListIterator
                   // rejects with IllegalStateException.
                   continue;
               }
           }
           if (filterUser) {
               if (token.getUserName() == null || ! token.getUserName().toLowerCase().contains(username.toLowerCase())) {
                   iter.remove();
               }
           }
        }
    }

    /**
     * Returns an empty string for null or for times before the fixed cutoff, which
     * Timestamp.valueOf reads in the default time zone. Otherwise it returns Timestamp.toString()
     * without the fractional-seconds part, so a value ending in ".0" loses that suffix.
     */
    private static String getTimestampAsString(final Timestamp timestamp)
    {
        if (timestamp == null || timestamp.before(Timestamp.valueOf("2000-01-01 00:00:00")))
            return "";
        final String timestampString = timestamp.toString();
        final int idxp = timestampString.indexOf('.');
        if (idxp > 0)
            return timestampString.substring(0, idxp);
        return timestampString;
    }

    private String getTokensXml(final List<OathToken> tokens)
    {
       final Element xml = new Element("oath-tokens", new String[][] { {"xmlns", "http://dalrevel.com/oath-tokens"}});
       final Element tokensElem = new Element("tokens");
       for (final OathToken token : tokens) {
            // Each token becomes one element with its details as attributes. A TotpToken is
            // labelled TOTP and any other token HOTP, and a missing user or date becomes an empty
            // string.
            final Element tokenElem = new Element("token", new String[][] {
                {"serial-id", token.getSerialNumber()},
                {"username", token.getUserName() == null ? "" : token.getUserName()},
                {"event-count", String.valueOf(token.getEventNumber())},
                {"token-type", token instanceof TotpToken ? OathConfig.TOTP : OathConfig.HOTP},
                {"import-date", getTimestampAsString(token.getImportTime())},
                {"alloc-date", getTimestampAsString(token.getAllocateTime())}});
                tokensElem.addContent(tokenElem);
        }
           xml.addContent(tokensElem);
        return xml.toXML();
    }

    @Override
    protected boolean requiresAdmin()
    {
        // Helpdesk users may also use this page when the helpdesk policy allows them to manage
        // OATH tokens.
        return ! HelpdeskPolicy.heldeskCanManageOathTokens();
    }
}
