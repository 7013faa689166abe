/*
 * Parses a log file held as a zip entry by wrapping the entry in a LogStreamReader and passing it
 * to AbstractLogReader's shared readLogEntries.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provide mechanism for reading a log file stored inside a zip file.
 */
public class ZipLogFileReader extends AbstractLogReader {
    private static PINsafeLogger logger = PINsafeLogger.getLogger(ZipLogFileReader.class);
    
    @Override
    protected PINsafeLogger getLogger() {

        return logger;
    }
    
    public LinkedList<LogDetails> readLogFile(ZipFile file, ZipEntry entry) throws IOException {
        if (entry == null) {
            return null;
        }
        
        // The uncompressed size, which ZipEntry reports as -1 when it is unknown.
        long fileSize = entry.getSize();
        LogStreamReader xStream = new LogStreamReader(file, entry);
        try {
            return readLogEntries(xStream, fileSize);
        } finally {
            xStream.close();
        }
    }
    
}
