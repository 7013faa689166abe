/*
 * Keeps an in-memory index of log files ordered by the LogFileInfo compareTo, together with a map
 * from file name (or zip name when the file name is empty) to the same entries. Subclasses fill
 * the index through addToIndex, either directly or by replaying a saved index file through
 * loadIndexFile, which calls the abstract addToIndex(String, String, long). Lookups walk the
 * ordered set to find the first, last, next, previous or time-matching entry, loading each
 * returned entry on demand. getLogContaining descends into the loader of a ZipLogFileInfo, so one
 * loader can index archives that carry their own loaders.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

abstract class AbstractLogLoader {

	/**
	 * Writes one "start,filename,zipname" line per entry, the format loadIndexFile reads back.
	 */
	protected static void saveIndexFile(Writer writer,
			Iterator<LogFileInfo> infos) throws IOException {
		while (infos.hasNext()) {
			LogFileInfo info = infos.next();
			writer.write(String.format("%d,%s,%s\n", info.getStartTime(),
					info.getFilename(), info.getZipName()));
		}

	}

	/**
	 * Ordered by compareTo, so first() is the earliest entry and last() the latest; floor, higher
	 * and lower all depend on this order.
	 */
	private final NavigableSet<LogFileInfo> logInfoSet;

	/**
	 * Lets a re-added file replace its earlier entry instead of leaving a second copy in the set.
	 */
	private final Map<String, LogFileInfo> logInfoMap;

	protected AbstractLogLoader() {
		super();
		this.logInfoSet = new TreeSet<LogFileInfo>();
		this.logInfoMap = new TreeMap<String, LogFileInfo>();
	}

	/**
	 * Null is ignored; an existing entry under the same file name is taken out of the set first,
	 * so re-indexing a file with a new start time moves it rather than duplicating it.
	 */
	protected void addToIndex(LogFileInfo info) {
		if (info != null) {
			// first check if we are already in the file info map
			if (logInfoMap.containsKey(info.getFilename())) {
				// pull out the old reference
				LogFileInfo oldInfo = logInfoMap.get(info.getFilename());

				// remove the old one from the set
				if (oldInfo != null) {
					logInfoSet.remove(oldInfo);
				}

			}
			logInfoSet.add(info);
			// An entry with neither a file name nor a zip name goes into the set but can't be
			// found by logExists.
			if (info.getFilename() != null && !"".equals(info.getFilename())) {
				logInfoMap.put(info.getFilename(), info);
			} else if (info.getZipName() != null
					&& !"".equals(info.getZipName())) {
				logInfoMap.put(info.getZipName(), info);
			}
		}

	}

	protected abstract void addToIndex(String filename, String zipfile,
			long startTime);

	protected void clear() {
		logInfoSet.clear();
		logInfoMap.clear();
	}

	public LogFileInfo getEarliestLogFile() throws IOException {
		return logInfoSet.isEmpty() ? null : logInfoSet.first();
	}

	protected abstract LogFileInfo getEmptyEntry(long time);

	/**
	 * Stops at the first entry starting after the cutoff, since the set is in ascending order;
	 * with cutoff 100 and starts 50, 100, 150, only the first two are checked against fileClass.
	 */
	protected List<LogFileInfo> getFilesOlderThan(long cutoffDate,
			Class<? extends LogFileInfo> fileClass) {

		List<LogFileInfo> fileList = new LinkedList<LogFileInfo>();

		for (LogFileInfo info : logInfoSet) {
			if (info.getStartTime() > cutoffDate)
				break;

			if (fileClass.isInstance(info)) {
				fileList.add(info);
			}
		}
		return fileList;
	}

	/**
	 * Unlike getNext's other paths, this calls load() directly whenever the entry isn't loaded.
	 */
	protected LogFileInfo getFirst() {
		LogFileInfo info = logInfoSet.isEmpty() ? null : logInfoSet.first();

		if (info != null && !info.isLoaded()) {
			info.load();
		}
		return info;
	}

	protected int getInfoCount() {
		return logInfoSet.size();
	}

	protected NavigableSet<LogFileInfo> getInfoSet() {
		return logInfoSet;
	}

	protected Iterator<LogFileInfo> getIterator() {
		return logInfoSet.iterator();
	}

	protected LogFileInfo getLatest() throws IOException {
		LogFileInfo latest = getLatestLogFile();

		if (latest != null && !latest.isLoaded()) {
			latest.load();
		}
		return latest;
	}

	public LogFileInfo getLatestLogFile() throws IOException {
		return logInfoSet.isEmpty() ? null : logInfoSet.last();
	}

	protected abstract long getLatestStartTime();

	/**
	 * With starts 100, 200 and 300, an event at 350 returns the latest file, 250 returns the 200
	 * file, and 50 matches nothing by floor so falls back to the 100 file.
	 */
	protected LogFileInfo getLogContaining(long eventTime) throws IOException {

		// Find the log with the largest start time that is less than the given
		// event time

		long latestStartTime = getLatestStartTime();

		// if the latest start time in our index is 0
		if (latestStartTime == 0L) {
			return getLatestLogFile();
		}

		// if we have an event time that is later than the latest known log
		// start time, the event should be in a current log
		if (eventTime >= latestStartTime) {
			return getLatestLogFile();
		}

		// getEmptyEntry builds a probe carrying only the event time, so floor returns the entry
		// with the greatest start time not after it.
		LogFileInfo match = logInfoSet.floor(getEmptyEntry(eventTime));

		if (match == null) {
			// An empty set reaches getLatestLogFile, which then gives null.
			match = (logInfoSet.size() == 0) ? getLatestLogFile() : logInfoSet
					.first();
		}

		if (match != null) {
			match.loadIfRequired();
			// An archive entry is loaded first so its own loader can search inside it for the
			// event.
			if (match instanceof ZipLogFileInfo) {
				match = ((ZipLogFileInfo) match).getLoader().getLogContaining(
						eventTime);

			}
		}
		return match;
	}

	protected LogFileInfo getNext(LogFileInfo current) {
		if (current == null) {
			return getFirst();
		}

		LogFileInfo next = logInfoSet.higher(current);

		if (next != null) {
			next.loadIfRequired();
		}
		return next;
	}

	public LogFileInfo getNextLogFile(LogFileInfo current) throws IOException {
		LogFileInfo next;
		if (current == null) {
			next = getEarliestLogFile();
		} else {
			// Returning early for the last entry avoids calling higher on it.
			if (current.equals(logInfoSet.last())) {
				return null;
			}
			next = logInfoSet.higher(current);
			if (next == null) {
				return null;
			}
		}
		if (next != null) {
			next.loadIfRequired();
		}
		return next;
	}

	/**
	 * A null current starts from the latest entry, walking backwards in time.
	 */
	protected LogFileInfo getPrevious(LogFileInfo current) throws IOException {
		if (current == null) {
			return getLatest();
		}
		LogFileInfo prev = logInfoSet.lower(current);

		if (prev != null) {
			prev.loadIfRequired();
		}
		return prev;
	}

	public LogFileInfo getPreviousLogFile(LogFileInfo current)
			throws IOException {
		LogFileInfo prev;
		if (current == null) {
			prev = getLatestLogFile();
		} else {
			prev = logInfoSet.lower(current);

		}
		if (prev != null) {
			prev.loadIfRequired();
		}
		return prev;
	}

	/**
	 * The reader passed in is closed when this returns, even on error.
	 */
	protected void loadIndexFile(Reader input) throws IOException {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(input);

			String line;

			do {
				line = reader.readLine();
				if (line != null && !"".equals(line)) {
					// Because split drops trailing empty fields, a saved line like "123,app.log,"
					// yields two items and the zip name becomes "".
					String[] items = line.split(",");
					if (items != null && items.length > 1) {
						try {
							// A line whose first field isn't a number is skipped silently, as is
							// one with fewer than two fields.
							long startTime = Long.parseLong(items[0]);

							String filename = items[1];
							String zipfile = (items.length == 2) ? "" : items[2];

							addToIndex(filename, zipfile, startTime);
						}

						catch (NumberFormatException nfe) {

						}

					}
				}
			} while (line != null);
		} finally {
			if (reader != null)
				reader.close();
		}

	}

	protected boolean logExists(String filename) {
		return logInfoMap.containsKey(filename);
	}

	protected void saveIndexFile(Writer writer) throws IOException {
		saveIndexFile(writer, getIterator());
	}

}
