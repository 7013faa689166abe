package com.dalrevel.pinsafe.server.thirdparty;

import java.util.Date;

public class WindowsDate extends Date
{
    private static final long EPOCH_DIFF = 11644473600000L;

    // Converts 100ns ticks since 1601-01-01 to milliseconds since 1970-01-01
    public WindowsDate(long windowsDate)
    {
        super((windowsDate / 10000L) - EPOCH_DIFF);
    }
}
