/*
 * Serialises a reset session with Session type "Reset" and adds its reset code to Data.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.ResetSession;
import com.dalrevel.pinsafe.server.session.Session;

public class ResetSessionXmlSerialiser
  extends AbstractXmlSerialiser
{
  private ResetSession resetSession;
  
  public ResetSessionXmlSerialiser()
  {
    this.serialisedSession.addAttribute("type", "Reset");
  }
  
  @Override
  protected void buildMessage(Session s)
  {
    super.buildMessage(s);
    // The cast needs a ResetSession, which SessionSyncXmlRequest checks before choosing this
    // serialiser.
    this.resetSession = ((ResetSession)s);
    this.sessionData.addAttribute("ResetCode", this.resetSession.getResetCode() + "");
  }
}
