/*
 * Handles an incoming Session element: it records the type attribute, creates a
 * SessionDataActuator for each Data child and, being required, wraps their replies in a Session
 * reply element.
 */
package com.dalrevel.pinsafe.server.sync;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SessionRequestActuator
  extends AbstractSyncActuator
{
  private String sessionType = "";
  private static final HashMap<String, Class<? extends AbstractSyncActuator>> STRING_ACTION = new HashMap<>();
  private static final Collection<String> SUPPORTED_ATTRIBUTES;
  
  static
  {
    STRING_ACTION.put("Data", SessionDataActuator.class);
    SUPPORTED_ATTRIBUTES = Arrays.asList(new String[] { "type" });
  }
  
  public SessionRequestActuator(String responseType, Map<String, Class<? extends AbstractSyncActuator>> map)
  {
    super(responseType, true, SUPPORTED_ATTRIBUTES);
  }
  
  public SessionRequestActuator()
  {
    this("Session", STRING_ACTION);
  }
  
  /**
   * Overridden because SessionDataActuator has no no-argument constructor and needs the session
   * type, which the reflective lookup in the base class cannot pass.
   */
  @Override
  AbstractSyncActuator getActuator(String child)
  {
    if (child.equals("Data")) {
      return new SessionDataActuator(this.sessionType);
    }
    return null;
  }
  
  @Override
  void processAttributes(Attributes attributes)
    throws SAXException
  {
    // Replaces the base handling, so no repository is read here, and sessionType is null when type
    // is absent. It must be set before any Data child is created, because getActuator reads it.
    this.sessionType = attributes.getValue("type");
  }
}
