/*
 * Declares a configuration store that loads through a ServletContext, saves, finds sections and
 * items by name, and changes validation limits on long and string items.
 */
package com.dalrevel.pinsafe.config;

import com.dalrevel.xmlconfig.ItemBase;
import com.dalrevel.xmlconfig.LongItem;
import com.dalrevel.xmlconfig.MapListElement;
import com.dalrevel.xmlconfig.MapListElementDef;
import com.dalrevel.xmlconfig.StringItem;

import java.util.List;

import javax.servlet.ServletContext;

public interface PINsafeConfiguration {

    boolean containsSection(String name);

    <T extends ItemBase> T getItem(List<T> list, String name);

    MapListElementDef getMapDefItem(List<MapListElementDef> list, String key, String id);

    MapListElement getMapItem(List<MapListElement> list, String key, String id);

    ConfigurationSection getSection(String name);

    String getVersion();

    boolean load(ServletContext servletContext);

    void save();

    /**
     * Applies a minimum and maximum to a LongItem; the boolean reports the outcome.
     */
    boolean updateLongValidation(LongItem item, long minValue, long maxValue);

    boolean updateStringValidation(StringItem item, String validationRegex);

} // end interface PINsafeConfiguration
