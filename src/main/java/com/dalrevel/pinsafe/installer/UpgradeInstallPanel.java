/*
 * A wizard step that installs or upgrades a web application context on disk and logs each file
 * action to a text area, with four read-only ticks for the main steps. prepare must run before
 * activate: it resets the ticks, creates the log buffer and disables navigation. activate runs the
 * steps in order, each only if the one before it succeeded. On an upgrade it saves and then
 * removes the existing context. It always clears and recreates the new context and unpacks the WAR
 * into it. On an upgrade it then copies the saved data and configuration back in, and Next is
 * enabled only when everything succeeds.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UpgradeInstallPanel extends AbstractInstallerPanel {
	private JLabel copyExistingLabel;
	private JCheckBox copyExistingTick;
	private JLabel copyPreviousLabel;
	private JCheckBox copyPreviousTick;
	private JLabel createNewLabel;
	private JCheckBox createNewTick;
	private DirectoriesPanel directories;
	/**
	 * Must be a jar: URL, because extractFiles casts its connection to JarURLConnection; the WAR
	 * is read from it.
	 */
	private URL jarUrl;
	private JTextArea narrative;
	/**
	 * Holds the accumulated log text; it is null until prepare creates it, so progress calls need
	 * prepare to have run first.
	 */
	private StringBuffer progress;
	private JLabel removeExistingLabel;
	private JCheckBox removeExistingTick;
	/**
	 * Serves both as the name of the WAR entry at the root of the installer jar and as the name of
	 * the temporary file written into the webapps folder.
	 */
	private String warFile;
	/**
	 * The WEB-INF folders where an earlier release kept its data.
	 */
	private static final String[] PREVIOUS_DATA = { "data", "db", "logs",
			"reports", "active-mq", "active-mq-sync", "certs" };

	public UpgradeInstallPanel(DirectoriesPanel dirs, NavigationControl nav,
			URL jarUrl, String warFile) {
		super(nav);
		directories = dirs;
		this.jarUrl = jarUrl;
		this.warFile = warFile;
		initComponents();
	}

	@Override
	public void activate() {
		// Every step below is guarded by ok, so the first failure skips all later steps and leaves
		// Next disabled.
		boolean ok = true;
		// When isInstall is false this is an upgrade, and the existing context is copied to the
		// save location before it is deleted, so it is never removed unless the copy succeeded.
		if (!directories.isInstall()) {
			// Save a copy of the existing context, then remove it
			File existing = new File(directories.getWebappsLocation(),
					directories.getExistingContext());
			ok = copy(existing, new File(directories.getSaveLocation(),
					directories.getExistingContext()));
			copyExistingTick.setSelected(ok);
			if (ok) {
				ok = delete(existing);
				removeExistingTick.setSelected(ok);
			}
		}
		// Clears anything left at the new context path by an earlier attempt; delete returns true
		// when nothing is there.
		if (ok) {
			// Remove any previous context directory in the deployment folder
			ok = delete(new File(directories.getWebappsLocation(), directories
					.getNewContext()));
		}
		if (ok) {
			// Create the context directory in the deployment folder
			File context = new File(directories.getWebappsLocation(),
					directories.getNewContext());
			// mkdir creates no parents, so the webapps folder must already exist.
			if (!context.exists()) {
				ok = context.mkdir();
			}
			// The WAR name serves as a regex that must match a whole entry name, so its dots are
			// escaped: "app.war" becomes app\.war, which matches only the root entry "app.war",
			// written to webapps/app.war.
			if (ok) {
				// Extract the WAR file into the webapps folder
				ok = extractFiles(jarUrl, warFile.replace(".", "\\."),
						directories.getWebappsLocation());
				if (ok) {
					try {
						// Opens the extracted WAR as a jar with a jar:file:...!/ URL; ".*" selects
						// every entry. The WAR is then deleted, and the tick shows extraction and
						// deletion together.
						URL war = new URL("jar:"
								+ new File(directories.getWebappsLocation(),
										warFile).toURI() + "!/");
						// Copy the PINsafe files
						ok = extractFiles(war, ".*", context.getAbsolutePath());
						// Now delete the WAR file
						ok &= new File(directories.getWebappsLocation(), warFile)
								.delete();
						createNewTick.setSelected(ok);
					} catch (MalformedURLException x) {
						ok = false;
						progress(x.getLocalizedMessage());
					}
				}
			} else {
				// Report the problem
				progress("Can't create directory " + context.getName());
			}
		}
		// Copies from the saved copy made in the first step, because the original context has been
		// deleted by now.
		if (ok && !directories.isInstall()) {
			// Bring the saved configuration and data into the new context
			ok = copyPrevious(new File(new File(directories.getSaveLocation(),
					directories.getExistingContext()), "WEB-INF"), new File(
					new File(directories.getWebappsLocation(), directories
							.getNewContext()), "WEB-INF"));
			copyPreviousTick.setSelected(ok);
		}
		// Previous is always re-enabled so the user can go back after a failure; Next only on full
		// success.
		navigation.enableButtons(true, "Previous", ok, "Next");
	}

	/**
	 * Adds a display-only box, disabled and unfocusable, so only activate can tick it.
	 */
	private JCheckBox addCheckBox(JPanel p, int x, int y) {
		JCheckBox cb = new JCheckBox();
		cb.setEnabled(false);
		cb.setSelected(false);
		cb.setFocusable(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		p.add(cb, gbc);
		return cb;
	}

	private JLabel addLabel(JPanel p, int x, int y, String text) {
		JLabel label = new JLabel(text);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = INSETS;
		gbc.gridx = x;
		gbc.gridy = y;
		p.add(label, gbc);
		return label;
	}

	/**
	 * Copies a file or folder tree, logging each file.
	 */
	private boolean copy(File from, File to) {
		// Copies a directory depth-first and stops at the first failed child; a directory that
		// cannot be listed (names null) counts as empty.
		if (from.isDirectory()) {
			// An existing target folder is reused; otherwise it is created along with any missing
			// parents.
			boolean ok = to.isDirectory() || to.mkdirs();
			String[] names = from.list();
			for (int i = 0; ok && names != null && i < names.length; i++) {
				ok = copy(new File(from, names[i]), new File(to, names[i]));
			}
			return ok;
		}
		boolean ok = true;
		try {
			// REPLACE_EXISTING lets a rerun overwrite files from an earlier attempt.
			java.nio.file.Files.copy(from.toPath(), to.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException x) {
			ok = false;
		}
		progress(ok, "copy " + from.getAbsolutePath());
		return ok;
	}

	/**
	 * The data folders of the previous WEB-INF are copied whole; of its configuration only the
	 * files that the new release does not ship, so the new templates and defaults are kept.
	 */
	private boolean copyPrevious(File previous, File current) {
		// Uses &= so every data folder and conf file is tried even after a failure, while the
		// result still reports that failure.
		boolean ok = true;
		for (String data : PREVIOUS_DATA) {
			File folder = new File(previous, data);
			if (folder.isDirectory()) {
				ok &= copy(folder, new File(current, data));
			}
		}
		// A missing conf folder lists as null and the loop is skipped.
		String[] conf = new File(previous, "conf").list();
		for (int i = 0; conf != null && i < conf.length; i++) {
			File target = new File(new File(current, "conf"), conf[i]);
			// For example, if the previous conf holds a.xml and b.xml and the new release ships
			// a.xml, only b.xml is copied.
			if (!target.exists()) {
				ok &= copy(new File(new File(previous, "conf"), conf[i]), target);
			}
		}
		return ok;
	}

	/**
	 * Deletes depth-first and keeps going after a failure, returning false if anything could not
	 * be removed; a path that does not exist returns true.
	 */
	private boolean delete(File folder) {
		boolean ok = true;
		if (folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						ok &= delete(file);
					} else {
						boolean deleted = file.delete();
						ok &= deleted;
						progress(deleted, "delete " + file.getAbsolutePath());
					}
				}
			}
			// The folder is removed last because it must be empty first; its own result is folded
			// into ok.
			ok &= folder.delete();
			progress(ok, "delete " + folder.getAbsolutePath());
		}
		return ok;
	}

	/**
	 * Writes each entry whose full name matches selector under root. It returns false after
	 * logging on an IOException or when a directory cannot be created.
	 */
	private boolean extractFiles(URL source, String selector, String root) {
		InputStream input = null;
		JarFile jar = null;
		FileOutputStream output = null;
		final Pattern pattern = Pattern.compile(selector);
		try {
			jar = ((JarURLConnection) source.openConnection()).getJarFile();
			Enumeration<JarEntry> zipFileEntries = jar.entries();

			// Process each entry
			while (zipFileEntries.hasMoreElements()) {
				// get the entry
				JarEntry entry = zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				if (!pattern.matcher(currentEntry).matches()) {
					continue;
				}

				if (!entry.isDirectory()) {
					// extract the data
					// Create the parent directories in case they don't exist
					int slashPos;
					// Parent folders are created here because file entries can appear without a
					// directory entry before them.
					if ((slashPos = currentEntry.lastIndexOf("/")) > -1) {
						File parent = new File(root, currentEntry.substring(0,
								slashPos));
						if (!parent.exists() && !parent.mkdirs()) {
							progress("Can't create directory "
									+ currentEntry);
							return false;
						}
					}
					// Opening a FileOutputStream overwrites any existing file with the same name.
					output = new FileOutputStream(
							new File(root, currentEntry));
					input = jar.getInputStream(entry);

					// Copy the data
					byte[] buffer = new byte[512];
					int len = 0;
					// Copies in 512-byte blocks until read returns -1 at the end of the entry.
					while ((len = input.read(buffer)) >= 0) {
						output.write(buffer, 0, len);
					}
					// close both input and output streams
					input.close();
					output.close();
				} else {
					// Create the directory
					if (!(new File(root, currentEntry).mkdirs())) {
						progress("Can't create directory "
								+ currentEntry);
						return false;
					}
				}
			}
			jar.close();
			return true;
		} catch (IOException x) {
			progress(x.getLocalizedMessage());
			return false;
		} finally {
			// Close all open connections
			if (input != null) {
				// Streams left open by an exception or an early return are closed here; close
				// errors are ignored so they do not mask the result already returned.
				try {
					input.close();
				} catch (IOException x) {
				}
			}
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException x) {

				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException x) {
				}
			}
		}

	}

	/**
	 * Builds a title row, then a grid in which empty panels in columns 0 and 3 take the spare
	 * width (weightx 1) to centre the label and tick columns, then the log area filling the rest.
	 */
	private void initComponents() {

		JPanel nPanel = new JPanel(new GridBagLayout());
		JLabel heading = titleLabel("Install/Upgrade");

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = INSETS;
		nPanel.add(heading, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.RELATIVE;
		add(nPanel, gbc);

		JPanel cPanel = new JPanel(new GridBagLayout());
		JPanel pleft = new JPanel();
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Spans the four step rows so the spacer sits beside all of them.
		gbc.gridheight = 4;
		gbc.weightx = 1.0;
		cPanel.add(pleft, gbc);

		copyExistingLabel = addLabel(cPanel, 1, 0,
				"Copy the existing PINsafe context to the Save Location");
		copyExistingTick = addCheckBox(cPanel, 2, 0);

		JPanel pright = new JPanel();
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 4;
		gbc.weightx = 1.0;
		cPanel.add(pright, gbc);

		removeExistingLabel = addLabel(cPanel, 1, 1,
				"Remove the existing PINsafe context");
		removeExistingTick = addCheckBox(cPanel, 2, 1);

		createNewLabel = addLabel(cPanel, 1, 2,
				"Create the new PINsafe install context");
		createNewTick = addCheckBox(cPanel, 2, 2);

		copyPreviousLabel = addLabel(cPanel, 1, 3,
				"Copy the previous configuration and data to the new context");
		copyPreviousTick = addCheckBox(cPanel, 2, 3);

		narrative = new JTextArea();
		JScrollPane narrativeScrollPane = new JScrollPane();
		narrativeScrollPane.setViewportView(narrative);
		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = INSETS;
		cPanel.add(narrativeScrollPane, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(cPanel, gbc);
	}

	/**
	 * Steps that apply only to an upgrade are shown disabled on a fresh install. Both buttons stay
	 * disabled until activate finishes.
	 */
	@Override
	public void prepare() {
		createNewLabel.setEnabled(true);
		createNewTick.setSelected(false);

		boolean upgrade = !directories.isInstall();
		copyExistingLabel.setEnabled(upgrade);
		copyExistingTick.setSelected(false);
		removeExistingLabel.setEnabled(upgrade);
		removeExistingTick.setSelected(false);
		copyPreviousLabel.setEnabled(upgrade);
		copyPreviousTick.setSelected(false);

		// Starts a new buffer on each visit so the log does not carry over from a previous run.
		progress = new StringBuffer();
		narrative.setText("");
		navigation.enableButtons(false, "Previous", false, "Next");
	}

	/**
	 * For example, progress(false, "copy /x") appends "copy /x ... failed".
	 */
	private void progress(boolean ok, String msg) {
		progress(msg + " ... " + (ok ? "done" : "failed"));
	}

	/**
	 * The whole buffer is set each time so the area always shows the full log.
	 */
	private void progress(String msg) {
		progress.append(msg + "\n");
		narrative.setText(progress.toString());
	}

}
