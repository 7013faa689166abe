/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalrevel.pinsafe.message;

class MessageDispatcher$1 {
}
