/*
 * Describes one log file stored as an entry of a zip archive and takes its names from the parent
 * ZipLogFileInfo. Readers use the parent's shared ZipLogLoader handle. load instead opens the
 * archive itself and keeps the parsed details behind a soft reference, so they can be reclaimed
 * under memory pressure and loaded again later.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An entry associated with a zip file within a zip log file.
 */
public class ZipEntryLogFileInfo extends AbstractLogFileInfo {

	private final ZipLogFileInfo zip;
	private final String filename;

	/**
	 * Used when the details are already built, as when ZipLogLoader re-indexes an archive.
	 */
	public ZipEntryLogFileInfo(ZipLogFileInfo zipfile, String filename,
			LinkedList<LogDetails> details) {
		super(details);
		this.filename = filename;
		this.zip = zipfile;
	}

	public ZipEntryLogFileInfo(ZipLogFileInfo zipfile, String filename,
			long startTime) {
		super(startTime);
		this.filename = filename;
		this.zip = zipfile;
	}

	/**
	 * Nothing to be done as it's not possible to delete a compressed file from
	 * a zip file.
	 */
	@Override
	public boolean delete() throws IOException {
		return false;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public String getFullName() {
		// Joins the archive path and the entry name with '#'.
		return zip.getFullName() + "#" + filename;
	}

	@Override
	public InputStreamReader getReader() throws IOException {
		ZipLogLoader loader = zip.getLoader();
		InputStream strm = loader.getStream(getFilename());
		return strm == null ? null : new InputStreamReader(strm);
	}

	public ZipLogFileInfo getZipInfo() {
		return zip;
	}

	@Override
	public String getZipName() {
		return zip.getZipName();
	}

	@Override
	public boolean load() {
		setLoaded(false);

		// Drops any cached details first so that a failed load leaves nothing stale behind.
		if ((details != null) && (details.get() != null)) {
			details.clear();
		}

		try {
			File file = new File(getFullName(getZipName()));
			if (!file.exists()) {
				return false;
			}

			// try-with-resources closes this handle even on failure; it is separate from the
			// loader's shared handle.
			try (ZipFile zipFile = new ZipFile(file)) {
				ZipEntry entry = zipFile.getEntry(getFilename());

				if (entry == null) {
					return false;
				}

				ZipLogFileReader reader = new ZipLogFileReader();
				LinkedList<LogDetails> logDetails = reader.readLogFile(zipFile,
						entry);
				details = new SoftReference<LinkedList<LogDetails>>(logDetails);
				setLoaded(true);
			}
		} catch (IOException e) {
			return false;
		}

		return isLoaded();
	}

}
