/*
 * Enumerates four group rights management options, with no fields or behaviour.
 */
package com.dalrevel.pinsafe.server.user.repository;

public enum GroupRightsManagement {
    ADMIN_AND_HELPDESK,
    HELPDESK_USERS_ONLY,
    HELPDESK_MANAGED,
    ADMIN_ONLY

}
