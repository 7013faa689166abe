/*
 * Stand-in for the licence-key library's entitlement type (com.cylalor.swivellicencekeyserver.domain),
 * which is not served: a product name.
 */
package com.cylalor.swivellicencekeyserver.domain;

public class EntitlementType
{
	private final String text;

	public EntitlementType(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
