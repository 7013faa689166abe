/*
 * Builds and holds a table that maps each Paths constant to an absolute file or directory path,
 * or, for a few entries, to a bare file name or pattern. The values come from two roots. One is a
 * home directory taken from a JNDI entry, the SWIVEL_HOME environment variable or the user's home.
 * The other is the servlet context's WEB-INF directory. The instance held by Holder is reached
 * through getInstance or the static getPath helpers. loadPaths must run before any lookup: until
 * then every get returns null, and a repeat call overwrites each entry in the map.
 */
package com.dalrevel.pinsafe.server.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component that is created only after the bean named Startup.
 */
@Component
@DependsOn("Startup")
public class PathStore
{
    /**
     * Initialization-on-demand holder: the JVM creates the instance once, thread-safely, the first
     * time getInstance touches this class.
     */
    private static class Holder {
        private static PathStore instance = new PathStore();
    }

    public static PathStore getInstance() {
        return Holder.instance;
    }

    /**
     * Reads from the holder's instance, so it returns null for every name until loadPaths has been
     * called on that instance.
     */
    public static String getPath(Paths name) {
        return getInstance().get(name);
    }

    /**
     * For callers that name the path as a string: the name must be one of the Paths constants.
     */
    public static String getPath(String name) {
        // Paths.valueOf is case-sensitive. It throws IllegalArgumentException for a name that
        // matches no constant and NullPointerException for null; for example "DataPath" resolves,
        // but "datapath" throws.
        return getPath(Paths.valueOf(name));
    }

    /**
     * Private so that other code reaches the table through getInstance.
     */
    private PathStore() {
    }

    /**
     * Keys of the table. loadPaths puts a value for every constant, so a constant added here also
     * needs a put there, or its lookup returns null.
     */
    public static enum Paths {
        // Swivel paths
        SwivelHome,
        ConfigurationPath,
        DataPath,
        LogsPath,

        ConfigFile,
        ConfigPropertiesFile,
        RangesFile,
        CacheConfigFile,
        ReportScheduleFile,

        ActiveMQPath,
        ActiveMQSyncPath,
        DatabasePath,
        ReportsPath,
        FilterPropertiesFile,
        HSMPropertiesFile,
        SettingsFile,

        // Web container paths
        WebContainerConfigFile,
        WebContainerConfigPropertiesFile,
        WebContainerRangesFile,
        WebContainerCacheConfigFile,
        WebContainerReportDefinitionsFile,
        WebContainerActiveMQPath,
        WebContainerActiveMQSyncPath,
        WebContainerDataPath,
        WebContainerReportScheduleFile,
        WebContainerDatabasePath,
        WebContainerLogsPath,
        WebContainerReportsPath,
        WebContainerFilterPropertiesFile,
        WebContainerRadiusAclPath,

        ADPasswordFile,
        BackgroundPath,
        CertificatesPath,
        DebugLogFile,
        FontConfig,
        GlyphCache,
        InterfaceFile,
        LanguagePath,
        LogPath,
        LogFile,
        LogFilePattern,
        LogIndexFile,
        LogIndexPath,
        LogFileSearch,
        MessageQueueFile,
        RepositoryPath,
        SingleChannelPath,
        PinpadPath,
        CssClassesFile,
        ReportDefinitionsFile,
        ProfilerLogPath,
        RadiusAclPath,

        // Webpage templates
        ConfigTemplateFile,
        LogTemplateFile,
        LoginTemplateFile,
        LogoutTemplateFile,
        PidUserAdminTemplateFile,
        StatusTemplateFile,
        ErrorTemplateFile,
        UserAdminTemplateFile,
        UserEditTemplateFile,
        UserPolicyTemplateFile,
        UserResetTemplateFile,
        LDAPBrowserTemplateFile,
        UserHistoryTemplateFile,
        UserStringsTemplateFile,
        ReportingTemplateFile,
        ReportScheduleTemplateFile,
        GroupRightsTemplateFile,
        ImportUsersTemplateFile,
        UserFixTemplateFile,
        PinFixTemplateFile,
        EULAFile,
        OathImportTemplateFile,
        OathTokensTemplateFile,
        OathTokenEditTemplateFile,
        OathSyncToken,
        OathAssignUserTemplateFile,
        OathUsersTemplateFile,
        OathAssignTokenTemplateFile
    }

    /**
     * ConcurrentHashMap lets request threads read while loadPaths writes. It also means get(null)
     * throws NullPointerException instead of returning null.
     */
    private final Map<Paths, String> paths = new ConcurrentHashMap<Paths, String>();

    public String get(Paths name) {
        return paths.get(name);
    }

