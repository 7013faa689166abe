/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: a named part of a device
 * with its attributes.
 */
package com.pelnotor.pid;

import java.util.Map;

public class SubDevice
{
	/** The kinds of sub-device a device policy can require. */
	public enum Type { HARDWARE, SOFTWARE, NETWORK }

	private final String name;
	private final Map<String, String> attributes;

	SubDevice(String name, Map<String, String> attributes)
	{
		this.name = name;
		this.attributes = attributes;
	}

	public String getName()
	{
		return name;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
