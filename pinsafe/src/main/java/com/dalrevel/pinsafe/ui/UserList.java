/*
 * Serves the help-desk user list page: each GET or POST first resolves which server's users to
 * show, may perform one action, then renders a page of usernames as XML through a template.
 * getServerName stores the chosen server name, its numeric ID, the sync flag and the server map in
 * instance fields, which displayUsers and usersXml then read, so it must run before them in each
 * request. Both handlers are synchronized, so two requests on this instance never use those fields
 * at the same time. POST actions are a repository user sync, a peer sync, or a delete, resend or
 * unlock chosen by a button named after the user. The rendered page's URL is saved in the session
 * so other pages can return to it.
 */
package com.dalrevel.pinsafe.ui;

import com.pelnotor.pid.PidConfiguration;
import com.dalrevel.pinsafe.audit.AuditLogger;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.peer.PeerSyncJob;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.ReadWriteRepository;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.EmptyElement;
import com.dalrevel.pinsafe.utility.Tuple;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public class UserList extends InterfaceServlet
{
  private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserList.class);

  /**
   * Number of usernames per page; both the page offset and the page count are derived from it.
   */
  private static final int PAGE_SIZE = 50;
  /**
   * Request parameter and session attribute that hold the selected server name.
   */
  private static final String REPOSITORY_SERVER_NAME = "repository_server";
  /**
   * Label of the extra server entry that selects every server; its serverID attribute is "*".
   */
  private static final String REPOSITORY_ALL_SERVERS = "repository_all";
  /**
   * Set by getServerName: 0 for "*", -1 when the name is not in serverList, otherwise the mapped
   * ID.
   */
  private int serverID;
  private String serverName;
  /**
   * True only when a single server is selected and RepositoryManager knows it; passed to usersXml
   * as allowMaster.
   */
  private boolean canSync;
  /**
   * Server name to ID map, reloaded from the database by getServerName on each request.
   */
  Map<String, Integer> serverList;

  /**
   * Removes the user from the repository and then from the local database, and logs and audits the
   * deletion using the phone number read from the user's alert settings before removal. Does
   * nothing when there is no repository.
   */
  private void deleteUser(final ReadWriteRepository repository, final String username)
  {
    logger.debugEntering(repository, username);

    if (repository != null)
    {
      // Repository removal happens first, whether or not a local record exists.
      repository.removeUser(username);

      String phoneNumber;
      final Database database = DatabaseManager.getDatabase();
      final PINsafeUser pinsafeUser = database.getUser(username);
      // With no local record there is nothing to remove or close, and the audit entry gets an
      // empty phone number.
      if (pinsafeUser == null)
        phoneNumber = "";
      else
      try
      {
        final Tuple alertSettings = pinsafeUser.getAlert();
        // The phone number is the second member of the alert tuple and is read before the record
        // is removed.
        phoneNumber = alertSettings == null ? "" : (String) alertSettings.b();
        database.removeUser(username);
      }
      finally
      {
        // The user record is closed even if reading the alerts or the removal throws.
        pinsafeUser.close();
      }

      logger.info("LOG_USER_DELETE", username);
      AuditLogger.getInstance().auditDelete(username, phoneNumber);
    }

    logger.debugLeaving();
  }


  /**
   * Picks one page of usernames from the database or the repository, works out the page count, and
   * renders the user admin template.
   */
  private void displayUsers(final HttpServletRequest request, final HttpServletResponse response, final ReadWriteRepository repository) throws IOException
  {
    logger.debugEntering(request, response, repository);

    int page = 1;
    if (request.getParameter("page") != null)
      try
      {
        // A non-numeric page leaves page at 1; values below 1 are clamped when the offset is
        // computed.
        page = Integer.valueOf(request.getParameter("page"));
      }
      catch (Exception e)
      {
      }

    String search = request.getParameter("search");
    // Empty search and filter values are treated as absent.
    if (search != null && search.length() == 0)
      search = null;

    String filter = request.getParameter("filter");
    if (filter != null && filter.length() == 0)
      filter = null;

    final Database database = DatabaseManager.getDatabase();
    int serverTotal = 0;
    // allUsers holds every database user on this server and later decides which rows get group
    // details.
    Set<String> allUsers = database != null ? database.getUsers(serverID) : new HashSet<String>();
    // The total starts as the database count when there is no repository, otherwise the
    // repository's count; the search and filter branches replace it with their match count.
    if (repository == null)
      serverTotal = allUsers.size();
    else
      serverTotal = repository.getUserCount();

    Set<String> matches = new LinkedHashSet<String>();
    // Example: page 3 gives offset (3 - 1) * 50 = 100, so the page starts at the 101st name.
    int offset = (Math.max(page, 1) - 1) * PAGE_SIZE;
    if (filter != null)
    {
      Set<String> filters = new LinkedHashSet<String>();
      // Any filter value other than locked or disabled leaves filters empty, so the page shows no
      // users.
      if (filter.equals("locked"))
      {
        if (database != null)
          filters = database.getLockedUsers(serverID);
      }
      else if (filter.equals("disabled"))
      {
        if (database != null)
          filters = database.getDisabledUsers(serverID);
      }

      if (search == null)
        matches = filters;
      else
      {
        if (database != null)
          matches = database.getUsers(serverID, search);
        // With a search, only users who match it and are also in the filter set remain.
        matches.retainAll(filters);
      }
      serverTotal = matches.size();
      matches = getSubset(matches, offset, PAGE_SIZE);
    }
    else if (repository == null)
    {
      if (search == null)
      {
        // The database pages this listing itself, so no subset is taken here.
        if (database != null)
          matches = database.getUsers(serverID, offset, PAGE_SIZE);
      }
      else
      {
        if (database != null)
        {
          final Set<String> users = database.getUsers(serverID, search);
          serverTotal = users.size();
          matches = getSubset(users, offset, PAGE_SIZE);
        }
      }
    }
    else
    {
      if (search == null)
        matches = repository.getUsers(offset, PAGE_SIZE);
      else
      {
        final Set<String> users = repository.getUsers(search);
        serverTotal = users.size();
        matches = getSubset(users, offset, PAGE_SIZE);
      }
    }

    // Integer division rounds toward zero: 0 users gives 1 page, 50 gives 1, 51 gives 2.
    final int pages = 1 + ((serverTotal - 1) / PAGE_SIZE);
    final Hashtable<String, Object> variables = new Hashtable<String, Object>();
    variables.put("page", page);
    variables.put("pages", pages);
    if (search == null)
      variables.put("search", "");
    else
      variables.put("search", search);
    if (filter == null)
      variables.put("filter", "");
    else
      variables.put("filter", filter);
    if (serverName != null)
      variables.put("repository", serverName);
    else
      variables.put("repository", "");

    // getAdmin returning null selects the single-server list in usersXml; a non-null repository
    // makes the list editable.
    displayXml(request, response, "UserAdminTemplateFile", usersXml(matches, allUsers, serverID, repository != null, getAdmin(request) == null, canSync), variables, null);

    String userList = request.getContextPath() + "/users";
    String queryString = request.getQueryString();
    if (queryString != null)
      userList = userList + "?" + queryString;

    // Stores this page's URL with its query string so UserPidEdit can redirect back to it.
    request.getSession().setAttribute("UserList", userList);

    logger.debugLeaving();
  }


  /**
   * Redirects callers without a help-desk login to the context root; otherwise resolves the server
   * and lists its users.
   */
  @Override
  public synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
  {
    request.setCharacterEncoding("UTF8");
    // The remote address, then the admin name, are pushed onto the log4j diagnostic context, which
    // is cleared at the end.
    NDC.push(request.getRemoteAddr());
    logger.debugEntering(request, response);

    final String admin = getHelpDesk(request);
    if (admin == null)
      response.sendRedirect(request.getContextPath());
    else
    {
      NDC.push(admin);
      getServerName(request, admin);

      displayUsers(request, response, getRepositoryAdmin(admin, serverName));
    }

    logger.debugLeaving();
    NDC.clear();
  }

  /**
   * Runs at most one action per request and then redisplays the list with the same repository.
   */
  @Override
  public synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException
  {
    request.setCharacterEncoding("UTF8");
    NDC.push(request.getRemoteAddr());
    logger.debugEntering(request, response);

    final String admin = getHelpDesk(request);
    if (admin == null)
      response.sendRedirect(request.getContextPath());
    else
    {
      NDC.push(admin);
      getServerName(request, admin);

      final ReadWriteRepository repository = getRepositoryAdmin(admin, serverName);

      // The synchronise and peersync buttons are checked first and take precedence over the
      // per-user buttons.
      if (request.getParameter("synchronise") != null)
      {
        logger.info("LOG_USER_SYNC", serverName);

        (new UserSyncJob(serverName)).execute(null);
      }
      else if (request.getParameter("peersync") != null)
      {
        logger.info("LOG_JOB_PEER_SYNC_SCHEDULED");

        (new PeerSyncJob()).execute(null);
      }
      else
      {
        // ... loop around all parameters to find which button has been pressed ...
        final Map<String, String[]> parameters = request.getParameterMap();
        // Buttons are named "<username>.delete", ".resend" or ".unlock"; the loop stops at the
        // first one found, so only one user action runs.
        final Iterator<String> parameterNames = parameters.keySet().iterator();
        while (parameterNames.hasNext())
        {
          final String parameter = parameterNames.next();
          // Only parameters for which getParameter yields a value can act as buttons.
          final String value = getParameter(parameters, parameter);
          if (value != null)
          {
            // lastIndexOf lets usernames contain dots: "a.b.unlock" yields user "a.b"; an index
            // above 0 requires a non-empty username.
            final int i = parameter.lastIndexOf(".delete");
            final int j = parameter.lastIndexOf(".resend");
            final int k = parameter.lastIndexOf(".unlock");
            if (i > 0)
            {
              // delete button pressed ...
              deleteUser(repository, parameter.substring(0, i));
              break;
            }
            else if (j > 0)
            {
              // resend button pressed ...
              resendUser(parameter.substring(0, j));
              break;
            }
            else if (k > 0)
            {
              // unlock user button pressed ...
              unlockUser(parameter.substring(0, k));
              break;
            }
          }
        }
      }

      displayUsers(request, response, repository);
    }

    logger.debugLeaving(null);
    NDC.clear();
  }

  /**
   * Resolves the server in this order: the request parameter, which is also saved to the session;
   * a session value still present in serverList; the repository server assigned to the admin; the
   * first configured repository server. It then derives serverID and canSync from the result.
   */
  @SuppressWarnings("unchecked")
  private void getServerName(final HttpServletRequest request, final String admin)
  {
    serverList = DatabaseManager.getDatabase().getServers();
    serverName = request.getParameter(REPOSITORY_SERVER_NAME);
    final RepositoryManager repositoryManager = RepositoryManager.getInstance();
    if (serverName == null)
    {
      boolean found = false;
      final Object obj = request.getSession().getAttribute(REPOSITORY_SERVER_NAME);
      if (obj != null && !"".equals(obj.toString()))
      {
        if (serverList.containsKey(obj.toString()))
        {
          serverName = obj.toString();
          found = true;
        }
        else
        {
          // A session value naming a server no longer in the list is dropped.
          request.getSession().removeAttribute(REPOSITORY_SERVER_NAME);
        }
      }
      if (!found)
      {
        // No default, so need to find one, fall back to first in list if we can't find one
        final RepositoryServer server = repositoryManager.getServerForUser(admin);
        if (server != null)
        {
          serverName = server.getServerName();
        }
        else if (repositoryManager.getServerCount() > 0)
        {
          serverName = (String) repositoryManager.getServerNames().get(0);
        }
      }
    }
    else
    {
      request.getSession().setAttribute(REPOSITORY_SERVER_NAME, serverName);
    }

    // "*" selects all servers, using ID 0 with sync disabled.
    if ("*".equals(serverName))
    {
      serverID = 0;
      canSync = false;
    }
    else
    {
      final Integer id = serverList.get(serverName);
      serverID = id == null ? -1 : id.intValue();
      canSync = repositoryManager.getServer(serverName) != null;
    }
  }

  /**
   * Returns the page of names starting at offset, in sorted order. When offset is 0 or less and
   * every match fits on one page, the set is returned unchanged and unsorted. Example: 120
   * matches, offset 100, size 50 copies sorted items 100 to 119, which is 20 names.
   */
  private Set<String> getSubset(final Set<String> matches, final int offset, final int pageSize)
  {
    if (offset <= 0 && matches.size() <= pageSize)
      return matches;

    final List<String> results = new ArrayList<String>(matches);
    Collections.sort(results);

    int index = 0;
    // A TreeSet keeps the page sorted when usersXml iterates it.
    final Set<String> filtered = new TreeSet<String>();
    for (int i = offset; i < results.size() && index < pageSize; i++, index++)
      filtered.add(results.get(i));

    return filtered;
  }


  /**
   * Sends fresh credentials to a user found in the database; an unknown username does nothing, and
   * a found record is closed in the finally block.
   */
  private void resendUser(final String username)
  {
    logger.debugEntering(username);

    PINsafeUser pinsafeUser = null;
    try
    {
      pinsafeUser = DatabaseManager.getDatabase().getUser(username);
      if (pinsafeUser != null)
        MessageDispatcher.setAndSendCredentials(pinsafeUser);
    }
    finally
    {
      if (pinsafeUser != null)
        pinsafeUser.close();
    }

    logger.debugLeaving();
  }


  /**
   * Clears the lock and reset counters and the LOCKED flag and records the unlock time, then sends
   * security strings to users in the DUAL group.
   */
  private void unlockUser(final String username)
  {
    logger.debugEntering(username);

    PINsafeUser pinsafeUser = null;
    try
    {
      pinsafeUser = DatabaseManager.getDatabase().getUser(username);
      if (pinsafeUser != null)
      {
        pinsafeUser.resetLockCount();
        pinsafeUser.resetResetCount();
        pinsafeUser.setPolicyFlag(PINsafeUser.PolicyFlag.LOCKED, false);
        pinsafeUser.updateTimestamp(PINsafeUser.TimestampType.UNLOCKED);

        logger.info("LOG_USER_UNLOCKED", username);

        if (pinsafeUser.getGroups().contains(PINsafeUser.UserFunction.DUAL))
          MessageDispatcher.sendSecurityStrings(pinsafeUser);
      }
    }
    finally
    {
      if (pinsafeUser != null)
        pinsafeUser.close();
    }

    logger.debugLeaving();
  }


  /**
   * Builds the users XML: a server selector and one user element per match, with group, pid,
   * locked and disabled markers taken from category sets that are loaded once for the server.
   */
  @SuppressWarnings("unchecked")
  private String usersXml(final Set<String> matches, final Set<String> allUsers, final int serverID, final boolean editable, final boolean repositoryMaster,
      final boolean allowMaster)
  {
    logger.debugEntering(matches, allUsers, serverID, editable, repositoryMaster, allowMaster);

    Set<String> singleUsers;
    Set<String> dualUsers;
    Set<String> tokenUsers;
    Set<String> adminUsers;
    Set<String> helpdeskUsers;
    Set<String> pinlessUsers;
    Set<String> lockedUsers;
    Set<String> disabledUsers;
    Set<String> pidUsers = null;

    final Database database = DatabaseManager.getDatabase();
    // Without a database every category set is empty, so no user gets markers.
    if (database != null)
    {
      singleUsers = database.getSingleChannelUsers(serverID);
      dualUsers = database.getDualChannelUsers(serverID);
      tokenUsers = database.getTokenUsers(serverID);
      adminUsers = database.getAdminUsers(serverID);
      helpdeskUsers = database.getHelpdeskUsers(serverID);
      pinlessUsers = database.getPinlessUsers(serverID);
      lockedUsers = database.getLockedUsers(serverID);
      disabledUsers = database.getDisabledUsers(serverID);
    }
    else
    {
      singleUsers = new HashSet<String>();
      dualUsers = new HashSet<String>();
      tokenUsers = new HashSet<String>();
      adminUsers = new HashSet<String>();
      helpdeskUsers = new HashSet<String>();
      pinlessUsers = new HashSet<String>();
      lockedUsers = new HashSet<String>();
      disabledUsers = new HashSet<String>();
    }

    final PidConfiguration pidConfiguration = PidConfiguration.getInstance();
    // PID users are loaded only when PID is enabled; a null result is replaced by an empty set.
    if (pidConfiguration.isEnabled())
      pidUsers = pidConfiguration.createPidDatabaseImpl().getUsernames();
    if (pidUsers == null)
      pidUsers = new HashSet<String>();

    final Element users = new Element("users", new String[][] { { "xmlns", "http://dalrevel.com/users" } });
    if (editable)
      users.addAttribute(new String[] { "editable", "true" });
    if (ModeManager.getMode().hasRepository() && allowMaster)
      users.addAttribute(new String[] { "master", "true" });

    final Element servers = new Element("servers");
    // When true, only the current server is offered and marked selected; otherwise every server in
    // serverList is listed in case-insensitive name order, followed by the all-servers entry.
    if (repositoryMaster)
    {
      // The server name may come straight from the request, so encode it
      final Element server = new Element("server", XmlEncoder.encode(serverName));
      server.addAttribute(new String[] { "selected", "true" });
      servers.addContent(server);
    }
    else
    {
      final String[] keys = serverList.keySet().toArray(new String[0]);
      Arrays.sort(keys, new Comparator<String>()
      {

        public int compare(final String s1, final String s2)
        {
          // A null first name sorts before any other.
          if (s1 == null)
            return s2 == null ? 0 : -1;

          return s1.compareToIgnoreCase(s2);
        }
      });
      for (final String serverName : keys)
      {
        final Element server = new Element("server", serverName);
        server.addAttribute(new String[] { "serverID", serverName });
        // UserList.this.serverName reads the field, because the loop variable shadows it.
        if (serverName.equals(UserList.this.serverName))
          server.addAttribute(new String[] { "selected", "true" });
        servers.addContent(server);
      }

      final Element server = new Element("server", REPOSITORY_ALL_SERVERS);
      server.addAttribute(new String[] { "serverID", "*" });
      if ("*".equals(this.serverName))
        server.addAttribute(new String[] { "selected", "true" });
      servers.addContent(server);
    }

    users.addContent(servers);

    if (matches != null)
      for (final String username : matches)
      {
        final Element user = new Element("user").addContent(new Element("username", XmlEncoder.encode(username)));
        users.addContent(user);

        // Group markers are added only for users in this server's database; the pid, locked and
        // disabled markers apply to every listed user.
        if (allUsers.contains(username))
        {
          user.addContent(new EmptyElement("swivel"));

          final Element groups = new Element("groups");
          user.addContent(groups);

          if (singleUsers.contains(username))
            groups.addContent(new EmptyElement("single"));

          if (dualUsers.contains(username))
            groups.addContent(new EmptyElement("dual"));

          if (tokenUsers.contains(username))
            groups.addContent(new EmptyElement("token"));

          if (pinlessUsers.contains(username))
            groups.addContent(new EmptyElement("pinless"));

          if (adminUsers.contains(username))
            groups.addContent(new EmptyElement("admin"));

          if (helpdeskUsers.contains(username))
            groups.addContent(new EmptyElement("helpdesk"));
        }

        if (pidUsers.contains(username))
          user.addContent(new EmptyElement("pid"));

        if (lockedUsers.contains(username))
          user.addContent(new EmptyElement("locked"));

        if (disabledUsers.contains(username))
          user.addContent(new EmptyElement("disabled"));
      }

    final String xml = users.toXML("1.0", "UTF-8");
    logger.debugLeaving(xml);
    return xml;
  }

}
