package com.dalrevel.pinsafe.server.config;

/**
 * Enumeration class to represent the various outcomes of setting a configuration property.
 *   
 * 
 */
public enum ConfigurationSetResult {
  /** The configuration property does not exist. */
  NOT_FOUND,
  /** The configuration property did not have a legal value. */
  VALIDATION_FAILED,
  /** The configuration property was set. */
  SUCCEEDED,
  /** The configuration property already had the given value. */
  NOT_CHANGED,
  /** The string is longer than the item's maximum length. */
  STRING_TOO_LONG,
  /** The value is not one the item accepts. */
  INVALID_VALUE
}
