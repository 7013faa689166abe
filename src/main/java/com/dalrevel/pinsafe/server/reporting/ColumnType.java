/*
 * Enumerates three column kinds, named String, Integer and Date.
 */
package com.dalrevel.pinsafe.server.reporting;

public enum ColumnType {
  	String,
  	Integer,
  	Date
}
