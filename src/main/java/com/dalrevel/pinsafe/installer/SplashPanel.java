/*
 * First wizard page: one large bold label with the product name, the install/upgrade action and
 * the given version. It keeps the base prepare, so Previous is disabled and Next is enabled.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;

public class SplashPanel extends AbstractInstallerPanel {

	public SplashPanel(NavigationControl navigation, String version) {
		super(navigation);
		initComponents(version);
	}

	private void initComponents(String version) {
		JLabel label = new JLabel(InstallerLocalisation._PINSAFE + " " + InstallerLocalisation.INSTALL_UPGRADE + " " + version);
		label.setFont(new Font(FONT, Font.BOLD, 24));
		add(label, new GridBagConstraints());
	}

}
