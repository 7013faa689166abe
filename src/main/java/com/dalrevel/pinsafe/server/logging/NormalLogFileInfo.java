/*
 * Represents a plain, unzipped log file on disk. The stored name is turned into a path by the
 * inherited getFullName(String), which delete, getReader and load all use. load parses the whole
 * file with LogFileReader and keeps the resulting LogDetails list behind a soft reference.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.LinkedList;

class NormalLogFileInfo extends AbstractLogFileInfo {
    private String filename;

    public NormalLogFileInfo(final String logfile, final  long date) {
        super(date);
        this.filename = getFilename(logfile);
    }

    public NormalLogFileInfo(final String logfile, final LinkedList<LogDetails> details) {
        super(details);
        this.filename = getFilename(logfile);
    }

    @Override
    public boolean delete() throws IOException {
        return new File(getFullName()).delete();
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getFullName() {
        return getFullName(filename);
    }

    @Override
    public InputStreamReader getReader()  throws IOException {
        // FileReader decodes the file with the platform default charset.
        return new FileReader(getFullName());
    }

    @Override
    public String getZipName() {
        return "";
    }

    @Override
    public boolean load() {
        // Clearing the flag first means that each early return, whether for a missing file or an
        // IOException, leaves the object marked as not loaded.
        setLoaded(false);
        if (details != null && details.get() != null) {
            details.clear();
        }
        try {
            final File file = new File(getFullName(filename));
            if (!file.exists()) {
                return false;
            }
            final LinkedList<LogDetails> details =
                    new LogFileReader().readLogFile(file);
            // The garbage collector may clear this soft reference under memory pressure, so
            // callers must expect details.get() to return null after a successful load.
            this.details = new SoftReference<LinkedList<LogDetails>>(details);
            setLoaded(true);
        }
        catch(IOException e) {
            return false;
        }
        return isLoaded();
    }
}
