/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

/** Thrown by an AccessImpl to reject a request; the attributes go into the Access-Reject. */
public class AccessRejectException extends Exception {
    private static final long serialVersionUID = 1L;
    private AttributeList attributes;

    public AccessRejectException(String message) {
        super(message);
    }

    AccessRejectException(String message, AttributeList attributes) {
        super(message);
        this.attributes = attributes;
    }

    public AttributeList getAttributeList() {
        return attributes;
    }

    public void setAttributes(AttributeList attributes) {
        this.attributes = attributes;
    }
}
