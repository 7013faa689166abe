/*
 * Base for client requests sent to a peer's SyncXML path, with the sessionSyncProtocol property
 * name passed to AbstractXmlRequest.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.client.AbstractXmlRequest;
import com.dalrevel.utility.xml.Element;

public class BaseSyncXmlRequest
  extends AbstractXmlRequest
{
  private static final String SYNC_PROTOCOL_PROPERTY = "sessionSyncProtocol";
  
  /**
   * This constructor sets no root element; subclasses add their own content.
   */
  protected BaseSyncXmlRequest(String server)
  {
    super(server, "SyncXML", "sessionSyncProtocol");
  }
  
  public BaseSyncXmlRequest(String pinsafeUrl, String secret, String requestType)
  {
    super(pinsafeUrl, "SyncXML", "sessionSyncProtocol");
    setRequest(requestElement(requestType, secret));
  }
  
  /**
   * Example: requestType "SyncRequest" gives a SyncRequest element with the secret and version
   * 3.97 as attributes.
   */
  private Element requestElement(String requestType, String secret)
  {
    return new Element(requestType, new String[][] { { "secret", secret }, { "version", "3.97" } });
  }
  
  /**
   * Always reports failure.
   */
  @Override
  public boolean actionSucceeded()
  {
    return false;
  }
}
