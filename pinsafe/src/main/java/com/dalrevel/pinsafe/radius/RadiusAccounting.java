package com.dalrevel.pinsafe.radius;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AccountingImpl;
import com.calvilin.radserver3.AccountingInfo;
import com.calvilin.radserver3.LogImpl;

/**
 * Class for managing RADIUS accounting activities.
 */
class RadiusAccounting extends AccountingImpl
{
    // logging objects supplied by the RADIUS server
    LogImpl svr = null;
    LogImpl dbg = null;

    /**
     * Creates a new instance of RadiusAccounting.
     */
    public RadiusAccounting()
    {
    }

    /**
     * RADIUS accounting routine.
     * @param info structure containing RADIUS accounting information
     * @throws AccessRejectException indicates refusal to perform accounting
     * @throws AccessDropException indicates completion of accounting session
     */
    public void accounting(AccountingInfo info) throws AccessRejectException,
                                                             AccessDropException
    {
        // no accounting
        return;
    }

    /** {@inheritDoc} */
    public void logs(LogImpl svr, LogImpl dbg)
    {
        // Keeps the log sinks the RADIUS server hands over. svr and dbg stay null until this is
        // called. accounting() records nothing and returns normally, so no accounting request is
        // rejected or dropped.
        this.svr = svr;
        this.dbg = dbg;
    }
}
