/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: factory of the MsSql database,
 * here an in-memory database of its own.
 */
package com.pelnotor.pid;

public class MsSqlDatabaseFactory implements PidDatabaseFactory
{
	private static final MsSqlDatabaseFactory instance = new MsSqlDatabaseFactory();

	private final PidDatabase database = new PidDatabase();

	public static MsSqlDatabaseFactory getInstance()
	{
		return instance;
	}

	public PidDatabase createPidDatabase(PidConfiguration configuration)
	{
		return database;
	}
}
