/*
 * Contract for turning a session into a string and back.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.server.session.Session;

public abstract interface SerialisationInterface
{
  public abstract String serialise(Session session);
  
  public abstract Session deserialise(String sessionAsString);
}
