/*
 * Defines the operations an authentication back end offers to agent requests; each takes the agent
 * name as source, the username and third-party data. A false or null result means failure, and
 * callers then read getError, getWarnings and getThirdPartyReturn for the detail of that call.
 */
package com.dalrevel.pinsafe.agent;

import com.dalrevel.pinsafe.session.Session;

import java.util.ArrayList;
import java.util.Hashtable;

public interface Auth {

  public enum Action { SESSIONSTART, LOGIN, CHANGEPIN, SECURITYSTRINGS, RESETCODE, RESET };
  public enum Channel { SINGLE, DUAL, TOKEN };
   
  public abstract boolean changePIN(String source, String username,
      String oldPassword, String newPassword, String oldOTC, String newOTC, Hashtable<String, String> thirdPartyData);

  /**
   * Returns null when no session is started.
   */
  public abstract Session sessionStart(String source, String username, Hashtable<String, String> thirdPartyData);

  public abstract boolean login(String source, String username, String password, String OTC,
      Hashtable<String, String> thirdPartyData);
  
  public abstract boolean reset(final String source, 
      final String username, 
      final String OTC, 
      final Hashtable<String, String> thirdPartyData);

  public abstract String securityStrings(String source, String username, Hashtable<String, String> thirdPartyData);
  
  public abstract boolean resetCode(final String source, 
      final String username, 
      final Hashtable<String, String> thirdPartyData);

  /**
   * An empty string marks a plain failure with no error code; callers call length() on it, so it
   * must not be null.
   */
  public abstract String getError();

  public abstract ArrayList<String> getWarnings();
  
  public abstract Hashtable<String, String> getThirdPartyReturn();

}
