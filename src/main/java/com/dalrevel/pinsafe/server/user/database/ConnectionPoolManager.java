package com.dalrevel.pinsafe.server.user.database;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.AbstractManagerImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Manages database connection pool.
 *
 */
public class ConnectionPoolManager extends AbstractManagerImpl {

	/**
	 * Singleton safe instance holder.
	 */
	private static class Holder {

		/**
		 * The holder class creates the instance on first access to getInstance, and class
		 * initialisation makes this thread-safe.
		 */
		private static ConnectionPoolManager instance = new ConnectionPoolManager();
	}

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConnectionPoolManager.class);

	/**
	 * @return the <code>ConnectionPoolManager</code> singleton instance.
	 */
	public static ConnectionPoolManager getInstance() {
		return Holder.instance;
	}

	private ConfigurationGroup configGroup;
	private ConfigurationSection databaseSection;
	private boolean enabled;
	private GenericObjectPool pool;
	private final Map<Connection, GenericObjectPool> pooledConnections = new IdentityHashMap<Connection, GenericObjectPool>();

	private ConnectionPoolManager() {
		databaseSection = ConfigurationStore.getSection("database");
		configGroup = databaseSection.registerGroup("pools");
		configGroup.registerBoolean("pool", false);
		configGroup.registerLong("jdbcpoolsize", 5, 1, 200);
		configGroup.registerString("connectiontest", "");
		configGroup.registerBoolean("testonborrow", false);
		configGroup.registerBoolean("testwhileidle", false);
		configGroup.registerLong("connectiontesttime", 300, 60, 1800);
		// Changes to the "pools" group call reloadConfiguration, which re-reads the settings
		// without forcing a rebuild.
		configGroup.addListener(this);
	}

	/**
	 * Destroy the connection pool.
	 */
	private void destroyPool() {
		try {

			pool.close();
		} catch (Exception x) {

			// Ignore any exceptions
		}

		pool = null;
		logger.info("LOG_POOL_DESTROYED");
	}

	/**
	 * Borrow a <code>Connection</code>. This is pooled if enabled.
	 *
	 * @return the <code>Connection</code>.
	 * @throws Exception
	 */
	public Connection getConnection() throws Exception {

		Connection conn;
		GenericObjectPool source;

		synchronized (this) {

			source = enabled ? pool : null;
		}

		if (source != null) {

			conn = (Connection) source.borrowObject();

			synchronized (this) {

				pooledConnections.put(conn, source);
			}
		} else {

			conn = DatabaseManager.getDatabase().getConnection();
		}

		return conn;
	}

	/**
	 * @return the query used to test the viability of a connection.
	 */
	public String getConnectionTestQuery() {

		return configGroup.getString("connectiontest");
	}

	/**
	 * @return the number of currently active pooled connections. <code>0</code>
	 * is returned when no pool is configured.
	 */
	public synchronized int getNumActive() {

		return pool != null ? pool.getNumActive() : 0;
	}

	/**
	 * Create or modify existing connection pool.
	 *
	 * @param force . recreate the pool even if the setting hasn't changed
	 */
	public synchronized void initialisePool(boolean force, List<String> errors) {

		boolean enable = configGroup.getBoolean("pool"),
				changed = enabled ^ enable;

		// The pool is destroyed in two cases: pooling was on and is now being turned off, or a
		// forced rebuild while it stays on. A plain reconfigure without force keeps the pool and
		// updates it at line 150.
		if (enabled && changed || force && enabled && !changed) {

			destroyPool();
			enabled = false;
		}

		if (enable) {

			GenericObjectPool.Config config = poolConfig();

			// A pool is built only when a test query is set and at least one test option is on.
			// Otherwise enabled stays false, and line 176 writes "pool" back as false.
			if (configGroup.getString("connectiontest").length() > 0 && (config.testOnBorrow || config.testWhileIdle)) {

				Connection testConnection = null;

				try {

					// Test a connection
					testConnection = DatabaseManager.getDatabase().getConnection();

					if (new JDBCConnectionFactory().validateObject(testConnection)) {

						// The pool is rebuilt when pooling was just switched on or a rebuild is
						// forced. The else branch runs only when the pool already exists and stays
						// enabled.
						if (changed || force) {

							// Create the new pool
							pool = new GenericObjectPool(new JDBCConnectionFactory(), config);
							logger.info("LOG_POOL_CREATED");
						} else {

							// Reconfigure the existing the pool
							pool.setConfig(config);
							logger.info("LOG_POOL_CONFIGURED");
						}

						enabled = true;
					}
				} catch (Exception x) {

					errors.add(LanguageStore.getPhrase("CONNECTION_TEST_STATEMENT_REQUIRED"));
				} finally {

					if (testConnection != null) {

						try {

							// Close the connection whatever happens
							testConnection.close();
						} catch (SQLException x) {

							// Ignore any exception
						}
					}
				}
			} else if (enabled) {

				destroyPool();
				enabled = false;
			}
		}

		// This stores the actual outcome, so the setting reads false whenever the pool could not
		// be set up.
		configGroup.setBoolean("pool", enabled);
	}

	/**
	 * @return a <code>GenericObjectPool</code> config from the database pool
	 * section.
	 */
	private GenericObjectPool.Config poolConfig() {

		GenericObjectPool.Config config = new GenericObjectPool.Config();
		config.maxActive = configGroup.getLong("jdbcpoolsize").intValue();
		config.maxIdle = -1;
		// When all connections are in use, a borrow waits up to 5 seconds before failing.
		config.maxWait = 5000;
		config.minEvictableIdleTimeMillis = -1;
		config.minIdle = 0;
		// Each eviction run can test as many idle connections as the pool can ever hold.
		config.numTestsPerEvictionRun = config.maxActive;
		config.softMinEvictableIdleTimeMillis = -1;
		config.testOnBorrow = configGroup.getBoolean("testonborrow");
		config.testOnReturn = false;
		config.testWhileIdle = configGroup.getBoolean("testwhileidle");
		// The setting is in seconds. The default 300 gives 300000 ms, and the allowed 60 to 1800
		// gives 60000 to 1800000 ms.
		config.timeBetweenEvictionRunsMillis = configGroup.getLong("connectiontesttime") * 1000;
		config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;

		return config;
	}

	@Override
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {

		initialisePool(false, errors);
	}

	/**
	 * Return a connection to the pool or close it if the pool isn't used.
	 *
	 * @param c . the connection
	 * @throws Exception
	 */
	public void returnConnection(Connection c) throws Exception {

		// A connection goes back to the pool only if it was borrowed from the current pool. Any
		// other connection, including a pooled one handed back after pooling is switched off, is
		// closed directly.
		GenericObjectPool source;

		synchronized (this) {

			source = pooledConnections.remove(c);

			if (source != pool) {

				source = null;
			}
		}

		if (source != null) {

			source.returnObject(c);
		} else {

			c.close();
		}
	}
}
