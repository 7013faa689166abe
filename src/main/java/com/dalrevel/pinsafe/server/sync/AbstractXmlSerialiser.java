/*
 * Turns one session into an outbound XML message: SyncRequest (Version 3.9 and an optional Secret)
 * holds Session, which holds Data. Data carries the username, the creation time and, if set, the
 * delivery channel. Subclasses add a type attribute to Session in their constructors and extra
 * Data attributes in buildMessage.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.utility.xml.Element;

public class AbstractXmlSerialiser
  implements SerialisationInterface
{
  protected Element serialisedSession = null;
  protected Element sessionData = null;
  protected Element message = null;
  
  public AbstractXmlSerialiser()
  {
    this.message = new Element("SyncRequest");
    this.message.addAttribute("Version", "3.9");
    this.serialisedSession = new Element("Session");
    this.sessionData = new Element("Data");
  }
  
  public void setSecret(String secret)
  {
    if (this.message != null) {
      this.message.addAttribute("Secret", secret);
    }
  }
  
  @Override
  public String serialise(Session s)
  {
    return sessionAsElement(s).toXML();
  }
  
  /**
   * Each call appends Data and Session to the same message again, so SessionSyncXmlRequest uses a
   * new serialiser for each session.
   */
  public Element sessionAsElement(Session s)
  {
    buildMessage(s);
    this.serialisedSession.addContent(this.sessionData);
    this.message.addContent(this.serialisedSession);
    
    return this.message;
  }
  
  protected void buildMessage(Session s)
  {
    this.sessionData.addAttribute("Username", s.getUsername());
    this.sessionData.addAttribute("Created", Long.toString(s.getCreateTime()));
    if (s.getDeliveryChannel() != null) {
      this.sessionData.addAttribute("Channel", s.getDeliveryChannel().toString());
    }
  }
  
  /**
   * Always returns null.
   */
  @Override
  public Session deserialise(String sessionAsString)
  {
    return null;
  }
}
