/*
 * Text field that silently discards any key event whose character is in a fixed list of symbols,
 * punctuation and space; all other keys behave normally.
 */
package com.dalrevel.pinsafe.installer;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class ContextNameField extends JTextField {
	
	public ContextNameField(String text) {
		super(text);
	}

	@Override
	public void processKeyEvent(KeyEvent event) {
		String c = "`~!@#\u00ef\u00bf\u00bd$%^&*([{}])-_+=\\|\"':;?/><., ";
		if (c.indexOf(event.getKeyChar()) > -1) {
			event.consume();
		} else {
			super.processKeyEvent(event);
		}
	}

}
