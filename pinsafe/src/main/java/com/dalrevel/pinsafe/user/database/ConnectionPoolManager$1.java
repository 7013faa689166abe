/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalrevel.pinsafe.user.database;

class ConnectionPoolManager$1 {}
