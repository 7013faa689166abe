package com.dalrevel.pinsafe.thirdParty;

import com.dalrevel.pinsafe.agent.Auth;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.util.Hashtable;

/**
 * Runs every loaded third party for one authentication and keeps the error and returned messages
 * from the last run. One instance should not be shared by concurrent calls.
 */
public class ThirdPartyChecker
{
  public static final String         AGENT_ERROR_NO_THIRDPARTY = "AGENT_ERROR_NO_THIRDPARTY";
  public static final String         AGENT_ERROR_THIRDPARTY    = "AGENT_ERROR_THIRDPARTY";
  private static final PINsafeLogger logger                    = PINsafeLogger
                                                                   .getLogger(ThirdPartyChecker.class);
  private String                     _error;
  private Hashtable<String, String>  _thirdPartyReturn;

  public ThirdPartyChecker()
  {
    logger.debugEntering();
    logger.debugLeaving();
  }

  /**
   * Iterates over the configured third parties checking the data.
   * 
   * <p>
   * Tries to check all, even after one has failed.
   * </p>
   * 
   * @param source the source of the authentication
   * @param userName the user in question
   * @param action the current state of authentication
   * @param appData a map of third party IDs and the corresponding data
   * @return true if all checks succeed, otherwise false;
   */
  public boolean checkThirdParty(String source, String userName, Auth.Action action,
      Hashtable<String, String> appData)
  {
    logger.debugEntering(source, userName, action, appData);

    boolean good = true;
    PinsafeThirdParty thirdParty;
    PinsafeThirdPartyResult result;

    _thirdPartyReturn = new Hashtable<String, String>();
    _error = "";

    // This is a snapshot copy, so a reload during the loop does not change which third parties
    // run.
    Hashtable<String, PinsafeThirdParty> thirdParties = ThirdPartyManager.getThirdParties();

    for (String id : thirdParties.keySet())
    {
      thirdParty = thirdParties.get(id);
      String data = null;
      // if there is no application data use null.
      if (appData != null && appData.containsKey(id))
      {
        data = appData.get(id);
        appData.remove(id);
      }
      // get results
      result = thirdParty.processData(source, userName, action, data);
      // A null result counts as a failure.
      if (result == null)
      {
        logger.error("LOG_NO_THIRD_PARTY_RESULT", id);
        _error = AGENT_ERROR_THIRDPARTY;
        good = false;
        continue;
      }
      if (result.getResult())
      {
        String message = result.getMessage();
        // Only non-empty messages from successful checks are kept.
        if (message != null && message.length() > 0)
          _thirdPartyReturn.put(id, message);
      }
      else
      {
        _error = AGENT_ERROR_THIRDPARTY;
        good = false;
        continue;
      }
    }

    // report unknown values
    if (appData != null && appData.size() > 0)
    {
      for (String id : appData.keySet())
      {
        logger.warn("LOG_NO_THIRD_PARTY_CLASS", id);
      }
      // Set after the loop, so it replaces AGENT_ERROR_THIRDPARTY when both occur.
      _error = AGENT_ERROR_NO_THIRDPARTY;
      good = false;
    }

    // clear information
    if (!good)
    {
      _thirdPartyReturn.clear();
    }

    logger.debugLeaving(good);
    return good;
  }

  /**
   * Accessor method for the error.
   * 
   * @return the _error
   */
  public String getError()
  {
    logger.debugEntering();
    logger.debugLeaving(_error);
    return _error;
  }

  /**
   * Accessor method for the map of third party responses.
   * 
   * @return the _thirdPartyReturn
   */
  public Hashtable<String, String> getThirdPartyReturn()
  {
    logger.debugEntering();
    logger.debugLeaving(_thirdPartyReturn);
    return _thirdPartyReturn;
  }
}
