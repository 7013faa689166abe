package com.dalrevel.pinsafe.server.user.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.PolicyFlag;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Simple LDAP repository on an in-memory directory: the user sync job imports the members of the
 * group it is mapped to, and marks deleted a member who has left the group.
 */
class LdapSyncTest
{
	private static final String GROUP = "cn=PINsafeUsers,ou=groups,dc=example,dc=com";

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		for (String uid : new String[] { "lucy", "mike", "nina" })
			directory.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid,
					"cn: " + uid, "sn: " + uid, "mail: " + uid + "@example.com");
		directory.add("dn: " + GROUP, "objectClass: groupOfNames", "cn: PINsafeUsers",
				"member: uid=lucy,ou=people,dc=example,dc=com", "member: uid=mike,ou=people,dc=example,dc=com");
		directory.startListening();

		TestServer.start();
	}

	@AfterAll
	static void stopDirectory()
	{
		directory.shutDown(true);
	}

	private static PINsafeUser user(String name)
	{
		return ModeManager.getMode().getUser(name);
	}

	/** A Simple LDAP repository on the test directory, not yet applied. */
	private static ConfigurationGroup addLdapRepository(String name)
	{
		ConfigurationGroup repos = TestServer.addRepository(name, "Simple LDAP");
		repos.setString("server", "127.0.0.1");
		repos.setLong("port", directory.getListenPort());
		repos.setString("administrator", "cn=admin,dc=example,dc=com");
		repos.setEncrypted("password", "secret");
		repos.setString("basedn", "dc=example,dc=com");
		repos.getChoice("sslOptions").setValue("OFF");
		return repos;
	}

	/** Maps the PINsafeUsers group to the given group of the repository. */
	private static void definePINsafeUsers(String repository, String definition)
	{
		ConfigurationList groups = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		for (int idx = 0; idx < groups.length(); idx++)
			if ("PINsafeUsers".equals(groups.getString(idx, "name")))
				groups.setMapString(idx, "definition", repository, definition);
	}

	/** The servlet container compares the path the LDAP browser stores in the session with the one before: none at first. */
	@Test
	void browserPathIsNotEqualToNoPath()
	{
		assertFalse(LdapEntry.getScriptEntry("ou%3dpeople").equals(null));
	}

	@Test
	void groupMembersAreSyncedAndLeaversMarkedDeleted() throws Exception
	{
		assertEquals(List.of(), TestServer.apply(addLdapRepository("ldaptest")));
		definePINsafeUsers("ldaptest", GROUP);

		List<String> errors = new LinkedList<String>();
		new UserSyncJob("ldaptest").execute(null, errors);
		assertEquals(List.of(), errors);
		for (String name : new String[] { "lucy", "mike" })
		{
			PINsafeUser user = user(name);
			assertNotNull(user, name);
			try
			{
				assertEquals("ldaptest", user.getServerName());
				assertEquals(name + "@example.com", user.getAttribute("email"));
			}
			finally
			{
				user.close();
			}
		}
		assertNull(user("nina"));

		directory.modify(GROUP, new Modification(ModificationType.DELETE, "member", "uid=mike,ou=people,dc=example,dc=com"));
		new UserSyncJob("ldaptest").execute(null, errors);
		assertEquals(List.of(), errors);
		PINsafeUser mike = user("mike");
		try
		{
			assertTrue(mike.getPolicyFlag(PolicyFlag.DELETED));
		}
		finally
		{
			mike.close();
		}
	}

	@Test
	void syncEndsWhenAGroupHasNoValueForTheMemberGroupAttribute() throws Exception
	{
		String group = "cn=Nested,ou=groups,dc=example,dc=com";
		directory.add("dn: uid=olga,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: olga", "cn: olga", "sn: olga");
		directory.add("dn: " + group, "objectClass: groupOfNames", "cn: Nested", "member: uid=olga,ou=people,dc=example,dc=com");
		ConfigurationGroup repos = addLdapRepository("nestedtest");
		repos.setString("memberGroupAttribute", "seeAlso");
		assertEquals(List.of(), TestServer.apply(repos));
		definePINsafeUsers("nestedtest", group);

		List<String> errors = new LinkedList<String>();
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new UserSyncJob("nestedtest").execute(null, errors));
		assertEquals(List.of(), errors);
		PINsafeUser olga = user("olga");
		assertNotNull(olga);
		olga.close();
	}
}
