/*
 * Declares the set of agent operations that AgentAction constants forward to, one method per
 * action. Every method takes the incoming servlet request plus the AgentRequestParser for it and
 * returns a String, which AgentAction.dispatch hands back to its caller unchanged. Implementers
 * supply all the behaviour; the interface fixes only the names and the signature.
 */
package com.dalrevel.pinsafe.server.agent;

import javax.servlet.http.HttpServletRequest;

/**
 * Adding a method here means adding a matching constant in AgentAction, or the new operation can
 * never be reached through dispatch.
 */
public interface ActionDispatch
{
	String changePin(HttpServletRequest request, AgentRequestParser parser);
	
	String checkPassword(HttpServletRequest request, AgentRequestParser
			parser);
	
	String generateClaim(HttpServletRequest request, AgentRequestParser
			parser);
	
	String generateSSOClaim(HttpServletRequest request, 
			AgentRequestParser parser);

	String exists(HttpServletRequest request, AgentRequestParser parser);
	
	String hasCachedPassword(HttpServletRequest request, 
			AgentRequestParser parser);
	
	String existsByAttribute(HttpServletRequest request, 
			AgentRequestParser parser);

	String getUserAttribute(HttpServletRequest request, 
			AgentRequestParser parser);

	String getUsernameByAttribute(HttpServletRequest request, 
			AgentRequestParser parser);

	String login(HttpServletRequest request, AgentRequestParser parser);
	
	String loginbyattribute(HttpServletRequest request, 
			AgentRequestParser parser);

	/**
	 * This is reached through the ocraverify constant, not through a constant named after the
	 * method.
	 */
	String oathVerify(HttpServletRequest request, AgentRequestParser parser);
	
	String oathSync(HttpServletRequest request, AgentRequestParser parser);
	
	String ping(HttpServletRequest request, AgentRequestParser parser);
	
	String provision(HttpServletRequest request, AgentRequestParser parser);
	
	/**
	 * This is reached through the provisioncode constant.
	 */
	String quickProvision(HttpServletRequest request, AgentRequestParser parser);
	
	String reset(HttpServletRequest request, AgentRequestParser parser);
	
	String resetCode(HttpServletRequest request, AgentRequestParser parser);
	
	String securityStrings(HttpServletRequest request, AgentRequestParser parser);
	
	String sessionStart(HttpServletRequest request, AgentRequestParser parser);
	
	String transportIndex(HttpServletRequest request, AgentRequestParser parser);
	
	/**
	 * This is reached through the getprovisionurl constant.
	 */
	String getProvisionURL(HttpServletRequest request, AgentRequestParser parser);

	String checkLicense(HttpServletRequest request, AgentRequestParser parser);
}
