/*
 * Hands the RADIUS server library a new RadiusLog on each createLogImpl call, all with the Type
 * fixed when this factory was built.
 */
package com.dalrevel.pinsafe.server.logging;

import com.calvilin.radserver3.LogImpl;
import com.calvilin.radserver3.LogImplFactory;

public class RadiusLogFactory implements LogImplFactory {
    private RadiusLog.Type _logType;
    
    public RadiusLogFactory(RadiusLog.Type logType) {
        _logType = logType;
    }
    
    @Override
    public LogImpl createLogImpl() {
        return new RadiusLog(_logType);
    }
}
