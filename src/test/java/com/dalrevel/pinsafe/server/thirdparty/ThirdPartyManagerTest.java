package com.dalrevel.pinsafe.server.thirdparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrevel.pinsafe.server.agent.AgentTestServer;
import com.dalrevel.pinsafe.server.agent.AuthenticationAction;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.pelnotor.pid.PidConfiguration;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The two third parties, enabled in server/thirdparty, loaded by the manager and asked during
 * authentication.
 */
class ThirdPartyManagerTest
{
	private static ConfigurationList classes;

	@BeforeAll
	static void enableThirdParties() throws Exception
	{
		AgentTestServer.start();
		AgentTestServer.addUser("ginauser", "1234", UserRight.SINGLE);
		classes = ConfigurationStore.getSection("server").getGroup("thirdparty").getList("classes");
		for (int i = 0; i < classes.length(); i++)
			classes.setBoolean(i, "enabled", true);
		ThirdPartyManager.getInstance().loadThirdParties();
	}

	@AfterAll
	static void disableThirdParties()
	{
		for (int i = 0; i < classes.length(); i++)
			classes.setBoolean(i, "enabled", false);
		ThirdPartyManager.getInstance().loadThirdParties();
		ModeManager.getMode().removeUser("ginauser");
	}

	@Test
	void positiveIdHoldsUsersAndRefusesALoginWithoutADevice()
	{
		PinsafeThirdParty pid = ThirdPartyManager.getInstance().getThirdParty("PositiveID");
		assertTrue(pid instanceof PositiveID);

		Set<String> users = new HashSet<String>();
		users.add("piduser");
		pid.setUsers("local", users);
		assertTrue(PidConfiguration.getInstance().createPidDatabase().getUsernames().contains("piduser"));

		assertFalse(pid.processData("127.0.0.1", "piduser", AuthenticationAction.LOGIN, null).getResult());
		// provisioning is never checked
		assertTrue(pid.processData("127.0.0.1", "piduser", AuthenticationAction.PROVISION, null).getResult());
		// a user PositiveID does not know passes only if it sends no device data
		assertTrue(pid.processData("127.0.0.1", "stranger", AuthenticationAction.LOGIN, null).getResult());
		assertFalse(pid.processData("127.0.0.1", "stranger", AuthenticationAction.LOGIN, "<DeviceID>1</DeviceID>").getResult());

		pid.deleteUsers("local", users);
		assertFalse(PidConfiguration.getInstance().createPidDatabase().getUsernames().contains("piduser"));
	}

	@Test
	void windowsGinaAnswersALoginWithHashedSecurityStrings()
	{
		PinsafeThirdParty gina = ThirdPartyManager.getInstance().getThirdParty("WindowsGINA");

		PinsafeThirdPartyResult result = gina.processData("127.0.0.1", "ginauser", AuthenticationAction.LOGIN, "<StringCount>2</StringCount>");
		assertTrue(result.getResult());
		assertEquals(2, result.getMessage().split("<SecurityString>", -1).length - 1, result.getMessage());
		assertTrue(result.getMessage().contains("<Hash>"), result.getMessage());

		assertFalse(gina.processData("127.0.0.1", "nosuchuser", AuthenticationAction.LOGIN, null).getResult());
	}
}
