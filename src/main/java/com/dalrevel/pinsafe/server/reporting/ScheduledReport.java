package com.dalrevel.pinsafe.server.reporting;

/**
 * This class defines a report which can be run periodically by the scheduler
 */
public class ScheduledReport
{
  /** The definition of this report */
  private ReportDefinition definition;
  /** The schedule for this report */
  private String schedule = "";
  /** Flags whether the report should be run or not */
  private boolean enabled = false;
  /** The name of this report instance */
  private final String name;
  /** Filename to save report to */
  private String filename = "report_%d-%t";
  /** File format for this report */
  private ReportFormat format = ReportFormat.None;
  /** Whether to trigger an email */
  private boolean email = false;
  
  /**
   * Constructor
   */
  public ScheduledReport( String name )
  {
    this.name = name;
    // This starts from an empty definition.
    definition = new ReportDefinition();
  }
  
  /**
   * Constructor
   * @param name
   * @param def
   */
  public ScheduledReport( String name, ReportDefinition def )
  {
    this.name = name;
    // The report holds its own ReportDefinition built from def, so param values set per schedule
    // do not go into def.
    definition = new ReportDefinition( def );
  }
  /**
   * @return the definition
   */
  public ReportDefinition getDefinition()
  {
    return definition;
  }
  /**
   * @return the filename
   */
  public String getFilename()
  {
    // The default has no extension; ReportScheduleReader adds one when the attribute is missing.
    return filename;
  }
  /**
   * @return the format
   */
  public ReportFormat getFormat()
  {
    // This defaults to None, for which ReportRunner writes no content.
    return format;
  }
  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }
  /**
   * @return the schedule
   */
  public String getSchedule()
  {
    return schedule;
  }
  /**
   * @return the email
   */
  public boolean isEmail()
  {
    return email;
  }

  /**
   * @return the enabled
   */
  public boolean isEnabled()
  {
    return enabled;
  }
  /**
   * @param def the definition to set
   */
  public ReportDefinition setDefinition( ReportDefinition def )
  {
    // A null argument keeps the current definition. The return value is the held definition, not
    // the argument.
    if ( def != null )
    {
      definition = new ReportDefinition( def );
    }
    return definition;
  }
  /**
   * @param email the email to set
   */
  public void setEmail( boolean email )
  {
    this.email = email;
  }
  /**
   * @param enabled the enabled to set
   */
  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }
  /**
   * @param filename the filename to set
   */
  public void setFilename( String filename )
  {
    this.filename = filename;
  }
  /**
   * @param format the format to set
   */
  public void setFormat( ReportFormat format )
  {
    this.format = format;
  }
  /**
   * @param schedule the schedule to set
   */
  public void setSchedule( String schedule )
  {
    this.schedule = schedule;
  }

}
