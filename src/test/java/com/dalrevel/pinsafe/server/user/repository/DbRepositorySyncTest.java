package com.dalrevel.pinsafe.server.user.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Database repository (JDBC, here an in-memory Derby database with a users table and a member
 * table): the user sync job imports the members of the mapped group.
 */
class DbRepositorySyncTest
{
	private static final String URL = "jdbc:derby:memory:dbrepository;create=true";

	@BeforeAll
	static void createTables() throws Exception
	{
		TestServer.start();
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement())
		{
			s.execute("CREATE TABLE \"people\" (\"login\" VARCHAR(32), \"mail\" VARCHAR(64))");
			s.execute("CREATE TABLE \"groups\" (\"login\" VARCHAR(32), \"grp\" VARCHAR(32))");
			s.execute("INSERT INTO \"people\" VALUES ('olga', 'olga@example.com'), ('paul', 'paul@example.com')");
			s.execute("INSERT INTO \"groups\" VALUES ('olga', 'staff'), ('paul', 'visitors')");
		}
	}

	@Test
	void membersOfTheMappedGroupAreSynced()
	{
		ConfigurationGroup repos = TestServer.addRepository("dbtest", "Database");
		repos.setString("jdbc", "org.apache.derby.jdbc.EmbeddedDriver");
		repos.setString("databaseurl", URL);
		repos.setString("administrator", "app");
		repos.setEncrypted("password", "app");
		repos.setString("usertable", "people");
		repos.setString("userid", "login");
		repos.setString("userattribute", "login");
		repos.setString("membertable", "groups");
		repos.setString("memberuser", "login");
		repos.setString("membergroup", "grp");
		assertEquals(List.of(), TestServer.apply(repos));
		ConfigurationList groups = ConfigurationStore.getSection("repository").getGroup("groups").getList("groups");
		for (int idx = 0; idx < groups.length(); idx++)
			if ("PINsafeUsers".equals(groups.getString(idx, "name")))
				groups.setMapString(idx, "definition", "dbtest", "staff");

		List<String> errors = new LinkedList<String>();
		new UserSyncJob("dbtest").execute(null, errors);
		assertEquals(List.of(), errors);
		PINsafeUser olga = ModeManager.getMode().getUser("olga");
		assertNotNull(olga);
		try
		{
			assertEquals("dbtest", olga.getServerName());
		}
		finally
		{
			olga.close();
		}
		assertNull(ModeManager.getMode().getUser("paul"));
	}
}
