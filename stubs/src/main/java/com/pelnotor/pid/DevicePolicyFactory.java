/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: makes device policies.
 */
package com.pelnotor.pid;

public interface DevicePolicyFactory
{
	DevicePolicy createPolicy();
}
