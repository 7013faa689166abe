/*
 * Manages report definitions and scheduled reports. loadReportDefinitions reads definitions and
 * schedules from two XML files, keys the definitions by name, and registers a cron job for each
 * enabled schedule. execute serves the report web page: it picks a definition, fills its
 * parameters from the request, runs the query through runReport and keeps the result in the
 * session. updateSchedule and modifyReport apply form edits to scheduled reports, rewrite the
 * schedule file through scheduleToXml and reschedule the matching job. configure must run first,
 * and the paging state lives on the one shared instance.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.job.JobScheduler;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.Database;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** This is the main Reporting Module for the PINsafe system. This is a singleton class
 * and has methods for accessing and processing reports both from the admin console
 * and from reporting Jobs. */
public class PINsafeReporting implements ConfigurationListener {
	/** Email content types */
	public static final String EMAIL_TYPE_ZIPPED = "zipped";
	public static final String EMAIL_TYPE_ATTACHED = "attached";
	public static final String EMAIL_TYPE_INLINE = "inline";
	/**
	 * Private, unlike the other types, and listed first in EMAIL_TYPES, the option list registered
	 * for the emailtype choice.
	 */
	private static final String EMAIL_TYPE_NONE = "none";
	/**
	 * Default for the emailsubject setting registered in configure; %NAME is the token held in
	 * REPORT_NAME.
	 */
	public static final String DEFAULT_EMAIL_SUBJECT = "Swivel report: %NAME @ %{hh:mm} on %{dd/MM/yyyy}";
	
	/** String that will be replaced with the report name */
	public static final String REPORT_NAME = "%NAME";
	
	/**
	 * Key in the job parameter map under which each scheduled job passes its scheduled report's
	 * name to ReportRunner.
	 */
	public static final String REPORT_DEF_NAME = "REPORT";
	
	/** Report Jobs are prefixed with this string */
	public static final String JOB_PREFIX = "PINSAFE_REPORT.";

	/** Email types */
	private static String[] EMAIL_TYPES = {EMAIL_TYPE_NONE, EMAIL_TYPE_INLINE, EMAIL_TYPE_ATTACHED, EMAIL_TYPE_ZIPPED};
	
	/** Default number of rows to show in a table */
	private static final int DEFAULT_ROWS_PER_PAGE = 50;
	
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(PINsafeReporting.class);
	
	/** The list of report definitions */
	private List<ReportDefinition> reportList;
	
	/** A map of report definitions */
	private Map<String, ReportDefinition> reports = new TreeMap<String, ReportDefinition>();
	
	/** The number of rows to display in a table */
	private int rowsPerPage = DEFAULT_ROWS_PER_PAGE;
	
	/** The first row index to render */
	private int startRow = 0;
	
	/** Map of scheduled reports */
	private ConcurrentHashMap<String, ScheduledReport> scheduledReports;
	
	/** Configuration */
	private ConfigurationGroup reportConfigGroup;
	/**
	 * These four email settings are copied from the configuration group by reloadConfiguration and
	 * refreshed on each later configuration change.
	 */
	private String sourceEmail;
	private String destEmail;
	private String emailSubject;
	private String emailType;
	
	/**
	 * Created lazily by getInstance; every caller then shares this one object, including its
	 * paging state.
	 */
	private static PINsafeReporting instance = null;
	
	/** Must use to get an instance of the module */
	public static PINsafeReporting getInstance() {
		if(instance == null) {
			instance = new PINsafeReporting();
		}
		return instance;
	}
	
	/**
	 * Private, so instances come only from getInstance; the fields are filled later by configure
	 * and loadReportDefinitions.
	 */
	private PINsafeReporting() {
		
	}
	
	/**
	 * Puts the new schedule into the map under its name, replacing any existing entry with that
	 * name; nothing is written to the schedule file here.
	 */
	private ScheduledReport addScheduledReport(String name, ReportDefinition def) {
		ScheduledReport report = new ScheduledReport(name, def);
		scheduledReports.put(name, report);
		return report;
	}

