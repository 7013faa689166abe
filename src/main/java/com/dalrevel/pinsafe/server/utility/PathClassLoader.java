package com.dalrevel.pinsafe.server.utility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A class loader whose resources are the files of one folder, so that
 * <code>ResourceBundle.getBundle(name, locale, loader)</code> reads
 * <code>&lt;folder&gt;/&lt;name&gt;.properties</code>.
 */
public class PathClassLoader extends ClassLoader {

    private final File dir;

    /**
     * @param dir the folder holding the resources.
     */
    public PathClassLoader(String dir) {
        // No parent but the bootstrap loader: only the folder supplies resources.
        super(null);
        this.dir = new File(dir);
    }

    @Override
    protected URL findResource(String name) {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        URL url = findResource(name);
        if (url == null) {
            return Collections.emptyEnumeration();
        }
        return Collections.enumeration(Collections.singletonList(url));
    }
}
