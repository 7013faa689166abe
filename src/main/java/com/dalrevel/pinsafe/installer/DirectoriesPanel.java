/*
 * Collects the Tomcat webapps folder and the new context name, and in upgrade mode an existing
 * context and a folder for its backup. Each field's key-release listener or folder chooser copies
 * the text into a String and a matching File, then calls prepare to decide whether Go may be
 * enabled. The webapps folder defaults to CATALINA_HOME plus "webapps" when that environment
 * variable is set. Whoever holds this panel reads the results through the getters and isInstall.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DirectoriesPanel extends AbstractInstallerPanel {
	
	/**
	 * The String fields mirror the field text. The File fields are rebuilt from them, and prepare
	 * tests those Files on disk.
	 */
	private String existingContext = "";
	private JTextField existingContextField;
	private File existingContextFile;
	private JLabel existingContextLabel;
	private JRadioButton installButton;
	private String newContext = "pinsafe";
	private JTextField newContextField;
	private File newContextFile;
	private String saveLocation = "";
	private JButton saveLocationButton;
	private JTextField saveLocationField;
	private File saveLocationFile;
	private JLabel saveLocationLabel;
	private JRadioButton upgradeButton;
	/**
	 * This initialiser runs after the superclass constructor. The constructor below then either
	 * appends the webapps folder or turns null into an empty string.
	 */
	private String webappsLocation = System.getenv("CATALINA_HOME");
	private JButton webappsLocationButton;
	private JTextField webappsLocationField;
	private File webappsLocationFile;
	
	public DirectoriesPanel(NavigationControl navigation) {
		super(navigation);
		if (webappsLocation == null) {
			webappsLocation = "";
		} else {
			// For example, a CATALINA_HOME of /opt/tomcat gives /opt/tomcat/webapps on Unix.
			webappsLocation += File.separatorChar + "webapps";
		}
		webappsLocationFile = new File(webappsLocation);
		existingContextFile = new File(webappsLocationFile, existingContext);
		newContextFile = new File(webappsLocationFile, newContext);
		saveLocationFile = new File(saveLocation);
		// initComponents must run before enableUpgradeFields, which touches widgets it creates.
		// The upgrade widgets start disabled because Install is selected first.
		initComponents();
		enableUpgradeFields(false);
	}

	/**
	 * Adds a Choose button that ends its grid-bag row.
	 */
	private JButton addChooseButton(JPanel panel, boolean enabled) {
		JButton button = new JButton(InstallerLocalisation.CHOOSE);
		button.setEnabled(enabled);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = INSETS;
		panel.add(button, gridBagConstraints);
		return button;
	}

	/**
	 * Lets the user pick a folder for field, then runs the field's own update.
	 */
	private void chooseFolder(JTextField field) {
		// The chooser opens at the field's current text. Any field other than the webapps field is
		// treated as the save-location field, because those are the only two fields with Choose
		// buttons.
		JFileChooser chooser = new JFileChooser(field.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Setting text in code fires no key event, so the matching update method is called
			// explicitly below.
			field.setText(chooser.getSelectedFile().getAbsolutePath());
			if (field == webappsLocationField) {
				tomcatWebappsUpdated();
			} else {
				saveLocationUpdated();
			}
		}
	}

	private JLabel addEastLabel(JPanel panel, String text) {
		JLabel label = new JLabel(text);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = INSETS;
		panel.add(label, gridBagConstraints);
		return label;
	}
	
	/**
	 * Path fields stretch horizontally with weight 1. isRowEnd makes the field the last cell of
	 * its row, for rows with no Choose button after it.
	 */
	private JTextField addPathField(JPanel panel, JTextField field, boolean enabled, boolean isRowEnd) {
		field.setEnabled(enabled);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		if (isRowEnd) {
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		}
		gridBagConstraints.insets = INSETS;
		gridBagConstraints.weightx = 1.0;
		panel.add(field, gridBagConstraints);
		return field;
	}
	
	/**
	 * Toggles only the upgrade-mode widgets. Their contents and the stored values are kept, and
	 * prepare ignores them in install mode.
	 */
	private void enableUpgradeFields(boolean enabled) {
		existingContextLabel.setEnabled(enabled);
		existingContextField.setEnabled(enabled);
		saveLocationLabel.setEnabled(enabled);
		saveLocationField.setEnabled(enabled);
		saveLocationButton.setEnabled(enabled);
	}
	
	/**
	 * The existing context resolves under the current webapps folder. For example, "pinsafe" under
	 * /opt/tomcat/webapps gives /opt/tomcat/webapps/pinsafe.
	 */
	private void existingContextUpdated() {
		existingContext = existingContextField.getText();
		existingContextFile = new File(webappsLocationFile, existingContext);
		prepare();
	}

	public String getExistingContext() {
		return existingContext;
	}

	public String getNewContext() {
		return newContext;
	}

	public String getSaveLocation() {
		return saveLocation;
	}

	public String getWebappsLocation() {
		return webappsLocation;
	}

	/**
	 * Builds a title row, then a centre panel with the Install/Upgrade radio pair and one row per
	 * setting: a label, a field and, for folders, a Choose button. Every editable field updates on
	 * key release, so validity follows each keystroke.
	 */
	private void initComponents() {
		JPanel topPanel = new JPanel(new GridBagLayout());
		JLabel configLabel = titleLabel(InstallerLocalisation.CONFIGURE_DIRECTORIES);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = INSETS;
		topPanel.add(configLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
		add(topPanel, gridBagConstraints);

		JPanel centrePanel = new JPanel(new GridBagLayout());
		JPanel modePanel = new JPanel(new GridLayout(1,2));
		installButton = new JRadioButton(InstallerLocalisation.INSTALL);
		installButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				installButtonPressed(event);
			}
		});
		upgradeButton = new JRadioButton(InstallerLocalisation.UPGRADE);
		upgradeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				upgradeButtonPressed(event);
			}
		});
		// Install starts selected, and the ButtonGroup keeps exactly one mode selected.
		installButton.setSelected(true);
		ButtonGroup group = new ButtonGroup();
		group.add(installButton);
		group.add(upgradeButton);
		modePanel.add(installButton);
		modePanel.add(upgradeButton);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = INSETS;
		centrePanel.add(modePanel, gridBagConstraints);
		addEastLabel(centrePanel, InstallerLocalisation.APACHE_TOMCAT_WEBAPPS);
		webappsLocationField = addPathField(centrePanel, new JTextField(webappsLocation), true, false);
		webappsLocationField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				tomcatWebappsUpdated();
			}
		});
		webappsLocationButton = addChooseButton(centrePanel, true);
		webappsLocationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				chooseFolder(webappsLocationField);
			}
		});
		addEastLabel(centrePanel, InstallerLocalisation.NEW_PINSAFE_CONTEXT);
		// Context fields use ContextNameField, so filtered characters never reach newContext or
		// existingContext.
		newContextField = addPathField(centrePanel, new ContextNameField(newContext), true, true);
		newContextField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				newContextUpdated();
			}
		});
		saveLocationLabel = addEastLabel(centrePanel, InstallerLocalisation.SAVE_LOCATION);
		// The save-location widgets start disabled; only Upgrade enables them.
		saveLocationField = addPathField(centrePanel, new JTextField(""), false, false);
		saveLocationField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				saveLocationUpdated();
			}
		});
		saveLocationButton = addChooseButton(centrePanel, false);
		saveLocationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				chooseFolder(saveLocationField);
			}
		});
		existingContextLabel = addEastLabel(centrePanel, InstallerLocalisation.EXISTING_PINSAFE_CONTEXT);
		existingContextField = addPathField(centrePanel, new ContextNameField(""), false, true);
		existingContextField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				existingContextUpdated();
			}
		});
		// A read-only, unfocusable text area with the panel background, so it reads as a wrapped
		// label filling the remaining space.
		JTextArea narrative = new JTextArea(InstallerLocalisation.DIRECTORY_NARRATIVE);
		narrative.setBackground(getBackground());
		narrative.setEditable(false);
		narrative.setFocusable(false);
		narrative.setLineWrap(true);
		narrative.setWrapStyleWord(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = INSETS;
		centrePanel.add(narrative, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		add(centrePanel, gridBagConstraints);
	}
	
	private void installButtonPressed(ActionEvent event) {
		enableUpgradeFields(false);
		prepare();
	}

	/**
	 * Reads the radio selection at call time rather than a stored copy.
	 */
	public boolean isInstall() {
		return installButton.isSelected();
	}

	private void newContextUpdated() {
		newContext = newContextField.getText();
		newContextFile = new File(webappsLocationFile, newContext);
		prepare();
	}
	
	/**
	 * Go is enabled only if the webapps folder exists and the new context name is non-empty. In
	 * upgrade mode, the save folder and the existing context folder must also exist, and the
	 * existing context must not be the same path as its backup inside the save folder. Unlike the
	 * base class, Previous stays enabled.
	 */
	public void prepare() {
		boolean isValid = webappsLocationFile.isDirectory() && newContext.length() > 0;
		if (upgradeButton.isSelected()) {
			isValid &= saveLocationFile.isDirectory() && existingContext.length() > 0 && existingContextFile.isDirectory();
			try {
				// Canonical paths resolve "." and "..". For example, a save folder of
				// /opt/tomcat/webapps makes the backup path /opt/tomcat/webapps/pinsafe, which
				// equals the existing context, so Go is disabled.
				isValid &= !existingContextFile.getCanonicalPath().equals((new File(saveLocationFile, existingContext)).getCanonicalPath());
			} catch (IOException e) {
				// An I/O failure while building canonical paths counts as invalid instead of
				// propagating.
				isValid = false;
			}
		}
		navigation.enableButtons(true, InstallerLocalisation.PREVIOUS, isValid, InstallerLocalisation.GO);
	}

	private void saveLocationUpdated() {
		saveLocation = saveLocationField.getText();
		saveLocationFile = new File(saveLocation);
		prepare();
	}

	/**
	 * Both context Files are built on the webapps folder, so they are rebuilt here; otherwise they
	 * would still point under the old folder.
	 */
	private void tomcatWebappsUpdated() {
		webappsLocation = webappsLocationField.getText();
		webappsLocationFile = new File(webappsLocation);
		existingContextFile = new File(webappsLocationFile, existingContext);
		newContextFile = new File(webappsLocationFile, newContext);
		prepare();
	}
	
	/**
	 * Enables the upgrade widgets, and prepare then applies the stricter upgrade checks.
	 */
	private void upgradeButtonPressed(ActionEvent event) {
		enableUpgradeFields(true);
		prepare();
	}

}
