package com.dalrevel.pinsafe.server.user;

import com.dalrevel.pinsafe.server.config.Config;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.ConfigurationWrapper;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.license.LicenseStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogManager;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.policy.PolicyChecker;
import com.dalrevel.pinsafe.server.transport.PinsafeTransportManager;
import com.dalrevel.pinsafe.server.user.database.ConnectionPoolManager;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.database.InternalDatabase;
import com.dalrevel.pinsafe.server.user.migration.MigrationManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.utility.SecurityString;
import com.dalrevel.pinsafe.server.utility.Utility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the storage side of the server once per JVM (surefire gives each test class its own), in
 * Startup's order: paths, logging, language, configuration, database, pool, repositories,
 * migration, policies, transports, mode; then selects the internal database and the synchronized
 * mode as an administrator would. The Swivel home is a fresh temporary folder (through user.home,
 * so SWIVEL_HOME must not be set), which also holds the copy of the web content the server runs
 * from.
 */
public final class TestServer
{
	private static Path home;

	private TestServer()
	{
	}

	public static synchronized Path start() throws Exception
	{
		if (home != null)
			return home;
		home = Files.createTempDirectory("swivel-users");
		System.setProperty("user.home", home.toString());
		// a copy of the web content, as the server writes into WEB-INF (LanguageStore keeps its files)
		Path webapp = home.resolve("webapp");
		Path source = Paths.get("src/main/webapp").toAbsolutePath();
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, webapp.resolve(source.relativize(file).toString()));
		}
		PathStore.getInstance().loadPaths(webapp.toString());
		Files.createDirectories(Paths.get(PathStore.getPath(PathStore.Paths.ConfigurationPath)));
		Files.createDirectories(Paths.get(PathStore.getPath(PathStore.Paths.DataPath)));
		PINsafeLogManager logManager = PINsafeLogManager.getInstance();
		logManager.createDebugAppenders();
		LanguageStore.getInstance().loadDefaultLanguageFile();
		if (!ConfigurationStore.load(null))
			throw new IllegalStateException("configuration did not load");
		Config.load(null);
		new Utility().registerConfiguration();
		logManager.initialize();
		List<String> errors = new LinkedList<String>();
		LicenseStore.getInstance().decodeLicense();
		DatabaseManager.getInstance().loadDatabases(errors);
		ConnectionPoolManager.getInstance().initialisePool(false, errors);
		RepositoryManager.getInstance().loadInitialRepositories();
		MigrationManager.getInstance().rebuild();
		SecurityString.registerConfiguration();
		PolicyChecker.registerConfiguration();
		MessageDispatcher.getInstance().registerConfiguration();
		PinsafeTransportManager.getInstance();
		ModeManager.getInstance().loadModes(null, errors);
		// a fresh configuration selects the read-only shipping database: pick the internal one as on the console
		ConfigurationGroup general = ConfigurationStore.getSection("database").getGroup("general");
		general.getChoice("database").setValue("Internal");
		errors.addAll(apply(general));
		if (!(DatabaseManager.getDatabase() instanceof InternalDatabase) || !errors.isEmpty())
			throw new IllegalStateException("internal database did not open: " + errors);
		// and the synchronized mode (the first option, Slave, has no repository)
		ConfigurationGroup mode = ConfigurationStore.getSection("mode").getGroup("general");
		mode.getChoice("mode").setValue("Synchronized");
		errors.addAll(apply(mode));
		if (!ModeManager.getMode().hasRepository() || !errors.isEmpty())
			throw new IllegalStateException("synchronized mode did not start: " + errors);
		return home;
	}

	/**
	 * Adds a repository row to repository/servers and applies it as the configuration editor
	 * does; returns the repository's own group.
	 */
	public static ConfigurationGroup addRepository(String name, String type)
	{
		ConfigurationGroup servers = ConfigurationStore.getSection("repository").getGroup("servers");
		ConfigurationList list = servers.getList("servers");
		int idx = list.length();
		list.setString(idx, "name", name);
		list.getChoice(idx, "type").setValue(type);
		apply(servers);
		return ConfigurationStore.getSection("repository").getGroup(name);
	}

	/**
	 * Lets the group's listeners reload it, between its wrapper's setup and teardown, as the
	 * configuration editor does after a save.
	 */
	public static List<String> apply(ConfigurationGroup group)
	{
		List<String> errors = new LinkedList<String>();
		ConfigurationWrapper wrapper = group.getListenerWrapper();
		if (wrapper != null)
			wrapper.setup(group, errors);
		for (ConfigurationListener listener : group.getListeners())
			listener.reloadConfiguration(group, errors, new ArrayList<String>());
		if (wrapper != null)
			wrapper.teardown(group, errors);
		return errors;
	}

	/**
	 * Writes the user elements as the XML repository file &lt;name&gt;.xml, adds that repository and
	 * runs its user sync, as the console does; fails the test on any error.
	 */
	public static void syncXmlUsers(String name, String users) throws java.io.IOException
	{
		Files.write(Paths.get(PathStore.getPath(PathStore.Paths.RepositoryPath), name + ".xml"),
				("<users xmlns=\"http://dalrevel.com/xmlrepository\">" + users + "</users>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		ConfigurationGroup repos = addRepository(name, "XML");
		repos.setString("filename", name);
		org.junit.jupiter.api.Assertions.assertEquals(List.of(), apply(repos));
		List<String> errors = new LinkedList<String>();
		new com.dalrevel.pinsafe.server.user.mode.UserSyncJob(name).execute(null, errors);
		org.junit.jupiter.api.Assertions.assertEquals(List.of(), errors);
	}
}
