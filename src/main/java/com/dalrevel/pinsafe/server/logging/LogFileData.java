package com.dalrevel.pinsafe.server.logging;

import java.util.LinkedList;

/**
 * The details read from one file of a PINsafeRollingFileAppender, with the index of that file: 0
 * is the current file and i is the ".i" backup. The details are null when the file does not exist.
 */
public class LogFileData {

	private final int fileIndex;

	private final LinkedList<LogDetails> details;

	public LogFileData(int fileIndex, LinkedList<LogDetails> details) {
		this.fileIndex = fileIndex;
		this.details = details;
	}

	public LinkedList<LogDetails> getDetails() {
		return details;
	}

	public int getFileIndex() {
		return fileIndex;
	}
}
