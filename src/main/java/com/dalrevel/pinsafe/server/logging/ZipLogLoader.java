package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Index and stream access for one zip log archive. It holds at most one open ZipFile handle.
 */
class ZipLogLoader extends AbstractLogLoader {

	private static final PINsafeLogger logger = PINsafeLogger
			.getLogger(ZipLogLoader.class);

	/**
	 * Writes the index entry first, then one entry per info in iteration order. Infos with no
	 * reader get no entry but are still in the index, so infoSet must iterate the same way twice.
	 */
	public static void saveZipFile(String filename,
			Collection<LogFileInfo> infoSet) throws IOException {

		FileOutputStream strm = new FileOutputStream(filename);
		ZipOutputStream zstrm = new ZipOutputStream(strm);

		// One writer in the platform default charset serves all entries. It must be flushed before
		// each putNextEntry so its buffered characters land in the right entry.
		OutputStreamWriter writer = new OutputStreamWriter(zstrm);

		try {
			int size;
			int bufSize = 4096;
			char buffer[] = new char[bufSize];

			ZipEntry fileMark = new ZipEntry(PathStore
					.getPath(PathStore.Paths.LogIndexFile));
			zstrm.putNextEntry(fileMark);
			zstrm.flush();

			saveIndexFile(writer, infoSet.iterator());
			writer.flush();

			int nCompressed = 0;
			for (Iterator<LogFileInfo> iter = infoSet.iterator(); iter.hasNext();) {
				LogFileInfo info = iter.next();
				Reader reader = info.getReader();

				if (reader != null) {
					fileMark = new ZipEntry(info.getFilename());
					zstrm.putNextEntry(fileMark);
					zstrm.flush();

					try {
						do {
							size = reader.read(buffer);
							if (size > 0) {
								writer.write(buffer, 0, size);
							}
						} while (size > 0);
					} finally {
						reader.close();
					}

					writer.flush();

					// The last file is logged by name and earlier ones are counted. With 3 files,
					// the third is named and the count is 2.
					if (!iter.hasNext()) {
						logger.info("LOG_FILE_COMPRESSED", info.getFilename());
					} else {
						nCompressed++;
					}
				}
			}

			if (nCompressed > 0) {
				logger.info("LOG_FILES_COMPRESSED", nCompressed);
			}
		} finally {
			// Closing the writer closes the underlying streams, so the later closes have no
			// further effect.
			writer.close();
			zstrm.close();
			strm.close();
		}
	}

	private final ZipLogFileInfo zip;

	private ZipFile zipfile;

	public ZipLogLoader(ZipLogFileInfo zipfile) {
		this.zip = zipfile;
	}

	@Override
	protected void addToIndex(String filename, String dummy, long startTime) {
		// The second argument is not used for archive entries.
		addToIndex(new ZipEntryLogFileInfo(zip, filename, startTime));
	}

	/**
	 * Close the zip file.
	 */
	public void close() throws IOException {
		if (isOpen()) {
			zipfile.close();
			// Set to null so that isOpen reports closed and open() creates a new handle.
			zipfile = null;
		}
	}

	@Override
	protected LogFileInfo getEmptyEntry(long eventTime) {
		return new ZipEntryLogFileInfo(zip, "", eventTime);
	}

	@Override
	protected long getLatestStartTime() {
		LogFileInfo info = getFirst();
		// 0 when the index is empty.
		return (info == null) ? 0 : info.getStartTime();
	}

	/**
	 * Get an input stream for a particular file in the zip file.
	 */
	public InputStream getStream(String filename) throws IOException {
		// Opens lazily and leaves the handle open. Closing the loader closes the ZipFile, which
		// also ends any stream returned here.
		if (!isOpen()) {
			open();
		}
		ZipEntry entry = zipfile.getEntry(filename);
		return (entry == null) ? null : zipfile.getInputStream(entry);
	}

