/*
 * Serves the "/users" admin page: every GET or POST picks a repository server, runs at most one
 * requested action, and then renders a paged, filtered user list as XML through the user admin
 * template. getServerName and getServerID resolve the server from the request, the session or the
 * repository configuration. displayUsers then reads the paging, search, filter, group and view
 * parameters, queries the database, merges in repository names through the getSubset overloads and
 * builds the markup in usersXml. POST actions come either from a named button parameter such as
 * synchronise, purge or provision, or from a parameter named "<user>.<action>", and each per-user
 * helper opens a PINsafeUser, checks rights, acts and closes the record in a finally block.
 * Session attributes carry the chosen server, the filter type, any pending bulk-provision list and
 * count, and the URL to return to.
 */
package com.dalrevel.pinsafe.server.ui;

import com.pelnotor.pid.PidConfiguration;
import com.pelnotor.pid.PidDatabase;
import com.dalrevel.pinsafe.server.audit.AuditLogger;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.config.UserTransportFacade;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.policy.AlwaysUsePinForSingleChannel;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.session.DCOnDemandSender;
import com.dalrevel.pinsafe.server.thirdparty.PinsafeThirdParty;
import com.dalrevel.pinsafe.server.thirdparty.ThirdPartyManager;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.UserProfile;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.mode.UserSyncCount;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.server.user.repository.GroupRightsManagement;
import com.dalrevel.pinsafe.server.user.repository.RepositoryException;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryState;
import com.dalrevel.pinsafe.server.utility.UserFilter;
import com.dalrevel.pinsafe.utility.CaseInsensitiveStringComparator;
import com.dalrevel.pinsafe.utility.CaseInsensitiveStringSet;
import com.dalrevel.pinsafe.utility.JSEncoder;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;
import com.dalrevel.utility.xml.EmptyElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/users")
public class UserList extends InterfaceServlet {
    /**
     * Selects which source drives paging and counts: the database query itself, or the
     * repository's own user list, which is then matched against database records.
     */
    private enum UserSet { database, repository }
    
    private final static PINsafeLogger logger = PINsafeLogger.getLogger(UserList.class);

    /**
     * Text content of the extra server entry that stands for all servers; usersXml gives that
     * entry the serverID "*", the same marker that canSync and getServerID test for.
     */
    private final static String REPOSITORY_ALL_SERVERS = "repository_all";
    
    /**
     * Source label passed to manual and quick provisioning and to on-demand session starts that
     * this page triggers.
     */
    private final static String CONSOLE = "console";
    
    /**
     * Used both as the request parameter that carries the selected server and as the session
     * attribute that remembers it between requests, so a later request without the parameter keeps
     * the same server.
     */
    private final static String REPOSITORY_SERVER_NAME = "repository_server";
    
