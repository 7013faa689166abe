/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: an in-memory database of
 * users and their devices.
 */
package com.pelnotor.pid;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PidDatabase
{
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<Integer, Device> devices = new HashMap<Integer, Device>();
	private int nextDeviceId = 1;
	private boolean open;

	public synchronized void open()
	{
		open = true;
	}

	public synchronized User getUser(String username)
	{
		return username == null ? null : users.get(username);
	}

	public synchronized Set<User> getUsers()
	{
		return new TreeSet<User>(users.values());
	}

	public synchronized Set<String> getUsernames()
	{
		return new TreeSet<String>(users.keySet());
	}

	/** Null if the user already exists. */
	public synchronized User addUser(String username)
	{
		if (users.containsKey(username))
			return null;
		User user = new User(username);
		users.put(username, user);
		return user;
	}

	public synchronized void removeUser(User user)
	{
		users.remove(user.getUsername());
	}

	public synchronized Device addDevice()
	{
		Device device = new Device(nextDeviceId++);
		devices.put(device.getID(), device);
		return device;
	}

	public synchronized void removeDevice(Device device)
	{
		devices.remove(device.getID());
		for (User u : users.values())
			u.disassociateDevice(device);
	}

	/** The device with this id; the sub-devices are always held in memory, so loadSubDevices changes nothing. */
	public synchronized Device getDevice(int id, boolean loadSubDevices)
	{
		return devices.get(id);
	}
}
