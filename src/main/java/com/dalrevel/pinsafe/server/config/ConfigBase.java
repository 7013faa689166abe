/*
 * Lets subclasses encode and decode string values through one ConfigSecurity instance per object.
 */
package com.dalrevel.pinsafe.server.config;

public class ConfigBase
	{
	private ConfigSecurity configSecurity;

	protected final String dec(String value)
		{
		// Created lazily by whichever method runs first, then reused.
		if (configSecurity == null) configSecurity = new ConfigSecurity();
		return (configSecurity.dec(value));
		}

	protected final String enc(String value)
		{
		if (configSecurity == null) configSecurity = new ConfigSecurity();
		return (configSecurity.enc(value));
		}
	}
