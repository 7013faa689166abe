/*
 * Reads RADIUS settings from the configuration store and applies them to the RADIUSServer engine
 * passed to the constructor. The constructor looks up the server group, logging choice, NAS list
 * and peer list once, and each read method later pulls current values from them and calls the
 * engine's setters. readOneTimeConfig stores the host IP, ports, session count and session TTL in
 * fields, and oneTimeConfigChanged compares those fields with the store to tell the caller whether
 * the engine must be restarted. readConfig, readNASList and readProxyList push the remaining
 * settings.
 */
package com.dalrevel.pinsafe.server.radius;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.ProxyTarget;
import com.calvilin.radserver3.RADIUSServer;
import com.calvilin.radserver3.RADIUSServerException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Get the Radius-specific configuration and push it to the rad3 code.
 *
 */
public class RadiusConfiguration {

    private static final String defaultHostName = "pinsafe";
    private static final String defaultHostIP = "127.0.0.1";
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(RadiusConfiguration.class);
    private ConfigurationChoice loggingChoice;
    private ConfigurationList nasList;
    private ConfigurationList proxyList;
    private ConfigurationGroup serverConfigGroup;
    private RADIUSServer rs;
    /**
     * These start at -1 and an empty string, so oneTimeConfigChanged reports a change until
     * readOneTimeConfig has recorded the values from the store, unless the store itself holds
     * these same values.
     */
    private int hostAuthport = -1;
    private int hostAccport = -1;
    private String hostIP = "";
    private int maxSessions = -1;
    private int sessionTTL = -1;

    /**
     * Constructor. Grab references to the useful parameters.
     * @param rs An instance of the rad3 engine
     */
    public RadiusConfiguration(RADIUSServer rs) {
        serverConfigGroup = ConfigurationStore.getSection("radius").registerGroup("server");
        loggingChoice = serverConfigGroup.getChoice("logging");
        nasList = ConfigurationStore.getSection("radius").registerGroup("nas").getList("nas");
        nasList.setNameItem("name");
        // Proxy targets come from the peers list in the "server" section, not from the "radius"
        // section used for the other settings.
        proxyList = ConfigurationStore.getSection("server").registerGroup("peers").getList("peers");
        this.rs = rs;
    }

    /**
     * Check whether any of the config that rad3 reads one time only has changed
     * and thus we would need to restart the engine.
     *
     * @return false if nothing has changed, true if we need to restart
     */
    public boolean oneTimeConfigChanged() {
        // Any single difference is enough, so changing only the authorization port from 1812 to
        // 1813 returns true.
        if (!hostIP.equals(serverConfigGroup.getString("hostip"))
                || hostAuthport != serverConfigGroup.getLong("authorizationport").intValue()
                || hostAccport != serverConfigGroup.getLong("accountingport").intValue()
                || maxSessions != serverConfigGroup.getLong("sessions").intValue()
                || sessionTTL != serverConfigGroup.getLong("radiusessionttl").longValue()) {
            return true;
        }
        return false;
    }

    /**
     * Push the Radius-relevant configuration from the config store to the rad3
     * engine.
     */
    public void readConfig() {
        if (serverConfigGroup.getBoolean("debug")) {
            rs.startDebug();
        } else {
            rs.stopDebug();
        }

        String loggingValue = loggingChoice.getValue();
        // Any logging value other than failure, success or both, including an empty one, turns
        // server logging off.
        if (loggingValue.equals("failure")) {
            rs.setServerLogFailure();
        } else if (loggingValue.equals("success")) {
            rs.setServerLogSuccess();
        } else if (loggingValue.equals("both")) {
            rs.setServerLogAll();
        } else {
            rs.setServerLogNone();
        }
        rs.allowEmptyAttributes(serverConfigGroup.getBoolean("emptyattributes"));

    }

