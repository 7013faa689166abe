package com.dalrevel.pinsafe.server.radius;

import com.calvilin.radserver3.AccountingImpl;
import com.calvilin.radserver3.AccountingImplFactory;

/**
 * This is the default accounting factory class that contains the methods used to create accounting objects.
 * This class is basically a factory pattern.
 */
public class RadiusAccountingFactory implements AccountingImplFactory {

    //========================================================================================== Methods
    public AccountingImpl createAccountingImpl() {
        return new RadiusAccounting();
    }
}
