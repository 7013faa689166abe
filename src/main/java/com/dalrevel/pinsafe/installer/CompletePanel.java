/*
 * Last wizard page. It shows a large message, reports itself as the final stage, disables Previous
 * and labels the enabled forward button Done.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;

public class CompletePanel extends AbstractInstallerPanel {

	public CompletePanel(NavigationControl navigation) {
		super(navigation);
		JLabel label = new JLabel("Hurrah!");
		label.setFont(new Font(FONT, Font.BOLD, 24));
		add(label, new GridBagConstraints());
	}
	
	@Override
	public boolean isFinalStage() {
		return true;
	}
	
	@Override
	public void prepare() {
		navigation.enableButtons(false, InstallerLocalisation.PREVIOUS, true, InstallerLocalisation.DONE);
	}

}
