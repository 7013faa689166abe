/*
 * Serialises an authentication session with Session type "Authentication". On top of the base
 * attributes it adds the transport index, pinless flag, security string, one-time code, the new
 * and delivered flags and the endpoint to Data.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.Session;

public class AuthenticationSessionXmlSerialiser
  extends AbstractXmlSerialiser
{
  private AuthenticationSession authenticationSession;
  
  public AuthenticationSessionXmlSerialiser()
  {
    this.serialisedSession.addAttribute("type", "Authentication");
  }
  
  @Override
  protected void buildMessage(Session s)
  {
    super.buildMessage(s);
    // The cast needs an AuthenticationSession, and SessionSyncXmlRequest checks the type before
    // choosing this serialiser; any other type throws ClassCastException.
    this.authenticationSession = ((AuthenticationSession)s);
    this.sessionData.addAttribute("TransportIndex", this.authenticationSession.getIndex() + "");
    this.sessionData.addAttribute("Pinless", this.authenticationSession.isPinless() + "");
    this.sessionData.addAttribute("SecurityString", this.authenticationSession.getSecurityString());
    this.sessionData.addAttribute("OTC", this.authenticationSession.getOtc());
    this.sessionData.addAttribute("New", this.authenticationSession.isNew() + "");
    this.sessionData.addAttribute("Delivered", this.authenticationSession.isDelivered() + "");
    // Joining with "" writes a null endpoint as the text "null" rather than leaving the attribute
    // out.
    this.sessionData.addAttribute("Endpoint", this.authenticationSession.getEndpoint() + "");
  }
}
