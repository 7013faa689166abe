package com.dalrevel.pinsafe.server.agent;

import com.dalrevel.pinsafe.server.session.Session;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Operations behind agent requests. Many take a returnData table supplied by the caller. getError,
 * getWarnings, getChannel and getThirdPartyReturn take no arguments, so they read state held by
 * the implementing instance. A single instance therefore reports on its own earlier calls.
 */
public interface Auth {
    
    public boolean changePIN(String securityToken, String packedPIN,
                String packedNewPIN, String packedOTP1, String packedOTP2,
                boolean resetPIN, Hashtable<String, String> returnData);

    public AuthenticationChannel getChannel();

    public String getError();

    public Hashtable<String, String> getThirdPartyReturn();

    public String getUsername();

    public ArrayList<String> getWarnings();

    public boolean checkPassword(String password, String context, boolean addPIN);

    public boolean login(String password, boolean addPIN, String context, 
            String securityToken, boolean isOTP2, Hashtable<String, String> returnData);

    public boolean verifyOcraResponse(String challenge, String response);

    public boolean isPinless();

    public String provision(String id, String packedOTP1,
                String provisionCode, Hashtable<String, String> returnData, HttpServletRequest request);

    public boolean quickProvision(String packedOTP1, Hashtable<String, String> returnData, boolean hasToken);

    public boolean reset(String securityToken, String packedOTP1,
                boolean isOTP2, Hashtable<String, String> returnData);

    public boolean resetCode(String resetCode, Hashtable<String, String> returnData);

    public String securityStrings(String context,
                Hashtable<String, String> returnData, HttpServletRequest request);

    public Session sessionStart(String attribute,
                Hashtable<String, String> returnData);

    public Session pinpadSessionStart(String attribute,
                Hashtable<String, String> returnData);

    public void setAgent(String agent);

    public String transportIndex(String context,
                Hashtable<String, String> returnData);

    public String claimSessionStartAndReturnClaim(String endPoint,String httpRequest, 
            Hashtable<String, String> returnData);
    
}
