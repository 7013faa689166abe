/*
 * Serves the status page by building a "status" XML element of item rows and rendering it with the
 * status template. The rows cover licence details, user counts, database and mode names, RADIUS
 * state, address and hostname, the admin's server, config version, data root, EULA link, transport
 * queue sizes and sync state. Rows that signal a problem get a class attribute of "error". POST
 * produces the same page as GET. executeGet reads the static radiusGroup without a null check, so
 * setRadiusGroup must have been called by Spring before any request arrives.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.syncdata.SyncActiveMQManager;
import com.dalrevel.pinsafe.server.syncdata.SyncDataConfiguration;
import com.dalrevel.pinsafe.server.syncdata.SyncStatus;
import com.dalrevel.pinsafe.server.syncdata.SyncTopic;
import com.dalrevel.pinsafe.server.transport.ActiveMQManager;
import com.dalrevel.pinsafe.server.user.Mode;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/status")
public class Status extends InterfaceServlet {

    private static final PINsafeLogger logger = PINsafeLogger.getLogger(Status.class);
    /**
     * Static and shared by every instance; it holds the "server" group of the "radius"
     * configuration section and is assigned only in setRadiusGroup.
     */
    private static ConfigurationGroup radiusGroup;

    @Override
    protected void executeGet(final HttpServletRequest request, final HttpServletResponse response, final String admin, final String helpdesk) throws IOException {
        // The boolean is turned into the key "true" or "false" and then passed through
        // LanguageStore, so the page shows a localised word instead of a raw boolean.
        String radiusEnabled = "false";
        if (radiusGroup.getBoolean("enabled")) {
            radiusEnabled = "true";
        }

        radiusEnabled = LanguageStore.getPhrase(radiusEnabled);
        // Stays empty if the lookup throws, and the hostname item is still written, with an empty
        // value.
        String hostname = "";

        try {
            hostname = InetAddress.getLocalHost().getHostName();
            // When the machine only knows itself by a loopback name, the name of the interface
            // that received this request is used instead.
            if (hostname.equals("localhost") || hostname.equals("localhost.localdomain")) {

                hostname = request.getLocalName();
            }
        }
        catch (final UnknownHostException x) {
            // A lookup failure is only logged; the page is still rendered.
            logger.warn("GET_HOSTNAME_FAILED", x);
        }

        final Element xml = new Element("status", new String[][] {{"xmlns", "http://dalrevel.com/status"}});

        final LicenseStore licenseStore = LicenseStore.getInstance();
        // The licence store writes its own rows into the root first, so they come before the
        // counts.
        licenseStore.addXmStatusLicenseInfo(xml);

        final Mode mode = ModeManager.getMode();
        final long maxCoreUsers = licenseStore.getNumberOfCoreUsers();

        // A null repository means the admin is not mapped to one; the block at the server rows
        // then falls back to the database.
        final ReadOnlyRepository repSvr = RepositoryManager.getInstance().getRepositoryForUser(admin);
        int serverID = -1;
        if (repSvr != null) {
            serverID = repSvr.getID();
        }
        // Get counts.
        if (mode != null) {
            final int tot = mode.getTotalUserCount();
            final Element e = new Element("item", String.valueOf(tot), new String[][] {{"name", "user_count"}});
            // Marks the total as an error when it exceeds the licensed core users; for example,
            // 120 users against a licence of 100 gets class "error".
            if (tot > maxCoreUsers) {
                e.addAttribute(new String[] {"class", "error"});
            }
            xml.addContent(e);
            // Each link opens the users page with a filter across all repositories
            // (repository_server=*).
            xml.addContent(new Element("item", String.valueOf(mode.getLockedUserCount()), new String[][] {{"name", "locked_user_count"}, {"link", "users?filter=locked&repository_server=*"}}));
            xml.addContent(new Element("item", String.valueOf(mode.getDisabledUserCount()), new String[][] {{"name", "disabled_user_count"}, {"link", "users?filter=disabled&repository_server=*"}}));
            xml.addContent(new Element("item", String.valueOf(mode.getDeletedUserCount()), new String[][] {{"name", "deleted_user_count"}, {"link", "users?filter=deleted&repository_server=*"}}));
            xml.addContent(new Element("item", String.valueOf(mode.getInactiveUserCount()), new String[][] {{"name", "inactive_user_count"}, {"link", "users?filter=inactive&repository_server=*"}}));
        }
        else {
            // Without a mode, placeholder zeros are written for the total, locked, disabled and
            // deleted counts.
            xml.addContent(new Element("item", "0", new String[][] {{"name", "user_count"}}));
            xml.addContent(new Element("item", "0", new String[][] {{"name", "locked_user_count"}, {"link", "users?filter=locked&repository_server=*"}}));
            xml.addContent(new Element("item", "0", new String[][] {{"name", "disabled_user_count"}, {"link", "users?filter=disabled&repository_server=*"}}));
            xml.addContent(new Element("item", "0", new String[][] {{"name", "deleted_user_count"}, {"link", "users?filter=deleted&repository_server=*"}}));
        }

        xml.addContent(new Element("item", DatabaseManager.getDatabaseName(), new String[][] {{"name", "database_name"}}));
        xml.addContent(new Element("item", ModeManager.getModeName(), new String[][] {{"name", "mode_name"}}));
        xml.addContent(new Element("item", radiusEnabled, new String[][] {{"name", "radius_enabled"}}));

        // This is the IP of the interface that received the request, which can differ from the
        // address the hostname resolves to.
        xml.addContent(new Element("item", request.getLocalAddr(), new String[][] {{"name", "ip_address"}}));

        xml.addContent(new Element("item", hostname, new String[][] {{"name", "hostname"}}));

        if (repSvr != null) {
            xml.addContent(new Element("item", repSvr.getName(), new String[][] {{"name", "server_name"}}));
            xml.addContent(new Element("item", String.valueOf(serverID), new String[][] {{"name", "server_id"}}));
        }
        else {
            // The user is not mapped to a repository, so look it up in the database.
            PINsafeUser user = null;
            // The user object is closed in the finally block, so it is released even if building
            // the elements throws. A null user adds no server_name or server_id rows.
            try {
                user = DatabaseManager.getDatabase().getUser(admin);
                if (user != null) {
                    xml.addContent(new Element("item", user.getServerName(), new String[][] {{"name", "server_name"}}));
                    xml.addContent(new Element("item", String.valueOf(user.getServerID()), new String[][] {{"name", "server_id"}}));
                }
            }
            finally {
                if (user != null) {
                    user.close();
                }
            }
        }
        xml.addContent(new Element("item", admin, new String[][] {{"name", "user_name"}}));
        xml.addContent(new Element("item", ConfigurationStore.getVersion(), new String[][] {{"name", "config_version"}}));
        xml.addContent(new Element("item", PathStore.getPath(PathStore.Paths.SwivelHome), new String[][] {{"name", "data_storage_root"}}));

        // The visible text is the localised "eula_link" phrase, and value-link points to /eula
        // under this application's context path.
        xml.addContent(new Element("item", LanguageStore.getPhrase("eula_link"), new String[][] {{"name", "eula_heading"}, {"value-link", request.getContextPath() + "/eula"}}));

        // Each map describes one transport queue; a null list adds no queue rows.
        ArrayList<HashMap<String, String>> queues = ActiveMQManager.getInstance().getStatsForAllTransportQueues();
        String queueName;
        if (queues != null) {
            for (final HashMap<String, String> queue : queues) {
                // The broker prefix is stripped from the destination name for display, so a
                // destination named prefix + "sms" is shown as "sms". A name without the prefix is
                // shown unchanged.
                queueName = StringUtils.removeStart(queue.get("destinationName"), ActiveMQManager.getInstance().DESTINATION_NAME_PREFIX);
                String queueNameDisplayText = "Transport Queue: " + queueName;
                String sizeDisplayText = queue.get("size") + " messages pending";
                xml.addContent(new Element("item", sizeDisplayText, new String[][] {{"display", queueNameDisplayText}}));
            }
        }

        /** If sync active, then show if local sync broker is active, connection state topics and any sync status. */
        showSyncDataDetailsIfNeeded(xml);

        // Serialised as XML 1.0 in UTF-8 and rendered with no extra parameters and no error list.
        displayXml(request, response, PathStore.Paths.StatusTemplateFile, xml.toXML("1.0", "UTF-8"), null, null);

    }

    @Override
    protected void executePost(final HttpServletRequest req, final HttpServletResponse resp, final String admin, String helpdesk) throws ServletException, IOException {
        // Post and get the same!
        executeGet(req, resp, admin, helpdesk);
    }

    @Override
    protected boolean requiresAdmin() {
        // Helpdesk users may view the page only when the helpdesk policy allows it; otherwise
        // admin rights are required.
        return !HelpdeskPolicy.helpdeskCanViewStatus();
    }

    /**
     * Spring calls this autowired setter while setting up the bean, which is what fills the static
     * radiusGroup. The group itself comes from the static getSection lookup.
     */
    @Autowired
    public void setRadiusGroup(ConfigurationStore configurationStore) {
        radiusGroup = ConfigurationStore.getSection("radius").registerGroup("server");
    }

    /**
     * Method to show State Broker section in Status page if running on local sync.
     * 
     * @param xml
     *            the element to add display elements to.
     */
    private void showStateBrokerIfLocal(Element xml) {
        // Only a node configured as the sync broker reports the state of its local broker.
        if (SyncDataConfiguration.getInstance().isSyncBroker()) {
            String valueStateBroker;
            String[][] attributes;

            if (SyncActiveMQManager.getInstance().isBrokerActive()) {
                valueStateBroker = "active";
                attributes = new String[][] {{"name", "state_local_broker"}};
            }
            else {
                valueStateBroker = "inactive";
                // An inactive local broker is flagged with the error class.
                attributes = new String[][] {{"name", "state_local_broker"}, {"class", "error"}};
            }
            xml.addContent(new Element("item", LanguageStore.getPhrase(valueStateBroker), attributes));
        }
    }

    /**
     * Method to show connection and sync status of active topics.
     * 
     * @param xml
     *            the element to add display elements to.
     */
    private void showStateConnectionAndSyncStatus(Element xml) {
        // State topics are skipped, and only topics with sync active are shown. Every node shows
        // connection state for those topics, but only non-broker nodes also show per-topic sync
        // status.
        for (final SyncTopic syncTopic : SyncTopic.values()) {
            if ((!syncTopic.isStateTopic()) && (syncTopic.isSyncActive())) {
                showStateConnectionTopic(syncTopic, xml);
                if (!SyncDataConfiguration.getInstance().isSyncBroker()) {
                    showSyncStatusTopic(syncTopic, xml);
                }
            }

        }
    }

    /**
     * Method to show connection state topic in the status page if it is active.
     * 
     * @param syncTopic
     *            the topic details.
     * @param xml
     *            the element to add display elements to.
     */
    private void showStateConnectionTopic(SyncTopic syncTopic, Element xml) {
        // From showStateConnectionAndSyncStatus this check always passes, because that caller
        // already filtered on isSyncActive.
        if (syncTopic.isSyncActive()) {
            String valueStateConnection;
            String[][] attributes;
            if (syncTopic.isConnected()) {
                valueStateConnection = "connected";
                // The row label is the topic's display text followed by the localised
                // "state_connection" phrase; only the value and the error class differ between the
                // two branches.
                attributes = new String[][] {{"display", syncTopic.getDisplayText() + " " + LanguageStore.getPhrase("state_connection")}};
            }
            else {
                valueStateConnection = "disconnected";
                attributes = new String[][] {{"display", syncTopic.getDisplayText() + " " + LanguageStore.getPhrase("state_connection")}, {"class", "error"}};
            }
            xml.addContent(new Element("item", LanguageStore.getPhrase(valueStateConnection), attributes));
        }
    }

    /**
     * Method to show active sync details by calling the two private methods, if either are active.
     * 
     * @param xml
     *            the element to add display elements to.
     */
    private void showSyncDataDetailsIfNeeded(Element xml) {

        /** Show if local broker is running if a local broker. */
        showStateBrokerIfLocal(xml);

        /** For all active sync data topics show connection state and sync status. */
        showStateConnectionAndSyncStatus(xml);

    }

    /**
     * Method to display sync details for given topic.
     * 
     * @param syncTopic
     *            the topic details.
     * @param xml
     *            the element to add display elements to.
     */
    private void showSyncStatusTopic(SyncTopic syncTopic, Element xml) {
        // Status is looked up by topic name and is null when none has been received for that
        // topic.
        SyncStatus syncStatusTopic = SyncActiveMQManager.getInstance().getStatusSyncByTopic(syncTopic.getName());

        // SimpleDateFormat is not thread-safe, so a new instance per call avoids sharing one
        // between concurrent requests.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        String textToDisplay;

        /** If null, no sync status received therefore just return without adding any xml elements. */
        if (syncStatusTopic != null) {

            // A header row with the last check time is added only when at least one section group
            // has a status.
            if (syncStatusTopic.getSyncStatusInfo().keySet().size() > 0) {
                xml.addContent(new Element("item", formatter.format(syncStatusTopic.getLastCheck()), new String[][] {{"display", syncTopic.getDisplayText() + " " + LanguageStore.getPhrase("sync_status")}}));
            }

            for (String sectionGroupName : syncStatusTopic.getSyncStatusInfo().keySet()) {

                boolean isSync = syncStatusTopic.getSyncStatusInfo().get(sectionGroupName);
                // Each key must hold an underscore, because the text before the first one is taken
                // as the section. For "radius_server" the section is "radius" and the link becomes
                // "config/radius/server". A key with no underscore makes substring throw.
                String sectionName = sectionGroupName.substring(0, sectionGroupName.indexOf("_"));
                textToDisplay = LanguageStore.getPhrase(sectionName) + " > " + LanguageStore.getPhrase(sectionGroupName);

                /** Display status and link depending on sync status flag */

                if (isSync) {
                    // replace swaps every underscore, so a key like "a_b_c" links to
                    // "config/a/b/c".
                    xml.addContent(new Element("item", LanguageStore.getPhrase("sync"), new String[][] {{"name", textToDisplay}, {"link", "config/" + sectionGroupName.replace("_", "/")}}));
                }
                else {

                    // An unsynchronised group keeps the same label and link but is flagged with
                    // the error class.
                    xml.addContent(new Element("item", LanguageStore.getPhrase("no_sync"), new String[][] {{"name", textToDisplay}, {"link", "config/" + sectionGroupName.replace("_", "/")}, {"class", "error"}}));
                }

            }
        }

    }
}
