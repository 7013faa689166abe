package com.dalrevel.pinsafe.server.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathClassLoaderTest {

    @Test
    void findsBundleInFolderAndNothingElse(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("filter.properties"), "ALLOWED=yes\n".getBytes(StandardCharsets.ISO_8859_1));
        PathClassLoader loader = new PathClassLoader(dir.toString());
        ResourceBundle bundle = ResourceBundle.getBundle("filter", Locale.getDefault(), loader);
        assertEquals("yes", bundle.getString("ALLOWED"));
        assertThrows(MissingResourceException.class,
                () -> ResourceBundle.getBundle("changepin", Locale.getDefault(), loader));
    }
}
