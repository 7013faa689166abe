/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: the default device policy,
 * which requires every kind of sub-device.
 */
package com.pelnotor.pid;

public class DevicePolicyImpl implements DevicePolicy
{
	protected boolean IsRequired(SubDevice.Type type)
	{
		return true;
	}
}
