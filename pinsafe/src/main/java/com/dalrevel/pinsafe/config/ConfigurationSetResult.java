/*
 * Enumerates three outcomes: item not found, validation failed, or success.
 */
package com.dalrevel.pinsafe.config;

public enum ConfigurationSetResult {
    NOT_FOUND, VALIDATION_FAILED, SUCCEEDED
}
