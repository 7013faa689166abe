/*
 * Serves the reporting pages, routing on the first segment of the request path for both GET and
 * POST. The instant section runs the requested report through the shared reporting singleton. It
 * then either renders the result as a paged page or, when an export parameter is present, streams
 * it as a CSV or XML attachment. The schedule section opens only when an admin is present; it
 * applies any schedule update from the request and renders the report definitions, every scheduled
 * report and the selected one. Any other path redirects to the status page.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.policy.HelpdeskPolicy;
import com.dalrevel.pinsafe.server.reporting.CSVReportExporter;
import com.dalrevel.pinsafe.server.reporting.PINsafeReporting;
import com.dalrevel.pinsafe.server.reporting.ReportDefinition;
import com.dalrevel.pinsafe.server.reporting.ReportParameter;
import com.dalrevel.pinsafe.server.reporting.ReportResult;
import com.dalrevel.pinsafe.server.reporting.ReportingDetail;
import com.dalrevel.pinsafe.server.reporting.ScheduledReport;
import com.dalrevel.pinsafe.server.reporting.XmlReportExporter;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Reporting extends InterfaceServlet
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Executes the report described by the request and renders it with the reporting template. The
	 * template receives the report name (empty when no definition was chosen), the language date
	 * format, the reporter's paging values and the row count, which is 0 when there is no result.
	 */
	private void displayReports(final HttpServletRequest request, final HttpServletResponse response)
	{
		final PINsafeReporting reporter = PINsafeReporting.getInstance();
		final ReportingDetail detail = reporter.execute(request);
		final Element reportXml = reportingXml(reporter, detail);

		final Hashtable<String, Object> params = new Hashtable<>();
		final ReportDefinition def = detail.getDefinition();
		if (def == null)
		{
			params.put("report", "");
		}
		else
		{
			params.put("report", def.getName());
		}
		final LanguageStore languages = LanguageStore.getInstance();
		params.put("dateFormat", languages.getDateFormat());
		params.put("rowsPerPage", reporter.getRowsPerPage());
		params.put("startRow", reporter.getStartRow());
		final ReportResult result = detail.getResult();
		params.put("rowCount", result == null ? 0 : result.getRowCount());
		final String xml = reportXml.toXML("1.0", "UTF-8");
		displayXml(request, response, PathStore.Paths.ReportingTemplateFile, xml, params, detail.getErrors());
	}

	@Override
	protected void executeGet(final HttpServletRequest request, final HttpServletResponse response, final String admin, final String helpdesk) throws ServletException, IOException
	{
		processRequest(request, response, admin);
	}

	@Override
	protected void executePost(final HttpServletRequest request, final HttpServletResponse response, final String admin, final String helpdesk) throws ServletException, IOException
	{
		processRequest(request, response, admin);
	}

	/**
	 * Re-executes the report from the request and writes it as a download. Only csv, in any case,
	 * selects CSV, and any other non-empty value produces XML. A null or empty type writes
	 * nothing.
	 */
	private void exportResults(final String exportType, final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{
		if ((exportType == null) || "".equals(exportType))
		{
			return;
		}
		final PINsafeReporting reporter = PINsafeReporting.getInstance();
		final ReportingDetail detail = reporter.execute(request);
		if (exportType.equalsIgnoreCase("csv"))
		{
			response.setContentType("text/csv; charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=reporting.csv");
			// The writer encodes as UTF-8, matching the declared content type.
			// Closing it flushes and closes the response stream.
			final OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
			getResultCsv(reporter, detail, writer);
			writer.close();
		}
		else
		{
			response.setContentType("text/xml; charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=reporting.xml");
			final OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
			new XmlReportExporter().exportResults(reporter, detail.getDefinition(), detail.getResult(), writer);
			writer.close();
		}

	}

	/**
	 * With no result nothing is written, so the CSV attachment is empty.
	 */
	private void getResultCsv(final PINsafeReporting reporter, final ReportingDetail detail, final OutputStreamWriter writer) throws IOException
	{
		final ReportResult result = detail.getResult();
		if (result == null)
		{
			return;
		}
		new CSVReportExporter().exportResults(reporter, detail.getDefinition(), detail.getResult(), writer);
	}

	/**
	 * Path info is split on slashes, so /instant gives an empty first element and instant at index
	 * 1. A bare slash gives no elements and redirects to status, as do a missing path info and an
	 * unknown section.
	 */
	private void processRequest(final HttpServletRequest request, final HttpServletResponse response, final String admin) throws ServletException, IOException
	{
		final String pathInfo = request.getPathInfo();
		if (pathInfo != null)
		{
			final String[] pathInfoParts = pathInfo.split("/");
			if (pathInfoParts.length < 2)
			{
				response.sendRedirect(request.getContextPath() + "/status");
			}
			else
			{
				final String sectionName = pathInfoParts[1];
				if ("instant".equalsIgnoreCase(sectionName))
				{
					// An empty export value counts as absent and shows the report page.
					final String doExport = request.getParameter("export");
					if ((doExport == null) || "".equals(doExport))
					{
						displayReports(request, response);
					}
					else
					{
						exportResults(doExport, request, response);
					}
				}
				else if ("schedule".equalsIgnoreCase(sectionName))
				{
					// Scheduling needs an admin even when helpdesk may view reports; without one
					// the user is sent to the status page.
					if (admin == null)
					{
						response.sendRedirect(request.getContextPath() + "/status");
					}
					else
					{
						scheduleReports(request, response);
					}
				}
				else
				{
					response.sendRedirect(request.getContextPath() + "/status");
				}
			}
		}
		else
		{
			response.sendRedirect(request.getContextPath() + "/status");
		}
	}

	private Element reportingXml(final PINsafeReporting reporter, final ReportingDetail detail)
	{
		return new XmlReportExporter().reportXml(reporter, detail.getDefinition(), detail.getResult());
	}

	@Override
	protected boolean requiresAdmin()
	{
		// Helpdesk staff may reach this servlet only if policy lets them view reports.
		return !HelpdeskPolicy.helpdeskCanViewReports();
	}

	/**
	 * Applies any schedule change in the request, collecting problems into errors. It then renders
	 * the schedule page with the returned report, which may be null, as the selection.
	 */
	private void scheduleReports(final HttpServletRequest request, final HttpServletResponse response)
	{
		final PINsafeReporting reporter = PINsafeReporting.getInstance();
		final List<String> errors = new LinkedList<>();
		final ScheduledReport report = reporter.updateSchedule(request, errors);

		final Hashtable<String, Object> params = new Hashtable<>();
		final LanguageStore languages = LanguageStore.getInstance();
		params.put("dateFormat", languages.getDateFormat());

		final Element reportXml = scheduleXml(reporter, report);
		final String xml = reportXml.toXML("1.0", "UTF-8");
		displayXml(request, response, PathStore.Paths.ReportScheduleTemplateFile, xml, params, errors);
	}

	/**
	 * Builds a reporting element holding all report definitions as name and title pairs and every
	 * scheduled report. When a report is selected, it also holds that report's details, with null
	 * fields written as empty strings.
	 */
	private Element scheduleXml(final PINsafeReporting reporter, final ScheduledReport report)
	{
		final Element xml = new Element("reporting", new String[][] { { "xmlns", "http://dalrevel.com/reporting" } });
		final Element defsElem = new Element("definitions");
		for (final StringTuple def : reporter.getReportNames())
		{
			final Element defElem = new Element("definition", new String[][] { { "name", def.a() }, { "title", def.b() } });
			defsElem.addContent(defElem);
		}
		xml.addContent(defsElem);
		final Element reportsElem = new Element("reports");
		final Iterator<ScheduledReport> reports = reporter.getScheduleIterator();
		while (reports.hasNext())
		{
			final ScheduledReport nextReport = reports.next();
			final Element repElem = new Element("report", new String[][] { { "name", nextReport.getName() }, { "report", nextReport.getDefinition().getName() }, { "schedule", nextReport.getSchedule() },
					{ "format", nextReport.getFormat().toString() }, { "enabled", nextReport.isEnabled() ? "true" : "false" }, { "email", nextReport.isEmail() ? "true" : "false" } });
			reportsElem.addContent(repElem);
		}
		xml.addContent(reportsElem);
		if (report != null)
		{
			final ReportDefinition definition = report.getDefinition();
			final String defName = definition == null ? "" : definition.getName();
			final String format = report.getFormat() == null ? "" : report.getFormat().toString();
			final String schedule = report.getSchedule() == null ? "" : report.getSchedule();
			final String filename = report.getFilename() == null ? "" : report.getFilename();
			final String enabled = report.isEnabled() ? "true" : "false";
			final String email = report.isEmail() ? "true" : "false";
			final Element selElem = new Element("selected-report", new String[][] { { "name", report.getName() }, { "report", defName }, { "schedule", schedule }, { "format", format },
					{ "filename", filename }, { "enabled", enabled }, { "email", email } });
			// Parameters are listed only when the selected report has a definition with at least
			// one parameter.
			final ReportParameter<?>[] params = definition == null ? null : definition.getParameters();
			if ((params != null) && (params.length > 0))
			{
				final Element paramsElem = new Element("parameters");
				for (final ReportParameter<?> param : params)
				{
					final Element paramElem = new Element("parameter", new String[][] { { "name", param.getName() }, { "label", param.getLabel() }, { "type", param.getType().toString() },
							{ "value", param.getStringValue() } });
					// The value is written both as an attribute and as the element's text.
					paramElem.addContent(param.getStringValue());
					paramsElem.addContent(paramElem);
				}
				selElem.addContent(paramsElem);
			}
			xml.addContent(selElem);
		}
		return xml;
	}
}
