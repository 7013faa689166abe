/*
 * Handles one incoming Data element. processAttributes builds a session of the type named by the
 * enclosing Session element and fills it from the attributes. action then puts that session into
 * the local session queue and replies with a Data element naming the user.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.AuthenticationSessionImpl;
import com.dalrevel.pinsafe.server.session.ProvisionSessionImpl;
import com.dalrevel.pinsafe.server.session.ResetSessionImpl;
import com.dalrevel.pinsafe.server.session.Session;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SessionDataActuator
  extends AbstractSyncActuator
{
  private String sessionType;
  private Session session;
  private String username;
  /**
   * Matches the attributes the outgoing serialisers write; any other attribute name fails the
   * element in start.
   */
  private static final List<String> SUPPORTED_ATTRIBUTES = Arrays.asList(new String[] { "Created", "Username", "Channel", "Endpoint", "Delivered", "TransportIndex", "New", "OTC", "SecurityString", "Pinless", "ProvisionCode", "ResetCode" });
  
  public SessionDataActuator(String type)
  {
    super("Session", false, SUPPORTED_ATTRIBUTES);
    this.sessionType = type;
  }
  
  @Override
  void processAttributes(Attributes attributes)
    throws SAXException
  {
    this.username = attributes.getValue("Username");
    // A "Deleted" session is built as an authentication session marked as deleted. The else-if
    // chain below has no "Deleted" branch, so this session is kept.
    if (this.sessionType.equals("Deleted"))
    {
      this.session = new AuthenticationSessionImpl(this.username, "");
      this.session.markAsDeleted();
    }
    if (this.sessionType.equals("Authentication")) {
      this.session = new AuthenticationSessionImpl(this.username, "");
    } else if (this.sessionType.equals("Provision")) {
      this.session = new ProvisionSessionImpl(this.username, "", "");
    } else if (this.sessionType.equals("Reset")) {
      this.session = new ResetSessionImpl(this.username, "", "");
    }
    // The constructors take only the username; setData fills every other field from the raw
    // attributes.
    this.session.setData(attributes);
  }
  
  @Override
  Element action()
  {
    // The session enters the queue here and not during parsing; the reply echoes only Username.
    SessionQueue.getInstance().injectSession(this.session);
    Element result = new Element("Data");
    result.addAttribute("Username", this.username);
    return result;
  }
}
