/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: factory of the MySql database,
 * here an in-memory database of its own.
 */
package com.pelnotor.pid;

public class MySqlDatabaseFactory implements PidDatabaseFactory
{
	private static final MySqlDatabaseFactory instance = new MySqlDatabaseFactory();

	private final PidDatabase database = new PidDatabase();

	public static MySqlDatabaseFactory getInstance()
	{
		return instance;
	}

	public PidDatabase createPidDatabase(PidConfiguration configuration)
	{
		return database;
	}
}