    /**
     * Initialise the RADIUS server NAS list from the data in the config store.
     */
    public void readNASList() {
        int maxLength = nasList.length();
        ArrayList<NAS> newList = new ArrayList<>(maxLength);
        // Entries with an empty name or ip are skipped, and an entry whose ip cannot be resolved
        // is logged and left out while the other entries still load.
        for (int index = 0; index < maxLength; index++) {
            String name = nasList.getString(index, "name");
            String ip = nasList.getString(index, "ip");
            String secret = nasList.getEncrypted(index, "secret");
            if (name.length() > 0 && ip.length() > 0) {
                InetAddress ia;
                try {
                    ia = InetAddress.getByName(ip);
                    NAS nas = new NAS(ia, name, secret);
                    newList.add(nas);
                } catch (UnknownHostException x) {
                    logger.error("LOG_NAS_ERROR", name, x);
                }
            }
        }
        try {
            // The whole list is swapped in a single call, so an empty store gives the engine an
            // empty NAS array; a failure is logged and not rethrown.
            rs.replaceNASList(newList.toArray(new NAS[newList.size()]));
        } catch (RADIUSServerException x) {
            logger.error("LOG_NAS_LIST_ERROR", x);
        }
    }

    /**
     * Get the one time config from the ConfigStore and push through to rad3.
     *
     * @throws UnknownHostException
     * @throws RADIUSServerException
     */
    public void readOneTimeConfig() throws UnknownHostException, RADIUSServerException {
        if (serverConfigGroup.getBoolean("debug")) {
            rs.startDebug();
        } else {
            rs.stopDebug();
        }
        // The port fields are updated even when the branch below is skipped, but hostIP is only
        // refreshed inside it.
        hostAuthport = serverConfigGroup.getLong("authorizationport").intValue();
        hostAccport = serverConfigGroup.getLong("accountingport").intValue();
        // The server address and ports are pushed only when both ports are positive; otherwise the
        // engine keeps whatever server information it already has.
        if (hostAuthport > 0 && hostAccport > 0) {
            hostIP = serverConfigGroup.getString("hostip");
            InetAddress ia;
            if (hostIP.length() == 0) {
                rs.setMultihome(true);
                ia = InetAddress.getByName(defaultHostIP);
            } else {
                rs.setMultihome(false);
                ia = InetAddress.getByName(hostIP);
            }
            rs.setServerInfo(ia, defaultHostName, hostAuthport, hostAccport);
        }
        maxSessions = serverConfigGroup.getLong("sessions").intValue();
        rs.setMaximumPackets(maxSessions);
        // The minimum is half the maximum, rounded down and at least 1: 5 sessions give 2, while 1
        // session gives 0, which is raised to 1.
        int minSessions = maxSessions / 2;
        if (minSessions < 1) {
            minSessions = 1;
        }
        rs.setMinimumPackets(minSessions);
        sessionTTL = serverConfigGroup.getLong("radiusessionttl").intValue();
        rs.setStateTTL(sessionTTL);
    }

    /**
     * Clears the rad engine proxy list and repopulates it from the data in the
     * config store.
     */
    public void readProxyList() {
        try {
            // If clearing fails the error is logged and the loop still runs, adding targets to
            // whatever the engine kept.
            rs.clearProxyTarget();
        } catch (RADIUSServerException x) {
            logger.error("CLEARING_RADIUS_PROXY_LIST", x);
        }
        for (int index = 0; index < proxyList.length(); index++) {
            String proxyName = proxyList.getString(index, "name");
            String proxyHost = proxyList.getString(index, "host");
            int radiusAuthport = proxyList.getLong(index, "radiusauthport").intValue();
            int radiusAccport = proxyList.getLong(index, "radiusaccport").intValue();
            String secret = proxyList.getEncrypted(index, "secret");
            // Peers with an empty name or host are skipped, and a host that cannot be resolved
            // drops that peer without a log entry.
            if (proxyName.length() > 0 && proxyHost.length() > 0) {
                try {
                    InetAddress ia = InetAddress.getByName(proxyHost);
                    rs.addProxyTarget(new ProxyTarget(proxyName, ia, radiusAuthport, radiusAccport, secret));
                } catch (UnknownHostException ignorex) {
                    // Not serious
                } catch (RADIUSServerException x) {
                    logger.error("ADDING_RADIUS_PROXY", proxyName, x);
                }
            }
        }
    }
}
