/*
 * Stand-in for the licence-key library's entitlement container (com.cylalor.swivellicencekeyserver.domain),
 * which is not served: the entitlements of one licence.
 */
package com.cylalor.swivellicencekeyserver.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntitlementContainer
{
	private final List<Entitlement> entitlementList = new ArrayList<Entitlement>();
	private Long users;

	public List<Entitlement> getEntitlementList()
	{
		return entitlementList;
	}

	public void setUsers(Long users)
	{
		this.users = users;
	}

	public boolean isEntitledToUseProductOnThisDate(String product, Date date)
	{
		for (Entitlement e : entitlementList)
		{
			if (e.covers(product, date))
				return true;
		}
		return false;
	}

	public Long getCountForProductOnThisDate(String product, Date date)
	{
		long count = 0;
		for (Entitlement e : entitlementList)
		{
			if (e.covers(product, date) && e.getCount() != null)
				count += e.getCount();
		}
		return count;
	}
}
