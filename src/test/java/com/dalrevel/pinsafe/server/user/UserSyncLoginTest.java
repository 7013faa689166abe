package com.dalrevel.pinsafe.server.user;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.mode.UserSyncCount;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.server.utility.PinsafeCodec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.mock.web.MockServletContext;

/**
 * A user in an XML repository file is synced into the internal (Derby) database by the user sync
 * job and logs in through LocalAuth with PIN and security string.
 */
class UserSyncLoginTest
{
	@BeforeAll
	static void startServer() throws Exception
	{
		TestServer.start();
	}

	@Test
	void xmlUserIsSyncedAndLogsInWithPinAndSecurityString() throws Exception
	{
		Files.write(Paths.get(PathStore.getPath(PathStore.Paths.RepositoryPath), "synctest.xml"), (
				"<users xmlns=\"http://dalrevel.com/xmlrepository\">"
				+ "<user><username>alice</username><email>alice@example.com</email><pin>2468</pin>"
				+ "<groups><group>PINsafeUsers</group></groups></user>"
				+ "</users>").getBytes(StandardCharsets.UTF_8));
		ConfigurationGroup repos = TestServer.addRepository("synctest", "XML");
		repos.setString("filename", "synctest");
		assertEquals(List.of(), TestServer.apply(repos));

		List<String> errors = new LinkedList<String>();
		new UserSyncJob("synctest").execute(null, errors);
		assertEquals(List.of(), errors);

		PINsafeUser user = ModeManager.getMode().getUser("alice");
		assertNotNull(user, "alice synced");
		String securityString;
		try
		{
			assertEquals("synctest", user.getServerName());
			assertEquals("2468", user.getCredentials().b());
			// the rights of the PINsafeUsers group
			assertEquals(EnumSet.of(UserRight.SINGLE, UserRight.DUAL, UserRight.TELEPHONY, UserRight.SWIVLET), user.getRights());
			assertTrue(user.setTransportStrings(new String[] { "1234567890", "0987654321" }));
			securityString = user.peekTransportString(user.getTransportIndex());
		}
		finally
		{
			user.close();
		}

		String otc = PinsafeCodec.encode("2468", securityString);
		LocalAuth auth = LocalAuth.authForUser("alice");
		assertTrue(auth.login("127.0.0.1", false, "", otc, false, null), auth.getError());
		// the security string is used up by the login
		assertFalse(LocalAuth.authForUser("alice").login("127.0.0.1", false, "", otc, false, null));
	}

	@Test
	void syncUserCountKeepsAUserWhoLeftTheRepository() throws Exception
	{
		TestServer.syncXmlUsers("counttest", "<user><username>carol</username><groups><group>PINsafeUsers</group></groups></user>");
		Files.write(Paths.get(PathStore.getPath(PathStore.Paths.RepositoryPath), "counttest.xml"),
				"<users xmlns=\"http://dalrevel.com/xmlrepository\"></users>".getBytes(StandardCharsets.UTF_8));

		// the console's "sync user count" only counts
		new UserSyncCount().printUserSyncCounts("counttest");

		PINsafeUser user = ModeManager.getMode().getUser("carol");
		assertNotNull(user, "carol kept");
		try
		{
			assertFalse(user.getPolicyFlag(PolicyFlag.DELETED));
		}
		finally
		{
			user.close();
		}
	}

	@Test
	void savingTheModeAgainKeepsTheUserSyncJob() throws Exception
	{
		// jobs are scheduled on a scheduler that is never started
		StdSchedulerFactory quartz = new StdSchedulerFactory();
		MockServletContext context = new MockServletContext();
		context.setAttribute("org.quartz.impl.StdSchedulerFactory.KEY", quartz);
		JobScheduler.getInstance().scheduleJobs(context);
		TestServer.syncXmlUsers("jobtest", "<user><username>dave</username><groups><group>PINsafeUsers</group></groups></user>");
		ConfigurationGroup repos = ConfigurationStore.getSection("repository").getGroup("jobtest");
		repos.setSchedule("usersync", "0 0 3 * * ?");
		assertEquals(List.of(), TestServer.apply(repos));
		assertNotNull(quartz.getScheduler().getJobDetail("USER_SYNC.jobtest", "DEFAULT"));

		// the mode settings are saved again with the synchronized mode still selected
		assertEquals(List.of(), TestServer.apply(ConfigurationStore.getSection("mode").getGroup("general")));
		assertNotNull(quartz.getScheduler().getJobDetail("USER_SYNC.jobtest", "DEFAULT"));
	}
}
