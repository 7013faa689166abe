package com.dalrevel.pinsafe.server.utility;

/**
 * Which users a user list shows. The names are the values of the console's filter request
 * parameter.
 */
public enum UserFilter {
    all,
    active,
    locked,
    disabled,
    deleted,
    inactive
}
