/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: the policy a device must meet.
 */
package com.pelnotor.pid;

public interface DevicePolicy
{
}
