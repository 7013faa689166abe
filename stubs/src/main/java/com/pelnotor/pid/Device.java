/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: a device: its registration key,
 * its registered sub-devices and its last authentication.
 */
package com.pelnotor.pid;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Device
{
	private static final SecureRandom random = new SecureRandom();

	private final int id;
	private final Map<String, SubDevice> subDevices = new HashMap<String, SubDevice>();
	private String registrationKey;
	private long lastAuthTime;
	private String lastAuthSessionID = "";
	private String lastAuthSource = "";

	Device(int id)
	{
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	/** A new random 16-digit key that registers this device. */
	public synchronized String generateRegistrationKey()
	{
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 16; i++)
			key.append(random.nextInt(10));
		registrationKey = key.toString();
		return registrationKey;
	}

	public synchronized String getRegistrationKey()
	{
		return registrationKey;
	}

	public synchronized Map<String, SubDevice> getSubDevices()
	{
		return new HashMap<String, SubDevice>(subDevices);
	}

	public synchronized long getLastAuthTime()
	{
		return lastAuthTime;
	}

	public synchronized String getLastAuthSessionID()
	{
		return lastAuthSessionID;
	}

	public synchronized String getLastAuthSource()
	{
		return lastAuthSource;
	}

	public synchronized void setLastAuth(long time, String sessionID, String source)
	{
		lastAuthTime = time;
		lastAuthSessionID = sessionID;
		lastAuthSource = source;
	}
}
