package com.dalrevel.pinsafe.utility;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.user.repository.XmlRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GenerateXmlRepository's repository.10k, written in its working folder, loads as the users file
 * of an XML repository. The Swivel home is a temporary folder (through user.home, so SWIVEL_HOME
 * must not be set).
 */
class GenerateXmlRepositoryTest {

	@TempDir
	static Path home;

	@Test
	void generatedFileLoadsThroughXmlRepository() throws Exception {
		File work = Files.createDirectories(home.resolve("work")).toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), GenerateXmlRepository.class.getName())
				.directory(work).inheritIO().start();
		assertEquals(0, p.waitFor());

		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		File data = new File(PathStore.getPath(PathStore.Paths.RepositoryPath));
		assertTrue(data.getPath().startsWith(home.toString()), "SWIVEL_HOME must be unset");
		Files.createDirectories(home.resolve(".swivel").resolve("conf"));
		Files.createDirectories(data.toPath());
		Files.copy(new File(work, "repository.10k").toPath(), new File(data, "users10k.xml").toPath());
		assertTrue(ConfigurationStore.load(null));

		ConfigurationGroup group = ConfigurationStore.getSection("repository").registerGroup("xml10k");
		group.registerString("filename", "users10k");
		XmlRepository repository = new XmlRepository();
		repository.configure(group);

		assertEquals(10001, repository.getUserCount());
		assertEquals(Collections.singleton("admin"), repository.getGroupMembers("PINsafeAdministrators"));
	}
}
