package com.dalrevel.pinsafe.server.user.database;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class representing external (MySQL, for example) databases.
 *
 */
public class JDBCDatabase extends AbstractJDBCDatabaseImpl 
{
   /**
    * Constructor.
    * @throws DatabaseException if the database cannot be set up.
    */
   public JDBCDatabase() throws DatabaseException {}
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected void createOathTokensTable(Statement s) throws SQLException
   {
      // Uses the MySQL form of the statement, unlike InternalDatabase, which uses the _INTERNAL
      // form.
      s.execute(PINsafeSQL.SQL_CREATE_TABLE_OATH_TOKENS_MYSQL);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getDbType() {
      return "jdbc";
   }
}
