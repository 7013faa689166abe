/*
 * Root handler for an incoming sync document. It has an empty name and is not required, so action
 * returns the SyncRequest handler's reply directly.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.utility.xml.Element;

public final class SyncDocumentActuator
  extends AbstractSyncActuator
{
  private SyncRequestActuator content;
  
  public SyncDocumentActuator()
  {
    super("");
  }
  
  @Override
  Element action()
  {
    return super.action();
  }
  
  @Override
  SyncRequestActuator getActuator(String child)
  {
    // Only the first SyncRequest element gets a handler; a second one, or any other element, gets
    // null.
    if ((this.content == null) && (child.equals("SyncRequest"))) {
      return this.content = new SyncRequestActuator();
    }
    return null;
  }
  
  /**
   * Needs a SyncRequest element to have been handled first, because content is null until then.
   */
  String getSecret()
  {
    return this.content.getSecret();
  }
}