	/** Configure this module. */
	public void configure() {
		// Receives any messages from the tidy-job scheduling done by the first reloadConfiguration
		// call below.
		List<String> errors = new LinkedList<String>();
		
		/* Register Admin Interface Configuration*/
		ConfigurationSection policySection = ConfigurationStore.getSection("policy");
		// Registers the reporting settings and their defaults under the policy section, so they
		// exist before reloadConfiguration reads them.
		reportConfigGroup = policySection.registerGroup("reporting");
		reportConfigGroup.registerSchedule("reporttidyschedule", "");
		reportConfigGroup.registerLong("compressdays", 60L);
		reportConfigGroup.registerLong("deletedays", 180L);
		reportConfigGroup.registerString("sourceemail", "Reporting@Swivel");
		reportConfigGroup.registerString("destemail", "");
		reportConfigGroup.registerString("emailsubject", DEFAULT_EMAIL_SUBJECT);
		reportConfigGroup.getChoice("emailtype").registerOptions(EMAIL_TYPES);
		
		// Definitions and schedules are loaded first. The listener is added last, so later changes
		// to the group call reloadConfiguration again.
		loadReportDefinitions();
		reloadConfiguration(reportConfigGroup, errors, null);
		reportConfigGroup.addListener(this);
	}
	
	/** Run a report on a web page. */
	public ReportingDetail execute(HttpServletRequest request) {
		// Returns the selected definition, any result to display, and the errors collected along
		// the way.
		ReportingDetail detail = new ReportingDetail();
		List<String> errors = detail.getErrors();
		// Re-reads both XML files on each page request, so edits to them show up. This also
		// reschedules every enabled scheduled job.
		loadReportDefinitions();
		String runReport = request.getParameter("runReport");
		String report = request.getParameter("report");
		// Both rows_per_page and rowsPerPage are accepted, with rows_per_page taking precedence.
		String sRowsPerPage = request.getParameter("rows_per_page");
		if(sRowsPerPage == null || "".equals(sRowsPerPage)) {
			sRowsPerPage = request.getParameter("rowsPerPage");
		}
		String sStartRow = request.getParameter("startRow");

		// The row per page and start row may have been set for a previous report
		if(sRowsPerPage != null && !"".equals(sRowsPerPage)) {
			// Values persist in the singleton between requests. Text that is not a number resets
			// the value, so rows_per_page=abc gives 50.
			try { rowsPerPage = Integer.valueOf(sRowsPerPage); } 
			catch (NumberFormatException e) { rowsPerPage = DEFAULT_ROWS_PER_PAGE; }
		}
		if(sStartRow != null && !"".equals(sStartRow)) {
			try { startRow = Integer.valueOf(sStartRow); }
			catch(NumberFormatException e) { startRow = 0; }
		}
		
		// Find report.
		ReportDefinition selectedReport = null;
		// An unknown name records an error but still falls back to the first definition for
		// display. The error then prevents the run below; for example, report=x shows the first
		// report without running it.
		if(report != null) {
			selectedReport = reports.get(report);
			if(selectedReport == null) {
				errors.add(LanguageStore.getPhrase("REPORTING_INVALID_REPORT", report));
			}
		}
		if(selectedReport == null && !reportList.isEmpty()) {
			selectedReport = reportList.get(0);
		}
		detail.setDefinition(selectedReport);
		
		
		ReportResult result = null;
		// Runs only when runReport is non-empty, a definition was found and no error has been
		// recorded so far.
		if(runReport != null && !"".equals(runReport) && (selectedReport != null) && (errors.size() == 0)) {
			// Get and check parameter values
			for(ReportParameter<?> param : selectedReport.getParameters()) {
				// Form fields are named param_ plus the parameter name, for example param_start
				// for a parameter named start.
				String paramName = "param_" + param.getName();
				String paramValue = request.getParameter(paramName);
				param.setStringValue(paramValue);
				if(!param.isValid()) {
					errors.add(LanguageStore.getPhrase("REPORTING_INVALID_PARAMETER", param.getLabel(), param.getStringValue()));
				}
			}

			// Every parameter is validated before this check, so the page lists all invalid values
			// at once instead of stopping at the first.
			if(errors.size() == 0) {
				// Get report details
				result = runReport(selectedReport, errors);
				// The result is stored in the session so later requests, such as paging, can show
				// it without running the query again.
				HttpSession session = request.getSession(true);
				session.setAttribute("latestReport", result);
				// A fresh result always starts at the first row, whatever startRow the request
				// carried.
				startRow = 0; // Go to start
			}
		} else {
			// Check to see if there is a report to run
			HttpSession session = request.getSession();
			if(session != null) {
				Object latestResults = session.getAttribute("latestReport");
				if(latestResults != null) {
					result = (ReportResult)latestResults;
				}
			}
		}
		detail.setResult(result);
		
		return detail;
	}

