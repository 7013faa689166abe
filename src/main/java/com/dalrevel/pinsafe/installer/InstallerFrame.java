/*
 * Runs the installer as a four-page wizard: splash, directory choice, install or upgrade step, and
 * completion. It implements NavigationControl so each page can set the text and enabled state of
 * the shared back and forward buttons when prepared. setStage swaps the centre panel. Closing the
 * window, or pressing forward on the final page, exits the process.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class InstallerFrame extends JFrame implements NavigationControl {

	private JButton backwardButton;
	private JButton forwardButton;
	private JPanel navigationPanel;
	private int stage;
	private Navigable[] stages = new Navigable[4];
	
	public InstallerFrame(URL versionJar, String warName, String version) {
		super(InstallerLocalisation.SWIVEL_SECURE + " PINsafe " + version);
		stages[0] = new SplashPanel(this, version);
		stages[1] = new DirectoriesPanel(this);
		// The third stage receives the directories panel so it can read the user's choices.
		stages[2] = new UpgradeInstallPanel((DirectoriesPanel)stages[1], this, versionJar, warName);
		stages[3] = new CompletePanel(this);
		initComponents();
		setStage(0);
	}
	
	/**
	 * Through the UI the index never drops below zero, because the first page's prepare disables
	 * the back button.
	 */
	private void backButtonPressed(ActionEvent event) {
		setStage(stage - 1);
	}
	
	public void enableButtons(boolean backwardEnabled, String backwardText, boolean forwardEnabled, String forwardText) {
		backwardButton.setText(backwardText);
		backwardButton.setEnabled(backwardEnabled);
		forwardButton.setText(forwardText);
		forwardButton.setEnabled(forwardEnabled);
		// The forward button takes the back button's preferred size after both texts change, so
		// the two match. pack then refits the frame.
		forwardButton.setPreferredSize(backwardButton.getPreferredSize());
		pack();
	}

	private void forwardButtonPressed(ActionEvent event) {
		if (stages[stage].isFinalStage()) {
			// exit does not return, so setStage is never called beyond the last page.
			System.exit(0);
		}
		setStage(stage + 1);
	}

	private void initComponents() {
		// With the default close disabled, the listener below exits the JVM instead.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
    
		backwardButton = new JButton();
		backwardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				backButtonPressed(event);
			}
		});
		forwardButton = new JButton();
		forwardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				forwardButtonPressed(event);
			}
		});
		navigationPanel = new JPanel(new BorderLayout());
		navigationPanel.add(backwardButton, BorderLayout.WEST);
		navigationPanel.add(forwardButton, BorderLayout.EAST);
		setLayout(new BorderLayout());
		add(navigationPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * On the constructor's first call the old and new index are both 0. Removing the not-yet-added
	 * panel does nothing, and stage 0 is deactivated once before it is first activated. activate
	 * is deferred to the event queue so it runs after events already queued.
	 */
	private void setStage(int stage) {
		remove((JPanel)stages[this.stage]);
		stages[this.stage].deactivate();
		this.stage = stage;
		add((JPanel)stages[this.stage], BorderLayout.CENTER);
		stages[this.stage].prepare();
		validate();
		repaint();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				stages[InstallerFrame.this.stage].activate();
			}
		});
	}
	
}
