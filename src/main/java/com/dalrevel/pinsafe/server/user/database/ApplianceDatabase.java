package com.dalrevel.pinsafe.server.user.database;

/**
 * Appliance database, backed by MySQL with InnoDB tables.
 */
public class ApplianceDatabase extends MySQL5Impl
{

    //~--- constructors ---------------------------------------------------------

    public ApplianceDatabase()
        throws DatabaseException
    {
        // Every table this database creates uses the InnoDB type.
        super(TableType.INNODB);
    }

    //~--- get methods ----------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public String getDbType()
    {
        // The fixed name "appliance" identifies this database type.
        return "appliance";
    }
}
