package com.dalrevel.pinsafe.server.user.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML user repository reading a users file from the Swivel home data folder. The Swivel home
 * is a temporary folder (through user.home, so SWIVEL_HOME must not be set).
 */
class XmlRepositoryTest {

	@TempDir
	static Path home;

	@Test
	void usersFileIsLoadedAndSearchedWithoutRegardToCase() throws Exception {
		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		File data = new File(PathStore.getPath(PathStore.Paths.RepositoryPath));
		assertTrue(data.getPath().startsWith(home.toString()), "SWIVEL_HOME must be unset");
		Files.createDirectories(home.resolve(".swivel").resolve("conf"));
		Files.createDirectories(data.toPath());
		Files.write(new File(data, "users.xml").toPath(), (
				"<users xmlns=\"http://dalrevel.com/xmlrepository\">\n"
				+ "  <user><username>Alice</username><last-name>Smith</last-name>"
				+ "<email>alice@localhost</email><groups><group>admins</group></groups></user>\n"
				+ "  <user><groups/><username>bob</username><disabled>true</disabled></user>\n"
				+ "  <user><username>Malik</username><groups/></user>\n"
				+ "</users>\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(ConfigurationStore.load(null));

		ConfigurationGroup group = ConfigurationStore.getSection("repository").registerGroup("xmlusers");
		group.registerString("filename", "users");
		XmlRepository repository = new XmlRepository();
		repository.configure(group);

		assertEquals(3, repository.getUserCount());
		assertEquals(Arrays.asList("Alice"), Arrays.asList(repository.searchUsersByUsername("aLI", true, null).toArray()));
		assertEquals(Arrays.asList("Alice", "Malik"), Arrays.asList(repository.searchUsersByUsername("LI", false, null).toArray()));
		assertTrue(repository.searchUsersByUsername("carol", false, null).isEmpty());
	}
}
