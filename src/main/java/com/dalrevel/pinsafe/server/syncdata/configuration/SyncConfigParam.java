/*
 * Stores one configuration parameter as an array of name parts plus a string value, and defines
 * its sort order. compareTo passes the other name array to compareNameParts. A null array sorts
 * first, a longer array sorts before a shorter one, and identical arrays tie. Equal-length
 * four-part names compare by the second part, then by the third part as an integer, then by the
 * fourth. Other lengths compare by the second part, or by the first when there is only one part.
 */
package com.dalrevel.pinsafe.server.syncdata.configuration;

import com.dalrevel.pinsafe.server.syncdata.SynchronizableData;

public class SyncConfigParam implements SynchronizableData, Comparable<SyncConfigParam>
{
	private static final long serialVersionUID = 4558045556425602233L;
	private String[] nameParts;
	private String value;
	
	public SyncConfigParam(final String[] nameParts, final String value)
	{
		this.nameParts = nameParts;
		this.value = value;
	}
	
	public String[] getNameParts()
	{
		return nameParts;
	}
	
	public String getValue()
	{
		return value;
	}

	private int compareNameParts(String[] nparts)
	{
		if (nparts != null && nameParts != null)
		{
			if (nameParts.length == nparts.length)
			{
				if (arrayEquals(nparts)) 
				{
					return 0;
				}			
				else
				{					
					if (nameParts.length == 4)
					{
						return compareByIndexAndListName(nparts);
					}
					else
					{
						return compareByNameOrType(nparts);
					}
				}
			}
			else
			{				
				// Example: comparing a three-part name with a four-part one returns 1, so the
				// four-part name sorts first.
				return compareLenghtReverse(nparts);
			}
		}
		else
		{
			if (nparts == null && nameParts == null)
			{
				return 0;
			}
			else
			{
				if (nameParts == null)
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		}
	}

	private boolean arrayEquals(final String[] nparts)
	{
		if (this.nameParts.length == nparts.length)
		{
			for (int i = 0; i<this.nameParts.length; i++)
			{
				if (!this.nameParts[i].equals(nparts[i]))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	private int compareByIndexAndListName(String[] nparts)
	{		
		if (nameParts[1].equals(nparts[1]))
		{
			try
			{
				// Third parts such as "2" and "10" compare as the integers 2 and 10, not as
				// strings. If either part does not parse as an integer, the fourth part decides
				// instead.
				Integer index = Integer.valueOf(nameParts[2]);
				Integer index2 = Integer.valueOf(nparts[2]);
				if (index.equals(index2))
				{
					return nameParts[3].compareTo(nparts[3]);
				}
				else
				{
					return index.compareTo(index2);
				}
			}
			catch (NumberFormatException e)
			{
				return nameParts[3].compareTo(nparts[3]);
			}
		}
		else
		{
			return nameParts[1].compareTo(nparts[1]);
		}
	}
	
	private int compareByNameOrType(String[] nparts)
	{
		if (nparts.length > 1)
		{
			return nameParts[1].compareTo(nparts[1]);
		}
		else
		{
			return nameParts[0].compareTo(nparts[0]);
		}
	}
	
	private int compareLenghtReverse(String[] nparts)
	{		
		if (this.nameParts.length < nparts.length)
		{
			return 1;
		}
		return -1;
	}
	
	public int compareTo(SyncConfigParam o)
	{
		return compareNameParts(o.getNameParts());
	}
}
