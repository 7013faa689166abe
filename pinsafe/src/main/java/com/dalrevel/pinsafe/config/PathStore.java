package com.dalrevel.pinsafe.config;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is a singleton that contains paths used by the
 * server, built from the web application base path.
 */
public final class PathStore {

    /**
     * Singleton map from path keys to absolute paths. Every key returns null until loadPaths has
     * been called.
     */
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PathStore.class);

    /** Get the global static instance of the PathStore */
    public static PathStore getInstance() {
        LOGGER.debugEntering();
        LOGGER.debugLeaving(Holder.instance);
        return Holder.instance;
    }

    /**
     * Convenience method for just getting a singleton path value. Note that
     * the PathStore singleton must be initialised before it can be retreived.
     *
     * @param key the key to retrieve
     * @return String containing the path value
     */
    public static String getPath(String key) {
        LOGGER.debugEntering(key);
        String path = getInstance().get(key);
        LOGGER.debugLeaving(path);
        return path;
    }

    private ConcurrentHashMap<String, String> paths;

    private PathStore() {
        LOGGER.debugEntering();
        paths = new ConcurrentHashMap<String, String>();
        LOGGER.debugLeaving();
    }

    /** Get the value for a path key. */
    public String get(String pathKey) {
        LOGGER.debugEntering(pathKey);
        String path = paths.get(pathKey);
        LOGGER.debugLeaving(path);
        return path;
    }

    /**
     * Derives every path from the application base path. Directory entries end with a separator,
     * so callers append file names directly. For example, base "/srv/app" on Unix gives
     * LanguagePath "/srv/app/WEB-INF/languages/". Calling again overwrites the same keys.
     */
    public void loadPaths(String basePath) {
        LOGGER.debugEntering(basePath);
        // Set up some common variables that we use to build the paths.
        String fs = System.getProperty("file.separator");
        String webapp = basePath + fs + "WEB-INF" + fs;
        paths.put("ADPasswordFile", webapp + "data" + fs + "adpassword.obj");
        paths.put("BackgroundsPath", webapp + "singleChannel" + fs + "backgrounds" + fs);
        paths.put("ConfigFile", webapp + "conf" + fs + "config.xml");
        paths.put("DatabasePath", webapp + "db" + fs);
        paths.put("FontsPath", webapp + "singleChannel" + fs + "fonts" + fs);
        paths.put("InterfaceFile", webapp + "conf" + fs + "interface.xml");
        paths.put("LanguagePath", webapp + "languages" + fs);
        paths.put("LogFile", webapp + "logs" + fs + "pinsafe.log");
        paths.put("DebugLogFile", webapp + "logs" + fs + "debug.log");
        paths.put("LogPath", webapp + "logs" + fs);
        // A bare file name pattern, not placed under the base path.
        paths.put("LogFilePattern", "pinsafe_%g.log");
        // A prefix ending in "." that callers complete with a suffix.
        paths.put("MessageQueueFile", webapp + "data" + fs + "messagequeue.");
        paths.put("RepositoryFile", webapp + "data" + fs + "repository.xml");
        paths.put("SingleChannelPath", webapp + "singleChannel" + fs);
        paths.put("ConfigTemplateFile", webapp + "xsl" + fs + "config.xsl");
        paths.put("LoginTemplateFile", webapp + "xsl" + fs + "login.xsl");
        paths.put("LogoutTemplateFile", webapp + "xsl" + fs + "logout.xsl");
        paths.put("LogTemplateFile", webapp + "xsl" + fs + "log.xsl");
        paths.put("PidUserAdminTemplateFile", webapp + "xsl" + fs + "piduser.xsl");
        paths.put("StatusTemplateFile", webapp + "xsl" + fs + "status.xsl");
        paths.put("UserAdminTemplateFile", webapp + "xsl" + fs + "users.xsl");
        paths.put("UserEditTemplateFile", webapp + "xsl" + fs + "useredit.xsl");
        paths.put("UserPolicyTemplateFile", webapp + "xsl" + fs + "userpolicy.xsl");
        paths.put("UserResetTemplateFile", webapp + "xsl" + fs + "userreset.xsl");
        LOGGER.debugLeaving();
    }

    private static class Holder {
        private static PathStore instance = new PathStore();
    }
}