	/**
	 * Index an individual entry in the zip file. As it's not possible to store
	 * an input stream, this is done by inflating the entry into a temporary
	 * log (as an index file is associated with a file) and indexing that.
	 */
	public LinkedList<LogDetails> indexLogFile(ZipEntry entry)
			throws IOException {
		// Requires an open zipfile. The entry is inflated to a randomly named file under the logs
		// path so that LogLoader can index it from disk.
		String tempFile = PathStore.getPath(PathStore.Paths.LogsPath) + "temp_"
				+ new Random().nextInt() + ".log";
		OutputStream oStrm = new FileOutputStream(tempFile);
		try {
			InputStream zStream = null;
			try {
				zStream = zipfile.getInputStream(entry);
				byte[] buffer = new byte[4096];
				int read;
				// Stops at end of stream, when read returns -1.
				while ((read = zStream.read(buffer, 0, 4096)) > 0) {
					oStrm.write(buffer, 0, read);
				}
			} finally {
				oStrm.close();
				if (zStream != null) {
					zStream.close();
				}
			}

			LogLoader loader = LogLoader.getInstance();
			LinkedList<LogDetails> details = loader.indexLogFile(new File(tempFile));

			return details;
		} finally {
			new File(tempFile).delete();
		}
	}

	/**
	 * Check if the zip file is actually open.
	 */
	public boolean isOpen() {
		return zipfile != null;
	}

	/**
	 * Load an index of the zip file. First open the file and look for an index,
	 * if one exists then use it. If not re-index the zip.
	 */
	public LinkedList<LogDetails> loadIndex() throws IOException {
		boolean reindexed = false;
		// open() returns false when the archive is missing. The index is then left as it was.
		if (open()) {
			try {
				ZipEntry indexEntry = zipfile.getEntry(PathStore
						.getPath(PathStore.Paths.LogIndexFile));

				if (indexEntry == null) {
					if (!reindex()) {
						return null;
					}
					reindexed = true;
				} else {
					Reader reader = new InputStreamReader(zipfile
							.getInputStream(indexEntry));

					loadIndexFile(reader);
				}
			} finally {
				// The handle is released even if indexing throws. saveWithIndex reopens the
				// archive itself.
				close();
			}
		}

		if (getInfoCount() == 0) {
			return null;
		}

		if (reindexed) {
			saveWithIndex();
		}

		LogFileInfo info = getFirst();
		// Details of the first indexed file, or null when there are none.
		return (info == null) ? null : info.getDetails();
	}

	/**
	 * Open the zip file if it exists.
	 */
	public boolean open() throws IOException {
		File file = new File(zip.getFullName());

		if (!file.exists()) {
			return false;
		}

		// close any existing file handle first.
		if (isOpen()) {
			close();
		}

		// A new handle is created on every call, so the archive path is re-read from
		// zip.getFullName.
		zipfile = new ZipFile(file);
		return true;
	}

	private boolean reindex() throws IOException {
		// ensure we have a file handle.
		if (!isOpen()) {
			open();
		}

		// Cleared so that rebuilding does not duplicate earlier entries. Every entry is indexed
		// and then unloaded to limit memory.
		clear();

		// Now go through the individual entries in the zip file building
		// the index.
		for (Enumeration<? extends ZipEntry> entries = zipfile.entries(); entries
				.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();

			// index the entry.
			LinkedList<LogDetails> details = indexLogFile(entry);
			LogFileInfo logInfo = new ZipEntryLogFileInfo(zip, entry.getName(),
					details);

			addToIndex(logInfo);
			logInfo.unload();
		}

		return true;
	}

	/**
	 * Writes "<name>.new", renames the original to "<name>.old", then renames the new file to the
	 * original name. If the first rename fails, the original stays in place and the handle stays
	 * closed.
	 */
	private void saveWithIndex() throws IOException {
		// save the zip file with the additional index. This involves creating a
		// second file, renaming the original with an ".old" suffix and then
		// renaming the new file to the original name.

		String filename;
		String newFileName;

		try {
			open();

			filename = zipfile.getName();
			newFileName = filename + ".new";

			saveZipFile(newFileName, getInfoSet());
		} finally {
			// The handle is closed before renaming, since an open file may block the rename on
			// some platforms.
			close();
		}

		// The rename may fail.
		String oldFileName = filename + ".old";
		File file = new File(filename);

		if (file.renameTo(new File(oldFileName))) {
			File newFile = new File(newFileName);
			newFile.renameTo(new File(filename));
			zipfile = new ZipFile(filename);
		}
	}
}
