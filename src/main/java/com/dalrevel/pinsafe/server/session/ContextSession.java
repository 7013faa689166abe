package com.dalrevel.pinsafe.server.session;

/**
 * Authentication sessions add context information
 * which is returned in the authentication reponse.
 * 
 */
public interface ContextSession extends Session
  {
  /**
   * Get the context information for this session.
   *
   */
  public String getSessionContext();

  /**
   * Set any context information for this session.
   * @param sessionContext Context returned in the authentication response.
   *
   */
  public void setSessionContext(String sessionContext);

}
