/*
 * Static front end that forwards every configuration lookup, load, save and validation update to
 * one PINsafeConfiguration instance. Each public method passes its arguments straight to that
 * instance and returns its result unchanged. All callers share the same configuration object, so a
 * load, save or update through one method is seen by every other.
 */
package com.dalrevel.pinsafe.server.config;

import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringItem;

import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;

/** 
 * This reads and writes configurations through the underlying {@link PINsafeConfiguration}.
 *
 */
public class ConfigurationStore {
	
	/**
	 * The JVM creates the instance once, in a thread-safe way, the first time getConfiguration
	 * touches Holder.
	 */
	private static class Holder {
		private static ConfigurationStore instance = new ConfigurationStore();
	}
		
	/**
	 * The backing store is always a LocalXmlConfiguration, and every static method goes through
	 * this field.
	 */
	private PINsafeConfiguration configuration = new LocalXmlConfiguration();
		
	public static boolean containsSection(String name) {
		return getConfiguration().containsSection(name);
	}
	
	private static PINsafeConfiguration getConfiguration() {
		return Holder.instance.configuration;
	}
	
	public static <T extends ItemBase> T getItem(List<T> list, String name) {
		return getConfiguration().getItem(list, name);
	}

	public static MapListElementDef getMapDefItem(List<MapListElementDef> list, String groupName, String mapListElement) {
		return getConfiguration().getMapDefItem(list, groupName, mapListElement);
	}

	public static MapListElement getMapItem(List<MapListElement> list, String type, String group) {
		return getConfiguration().getMapItem(list, type, group);
	}

	public static Collection<ConfigurationSection> getAllSections() {
		return getConfiguration().getAllSections();
	}
	
	public static ConfigurationSection getSection(String name) {
		return getConfiguration().getSection(name);
	}
	
	public static String getVersion() {
		return getConfiguration().getVersion();
	}	
	
	public static boolean load(ServletContext context) {
		return getConfiguration().load(context);
	}
	
	public static void save() {
		getConfiguration().save();
	}
	
	/**
	 * The minimum and maximum are passed on as given; their order is not checked here.
	 */
	public static boolean updateLongValidation(LongItem item, long minValue, long maxValue) {
		return getConfiguration().updateLongValidation(item, minValue, maxValue);
	}
	
	public static boolean updateStringValidation(StringItem item, String validation) {
		return getConfiguration().updateStringValidation(item, validation);
	}
	
	/**
	 * Prevent instantiation as this class uses static methods.
	 */
	private ConfigurationStore() { }
}
