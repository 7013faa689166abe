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
 * Contract for the loaded configuration sections. The lookup methods report a miss by returning
 * null rather than throwing, so callers must check the result. Saving happens inside the update
 * methods, so a caller that changes a value directly must call save itself. load takes the servlet
 * context, so it cannot run until the web application has one.
 */
public interface PINsafeConfiguration {
    /**
     * Returns true if the section is loaded.
     * @param name The name of the section.
     * @return True if the section is loaded.
     */
    boolean containsSection(final String name);

    /**
     * Gets an item with the specified name.
     * @param list Source list.
     * @param name The name to search for.
     * @param <T> Object type
     * @return The item or null if not found.
     */
    <T extends ItemBase> T getItem(final List<T> list, final String name);

    /**
     * Search for a map list element definition.
     * @param list Source list.
     * @param mapName Map name to search for.
     * @param itemName Item name to search for.
     * @return The MapListElementDef object or null if not found.
     */
    MapListElementDef getMapDefItem(final List<MapListElementDef> list, final String mapName, final String itemName);

    /**
     * Search for a map list element.
     * @param list Source list.
     * @param mapName Map name to search for.
     * @param itemName Item name to search for.
     * @return The MapListElement object or null if not found.
     */
    MapListElement getMapItem(final List<MapListElement> list, final String mapName, final String itemName);

    /**
     * Gets the section.
     * @param name The section name to search for.
     * @return The section or null if not found.
     */
    ConfigurationSection getSection(final String name);

    /**
     * Get all the loaded configuration sections.
     * @return Collection of all the loaded sections.
     */
    Collection<ConfigurationSection> getAllSections();

    /**
     * Gets the version string.
     * @return The version string.
     */
    String getVersion();

    /**
     * Loads the configuration.
     * @param servletContext The servlet context.
     * @return True if the load was successful.
     */
    boolean load(final ServletContext servletContext);

    /**
     * Save the configuration.
     */
    void save();

    /**
     * Update a loaded long value and then save the configuration if successful.
     * @param item The item.
     * @param newValue The value to save.
     * @param endpointId The end point id.
     * @return True if successful.
     */
    boolean updateLongValidation(final LongItem item, final long newValue, final long endpointId);

    /**
     * Update a loaded string value and then save the configuration if successful.
     * @param source The item.
     * @param value The value to save.
     * @return True if successful.
     */
    boolean updateStringValidation(final StringItem source, final String value);
}
