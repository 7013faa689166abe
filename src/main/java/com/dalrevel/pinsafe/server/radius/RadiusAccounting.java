package com.dalrevel.pinsafe.server.radius;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AccountingImpl;
import com.calvilin.radserver3.AccountingInfo;
import com.calvilin.radserver3.LogImpl;

/**
 * This could be extended to provide any additional functionality to the RADIUS
 * accounting packets and provide connection to the accounting server.
 */
class RadiusAccounting extends AccountingImpl {

    /**
     * No state to set up. accounting() throws neither exception, so no accounting packet is
     * rejected or dropped here, and logs() ignores the rad3 loggers.
     */
    public RadiusAccounting() {
    }

    /**
     * Does nothing. It should be extended for any additional properties or
     * checks required or to customise accounting.
     */
    @Override
    public void accounting(AccountingInfo acct) throws AccessRejectException, AccessDropException {
    }

    /**
     * Overridden to prevent use of rad3 logging system.
     */
    @Override
    public void logs(LogImpl svrLog, LogImpl dbgLog) {
        //overridden to prevent rad logging
    }
}
