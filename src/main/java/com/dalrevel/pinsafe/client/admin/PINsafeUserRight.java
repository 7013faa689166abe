/*
 * Lists six user rights whose names become attributes in PINsafeUser's Rights element.
 */
package com.dalrevel.pinsafe.client.admin;

/**
 * User rights
 */
public enum PINsafeUserRight {

    dual, telephony, helpdesk, pinless, single, swivlet

}