    /**
     * Resolves the home root in order of precedence: the swivelHome entry in the java:comp/env
     * JNDI context, then the SWIVEL_HOME environment variable, then user.home plus .swivel. A
     * separator is always appended, so with user.home /home/app and separator / the result is
     * /home/app/.swivel/.
     */
    private String getSwivelHome(String fileSeparator) {
        String swivelHome = "";
        String swivelConfig = "";
        try {
            Context envCtx = (Context) new InitialContext().lookup("java:comp/env");
            swivelConfig = (String) envCtx.lookup("swivelHome");
        } catch (NamingException e) {
            // A missing JNDI context or entry is not fatal; swivelConfig stays empty and the next
            // fallback is tried.
            System.out.println("swivelHome not found in Web.xml.");
        }

        // An empty string counts as unset, just like the null that a missing environment variable
        // yields.
        if ((swivelConfig == null) || (swivelConfig.isEmpty())) {
            swivelConfig = System.getenv("SWIVEL_HOME");
        }

        if ((swivelConfig == null || swivelConfig.isEmpty())) {
            String userHome = System.getProperty("user.home");
            swivelConfig = userHome + fileSeparator + ".swivel";
        }

        swivelHome = swivelConfig + fileSeparator;
        return swivelHome;
    }

    /**
     * servletContextPath must be non-null, since endsWith is called on it. The home root is
     * resolved again on each call, so every entry reflects the current JNDI and environment
     * settings.
     */
    public void loadPaths(String servletContextPath) {
        String fileSeparator = System.getProperty("file.separator");

        // Avoids a doubled separator: both /srv/app and /srv/app/ give /srv/app/WEB-INF/.
        String sep = servletContextPath.endsWith(fileSeparator) ? "" : fileSeparator;

        String basePath = servletContextPath + sep + "WEB-INF" + fileSeparator;
        String xslPath = basePath + "xsl" + fileSeparator;
        String singleChannelPath = basePath + "singleChannel" + fileSeparator;
        String fontsPath = singleChannelPath + "fonts" + fileSeparator;
        String pinpadPath = singleChannelPath + "pinpad" + fileSeparator;
        String confPath = basePath + "conf" + fileSeparator;

        // Entries from here down to the web container block hang off the home root, except
        // SettingsFile, which uses WEB-INF/conf.
        String swivelHome = getSwivelHome(fileSeparator);
        paths.put(Paths.SwivelHome, swivelHome);

        String configurationPath = swivelHome + "conf" + fileSeparator;
        paths.put(Paths.ConfigurationPath, configurationPath);

        String dataPath = swivelHome + "data" + fileSeparator;
        paths.put(Paths.DataPath, dataPath);

        String logsPath = swivelHome + "logs" + fileSeparator;
        paths.put(Paths.LogsPath, logsPath);

        paths.put(Paths.ConfigFile, configurationPath + "config.xml");
        paths.put(Paths.ConfigPropertiesFile, configurationPath + "config.properties");
        paths.put(Paths.ReportScheduleFile, configurationPath + "reportschedule.xml");
        paths.put(Paths.RangesFile, configurationPath + "ranges.xml");
        paths.put(Paths.ReportDefinitionsFile, configurationPath + "reports.xml");
        paths.put(Paths.CacheConfigFile, configurationPath + "cache.xml");

        paths.put(Paths.ActiveMQPath, swivelHome + "active-mq" + fileSeparator);
        paths.put(Paths.ActiveMQSyncPath, swivelHome + "active-mq-sync" + fileSeparator);
        paths.put(Paths.DatabasePath, swivelHome + "db" + fileSeparator);
        paths.put(Paths.ReportsPath, swivelHome + "reports" + fileSeparator);
        paths.put(Paths.FilterPropertiesFile, configurationPath + "filter.properties");
        paths.put(Paths.HSMPropertiesFile, configurationPath + "hsm.xml");
        paths.put(Paths.RadiusAclPath, configurationPath + "acl.xml");
        paths.put(Paths.SettingsFile, confPath + "settings.properties");

        // Same string as confPath. The WebContainer entries mirror the home-root layout under
        // WEB-INF, except the cache file, which is taken from WEB-INF/classes.
        String webContainerConfigurationPath = basePath + "conf" + fileSeparator;
        paths.put(Paths.WebContainerConfigFile, webContainerConfigurationPath + "config.xml");
        paths.put(Paths.WebContainerConfigPropertiesFile, webContainerConfigurationPath + "config.properties");
        paths.put(Paths.WebContainerRangesFile, webContainerConfigurationPath + "ranges.xml");
        paths.put(Paths.WebContainerReportDefinitionsFile, webContainerConfigurationPath + "reports.xml");
        paths.put(Paths.WebContainerCacheConfigFile, basePath + "classes" + fileSeparator + "cache.xml");
        paths.put(Paths.WebContainerActiveMQPath, basePath + "active-mq" + fileSeparator);
        paths.put(Paths.WebContainerActiveMQSyncPath, basePath + "active-mq-sync" + fileSeparator);
        paths.put(Paths.WebContainerDataPath, basePath + "data" + fileSeparator);
        paths.put(Paths.WebContainerReportScheduleFile, webContainerConfigurationPath + "reportschedule.xml");
        paths.put(Paths.WebContainerDatabasePath, basePath + "db" + fileSeparator);
        paths.put(Paths.WebContainerLogsPath, basePath + "logs" + fileSeparator);
        paths.put(Paths.WebContainerReportsPath, basePath + "reports" + fileSeparator);
        paths.put(Paths.WebContainerFilterPropertiesFile, webContainerConfigurationPath + "filter.properties");
        paths.put(Paths.WebContainerRadiusAclPath, webContainerConfigurationPath + "acl.xml");

        // Mixed group: ADPasswordFile and the log and repository entries use the home root, while
        // the background, certificate, font, language, interface and CSS entries come from
        // WEB-INF.
        paths.put(Paths.ADPasswordFile, dataPath + "adpassword.obj");
        paths.put(Paths.BackgroundPath, singleChannelPath + "backgrounds" + fileSeparator);
        paths.put(Paths.CertificatesPath, basePath + "certs" + fileSeparator);
        paths.put(Paths.DebugLogFile, logsPath + "debug.log");
        paths.put(Paths.FontConfig, fontsPath + "fonts.xml");
        paths.put(Paths.GlyphCache, fontsPath + "glyph.zip");
        paths.put(Paths.InterfaceFile, confPath + "interface.xml");
        paths.put(Paths.LanguagePath, basePath + "languages" + fileSeparator);
        // LogPath holds the same value as LogsPath, and RepositoryPath below holds the same value
        // as DataPath.
        paths.put(Paths.LogPath, logsPath);
        paths.put(Paths.LogFile, logsPath + "pinsafe.log");
        // The %d{...} token is stored as literal text for whatever consumes the pattern.
        paths.put(Paths.LogFilePattern, logsPath + "pinsafe_%d{yyyy-MM-dd_HHmmss}.log");
        // LogIndexFile and LogFileSearch are a bare name and a wildcard pattern with no directory;
        // LogIndexPath is the full path of the same index file.
        paths.put(Paths.LogIndexFile, "log_index.idx");
        paths.put(Paths.LogIndexPath, logsPath + "log_index.idx");
        paths.put(Paths.LogFileSearch, "pinsafe*.*");
        // MessageQueueFile and ProfilerLogPath end in a dot with no extension, so they are stems
        // rather than complete file names.
        paths.put(Paths.MessageQueueFile, dataPath + "messagequeue.");
        paths.put(Paths.RepositoryPath, dataPath);
        paths.put(Paths.SingleChannelPath, singleChannelPath);
        paths.put(Paths.PinpadPath, pinpadPath);
        paths.put(Paths.CssClassesFile, xslPath + "cssClasses.xml");
        paths.put(Paths.ProfilerLogPath, logsPath + "profile.");

        // Webpage templates.
        paths.put(Paths.ConfigTemplateFile, xslPath + "config.xsl");
        paths.put(Paths.LogTemplateFile, xslPath + "log.xsl");
        paths.put(Paths.LoginTemplateFile, xslPath + "login.xsl");
        paths.put(Paths.LogoutTemplateFile, xslPath + "logout.xsl");
        paths.put(Paths.PidUserAdminTemplateFile, xslPath + "piduser.xsl");
        paths.put(Paths.StatusTemplateFile, xslPath + "status.xsl");
        paths.put(Paths.ErrorTemplateFile, xslPath + "error.xsl");
        paths.put(Paths.UserAdminTemplateFile, xslPath + "users.xsl");
        paths.put(Paths.UserEditTemplateFile, xslPath + "useredit.xsl");
        paths.put(Paths.UserPolicyTemplateFile, xslPath + "userpolicy.xsl");
        paths.put(Paths.UserResetTemplateFile, xslPath + "userreset.xsl");
        paths.put(Paths.LDAPBrowserTemplateFile, xslPath + "ldapbrowser.xsl");
        paths.put(Paths.UserHistoryTemplateFile, xslPath + "userhistory.xsl");
        paths.put(Paths.UserStringsTemplateFile, xslPath + "userstrings.xsl");
        paths.put(Paths.ReportingTemplateFile, xslPath + "reporting.xsl");
        paths.put(Paths.ReportScheduleTemplateFile, xslPath + "reportschedule.xsl");
        paths.put(Paths.GroupRightsTemplateFile, xslPath + "reposGroupRights.xsl");
        paths.put(Paths.ImportUsersTemplateFile, xslPath + "importusers.xsl");
        paths.put(Paths.UserFixTemplateFile, xslPath + "userfix.xsl");
        paths.put(Paths.PinFixTemplateFile, xslPath + "pinfix.xsl");
        paths.put(Paths.EULAFile, xslPath + "eula.xsl");

        paths.put(Paths.OathImportTemplateFile, xslPath + "importoath.xsl");
        paths.put(Paths.OathTokensTemplateFile, xslPath + "oathtokens.xsl");
        paths.put(Paths.OathTokenEditTemplateFile, xslPath + "oathtokenedit.xsl");
        paths.put(Paths.OathSyncToken, xslPath + "oathsynctoken.xsl");
        paths.put(Paths.OathAssignUserTemplateFile, xslPath + "oathassignusertoken.xsl");
        paths.put(Paths.OathUsersTemplateFile, xslPath + "oathusers.xsl");
        paths.put(Paths.OathAssignTokenTemplateFile, xslPath + "oathassigntoken.xsl");
    }
}
