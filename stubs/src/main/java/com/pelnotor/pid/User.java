/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: a user and the devices associated to it.
 */
package com.pelnotor.pid;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class User implements Comparable<User>
{
	private final String username;
	private final Set<Device> devices = Collections.synchronizedSet(new LinkedHashSet<Device>());

	User(String username)
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

	public Set<Device> getDevices()
	{
		synchronized (devices)
		{
			return new LinkedHashSet<Device>(devices);
		}
	}

	public void associateDevice(Device device)
	{
		devices.add(device);
	}

	public void disassociateDevice(Device device)
	{
		devices.remove(device);
	}

	public int compareTo(User other)
	{
		return username.compareTo(other.username);
	}
}
