package com.dalrevel.pinsafe.server.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The move of an old installation's data from the web application to the Swivel home, as the
 * server does at start. The Swivel home is a temporary folder (through user.home, so SWIVEL_HOME
 * must not be set).
 */
class DataLocationUpgraderTest {

	@TempDir
	static Path home;

	private static Path path(PathStore.Paths name) {
		return Paths.get(PathStore.getPath(name));
	}

	@Test
	void aFailedMigrationIsRetriedAtTheNextStart() throws Exception {
		System.setProperty("user.home", home.toString());
		PathStore.getInstance().loadPaths(Files.createDirectories(home.resolve("webapp")).toString());
		assertTrue(path(PathStore.Paths.SwivelHome).startsWith(home), "SWIVEL_HOME must be unset");
		Files.createDirectories(path(PathStore.Paths.WebContainerDataPath));
		Files.createDirectories(path(PathStore.Paths.WebContainerReportsPath));
		Files.createDirectories(path(PathStore.Paths.WebContainerConfigFile).getParent());
		Files.write(path(PathStore.Paths.WebContainerConfigFile), "<config/>".getBytes());

		// The old installation has no report schedule: the copy fails and nothing marks it done.
		DataLocationUpgrader.upgradeIfRequired();
		assertFalse(Files.exists(path(PathStore.Paths.ConfigFile)));

		Files.write(path(PathStore.Paths.WebContainerReportScheduleFile), "<schedule/>".getBytes());
		DataLocationUpgrader.upgradeIfRequired();
		assertTrue(Files.exists(path(PathStore.Paths.ConfigFile)));
		assertTrue(Files.exists(path(PathStore.Paths.ReportScheduleFile)));
		assertFalse(Files.exists(path(PathStore.Paths.WebContainerDataPath)));
		assertFalse(Files.exists(path(PathStore.Paths.WebContainerConfigFile)));
	}
}
