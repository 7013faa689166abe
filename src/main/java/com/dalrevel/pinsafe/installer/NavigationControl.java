/*
 * Lets a page set the text and enabled state of both navigation buttons.
 */
package com.dalrevel.pinsafe.installer;

public interface NavigationControl {
	public void enableButtons(boolean backwardEnabled, String backwardText, boolean forwardEnabled, String forwardText);

}
