/*
 * Quartz job that ages out files in the reports folder. Files older than the delete threshold are
 * removed first; files older than the compress threshold are then moved into one zip archive named
 * after the current minute. Both thresholds are day counts read from the PINsafeReporting
 * singleton, and a zero or negative count switches that step off.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.config.PathStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job for tidying up the reports folder
 */
public class ReportTidyJob implements Job
{
	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	public void execute( JobExecutionContext context ) throws JobExecutionException
	{
    PINsafeReporting reporting = PINsafeReporting.getInstance();
    int compressDays = reporting.getCompressReportDays();
    int deleteDays = reporting.getDeleteReportDays();
    if ( compressDays <= 0 && deleteDays <= 0 )
      return;
    Calendar compressDate = Calendar.getInstance();
    // Each cut-off is now minus the day count. With compressDays 7 and deleteDays 30, files
    // untouched for over 30 days are deleted and those between 7 and 30 days old are zipped.
    if ( compressDays > 0 )
      compressDate.add( Calendar.DATE, -compressDays );
    Calendar deleteDate = Calendar.getInstance();
    if ( deleteDays > 0 )
      deleteDate.add( Calendar.DATE, -deleteDays );
    String reportLocation = PathStore.getPath( PathStore.Paths.ReportsPath );
    File reportFolder = new File( reportLocation );
    if ( !reportFolder.isDirectory() ) 
      return;
    File[] reportFiles = reportFolder.listFiles();
    if ( reportFiles == null || reportFiles.length == 0 )
      return;
    // First remove any ancient history
    if ( deleteDays > 0 )
    {
      for ( File file : reportFiles )
      {
        Calendar modDate = Calendar.getInstance();
        // A file's age is taken from its last-modified time.
        modDate.setTimeInMillis( file.lastModified() );
        if ( modDate.before( deleteDate ) )
        {
          file.delete();
        }
      }
      // The folder is listed again so that files just deleted are not offered to the compress
      // step.
      reportFiles = reportFolder.listFiles();
    }
    if ( compressDays > 0 )
    {
      Calendar today = Calendar.getInstance();
      // The name has the layout reports_yyyyMMddHHmm.zip. It is built after the listing, so the
      // new archive is never among the files being zipped. A second run in the same minute gets
      // the same name and overwrites the archive.
      String zipFileName = String.format( "%s%sreports_%04d%02d%02d%02d%02d.zip", reportLocation, File.separator,
                                           today.get( Calendar.YEAR ), today.get( Calendar.MONTH ) + 1, today.get( Calendar.DATE ),
                                           today.get( Calendar.HOUR_OF_DAY ), today.get( Calendar.MINUTE ) ); 
      FileOutputStream fileStream = null;
      ZipOutputStream zipStream = null;
      try
      {
        for ( File file : reportFiles )
        {
          Calendar modDate = Calendar.getInstance();
          modDate.setTimeInMillis( file.lastModified() );
          try
          {
            if ( modDate.before( compressDate ) )
            {
              if ( fileStream == null )
              {
                // The archive is opened only when the first qualifying file is found, so a run
                // with nothing old enough creates no zip.
                fileStream = new FileOutputStream( zipFileName );
                zipStream = new ZipOutputStream( fileStream );
              }
              // Entries use the bare file name, so every file sits at the archive root.
              String zipTag = file.getName();
              ZipEntry entry = new ZipEntry( zipTag );
              zipStream.putNextEntry( entry );
              FileInputStream fileInStrm = null;
              try
              {
                fileInStrm = new FileInputStream( file );
                byte[] buffer = new byte[ 4096 ];
                int nRead;
                // The file is copied in 4096-byte chunks until read reports no more bytes. The
                // original is deleted only after its whole entry has been written.
                do
                {
                  nRead = fileInStrm.read( buffer );
                  if ( nRead > 0 )
                    zipStream.write( buffer, 0, nRead );
                }
                while ( nRead > 0 );
              }
              finally
              {
                if ( fileInStrm != null )
                  fileInStrm.close();
              }
              file.delete();
            }
          }
          catch ( IOException e )
          {
            // Any I/O failure stops the loop and surfaces as a JobExecutionException. Files zipped
            // before it are already deleted, and the finally block still closes the archive.
            throw new JobExecutionException( e );
          }
        }
      }
      finally
      {
        try
        {
          // The zip stream is closed first so that it writes the archive's central directory
          // before the underlying file is closed.
          if ( zipStream != null )
            zipStream.close();
          if ( fileStream != null )
            fileStream.close();
        }
        catch ( IOException e )
        {
          throw new JobExecutionException( e );
        }
      }
    }
	}
}
