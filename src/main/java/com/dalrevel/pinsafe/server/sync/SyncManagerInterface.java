/*
 * Contract for sync settings: the peer URL and secret, whether to send, the client to send with,
 * and whether to accept an incoming request.
 */
package com.dalrevel.pinsafe.server.sync;

import javax.servlet.http.HttpServletRequest;

public abstract interface SyncManagerInterface
{
  public abstract SyncClient getSyncClient();
  
  public abstract boolean sendRequest();
  
  public abstract String getSecret();
  
  public abstract String getUrl();
  
  public abstract boolean acceptRequest(HttpServletRequest request, String secret);
}