    /**
     * Reactivates an account only when it carries the INACTIVE flag: it resets the lock and reset
     * counters, clears the flag, records the activity with the caller's address as source, and
     * logs it. Unknown users and accounts that are already active are left untouched, and the
     * record is closed on every path. No rights are checked here; executePost calls
     * canAdministerNamed before calling this.
     */
    private void activateUser(String username, String source) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && userData.getPolicyFlag(PolicyFlag.INACTIVE)) {
                userData.resetLockCount();
                userData.resetResetCount();
                userData.setPolicyFlag(PolicyFlag.INACTIVE,false);
                userData.addActivity(Activity.ACCOUNT_ACTIVATED,source,null);
                UserList.logger.info("LOG_USER_ACTIVATED",username);
                
                // Only dual-channel users are sent new security strings on reactivation; other
                // users get nothing.
                if (userData.getRights().contains(UserRight.DUAL)) {
                    MessageDispatcher.sendSecurityStrings(userData);
                }
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Adds one database profile to the result map after linking it to a repository account. The
     * qualifier is stripped from the database name, and the repository set is tried with that name
     * and then with its lower-case form. If neither matches, the repository name becomes "", which
     * usersXml later shows as a database-only user with editable "db". A null profile is skipped.
     */
    private void addDBUser(UserProfile user,CaseInsensitiveStringSet reposUsers,SortedMap<String,UserProfile> users,ReadWriteRepository repos) {
        if (user == null) {
            return;
        }
        
        String username = user.getName();
        String reposName = repos.removeQualifier(username);
        String lUsername = repos.removeQualifier(username).toLowerCase();
        
        if (reposUsers.contains(reposName)) {
            user.setRepositoryName(reposName);
        } else if (reposUsers.contains(lUsername)) {
            user.setRepositoryName(lUsername);
        } else {
            user.setRepositoryName("");
        }
        
        if (!username.equals(user.getName())) {
            user.setName(username);
        }
        
        // The key is lower-cased, and getSubset supplies a case-insensitive map, so two database
        // names that differ only in case share one entry and the later put replaces the earlier
        // one.
        users.put(username.toLowerCase(),user);
    }
    
    /**
     * Works in the opposite direction from addDBUser. It takes a repository username, adds the
     * qualifier to form the database key, and looks that key up in swivelUsers first as given and
     * then lower-cased. A found profile takes the repository spelling as both its name and its
     * repository name, and it is stored under the lower-cased qualified key. With no database
     * match, a bare UserProfile is added only for inclusive searches, so repository-only users
     * show up; otherwise they are left out.
     */
    private void addReposUser(String username,SortedMap<String,UserProfile> swivelUsers,SortedMap<String,UserProfile> users,boolean inclusiveSearch,ReadWriteRepository repos) {
        UserProfile userProfile = null;
        String dbUsername = repos.addQualifier(username);
        String lUsername = repos.addQualifier(username.toLowerCase());
        
        if (swivelUsers.containsKey(dbUsername)) {
            userProfile = swivelUsers.get(dbUsername);
        } else if (swivelUsers.containsKey(lUsername)) {
            userProfile = swivelUsers.get(lUsername);
        }
        
        if (userProfile != null) {
            if (!username.equals(userProfile.getName())) {
                userProfile.setRepositoryName(username);
                userProfile.setName(username);
            }
            
            users.put(lUsername,userProfile);
        } else if (inclusiveSearch) {
            users.put(username.toLowerCase(),new UserProfile(username));
        }
    }
    
    /**
     * The "*" all-servers choice can never be synchronised. Any other name can be synchronised
     * only if the repository manager knows a server by that name. The result feeds the "master"
     * attribute in usersXml.
     */
    private boolean canSync(String serverName) {
        boolean syncable;
        
        if ("*".equals(serverName)) {
            syncable = false;
        } else {
            syncable = RepositoryManager.getInstance().getServer(serverName)!=null;
        }
        
        return syncable;
    }
    
    /**
     * Removes the user from the writable repository and logs the removal. When there is no
     * writable repository (null), nothing happens and nothing is logged. Database records are not
     * touched by this method.
     */
    private void deleteUser(ReadWriteRepository repos,String username) {
        if (repos != null) {
            repos.removeUser(username); 
            UserList.logger.info("LOG_USER_DELETE",username);
        }
    }
    
    /**
     * Builds and renders one page of the list. It parses the request parameters into paging,
     * search, filter, group and view choices, then fetches the database rows for the chosen view.
     * When a writable repository is present in the OK state, those rows are merged with repository
     * names. Page counters and flags go into the template parameters, and the result of usersXml
     * is passed to displayXml. Finally the current URL is saved in the session so that other pages
     * can link back to this one.
     */
    private void displayUsers(HttpServletRequest request, HttpServletResponse response,ReadWriteRepository repos,String serverName,int serverID,String currentUser,Map<String,Integer> serverList,List<String> errors,boolean canSync) throws IOException {
        ConfigurationGroup usersGroup = ConfigurationStore.getSection("users").getGroup("general");
        // Page size and the row limit are read from configuration on every request, so a change
        // written by updateUserCounts earlier in the same request takes effect at once.
        int pageSize = (int)usersGroup.getLong("usersperpage").longValue();
        int maxUsers = (int)usersGroup.getLong("maxusers").longValue();
        boolean inclusiveSearch = true;
        String admin = getAdmin(request);
        ConfigurationGroup policyGroup = ConfigurationStore.getSection("policy").getGroup("general");
        boolean showProvision = policyGroup.getBoolean("showbulkprovision");
        Object oProvisionCount = request.getSession().getAttribute("provisionCount");
        // The count is stored by checkQuickProvisionList while a bulk provision waits for
        // confirmation; when nothing is pending it reads 0.
        int provisionCount = (oProvisionCount == null ? 0 : ((Integer)oProvisionCount).intValue());
        String filterType = request.getParameter("filterType");
        
        if (filterType == null || "".equals(filterType)) {
            filterType = "contains";
        }
        // Remembers the chosen filter type in the session under "filterType", defaulting to
        // "contains".
        request.getSession(true).setAttribute("filterType", filterType);
        
        int page = 1;
            
        if (request.getParameter("page")!=null) {
            // A non-numeric page value logs a warning, adds a user-visible error and keeps page 1.
            try {
                page = Integer.valueOf(request.getParameter("page")).intValue();
            } catch (NumberFormatException e) {
                UserList.logger.warn("INVALID_PAGE_NUMBER",e);
                errors.add(LanguageStore.getPhrase("INVALID_PAGE_NUMBER"));
            }
        }
        
        String searchField = request.getParameter("searchField");
            
        if (searchField == null || "".equals(searchField)) {
            searchField = "username";
        }
        
        // userSet starts as database; the repository-driven branches further down run only when it
        // equals repository.
        UserSet userSet = UserSet.database;
        String search = request.getParameter("search");
        
        String sqlSearch = null;
        
        if (search != null && search.length()==0) {
            search = null;
        }
        
        /* The SQL search handles both 'starts with' and 'contains' filter types */
        if (search != null && !"".equals(search) && userSet==UserSet.database) {
            // Builds the LIKE pattern for the database query. For example, "smi" with "contains"
            // gives "%smi%", and any other filter type, such as "starts", gives "smi%".
            if (!filterType.equals("contains")) {
                sqlSearch = search+"%";
            } else {
                sqlSearch = "%"+search+"%";
            }
        }   
        
        String filter = request.getParameter("filter");
        
        // An empty filter parameter is treated as no filter, the same way as an empty search or
        // group.
        if (filter != null && filter.length()==0) {
            filter = null;
        }
        
        UserProfile.View view;
            
        // A missing or blank view selects rights. An unknown name makes valueOf throw
        // IllegalArgumentException, which is caught and also falls back to rights.
        try {
            String sView = request.getParameter("view");
            
            if (sView != null && !"".equals(sView)) {
                view = UserProfile.View.valueOf(sView);
            } else {
                view = UserProfile.View.rights;
            }
        } catch (IllegalArgumentException x) {
            view = UserProfile.View.rights;
        }
        
        String userGroup = request.getParameter("group");
        
        if (userGroup != null && userGroup.length()==0) {
            userGroup = null;
        }
        
        // Restricting the list to a group turns off inclusive listing of repository-only users.
        inclusiveSearch &= userGroup==null;

        Database databaseServer = DatabaseManager.getDatabase();
        int userCount = 0;
        
        UserFilter userFilter = UserFilter.all;
        
        if (filter != null) {
            try {
                userFilter = Enum.valueOf(UserFilter.class, filter);
            } catch (IllegalArgumentException x) {
                userFilter = UserFilter.all; // Default if an invalid value is requested
            }

            // When a filter is given, this assignment replaces the value set from the group test:
            // inclusion depends only on whether the filter is "all".
            inclusiveSearch = userFilter == UserFilter.all;
        }
        
        // Zero-based offset of the first row on the page. For example, page 3 with 20 per page
        // gives 40.
        int startIdx = (page-1)*pageSize;
        // The names of the repository groups become the group columns of the groups view and of
        // the XML, and they are also passed to the transport query.
        Map<String,String> groupMap = RepositoryManager.getRepositoryGroups(null);
        String[] groups = groupMap.keySet().toArray(new String[0]);
        GroupRightsManagement rightsType = RepositoryManager.getInstance().getGroupRightsManagementType();
        
        Collection<String> bannedGroups;
        
        // Helpdesk users (no admin) are kept away from users in banned groups across all servers
        // (a null server name). Administrators get an empty list, so nothing is hidden from them.
        if (admin == null) {
            bannedGroups = RepositoryManager.getInstance().getBannedGroups(currentUser, null);
        } else {
            bannedGroups = new LinkedList<String>();
        }

        String[] attrNames = RepositoryManager.getInstance().getAttributeNames();
        
        // Keeps the requested offset for repository paging, because for the repository set
        // startIdx is reset to 0 below so that the database returns rows from the start for
        // matching.
        int reposStartIdx = startIdx;
        
        boolean isReposSet = userSet == UserSet.repository; 

        if (!isReposSet) {
            // Inclusive listing only has meaning when the repository list drives the page, so it
            // is switched off for the database set.
            inclusiveSearch = false;
        }
        
        if (isReposSet) {
            startIdx = 0;
        }
        
        SortedMap<String,UserProfile> swivelUsers;
        
        // Example: a limit of 500 and startIdx 40 give 460. The transport view computes the same
        // value inline.
        int endIdx = maxUsers - startIdx;
        // A "surname" search is mapped to the repository family-name attribute; any other search
        // field is passed through as given.
        String dbSearchField = "surname".equals(searchField) ? RepositoryManager.ATTR_FAMILY_NAME : searchField;
        
        // Each view asks the database for the columns it shows. The transport and groups queries
        // also get the group names, and the transport and attributes queries also get the
        // attribute names. All of them share the same offset, limit, search, filter and banned
        // groups.
        switch (view) {
            case rights : swivelUsers = databaseServer.getUsersAndRights(serverID,userGroup,startIdx,endIdx,dbSearchField,sqlSearch,userFilter,bannedGroups); break;
            case transport : swivelUsers = databaseServer.getUsersAndTransports(serverID,userGroup,startIdx,(maxUsers-startIdx),dbSearchField,sqlSearch,userFilter,groups,attrNames,bannedGroups); break;
            case groups : swivelUsers = databaseServer.getUsersAndGroups(serverID,userGroup,startIdx,endIdx,dbSearchField,sqlSearch,userFilter,groups,bannedGroups); break;
            case attributes : swivelUsers = databaseServer.getUsersAndAttributes(serverID,userGroup,startIdx,endIdx,dbSearchField,sqlSearch,userFilter,attrNames,bannedGroups); break;
            case repository : swivelUsers = databaseServer.getUserRepositoryDetails(serverID,userGroup,startIdx,endIdx,dbSearchField,sqlSearch,userFilter,bannedGroups); break;
            default : swivelUsers = new TreeMap<String, UserProfile>();
        }
        
        // A null result is treated as an unavailable database: the page still renders, with an
        // empty list and an error phrase.
        if (swivelUsers == null) {
            swivelUsers = new TreeMap<String, UserProfile>();
            errors.add(LanguageStore.getPhrase("DATABASE_IS_UNAVAILABLE"));
        }
        // Approximates the number of matching rows as the rows fetched plus the offset. For
        // example, 85 rows at startIdx 40 give 125, which drives the page count. totalUserCount,
        // shown separately, is the whole count for the server.
        userCount = swivelUsers.size() + startIdx;
        int totalUserCount = databaseServer == null ? 0 : databaseServer.getUserCount(serverID);
        
        SortedMap<String,UserProfile> displayedUsers;

        if (repos != null) {
            RepositoryState state = repos.getState();
            
            // The banned groups are worked out again, this time for the selected server rather
            // than for all servers.
            if (admin == null) {
                bannedGroups = RepositoryManager.getInstance().getBannedGroups(currentUser, serverName);
            } else {
                bannedGroups = new LinkedList<String>();
            }
            
            CaseInsensitiveStringSet reposUsers = new CaseInsensitiveStringSet();       
            
            // Only the OK state reads the repository. Any other state shows an empty list, sets
            // the total to 0 and adds a phrase keyed "REPOSITORY_STATE_" plus the state name.
            if (state == RepositoryState.OK) {
                if (isReposSet) {
                    totalUserCount = repos.getUserCount();
                    
                    if (search == null) {
                        // Without a search, the repository does its own paging, starting at
                        // reposStartIdx for pageSize names, and both counts come from the
                        // repository.
                        reposUsers.addAll(repos.getUsers(reposStartIdx,pageSize,bannedGroups));
                        userCount = repos.getUserCount();
                        displayedUsers = getSubset(swivelUsers, reposUsers, inclusiveSearch, repos, isReposSet);
                    } else {
                        // "starts", in any case, requests a prefix match and every other filter
                        // type requests a substring match. All matches are fetched, and since
                        // startIdx is 0 in this branch, getSubset takes the first pageSize of
                        // them.
                        boolean startOnly = "starts".equalsIgnoreCase(filterType);
                        
                        if ("surname".equals(searchField)) {
                            reposUsers.addAll(repos.searchUsersBySurname(search,startOnly,bannedGroups));
                        } else { // userName
                            reposUsers.addAll(repos.searchUsersByUsername(search,startOnly,bannedGroups));
                        }
                        
                        userCount = reposUsers.size();
                        displayedUsers = getSubset(swivelUsers, reposUsers, startIdx, pageSize, inclusiveSearch, repos, isReposSet);
                    }
                } else {
                    // For the database set, the rows already begin at startIdx, so the page is
                    // their first pageSize entries. For example, 85 fetched rows with 20 per page
                    // keep the first 20.
                    displayedUsers = getSubset(swivelUsers,0,pageSize);
                }
            } else {
                errors.add(LanguageStore.getPhrase("REPOSITORY_STATE_"+state));
                totalUserCount = 0;
                displayedUsers = new TreeMap<String, UserProfile>();
            }
        } else if (!isReposSet) {
            // Without a writable repository, the database set is still shown, while the repository
            // set shows nothing and reports a total of 0.
            displayedUsers = getSubset(swivelUsers,0,pageSize);
        } else {
            totalUserCount = 0;
            displayedUsers = new TreeMap<String, UserProfile>();
        }

        // Rounds up with integer division. For example, 125 users at 20 per page give 124/20+1 =
        // 7, and 0 users give -1/20+1 = 1, because Java division truncates toward zero.
        int pages = (userCount-1)/pageSize+1;
        Hashtable<String,Object> params = new Hashtable<String, Object>();
        params.put("page", page);
        params.put("pages", pages);
        
        if (search == null) {
            params.put("search", "");
        } else {
            params.put("search", search);
        }
        
        if (filter == null) {
            params.put("filter", "");
        } else {
            params.put("filter", filter);
        }
        
        params.put("searchField", searchField);
        
        if (serverName != null) {
            params.put("repository", serverName);
        } else {
            params.put("repository", "");
        }
                
        params.put("maxUsers", maxUsers);
        params.put("usersPerPage", pageSize);
        
        params.put("filterType", filterType);
        params.put("userCount", totalUserCount);
        params.put("view", view.toString());
        
        /* Determine if we can administer XML */
        params.put("xmlHelpDesk",admin==null && !HelpdeskPolicy.canAdministerXml()?"false":"true");
        // Only administrators get the purge option; xmlHelpDesk above is "false" only for a
        // helpdesk user without XML administration rights.
        params.put("canPurge", admin!=null?"true":"false");
        
        if (userGroup != null) {
            params.put("userGroup",userGroup);
        } else {
            params.put("userGroup","");
        }
        
        // "editable" is the string "true" when a writable repository was resolved and ""
        // otherwise, so the template can test for an empty value.
        if (repos != null) {
            params.put("editable","true");
        } else {
            params.put("editable","");
        }
        
        params.put("userSet", userSet.toString());
        
        // These template values come from the helpdesk policy and from the bulk-provision state
        // read at the top of this method.
        params.put("noReset",HelpdeskPolicy.cannotResetPin());
        params.put("showProvision", showProvision);
        params.put("provisionCount", provisionCount);
                
        // notAdmin is true for helpdesk users; usersXml uses it to pick per-user edit levels and,
        // together with the local helpdesk policy, to lock the server selector.
        String xml = usersXml(displayedUsers,swivelUsers,serverName,serverID,serverList,repos != null,admin == null,canSync,HelpdeskPolicy.isLocal(),rightsType,groups,attrNames);
        
        displayXml(request, response, PathStore.Paths.UserAdminTemplateFile,xml,params,errors);
        
        // Stores a return URL such as "/app/users?page=2&view=groups" under "UserList", so pages
        // that edit a user can come back to the same filtered page.
        String returnPath = request.getContextPath()+"/users";
        String queryString = request.getQueryString();
        
        if (queryString != null) {
            returnPath += "?"+queryString;
        }
        
        request.getSession().setAttribute("UserList",returnPath);
    }

    /**
     * Applies any page-size or row-limit change first, then resolves the server and shows the list
     * together with errors held in the session. A helpdesk user under the local policy is always
     * pinned to the server recorded on their own account, whatever was requested.
     */
    @Override
    protected void executeGet(HttpServletRequest request, HttpServletResponse response, String admin,String helpdesk) throws IOException {
        updateUserCounts(request);

        Map<String,Integer> serverList = new HashMap<String, Integer>();
        String serverName = getServerName(request,helpdesk,serverList);
        
        if (getAdmin(request)==null) {
            // The helpdesk user's record is read only for its server name and is closed in the
            // finally block even when that name isn't used.
            PINsafeUser p = DatabaseManager.getDatabase().getUser(helpdesk);
            
            if (p != null) {
                try {
                    if (HelpdeskPolicy.isLocal()) {
                        serverName = p.getServerName();
                    }
                } finally {
                    p.close();
                }
            }
        }
        
        List<String> errors = getSessionErrors(request);
        
       	// The writable repository is resolved for the helpdesk name and the selected server, and
       	// the server ID and sync flag are derived from the same resolved name.
       	displayUsers(request,response,getRepositoryAdmin(helpdesk, serverName),serverName,getServerID(serverName,serverList),helpdesk,serverList,errors,canSync(serverName));
    }

    /**
     * Handles at most one action per request. Named buttons are tested in a fixed order (sync
     * count, synchronise, undelete all, purge all, provision, cancel provision), and the first one
     * present wins; otherwise the parameters are scanned for a per-user action. Afterwards the
     * page settings are refreshed and the list is rendered with any errors gathered here.
     */
    @Override
    protected void executePost(HttpServletRequest request, HttpServletResponse response, String admin,String helpdesk) throws IOException {
        List<String> errors = new LinkedList<String>();
        UserSyncCount usersynccount = new UserSyncCount();
        Map<String,Integer> serverList = new HashMap<String, Integer>();
        String serverName = getServerName(request,helpdesk,serverList);
        Database database = DatabaseManager.getDatabase();
        
        if (admin == null) {
        	// A local helpdesk user is restricted to the server recorded on their own account,
        	// taken from the logged-in user's record.
        	PINsafeUser p = getAdminUser(request);
            if (p != null) {
                if (HelpdeskPolicy.isLocal()) {
                    serverName = p.getServerName();
                }
            }
        }
        
        ReadWriteRepository repos = getRepositoryAdmin(helpdesk, serverName);
        int serverID = getServerID(serverName,serverList);
        
        if (request.getParameter("syncusercount") != null) {
            try {
                // Reports how many users need synchronising for the server. On failure the
                // exception message is shown, or its toString when the message is null.
                usersynccount.printUserSyncCounts(serverName);
            } catch (RepositoryException e) {
                e.printStackTrace();
                errors.add(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } else if (request.getParameter("synchronise")!=null) {
            UserList.logger.info("LOG_USER_SYNC",serverName);
            
            // Runs a full synchronisation for the selected server immediately; the job adds any
            // problems it meets to the same error list.
            UserSyncJob usj = new UserSyncJob(serverName);
            usj.execute(null,errors);
        } else if (request.getParameter("undelete")!=null) {
            // Clears the deleted mark on every marked user of the server at once and logs how many
            // were restored.
            int nUsers = database.undeleteMarkedUsers(serverID);
            
            UserList.logger.info("LOG_USERS_UNDELETED",nUsers,serverName);
        } else if (request.getParameter("purge")!=null) {
            // Purges every user marked as deleted on the server. Transport destinations are read
            // first, while the records can still be opened, so that the audit entries written
            // after the purge can name them. Names with no record are skipped in the audit, but
            // they are still passed to the third parties.
            Set<String> users = database.getMarkedUsers(serverID);
            Map<String,String> userTransport = new HashMap<String, String>();
            
            // Get the transport for all users to be purged
            for (String username : users) {
                PINsafeUser userData = null;
                
                try {
                    userData = database.getUser(username);
                    
                    if (userData != null) {
                        StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
                        String transDest = (transport == null ? "" : transport.b());
                        userTransport.put(username,transDest);
                    }
                }
                finally {
                    if (userData != null) {
                        userData.close();
                    }
                }
            }
            
            int nUsers = database.purgeMarkedUsers(serverID);
            
            // Audit each user once the purge has been done
            AuditLogger auditLogger = AuditLogger.getInstance();
            
            for (Map.Entry<String,String> entry : userTransport.entrySet()) {
                auditLogger.auditDelete(entry.getKey(), entry.getValue());
            }
            
            // Every registered third party is told about the whole marked set for this server.
            for (PinsafeThirdParty tp : ThirdPartyManager.getInstance().getThirdParties().values()) {
                tp.deleteUsers(serverName,users);
            }
            
            UserList.logger.info("LOG_USERS_PURGED",nUsers,serverName);
        } else if (request.getParameter("provision")!=null) {
                // Bulk provisioning takes two posts. The first finds the unprovisioned users,
                // stores them in the session and asks for confirmation with their count; the
                // second, seeing the stored list, provisions them all and clears it. An empty
                // result clears both attributes and reports that there are no users.
                HttpSession session = request.getSession();
            
            if (session.getAttribute("provisionList") == null) {
                int nProv = checkQuickProvisionList(session, serverID);
                
                if (nProv == 0) {
                    session.removeAttribute("provisionList");
                    session.removeAttribute("provisionCount");
                    errors.add(LanguageStore.getPhrase("BULK_PROVISION_NO_USERS"));
                } else {
                    errors.add(LanguageStore.getPhrase("BULK_PROVISION_CONFIRM", nProv));
                }
            } else {
                sendQuickProvisionAll(request);
            }
        } else if (request.getParameter("noprovision")!=null) {
            // Cancels a pending bulk provision by dropping the stored list and count, so the next
            // provision request starts again from the first step.
            HttpSession session = request.getSession();
            
            session.removeAttribute("provisionList");
            session.removeAttribute("provisionCount");
            errors.add(LanguageStore.getPhrase("BULK_PROVISION_ABORTED"));
        } else {
            // Per-user actions arrive as parameters named "<user>.<action>". For "alice.unlock",
            // lastIndexOf returns 5 and the name is "alice". Requiring an index above 0 rejects an
            // empty name. Suffixes are tested in a fixed order and the first match wins. Most
            // branches leave the scan with break; the lock and undelete branches don't, so the
            // scan goes on to later parameters.
            Map<String,String[]> paramMap = request.getParameterMap();
            Set<String> paramKeys = paramMap.keySet();
            Iterator<String> i = paramKeys.iterator();
            
            while (i.hasNext()) {
                String name = i.next();
                String value = getParameter(paramMap, name);
                
                if (value != null) {
                    int deleteIndex = name.lastIndexOf(".delete");
                    int purgeIndex = name.lastIndexOf(".purge");
                    int resendIndex = name.lastIndexOf(".resend");
                    int unlockIndex = name.lastIndexOf(".unlock");
                    int quickProvisionIndex = name.lastIndexOf(".quickprovision");
                    int manualProvisionIndex = name.lastIndexOf(".manualprovision");
                    int undeleteIndex = name.lastIndexOf(".undelete");
                    int stringsIndex = name.lastIndexOf(".strings");
                    int lockIndex = name.lastIndexOf(".lock");
                    
                    if (deleteIndex>0) {
                        // Deleting needs administrator rights or a helpdesk policy that allows XML
                        // administration. A helpdesk caller also cannot delete an unknown user or
                        // one holding admin or helpdesk rights. The break inside try still runs
                        // finally, so the record is closed before the scan ends.
                        if (getAdmin(request) != null || HelpdeskPolicy.canAdministerXml()) {
                            String username = JSEncoder.decode(name.substring(0, deleteIndex));
                            
                            // Helpdesk user should not be allowed to delete admin user
                            if (getAdmin(request) == null) {
                                PINsafeUser user = null;
                                
                                try {
                                    user = ModeManager.getMode().getUser(username);
                                    if (user == null) {
                                        break;
                                    }
                                    
                                    Set<UserRight> rights = user.getRights();
                                    
                                    if (rights.contains(UserRight.ADMIN) || rights.contains(UserRight.HELPDESK)) {
                                        break; // Do nothing in this case
                                    }
                                }
                                finally {
                                    if (user != null) {
                                        user.close();
                                    }
                                }
                            }
                            
                            deleteUser(repos,username);
                        }
                        
                        break;
                    } else if (purgeIndex>0) {
                        // Purging uses the same rights gate as deletion, and purgeUser further
                        // requires the account to be already marked as deleted.
                        if (getAdmin(request) != null || HelpdeskPolicy.canAdministerXml()) {
                            String username = JSEncoder.decode(name.substring(0, purgeIndex));
                            
                            // Helpdesk user should not be allowed to delete admin user
                            if (getAdmin(request) == null) {
                                PINsafeUser user = null;
                                
                                try {
                                    user = ModeManager.getMode().getUser(username);
                                    
                                    if (user == null) {
                                        break;
                                    }
                                    
                                    Set<UserRight> rights = user.getRights();
                                    
                                    if (rights.contains(UserRight.ADMIN) || rights.contains(UserRight.HELPDESK)) {
                                        break; // Do nothing in this case
                                    }
                                }
                                finally {
                                    if (user != null) {
                                        user.close();
                                    }
                                }
                            }
                            
                            purgeUser(request,username);
                        }
                        
                        break;
                    } else if (resendIndex>0) {
                        // Rights are checked inside resendUser, which issues new credentials only
                        // to a user the caller may administer.
                        String username = JSEncoder.decode(name.substring(0, resendIndex));
                        
                        resendUser(request,username);
                        break;
                    } else if (unlockIndex>0) {
                        String username = JSEncoder.decode(name.substring(0, unlockIndex));
                        // The caller's remote address is recorded as the source of the unlock and
                        // of any reactivation. Reactivation runs only when the caller may
                        // administer the user.
                        String source = request.getRemoteAddr();
                        
                        unlockUser(request,username,source);
                        if (canAdministerNamed(request,username)) {
                            activateUser(username,source);
                        }
                        break;
                    } else if (lockIndex>0) {
                        String username = JSEncoder.decode(name.substring(0, lockIndex));
                        // lockUser checks rights and leaves an account that is already locked
                        // unchanged.
                        String source = request.getRemoteAddr();
                        
                        lockUser(request,username,source,admin!=null);
                    } else if (quickProvisionIndex>0) {
                        // The quick-provision, manual-provision and undelete names are used as
                        // sent, without JSEncoder.decode, unlike the other actions.
                        String username = name.substring(0, quickProvisionIndex);
                        
                        sendQuickProvisionUser(request,username);
                        break;
                    } else if (manualProvisionIndex>0) {
                        String username = name.substring(0, manualProvisionIndex);
                        
                        sendManualProvisionUser(request,username);
                        break;
                    } else if (undeleteIndex>0) {
                        String username = name.substring(0, undeleteIndex);
                        
                        undeleteUser(request,username);
                    } else if (stringsIndex>0) {
                        String username = JSEncoder.decode(name.substring(0, stringsIndex));
                        
                        sendStrings(request,username);
                        break;
                    }
                }
            }
        }
        
        // The page settings are refreshed again so that values posted with the action are used for
        // the listing. The list is built for the administrator's name if there is one, otherwise
        // for the helpdesk name, which decides which groups are hidden.
        updateUserCounts(request);
        displayUsers(request,response,repos,serverName,serverID,admin==null?helpdesk:admin,serverList,errors,canSync(serverName));
    }

	/**
	 * Maps the "*" all-servers choice to ID 0 and any name missing from serverList to -1;
	 * otherwise returns the ID the database reported for that server.
	 */
	private int getServerID(String serverName, Map<String, Integer> serverList) {
		int serverID;
        
        if ("*".equals(serverName)) {
            serverID = 0;
        } else {
            Integer sID = serverList.get(serverName);
            serverID = sID==null?-1:sID.intValue();
        }
		return serverID;
	}

	/**
	 * Fills serverList with the servers that have users in the database, then chooses a server in
	 * this order: a valid request parameter, a still-valid session value, the user's own
	 * repository, then the first configured server. A stale session value is removed. The choice,
	 * which may be null when no servers exist, is written back to the session for the next
	 * request.
	 */
	private String getServerName(HttpServletRequest request,String user, Map<String, Integer> serverList) {
		serverList.putAll(DatabaseManager.getDatabase().getUsedServers());
        String serverName = null;
        String sServerName = request.getParameter(REPOSITORY_SERVER_NAME);
        
        if (sServerName!=null && sServerName != null && !"".equals(sServerName)) {
            if ("*".equals(sServerName) || serverList.containsKey(sServerName)) {
                serverName = sServerName;
            }
        }
        
        if (serverName == null) {
            Object oServerName = request.getSession().getAttribute(REPOSITORY_SERVER_NAME);
            
            if (oServerName != null && !"".equals(oServerName.toString())) {
                if ("*".equals(oServerName.toString())) {
                    serverName = "*";
                } else {
                    if (serverList.containsKey(oServerName.toString())) {
                        serverName = oServerName.toString();
                    } else {
                        request.getSession().removeAttribute(REPOSITORY_SERVER_NAME);
                    }
                }
            }
        }
        
        if (serverName == null) {
            ReadOnlyRepository repSrv = RepositoryManager.getInstance().getRepositoryForUser(user);
            
            if (repSrv != null) {
                serverName = repSrv.getName();
            } else if (RepositoryManager.getInstance().getServerCount() > 0) {
                serverName = RepositoryManager.getInstance().getServerNames().get(0);
            }
        }
        
        request.getSession().setAttribute(REPOSITORY_SERVER_NAME, serverName);
		return serverName;
	}

    /**
     * Used when the repository list needs no paging of its own, because the repository has already
     * paged it. For the repository set, it walks the repository names and matches each one to
     * database rows; otherwise it walks the database rows and links each one to a repository name.
     * The result uses a case-insensitive comparator, so names that differ only in case fold into
     * one entry.
     */
    private SortedMap<String,UserProfile> getSubset(SortedMap<String,UserProfile> swivelUsers,CaseInsensitiveStringSet reposUsers,boolean inclusiveSearch,ReadWriteRepository repos,boolean isReposSet) {
        SortedMap<String,UserProfile> users = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
        
        if (isReposSet) {
            // By putting the case insensitive string set straight into a sorted map with a case insensitive
            // comparator we are guaranteed that none of the users will be duplicated
            // all users with the same name but different cases will be added to the same list
            // but the values will be overwritten by case equivalents
            // the upshot if this is that only usernames in the same case as the database will
            // be in the swivelusers list.
            
            for (String username : reposUsers) {
                addReposUser(username,swivelUsers,users,inclusiveSearch,repos);
            }
        } else {
            for (UserProfile user : swivelUsers.values()) {
                addDBUser(user,reposUsers,users,repos);
            }
        }
        
        return users;
    }

    /**
     * Like the overload above, but for repository search results, which arrive unpaged: only count
     * names, starting at startIdx, are matched. For example, 35 matches with startIdx 0 and count
     * 20 add the first 20 in the set's iteration order. The database branch ignores startIdx and
     * count.
     */
    private SortedMap<String,UserProfile> getSubset(SortedMap<String,UserProfile> swivelUsers,CaseInsensitiveStringSet reposUsers,int startIdx,int count,boolean inclusiveSearch,ReadWriteRepository repos,boolean isReposSet) {
        List<String> fullUserList = new ArrayList<String>(reposUsers.getStringSet());
        SortedMap<String,UserProfile> userList = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
        
        if (isReposSet) {
            int c = 0;
            
            for (int idx = startIdx ; idx < fullUserList.size() && c < count ; idx++, c++) {
                String username = fullUserList.get(idx);
                
                addReposUser(username, swivelUsers, userList, inclusiveSearch,repos);
            }
        } else {
            for (UserProfile user : swivelUsers.values()) {
                addDBUser(user,reposUsers,userList,repos);
            }
        }
        
        return userList;
    }

    /**
     * Returns the same map, without copying, when nothing needs to be skipped or cut. Otherwise it
     * copies count entries from position startIdx in key order. For example, 85 keys with start 0
     * and count 20 copy positions 0 to 19 into a new case-insensitive map.
     */
    private SortedMap<String,UserProfile> getSubset(SortedMap<String,UserProfile> swivelUsers,int startIdx,int count) {
        if (startIdx <= 0 && swivelUsers.size() <= count) { // In this case we shall get everything anyway
            return swivelUsers;
        }
        
        List<String> fullUserList = new ArrayList<String>(swivelUsers.keySet());
        SortedMap<String,UserProfile> userList = new TreeMap<String, UserProfile>(new CaseInsensitiveStringComparator());
        
        int c = 0;
        
        for (int idx = startIdx ; idx < fullUserList.size() && c < count ; idx++, c++) {
            String username = fullUserList.get(idx);
            
            userList.put(username,swivelUsers.get(username));
        }
        
        return userList;
    }
    /**
     * Locks an account on the administrator's behalf, recording the source address, but only for a
     * user the caller may administer. An account that is already locked is left unchanged and no
     * log line is written.
     */
    private void lockUser(HttpServletRequest request,String username,String source,boolean isAdmin) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && canAdministerUser(request, userData)) {
                boolean isLocked = userData.getPolicyFlag(PolicyFlag.LOCKED);
                
                if (!isLocked) {
                    userData.lockAccount(source,true);
                    UserList.logger.info("LOG_USER_LOCKED",username,LanguageStore.getPhrase("LOCKED_BY_ADMIN"));
                }
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Permanently removes an account only when it is already marked as deleted and the caller may
     * administer it. The transport destination is read first for the audit entry. The record is
     * closed and nulled before ModeManager removes the user, so the finally block does not close
     * it a second time.
     */
    private void purgeUser(HttpServletRequest request,String username) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && userData.getPolicyFlag(PolicyFlag.DELETED) && canAdministerUser(request, userData)) {
                StringTuple transport = UserTransportFacade.getInstance().getStringTransportTuple(userData.getUsername(), userData.getServerName());
                String transDest = (transport == null ? "" : transport.b());
            	
                userData.close();
            	userData = null;

                ModeManager.getMode().removeUser(username);
                AuditLogger.getInstance().auditDelete(username,transDest);
                UserList.logger.info("LOG_USER_DELETED",username);
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Issues and sends new credentials through MessageDispatcher to a known user the caller may
     * administer. Unknown users are skipped silently.
     */
    private void resendUser(HttpServletRequest request,String username) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && canAdministerUser(request, userData)) {
                MessageDispatcher.setAndSendCredentials(userData);
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Runs only for users that have a LocalAuth. The record is marked for reprovisioning before
     * the manual provision starts, with this console as the source.
     */
    private void sendManualProvisionUser(HttpServletRequest request,String username) {
        PINsafeUser userData = null;
        
        LocalAuth auth = LocalAuth.authForUser(username);
        
        if (auth != null) {
            try {
                userData = DatabaseManager.getDatabase().getUser(username);
                
                if (userData != null && canAdministerUser(request, userData)) {
                    userData.reprovision();
                    auth.manualProvision(UserList.CONSOLE, null);
                }
            }
            finally {
                if (userData != null) {
                    userData.close();
                }
            }
        }
    }
    
    /**
     * Same as manual provisioning, but starts a quick provision. sendQuickProvisionAll calls this
     * for each stored name, so rights are still checked user by user during a bulk run.
     */
    private void sendQuickProvisionUser(HttpServletRequest request,String username) {
        PINsafeUser userData = null;
        
        LocalAuth auth = LocalAuth.authForUser(username);
        
        if (auth != null) {
            try {
                userData = DatabaseManager.getDatabase().getUser(username);
                
                if (userData != null && canAdministerUser(request, userData)) {
                    userData.reprovision();
                    auth.quickProvision(UserList.CONSOLE,null,true);
                }
            }
            finally {
                if (userData != null) {
                    userData.close();
                }
            }
        }
    }
    
    /**
     * Stores the unprovisioned users of the server and their count in the session and returns the
     * count. A null list removes the stored list and returns 0. An empty list is stored with a
     * count of 0, and the caller then clears both attributes.
     */
    private int checkQuickProvisionList(HttpSession session,int reposId) {
        List<String> provisionList = ModeManager.getMode().getUnprovisionedUsers(reposId);
        
        if (provisionList == null) {
            session.removeAttribute("provisionList");
            return 0;
        }
        
        session.setAttribute("provisionList", provisionList);
        session.setAttribute("provisionCount", new Integer(provisionList.size()));
        
        return provisionList.size();
    }
    
    /**
     * Provisions every name stored by checkQuickProvisionList and then clears the list and the
     * count. It returns false and does nothing when no list is pending.
     */
    private boolean sendQuickProvisionAll(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Object oProvisionList = session.getAttribute("provisionList");
        
        if (oProvisionList != null && oProvisionList instanceof List) {
            List<String> provisionList = (List<String>)oProvisionList;
            
            if (provisionList.size() > 0) {
                for (String username : provisionList) {
                    sendQuickProvisionUser(request,username);
                }
            }

            session.removeAttribute("provisionList");
            session.removeAttribute("provisionCount");
            return true;
        }

        return false;
    }
    
    /**
     * When on-demand authentication is enabled, it starts a session for the user with this console
     * as source and sends a single on-demand string. Otherwise it sends the user's security
     * strings through MessageDispatcher. Either way it acts only for a user the caller may
     * administer.
     */
    private void sendStrings(HttpServletRequest request,String username) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && canAdministerUser(request, userData)) {
                if (MessageDispatcher.onDemandAuthentication()) {
                    DCOnDemandSender sender = new DCOnDemandSender();
                    LocalAuth auth = LocalAuth.authForUser(username);
                    
                    sender.sendOnDemandString(auth.sessionStart(UserList.CONSOLE,null), userData);
                } else {
                    MessageDispatcher.sendSecurityStrings(userData,true);
                }
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }

    /**
     * Restores a single account that is marked as deleted and that the caller may administer, by
     * clearing the flag and recording the activity. Accounts that are not marked are left
     * unchanged.
     */
    private void undeleteUser(HttpServletRequest request,String username) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && userData.getPolicyFlag(PolicyFlag.DELETED) && canAdministerUser(request, userData)) {
                userData.setPolicyFlag(PolicyFlag.DELETED,false);
                userData.addActivity(Activity.ACCOUNT_UNDELETED);
                UserList.logger.info("LOG_USER_UNDELETED",username);
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Returns false for unknown users. The record is opened only for the rights check and is
     * closed before returning.
     */
    private boolean canAdministerNamed(HttpServletRequest request,String username) {
        PINsafeUser userData = DatabaseManager.getDatabase().getUser(username);
        
        try {
            return userData != null && canAdministerUser(request, userData);
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Unlocks the account, recording the source address, only for a user the caller may
     * administer.
     */
    private void unlockUser(HttpServletRequest request,String username,String source) {
        PINsafeUser userData = null;
        
        try {
            userData = DatabaseManager.getDatabase().getUser(username);
            
            if (userData != null && canAdministerUser(request, userData)) {
                userData.unlockAccount(source);
                UserList.logger.info("LOG_USER_UNLOCKED",username);
            }
        }
        finally {
            if (userData != null) {
                userData.close();
            }
        }
    }
    
    /**
     * Writes changed list settings from the request into the persistent "users" configuration. For
     * example, max_users=200 when 500 is stored replaces it, while an equal value writes nothing.
     * Any integer is accepted for max_users, but users_per_page must be above 0. Non-numeric input
     * is logged and ignored.
     */
    private void updateUserCounts(HttpServletRequest request) {
        ConfigurationGroup usersGroup = ConfigurationStore.getSection("users").getGroup("general");
        int pageSize = (int)usersGroup.getLong("usersperpage").longValue();
        int maxUsers = (int)usersGroup.getLong("maxusers").longValue();
        String newValue = request.getParameter("max_users");
        
        if (newValue != null && !"".equals(newValue)) {
            try {
                int newMaxUsers = Integer.parseInt(newValue);
                
                if (newMaxUsers != maxUsers) {
                    usersGroup.setLong("maxusers",newMaxUsers);
                }
            } catch (NumberFormatException e) {
                UserList.logger.warn("SUPPLIED_MAX_USERS_INVALID",e);
            }
        }
        
        newValue = request.getParameter("users_per_page");
        
        if (newValue != null && !"".equals(newValue)) {
            try {
                int newPageSize = Integer.parseInt(newValue);
                
                if (newPageSize != pageSize && newPageSize > 0) {
                    usersGroup.setLong("usersperpage",newPageSize);
                }
            } catch (NumberFormatException e) {
                UserList.logger.warn("INVALID_PAGE_SIZE",e);
            }
        }
    }
    
    /**
     * Called for each displayed user while the XML is built. It returns true only when a writable
     * repository exists for that user and server, the repository checks for changes, the user is
     * found there, and the user's isDirty value is non-null and true.
     */
    private boolean userIsDirty(String serverName, String username) {
        WriteableRepositoryUser userDetails = null;
        ReadWriteRepository repos = getRepositoryAdmin(username, serverName);

        if (repos != null && repos.checkForDirty()) {
            if (repos != null) {
                userDetails = repos.getUser(username);
                if (userDetails != null) {
                    if (userDetails.isDirty() != null) {
                        if (userDetails.isDirty()){
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Builds the XML for the template: the root element with edit and master flags, the server
     * selector, the group and attribute columns, then one element per displayed user with names,
     * rights, edit level, transports, group membership, attributes, repository details and status
     * markers.
     */
    private String usersXml(SortedMap<String,UserProfile> displayedUsers,SortedMap<String,UserProfile> swivelUsers,String serverName,int serverID,Map<String,Integer> serverList,boolean canEdit,boolean notAdmin,boolean canSync,boolean localHelpdesk,GroupRightsManagement rightsType,String[] groups,String[] attrNames) {
        Set<String> pidUsers = null;
        Set<String> pidUsernames = null;
        PidConfiguration pidConfiguration = PidConfiguration.getInstance();
        
        // PID membership is checked only when PID is enabled. Names are lower-cased so that they
        // match the lower-cased database names used below.
        if (pidConfiguration.isEnabled()) {
            PidDatabase pidDatabase = pidConfiguration.createPidDatabase();
            
            pidUsernames = pidDatabase.getUsernames();
        }
        
        if (pidUsernames == null) {
            pidUsers = new HashSet<String>();
        } else {
            pidUsers = new HashSet<String>();
                        
            for (String pidUser : pidUsernames) {
                pidUsers.add(pidUser.toLowerCase());
            }
        }
        
        Element xml = new Element("users",new String[][]{{"xmlns","http://dalrevel.com/users"}});
        
        if (canEdit) {
            xml.addAttribute(new String[]{"editable","true"});
        }
        
        // Marks the list as synchronisable only in a mode that has a repository, with a real
        // server selected that canSync accepted.
        if (ModeManager.getMode().hasRepository() && canSync && serverName != null && !"".equals(serverName)) {
            xml.addAttribute(new String[]{"master","true"});
        }
        
        // Build repository list
        Element servers = new  Element("servers");
        
        /* If helpdesk and local we don't want to be able to change the filter */
        if (notAdmin && localHelpdesk) {
            // A helpdesk user under the local policy sees only their own server, already selected
            // and without a serverID, so the filter cannot be changed.
            Element serverElement = new Element("server",serverName);
            
            serverElement.addAttribute(new String[]{"selected","true"});
            servers.addContent(serverElement);
        } else {
            String[] svrNames = serverList.keySet().toArray(new String[serverList.size()]);
            
            // Sorts the servers by name without regard to case; a null name sorts first.
            Arrays.sort(svrNames, new Comparator<String>() {
                public int compare(String s1,String s2) {
                    return s1==null?s2==null?0:-1:s1.compareToIgnoreCase(s2);
                }
            }); 
            
            for (String svrName : svrNames) {
                Element serverElement = new Element("server",svrName);

                serverElement.addAttribute(new String[]{"serverID",svrName});
                
                if (svrName.equals(serverName)) { // Indicate selected server
                    serverElement.addAttribute(new String[]{"selected","true"});
                }

                servers.addContent(serverElement);
            }
            
            // The all-servers entry is always appended after the sorted servers, and it is
            // selected when "*" is the current choice.
            Element serverElement = new Element("server",UserList.REPOSITORY_ALL_SERVERS);
            serverElement.addAttribute(new String[]{"serverID","*"});

            if ("*".equals(serverName)) {
                serverElement.addAttribute(new String[]{"selected","true"});
            }
            
            servers.addContent(serverElement);
        }
        
        xml.addContent(servers);
        
        /* Include the groups */
        if (groups != null && groups.length > 0) {
            Element groupList = new Element("groups");
            
            for (String group : groups) {
                groupList.addContent(new Element("group").addContent(group));
            }
            
            xml.addContent(groupList);
        }
        
        /* Attribute list */
        if (attrNames != null && attrNames.length > 0) {
            Element attrList = new Element ("attributes");
            
            for (String attr : attrNames) {
                attrList.addContent(new Element("name").addContent(attr));
            }
            
            xml.addContent(attrList);
        }
        
        // Now add the users
        if (displayedUsers.entrySet() != null) {
            // lUsername comes from the database name, so the swivel and PID checks below go by
            // database records, not by repository spellings.
            for (UserProfile user : displayedUsers.values()) {
                String username = user.getName();
                String reposName = user.getRepositoryName();
                String dbName = user.getDatabaseName();
                String lUsername = dbName.toLowerCase();
                String dirtyIndicator = "";
                
                if (userIsDirty(serverName, username)) {
                    // A user with unsynchronised repository changes is shown with a trailing star,
                    // for example "alice*".
                    dirtyIndicator = "*";
                }
                
                Element u;
                
                xml.addContent(u = new Element("user").addContent(new Element("username",username+dirtyIndicator)));
                u.addContent(new Element("userid",dbName));// write userid
                u.addContent(new Element("repos-name",reposName));
                // Encoded forms of the database and repository names are included for use in
                // scripts; executePost decodes them with JSEncoder when they come back as action
                // parameter names.
                u.addContent(new Element("encode-name",JSEncoder.encode(dbName)));
                u.addContent(new Element("encode-repos-name",JSEncoder.encode(reposName)));
                
                // Marks users that have a database record in the fetched rows, found by exact or
                // lower-cased name.
                if (swivelUsers.containsKey(dbName) || swivelUsers.containsKey(lUsername)) {
                    u.addContent(new EmptyElement("swivel"));
                }
                
                Element g;
                
                // One empty child per right held; the SWIVLET right is written as "token".
                u.addContent(g = new Element("rights"));
                
                if (user.hasRight(UserRight.SINGLE)) {
                    g.addContent(new EmptyElement("single"));
                }
                
                if (user.hasRight(UserRight.DUAL)) {
                    g.addContent(new EmptyElement("dual"));
                }
                
                if (user.hasRight(UserRight.TELEPHONY)) {
                    g.addContent(new EmptyElement("telephony"));
                }
                
                if (user.hasRight(UserRight.SWIVLET)) {
                    g.addContent(new EmptyElement("token"));
                }
                
                if (user.hasRight(UserRight.PINLESS)) {
                    g.addContent(new EmptyElement("pinless"));
                }
                
                if (user.hasRight(UserRight.ADMIN)) {
                    g.addContent(new EmptyElement("admin"));
                }
                
                if (user.hasRight(UserRight.HELPDESK)) {
                    g.addContent(new EmptyElement("helpdesk"));
                }
                
                if (user.hasRight(UserRight.OATH)) {
                    g.addContent(new EmptyElement("oath"));
                }
                
                u.addAttribute(new String[]{"needsPin",AlwaysUsePinForSingleChannel.userNeedsAPin(user.getRightsSet())?"true":"false"});
                
                // Edit levels: "false" when a helpdesk user views an administrator, or a helpdesk
                // user under the ADMIN_ONLY or HELPDESK_USERS_ONLY rights type. Otherwise: "db"
                // with no repository name, "admin" for an administrator viewing a repository user,
                // "true" for a helpdesk user viewing another helpdesk user, and "user" for a
                // helpdesk user viewing a plain repository user.
                if (notAdmin && (user.hasRight(UserRight.ADMIN) || (user.hasRight(UserRight.HELPDESK) && (rightsType == GroupRightsManagement.ADMIN_ONLY || rightsType == GroupRightsManagement.HELPDESK_USERS_ONLY)))) {
                    u.addAttribute(new String[]{"editable","false"});
                } else {
                    if (reposName == null || "".equals(reposName)) {
                        u.addAttribute(new String[]{"editable","db"});
                    } else if (!notAdmin) {
                        u.addAttribute(new String[]{"editable","admin"});
                    } else if (user.hasRight(UserRight.ADMIN) || user.hasRight(UserRight.HELPDESK)) {
                        u.addAttribute(new String[]{"editable","true"});
                    } else {
                        u.addAttribute(new String[]{"editable","user"});
                    }
                }
                
                // Display the user's primary transport
                UserTransportFacade.UserTransportInfo userTransportInfo = UserTransportFacade.getInstance().getTransportInfo(user);

                // Both the security-string transport and the alert transport are written with
                // their destination attribute values, taken from UserTransportFacade.
                u.addContent(new Element("transport").addContent(userTransportInfo.stringTransportID));
                u.addContent(new Element("transport-destination").addContent(userTransportInfo.stringDestinationAttributeValue));
                u.addContent(new Element("alert-transport").addContent(userTransportInfo.alertTransportID));
                u.addContent(new Element("alert-transport-destination").addContent(userTransportInfo.alertDestinationAttributeValue));
                
                /* Add the group details */
                if (groups != null && groups.length > 0) {
                    // Every known group gets an entry for every user, with member="1" only where
                    // the user belongs, so the template can draw a full grid.
                    u.addContent(g = new Element("groups"));
                    
                    for (String group : groups) {
                        Element grp = new Element("group");
                        
                        grp.addAttribute(new String[]{"name", group});
                        
                        if (user.memberOf(group)) {
                            grp.addAttribute(new String[]{"member","1"});
                        }
                        
                        g.addContent(grp);
                    }
                }
                
                /* Add the attributes */
                if (attrNames != null && attrNames.length > 0) {
                    u.addContent(g = new Element("attributes"));
                    
                    for (String attrName : attrNames) {
                        Element attr = new Element("attribute");
                        
                        attr.addAttribute(new String[]{"name", attrName});
                        
                        String val = user.getAttribute(attrName);
                        
                        // A missing or blank attribute value gives an empty element, so every user
                        // has the same set of attribute entries.
                        if (val != null && !"".equals(val)) {
                            attr.addContent(val);
                        }
                        
                        g.addContent(attr);
                    }
                }
                
                u.addContent(new Element("repository",user.getRepositoryServerName()));
                u.addContent(new Element("repository-name",user.getRepositoryName()));
                
                // PID, lock, disable, delete and inactive states are each written as an empty
                // marker element that is present only when the state applies.
                if (pidUsers.contains(lUsername)) {
                    u.addContent(new EmptyElement("pid"));
                }
                
                if (user.isLocked()) {
                    u.addContent(new EmptyElement("locked"));
                }

                if (user.isDisabled()) {
                    u.addContent(new EmptyElement("disabled"));
                }

                if (user.isDeleted()) {
                    u.addContent(new EmptyElement("deleted"));
                }

                if (user.isInactive()) {
                    u.addContent(new EmptyElement("inactive"));
                }
            }
        }
        
        // Serialised with an XML 1.0 declaration and UTF-8 encoding, ready for displayXml.
        return xml.toXML("1.0","UTF-8");
    }
}
