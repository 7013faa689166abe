/*
 * Quartz job that ages out old log files using two day counts from the logging configuration. Log
 * files older than the compress cutoff are zipped into one dated archive and then deleted.
 * Archives older than the delete cutoff are then removed, or plain log files if compression is
 * off. Both cutoffs move one shared Calendar back in turn, so the delete age counts from today.
 * The log index is rebuilt at the end, and an IOException is logged and rethrown as a
 * JobExecutionException.
 */
package com.dalrevel.pinsafe.server.logging;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PINsafeLogTidy implements Job {

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PINsafeLogTidy.class);
	
	private LogFileInfo compressFiles(LogLoader loader, Calendar compressBefore) throws IOException
	{
		long timestamp = compressBefore.getTimeInMillis();
		List<LogFileInfo> compressList = loader.getLogFilesOlderThan(timestamp);

		// Only create the zip file if there is something to compress
		if (compressList.size() == 0) {
			return null;
		}

		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		// The archive name holds the compress cutoff day formatted as yyyyMMdd.
		String zipFileName = String.format("log_archive_%s.zip", format.format(compressBefore.getTime()));
		
		logger.info("LOG_ZIP_FILE_CREATED", zipFileName);
		ZipLogLoader.saveZipFile(String.format("%s%s", PathStore.getPath("LogPath"), zipFileName), compressList);
		// Originals are deleted only after saveZipFile returns, so if it throws no log file is
		// removed.
		deleteLogFiles(loader, compressBefore);
		return new ZipLogFileInfo(zipFileName, timestamp);
	}
	
	private void deleteCompressedFiles(LogLoader loader, Calendar deleteBefore) throws IOException
	{
		List<LogFileInfo> deleteList = loader.getCompressedFilesOlderThan(deleteBefore.getTimeInMillis());
		int count = 0;
		
		for (LogFileInfo file : deleteList) {
			File logfile = new File(file.getFullName());
			
			if (logfile.exists()) {
				logfile.delete();
				count++;
			}
		}
		
		// One deletion logs a file name; several log only a count.
		if (count == 1) {
			logger.info("LOG_ZIP_FILE_DELETED", deleteList.get(0).getFilename());
		} else if (count > 0) {
			logger.info("LOG_ZIP_FILES_DELETED", count);
		}
}
	
	private void deleteLogFiles(LogLoader loader, Calendar deleteBefore) throws IOException
	{
		List<LogFileInfo> deleteList = loader.getLogFilesOlderThan(deleteBefore.getTimeInMillis());
		int count = 0;
		
		for (LogFileInfo file : deleteList) {
			File logfile = new File(file.getFullName());
			
			if (logfile.exists()) {
				logfile.delete();
				count++;
			}
		}
		
		if (count == 1) {
			logger.info("LOG_FILE_DELETED", deleteList.get(0).getFilename());
		} else if (count > 0) {
			logger.info("LOG_FILES_DELETED", count);
		}
	}
	
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		logger.info("LOG_TIDY_JOB_STARTED");
		ConfigurationGroup logConfig = ConfigurationStore.getSection("logging").getGroup("xml");
		long deleteLength = logConfig.getLong("logdeletedays");
		long compressLength = logConfig.getLong("logcompressdays");
		
		// Zero for both settings means tidying is disabled.
		if (deleteLength == 0 && compressLength == 0) {
			return;
		}
		
		// If files reach the delete age no later than the compress age, compressing is pointless,
		// so they are deleted directly.
		if (compressLength >= deleteLength && deleteLength > 0) {
			compressLength = 0;
		}
		
		Calendar cutoff = Calendar.getInstance();
		LogLoader loader = LogLoader.getInstance();
		
		try {
			if (compressLength > 0) {
				cutoff.add(Calendar.DAY_OF_YEAR, -(int)compressLength);
				compressFiles(loader, cutoff);
				
				if (deleteLength > 0) {
					// The cutoff already sits compressLength days back, so only the rest is added:
					// delete 30 and compress 7 give 23 more days, ending 30 days back.
					deleteLength = deleteLength - compressLength;
				}
			}
			
			if (deleteLength > 0) {
				cutoff.add(Calendar.DAY_OF_YEAR, -(int)deleteLength);
				
				if (compressLength > 0) {
					// With compression on, nothing older than the compress cutoff remains
					// unzipped, so only archives are deleted.
					deleteCompressedFiles(loader, cutoff);
				} else {
					deleteLogFiles(loader, cutoff);
				}
			}
			
			loader.reindex();
			logger.info("LOG_TIDY_JOB_COMPLETE");
		} catch (IOException error) {
			logger.error("LOG_TIDY_ERROR", error);
			throw new JobExecutionException(error);
		}
	}	
}
