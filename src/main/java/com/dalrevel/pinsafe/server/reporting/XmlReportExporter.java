/*
 * Turns a report's result table into an XML element tree rooted at "reporting" in the reporting
 * namespace. exportResults writes the whole table as an XML document to a writer. reportXml
 * instead returns a tree that also lists every available report, the chosen report's description
 * and parameters, and only the current page of rows. Both paths use getResultXml, which adds a
 * "result" element holding "headers" and "rows"; when the result is null the tree has no result
 * element.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.utility.tuple.StringTuple;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.List;

public class XmlReportExporter implements ReportExporter {

    /**
     * Paging is off, so every row of the result is exported. The tree is serialised as an XML 1.0
     * document declared as UTF-8 and written in one call, leaving flushing and closing to the
     * caller.
     */
    public void exportResults(
        final PINsafeReporting reporter,
        final ReportDefinition report,
        final ReportResult result,
        final OutputStreamWriter writer)
            throws
        IOException
    {
        final Element xml = new Element(
            "reporting",
            new String[][] {
                {"xmlns", "http://dalrevel.com/reporting"}
            }
        );

        getResultXml(reporter, report, result, xml, false);

        writer.write(xml.toXML("1.0", "UTF-8"));
    }

    private void getResultXml(
        final PINsafeReporting reporter,
        final ReportDefinition report,
        final ReportResult result,
        final Element xml,
        final boolean usePaging)
    {
        // A null result adds nothing, so callers may pass null when no report has been run yet.
        if (result != null) {
            // Add in the results
            final Element resElem = new Element("result");

            final Element headers = new Element("headers");
            for (String header : result.getHeaders()) {
                final Element headElem = new Element("header");
                headElem.addContent(header);
                headers.addContent(headElem);
            }
            resElem.addContent(headers);

            final Element rows = new Element("rows");
            final List<ReportResult.ResultRow> resultRows;
            // With paging, the row window comes from the reporter's start-row and rows-per-page
            // settings; without it, getRows() returns all rows.
            if (usePaging) {
                resultRows = result.getRows(reporter.getStartRow(), reporter.getRowsPerPage());
            } else {
                resultRows = result.getRows();
            }
            // Timestamps use the language's date pattern plus " HH:mm:ss"; with a pattern of
            // "dd/MM/yyyy", a time value prints as "dd/MM/yyyy HH:mm:ss". Both formatters are made
            // per call, so concurrent exports never share a SimpleDateFormat, which is not
            // thread-safe.
            final String dateFmt = LanguageStore.getInstance().getDateFormat();
            final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFmt);
            final SimpleDateFormat timeFormat = new SimpleDateFormat(dateFmt + " HH:mm:ss");
            for (ReportResult.ResultRow row : resultRows) {
                final Element rowElem = new Element("row");
                // The number of cells per row follows getColumnCount(), not the number of headers
                // written above.
                for (int idx = 0; idx < result.getColumnCount(); ++idx) {
                    final Element col = new Element("column");
                    col.addContent(row.getStringValue(idx, dateFormat, timeFormat));
                    rowElem.addContent(col);
                }
                rows.addContent(rowElem);
            }
            resElem.addContent(rows);

            xml.addContent(resElem);
        }
    }

    public Element reportXml(final PINsafeReporting reporter, final ReportDefinition reportDef, final ReportResult result) {
        final Element xml = new Element(
            "reporting",
            new String[][] {
                {"xmlns", "http://dalrevel.com/reporting"}
            }
        );

        // Each tuple gives a report's name (a, put in the name attribute) and its title (b, put in
        // a child title element).
        final List<StringTuple> reportNames = reporter.getReportNames();
        final Element reports = new Element("reports");
        for (StringTuple report : reportNames) {
            final Element reportElem = new Element(
                "report",
                new String[][] {
                    {"name", report.a()}
                }
            );
            final Element title = new Element("title");
            title.addContent(report.b());
            reportElem.addContent(title);
            reports.addContent(reportElem);
        }
        xml.addContent(reports);

        // The description and parameter list appear only when a report definition is chosen; a
        // null or empty parameter array adds no params element.
        if (reportDef != null) {
            final Element description = new Element("description");
            description.addContent(reportDef.getDescription());
            xml.addContent(description);

            final ReportParameter<?>[] params = reportDef.getParameters();
            if (params != null && params.length > 0) {
                final Element defElem = new Element("params");
                for (ReportParameter<?> param : params) {
                    final Element paramElem = new Element(
                        "param",
                        new String[][] {
                            {"name", param.getName()},
                            {"type", param.getType().toString()},
                            {"label", param.getLabel()}
                        }
                    );
                    // The value attribute is written only when the parameter holds a value, so an
                    // unset parameter shows just its name, type and label.
                    if (param.getValue() != null) {
                        paramElem.addAttribute(new String[] {"value", param.getStringValue()});
                    }

                    defElem.addContent(paramElem);
                }
                xml.addContent(defElem);
            }
        }

        // Paging is on here, so only the reporter's current page of rows is included.
        getResultXml(reporter, reportDef, result, xml, true);

        return xml;
    }
}