	public int getCompressReportDays() {
		// Stored as a long setting but returned as an int.
		return reportConfigGroup.getLong("compressdays").intValue();
	}

	public int getDeleteReportDays() {
		return reportConfigGroup.getLong("deletedays").intValue();
	}
	
	public String getDestEmail() {
		return destEmail;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public String getEmailType() {
		return emailType;
	}

	/** Get the report with the given name. */
	public ReportDefinition getReport(String reportName) {
		// Returns null when no definition has that name.
		return reports.get(reportName);
	}
	
	/** Get a list of names and titles for display on the web page.
	 * The list of StringTuple that is returned has names and titles that are used in the
	 * web page select dropdown. */
	public List<StringTuple> getReportNames() {
		// This could be more elegant. TreeMap has the keys sorted so a TreeMap of titles would only
		// need iterating once. The method returns a list of StringTuple.
		List<StringTuple> names = new LinkedList<StringTuple>();
		// Follows the order of reportList, which is the order the reader returned, not the sorted
		// key order of the map.
		for(ReportDefinition entry : reportList) {
			names.add(new StringTuple(entry.getName(), entry.getTitle()));
		}
		return names;
	}
		
	public int getRowsPerPage() { return rowsPerPage; }

	/** Get scheduled report */
	public ScheduledReport getScheduledReport(String name) {
		return scheduledReports.get(name);
	}
	
	/** Iterate through scheduled reports */
	public Iterator<ScheduledReport> getScheduleIterator() {
		// Iterates the values of a ConcurrentHashMap, so entries may be removed while the
		// iteration is in progress, as updateSchedule does when deleting.
		return scheduledReports.values().iterator();
	}
	
	public String getSourceEmail() {
		return sourceEmail;
	}

	public int getStartRow() {
		return startRow;
	}
	
	/** Load report definitions from configuration file */
	public void loadReportDefinitions() {
		// Load reports
		// For this solution to work properly, all reports must have unique name values
		
		String reportsPath = PathStore.getPath(PathStore.Paths.ReportDefinitionsFile);
		// For a definition that comes back from the reader, only the first one with a given name
		// enters the map; later duplicates and nameless definitions appear in reportList but
		// cannot be looked up by name.
		ReportsReader reader = new ReportsReader();
		BufferedReader xml = null;
		try {
			xml = new BufferedReader(new FileReader(reportsPath));
			reportList = reader.parse(xml);
			if(reportList == null) {
				reports = null;
			} else {
				// Convert to tree map
				reports = new TreeMap<String, ReportDefinition>();
				for(ReportDefinition report : reportList) {
					String name = report.getName();
					if((name != null) && !reports.containsKey(name)) {
						reports.put(name, report);
					}
				}
			}
		} catch(FileNotFoundException e) {
			// A missing definitions file gives empty collections rather than an error, so the page
			// simply offers no reports.
			reportList = new LinkedList<ReportDefinition>();
			reports = new TreeMap<String, ReportDefinition>();
		} finally {
			if(xml != null) {
				try {
					// Failures on close are ignored, since the parse has already finished.
					xml.close();
				} catch(IOException e) { }
			}
		}
		
		// Load schedules
		reportsPath = PathStore.getPath(PathStore.Paths.ReportScheduleFile);
		// The schedule reader receives the definitions map so it can resolve each schedule's
		// report name.
		ReportScheduleReader scheduleReader = new ReportScheduleReader(reports);
		xml = null;
		try {
			xml = new BufferedReader(new FileReader(reportsPath));
			scheduledReports = scheduleReader.parse(xml);
		} catch(FileNotFoundException e) {
			// A missing schedule file just means no schedules.
			scheduledReports = new ConcurrentHashMap<String, ScheduledReport>();
		} finally {
			if(xml != null) {
				try {
					xml.close();
				} catch(IOException e) { }
			}
		}
		
		if(scheduledReports != null) {
			// Schedule enabled reports
			// Create reports path if it doesn't exist
			String reportsFolder = PathStore.getPath(PathStore.Paths.ReportsPath);
			File repFolder = new File(reportsFolder);
			// mkdir creates only the last folder level and its result is not checked.
			if(!repFolder.isDirectory()) {
				repFolder.mkdir();
			}
			
	    	JobScheduler scheduler = JobScheduler.getInstance();
			for(ScheduledReport report : scheduledReports.values()) {
				// Each enabled schedule gets a cron job named JOB_PREFIX plus its name, for
				// example PINSAFE_REPORT.daily with parameters {REPORT=daily}. Errors are not
				// collected here, because null is passed.
				if(report.isEnabled()) {
					Map<String, Object> jobParams = new TreeMap<String, Object>();
					jobParams.put(REPORT_DEF_NAME, report.getName());
					scheduler.scheduleCronJob(JOB_PREFIX + report.getName(), ReportRunner.class, report.getSchedule(), jobParams, null);
				}
			}
		}
	}
	
	/** Update scheduled report from request. */
	private ScheduledReport modifyReport(HttpServletRequest request, List<String> errors, boolean save) {
		// Applies the scheduling form to the named scheduled report, creating it if needed, and
		// returns the report for redisplay; error cases return early with the report as it stands.
		String repName = request.getParameter("scheduleName");
		String defName = request.getParameter("scheduleReport");
		// Without a name, an empty placeholder is returned and nothing is added to the map.
		if((repName == null) || "".equals(repName)) {
			errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_NO_NAME"));
			return new ScheduledReport("");
		}
		
		boolean changed = false;
		ScheduledReport report = getScheduledReport(repName);
		ReportDefinition def;
		// A new schedule needs a known definition name. addScheduledReport puts it in the map
		// before the remaining fields are read.
		if(report == null) {
			if((defName == null) || "".equals(defName)) {
				errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_NO_DEFINITION"));
				return new ScheduledReport(repName);
			} else {
				def = getReport(defName);
				if(def == null) {
					errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_DEFINITION_NOT_FOUND", defName));
					return new ScheduledReport(repName);
				} else {
					// Create report
					report = addScheduledReport(repName, def);
					// Reads the definition back from the report so that the parameter updates
					// below change the definition the schedule holds.
					def = report.getDefinition();
					changed = true;
				}
			}
		} else {
			def = report.getDefinition();
			if(def == null) {
				if((defName == null) || "".equals(defName)) {
					errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_NO_DEFINITION"));
					return report;
				}
				def = getReport(defName);
				if(def == null) {
					errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_DEFINITION_NOT_FOUND", defName));
					return report;
				}
				// Uses the definition returned by setDefinition for the same reason: parameter
				// edits must reach the one the report keeps.
				def = report.setDefinition(def);
				changed = true;
			} else {
				// The definition changes only when a different name is given. An unknown name
				// records an error but keeps the old definition, and processing continues.
				if(defName != null && !"".equals(defName)) {
					if(!defName.equals(def.getName())) {
						ReportDefinition newDef = getReport(defName);
						if(newDef == null) {
							errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_DEFINITION_NOT_FOUND", defName));
						} else {
							def = report.setDefinition(newDef);
							changed = true;
						}
					}
				}
			}
		}
		// An absent field leaves the schedule unchanged, while an empty string is stored and later
		// disables the report.
		String schedule = request.getParameter("scheduleSchedule");
		if(schedule != null && !schedule.equals(report.getSchedule())) {
			report.setSchedule(schedule);
			changed = true;
		}
		ReportFormat format = ReportFormat.None;
		String sFormat = request.getParameter("scheduleFormat");
		try{
		// An absent or unrecognised format keeps the current one, and None is never stored over an
		// existing format.
		format = (sFormat == null) ? report.getFormat() : ReportFormat.valueOf(sFormat);
		} catch(IllegalArgumentException e) {
			format = report.getFormat();
		}
		if((format != ReportFormat.None) && (format != report.getFormat())) {
			report.setFormat(format);
			changed = true;
		}
		
		String filename = request.getParameter("scheduleFilename");
		if((filename != null) && !"".equals(filename) && !filename.equals(report.getFilename())) {
			// Check for file extension
			if(filename.indexOf('.') <= 0) {
				if(format == ReportFormat.XML) {
					filename += ".xml";
				} else if(format == ReportFormat.CSV) {
					filename += ".txt";
				}
			}
			report.setFilename(filename);
			changed = true;
		}
		
		ReportParameter<?>[] params = def.getParameters();
		if((params != null) && (params.length > 0)) {
			for(ReportParameter<?> param : params) {
				String paramValue = param.getStringValue();
				String newValue = request.getParameter("param_" + param.getName());
				// Parameters missing from the request keep their stored values; only differing
				// values count as a change.
				if((newValue != null) && !newValue.equals(paramValue)) {
					param.setStringValue(newValue);
					changed = true;
				}
			}
		}
		// The checkbox is sent only when ticked. Even then the report is forced off unless
		// filename, format and schedule are all set, so an empty filename always means disabled.
		boolean enabled = request.getParameter("scheduleEnabled") != null;
		if(enabled && ((report.getFilename() == null) || ("".equals(report.getFilename())))) {
			enabled = false;
		}
		if(enabled && ((report.getFormat() == ReportFormat.None))) {
			enabled = false;
		}
		if(enabled && ((report.getSchedule() == null) || ("".equals(report.getSchedule())))) {
			enabled = false;
		}
		if(enabled != report.isEnabled()) {
			report.setEnabled(enabled);
			changed = true;
		}
		
		// An unticked box sends nothing, so a missing parameter turns email off.
		boolean email = request.getParameter("emailReport") != null;
		if(email != report.isEmail()) {
			report.setEmail(email);
			changed = true;
		}
		
		// The file is rewritten only for a real change with save set. After saving, null is
		// returned instead of the report.
		if(changed && save) {
			saveScheduledReports();
			report = null;
		}
		
		return report;
	}
	
	/** Reload configuration */
	@Override
	public void reloadConfiguration(ConfigurationGroup group, List<String> errors, List<String> infoMessages) {
		/* Re-schedule tidy Job */
		JobScheduler.getInstance().scheduleCronJob("REPORT_TIDY", ReportTidyJob.class, reportConfigGroup.getSchedule("reporttidyschedule"), errors);
		// Email values come from the group passed in, while the tidy schedule is read from
		// reportConfigGroup.
		sourceEmail = group.getString("sourceemail");
		destEmail = group.getString("destemail");
		emailSubject = group.getString("emailsubject");
		emailType = group.getChoice("emailtype").getValue();
	}
	
	/** Remove scheduled report */
	public boolean removeScheduledReport(String name) {
		// The file is rewritten only when an entry was actually removed. Deleting the cron job is
		// left to the caller.
		if(scheduledReports.remove(name) != null) {
			saveScheduledReports();
			return true;
		}
		return false;
	}
	
	/** Run a report. */
	ReportResult runReport(ReportDefinition def, List<String> errors) {
		// Returns null for a null definition, when no database is available, or when the query
		// fails.
		if(def == null) {
			return null;
		}
		// Get a connection
		Database database = DatabaseManager.getDatabase();
		ReportResult result = null;
		if(database != null) {
			// Build query
			Connection conn = null;
			PreparedStatement stat = null;
			ResultSet rs = null;
			try {
				conn = database.getConnection();
				if(conn == null) {
					// Without a connection, the result carries the headers with no result set.
					result = new ReportResult(def.getHeaders(), null);
				} else {
					// Builds SELECT fields FROM tables, adding WHERE and the query text when there
					// is any. For example, fields name, tables users and query id > ? give SELECT
					// name FROM users WHERE id > ?.
					StringBuilder qry = new StringBuilder("SELECT ");
					qry.append(def.getFields());
					qry.append(" FROM ");
					qry.append(def.getTables());
					String query = def.getQuery();
					if(query != null && !"".equals(query)) {
						qry.append(" WHERE ");
						qry.append(query);
					}
					stat = conn.prepareStatement(qry.toString());
					ReportParameter<?>[] parameters = def.getParameters();
					// Parameters are bound by position 1..n in definition order, so the ?
					// placeholders in the query text must appear in that same order.
					for(int idx = 0; idx < parameters.length; idx++) {
						parameters[idx].setStatementValue(idx+1, stat);
					}
					rs = stat.executeQuery();
					result = new ReportResult(def.getHeaders(), rs);
					logger.info("REPORTING_EXECUTED", def.getName());
				}
			} catch(SQLException e) {
				logger.error("REPORTING_EXECUTE_ERROR", e);
				errors.add(LanguageStore.getPhrase("REPORTING_EXECUTE_ERROR", e));
			} finally {
				// Clean up
				try {
					if(rs != null) {
						rs.close(); 
					}
					if(stat != null) {
						stat.close();
					}
					if(conn != null) {
						conn.close();
					}
				} catch(SQLException e) {
					logger.error("REPORT_RUN_ERROR", e);
					errors.add(LanguageStore.getPhrase("REPORT_RUN_ERROR"));
				}
			}
		}
		return result;
	}
	
	/** Save scheduled reports */
	private void saveScheduledReports() {
		FileWriter writer = null;
		try {
			// Overwrites the whole schedule file with the current map contents. Write errors are
			// only logged, so the caller is not told of a failed save.
			String scheduleConfig = PathStore.getPath(PathStore.Paths.ReportScheduleFile);
			writer = new FileWriter(scheduleConfig);
			Element scheduleElem = scheduleToXml();
			writer.write(scheduleElem.toXML("1.0", "UTF-8"));
		} catch (IOException e) {
			logger.error("REPORT_SCHEDULE_SAVE_ERROR", e);
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error("REPORT_SCHEDULE_SAVE_ERROR", e);
				}
			}
		}
	}

	/** Check if scheduled report exists */
	public boolean scheduledReportExists(String name) {
		return scheduledReports.containsKey(name);
	}
	
	/** Convert schedule to XML, this method generates the output. */
	private Element scheduleToXml() {
		// Each schedule becomes a report element carrying its settings as attributes, with a
		// params child holding name/value pairs when its definition has parameters.
		Element reportsElem = new Element("reports");
		for(ScheduledReport report : scheduledReports.values()) {
			Element reportElem = new Element("report", new String[][]{{"name", report.getName()},
				{"report", report.getDefinition().getName()},
				{"schedule", report.getSchedule()},
				{"enabled", (report.isEnabled() ? "true" : "false")},
				{"format", report.getFormat().toString()},
				{"filename", report.getFilename()},
				{"email", (report.isEmail() ? "true" : "false")}
			});
			ReportParameter<?>[] params = report.getDefinition().getParameters();
			if((params != null) && (params.length > 0)) {
				Element paramsElem = new Element("params");
				for(ReportParameter<?> param : params) {
					Element paramElem = new Element("param", new String[][]{{"name", param.getName()},
						{"value", param.getStringValue()}
					});
					paramsElem.addContent(paramElem);
				}
				reportElem.addContent(paramsElem);
			}
			reportsElem.addContent(reportElem);
		}
		return reportsElem;
	}
	
	/** Set values from parameters */
	public ScheduledReport updateSchedule(HttpServletRequest request, List<String> errors) {
		// A non-empty setreport means the definition selection changed, so the edits are applied
		// for redisplay without saving or rescheduling.
		String newReport = request.getParameter("setreport");
		if((newReport != null) && (!"".equals(newReport))) {
			return modifyReport(request, errors, false);
		}
		// Apply saves through modifyReport, then replaces the cron job of the named schedule: the
		// old job is deleted, and it is rescheduled only if the schedule is still enabled.
		if(request.getParameter("apply") != null) {
			ScheduledReport modifyReport = modifyReport(request, errors, true);
			String repName = request.getParameter("scheduleName");
			Iterator<ScheduledReport> reportIter = getScheduleIterator();
			while(reportIter.hasNext()) {
				ScheduledReport report = reportIter.next();
				if(report.getName().equals(repName)) {
					JobScheduler scheduler = JobScheduler.getInstance();
					scheduler.deleteJob(JOB_PREFIX + report.getName());
					if(report.isEnabled()) {
						Map<String, Object> jobParams = new TreeMap<String, Object>();
						jobParams.put(REPORT_DEF_NAME, report.getName());
						scheduler.scheduleCronJob(JOB_PREFIX + report.getName(), ReportRunner.class, report.getSchedule(), jobParams, errors);
					}
				}
			}
			// modifyReport returns null after a successful save, so this may be null.
			return modifyReport;
		} else if(request.getParameter("add") != null) {
			// A blank report gives the form an empty entry to fill in; nothing is stored until it
			// is applied.
			return new ScheduledReport("");
		} else {
			// Otherwise the request is searched for edit.NAME or delete.NAME buttons. An edit
			// returns that report at once, while a delete removes both its job and the schedule
			// and then keeps looping.
			Iterator<ScheduledReport> reportIter = getScheduleIterator();
			while(reportIter.hasNext()) {
				ScheduledReport report = reportIter.next();
				if(request.getParameter("edit." + report.getName()) != null) {
					return report;
				} else if(request.getParameter("delete." + report.getName()) != null) {
					JobScheduler.getInstance().deleteJob(JOB_PREFIX + report.getName());
					if(removeScheduledReport(report.getName())) {
						// The deletion notice is reported through the errors list.
						errors.add(LanguageStore.getPhrase("REPORTING_SCHEDULE_DELETED", report.getName()));
					}
				}
			}
			// Returns null when no edit button matched, including after deletions.
			return null;
		}
	}

}
