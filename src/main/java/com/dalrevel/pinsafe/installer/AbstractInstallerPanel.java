/*
 * Base for the installer's wizard pages. Each page is a 600x400 grid-bag panel that keeps the
 * frame's NavigationControl. When prepared, a page disables Previous and enables Next unless it
 * overrides prepare.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractInstallerPanel extends JPanel implements Navigable {
	
	public static final String FONT = "Tahoma";
	/**
	 * Padding that subclasses apply to their grid-bag cells.
	 */
	protected static final Insets INSETS = new Insets(10, 10, 10, 10);
	
	protected NavigationControl navigation;
	
	public AbstractInstallerPanel(NavigationControl navigation) {
		super(new GridBagLayout());
		this.navigation = navigation;
		initComponents();
	}

	/**
	 * No-op lifecycle hooks so pages override only what they need.
	 */
	public void activate() {}
	
	public void deactivate() {}
	
	private void initComponents() {
		setPreferredSize(new Dimension(600, 400));
	}

	/**
	 * Forward exits the program only on a page that overrides this to return true.
	 */
	public boolean isFinalStage() {
		return false;
	}
	
	public void prepare() {
		navigation.enableButtons(false, InstallerLocalisation.PREVIOUS, true, InstallerLocalisation.NEXT);
	}
	
	protected JLabel titleLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(new Font(FONT, Font.BOLD, 18));
		return label;
	}
}
