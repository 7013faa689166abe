/*
 * Runs one scheduled report as a Quartz job: execute resolves the schedule name, looks the
 * ScheduledReport up in the PINsafeReporting singleton, runs its definition, writes the result to
 * a time-stamped file in the reports folder and, when the schedule asks for it, mails that file.
 * replaceFields fills placeholders in the mail subject from the same instant that named the file,
 * so subject and filename agree. Failures after the lookup are caught and logged, so the scheduler
 * never sees an exception from this job.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.utility.SmtpMailing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that runs a scheduled report and optionally emails the result
 */
public class ReportRunner implements Job
{
  /**
   *  Logger object used by this command
   */
  private final static PINsafeLogger logger = PINsafeLogger                   .getLogger( ReportRunner.class );

  /* (non-Javadoc)
   * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
   */
  public void execute( JobExecutionContext context ) throws JobExecutionException
  {
    JobDataMap jobDataMap = context.getMergedJobDataMap();
    // The schedule name comes from the "REPORT" entry of the merged job data map, which combines
    // the job's and the trigger's data.
    String scheduleName = (String)jobDataMap.get( "REPORT" );
    // Fall back to the schedule name encoded in the job name
    if ( scheduleName == null )
    {
      String jobName = context.getJobDetail().getName();
      // Without that entry the name must follow this prefix in the job name; for example a job
      // named "PINSAFE_REPORT.weekly" runs the schedule "weekly". Any other job name leaves it
      // null, and the job logs an error and stops.
      String prefix = "PINSAFE_REPORT.";
      if ( jobName.startsWith( prefix ) )
      {
        scheduleName = jobName.substring( prefix.length() );
      }
      if ( scheduleName == null )
      {
        logger.error( "REPORT_ERROR_NO_REPORT" );
        return;
      }
    }
    PINsafeReporting reporting = PINsafeReporting.getInstance();
    ScheduledReport report = reporting.getScheduledReport( scheduleName );
    if ( report == null )
    {
      logger.error( "REPORT_ERROR_NO_SUCH_REPORT", scheduleName );
      return;
    }
    try
    {
      ReportDefinition def = report.getDefinition();
      String filename = report.getFilename();
      ReportFormat format = report.getFormat();
      List<String> errors = new LinkedList<String>();

      if ( report != null )
      {
        ReportResult result = reporting.runReport( def, errors );
        String reportPath = PathStore.getPath( PathStore.Paths.ReportsPath );
        
        // Fallback name used when the schedule has none: the extension is xml for XML output and
        // txt for anything else.
        if ( filename == null )
        {
          filename = "report_%d-%t.";
          if ( format == ReportFormat.XML )
            filename += "xml";
          else
            filename += "txt";
        }
        // %d becomes the date as yyyyMMdd and %t the time as HHmm, both taken from one Date so
        // they describe the same instant; at 14:05, "report_%d-%t.xml" becomes
        // "report_<yyyyMMdd>-1405.xml".
        SimpleDateFormat dfmt = new SimpleDateFormat( "yyyyMMdd" );
        SimpleDateFormat tfmt = new SimpleDateFormat( "HHmm" );
        Date time = new Date();
        String today = dfmt.format( time );
        String now = tfmt.format( time );
        filename = filename.replace( "%d", today ).replace( "%t", now );
        // The name is appended to the reports path with no separator inserted, so that path has to
        // end in one for the file to land inside the folder. FileWriter overwrites a file of the
        // same name, such as one from an earlier run in the same minute.
        String filePath = String.format( "%s%s", reportPath, filename );
        
        OutputStreamWriter writer = null;
        boolean fileExists = false;
        try
        {
          // FileWriter creates the file before the format is checked, so a format other than XML
          // or CSV leaves an empty file and still logs completion. fileExists stays false in that
          // case, so no mail is sent.
          writer = new FileWriter( filePath );
          switch ( format )
          {
            case XML:
            {
              new XmlReportExporter().exportResults( reporting, def, result, writer );
              fileExists = true;
              break;
            }
            case CSV:
            {
              new CSVReportExporter().exportResults( reporting, def, result, writer );
              fileExists = true;
              break;
            }
            default:
              break;
          }
          logger.info( "REPORT_COMPLETED", scheduleName, filePath );
        }
        finally
        {
          // The writer is closed before any mailing, so the exported content is on disk before the
          // file is read back or attached.
          if ( writer != null )
            writer.close();
        }
        if ( report.isEmail() && fileExists )
        {
          String sourceEmail = reporting.getSourceEmail();
          String destEmail = reporting.getDestEmail();
          String emailSubject = reporting.getEmailSubject();

          // Sender and recipient come from global reporting settings, not from the schedule. If
          // either is missing or empty, only a warning is logged.
          if ( sourceEmail != null && !"".equals( sourceEmail ) && destEmail != null
              && !"".equals( destEmail ) )
          {
            if ( emailSubject == null || "".equals( emailSubject ) )
              emailSubject = "Swivel report: %NAME @ %{hh:mm} on %{dd/MM/yyyy}";
            // The time that named the file also fills the %{...} fields.
            emailSubject = replaceFields( emailSubject, report, time );
            SmtpMailing.Mailer mailer = SmtpMailing.getInstance().getMailer();
            mailer.setFrom( sourceEmail );
            mailer.setTo( destEmail );
            mailer.setSubject( emailSubject );
            String type = reporting.getEmailType();
            StringBuffer content = new StringBuffer();
            final File file = new File( filePath );
            // "inline" copies the file into the mail body line by line with "\n" endings.
            // "attached" and "zipped" send the file with an empty body. Any other type sends an
            // empty body with no attachment.
            if ( "inline".equals( type ) )
            {
              FileReader reader = new FileReader( file );
              BufferedReader bReader = new BufferedReader( reader );
              try
              {
                String line;
                while ( ( line = bReader.readLine() ) != null )
                {
                  content.append( line );
                  content.append( "\n" );
                }
              }
              finally
              {
                bReader.close();
              }
            }
            else if ( "attached".equals( type ) )
              mailer.addAttachment( file );
            else if ( "zipped".equals( type ) )
              mailer.addAndZipAttachment( file );
            mailer.sendMail( content.toString() );
          }
          else
            logger.warn( "REPORTING_NO_EMAIL_ADDRESS" );
        }
      }
    }
    catch ( Throwable t )
    {
      // Catching Throwable also keeps runtime errors from the exporters or the mailer inside the
      // job; each is logged with the schedule name.
      logger.externalError( "REPORT_FAILED", t, scheduleName );
    }
  }

