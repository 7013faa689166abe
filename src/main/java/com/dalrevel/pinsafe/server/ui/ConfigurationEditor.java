/*
 * Serves the admin pages that view and edit one configuration group, and applies configuration
 * changes that arrive from peer servers. A GET either streams the whole configuration XML as a
 * download or renders the group named by the /section/group path through the config template. A
 * POST parses typed form fields and writes them through setItem or setListElement, handles at most
 * one list delete and any directory-browse redirect, then lets the group's listeners reload. When
 * config sync is on, changes to groups whose type_sync is Automatic are published to the config
 * topic. Peer calls to compareData, copy, update and remove replay such messages through the same
 * setters. The treatStringAsHtml field carries one POST's setting into setItem and is reset
 * afterwards.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationSetResult;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.ConfigurationWrapper;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.peer.PeerSyncJob;
import com.dalrevel.pinsafe.server.syncdata.SyncAction;
import com.dalrevel.pinsafe.server.syncdata.SyncActiveMQManager;
import com.dalrevel.pinsafe.server.syncdata.SyncChecksums;
import com.dalrevel.pinsafe.server.syncdata.SyncCopyAction;
import com.dalrevel.pinsafe.server.syncdata.SyncDataConfiguration;
import com.dalrevel.pinsafe.server.syncdata.SyncMessage;
import com.dalrevel.pinsafe.server.syncdata.SyncRemoveAction;
import com.dalrevel.pinsafe.server.syncdata.SyncTopic;
import com.dalrevel.pinsafe.server.syncdata.SyncTypes;
import com.dalrevel.pinsafe.server.syncdata.SyncUpdateAction;
import com.dalrevel.pinsafe.server.syncdata.SynchronizableData;
import com.dalrevel.pinsafe.server.syncdata.SynchronizationManager;
import com.dalrevel.pinsafe.server.syncdata.configuration.SyncConfigGroup;
import com.dalrevel.pinsafe.server.syncdata.configuration.SyncConfigParam;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryState;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.NDC;

/**
 * Provides the administration facility to the configuration file.
 *
 */
public class ConfigurationEditor extends InterfaceServlet implements SynchronizationManager
{

    /** A define prefix for free text. */
    private static final String HTML_ENABLED = "boolean.htmlenabled";
    
    /**
     * Set from the boolean.htmlenabled form field for the current POST and read by setItem for
     * string fields; when true, runs of CR/LF in submitted strings are collapsed. executePost
     * resets it to false at its end and before the browseField redirect, so the setting does not
     * carry into a later request.
     */
    private boolean treatStringAsHtml = false;

    private static final PINsafeLogger logger = PINsafeLogger
            .getLogger(ConfigurationEditor.class);
    
    /**
     * Redirects to the directory browser so the admin can pick a container for a single field of a
     * repository group. The repository, field, starting path and the reason 'container' are handed
     * over as session attributes for the /browse page to read. The starting path is the parent of
     * the current DN, or empty when there is no value or it does not parse as an LDAP name.
     */
    private void browseField(HttpSession session, HttpServletResponse response,
                             String contextPath, String reposName, String fieldName,
                             String currentValue)
    throws IOException
    {
        StringBuffer browseUrl = new StringBuffer(contextPath);
        browseUrl.append("/browse");
        session.setAttribute("repos", reposName);
        session.setAttribute("field", fieldName);
        String path = (currentValue == null)? "" : currentValue;
        //Path should be empty or a valid dn
        if (!"".equals(path)) {
            try {
                LdapName n = new LdapName(path);
                // LdapName counts RDNs from the right, so the prefix of size-1 drops the leftmost
                // RDN and yields the parent: cn=admins,ou=Groups,o=Corp becomes ou=Groups,o=Corp.
                path = n.getPrefix(n.size() - 1).toString();
            } catch (NamingException e) {
                // A value that is not a DN starts the browser at the top instead of failing the
                // request.
                path = "";
            }
        }
        session.setAttribute("path", path);
        session.setAttribute("reason", "container");
        response.sendRedirect(browseUrl.toString());
    }
    

    /**
     * Like browseField, but for a list element's group definition in a repository. It first checks
     * that the named repository exists and reports OK state; otherwise it adds a localised error
     * and returns false, so the caller carries on and shows the page. On success it stores the
     * repository, group name, parent path and reason 'group' in the session, redirects, and
     * returns true so the caller stops writing the response.
     */
    private boolean browseGroup(HttpSession session,
                                 HttpServletResponse response, 
                                 String contextPath,
                                 ConfigurationList list,
                                 int itemIndex,
                                 String reposName,
                                 List<String> errors)
    throws IOException
    {
        ReadOnlyRepository repos = RepositoryManager.getInstance().getRepositoryInstance(reposName);
        if (repos == null) {
            errors.add(LanguageStore.getPhrase("REPOSITORY_NOT_FOUND", reposName));
            return false;
        }

        RepositoryState state = repos.getState();
        if (state != RepositoryState.OK) {
            // The phrase key is built from the state's string form, so each non-OK state needs its
            // own REPOSITORY_STATE_ phrase.
            errors.add(LanguageStore.getPhrase("REPOSITORY_STATE_" + state));
            return false;
        }
            
        StringBuffer browseUrl = new StringBuffer(contextPath);
        browseUrl.append("/browse");
        session.setAttribute("repos", reposName);
        session.setAttribute("group", list.getString(itemIndex, "name"));
        // The element's definition map holds one DN per repository name; the DN for this
        // repository decides where browsing starts.
        String path = list.getMapString(itemIndex, "definition", reposName);
        if (path == null) {
            path = "";
        }
        
        //Path should be empty or a valid dn
        if (!"".equals(path)) {
            try {
                LdapName n = new LdapName(path);
                path = n.getPrefix(n.size() - 1).toString();
            } catch (NamingException e) {
                // Unlike browseField, an unparseable stored DN is reported to the admin, but the
                // browse still goes ahead from the top.
                errors.add(LanguageStore.getPhrase("REPOSITORY_INVALID_LDAP_NAME", path));
                path = "";
            } catch (IllegalArgumentException e) {
                errors.add(LanguageStore.getPhrase("REPOSITORY_INVALID_LDAP_NAME", path));
                path = "";
            }
        }
        session.setAttribute("path", path);
        session.setAttribute("reason", "group");
        response.sendRedirect(browseUrl.toString());
        return true;
    }
    
