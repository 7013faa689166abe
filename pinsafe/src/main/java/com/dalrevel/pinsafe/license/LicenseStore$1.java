/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dalrevel.pinsafe.license;

class LicenseStore$1 {
}
