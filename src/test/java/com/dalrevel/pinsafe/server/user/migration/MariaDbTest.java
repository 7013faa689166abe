package com.dalrevel.pinsafe.server.user.migration;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.user.LocalAuth;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.TestServer;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.database.InternalDatabase;
import com.dalrevel.pinsafe.server.user.database.MySQL5Database;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.utility.PinsafeCodec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MariaDB path ("MySQL 5" database entry, MariaDB driver): user sync and login against it, and
 * migration from the internal database into it. Skipped unless a MariaDB is reachable at
 * MARIADB_TEST_URL (default jdbc:mariadb://127.0.0.1:3306/pinsafe_test) as MARIADB_TEST_USER /
 * MARIADB_TEST_PASSWORD (default pinsafe / pinsafe); that database is dropped and created afresh.
 */
class MariaDbTest
{
	private static final String URL = setting("MARIADB_TEST_URL", "jdbc:mariadb://127.0.0.1:3306/pinsafe_test");

	private static final String USER = setting("MARIADB_TEST_USER", "pinsafe");

	private static final String PASSWORD = setting("MARIADB_TEST_PASSWORD", "pinsafe");

	private static String setting(String name, String defaultValue)
	{
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	@BeforeAll
	static void freshDatabase() throws Exception
	{
		String name = URL.substring(URL.lastIndexOf('/') + 1).split("\\?")[0];
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement())
		{
			s.execute("DROP DATABASE " + name);
			s.execute("CREATE DATABASE " + name);
		}
		catch (SQLException x)
		{
			Assumptions.abort("no MariaDB at " + URL + ": " + x.getMessage());
		}
		TestServer.start();
	}

	/** Points the "MySQL 5" entry at the test database, then makes it or Internal active. */
	private static void useDatabase(String id)
	{
		ConfigurationGroup general = ConfigurationStore.getSection("database").getGroup("general");
		ConfigurationList classes = general.getList("classes");
		for (int idx = 0; idx < classes.length(); idx++)
			if ("MySQL 5".equals(classes.getString(idx, "id")))
			{
				classes.setString(idx, "driver", "org.mariadb.jdbc.Driver");
				classes.setString(idx, "url", URL);
				classes.setString(idx, "username", USER);
				classes.setEncrypted(idx, "password", PASSWORD);
			}
		general.getChoice("database").setValue(id);
		assertEquals(List.of(), TestServer.apply(general));
	}

	/** Migrates the internal database into the "MySQL 5" entry, replacing what it held, and makes that entry active. */
	private static void migrateToMariaDb()
	{
		ConfigurationGroup migration = ConfigurationStore.getSection("migration").getGroup("database");
		migration.getChoice("target").setValue("MySQL 5");
		migration.setBoolean("append", false);
		migration.setString("confirmation", "MIGRATE");
		assertEquals(List.of(LanguageStore.getPhrase("LOG_DATA_MIGRATION_SUCCEEDED")), TestServer.apply(migration));
		useDatabase("MySQL 5");
	}

	@Test
	void xmlUserIsSyncedIntoMariaDbAndLogsIn() throws Exception
	{
		useDatabase("MySQL 5");
		try
		{
			assertTrue(DatabaseManager.getDatabase() instanceof MySQL5Database);
			TestServer.syncXmlUsers("mariasync", "<user><username>frank</username><pin>1470</pin>"
					+ "<groups><group>PINsafeUsers</group></groups></user>");

			String securityString;
			PINsafeUser user = ModeManager.getMode().getUser("frank");
			assertNotNull(user, "frank synced");
			try
			{
				assertEquals("1470", user.getCredentials().b());
				user.setTransportStrings(new String[] { "5678901234" });
				securityString = user.peekTransportString(user.getTransportIndex());
			}
			finally
			{
				user.close();
			}
			LocalAuth auth = LocalAuth.authForUser("frank");
			assertTrue(auth.login("127.0.0.1", false, "", PinsafeCodec.encode("1470", securityString), false, null),
					auth.getError());
		}
		finally
		{
			useDatabase("Internal");
		}
	}

	@Test
	void entriesOfTheSameClassKeepTheirOwnConnection() throws Exception
	{
		ConfigurationGroup general = ConfigurationStore.getSection("database").getGroup("general");
		ConfigurationList classes = general.getList("classes");
		int spare = classes.length();
		classes.setString(spare, "id", "MySQL 5 spare");
		classes.setString(spare, "class", MySQL5Database.class.getName());
		classes.setString(spare, "driver", "org.mariadb.jdbc.Driver");
		classes.setString(spare, "url", "jdbc:mariadb://127.0.0.1:1/pinsafe_test");
		classes.setString(spare, "username", USER);
		classes.setEncrypted(spare, "password", PASSWORD);
		try
		{
			useDatabase("MySQL 5");
			assertEquals("MySQL 5", DatabaseManager.getDatabaseName());

			// nothing listens on the spare entry's port, so selecting it keeps "MySQL 5"
			general.getChoice("database").setValue("MySQL 5 spare");
			assertEquals(List.of(LanguageStore.getPhrase("LOG_DATABASE_SELECT_ERROR", "MySQL 5 spare")), TestServer.apply(general));
			assertEquals("MySQL 5", DatabaseManager.getDatabaseName());
			assertEquals("MySQL 5", general.getChoice("database").getValue());
		}
		finally
		{
			classes.deleteElement(spare);
			useDatabase("Internal");
		}
	}

	@Test
	void migrationCopiesUsersFromTheInternalDatabase() throws Exception
	{
		assertTrue(DatabaseManager.getDatabase() instanceof InternalDatabase);
		int serverId = DatabaseManager.getDatabase().createServer("migratetest", true);
		PINsafeUser erin = ModeManager.getMode().addUser("erin", "erin", serverId, "erin");
		erin.setCredentials("", "8642");
		erin.close();
		useDatabase("Internal");

		try
		{
			migrateToMariaDb();
			PINsafeUser copy = ModeManager.getMode().getUser("erin");
			assertNotNull(copy, "erin copied");
			try
			{
				assertEquals("migratetest", copy.getServerName());
				assertEquals("8642", copy.getCredentials().b());
			}
			finally
			{
				copy.close();
			}
		}
		finally
		{
			useDatabase("Internal");
		}
	}

	@Test
	void migratedUserKeepsItsLockCount() throws Exception
	{
		int serverId = DatabaseManager.getDatabase().createServer("migratetest", true);
		PINsafeUser gina = ModeManager.getMode().addUser("gina", "gina", serverId, "gina");
		gina.incLockCount();
		gina.incLockCount();
		gina.close();
		useDatabase("Internal");

		try
		{
			migrateToMariaDb();
			PINsafeUser copy = ModeManager.getMode().getUser("gina");
			try
			{
				assertEquals(2, copy.getLockCount());
			}
			finally
			{
				copy.close();
			}
		}
		finally
		{
			useDatabase("Internal");
		}
	}
}
