package com.dalrevel.pinsafe.server.admin;

import static com.dalrevel.pinsafe.server.agent.AgentTestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.rest.MessagesUtility;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin XML API through the AdminXML servlet, as the agent "local" on 127.0.0.1, which is a
 * repository.
 */
class AdminXMLTest
{
	private static final String HEAD = " secret=\"" + AgentTestServer.SECRET + "\" version=\"3.97\"";

	private static AdminXML adminXml;

	@BeforeAll
	static void startServer() throws Exception
	{
		AgentTestServer.start();
		adminXml = new AdminXML();
	}

	private static String admin(String body) throws Exception
	{
		return post(adminXml, "<AdminRequest" + HEAD + ">" + body + "</AdminRequest>");
	}

	private static String pin(String username)
	{
		PINsafeUser user = ModeManager.getMode().getUser(username);
		try
		{
			return user.getCredentials().b();
		}
		finally
		{
			user.close();
		}
	}

	@Test
	void createReadUpdateAndDeleteAUser() throws Exception
	{
		String create = admin("<Create><User name=\"admincrud\"><Credentials pin=\"2580\" password=\"\"/><Rights single=\"true\"/></User></Create>");
		assertEquals("<AdminResponse><Create><User name=\"admincrud\"></User></Create></AdminResponse>", create.substring(create.indexOf("?>") + 2));
		assertEquals("2580", pin("admincrud"));
		assertTrue(admin("<Read><User name=\"admincrud\"/></Read>").contains("<Rights single=\"true\"/>"));

		String update = admin("<Update><User name=\"admincrud\"><Rights helpdesk=\"true\"/></User></Update>");
		assertFalse(update.contains("FAIL"), update);
		assertTrue(admin("<Read><User name=\"admincrud\"/></Read>").contains("<Rights single=\"true\" helpdesk=\"true\"/>"));

		String delete = admin("<Delete><User name=\"admincrud\"/></Delete>");
		assertFalse(delete.contains("FAIL"), delete);
		assertTrue(admin("<Read><User name=\"admincrud\"/></Read>").contains("<User name=\"admincrud\">FAIL</User>"));
	}

	@Test
	void helpdeskResetGivesANewPin() throws Exception
	{
		admin("<Create><User name=\"adminhelp\"><Credentials pin=\"2580\" password=\"\"/><Rights single=\"true\"/></User></Create>");
		try
		{
			String reset = post(adminXml, "<HelpdeskRequest" + HEAD + "><Reset><User name=\"adminhelp\"/></Reset></HelpdeskRequest>");
			assertTrue(reset.contains("<HelpdeskResponse><Reset><User name=\"adminhelp\""), reset);
			// the new PIN is stored; the answer reports its delivery, and this user has no transport
			assertNotEquals("2580", pin("adminhelp"));
			assertEquals(4, pin("adminhelp").length());
		}
		finally
		{
			admin("<Delete><User name=\"adminhelp\"/></Delete>");
		}
	}

	@Test
	void unlicensedTheServerHoldsFiveUsers() throws Exception
	{
		List<String> added = new ArrayList<String>();
		try
		{
			while (ModeManager.getMode().getTotalUserCount() < LicenseStore.DEFAULT_NUMBER_OF_CORE_USERS)
			{
				String name = "adminlicence" + added.size();
				added.add(name);
				assertFalse(admin("<Create><User name=\"" + name + "\"/></Create>").contains("FAIL"));
			}
			assertTrue(admin("<Create><User name=\"adminextra\"/></Create>").contains("<User name=\"adminextra\">FAIL</User>"));
		}
		finally
		{
			for (String name : added)
				admin("<Delete><User name=\"" + name + "\"/></Delete>");
		}
	}

	@Test
	void theDetailedReportNamesASelfReset() throws Exception
	{
		admin("<Create><User name=\"adminselfreset\"/></Create>");
		try
		{
			PINsafeUser user = ModeManager.getMode().getUser("adminselfreset");
			user.addActivity(Activity.SELF_RESET);
			user.close();
			String report = admin("<Report repository=\"local\"><AllUsersDetailed/></Report>");
			assertTrue(report.contains("selfReset=\"") && !report.contains("null=\""), report);
		}
		finally
		{
			admin("<Delete><User name=\"adminselfreset\"/></Delete>");
		}
	}

	@Test
	void theUsersStayWhenTheAgentMovesToAnAddressRange() throws Exception
	{
		ConfigurationGroup agents = ConfigurationStore.getSection("server").getGroup("agents");
		admin("<Create><User name=\"adminrange\"><Credentials pin=\"2580\" password=\"\"/></User></Create>");
		try
		{
			agents.getList("agents").setString(0, "ip", "127.0.0.1/255.255.255.255");
			TestServer.apply(agents);
			assertEquals("2580", pin("adminrange"));
		}
		finally
		{
			agents.getList("agents").setString(0, "ip", "127.0.0.1");
			TestServer.apply(agents);
			admin("<Delete><User name=\"adminrange\"/></Delete>");
		}
	}

	@Test
	void theAgentSecretIsChecked() throws Exception
	{
		String response = post(adminXml, "<AdminRequest secret=\"wrong\" version=\"3.97\"><Read><User name=\"nobody\"/></Read></AdminRequest>");
		assertTrue(response.contains("<ParseError><Result>FAIL</Result><Error>AGENT_ERROR_UNAUTHORIZED</Error></ParseError>"), response);
	}

	@Test
	void anAgentWithAnEncryptionKeyExchangesEncryptedMessages() throws Exception
	{
		ConfigurationList agents = ConfigurationStore.getSection("server").getGroup("agents").getList("agents");
		agents.setEncrypted(0, "encryptionkey", "agentkey");
		try
		{
			String request = MessagesUtility.getInstance().encryptMessage("agentkey",
					"<AdminRequest" + HEAD + "><Read><User name=\"nobody\"/></Read></AdminRequest>");
			String response = MessagesUtility.getInstance().decryptMessage("agentkey", post(adminXml, request));
			assertTrue(response.contains("<AdminResponse><Read><User name=\"nobody\">FAIL</User></Read></AdminResponse>"), response);
		}
		finally
		{
			agents.setEncrypted(0, "encryptionkey", "");
		}
	}
}
