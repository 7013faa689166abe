package com.dalrevel.pinsafe.server.utility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wraps a ResourceBundle to look up strings with a fallback value instead of an exception.
 */
public class ResourceBundleWrapper {

	private ResourceBundle bundle;

	public ResourceBundleWrapper(ResourceBundle bundle) {
		this.bundle=bundle;
	}

	public String getStringOrDefault(String key, String defaultValue) {
		// Absent keys return the default without throwing; a null key still throws
		// NullPointerException.
		if (bundle.containsKey(key)) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException mre) {
				// ignore - use default value
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Callers must handle null when the key is absent.
	 */
	public String getStringOrNull(String key) {
		return getStringOrDefault(key, null);
	}
}
