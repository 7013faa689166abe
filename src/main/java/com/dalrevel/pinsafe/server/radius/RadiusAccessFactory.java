package com.dalrevel.pinsafe.server.radius;

import com.calvilin.radserver3.AccessImpl;
import com.calvilin.radserver3.AccessImplFactory;

/**
 * This is the default access factory class that contains the methods used to create access objects.
 * This class is basically a factory pattern.
 */
public class RadiusAccessFactory implements AccessImplFactory {

    //========================================================================================== Methods
    public AccessImpl createAccessImpl() {
        return new RadiusAccess();
    }
}
