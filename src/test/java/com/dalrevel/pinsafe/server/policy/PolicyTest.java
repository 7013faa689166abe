package com.dalrevel.pinsafe.server.policy;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.PinsafeCodec;

import java.util.Date;
import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The policies on the agent's login and change-PIN paths (LocalAuth through PolicyChecker), for
 * dual channel users of the internal database.
 */
class PolicyTest
{
	private static int serverId;

	@BeforeAll
	static void startServer() throws Exception
	{
		TestServer.start();
		serverId = DatabaseManager.getDatabase().createServer("policytest", true);
	}

	/** A dual channel user with PIN 2468 and ten security strings; returns the current string. */
	private static String newUser(String name)
	{
		PINsafeUser user = ModeManager.getMode().addUser(name, name, serverId, name);
		try
		{
			user.setRights(EnumSet.of(UserRight.SINGLE, UserRight.DUAL));
			user.setCredentials("", "2468");
			user.setTransportStrings(new String[] { "1234567890", "2345678901", "3456789012", "4567890123",
					"5678901234", "6789012345", "7890123456", "8901234567", "9012345678", "0123456789" });
		}
		finally
		{
			user.close();
		}
		return currentString(name);
	}

	private static String currentString(String name)
	{
		PINsafeUser user = ModeManager.getMode().getUser(name);
		try
		{
			return user.peekTransportString(user.getTransportIndex());
		}
		finally
		{
			user.close();
		}
	}

	/** Change PIN 2468 to newPin with the user's current security string, which this uses up. */
	private static LocalAuth changePin(String name, String newPin)
	{
		String string = currentString(name);
		LocalAuth auth = LocalAuth.authForUser(name);
		auth.changePIN("127.0.0.1", "", "", PinsafeCodec.encode("2468", string), PinsafeCodec.encode(newPin, string), false,
				null);
		return auth;
	}

	private static boolean login(String name, String pin)
	{
		return LocalAuth.authForUser(name).login("127.0.0.1", false, "", PinsafeCodec.encode(pin, currentString(name)),
				false, null);
	}

	@Test
	void wrongPinsCountTriesAndLockAfterTheConfiguredNumber()
	{
		ConfigurationStore.getSection("policy").getGroup("general").setLong("logintries", 3);
		newUser("carol");
		assertFalse(login("carol", "1357"));
		assertFalse(login("carol", "1357"));
		PINsafeUser user = ModeManager.getMode().getUser("carol");
		try
		{
			assertEquals(2, user.getLockCount());
			assertFalse(user.getPolicyFlag(PolicyFlag.LOCKED));
		}
		finally
		{
			user.close();
		}

		// the third wrong PIN reaches the limit and locks the account, so the right PIN is refused
		assertFalse(login("carol", "1357"));
		LocalAuth auth = LocalAuth.authForUser("carol");
		assertFalse(auth.login("127.0.0.1", false, "", PinsafeCodec.encode("2468", currentString("carol")), false, null));
		assertEquals("AGENT_ERROR_USER_LOCKED", auth.getError());
		user = ModeManager.getMode().getUser("carol");
		try
		{
			assertTrue(user.getPolicyFlag(PolicyFlag.LOCKED));
		}
		finally
		{
			user.close();
		}
	}

	@Test
	void pinBreakingLengthOrCompositionIsRefused()
	{
		newUser("dave");

		ConfigurationStore.getSection("policy").getGroup("pin").setLong("pinsize", 5);
		assertEquals(PinLength.AGENT_ERROR_PIN_SIZE, changePin("dave", "1357").getError());
		assertEquals(PinComposition.AGENT_ERROR_PIN_COMPOSITION, changePin("dave", "13575").getError());
		assertEquals("", changePin("dave", "13579").getError());
		PINsafeUser user = ModeManager.getMode().getUser("dave");
		try
		{
			assertEquals("13579", user.getCredentials().b());
		}
		finally
		{
			user.close();
		}
	}

	@Test
	void withOnlyAutoExpirySetAPinTheUserChoseDoesNotExpire()
	{
		ConfigurationGroup pin = ConfigurationStore.getSection("policy").getGroup("pin");
		pin.setLong("pinexpiryautodays", 30);
		try
		{
			newUser("erin");
			PINsafeUser user = ModeManager.getMode().getUser("erin");
			try
			{
				user.addActivity(Activity.CHANGE_PIN, new Date(System.currentTimeMillis() - 10 * 86400000L));
			}
			finally
			{
				user.close();
			}
			// pinexpirydays is 0, so a PIN changed ten days ago neither expires nor locks the account
			assertTrue(login("erin", "2468"));
		}
		finally
		{
			pin.setLong("pinexpiryautodays", 0);
		}
	}
}
