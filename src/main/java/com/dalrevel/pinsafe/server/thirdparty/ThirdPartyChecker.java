package com.dalrevel.pinsafe.server.thirdparty;

import com.dalrevel.pinsafe.server.agent.AuthenticationAction;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.util.Hashtable;
import java.util.Map;

public class ThirdPartyChecker
{
    public static final String AGENT_ERROR_NO_THIRDPARTY    = "AGENT_ERROR_NO_THIRDPARTY";
    public static final String AGENT_ERROR_THIRDPARTY       = "AGENT_ERROR_THIRDPARTY";

    private static final PINsafeLogger logger    = PINsafeLogger.getLogger(ThirdPartyChecker.class);

    private Hashtable<String, String>   _thirdPartyReturn;
    private String                      _error;

    /**
     * Process third party data, returning result and adding any return data to thirdPartyReturn.
     * Entries for loaded third parties are removed from thirdPartyData.
     */
    public boolean checkThirdParty(String source, String username, AuthenticationAction action,
            Hashtable<String,  String> thirdPartyData)
    {
        boolean result = true;
        _thirdPartyReturn = new Hashtable<String, String>();
        _error = "";

        Map<String, PinsafeThirdParty> thirdParties = ThirdPartyManager.getInstance().getThirdParties();
        for (Map.Entry<String, PinsafeThirdParty> entry : thirdParties.entrySet())
        {
            PinsafeThirdParty tp = entry.getValue();
            String ID = entry.getKey();
            String tpData = null;
            if (thirdPartyData != null && thirdPartyData.containsKey(ID))
            {
                tpData = thirdPartyData.get(ID);
                thirdPartyData.remove(ID);
            }

            PinsafeThirdPartyResult tpResult = tp.processData(source, username, action, tpData);
            if (tpResult == null)
            {
                logger.error("LOG_NO_THIRD_PARTY_RESULT", ID);
                _error = AGENT_ERROR_THIRDPARTY;
                result = false;
            }
            else
            {
                if (tpResult.getResult())
                {
                    String tpMessage = tpResult.getMessage();
                    if (tpMessage != null && tpMessage.length() > 0)
                        _thirdPartyReturn.put(ID, tpMessage);
                }
                else
                {
                    _error = AGENT_ERROR_THIRDPARTY;
                    result = false;
                }
            }
        }

        // Fail if data was passed for third parties that are not loaded
        if (thirdPartyData != null && thirdPartyData.size() > 0)
        {
            for (String ID : thirdPartyData.keySet())
                logger.warn("LOG_NO_THIRD_PARTY_CLASS", ID);
            _error = AGENT_ERROR_NO_THIRDPARTY;
            result = false;
        }

        if (!result)
            _thirdPartyReturn.clear();

        return result;
    }

    /**
     * Returns error for last auth request. This is one of:
     * AGENT_ERROR_NO_THIRDPARTY   - third party data passed through without third party class being present
     * AGENT_ERROR_THIRDPARTY      - error processing third party
     * ""                          - no error
     */
    public String getError()
    {
        return _error;
    }

    /**
     * Returns xml describing data provided by third party.
     *
     * @return key is third party id, value is xml data
     */
    public Hashtable<String, String> getThirdPartyReturn()
    {
        return _thirdPartyReturn;
    }

}
