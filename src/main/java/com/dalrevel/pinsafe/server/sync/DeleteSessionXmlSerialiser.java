/*
 * Serialises a deleted session with Session type "Deleted", sending only the base username,
 * creation time and channel.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.Session;

public class DeleteSessionXmlSerialiser
  extends AbstractXmlSerialiser
{
  public DeleteSessionXmlSerialiser()
  {
    this.serialisedSession.addAttribute("type", "Deleted");
  }
  
  @Override
  protected void buildMessage(Session s)
  {
    super.buildMessage(s);
  }
}
