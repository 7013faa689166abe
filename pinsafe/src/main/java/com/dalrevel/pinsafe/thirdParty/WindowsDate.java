package com.dalrevel.pinsafe.thirdParty;

import java.util.Date;

public class WindowsDate extends Date
{
	private final static long EPOCH_DIFF = 116444736000000000l / 10000l;

	public WindowsDate(long windowsTimestamp)
	{
		// Convert 100ns intervals to millisecs and subtract the epoch diff
		super(((windowsTimestamp / 10000l) - EPOCH_DIFF));
	}
}
