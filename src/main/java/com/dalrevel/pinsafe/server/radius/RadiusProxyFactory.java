/*
 * Implements the library's proxy factory interface, returning a new RadiusProxy on every
 * createProxyImpl call.
 */
package com.dalrevel.pinsafe.server.radius;

import com.calvilin.radserver3.ProxyImpl;
import com.calvilin.radserver3.ProxyImplFactory;

public class RadiusProxyFactory implements ProxyImplFactory {

	public ProxyImpl createProxyImpl() {
		return new RadiusProxy();
	}

}
