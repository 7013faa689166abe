/*
 * Represents a whole zip archive of logs. Its start time comes from the first entry of the index
 * that its ZipLogLoader reads or rebuilds, and that loader owns the archive's open file handle. It
 * serves as the container for ZipEntryLogFileInfo entries rather than as a readable log, so it has
 * no inner file name and no reader.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * An entry associated with a zip file inside the log directory.
 */
public class ZipLogFileInfo extends AbstractLogFileInfo {

    private final String zipName;
    private final ZipLogLoader loader;

    /**
     * Uses the absolute path and start time 0 and, unlike the String constructor, does not load
     * the index.
     */
    public ZipLogFileInfo(File zipfile) {
        this(zipfile.getAbsolutePath(), 0);
    }

    public ZipLogFileInfo(String zipfile) {
        super(0);
        this.zipName = zipfile;
        loader = new ZipLogLoader(this);
        // Reads the index at construction, which opens the archive and may rebuild and resave it.
        load();
    }

    public ZipLogFileInfo(String zipfile, LinkedList<LogDetails> details) {
        super(details);
        this.zipName = zipfile;
        loader = new ZipLogLoader(this);
    }

    public ZipLogFileInfo(String zipfile, long startTime) {
        super(startTime);
        this.zipName = zipfile;
        loader = new ZipLogLoader(this);
    }

    public void close() throws IOException {
        File file = new File(getFullName());
        if (file.exists()) {
            loader.close();
        }
    }

    /**
     * A missing archive counts as deleted. Otherwise the loader's handle is closed first, then the
     * delete is tried up to 30 times, one second apart. An interrupt stops the waiting and returns
     * the last result; an exception from delete or close returns false.
     */
    public boolean delete() {
        try {
            File file = new File(getFullName());
            if (file.exists()) {
                // release the open zip file handle first.
                loader.close();

                // retry the delete for a while in case the file is still locked.
                boolean deleted = false;
                int nTries = 0;
                try {
                    do {
                        try {
                            deleted = file.delete();
                        } catch (Exception e) {
                            return false;
                        }

                        if (!deleted) {
                            nTries++;
                            Thread.sleep(1000);
                        }
                    } while (!deleted && (nTries < 30));

                    return deleted;
                } catch (InterruptedException e) {
                    // ignore.
                }

                return deleted;
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public String getFilename() {
        return "";
    }

    public String getFullName() {
        return getFullName(getZipName());
    }

    public ZipLogLoader getLoader() {
        return loader;
    }

    public InputStreamReader getReader() {
        throw new UnsupportedOperationException();
    }

    public String getZipName() {
        return zipName;
    }

    public boolean load() {
        setLoaded(false);

        try {
            LinkedList<LogDetails> detailsList = loader.loadIndex();

            // A null or empty index leaves the archive unloaded; otherwise the first entry's
            // timestamp becomes the start time.
            if ((detailsList != null) && (detailsList.size() > 0)) {
                setLoaded(true);
                setStartTime(detailsList.getFirst().getTimestamp());
            }
        } catch (IOException e) {
            return false;
        }

        return isLoaded();
    }

}
