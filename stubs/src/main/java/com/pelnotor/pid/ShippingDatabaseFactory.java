/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: factory of the Shipping database,
 * here an in-memory database of its own.
 */
package com.pelnotor.pid;

public class ShippingDatabaseFactory implements PidDatabaseFactory
{
	private static final ShippingDatabaseFactory instance = new ShippingDatabaseFactory();

	private final PidDatabase database = new PidDatabase();

	public static ShippingDatabaseFactory getInstance()
	{
		return instance;
	}

	public PidDatabase createPidDatabase(PidConfiguration configuration)
	{
		return database;
	}
}
