/*
 * Extends the log4j rolling file appender with an index of its files, where slot 0 is the live
 * file and slot n is the file with suffix .n. Each slot records the file's start time and softly
 * caches its parsed entries. The lookup methods read a file through LogFileReader when its slot is
 * missing and store the result in pointers. rollOver shifts the index so each slot keeps matching
 * its renamed file.
 */
package com.dalrevel.pinsafe.server.logging;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedList;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

class PINsafeRollingFileAppender extends RollingFileAppender {

	/**
	 * Cache entry for one file: startTime is the timestamp of the last parsed entry, and details
	 * are held softly, so after garbage collection getDetails returns null and callers reread the
	 * file.
	 */
	private class LogFileInfo {

		private SoftReference<LinkedList<LogDetails>> details;

		private long startTime;

		public LogFileInfo(LinkedList<LogDetails> details) {
			this.details = new SoftReference<LinkedList<LogDetails>>(details);
			if ((details != null) && (details.size() > 0)) {
				this.startTime = details.getLast().getTimestamp();
			}
		}

		public LogFileInfo(long startTime) {
			details = null;
			this.startTime = startTime;
		}

		public LinkedList<LogDetails> getDetails() {
			return details == null ? null : details.get();
		}

		public long getStartTime() {
			return startTime;
		}
	}

	private LinkedList<LogFileInfo> pointers;

	public PINsafeRollingFileAppender() {
		super();

		pointers = new LinkedList<LogFileInfo>();
	}

	public PINsafeRollingFileAppender(Layout l, String filename)
			throws IOException {
		super(l, filename);

		pointers = new LinkedList<LogFileInfo>();
	}

	public PINsafeRollingFileAppender(Layout l, String filename, boolean append)
			throws IOException {
		super(l, filename, append);

		pointers = new LinkedList<LogFileInfo>();
	}

	/**
	 * Returns the first slot whose start time is before timestamp; at the first null slot or past
	 * the end it returns the negated index. With start times [500, 300], timestamp 400 gives 1 and
	 * 200 gives -2. A null slot 0 yields -0, which is just 0, so getLogContaining checks for it
	 * separately.
	 */
	private int getFileIndex(long timestamp) {
		int i;

		for (i = 0; i < pointers.size(); i++) {
			if (pointers.get(i) == null) {
				return -i;
			} else if (pointers.get(i).getStartTime() < timestamp) {
				return i;
			}
		}

		return -i;
	}

	private File getIndexedLogFile(int fileIndex) {
		File file;

		String fileName = getFile();
		if (fileIndex > 0) {
			file = new File(fileName + "." + fileIndex);
		} else {
			file = new File(fileName);
		}

		if (!file.exists()) {
			return null;
		}

		return file;
	}

	public LogFileData getLatestLogFile()
			throws IOException {
		LinkedList<LogDetails> details = readLogFile(0);

		if ((details != null) && (details.size() > 0)) {
			long timestamp = details.getLast().getTimestamp();
			if (pointers.size() == 0) {
				pointers.add(new LogFileInfo(timestamp));
			} else {
				pointers.set(0, new LogFileInfo(timestamp));
			}
		}

		return new LogFileData(0, details);
	}

	public LogFileData getLogContaining(long timestamp)
			throws IOException {
		int fileIndex = getFileIndex(timestamp);
		LinkedList<LogDetails> details;

		// Unknown slot: load it, then step to older files while the start time is after timestamp,
		// caching each one; if the files run out, details stays null.
		if ((fileIndex < 0)
				|| ((fileIndex == 0) && (pointers.size() > 0) && (pointers.get(0) == null))) {
			fileIndex = -fileIndex;
			if ((fileIndex == pointers.size()) || (pointers.get(fileIndex) == null)) {
				details = readLogFile(fileIndex);
				if (fileIndex == pointers.size()) {
					pointers.add(new LogFileInfo(details));
				} else {
					pointers.set(fileIndex, new LogFileInfo(details));
				}
			} else {
				details = pointers.get(fileIndex).getDetails();
				if (details == null) {
					details = readLogFile(fileIndex);
					pointers.set(fileIndex, new LogFileInfo(details));
				}
			}

			long nextTimestamp = pointers.get(fileIndex).getStartTime();

			while (nextTimestamp > timestamp) {
				File nextFile = getIndexedLogFile(++fileIndex);

				if (nextFile == null) {
					details = null;
					break;
				}

				details = readLogFile(nextFile);
				if (fileIndex < pointers.size()) {
					pointers.set(fileIndex, new LogFileInfo(details));
				} else {
					pointers.add(new LogFileInfo(details));
				}
				nextTimestamp = pointers.get(fileIndex).getStartTime();
			}
		} else {
			// An empty index also comes back as 0 from getFileIndex, so the live file is read and
			// cached; a known slot whose details were collected is reread but not stored again.
			if (pointers.size() == 0) {
				details = readLogFile(0);
				fileIndex = 0;
				pointers.add(new LogFileInfo(details));
			} else {
				details = pointers.get(fileIndex).getDetails();
				if (details == null) {
					details = readLogFile(fileIndex);
				}
			}
		}

		return new LogFileData(fileIndex, details);
	}

	public LogFileData getLogFileData(int fileIndex)
			throws IOException {
		LinkedList<LogDetails> details;

		// An index equal to pointers.size() is allowed, so the next older file can be read and
		// appended to the index.
		if ((fileIndex < 0) || (fileIndex > pointers.size())) {
			return new LogFileData(fileIndex, null);
		} else if (fileIndex == 0) {
			return getLatestLogFile();
		}

		if ((fileIndex > 0) && (fileIndex < pointers.size())
				&& (pointers.get(fileIndex) != null)) {
			details = pointers.get(fileIndex).getDetails();
			if (details != null) {
				return new LogFileData(fileIndex, details);
			}
		}

		details = readLogFile(fileIndex);

		if (details != null) {
			if (pointers.size() > fileIndex) {
				pointers.set(fileIndex, new LogFileInfo(details));
			} else {
				pointers.add(new LogFileInfo(details));
			}
		}

		return new LogFileData(fileIndex, details);
	}

	private LinkedList<LogDetails> readLogFile(File logFile)
			throws IOException {
		if (logFile == null) {
			return null;
		}

		LogFileReader reader = new LogFileReader();
		return reader.readLogFile(logFile);
	}

	private LinkedList<LogDetails> readLogFile(int fileIndex)
			throws IOException {
		return readLogFile(getIndexedLogFile(fileIndex));
	}

	/**
	 * Overridden so that the cached log file information is shifted along with the rolled files
	 */
	@Override
	public void rollOver() {
		// The superclass renames each file to the next suffix; a null at the front shifts every
		// slot by one to match, and the oldest slot is dropped once the index exceeds the backup
		// count.
		super.rollOver();

		synchronized (pointers) {
			pointers.addFirst(null);
			if (pointers.size() > this.getMaxBackupIndex()) {
				pointers.removeLast();
			}
		}
	}
}
