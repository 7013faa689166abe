/*
 * Serialises a provision session with Session type "Provision" and adds its provision code to
 * Data.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.Session;

public class ProvisionSessionXmlSerialiser
  extends AbstractXmlSerialiser
{
  private ProvisionSession provisionSession;
  
  public ProvisionSessionXmlSerialiser()
  {
    this.serialisedSession.addAttribute("type", "Provision");
  }
  
  @Override
  protected void buildMessage(Session s)
  {
    super.buildMessage(s);
    // The cast needs a ProvisionSession; SessionSyncXmlRequest chooses this serialiser only after
    // an instanceof check.
    this.provisionSession = ((ProvisionSession)s);
    this.sessionData.addAttribute("ProvisionCode", this.provisionSession.getProvisionCode() + "");
  }
}
