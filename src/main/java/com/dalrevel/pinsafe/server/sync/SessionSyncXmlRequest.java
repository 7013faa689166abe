/*
 * Outgoing request that carries sessions to the peer, each one wrapped in its own SyncRequest
 * message that carries the shared secret.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.ResetSession;
import com.dalrevel.pinsafe.server.session.Session;

public class SessionSyncXmlRequest
  extends BaseSyncXmlRequest
{
  private final String sharedSecret;
  
  protected SessionSyncXmlRequest(String server, String secret)
  {
    super(server);
    this.sharedSecret = secret;
  }
  
  public void addSession(Session session)
  {
    AbstractXmlSerialiser serialiser = null;
    // The deleted check comes first, so a deleted session of any kind is sent as "Deleted" with
    // base data only. A session of none of the three types adds nothing.
    if (session.isDeleted()) {
      serialiser = new DeleteSessionXmlSerialiser();
    } else if ((session instanceof AuthenticationSession)) {
      serialiser = new AuthenticationSessionXmlSerialiser();
    } else if ((session instanceof ProvisionSession)) {
      serialiser = new ProvisionSessionXmlSerialiser();
    } else if ((session instanceof ResetSession)) {
      serialiser = new ResetSessionXmlSerialiser();
    }
    if (serialiser != null)
    {
      serialiser.setSecret(this.sharedSecret);
      addContent(serialiser.sessionAsElement(session));
    }
  }
}