  /**
   * Replaces %NAME with the report name and each %{pattern} with the time formatted by that pattern
   */
  private String replaceFields( String emailSubject, ScheduledReport report, Date time )
  {
    // Example: with report name "daily" and time 14:05, "%NAME @ %{HH:mm}" becomes "daily @
    // 14:05".
    String result = emailSubject.replace( "%NAME", report.getName() );
    int startPos;
    int endPos = 0;
    // endPos holds the scan position. After a replacement it points just past the inserted text,
    // so that text is never rescanned. A "%{" with no closing brace ends the loop.
    while ( ( startPos = result.indexOf( "%{", endPos ) ) >= 0 )
    {
      startPos += 2;
      endPos = result.indexOf( '}', startPos );
      if ( endPos < 0 )
        break;
      // If SimpleDateFormat rejects the pattern it throws IllegalArgumentException; the field is
      // then left as written, and scanning resumes from its closing brace.
      try 
      {
        SimpleDateFormat dfmt = new SimpleDateFormat( result.substring( startPos, endPos ) );
        String formatted = dfmt.format( time );
        result = result.substring( 0, startPos - 2 ) + formatted 
                       + result.substring( endPos + 1 ); 
        endPos = startPos - 2 + formatted.length();
      } 
      catch( IllegalArgumentException iaex ) 
      { 
      }
    }
    return result;
  }
}
