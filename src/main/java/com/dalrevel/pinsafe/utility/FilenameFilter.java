/*
 * Accepts files whose names start with a prefix and end with a suffix, ignoring case; a null or
 * empty prefix or suffix skips that check.
 */
package com.dalrevel.pinsafe.utility;

import java.io.File;
import java.io.FileFilter;

public class FilenameFilter implements FileFilter {
    private final String prefix;
    private final String suffix;

    public FilenameFilter(String prefix, String suffix) {
        // Stored lowercased so it matches the lowercased name in accept; null means no check.
        this.prefix = ((prefix != null) && !"".equals(prefix)) ? prefix.toLowerCase() : null;
        this.suffix = ((suffix != null) && !"".equals(suffix)) ? suffix.toLowerCase() : null;
    }

    @Override
    public boolean accept(File file) {
        if (file == null) {
            return false;
        }

        // With prefix "log" and suffix ".txt", "Log1.TXT" passes.
        String name = file.getName().toLowerCase();

        if ((suffix != null) && !name.endsWith(suffix)) {
            return false;
        }

        if ((prefix != null) && !name.startsWith(prefix)) {
            return false;
        }

        return true;
    }
}
