package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * The connection class to provide GenericObjectPool with a
 * source of connections.
 *
 */
public final class JDBCConnectionFactory implements PoolableObjectFactory
{
   /** Logger. */
   private final static PINsafeLogger LOGGER = PINsafeLogger.getLogger(JDBCConnectionFactory.class);

   @Override
   public void activateObject(Object obj) { /* not used */ }

   @Override
   public void destroyObject(Object obj)
   {
      try
      {
         Connection conn = (Connection) obj;
         conn.close();
      }
      catch (SQLException x)
      {
         // Close failures are only logged, so the pool can carry on.
         LOGGER.info("FAILED_TO_DESTROY_CONNECTION", x);
      }
   }

   /**
    * This is how GenericObjectPool 'creates' a connection.
    * @return A connection object to be added to the pool.
    */
   @Override
   public Object makeObject() throws SQLException
   {
      // Each pooled connection comes from whichever database DatabaseManager currently returns.
      return DatabaseManager.getDatabase().getConnection();
   }

   /**
    * Runs when a connection returns to the pool, so the next borrower starts in auto-commit mode.
    * Under JDBC, switching auto-commit on in the middle of a transaction commits that transaction.
    */
   @Override
   public void passivateObject(Object obj) throws SQLException
   {
      ((Connection) obj).setAutoCommit(true);
   }

   /**
    * Test that the dB connection is still alive.
    * @param obj The connection to test.
    * @return true if the connection is still active.
    */
   @Override
   public boolean validateObject(Object obj)
   {
      Statement s = null;
      
      try
      {
         Connection c = (Connection) obj;
         
         // Run the test query.
         s = c.createStatement();
         // Any SQL failure marks the connection as dead, and the pool drops it. A failure to close
         // the statement does not change the result.
         s.execute(ConnectionPoolManager.getInstance().getConnectionTestQuery());
      }
      catch (SQLException x)
      {
         LOGGER.warn("LOG_CONNECTION_TEST_FAILED", x);
         return false;
      }
      finally
      {
         if (s != null)
         {
            try
            {
               s.close();
            }
            catch (SQLException x)
            {
               LOGGER.info("FAILED_TO_CLOSE_VALIDATOR_STATEMENT", x);
            }
         }
      }
      
      return true;
   }
}
