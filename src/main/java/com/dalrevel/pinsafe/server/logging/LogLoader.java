/*
 * Keeps one shared index of the server's log files, both plain files and zip archives, and walks
 * through them in order or by timestamp. The constructor reads the index from the file at
 * LogIndexPath. If that file is missing or unreadable, the index is rebuilt from the LogPath
 * directory, and both reindex and updateFiles write it back. The current log at the LogFile path
 * is not read from the index but parsed again on request, and it is the last stop of a forward
 * walk. Whenever an entry turns out to be an archive, navigation hands off to that archive's
 * ZipLogLoader, so entries inside archives are visited like separate files. Index changes happen
 * while holding the lock on the info set.
 */
package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LogLoader extends AbstractLogLoader {
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(LogLoader.class);

	private static LogLoader instance;
	
	/**
	 * The first call creates the instance, and its constructor loads the index; synchronization
	 * ensures that concurrent first calls build only one instance.
	 */
	public static synchronized LogLoader getInstance() {
		if (instance == null) {
			instance = new LogLoader();
		}
		return instance;
	}
	
	/**
	 * The current-log entry from the last non-empty read by getLatestLogFile; getNextLogFile
	 * returns null once it reaches this entry.
	 */
	private LogFileInfo latest = null;
	/**
	 * Stays 0 until a non-empty current log has been read, and updateFiles sets it back to 0.
	 */
	private long latestStartTime = 0;
	
	
	private LogLoader() {
		loadIndex();
	}
	
	/**
	 * A null or empty zip name marks a plain file; otherwise only the zip name is kept and
	 * filename is ignored.
	 */
	@Override
	protected void addToIndex(String filename, String zipname, long startTime) {
		if (zipname == null || "".equals(zipname)) {
			addToIndex(new NormalLogFileInfo(filename, startTime));
		} else {
			addToIndex(new ZipLogFileInfo(zipname, startTime));
		}
	}
	
	/**
	 * Rebuilds the index if its file has been deleted since it was loaded.
	 */
	private void checkIndex() {
		String indexName = PathStore.getPath("LogIndexPath");
		File index = new File(indexName);
		if (!index.exists()) {
			reindex();
		}
	}
	
	public List<LogFileInfo> getCompressedFilesOlderThan(long timestamp) {
		return getFilesOlderThan(timestamp, ZipLogFileInfo.class);
	}
	
	@Override
	protected LogFileInfo getEmptyEntry(long startTime) {
		return new NormalLogFileInfo("", startTime);
	}
	
	/**
	 * Parses the whole current log on every call. If the log has no events, the result has start
	 * time 0, and getNextLogFile tests for that 0 to end its walk.
	 */
	@Override
	public LogFileInfo getLatestLogFile() throws IOException {
		checkIndex();
		String name = PathStore.getPath("LogFile");
		LinkedList<LogDetails> details = readLogFile(new File(name));
		if (details != null && details.size()>0) {
			// An empty current log is not stored as the latest entry.
			latest = new NormalLogFileInfo(name, details);
			latestStartTime = latest.getStartTime();
			return latest;
		} else {
			return new NormalLogFileInfo(name, 0L);
		}
	}
	
	@Override
	protected long getLatestStartTime() {
		return latestStartTime;
	}
	
	/**
	 * Falls back to the current log when no indexed entry covers the timestamp. If the hit is an
	 * archive, the search continues inside it, which can yield null.
	 */
	@Override
	public LogFileInfo getLogContaining(long timestamp) throws IOException {
		LogFileInfo result;
		result = super.getLogContaining(timestamp);
		if (result == null) {
			result = getLatestLogFile();
		}
		if (result != null) {
			result.loadIfRequired();
			if (result instanceof ZipLogFileInfo) {
				ZipLogFileInfo z = (ZipLogFileInfo)result;
				result = getZippedLogContaining(z, timestamp);
				if (result != null) {
					result.loadIfRequired();
				}
			}
		}
		return result;
	}
	
	public List<LogFileInfo> getLogFilesOlderThan(long timestamp) {
		return getFilesOlderThan(timestamp, NormalLogFileInfo.class);
	}
	
	/**
	 * A null argument starts at the first indexed entry. An entry inside an archive moves to the
	 * next entry in that archive, and past the archive once it runs out. A plain entry equal to
	 * latest ends the walk. Any archive reached is entered at its earliest entry.
	 */
	@Override
	public LogFileInfo getNextLogFile(LogFileInfo currentLog) throws IOException {
		LogFileInfo result;
		if (currentLog == null) {
			result = getInfoSet().first();
		} else if (currentLog instanceof ZipEntryLogFileInfo) {
			ZipEntryLogFileInfo e = (ZipEntryLogFileInfo)currentLog;
			ZipLogFileInfo zip = e.getZipInfo();
			result = zip.getLoader().getNextLogFile(currentLog);
			if (result == null) {
				// Recursing with the archive itself moves on to the indexed entry that follows it.
				return getNextLogFile(zip);
			}
		} else {
			if (currentLog.equals(latest)) {
				return null;
			}
			result = getInfoSet().higher(currentLog);
			if (result == null) {
				// Past the last indexed file the walk continues into the current log, unless it is empty.
				result = getLatestLogFile();
				// Start time 0 means the current log is empty, so the walk ends instead of
				// returning an empty entry.
				if (result.getStartTime() == 0) {
					return null;
				}
			}
		}
		if (result != null) {
			result.loadIfRequired();
			if (result instanceof ZipLogFileInfo) {
				ZipLogFileInfo z = (ZipLogFileInfo)result;
				result = z.getLoader().getEarliestLogFile();
				if (result != null) {
					result.loadIfRequired();
				}
			}
		}
		return result;
	}
	
	/**
	 * Mirrors getNextLogFile: a null argument starts at the current log, archive entries step
	 * backward within their archive and then to the entry before it, and an archive reached is
	 * entered at its latest entry.
	 */
	@Override
	public LogFileInfo getPreviousLogFile(LogFileInfo currentLog) throws IOException {
		LogFileInfo result;
		if (currentLog == null) {
			result = getLatestLogFile();
		} else if (currentLog instanceof ZipEntryLogFileInfo) {
			ZipEntryLogFileInfo e = (ZipEntryLogFileInfo)currentLog;
			ZipLogFileInfo zip = e.getZipInfo();
			result = zip.getLoader().getPreviousLogFile(currentLog);
			if (result == null) {
				// Recursing with the archive itself moves to the indexed entry before it.
				result = getPreviousLogFile(zip);
			}
		} else {
			result = getInfoSet().lower(currentLog);
		}
		if (result != null) {
			result.loadIfRequired();
			if (result instanceof ZipLogFileInfo) {
				ZipLogFileInfo z = (ZipLogFileInfo)result;
				result = z.getLoader().getLatestLogFile();
				if (result != null) {
					result.loadIfRequired();
				}
			}
		}
		return result;
	}

	private LogFileInfo getZippedLogContaining(ZipLogFileInfo z, long timestamp) throws IOException {
		ZipLogLoader zipLog = z.getLoader();
		return zipLog.getLogContaining(timestamp);
	}
	
	/**
	 * A missing index file causes a full reindex rather than starting with an empty index.
	 */
	protected void loadIndex() {
		String indexName = PathStore.getPath("LogIndexPath");
		File index = new File(indexName);
		if (!index.exists()) {
			reindex();
		} else {
			FileReader reader;
			try {
				// loadIndexFile closes the reader. A read failure rebuilds the index from the log
				// directory.
				reader = new FileReader(index);
				loadIndexFile(reader);
			} catch (IOException e) {
				reindex();
			}
		}
	}
	
	private LinkedList<LogDetails> readLogFile(File file) throws IOException {
		// A null file gives null rather than an exception.
		if (file == null) {
			return null;
		} else {
			LogFileReader reader = new LogFileReader();
			return reader.readLogFile(file);
		}
	}

	/**
	 * Reads only the first event of the file, which gives its start time.
	 */
	public LinkedList<LogDetails> indexLogFile(File file) throws IOException {
		return new LogFileReader().readLogFile(file, true);
	}

	/**
	 * Clears the index and rebuilds it from the log directory, creating the directory if it does
	 * not exist. Only the first event of each plain file is read. Archives are indexed through a
	 * ZipLogLoader. A file that fails to read is skipped.
	 */
	public void reindex() {
		// Holding the set's lock keeps updateFiles from adding entries between the clear and the
		// rebuild.
		synchronized (getInfoSet()) {
			clear();
			String name = PathStore.getPath("LogPath");
			File dir = new File(name);
			if (!dir.exists()) {
				dir.mkdir();
			}
			
			File[] list = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// The match ignores case, so "PINsafe.log" is excluded as well, while
					// "PINsafe.log.1" is included.
					if (name.toLowerCase().equals("pinsafe.log")) {
						return false;
					}
					return name.toLowerCase().startsWith("pinsafe"); //$NON-NLS-1$
				}
			});
			
			if (list != null && list.length > 0) {
				LogFileReader reader = new LogFileReader();
				for (File file:list) {
					try {
						LinkedList<LogDetails> details = reader.readLogFile(file, true);
						LogFileInfo info = new NormalLogFileInfo(file.getAbsolutePath(), details);
						addToIndex(info);
						// Unloading keeps only the index data in memory; navigation calls
						// loadIfRequired before returning an entry.
						info.unload();
					} catch (IOException e) {
					}
				}
			}
			
			list = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith("log_archive_"); //$NON-NLS-1$
				}
			});
			
			if (list != null && list.length > 0) {
				for (File file:list) {
					try {
						ZipLogLoader loader = new ZipLogLoader(new ZipLogFileInfo(file));
						LinkedList<LogDetails> details = loader.loadIndex();
						// Archives are indexed by their bare file name, while plain files use
						// absolute paths.
						LogFileInfo info = new ZipLogFileInfo(file.getName(), details);
						addToIndex(info);
						info.unload();
					} catch (IOException e) {
					}
				}
			}
			
			try {
				saveIndex();
				logger.info("LOGS_INDEXED");
			} catch (IOException e) {
				// Failure to write the index is ignored.
			}
		}
	}
	
	/**
	 * Closes the writer in finally even if saveIndexFile fails; the IOException still reaches the
	 * caller.
	 */
	protected void saveIndex() throws IOException {
		String indexName = PathStore.getPath("LogIndexPath");
		File index = new File(indexName);
		FileWriter out = null;
		try {
			out = new FileWriter(index);
			saveIndexFile(out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Reads the whole file at name, adds it to the index and saves the index. A missing file or a
	 * read error leaves the index unchanged.
	 */
	public void updateFiles(String name) {
		synchronized (getInfoSet()) {
			File newFile = new File(name);
			if (newFile.exists()) {
				LogFileReader reader = new LogFileReader();
				try {
					LinkedList<LogDetails> details = reader.readLogFile(newFile);
					LogFileInfo info = new NormalLogFileInfo(name, details);
					addToIndex(info);
					saveIndex();
				} catch (IOException e) {
				}
			}
		}
		// Cleared outside the lock in every case, so the cached start time is reset even when
		// nothing was added.
		latestStartTime = 0;
	}
}
