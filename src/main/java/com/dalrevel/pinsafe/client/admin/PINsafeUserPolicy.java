package com.dalrevel.pinsafe.client.admin;

/**
 * User policies.
 */
public enum PINsafeUserPolicy {
    /**
     * Force the user to change PIN.
     */
    changePin,

    /**
     * The user is deleted.
     */
    deleted,

    /**
     * The user is disabled.
     */
    disabled,

    /**
     * The user is inactive.
     */
    inactive,

    /**
     * The user is locked.
     */
    locked,

    /**
     * Disable PIN expiration for the user.
     */
    pinNeverExpires
}
