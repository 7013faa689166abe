/*
 * Holds the settings for syncing sessions with a peer appliance, read from the appliancesync group
 * of the appliance configuration section. The constructor registers each setting with its default,
 * subscribes to changes and loads the values once. Each later change calls reloadConfiguration,
 * which rebuilds the peer URL, secret and flags and creates a fresh SyncClient. acceptRequest
 * checks incoming sync requests, and sendRequest reports whether outgoing sync is on.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ConfigXmlSyncManager
  extends AbstractManagerImpl
  implements SyncManagerInterface
{
  /**
   * Field initialisers run before the constructor body, so syncGroup already exists when the
   * constructor registers settings.
   */
  private ConfigurationSection applianceSection = ConfigurationStore.getSection("appliance");
  private ConfigurationGroup syncGroup = this.applianceSection.registerGroup("appliancesync");
  private String secret;
  private String host;
  private String url;
  private boolean sync;
  private boolean ignore;
  private SyncClient syncClient;
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(ConfigXmlSyncManager.class);
  
  /**
   * The nested Holder class creates the single instance on the first call, relying on JVM class
   * initialisation to create it only once.
   */
  public static ConfigXmlSyncManager getInstance()
  {
    return Holder.instance;
  }
  
  private ConfigXmlSyncManager()
  {
    this.syncGroup.registerString("SyncHost", "localhost");
    this.syncGroup.registerString("SyncContext", "pinsafe");
    this.syncGroup.registerString("SyncPort", "8080");
    this.syncGroup.registerBoolean("IgnoreCertErrors", true);
    this.syncGroup.registerLong("SyncTimeout", 3000L);
    this.syncGroup.registerBoolean("Syncssl", false);
    this.syncGroup.registerEncrypted("Syncsecret");
    this.syncGroup.registerBoolean("SyncSessions", false);
    this.syncGroup.addListener(this);
    reloadConfiguration(this.syncGroup, null, null);
  }
  
  @Override
  public boolean acceptRequest(HttpServletRequest request, String secret)
  {
    // A request is accepted only if its secret equals the configured one and the caller's host
    // name (ignoring case) or IP address equals SyncHost.
    if (!this.secret.equals(secret)) {
      return false;
    }
    if ((!request.getRemoteHost().equalsIgnoreCase(this.host)) && (!request.getRemoteAddr().equals(this.host))) {
      return false;
    }
    return true;
  }
  
  @Override
  public boolean sendRequest()
  {
    return this.sync;
  }
  
  @Override
  public String getSecret()
  {
    return this.secret;
  }
  
  @Override
  public String getUrl()
  {
    return this.url;
  }
  
  @Override
  public SyncClient getSyncClient()
  {
    return this.syncClient;
  }
  
  @Override
  public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages)
  {
    // Reads from syncGroup whatever group is passed, so the constructor's call with null arguments
    // works the same as a change notice.
    if (this.syncGroup.getBoolean("Syncssl")) {
      this.url = "https://";
    } else {
      this.url = "http://";
    }
    this.url = this.url.concat(this.syncGroup.getString("SyncHost")).concat(":").concat(this.syncGroup.getString("SyncPort")).concat("/").concat(this.syncGroup.getString("SyncContext"));
    this.secret = this.syncGroup.getEncrypted("Syncsecret");
    this.sync = this.syncGroup.getBoolean("SyncSessions");
    this.host = this.syncGroup.getString("SyncHost");
    this.ignore = this.syncGroup.getBoolean("IgnoreCertErrors");
    
    // A new client replaces the old one on every reload, so a caller holding an earlier SyncClient
    // keeps its old URL, secret and timeout.
    this.syncClient = new SyncClient(this.url, this.secret, this.ignore);
    // SyncTimeout is stored as a long and narrowed to int; its default is 3000.
    this.syncClient.setTimeout(this.syncGroup.getLong("SyncTimeout").intValue());
  }
  
  private static class Holder
  {
    private static ConfigXmlSyncManager instance = new ConfigXmlSyncManager();
  }
}
