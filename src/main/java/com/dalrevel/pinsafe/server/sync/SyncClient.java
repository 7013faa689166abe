/*
 * Sends one session at a time to the peer and backs off after failures. The retry state is static,
 * so it is shared by every SyncClient, including one rebuilt after a configuration reload.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.session.Session;

public class SyncClient
{
  private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(SyncClient.class);
  private String hostname = "http://localhost:8080/pinsafe";
  private String secret;
  /**
   * Seconds since the epoch of the last send attempt.
   */
  private static Long lastAttemptTime = Long.valueOf(0L);
  /**
   * Seconds to wait after lastAttemptTime. Each failure raises it through 0, 10, 20 and so on up
   * to 60, and a success sets it back to 0.
   */
  private static Long retryInterval = Long.valueOf(0L);
  private int timeout;
  private boolean ignoreCertWarnings = true;
  
  public SyncClient() {}
  
  public SyncClient(String host, String secret, boolean ignoreCertWarn)
  {
    hostname = host;
    this.secret = secret;
    this.ignoreCertWarnings = ignoreCertWarn;
    timeout = 3000;
  }
  
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }
  
  public void sendSession(Session session)
  {
    // Example: after a failure at second 100 with an interval of 10, a call at 105 is dropped
    // without sending, and a call at 110 tries again.
    Long now = Long.valueOf(System.currentTimeMillis() / 1000L);
    // After a failure, skip sending until the retry interval (seconds) has passed
    if (now.longValue() - lastAttemptTime.longValue() >= retryInterval.longValue())
    {
      SessionSyncXmlRequest request = new SessionSyncXmlRequest(hostname, secret);
      request.setTimeout(timeout);
      request.addSession(session);
      request.setIgnoreCertErrors(this.ignoreCertWarnings);
      if (!request.send())
      {
        retryInterval = Long.valueOf(retryInterval.longValue() >= 60L ? 60L : retryInterval.longValue() + 10L);
        LOGGER.warn("SYNC_ERROR", request.getError(), "Time out now " + retryInterval);
      }
      else
      {
        String result = request.getResponse();
        // A reply counts as a success only if it contains SyncResponse and does not contain
        // "Error", matched case-sensitively.
        if ((result.contains("SyncResponse")) && (!result.contains("Error")))
        {
          retryInterval = Long.valueOf(0L);
        }
        else
        {
          retryInterval = Long.valueOf(retryInterval.longValue() >= 60L ? 60L : retryInterval.longValue() + 10L);
          String error = getError(result);
          LOGGER.warn("SYNC_ERROR " + error + " Time out now " + retryInterval);
        }
      }
      // Updated only when an attempt was made, so skipped calls do not push back the next retry.
      lastAttemptTime = now;
    }
  }
  
  /**
   * Returns the text between <error> and </error>, matched case-insensitively; "<Error>Bad
   * secret</Error>" gives "Bad secret". A missing or out-of-order tag throws inside the try and
   * yields "Unknown".
   */
  private String getError(String xml)
  {
    String error;
    try
    {
      error = xml.substring(xml.toLowerCase().indexOf("<error>"), xml.toLowerCase().indexOf("</error>"));
      error = error.substring("<error>".length());
    }
    catch (Exception e)
    {
      error = "Unknown";
    }
    return error;
  }
}
