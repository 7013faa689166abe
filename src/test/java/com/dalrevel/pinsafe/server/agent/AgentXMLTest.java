package com.dalrevel.pinsafe.server.agent;

import static com.dalrevel.pinsafe.server.agent.AgentTestServer.SECRET;
import static com.dalrevel.pinsafe.server.agent.AgentTestServer.element;
import static com.dalrevel.pinsafe.server.agent.AgentTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.session.AuthenticationSession;
import com.dalrevel.pinsafe.server.session.ProvisionSession;
import com.dalrevel.pinsafe.server.session.ResetSession;
import com.dalrevel.pinsafe.server.session.SCImage;
import com.dalrevel.pinsafe.server.session.SessionQueue;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent XML API through the AgentXML servlet, as the agent "local" on 127.0.0.1.
 */
class AgentXMLTest
{
	private static AgentXML agentXml;

	@BeforeAll
	static void startServer() throws Exception
	{
		AgentTestServer.start();
		agentXml = new AgentXML();
	}

	/** Unlicensed, the server holds 5 users: each test removes the one it added. */
	@AfterEach
	void removeUsers()
	{
		for (String username : new String[] { "agentlogin", "agentchange", "agentmobile", "agentreset" })
			ModeManager.getMode().removeUser(username);
	}

	private static String request(String secret, String action, String body)
	{
		return "<?xml version=\"1.0\" ?><SASRequest><Version>3.4</Version><Secret>" + secret + "</Secret><Action>" + action
				+ "</Action>" + body + "</SASRequest>";
	}

	private static String request(String action, String body)
	{
		return request(SECRET, action, body);
	}

	/** A user allowed the single channel and the mobile client. */
	private static void addUser(String username, String pin)
	{
		AgentTestServer.addUser(username, pin, UserRight.SINGLE, UserRight.SWIVLET);
	}

	/** The one-time code of a PIN: the characters of the security string at the PIN's digits (1..9, 0 = tenth). */
	private static String otc(String securityString, String pin)
	{
		StringBuilder otc = new StringBuilder();
		for (char digit : pin.toCharArray())
			otc.append(securityString.charAt(digit == '0' ? 9 : digit - '1'));
		return otc.toString();
	}

	/**
	 * Starts a session for the user, has its single-channel image drawn as a login page does, and
	 * returns the security string the image shows.
	 */
	private static String sessionStart(String username) throws Exception
	{
		String response = post(agentXml, request("sessionstart", "<Username>" + username + "</Username>"));
		assertEquals("PASS", element(response, "Result"), response);
		String sessionId = element(response, "SessionID");
		assertEquals("image/jpeg", AgentTestServer.get(new SCImage(), Map.of("sessionid", sessionId)).getContentType());
		return ((AuthenticationSession) SessionQueue.getSessionById(sessionId)).getSecurityString();
	}

	private static String login(String username, String otc) throws Exception
	{
		return post(agentXml, request("login", "<Username>" + username + "</Username><Password></Password><OTC>" + otc + "</OTC>"));
	}

	@Test
	void pingPassesAndAnUnknownActionIsAnXmlError() throws Exception
	{
		assertEquals("PASS", element(post(agentXml, request("ping", "")), "Result"));
		String unknown = post(agentXml, request("nosuchaction", ""));
		assertEquals("FAIL", element(unknown, "Result"));
		assertEquals("AGENT_ERROR_XML", element(unknown, "Error"));
	}

	@Test
	void checkLicenseAnswersUnlicensed() throws Exception
	{
		String response = post(agentXml, request("checklicense", "<Product>CoreUser</Product>"));
		assertEquals("FAIL", element(response, "Result"));
		assertEquals("NOT_LICENSED", element(response, "Error"));
	}

	@Test
	void aWrongSecretIsRefused() throws Exception
	{
		String response = post(agentXml, request("wrong", "sessionstart", "<Username>agentlogin</Username>"));
		assertEquals("AGENT_ERROR_UNAUTHORIZED", element(response, "Error"));
	}

	@Test
	void loginWithTheOneTimeCodeOfThePin() throws Exception
	{
		addUser("agentlogin", "2468");

		String wrong = login("agentlogin", otc(sessionStart("agentlogin"), "1357"));
		assertEquals("FAIL", element(wrong, "Result"), wrong);

		String right = login("agentlogin", otc(sessionStart("agentlogin"), "2468"));
		assertEquals("PASS", element(right, "Result"), right);
	}

	@Test
	void changePinThenLoginWithTheNewPin() throws Exception
	{
		addUser("agentchange", "1234");

		String securityString = sessionStart("agentchange");
		String change = post(agentXml, request("changepin", "<Username>agentchange</Username><Password></Password><NewPassword></NewPassword><OTC>"
				+ otc(securityString, "1234") + "</OTC><NewOTC>" + otc(securityString, "9075") + "</NewOTC>"));
		assertEquals("PASS", element(change, "Result"), change);

		assertEquals("FAIL", element(login("agentchange", otc(sessionStart("agentchange"), "1234")), "Result"));
		String login = login("agentchange", otc(sessionStart("agentchange"), "9075"));
		assertEquals("PASS", element(login, "Result"), login);
	}

	@Test
	void provisionThenFetchSecurityStrings() throws Exception
	{
		addUser("agentmobile", "5678");

		String url = post(agentXml, request("getprovisionurl", "<Username>agentmobile</Username>"));
		assertEquals("PASS", element(url, "Result"), url);
		String code = ((ProvisionSession) SessionQueue.getSessionByUsername("agentmobile")).getProvisionCode();

		String provision = post(agentXml, request("provision", "<Username>agentmobile</Username><ProvisionCode>" + code + "</ProvisionCode>"));
		assertEquals("PASS", element(provision, "Result"), provision);
		String id = element(provision, "Id");

		String strings = post(agentXml, request("securitystrings", "<Id>" + id + "</Id>"));
		assertEquals("PASS", element(strings, "Result"), strings);
		assertTrue(element(strings, "SecurityStrings").length() > 0, strings);

		String unknown = post(agentXml, request("securitystrings", "<Id>nosuchid</Id>"));
		assertEquals("AGENT_ERROR_REPROVISION", element(unknown, "Error"));
	}

	@Test
	void theDemoUserProvisionsWithItsCodeWhileALoginSessionIsOpen() throws Exception
	{
		addUser(LocalAuth.TEST_USER, "5678");
		sessionStart(LocalAuth.TEST_USER);

		String provision = post(agentXml, request("provision", "<Username>" + LocalAuth.TEST_USER + "</Username><ProvisionCode>"
				+ LocalAuth.TEST_PROVISION_CODE + "</ProvisionCode>"));
		assertEquals("PASS", element(provision, "Result"), provision);
	}

	@Test
	void resetWithTheResetCode() throws Exception
	{
		addUser("agentreset", "1111");
		ConfigurationStore.getSection("policy").getGroup("selfreset").setBoolean("user_reset_allowed", true);

		post(agentXml, request("resetcode", "<Username>agentreset</Username>"));
		String wrong = post(agentXml, request("reset", "<Username>agentreset</Username><ResetCode>wrong</ResetCode>"));
		assertEquals("FAIL", element(wrong, "Result"), wrong);

		post(agentXml, request("resetcode", "<Username>agentreset</Username>"));
		String code = ((ResetSession) SessionQueue.getSessionByUsername("agentreset")).getResetCode();

		String reset = post(agentXml, request("reset", "<Username>agentreset</Username><ResetCode>" + code + "</ResetCode>"));
		assertEquals("PASS", element(reset, "Result"), reset);
	}
}
