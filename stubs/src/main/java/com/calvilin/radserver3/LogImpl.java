/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

/** A log sink for the server and debug logs. */
public abstract class LogImpl {
    public abstract void open();

    public abstract void close();

    public abstract void write(String message);

    public abstract void write(String name, String message);
}
