/*
 * Holds one named configuration group, tagged with a section name and a group name, as
 * synchronizable data. Parameters are added one at a time or in bulk, and sortList reorders them
 * using SyncConfigParam's compareTo.
 */
package com.dalrevel.pinsafe.server.syncdata.configuration;

import com.dalrevel.pinsafe.server.syncdata.SynchronizableData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncConfigGroup implements SynchronizableData
{
	private static final long serialVersionUID = 8764676410396346397L;
	private List<SyncConfigParam> listParams = new ArrayList<SyncConfigParam>();
	private String sectionName;
	private String groupName;
	
	public SyncConfigGroup(final String sectionName, final String groupName)
	{
		this.sectionName = sectionName;
		this.groupName = groupName;
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes to it change this group.
	 */
	public List<SyncConfigParam> getListParams()
	{
		return listParams;
	}
	
	public void addParam(final SyncConfigParam configParam)
	{
		listParams.add(configParam);		
	}
	
	public void addList(final List<SyncConfigParam> listParams)
	{
		this.listParams.addAll(listParams);
	}
	
	public String getSectionName()
	{
		return sectionName;
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public void sortList()
	{
		Collections.sort(listParams);
	}
}
