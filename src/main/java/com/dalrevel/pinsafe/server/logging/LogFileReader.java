package com.dalrevel.pinsafe.server.logging;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

class LogFileReader extends AbstractLogReader {
	private static PINsafeLogger logger = PINsafeLogger
			.getLogger(LogFileReader.class);

	@Override
	protected PINsafeLogger getLogger() {
		return logger;
	}

	/**
	 * Read the log file and return the line information for the log entries
	 * contained in the file
	 * 
	 * @param inFile
	 *            the file to read
	 * @return a list fo the logdetails or null if the file does not exist, or
	 *         if it cannot be read
	 * @throws IOException
	 *             on any IO error
	 */
	public LinkedList<LogDetails> readLogFile(File inFile) throws IOException {
		return readLogFile(inFile, false);
	}

	/**
	 * As readLogFile(File), but when indexing only the first event of the file is kept, which is
	 * enough to give the file's start time.
	 */
	public LinkedList<LogDetails> readLogFile(File inFile, boolean indexing) throws IOException {

		// Directories and missing files give null rather than an exception.
		if (inFile == null || !inFile.isFile()) {
			return null;
		}

		// The size is taken before reading. It is the upper bound used when splitting the file
		// after a parse error.
		long fileSize = inFile.length();

		LogStreamReader xStream = new LogStreamReader(inFile);

		try {
			return readLogEntries(xStream, fileSize, indexing);
		} finally {
			// The stream is also closed inside readLogEntries, so it is closed twice.
			xStream.close();
		}

	}
}
