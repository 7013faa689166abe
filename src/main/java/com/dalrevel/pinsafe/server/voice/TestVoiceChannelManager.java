/*
 * Runs an interactive console test of VoiceChannelManager: main fetches the test instance, starts
 * it, runs the menu loop and stops the manager once that loop returns. The loop reads an events
 * choice and one extension number, then maps each numbered option to one manager call on that
 * extension, using fixed sample credentials and speech text. A TimeoutException from a call is
 * printed and the loop keeps reading.
 */
package com.dalrevel.pinsafe.server.voice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.TimeoutException;

/**
 * This class is a stand alone test application for the Voice service.
 * 
 * It is run from the cli and exercises the various services a human can
 * select.
 */
public class TestVoiceChannelManager {

	/**
	 * Assigned by main before the menu runs; every menu call goes through it.
	 */
	VoiceChannelManager asteriskManager;

	private void askUserWhatCallsTheyWantToMakeAndDoThem() throws IOException,
			IllegalArgumentException, IllegalStateException, TimeoutException {
		String extensionNumber = "";
		System.out.println("Voice Test Application V1.1");
		System.out
				.println("Do you want all events displayed? Enter Y/y to display all:");
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader br = new BufferedReader(isr);
		String inputString = br.readLine();
		// Only Y or y turns on allEvents; any other answer leaves the manager's setting unchanged.
		if (inputString.compareToIgnoreCase("Y") == 0) {
			asteriskManager.allEvents = true;
		}

		System.out.println("Enter an extension number (e.g. 205):");
		isr = new InputStreamReader(System.in);
		br = new BufferedReader(isr);
		// The extension read once here is reused for every later option.
		extensionNumber = br.readLine();

		System.out.println("");
		System.out.println("Select an option:");
		System.out.println("2) Get Status");
		System.out.println("3) Send Credentials");
		System.out.println("4) Ask for OTC");
		System.out.println("5) Confirm Login");
		System.out.println("6) Send Text");
		System.out.println("");
		System.out.println("0 or Q) Quit");

		while (true) {
			isr = new InputStreamReader(System.in);
			br = new BufferedReader(isr);
			String optionString = br.readLine();
			try {
				// Input that matches none of the options is ignored and the next line is read.
				if (optionString.equals("2")) {
					// Get Status
					asteriskManager.status(extensionNumber);
				} else if (optionString.equals("3")) {
					// Send Credentials
					asteriskManager.sendCredentials(extensionNumber, "1234");
				} else if (optionString.equals("4")) {
					// Ask for OTC
					asteriskManager.getOTC(extensionNumber);
				} else if (optionString.equals("5")) {
					// Confirm Login
					asteriskManager.getConfirmation(extensionNumber);
				} else if (optionString.equals("6")) {
					// Send Text to Speech
					asteriskManager.sendTextToSpeech(extensionNumber, "Would you like to play a game?");
				} else if (optionString.equals("0")) {
					break;
				} else if (optionString.equalsIgnoreCase("Q")) {
					// Q in either case ends the loop, just like 0.
					break;
				}
			} catch (TimeoutException te) {
				System.out
						.println("TimeoutException caught:"
								+ te
								+ " - no worries, I'll ignore and continue functioning");
			}
		}
	}

	public static void main(String[] args) throws IOException,
			AuthenticationFailedException, TimeoutException,
			InterruptedException {

		TestVoiceChannelManager testAsteriskManagerb = new TestVoiceChannelManager();
		testAsteriskManagerb.asteriskManager = VoiceChannelManager
				.getTestInstance();
		// The order start, menu, stop matters: options act through the started manager, and stop
		// is reached only after the loop ends with 0 or Q.
		testAsteriskManagerb.asteriskManager.start();
		testAsteriskManagerb.askUserWhatCallsTheyWantToMakeAndDoThem();
		testAsteriskManagerb.asteriskManager.stop();
	}
}
