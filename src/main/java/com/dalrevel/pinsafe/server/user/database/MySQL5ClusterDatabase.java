/*
 * Runs the MySQL5Impl base with the NDB table type; construction can fail with DatabaseException.
 */
package com.dalrevel.pinsafe.server.user.database;

public class MySQL5ClusterDatabase extends MySQL5Impl
{
    public MySQL5ClusterDatabase() throws DatabaseException
    {
        super(TableType.NDB);
    }
}