    /**
     * Answers a checksum comparison from a peer. For each section_group key, it recalculates the
     * local group's checksum under the group's lock and records whether it equals the received
     * value. Keys naming a group this server lacks are left out of the result rather than reported
     * as unsynchronised. The map of group key to match flag is then published as the config
     * topic's sync status.
     */
    @Override
    public void compareData(SynchronizableData syncData) {
        
        SyncChecksums syncStateDataBroker = (SyncChecksums)syncData;
        Map<String,Long> checksums = syncStateDataBroker.getChecksums();
        Map<String, Boolean> statusConfigurationGroups = new HashMap<String, Boolean>();
        
        for (String sectionGroupName : checksums.keySet()) {
            boolean groupSynchronised = false;
            //Key joins sectionName and groupName with _ e.g. logging_file
            String[] sectionGroup = sectionGroupName.split("_");
            // Only the first two pieces are used: logging_file gives section logging and group
            // file.
            ConfigurationGroup group = getGroup(sectionGroup[0], sectionGroup[1]);
            if (group != null) {
                // Locking the group keeps the checksum from being computed while copy or a delete
                // on the same group is changing it.
                synchronized (group) {
                    //recalculate checksum for compare
                    long currentChecksum = group.calculateAndGetChecksum();
                    long checksumReceived = checksums.get(sectionGroupName);
                    if (currentChecksum == checksumReceived) {
                        groupSynchronised = true;
                    }
                }
                statusConfigurationGroups.put(sectionGroupName, groupSynchronised);
            } 
        }   
        // Published even when no key matched a local group, in which case the map is empty.
        SyncActiveMQManager.getInstance().updateStatusSyncTopic(SyncTopic.CONFIG_TOPIC.getName(), statusConfigurationGroups);
    }

    /**
     * Applies a full copy of a group's parameters sent by a peer, unless the group is absent or
     * its type_sync is No. Under the group lock it resets list parameters from the highest list
     * index in the message and replays every parameter through updateParam. It then clears cached
     * transformers and lets listeners reload; errors and messages from that reload go to throwaway
     * lists.
     */
    @Override
    public void copy(SynchronizableData syncData) {
        SyncConfigGroup syncConfigGroup = (SyncConfigGroup)syncData;
        ConfigurationGroup group = null;
        group = getGroup(syncConfigGroup.getSectionName(), syncConfigGroup.getGroupName());
        if (group != null && !discardMessage(group)) {
            synchronized (group) {
                // Senders call sortList before sending, and getLastIndexList reads the index of
                // the last four-part parameter in that order; with no list parameters it is 0.
                int index = getLastIndexList(syncConfigGroup.getListParams());
                group.resetParamsListFromIndex(index);
                for (SyncConfigParam configParam : syncConfigGroup.getListParams()) {
                    updateParam(configParam, group);
                }
                // Cached transformers are cleared after every copy, whatever actually changed.
                clearTransformerCache();
                notifyListenersGroup(group, new LinkedList<String>(), new ArrayList<String>());
            }
        }
        
    }

    /**
     * Returns true when the group's type_sync choice equals SyncTypes.No, so incoming copy, update
     * and remove messages for a group set not to sync are ignored. Groups without a type_sync
     * choice, or with a null value, accept them.
     */
    private boolean discardMessage(ConfigurationGroup group) {
        boolean discard = false;
        
        if (group.containsChoice("type_sync")) {
            ConfigurationChoice syncType = group.getChoice("type_sync");
            if (syncType != null && (syncType.getValue() != null && 
                    (syncType.getValue().equals(SyncTypes.No.getValue())))) {
                discard = true;
            }
        }
        
        return discard;
    }

    /**
     * Renders the group page by passing the whole configuration file as the XML source to
     * displayXml with the config template. Parameters tell the template which section and group to
     * show, whether config sync is on, the value that means no sync and the local attributes name.
     * They also carry the info messages and the changed list rows. executeGet passes null for
     * errors, changedLists and messages.
     */
    private void displayConfig(HttpServletRequest request,
                               HttpServletResponse response,
                               String sectionName,
                               String groupName,
                               String groupTranslationName, 
                               List<String> errors, Set<String> changedLists,
                               List<String> messages) 
    throws IOException
    {
        // Groups without a translation name fall back to showing their plain name.
        if (groupTranslationName == null || groupTranslationName.length() == 0) {
            groupTranslationName = groupName;
        }
        Hashtable<String,Object> params = new Hashtable<String,Object>();
        params.put("sectionName", sectionName);
        params.put("groupName", groupName);
        params.put("groupTranslationName", groupTranslationName);
        params.put("isConfigSync", SyncDataConfiguration.getInstance().isConfigSync());
        params.put("noSyncSectionStr", SyncTypes.No.getValue());
        params.put("localAttributesName", RepositoryManager.getInstance().getLocalAttributesStr());
        includeInfoMessages(params, messages);
        
        if (changedLists == null || changedLists.size() == 0) {
            params.put("changedLists", "");
        } else {
            // Joins the set with commas; the TreeSet from executePost, e.g. {string.servers.0.,
            // string.servers.2.}, becomes string.servers.0.,string.servers.2. in sorted order.
            String[] changeAry = changedLists.toArray(new String[0]);
            StringBuilder changes = new StringBuilder(changeAry[0]);
            for (int idx = 1; idx < changeAry.length; idx++) {
                changes.append(",");
                changes.append(changeAry[idx]);
            }
            params.put("changedLists", changes.toString());
        }
        File path = new File(PathStore.getPath(PathStore.Paths.ConfigFile));
        displayXml(request, response, PathStore.Paths.ConfigTemplateFile, new StreamSource(path), params, errors);
    }

