package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.utility.ActivityDetails;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet that implements the display of the User History page
 * 
 */
public class UserHistory extends InterfaceServlet {

  private static final PINsafeLogger logger =
      PINsafeLogger.getLogger(UserHistory.class);

  /**
   * Display the user activity history for the selected activity type.
   * 
   * @param request
   *          the request
   * @param response
   *          the response
   * @param username
   *          the username of the user to display
   * @param activity
   *          the activity type to show
   * @param count
   *          the number of history entries to show
   * @throws IOException
   */
  private void displayHistory(HttpServletRequest request,
      HttpServletResponse response, String username, Activity activity,
      int count) throws IOException {
    // Without a username there is no history to show, so the browser returns to the saved list
    // URL.
    if (username == null || "".equals(username)) {
      logger.error("NO_USER");
      response
          .sendRedirect((String) request.getSession().getAttribute("UserList"));
    } else {

      PINsafeUser user = DatabaseManager.getDatabase().getUser(username);

      if (user == null) {
        logger.error("NO_SUCH_USER", username);
        response.sendRedirect((String) request.getSession().getAttribute(
            "UserList"));
      } else {
        try {
          String xml = historyXml(user, activity, count);
          displayXml(request, response, PathStore.Paths.UserHistoryTemplateFile,
              xml, null, null);
        } finally {
          // The database user is closed even if building or rendering the XML throws.
          user.close();
        }
      }
    }
  }

  @Override
  protected void executeGet(HttpServletRequest request,
      HttpServletResponse response, String admin, String helpdesk)
      throws ServletException, IOException {
    String finished = request.getParameter("close");

    if (finished != null && !"".equals(finished)) {
      response.sendRedirect((String) request.getSession().getAttribute(
          "UserList"));
    } else {
      String username = getUsername(request);

      Activity activity = Activity.USER_LOGIN;
      String sActivity = request.getParameter("activity");

      if (sActivity != null && !"".equals(sActivity)) {
        try {
          // An unknown activity name leaves the default, USER_LOGIN.
          activity = Activity.valueOf(Activity.class, sActivity);
        } catch (IllegalArgumentException iae) {
          // assume that the activity is not valid so leave it as the users
          // login
          // activity as the default
        }
      }

      // The page always shows up to 10 entries.
      int count = 10;

      displayHistory(request, response, username, activity, count);
    }
  }

  @Override
  protected void executePost(HttpServletRequest request,
      HttpServletResponse response, String admin, String helpdesk)
      throws ServletException, IOException {
    // POST behaves like GET, with the same admin and helpdesk names.
    executeGet(request, response, admin, helpdesk);
  }

  private String historyXml(PINsafeUser user, Activity activity, int count) {
    Element histElem =
        new Element("user-history", new String[][] {
            { "xmlns", "http://dalrevel.com/user-history" },
            { "username", user.getUsername() },
            { "activity", activity.toString() } });

    Element eventTypes = new Element("activities");

    // Every activity type is listed so the page can switch between them; the one being shown is
    // marked selected.
    for (Activity type : Activity.values()) {
      Element event = new Element("activity", new String[][] { { "name",
          type.toString() } });

      if (type == activity) {
        event.addAttribute(new String[] { "selected", "true" });
      }

      eventTypes.addContent(event);
    }

    histElem.addContent(eventTypes);

    // Holds at most count entries, for the chosen activity only.
    List<ActivityDetails> details = user.getHistory(activity, count);

    for (ActivityDetails detail : details) {
      Element detElem = new Element("history-event", detail.getAttributes());
      histElem.addContent(detElem);
    }

    return histElem.toXML("1.0", "UTF-8");
  }
}
