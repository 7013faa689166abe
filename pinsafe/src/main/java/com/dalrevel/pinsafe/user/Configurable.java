/*
 * Declares a configured-state check and configuration registration, with or without a context
 * string.
 */
package com.dalrevel.pinsafe.user;

public interface Configurable {
	boolean isConfigured();
	void registerConfiguration(String context);
	void registerConfiguration();
}
