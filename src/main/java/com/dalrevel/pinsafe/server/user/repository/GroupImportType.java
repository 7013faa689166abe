package com.dalrevel.pinsafe.server.user.repository;

/**
 *  allows various ways of importing group membership to be enabled.
 */
public enum GroupImportType {
    /**
     * Declaration order fixes the ordinals: UNKNOWN is 0, IMPORTED 1, FIXED 2.
     */
    UNKNOWN,IMPORTED,FIXED;

}
