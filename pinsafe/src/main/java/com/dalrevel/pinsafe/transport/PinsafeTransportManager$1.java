/*
 * Declares a package-private class in the transport package with no fields, methods or behavior.
 */
package com.dalrevel.pinsafe.transport;

class PinsafeTransportManager$1
{
}
