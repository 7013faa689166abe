package com.dalrevel.pinsafe.server.user.database;

/**
 * Driver for the MSSQL Database
 */
public class MSSql2000Database extends MSSqlDatabase {
	/**
	 * Create the database object
	 */
	public MSSql2000Database() {
		// MSSqlDatabase fixed to Version.SQL2000; all else is inherited.
		super(Version.SQL2000);
	}
}
