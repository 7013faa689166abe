/*
 * Declares the server-side operations behind agent requests, taking plain strings and
 * Hashtable<String, String> tables of the same shape that AgentRequestParser builds from Name and
 * Data elements. Several methods take a source string and flags, and provision and securityStrings
 * also receive the servlet request. The instance holds the results that the no-argument getters
 * report.
 */
package com.dalrevel.pinsafe.server.agent;

import com.dalrevel.pinsafe.server.session.Session;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Operations behind agent requests. Many take a thirdPartyData table supplied by the caller. getError,
 * getWarnings, getChannel and getThirdPartyReturn take no arguments, so they read state held by
 * the implementing instance. A single instance therefore reports on its own earlier calls.
 */
public interface Auth {
    
    public boolean changePIN(String source, String password,
                String newPassword, String OTC, String newOTC,
                boolean checkRepositoryPassword, Hashtable<String, String> thirdPartyData);

    /**
     * Returns the same enum type that AgentResponseParser reads from a Channel element.
     */
    public AuthenticationChannel getChannel();

    public String getError();

    public Hashtable<String, String> getThirdPartyReturn();

    public String getUsername();

    public ArrayList<String> getWarnings();

    public boolean checkPassword(String source, String password, boolean checkRepositoryPassword);

    public boolean login(String source, boolean combined, String password, 
            String credential, boolean checkRepositoryPassword, Hashtable<String, String> thirdPartyData);

    public boolean verifyOcraResponse(String challenge, String response);

    public boolean isPinless();

    /**
     * devicePlatformPushId has the name of the value that
     * AgentRequestParser.getDevicePlatformAndPushId builds, which is null when DeviceOS or PushId
     * was missing.
     */
    public String provision(String source, String provisionCode,
                String devicePlatformPushId, Hashtable<String, String> thirdPartyData, HttpServletRequest request);

    public boolean quickProvision(String source, Hashtable<String, String> thirdPartyData, boolean sendUrlByTransport);

    public boolean reset(String source, String resetCode,
                boolean resetPassword, Hashtable<String, String> thirdPartyData);

    public boolean resetCode(String source, Hashtable<String, String> thirdPartyData);

    public String securityStrings(String source,
                Hashtable<String, String> thirdPartyData, HttpServletRequest request);

    public Session sessionStart(String source,
                Hashtable<String, String> thirdPartyData);

    public Session pinpadSessionStart(String source,
                Hashtable<String, String> thirdPartyData);

    public void setAgent(String agent);

    public String transportIndex(String source,
                Hashtable<String, String> thirdPartyData);

    public String claimSessionStartAndReturnClaim(String source,String endpoint, 
            Hashtable<String, String> thirdPartyData);
    
}
