package com.dalrevel.pinsafe.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install step run as the wizard runs it (prepare, then activate), with the Directories
 * choices given by a DirectoriesPanel whose getters return the folders of a temporary webapps
 * tree: a fresh install, then an upgrade of that install with a save location.
 */
class UpgradeInstallPanelTest {

	@TempDir
	Path dir;

	private boolean next;

	private final NavigationControl navigation = new NavigationControl() {
		public void enableButtons(boolean backwardEnabled, String backwardText, boolean forwardEnabled, String forwardText) {
			next = forwardEnabled;
		}
	};

	private DirectoriesPanel directories(final boolean install, final File webapps, final File save) {
		return new DirectoriesPanel(navigation) {
			public boolean isInstall() { return install; }
			public String getWebappsLocation() { return webapps.getPath(); }
			public String getNewContext() { return "pinsafe"; }
			public String getExistingContext() { return "pinsafe"; }
			public String getSaveLocation() { return save.getPath(); }
		};
	}

	private static byte[] zip(String... namesAndContents) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			z.putNextEntry(new ZipEntry(namesAndContents[i]));
			z.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		z.close();
		return bytes.toByteArray();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void installThenUpgradeKeepsPreviousDataAndConfiguration() throws Exception {
		byte[] war = zip("index.html", "new", "WEB-INF/web.xml", "<web-app/>", "WEB-INF/conf/settings.properties", "new=1");
		File jar = dir.resolve("installer.jar").toFile();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar));
		z.putNextEntry(new ZipEntry("pinsafe.war"));
		z.write(war);
		z.closeEntry();
		z.close();
		URL jarUrl = new URL("jar:" + jar.toURI() + "!/");
		File webapps = Files.createDirectories(dir.resolve("webapps")).toFile();
		File save = Files.createDirectories(dir.resolve("save")).toFile();
		File context = new File(webapps, "pinsafe");

		UpgradeInstallPanel panel = new UpgradeInstallPanel(directories(true, webapps, save), navigation, jarUrl, "pinsafe.war");
		panel.prepare();
		panel.activate();
		assertTrue(next);
		assertEquals("new", read(new File(context, "index.html")));
		assertFalse(new File(webapps, "pinsafe.war").exists());

		// What the running release left behind
		File webInf = new File(context, "WEB-INF");
		Files.createDirectories(new File(webInf, "data").toPath());
		Files.write(new File(webInf, "data/users.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(webInf, "conf/config.xml").toPath(), "<config/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(webInf, "conf/settings.properties").toPath(), "old=1".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(context, "stale.html").toPath(), "old".getBytes(StandardCharsets.UTF_8));

		panel = new UpgradeInstallPanel(directories(false, webapps, save), navigation, jarUrl, "pinsafe.war");
		panel.prepare();
		panel.activate();
		assertTrue(next);
		assertEquals("old", read(new File(save, "pinsafe/WEB-INF/data/users.dat")));
		assertEquals("old", read(new File(save, "pinsafe/stale.html")));
		assertFalse(new File(context, "stale.html").exists());
		assertEquals("new", read(new File(context, "index.html")));
		assertEquals("old", read(new File(webInf, "data/users.dat")));
		assertEquals("<config/>", read(new File(webInf, "conf/config.xml")));
		assertEquals("new=1", read(new File(webInf, "conf/settings.properties")));
	}
}
