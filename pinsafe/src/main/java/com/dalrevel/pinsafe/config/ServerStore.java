package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

/**
 * Caches the version and server name, and refreshes them through the configuration listener.
 */
public final class ServerStore implements ConfigurationListener {

    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ServerStore.class);

    /** Get the global static instance of the ServerStore */
    public static ServerStore getInstance() {
        LOGGER.debugEntering();
        LOGGER.debugLeaving(Holder.instance);
        return Holder.instance;
    }

    /**
     * Convenience method for just getting the name of the server.
     *
     * @return String containing the server name
     */
    public static String getName() {
        LOGGER.debugEntering();
        String serverName = getInstance().serverName;
        LOGGER.debugLeaving(serverName);
        return serverName;
    }

    /**
     * Convenience method for just getting the server version information.
     * If no version is cached yet, it is read from the configuration.
     *
     * @return String containing the version information of this software.
     */
    public static String getVersion() {
        // An empty cached version triggers a configuration read on every call until a non-empty
        // value exists. That value is then cached.
        LOGGER.debugEntering();
        String versionString = getInstance().version;
        if (versionString == null || "".equals(versionString)) {
            versionString = ConfigurationStore.getSection("server").getGroup("versioninfo").getString("version");
            getInstance().version = versionString;
        }
        LOGGER.debugLeaving(versionString);
        return versionString;
    }

    private String version;
    private String serverName;

    /** Private constructor. */
    private ServerStore() {
        LOGGER.debugEntering();
        // Registers "" as the default. This listener serves both groups, so reloadConfiguration
        // tells them apart by name.
        ConfigurationGroup cg = ConfigurationStore.getSection("server").getGroup("versioninfo");
        cg.addListener(this);
        cg.registerString("version", "");
        version = cg.getString("version");

        ConfigurationGroup cg1 = ConfigurationStore.getSection("server").getGroup("servername");
        cg1.registerString("servername", "");
        cg1.addListener(this);
        serverName = cg1.getString("servername");
        LOGGER.debugLeaving();
    }

    /** Refreshes the cached version or server name from the changed group. */
    public String reloadConfiguration(ConfigurationGroup cg) {
        LOGGER.debugEntering(cg);
        String reloadStatus = null;
        // The group name selects which cached value to refresh.
        if (cg.getName().equals("versioninfo")) {
            String versionString = cg.getString("version");
            version = versionString;
        } else if (cg.getName().equals("servername")) {
            String serverNameString = null;
            serverNameString = cg.getString("servername");
            // A null server name keeps the previous one. The version, by contrast, is replaced
            // unconditionally.
            if (serverNameString != null && (!serverNameString.equals(serverName))) {
                serverName = serverNameString;
            }
        }
        LOGGER.debugLeaving(reloadStatus);
        // Always null.
        return reloadStatus;
    }

    private static class Holder {
        private static ServerStore instance = new ServerStore();
    }
}
