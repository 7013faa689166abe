/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: factory of the internal database,
 * here an in-memory database of its own.
 */
package com.pelnotor.pid;

public class InternalPidDatabaseFactory implements PidDatabaseFactory
{
	private static final InternalPidDatabaseFactory instance = new InternalPidDatabaseFactory();

	private final PidDatabase database = new PidDatabase();

	public static InternalPidDatabaseFactory getInstance()
	{
		return instance;
	}

	public PidDatabase createPidDatabase(PidConfiguration configuration)
	{
		return database;
	}
}
