/*
 * Stand-in for the licence-key library's entitlement (com.cylalor.swivellicencekeyserver.domain),
 * which is not served: a product type, a count and a validity period.
 */
package com.cylalor.swivellicencekeyserver.domain;

import java.util.Date;

public class Entitlement
{
	private final EntitlementType type;
	private final Long count;
	private final Date startDate;
	private final Date endDate;

	public Entitlement(EntitlementType type, Long count, Date startDate, Date endDate, Object reserved1, Object reserved2)
	{
		this.type = type;
		this.count = count;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public EntitlementType getType()
	{
		return type;
	}

	public Long getCount()
	{
		return count;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	/** True if this entitlement is for the product and the date lies in its period. */
	boolean covers(String product, Date date)
	{
		return type != null && product.equals(type.getText())
				&& (startDate == null || !date.before(startDate))
				&& (endDate == null || !date.after(endDate));
	}
}
