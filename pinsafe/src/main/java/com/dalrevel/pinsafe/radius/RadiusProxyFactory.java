/*
 * Gives the radserver3 library a RadiusProxy whenever it asks for a proxy.
 */
package com.dalrevel.pinsafe.radius;

import com.calvilin.radserver3.ProxyImpl;
import com.calvilin.radserver3.ProxyImplFactory;

public class RadiusProxyFactory implements ProxyImplFactory {

	public ProxyImpl createProxyImpl() {
		// No instance is cached; every call builds a new proxy.
		return new RadiusProxy();
	}

}
