/*
 * Stand-in for the licence-key decoder library (com.cylalor.swivellicencekeyserver.export.Decoder),
 * which is not served. It always refuses: every licence text is rejected, so the server runs
 * unlicensed as its own code provides.
 */
package com.cylalor.swivellicencekeyserver.export;

import com.cylalor.swivellicencekeyserver.domain.EntitlementContainer;

public class Decoder
{
	private final String siteId;

	public Decoder(String siteId)
	{
		this.siteId = siteId;
	}

	/**
	 * Refuses every encoded entitlement text.
	 */
	public EntitlementContainer decodeObject(String encoded) throws Exception
	{
		throw new Exception("licence for site " + siteId + " refused");
	}
}
