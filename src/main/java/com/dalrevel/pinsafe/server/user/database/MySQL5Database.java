/*
 * Runs the MySQL5Impl base with the InnoDB table type; construction can fail with
 * DatabaseException.
 */
package com.dalrevel.pinsafe.server.user.database;

public class MySQL5Database extends MySQL5Impl
{
    public MySQL5Database() throws DatabaseException
    {
        super(TableType.INNODB);
    }
}
