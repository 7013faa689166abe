/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: makes the device database.
 */
package com.pelnotor.pid;

public interface PidDatabaseFactory
{
	PidDatabase createPidDatabase(PidConfiguration configuration);
}
