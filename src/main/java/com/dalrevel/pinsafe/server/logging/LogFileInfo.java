package com.dalrevel.pinsafe.server.logging;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * Interface for accessing information on and log file entries in a log file
 * 
 */
public interface LogFileInfo extends Comparable<LogFileInfo> {

	/**
	 * Delete the log file information from disk. This will delete the zip
	 * archive in this log info originated in one and the information of this
	 * log file in the archive.
	 * 
	 * @return true if the deletion was sucessful, false otherwise.
	 * @throws IOException
	 *             on any attempt to fail a delete operation
	 */
	public boolean delete() throws IOException;

	/**
	 * Retrieve the log entry details
	 * 
	 * @return if the log file information is loaded, a List of the
	 *         LogDetails entries, otherwise null
	 */
	public LinkedList<LogDetails> getDetails();

	/**
	 * Retrieve the filename of this log file information
	 * 
	 * @return the name of the log file
	 */
	public String getFilename();

	/**
	 * Retrieve the fully qualified name of this root file
	 * 
	 * @return the full filename
	 */
	public String getFullName();

	/**
	 * Retrieve a Reader for the XML stream of the information in this log file
	 * info.
	 * 
	 * @return an InputStreamReader for the enclosed information
	 * @throws IOException
	 *             on any I/O error
	 */
	public InputStreamReader getReader() throws IOException;

	/**
	 * The start time is the only key for ordering and equality between log infos.
	 */
	public long getStartTime();

	/**
	 * Retrieve the zipfile name of this log file information
	 * 
	 * @return the name of the zip or ""
	 */
	public String getZipName();

	/**
	 * True once the details are available through getDetails; false after unload.
	 */
	public boolean isLoaded();

	/**
	 * loadIfRequired returns this result unchanged when the info is not yet loaded, and calls this
	 * only when isLoaded is false.
	 */
	public boolean load();

	/**
	 * Load information from the log file if it is not already loaded
	 * 
	 * @return true if the load completed, and false otherwise
	 */
	public boolean loadIfRequired();

	/**
	 * Unload all of the information from this LoggInfo
	 */
	public void unload();
}
