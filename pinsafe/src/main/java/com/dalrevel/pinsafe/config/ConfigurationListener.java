/*
 * Callback interface handed a ConfigurationGroup to reload; returns a String.
 */
package com.dalrevel.pinsafe.config;

public interface ConfigurationListener {

    public String reloadConfiguration(ConfigurationGroup group);

}