    /*
     * @see com.dalrevel.pinsafe.server.ui.InterfaceServlet#executeGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String)
     */
    @SuppressWarnings("all")
    @Override
    protected void executeGet(HttpServletRequest request,
                              HttpServletResponse response,
                              String admin, String helpdesk)
    throws ServletException, IOException
    {
        ConfigurationGroup group = null;
        String sectionName = "";
        String groupName = "";
        String groupTranslationName = "";
        
        
        // A download request streams the configuration file; any other GET shows the group named
        // by the path.
        if (request.getParameter("download") != null) {
            String filename = PathStore.getPath(PathStore.Paths.ConfigFile);

            File f = new File(filename);
            
            // Served as UTF-8 XML under the fixed download name config.xml, whatever the file is
            // called on disk.
            response.setContentType("text/xml; charset=UTF-8");
            // The declared length is the file size cast to int, matching the bytes copied below in
            // 1024-byte chunks.
            response.setContentLength((int) f.length());
            response.setHeader("Content-Disposition",
                    "attachment; filename=\"" + "config.xml" + "\"");
            
            byte[] bbuf = new byte[1024];
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            try {
                ServletOutputStream out = response.getOutputStream();

                int length = 0;
                while ((in != null) && ((length = in.read(bbuf)) != -1)) {
                    out.write(bbuf, 0, length);
                }

                out.flush();
                out.close();
            } finally {
                in.close();
            }
            logger.info("LOG_CONFIG_DOWNLOAD");
        } else {
            String pathInfo = request.getPathInfo();
            if (pathInfo != null) {
                // In GET paths a '+' stands for a space, so /repository/My+Repo selects group 'My
                // Repo'; executePost does not do this replacement.
                pathInfo = pathInfo.replace('+', ' ');
                // Path info starts with '/', so /logging/file splits to ['', 'logging', 'file'];
                // the limit of 4 puts anything after a third slash into one unused part. With
                // fewer than three parts the names stay empty and getGroup returns null.
                String[] pathInfoParts = pathInfo.split("/", 4);
                if (pathInfoParts.length >= 3) {
                    sectionName = pathInfoParts[1];
                    groupName = pathInfoParts[2];
                }
                group = getGroup(sectionName, groupName);
                if (group == null) {
                    // An unknown section or group sends the admin to the status page. NDC.clear()
                    // empties log4j's nested diagnostic context before the early return.
                    response.sendRedirect(request.getContextPath() + "/status");
                    NDC.clear();
                    return;
                }
                groupTranslationName = group.getTranslationName();
            } else {
                response.sendRedirect(request.getContextPath() + "/status");
                NDC.clear();
                return;
            }
            
            displayConfig(request, response, sectionName, groupName, groupTranslationName, null, null, null);
        }
    } 
    
    /**
     * Handles a form submission for one group; being synchronized, posts to this servlet instance
     * run one at a time. It runs an optional peer sync job, then applies and publishes changed
     * fields, then at most one list delete, then browse redirects for repository groups, then a
     * listener reload. Finally it redirects to group rights or redisplays the page, first pushing
     * a full copy to peers if asked. Any error clears cached transformers.
     */
    @SuppressWarnings("all")
    @Override
    public synchronized void executePost(HttpServletRequest request,
                            HttpServletResponse response,
                            String admin, String helpdesk)
    throws ServletException, IOException
    {
        List<String> errors = new LinkedList<String>();
        List<String> infoMsg = new LinkedList<String>();
        ConfigurationGroup group = null;
        String sectionName = "";
        String groupName = "";
        Set<String> changedListItems = new TreeSet<String>();
        
        
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            // Unlike executeGet, '+' is kept as is, and missing path info does not redirect: the
            // group stays null and only peersync, grouprights and the page display run.
            String[] pathInfoParts = request.getPathInfo().split("/",4);
            if (pathInfoParts.length >= 3) {
                sectionName = pathInfoParts[1];
                groupName = pathInfoParts[2];
            }
            group = getGroup(sectionName, groupName);
            if (group == null) {
                response.sendRedirect(request.getContextPath() + "/status");
                NDC.clear();
                return;
            }
        }
        
        Map<String,String[]> paramMap = null;
        
