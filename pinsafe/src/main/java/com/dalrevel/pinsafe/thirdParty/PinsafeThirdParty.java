package com.dalrevel.pinsafe.thirdParty;

import com.dalrevel.pinsafe.agent.Auth;

import java.util.HashSet;

/**
 * Interface to third party products that are available as part of the product
 * 
 */
public interface PinsafeThirdParty
{
  /**
   * Attempt to validate the license for the third party.
   * 
   * @param additionalLicense the license extracted from the product license if
   *          any additional licensing was specified.
   */
  void checkLicense(String additionalLicense);

  /**
   * Checks one user and action. data is null when the request carried nothing for this party. A
   * false result fails the whole check in ThirdPartyChecker.
   */
  PinsafeThirdPartyResult processData(String source, String userid,
      Auth.Action action, String data);

  /**
   * Brings the party's user list in line with users.
   */
  void setUsers(String domain, HashSet<String> users);

  /**
   * Allow data and validity to be checked.
   */
  void enable();

  void disable();

}
