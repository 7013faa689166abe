package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.LinkedList;

/**
 * An abstract base class for holding information about a log file.
 * 
 */
abstract class AbstractLogFileInfo implements LogFileInfo {

	/**
	 * Retrieve the filename from a full, qualified filename
	 * 
	 * @param fullname
	 *            the fully qualified name
	 * @return the just the filename, or an empty string
	 */
	protected static String getFilename(String fullname) {
		// A null name gives an empty string rather than null, so callers can compare or
		// concatenate without checking.
		if (fullname == null) {
			return "";
		}

		// Only the last separator counts, so on Unix "/logs/a.xml" gives "a.xml"; a name with no
		// separator is returned unchanged.
		int pos = fullname.lastIndexOf(SEPARATOR);
		return (pos < 0) ? fullname : fullname.substring(pos + 1);
	}

	/**
	 * Build a full, qualified LogFile name
	 * 
	 * @param filename
	 *            the base filename
	 * @return the fully qualified name, or the log path if no filename is given
	 */
	protected static String getFullName(String filename) {
		// The log path is joined with no separator added, so it must already end in one: "a.xml"
		// becomes logPath + "a.xml".
		String logPath = PathStore.getPath(PathStore.Paths.LogPath);

		if (filename == null) {
			return logPath;
		}

		// if there is already a separator in the filename, assume that it is
		// fully qualifies
		if (filename.indexOf(SEPARATOR) >= 0) {
			return filename;
		}

		// otherwise add the logpath
		return logPath + filename;

	}

	private static char SEPARATOR = File.separatorChar;

	private long startTime;
	private long endTime;
	protected SoftReference<LinkedList<LogDetails>> details;
	private boolean loaded;

	public AbstractLogFileInfo(LinkedList<LogDetails> details) {
		this.details = new SoftReference<LinkedList<LogDetails>>(details);

		if (details != null && details.size() > 0) {
			// Details are held newest first, so for timestamps [300, 200, 100] the start time is
			// 100 and the end time is 300.
			startTime = details.getLast().getTimestamp();
			endTime = details.getFirst().getTimestamp();
			loaded = true;
		} else {
			loaded = false;
		}
	}

	public AbstractLogFileInfo(long startTime) {
		details = null;
		this.startTime = startTime;
		// -1 marks an end time that is not yet known.
		this.endTime = -1L;
		this.loaded = false;
	}

	@Override
	public int compareTo(LogFileInfo other) {
		long diff = getStartTime() - other.getStartTime();
		// Returns only the sign, because casting a long difference to int could overflow and flip
		// the order.
		return (diff == 0) ? 0 : (diff < 0) ? -1 : 1;
	}

	@Override
	public boolean equals(Object o) {

		if (o == null)
			return false;
		// Equality, like ordering, uses the start time alone, so a sorted set keeps only one info
		// per start time.
		return getStartTime() == ((AbstractLogFileInfo) o).getStartTime();

	}

	@Override
	public LinkedList<LogDetails> getDetails() {
		// This can still be null while loaded if the soft reference has been collected.
		return isLoaded() ? details.get() : null;
	}

	public long getEndTime() {
		return endTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean loadIfRequired() {
		if (loaded) {
			return true;
		} else {
			return load();
		}

	}

	protected void setEndTime(long time) {
		endTime = time;
	}

	protected void setLoaded(boolean value) {
		loaded = value;
	}

	protected void setStartTime(long time) {
		startTime = time;
	}

	@Override
	public void unload() {
		if (loaded) {
			details.clear();
			loaded = false;
		}
	}
	
}
