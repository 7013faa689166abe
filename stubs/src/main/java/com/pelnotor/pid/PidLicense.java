/*
 * Stand-in for the device identity library (com.pelnotor.pid), which is not served: its licence, which is never
 * valid here: no licence can be decoded.
 */
package com.pelnotor.pid;

import java.util.Date;

public class PidLicense
{
	private static final PidLicense instance = new PidLicense();

	public static PidLicense getInstance()
	{
		return instance;
	}

	/** Every licence key is refused. */
	public void decodeLicense(String licenseKey)
	{
	}

	public boolean isValid()
	{
		return false;
	}

	public String getClientName()
	{
		return null;
	}

	public int getMaxUsers()
	{
		return 0;
	}

	public Date getExpiryDate()
	{
		return null;
	}
}