        // The peer sync button runs the job directly in this request thread with a null context
        // and skips all field handling.
        if (request.getParameter("peersync") != null) {
            logger.info("LOG_JOB_PEER_SYNC_SCHEDULED");
            PeerSyncJob psj = new PeerSyncJob();
            psj.execute(null);
        } else {
            logger.info("LOG_CONFIG_EDITOR_APPLY", sectionName, groupName);
            if (group != null) {
            
                paramMap = request.getParameterMap();
                Set<String> paramKeys = paramMap.keySet(); 
                
                //Treat string as HTML in case is called from another servlet, for instance: FailMessagesConfig
                String htmlEnabledAsString = getParameter(paramMap, HTML_ENABLED);
                // Only a value equal to 'true' in any case turns the flag on; nothing here turns
                // it off.
                if (htmlEnabledAsString != null && htmlEnabledAsString.equalsIgnoreCase("true")) {
                    treatStringAsHtml = true;
                }
                
                //Prepare SyncConfigGroup for setting items that will be synchronized.
                List<SyncConfigParam> listParamsToUpdate = new ArrayList<SyncConfigParam>();
                
                // Form names encode type and target. Two parts, such as long.timeout, address a
                // group item; four parts, such as string.servers.0.host, address field host of
                // element 0 of list servers. Other shapes, like delete.servers.1, are skipped
                // here. Browse names with two or four parts do reach the setters but match no
                // type, so they change nothing.
                for (String name: paramKeys) {
                    String value = getParameter(paramMap, name);
                    if (value != null) {
                        String[] nameParts = name.split("\\.");
                        if (nameParts.length == 2) {
                            if (setItem(admin, group, nameParts, value, errors)) {
                                if (syncIsNeeded(nameParts[1], group)) {
                                    // errors covers every field handled so far in this post, so
                                    // once any field fails, later changes are still applied
                                    // locally but are no longer queued for sync.
                                    if (errors.size() == 0) {
                                        listParamsToUpdate.add(new SyncConfigParam(nameParts, value));
                                    }
                                }
                            }
                        } else if (nameParts.length == 4) {
                            if (setListElement(admin, group, nameParts, value, errors)) {
                                if (syncIsNeeded(nameParts[3], group)) {
                                    if (errors.size() == 0) {
                                        listParamsToUpdate.add(new SyncConfigParam(nameParts, value));
                                    }
                                }
                                // Records the row prefix, e.g. string.servers.0.host gives
                                // string.servers.0., so the page can mark changed list rows.
                                changedListItems.add(name.substring(0, name.lastIndexOf('.') + 1));
                            }
                        }
                    }
                }
                //parameters to be synchronized
                if (!listParamsToUpdate.isEmpty()) {
                    SyncConfigGroup syncConfigGroup = new SyncConfigGroup(group.getSectionName(), group.getName());
                    syncConfigGroup.addList(listParamsToUpdate);
                    //sort list to be synchronized in order to guarantee all list are updated from siblings.  
                    syncConfigGroup.sortList();
                    // One update message carries all synced changes from this post.
                    synchroniseData(syncConfigGroup, new SyncUpdateAction(), "PINsafe.Sync.Config", errors, infoMsg);
                }
                
                
                //Prepare SyncConfigGroup for removing items that will be synchronized.
                List<SyncConfigParam> listParamsToRemove = new ArrayList<SyncConfigParam>();
                
                // Only the first delete.list.index key whose list exists is acted on, because of
                // the break below; an index past the end deletes nothing.
                for (Iterator keyIterator = paramKeys.iterator(); keyIterator.hasNext();) {
                    String key = (String) keyIterator.next();
                    String[] nameParts = key.split("\\.");
                    if (nameParts.length == 3 && nameParts[0].equals("delete") && 
                            group.containsList(nameParts[1])) {
                        synchronized (group) {
                            ConfigurationList list = 
                                group.getList(nameParts[1]);
                            // The third name part is the element index, so delete.servers.1
                            // removes element 1 of servers.
                            int index = Integer.valueOf(nameParts[2]);
                            if (index < list.length()) {
                                ConfigurationSetResult result = 
                                    list.deleteElement(index);
                                if (result == ConfigurationSetResult.SUCCEEDED) {
                                    // An empty field name is never type_sync, so this reduces to
                                    // whether sync is on and the group's type_sync is Automatic.
                                    // The removal message carries the delete name parts and a null
                                    // value.
                                    if (syncIsNeeded("",group)) {
                                        if (errors.size() == 0) {
                                            listParamsToRemove.add(new SyncConfigParam(nameParts, null));
                                        }
                                    }
                                }
                                // Removing from the servers or classes lists clears cached
                                // transformers whatever the delete's result.
                                if (nameParts[1].equals("servers") || nameParts[1].equals("classes")) {
                                    clearTransformerCache();
                                }
                            }
                        }
                        break;
                    }
                }
                
                //parameters to be synchronized
                if (!listParamsToRemove.isEmpty()) {
                    SyncConfigGroup syncConfigGroup = new SyncConfigGroup(group.getSectionName(), group.getName());
                    syncConfigGroup.addList(listParamsToRemove);
                    synchroniseData(syncConfigGroup, new SyncRemoveAction(), "PINsafe.Sync.Config", errors, infoMsg);
                }
                
                
                /*
                 * Handle browse
                 */
                if (sectionName.equals("repository")) {
                    // Browse buttons are only honoured in the repository section.
                    // browse.list.index.repos opens the browser for a list element's definition in
                    // repository repos. browse.field opens it for a single field of this group,
                    // using the submitted string.field value as the starting DN.
                    for (Iterator keyIterator = paramKeys.iterator(); keyIterator.hasNext();) {
                        String key = (String) keyIterator.next();
                        String[] nameParts = key.split("\\.");
                        if (nameParts[0].equals("browse")) {
                            if (nameParts.length == 4) {
                                //Listener from the browser button for primary server listener
                                String listName = nameParts[1];
                                if (group.containsList(listName)) {
                                    ConfigurationList list = 
                                        group.getList(listName);
                                    int index = Integer.valueOf(nameParts[2]);
                                    if (index < list.length()) {
                                        if (browseGroup(request.getSession(), 
                                                        response,
                                                        request.getContextPath(),
                                                        list,
                                                        index,
                                                        nameParts[3],
                                                        errors)) {
                                            // A successful redirect ends the request here,
                                            // skipping listener reload and page display; on
                                            // failure the loop goes on and the errors show on the
                                            // redisplayed page.
                                            return;
                                        }
                                    }
                                }
                            } else if (nameParts.length == 2) {
                                //Listener from the browser button for local attributes
                                String fieldName = nameParts[1];
                                browseField(request.getSession(),  response,
                                            request.getContextPath(),
                                            groupName,
                                            fieldName,
                                            request.getParameter("string." + fieldName));
                                // Reset here because returning skips the reset at the end of the
                                // method.
                                treatStringAsHtml = false;
                                return;
                            }
                        }
                    }
                }
                
                //Notify listeners so they reload the group's configuration.
                notifyListenersGroup(group, errors, infoMsg);
            }
        }
        // Field changes above have already been applied before this redirect.
        if (request.getParameter("grouprights") != null) {
            response.sendRedirect(request.getContextPath() + "/grouprights");
        } else {
            if (request.getParameter("synchronisenow") != null) {
                if (group != null && SyncDataConfiguration.getInstance().isConfigSync()) {
                    // paramMap is still null when the peer sync branch ran.
                    if (paramMap == null) {
                        paramMap = request.getParameterMap();
                    }
                    // Sends every submitted field to peers as a copy, changed or not, and only
                    // when config sync is on.
                    sendMessageSyncNow(group, paramMap, errors, infoMsg);
                }
            }
            // With no group, an empty translation name is passed, so displayConfig falls back to
            // the group name.
            displayConfig(request, response, sectionName, groupName, group == null ? "" : group
                    .getTranslationName(), errors, changedListItems, infoMsg);
        }
        //Clear cached transformers when any errors occurred.
        if (errors.size() > 0) {
            clearTransformerCache();
        }
        //Reset to default value in order to avoid previous changes in free text.
        treatStringAsHtml = false;
    }
    /**
     * Retrieves an item of configuration.
     *
     * @param sectionName name of configuration section e.g. logging
     * @param groupName name of configuration group e.g. database.
     * @return ConfigurationGroup where fields for a group in the specified section.
     */
    private ConfigurationGroup getGroup(String sectionName, String groupName) {
        ConfigurationGroup group = null;
        // Empty names, which callers pass when the path was too short, or an unknown section give
        // null; callers treat null as no such group.
        if (sectionName.length() > 0 && ConfigurationStore.containsSection(sectionName)) {
            ConfigurationSection section = ConfigurationStore
                    .getSection(sectionName);
            if (groupName.length() > 0) {
                group = section.getGroup(groupName);
            }
        }
        return group;
    }
    
    /**
     * Verifies if the last index used in a list parameter.
     *
     * @param configParams List where all parameters are configured for the current group of configuration.
     * @return index List where last index used for list parameters. 
     */
    private int getLastIndexList(List<SyncConfigParam> configParams) {
        int index = 0;
        // Scans from the end and returns the index of the first four-part parameter found: for
        // [string.a, string.servers.2.host, string.servers.3.host] it returns 3. With no list
        // parameters it returns 0.
        for (int i = configParams.size() - 1; i >= 0; i--) {
            SyncConfigParam configParam = configParams.get(i);
            if (configParam.getNameParts().length == 4) {
                if (configParam.getNameParts()[2] != null) {
                    index = Integer.valueOf(configParam.getNameParts()[2]);
                    //return because we are only interested in the last one
                    return index;    
                }
            }
        }
        return index;
    }
    
    //Set message to be shown on WEB screen
    private void includeInfoMessages(Hashtable<String,Object> params, List<String> messages) {
        // Turns the messages into one HTML list string through Utility, or an empty string when
        // there are none, so the template always receives the parameter.
        if (messages != null && messages.size() > 0) {
            params.put("infoMessages", Utility.arrayToHtmlList(messages));
        } else {
            params.put("infoMessages", "");
        }
    }
    
    /**
     * Verifies if a specific field from a group of configuration requires synchronization.
     *
     * @param fieldName name of the field under configuration e.g. debug.
     * @param group ConfigurationGroup object where fields for a group in the specified section 
     * @return boolean true or false.
     */
    private boolean isFieldSync(String fieldName, ConfigurationGroup group) {
        
        //always return false if synchronization is not required.
        if (!fieldName.equals("type_sync")) {
            // The type_sync choice itself is never synced, so each server keeps its own setting.
            // Any other field is synced only when the group has a type_sync choice set to
            // Automatic; a group without one never syncs.
            if (group.containsChoice("type_sync")) {
                ConfigurationChoice syncType = group.getChoice("type_sync");
                if (syncType != null && (syncType.getValue() != null && 
                        (syncType.getValue().equals(SyncTypes.Automatic.getValue())))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    //Let the group's listeners reload the current configuration.
    private void notifyListenersGroup(ConfigurationGroup group, List<String> errors, List<String> messages) {
        // An optional wrapper brackets the reload: setup runs before any listener and teardown
        // after all of them. Every listener gets the same errors and messages lists, so what they
        // add in executePost shows on the page; sync callers pass throwaway or collected lists.
        ConfigurationWrapper wrapper = group.getListenerWrapper();
        if (wrapper != null) {
            wrapper.setup(group, errors);
        }
        for (ConfigurationListener listener: group.getListeners()) {
            listener.reloadConfiguration(group, errors, messages);
        }
        if (wrapper != null) {
            wrapper.teardown(group, errors);
        }
        
    }
    
    /**
     * Replays list deletions sent by a peer, unless the group is absent or its type_sync is No.
     * Each parameter's name parts are read as delete.list.index; unknown lists and indexes past
     * the current end are skipped. Each delete runs under the group lock and its result is logged.
     * Deleting from servers or classes clears cached transformers, and listeners reload once at
     * the end.
     */
    @Override
    public void remove(SynchronizableData syncData) {
        SyncConfigGroup configGroup = (SyncConfigGroup)syncData;
        ConfigurationGroup group = getGroup(configGroup.getSectionName(), configGroup.getGroupName());
        if (group != null && !discardMessage(group)) {
            
            for (SyncConfigParam configParam : configGroup.getListParams()) {
                if (group.containsList(configParam.getNameParts()[1])) {
                    ConfigurationList list = 
                        group.getList(configParam.getNameParts()[1]);
                    int index = Integer.valueOf(configParam.getNameParts()[2]);
                    if (index < list.length()) {
                        synchronized (group) {
                            ConfigurationSetResult result = 
                                list.deleteElement(index);
                            logger.info("LOG_SYNC_REMOVE_LIST_ELEMENT", index, result);
                        }
                        if (configParam.getNameParts()[1].equals("servers") || 
                            configParam.getNameParts()[1].equals("classes")) {
                            clearTransformerCache();
                        }
                    }
                }
            } 
            notifyListenersGroup(group, new LinkedList<String>(), new ArrayList<String>());
        }
    
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalrevel.pinsafe.server.ui.InterfaceServlet#requiresAdmin()
     */
    @Override
    protected boolean requiresAdmin()
    {
        // Tells the base servlet that only administrators may use this editor.
        return true;
    }

    /**
     * Triggers synchronization of configuration entries.
     *
     * @param group ConfigurationGroup object where fields for a group will be pulled
     * @param paramMap Map where each item is a configuration.
     * @param errors List where errors related to synchronization are added.
     * @param messages List where messages related to synchronization are added.
     */
    public void sendMessageSyncNow(ConfigurationGroup group, 
                                    Map<String,String[]> paramMap,
                                    List<String> errors,
                                    List<String> messages) {
        SyncConfigGroup syncConfigGroup = 
            new SyncConfigGroup(group.getSectionName(), group.getName());
        Set<String> paramKeys = paramMap.keySet();
        // Skips choice.type_sync so peers keep their own sync setting. Names without a dot, such
        // as synchronisenow, are dropped by the length check below.
        for (String name: paramKeys) {
            if (!name.equals("choice.type_sync")) {
                String value = getParameter(paramMap, name);
                if (value == null) {
                    // A checkbox name whose value getParameter returns as null is sent as 'on'.
                    if (name.contains("checkbox")) {
                        value = "on";
                    }
                }
                String[] nameParts = name.split("\\.");
                if (value != null && nameParts.length > 1) {
                    SyncConfigParam configParam = new SyncConfigParam(nameParts, value);
                    syncConfigGroup.addParam(configParam);
                }
            }
        }
        // Sorted before sending, because copy on the receiver reads the list index from the last
        // parameter.
        syncConfigGroup.sortList();
        synchroniseData(syncConfigGroup, new SyncCopyAction(), "PINsafe.Sync.Config", errors, messages);
    }
    
    /**
     * Sets a value into an item of configuration that is part of the update form.
     *
     * @param admin name of user making the update.
     * @param group ConfigurationGroup object where fields for a group will be pulled.
     * @param nameParts String[] where the first value corresponds to the type of parameter e.g: string and the second to the field name.
     * @param errors List where errors related to the update are added.
     * @return changed true or false where true means that there was an update to a parameter and false means that was no change.
     */
    @SuppressWarnings("unchecked")
    private boolean setItem(String admin, ConfigurationGroup group,
            String[] nameParts, String value, List<String> errors) {
        // Each branch writes only when the item exists (non-null old value) and the new value
        // differs, so an unknown item name is ignored with NOT_CHANGED. changed means a write was
        // attempted, not that it succeeded, so callers also check errors.
        boolean changed = false;
        ConfigurationSetResult result = ConfigurationSetResult.NOT_CHANGED;
        
        String oldValueString = "";
        String newValueString = value;
        
        
        /*
         * Boolean
         */
        if (nameParts[0].equals("boolean")) {
            Boolean oldValue = group.getBoolean(nameParts[1]);
            // Only the exact string 'true' sets true; any other value, including 'TRUE', means
            // false.
            boolean newValue = value.equals("true");
            if (oldValue != null && oldValue.booleanValue() != newValue) {
                result = group.setBoolean(nameParts[1], newValue);
                oldValueString = oldValue.toString();
                changed = true;
            }
            
        /*
         * Checkbox 
         */
        } else if (nameParts[0].equals("checkbox")) {
            Boolean oldValue = group.getBoolean(nameParts[1]);
            // Browser checkboxes submit 'on' when ticked, compared ignoring case; any other value
            // means false.
            boolean newValue = value.equalsIgnoreCase("on");
            if (oldValue != null && oldValue.booleanValue() != newValue) {
                result = group.setBoolean(nameParts[1], newValue);
                oldValueString = oldValue.toString();
                changed = true;
            }
            
        /*
         * Long
         */
        } else if (nameParts[0].equals("long")) {
            Long oldValue = group.getLong(nameParts[1]);
            long newValue;
            try {
                // A value like '12a' throws here. The result becomes INVALID_VALUE and an error is
                // added, but changed stays false and nothing is written.
                newValue = Long.valueOf(value);
                if (oldValue != null && oldValue.longValue() != newValue) {
                    result = group.setLong(nameParts[1], newValue);
                    oldValueString = oldValue.toString();
                    changed = true;
                }
            } catch (NumberFormatException e) {
                result = ConfigurationSetResult.INVALID_VALUE;
            }
            
        /*
         * String
         */    
        } else if (nameParts[0].equals("string")) {
            String oldValue = group.getString(nameParts[1]);

            // Replace every run of \r and \n characters with a single
            // unix newline character \n.
            if (treatStringAsHtml) {
                // Collapses each run of CR and LF characters into one newline, so 'a\r\n\r\nb'
                // becomes 'a\nb'; blank lines are lost as well as CRs.
                value = value.replaceAll("[\r\n]+", "\n");
            }

            if (oldValue != null && !oldValue.equals(value)) {
                result = group.setString(nameParts[1], value);
                oldValueString = oldValue;
                changed = true;
            }
            
        /*
         * Schedule
         */
        } else if (nameParts[0].equals("schedule")) {
            String oldValue = group.getSchedule(nameParts[1]);
            if (oldValue != null && !oldValue.equals(value)) {
                result = group.setSchedule(nameParts[1], value);
                oldValueString = oldValue;
                changed = true;
            }
            
        /*
         * Choice
         */
        } else if (nameParts[0].equals("choice")) {
            if (group.containsChoice(nameParts[1])) {
                ConfigurationChoice choice = group.getChoice(nameParts[1]);
                String oldValue = choice.getValue();
                // Unlike the other types, a choice with no current value counts as changed and is
                // set.
                if (oldValue == null || !oldValue.equals(value)) {
                    result = choice.setValue(value);
                    oldValueString = oldValue;
                    changed = true;
                    // Switching the mode, repository, database or classes choice clears the
                    // transformer cache.
                    if (nameParts[1].equals("mode") || 
                            nameParts[1].equals("repository") ||
                            nameParts[1].equals("database") ||
                            nameParts[1].equals("classes")) {
                        clearTransformerCache();
                    }
                }
            }
            
        /*
         * Lookup
         */
            
        } else if (nameParts[0].equals("lookup")) {
            String oldValue = group.getLookup(nameParts[1]);
            if (oldValue != null && !oldValue.equals(value)) {
                result = group.setLookup(nameParts[1], value);
                oldValueString = oldValue;
                changed = true;
            }
            
        /*
         * Encrypted 
         */
        } else if (nameParts[0].equals("encrypted")) {
            String oldValue = group.getEncryptedText(nameParts[1]);
            if (oldValue != null && !oldValue.equals(value)) {
                result = group.setEncrypted(nameParts[1], value);
                // Encrypted values are masked as xxxx in both the log entry and the error text.
                oldValueString = "xxxx";
                newValueString = "xxxx";
                changed = true;
            }
        }

        /*
         * Process the result of the attempted configuration file change
         */
        switch (result) {
          case SUCCEEDED:
              logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", 
                      nameParts[1], oldValueString, newValueString);
                break;
              
          case VALIDATION_FAILED:
              logger.error("LOG_CONFIG_VALIDATION_FAILED", 
                      nameParts[1], newValueString);
              
              errors.add(LanguageStore.getPhrase(
                            "LOG_CONFIG_EDITOR_VALIDATION_FAILED",
                            nameParts[1], newValueString));
                break;
                
          case STRING_TOO_LONG:
              logger.error("LOG_CONFIG_STRING_TOO_LONG", 
                      nameParts[1], newValueString);
              
              errors.add(LanguageStore.getPhrase(
                            "LOG_CONFIG_STRING_TOO_LONG",
                            nameParts[1], newValueString));
                break;

          case INVALID_VALUE:
              logger.error("LOG_CONFIG_VALUE_INVALID", 
                      nameParts[1], newValueString);
              
              errors.add(LanguageStore.getPhrase(
                            "LOG_CONFIG_VALUE_INVALID",
                            nameParts[1], newValueString));
                break;
                
          case NOT_FOUND:
              logger.error("LOG_CONFIG_NOT_FOUND", nameParts[1]);
              
              errors.add(LanguageStore.getPhrase(
                            "LOG_CONFIG_NOT_FOUND", nameParts[1]));
              break;
            default:
                break;
        }
        return changed;
    }

    /**
     * Sets a value into an element of a configuration list that is part of the update form.
     *
     * @param admin name of user making the update.
     * @param group ConfigurationGroup object where fields for a group will be pulled.
     * @param nameParts String[] holding the parameter type, the list name, the element index and the field name.
     * @param errors List where errors related to the update are added.
     * @return changed true or false where true means that there was an update to a parameter and false means that was no change.
     */
    private boolean setListElement(String admin, ConfigurationGroup group, 
            String[] nameParts, String value, List<String> errors) {
        // Follows the same rules as setItem, applied to field nameParts[3] of element nameParts[2]
        // in list nameParts[1]. Nothing happens if the list is missing or the index is greater
        // than the list's length.
        boolean changed = false;
        ConfigurationSetResult result = ConfigurationSetResult.NOT_CHANGED;
        
        String oldValueString = "";
        String newValueString = value;
        
        
        if (group.containsList(nameParts[1])) {
            ConfigurationList list = group.getList(nameParts[1]);
            int index = Integer.valueOf(nameParts[2]);
            
            if (index <= list.length()) {
                /*
                 * Boolean
                 */
                if (nameParts[0].equals("boolean")) {
                    Boolean oldValue = list.getBoolean(index, nameParts[3]);
                    boolean newValue = value.equals("true");
                    if (oldValue != null && oldValue.booleanValue() != newValue) {
                        result = list.setBoolean(index, nameParts[3], newValue);
                        oldValueString = oldValue.toString();
                        changed = true;
                    }
                    
                /*
                 * Checkbox
                 */
                } else if (nameParts[0].equals("checkbox")) {
                    Boolean oldValue = list.getBoolean(index, nameParts[3]);
                    boolean newValue = value.equalsIgnoreCase("on");
                    if (oldValue != null && oldValue.booleanValue() != newValue) {
                        result = list.setBoolean(index, nameParts[3], newValue);
                        oldValueString = oldValue.toString();
                        changed = true;
                    }
                    
                /*
                 * Value for long type 
                 */
                } else if (nameParts[0].equals("long")) {
                    Long oldValue = list.getLong(index, nameParts[3]);
                    long newValue;
                    try {
                        newValue = Long.valueOf(value);
                        if (oldValue != null && oldValue.longValue() != newValue) {
                            result = list.setLong(index, nameParts[3], newValue);
                            oldValueString = oldValue.toString();
                            changed = true;
                        }
                    } catch (NumberFormatException e) {
                        result = ConfigurationSetResult.INVALID_VALUE;
                    }
                    
                /* 
                 * Value for String type 
                 */    
                } else if (nameParts[0].equals("string")) {
                    String oldValue = list.getString(index, nameParts[3]);
                    if (oldValue != null && !oldValue.equals(value)) {
                        result = list.setString(index, nameParts[3], value);
                        oldValueString = oldValue;
                        // Editing any string in the servers list clears cached transformers.
                        if (nameParts[1].equals("servers")) {
                            clearTransformerCache();
                        }
                        changed = true;
                    }

                /*
                 * Value for Map type e.g: email type entry 
                 */
                } else if (nameParts[0].equals("map")) {
                    // Found map type
                    String[] itemName = nameParts[3].split("\\$");
                    // Map name at position zero and the key within the map at position one.
                    String oldValue = list.getMapString(index, itemName[0], itemName[1]);
                    // For a name like map.groups.0.definition$local, key 'local' of map
                    // 'definition' in element 0 is read and written.
                    if (oldValue != null && !oldValue.equals(value)) {
                        result = list.setMapString(index, itemName[0], itemName[1], value);
                        oldValueString = oldValue;
                        changed = true;
                    }
                    
                /*
                 * Value for Encrypted type 
                 */
                } else if (nameParts[0].equals("encrypted")) {
                        String oldValue = list.getEncryptedText(index, nameParts[3]);
                        if (oldValue != null && !oldValue.equals(value)) {
                            result = list.setEncrypted(index, nameParts[3],
                                    value);
                            oldValueString = "xxxx";
                            newValueString = "xxxx";
                            changed = true;
                        }
                        
                /*
                 * Value for Lookup type 
                 */
                } else if (nameParts[0].equals("lookup")) {
                    String oldValue = list.getLookup(index, nameParts[3]);
                    if (oldValue != null && !oldValue.equals(value)) {
                        result = list.setLookup(index, nameParts[3],value);
                        oldValueString = oldValue;
                        changed = true;
                    }
                    
                /* 
                 * Choice 
                 */
                } else if (nameParts[0].equals("choice")) {
                    if (index <= list.length()) {
                        // The three-argument lookup is tried first. When it yields no choice, the
                        // old value comes from the list's base choice, or '-' when there is none.
                        // The two-argument getChoice is only called when a value is actually
                        // written.
                        ConfigurationChoice choice = list.getChoice(index, nameParts[3], false);
                        
                        String oldValue;
                        if (choice == null) {
                            ConfigurationChoice baseChoice = 
                                list.getBaseChoice(nameParts[3]);
                            oldValue = (baseChoice == null)? "-" : baseChoice.getValue();
                        } else {
                            oldValue = choice.getValue();
                        }
                        
                        // For the nas list's eaptype, an empty or '-' old value counts as 'none',
                        // so submitting 'none' for an unset EAP type is not a change.
                        if ("nas".equals(nameParts[1]) &&  "eaptype".equals(nameParts[3]) &&
                            ("".equals(oldValue) || "-".equals(oldValue))) {
                            oldValue = "none";
                        }
                        
                        if (oldValue != null && !oldValue.equals(value)) {
                            if (choice == null) {
                                choice = list.getChoice(index, nameParts[3]);
                            }
                            result = choice.setValue(value);
                            oldValueString = oldValue.toString();
                            changed = true;
                            // Any change to a list choice clears cached transformers.
                            clearTransformerCache();
                        }
                    }
                }
            }
        }

        /*
         * Process the result of the attempted configuration file change
         */
        switch (result) {
            // Handled as in setItem, with the list name, index and field included in the log and
            // error text.
            case SUCCEEDED:
                logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST",
                        nameParts[1], nameParts[2], nameParts[3], oldValueString, 
                        newValueString);
                break;
                
            case VALIDATION_FAILED: 
                logger.error("LOG_CONFIG_LIST_VALIDATION_FAILED", 
                                nameParts[1], nameParts[2], 
                                nameParts[3], newValueString);

                errors.add(LanguageStore.getPhrase("LOG_CONFIG_LIST_VALIDATION_FAILED",
                        nameParts[1], nameParts[2], nameParts[3], newValueString));
                break;
                
            case STRING_TOO_LONG:
                logger.error("LOG_CONFIG_LIST_STRING_TOO_LONG", 
                                nameParts[1], nameParts[2], 
                                nameParts[3], newValueString);

                errors.add(LanguageStore.getPhrase(
                        "LOG_CONFIG_LIST_STRING_TOO_LONG",
                        nameParts[1], nameParts[2],
                        nameParts[3], newValueString));
                break;

            case INVALID_VALUE:
                logger.error("LOG_CONFIG_LIST_VALUE_INVALID", 
                                nameParts[1], nameParts[2], 
                                nameParts[3], newValueString);
                
                errors.add(LanguageStore.getPhrase(
                        "LOG_CONFIG_LIST_VALUE_INVALID",
                        nameParts[1], nameParts[2], 
                        nameParts[3], newValueString));
                break;

            case NOT_FOUND:
                logger.error("LOG_CONFIG_LIST_NOT_FOUND", 
                                nameParts[1], nameParts[2], nameParts[3]);

                errors.add(LanguageStore.getPhrase(
                        "LOG_CONFIG_LIST_NOT_FOUND",
                        nameParts[1], nameParts[2], nameParts[3]));
                break;
            default:
                break;
        }
        return changed;
    }

    /**
     * Wraps the data and action in a SyncMessage together with the configured sync secret and
     * sends it on the config topic. The errors and infoMessages lists are passed on to
     * sendMessage.
     */
    @Override
    public void synchroniseData(SynchronizableData syncData,
                                SyncAction action,
                                String nameTopic,
                                List<String> errors,
                                List<String> infoMessages) {
        SyncMessage syncMessage = new SyncMessage(action, syncData, 
                SyncDataConfiguration.getInstance().getSecret());
        SyncTopic.CONFIG_TOPIC.sendMessage(syncMessage, errors, infoMessages);
    }
    
    /**
     * True only when config sync is enabled globally and isFieldSync accepts the field for this
     * group.
     */
    private boolean syncIsNeeded(String fieldName, ConfigurationGroup group) {
        
        if (SyncDataConfiguration.getInstance().isConfigSync()) {
            if (isFieldSync(fieldName, group)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Applies changed parameters sent by a peer through the same setters the form uses, unless the
     * group is absent or its type_sync is No. Errors from every parameter are gathered and handed
     * to the listeners, which reload once after all parameters are applied.
     */
    @Override
    public void update(SynchronizableData syncData) {
        SyncConfigGroup configGroup = (SyncConfigGroup)syncData;
        ConfigurationGroup group = getGroup(configGroup.getSectionName(), configGroup.getGroupName());
        if (group != null && !discardMessage(group)) {
            List<String> errors = new ArrayList<String>();
            for (SyncConfigParam configParam : configGroup.getListParams()) {
                errors.addAll(updateParam(configParam, group));
            }
            //Notify listeners so they reload the group's configuration.
            notifyListenersGroup(group, errors, new ArrayList<String>());
        }
    }

    /**
     * Routes one synced parameter to setItem for two name parts or setListElement for four parts,
     * with an empty admin name, and returns the errors it produced. Parameters with a null value,
     * as in removal messages, and other shapes are skipped.
     */
    private List<String> updateParam(SyncConfigParam configParam, ConfigurationGroup group) {
        List<String> errors = new LinkedList<String>();
        String admin = "";
        if (configParam.getValue() != null) {
            if (configParam.getNameParts().length == 2) {
                setItem(admin, group, configParam.getNameParts(), configParam.getValue(), errors);
            } else if (configParam.getNameParts().length == 4) {
                setListElement(admin, group, configParam.getNameParts(), configParam.getValue(), errors);
            }
        }
        return errors;
    }
}
