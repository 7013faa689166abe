/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: the shared settings
 * (database factory, JDBC settings, device policy factory, enabled flag) and the database they give.
 */
package com.pelnotor.pid;

public class PidConfiguration
{
	private static final PidConfiguration instance = new PidConfiguration();

	private PidDatabaseFactory pidDatabaseFactory = InternalPidDatabaseFactory.getInstance();
	private DevicePolicyFactory devicePolicyFactory;
	private boolean enabled;
	private String jdbcDriver;
	private String jdbcURL;
	private String jdbcUsername;
	private String jdbcPassword;

	public static PidConfiguration getInstance()
	{
		return instance;
	}

	public synchronized PidDatabase createPidDatabase()
	{
		return pidDatabaseFactory.createPidDatabase(this);
	}

	public synchronized void setPidDatabaseFactory(PidDatabaseFactory pidDatabaseFactory)
	{
		this.pidDatabaseFactory = pidDatabaseFactory;
	}

	public synchronized void setDevicePolicyFactory(DevicePolicyFactory devicePolicyFactory)
	{
		this.devicePolicyFactory = devicePolicyFactory;
	}

	public synchronized boolean isEnabled()
	{
		return enabled;
	}

	public synchronized void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public synchronized void setJdbcDriver(String jdbcDriver)
	{
		this.jdbcDriver = jdbcDriver;
	}

	public synchronized void setJdbcURL(String jdbcURL)
	{
		this.jdbcURL = jdbcURL;
	}

	public synchronized void setJdbcUsername(String jdbcUsername)
	{
		this.jdbcUsername = jdbcUsername;
	}

	public synchronized void setJdbcPassword(String jdbcPassword)
	{
		this.jdbcPassword = jdbcPassword;
	}
}
