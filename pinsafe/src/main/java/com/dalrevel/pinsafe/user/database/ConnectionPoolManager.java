/*
 * Keeps an optional pool of JDBC connections to the current database, sized and tested from the
 * "pools" configuration group. Callers take connections through getConnection and hand them back
 * through returnConnection. Both methods use the pool only while pooling is enabled and the pool
 * exists, and otherwise open and close connections directly on the database from DatabaseManager.
 * initialisePool builds, reconfigures or destroys the pool from the settings and runs on every
 * configuration reload. DatabaseManager also calls it with force set after it switches databases.
 */
package com.dalrevel.pinsafe.user.database;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.ManagerImpl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.pool.impl.GenericObjectPool;

public class ConnectionPoolManager extends ManagerImpl
{
    private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConnectionPoolManager.class);

    /**
     * Holder idiom: the single instance is built on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static class Holder
    {
        private static ConnectionPoolManager instance = new ConnectionPoolManager();
    }

    public static ConnectionPoolManager getInstance()
    {
        return Holder.instance;
    }

    private ConfigurationGroup configGroup;

    private ConfigurationSection databaseSection;

    private volatile boolean enabled;

    private volatile GenericObjectPool pool;

    /**
     * Registers the pool settings with defaults and ranges, for example a pool size of 5 within 1
     * to 50 and a test interval of 300 seconds within 60 to 1800. It then listens for changes so
     * reloadConfiguration can re-run initialisePool.
     */
    private ConnectionPoolManager()
    {
        logger.debugEntering();
        databaseSection = ConfigurationStore.getSection("database");
        configGroup = databaseSection.getGroup("pools");
        configGroup.registerBoolean("pool", false);
        configGroup.registerLong("jdbcpoolsize", 5, 1, 50);
        configGroup.registerString("connectiontest", "");
        configGroup.registerBoolean("testonborrow", false);
        configGroup.registerBoolean("testwhileidle", false);
        configGroup.registerLong("connectiontesttime", 300, 60, 1800);
        configGroup.addListener(this);
        logger.debugLeaving();
    }

    /**
     * Exceptions from close are swallowed so the reference is always cleared and the pool is
     * always reported as destroyed.
     */
    private void destroyPool()
    {
        try
        {
            pool.close();
        }
        catch (Exception e)
        {
        }

        pool = null;

        logger.info("LOG_POOL_DESTROYED");
    }

    public Connection getConnection() throws Exception
    {
        Database database = DatabaseManager.getDatabase();
        logger.debugEntering(database);

        Connection connection;
        // The pool is read once into a local, so a concurrent destroyPool that nulls the field
        // cannot cause a null dereference between the check and the borrow.
        GenericObjectPool currentPool = pool;
        if (enabled && currentPool != null)
        {
            connection = (Connection) currentPool.borrowObject();
        }
        else
        {
            connection = database.getConnection();
        }

        logger.debugLeaving();
        return connection;
    }

    public String getConnectionTestQuery()
    {
        return configGroup.getString("connectiontest");
    }

    /**
     * Returns null on success, or a localised error phrase when pooling was requested but could
     * not be set up.
     */
    public synchronized String initialisePool(boolean force)
    {
        logger.debugEntering();
        GenericObjectPool.Config config;
        String errorKey = null;

        boolean poolEnabled = configGroup.getBoolean("pool");
        // XOR is true only when the requested state differs from the current one, for example
        // enabled=true and pool=false gives changed=true.
        boolean changed = enabled ^ poolEnabled;

        // Tears down a live pool when pooling is being switched off, or when force is set and
        // pooling stays on. A running pool that stays on without force is kept and only
        // reconfigured further down.
        if ((enabled && changed) || (force && enabled && !changed))
        {
            destroyPool();
            enabled = false;
        }

        if (poolEnabled)
        {
            config = poolConfig();

            // Test connection and configuration before creating pool
            errorKey = "CONNECTION_TEST_STATEMENT_REQUIRED";

            if ((configGroup.getString("connectiontest").length() > 0)
                    && (config.testOnBorrow || config.testWhileIdle))
            {
                Connection connection = null;

                try
                {
                    // Test connection
                    connection = DatabaseManager.getDatabase().getConnection();

                    if (new JDBCConnectionFactory().validateObject(connection))
                    {
                        // A pool that was destroyed above or never existed is created anew;
                        // otherwise the live pool takes the new settings in place.
                        if (changed || force)
                        {
                            // Create new pool
                            pool = new GenericObjectPool(new JDBCConnectionFactory(), config);
                            logger.info("LOG_POOL_CREATED");
                        }
                        else
                        {
                            // Change configuration
                            pool.setConfig(config);
                            logger.info("LOG_POOL_CONFIGURED");
                        }
                        enabled = true;
                        errorKey = null;
                    }
                }
                catch (Exception e)
                {
                }
                finally
                {
                    if (connection != null)
                    {
                        try
                        {
                            connection.close();
                        }
                        catch (SQLException e)
                        {
                        }
                    }
                }
            }
        }

        // Writes the real outcome back, so a request to enable pooling that failed leaves the
        // setting false.
        configGroup.setBoolean("pool", enabled);
        logger.debugLeaving();
        return (errorKey == null) ? null : LanguageStore.getPhrase(errorKey);
    }

    /**
     * Builds the pool settings from configuration and fixed values.
     */
    private GenericObjectPool.Config poolConfig()
    {
        GenericObjectPool.Config config = new GenericObjectPool.Config();
        config.maxActive = configGroup.getLong("jdbcpoolsize").intValue();
        // In commons-pool a negative maxIdle means no limit on idle connections.
        config.maxIdle = -1;
        // With the block action below, borrowObject waits up to 5000 ms for a free connection when
        // all maxActive are in use, then throws.
        config.maxWait = 5000;
        // Negative idle times turn off eviction by idle age, so eviction runs only test idle
        // connections when testWhileIdle is set.
        config.minEvictableIdleTimeMillis = -1;
        config.minIdle = 0;
        // Each eviction run may examine up to the whole pool, for example all 5 connections at the
        // default size.
        config.numTestsPerEvictionRun = config.maxActive;
        config.softMinEvictableIdleTimeMillis = -1;
        config.testOnBorrow = configGroup.getBoolean("testonborrow");
        config.testOnReturn = false;
        config.testWhileIdle = configGroup.getBoolean("testwhileidle");
        // The setting is in seconds and the pool expects milliseconds, so the default of 300
        // becomes 300000.
        config.timeBetweenEvictionRunsMillis = configGroup.getLong("connectiontesttime") * 1000;
        config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        return config;
    }

    public String reloadConfiguration(ConfigurationGroup configurationGroup)
    {
        logger.debugEntering(configurationGroup);
        logger.debugLeaving();
        return initialisePool(false);
    }

    public void returnConnection(Connection connection) throws Exception
    {
        logger.debugEntering();
        GenericObjectPool currentPool = pool;
        // If pooling was switched off after the borrow, the connection is closed directly instead
        // of being returned to the pool.
        if (enabled && currentPool != null)
        {
            currentPool.returnObject(connection);
        }
        else
        {
            connection.close();
        }
        logger.debugLeaving();
    }
}
