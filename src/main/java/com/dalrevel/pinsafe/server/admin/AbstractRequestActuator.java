package com.dalrevel.pinsafe.server.admin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Root element of a request. It is always required, so a response element is always produced, and
 * child elements are resolved through the given map.
 */
public abstract class AbstractRequestActuator extends AbstractActuator {
	static final String ADMIN_ERROR_UNSUPPORTED_VERSION = "ADMIN_ERROR_UNSUPPORTED_VERSION";
	static final String ADMIN_ERROR_MISSING_VERSION_NUMBER = "ADMIN_ERROR_MISSING_VERSION_NUMBER";

	private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays
			.asList(new String[] { "secret", "version" });

	private Map<String, Class<? extends AbstractActuator>> childMap;

	private String secret = "";

	private String version;

	/**
	 * Used by child classes to create themselves
	 * 
	 * @param requestType
	 *            The request type name
	 * @param childMap
	 */
	public AbstractRequestActuator(String requestType,
			Map<String, Class<? extends AbstractActuator>> childMap) {
		super(requestType, true, SUPPORTED_ATTRIBUTES);
		this.childMap = childMap;
	}

	@Override
	final Map<String, Class<? extends AbstractActuator>> getChildActuatorMap() {
		return childMap;
	}

	/**
	 * @return the secret
	 */
	final String getSecret() {
		return secret;
	}

	/**
	 * Replaces the base handling, so no repository lookup happens here. secret becomes null when
	 * absent. The version is compared as a number: "3.9" and "3.970" pass, "3.98" and "4" fail. A
	 * missing version makes parseDouble throw NullPointerException, which is reported as a missing
	 * version number.
	 */
	@Override
	final void processAttributes(Attributes attributes) throws SAXException {
		// Make sure this is a supported version
		secret = attributes.getValue("secret");
		version = attributes.getValue("version");
		try {
			// Check this version number is no greater than the current version
			double reqVersion = Double.parseDouble(version);
			double currentVersion = Double.parseDouble("3.97");
			if (reqVersion > currentVersion) {
				throw new SAXException(ADMIN_ERROR_UNSUPPORTED_VERSION);
			}
		} catch (NumberFormatException x) {
			// If the version number is not a number then check it is the
			// current version
			if (!"3.97".equals(version)) {
				throw new SAXException(ADMIN_ERROR_UNSUPPORTED_VERSION);
			}
		} catch (NullPointerException x) {
			// No version attribute was given
			throw new SAXException(ADMIN_ERROR_MISSING_VERSION_NUMBER);
		}
	}
}
