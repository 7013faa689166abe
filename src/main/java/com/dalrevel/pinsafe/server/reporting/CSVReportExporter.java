/*
 * Writes a report result as CSV: a header row with a leading "#" column, then one line per result
 * row that starts with its 1-based row number. Every header and value is quoted by escapeCSV, and
 * the date and date-time formats are built once and passed to each row for rendering.
 */
package com.dalrevel.pinsafe.server.reporting;

import com.dalrevel.pinsafe.server.config.LanguageStore;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

public class CSVReportExporter implements ReportExporter {

	/**
	 * Wraps the value in double quotes and doubles any embedded quote, so a"b becomes "a""b"; null
	 * gives an empty quoted field.
	 */
	private void escapeCSV(OutputStreamWriter writer, Serializable value) throws IOException {
		writer.write("\"");
		if (value != null) {
			// Line breaks become spaces so each record stays on one line; \r\n is replaced first
			// so it yields one space, not two.
			writer.write(value.toString().replace("\"", "\"\"").replace("\r\n", " ").replace("\n", " ").replace("\r", " "));
		}
		writer.write("\"");
	}
	
	public void exportResults(PINsafeReporting reporter, ReportDefinition report, ReportResult result, OutputStreamWriter writer) throws IOException {
		// Write the headers
		writer.write("\"#\"");
		for(String header : result.getHeaders()) {
			writer.write(",");
			escapeCSV(writer, header);
		}
		writer.write("\n");
		
		// Write the data
		List<ReportResult.ResultRow> rows = result.getRows();
		String dateFmt = LanguageStore.getInstance().getDateFormat();
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFmt);
		// The date-time format is the language date format followed by 24-hour time.
		SimpleDateFormat timeFormat = new SimpleDateFormat(dateFmt + " HH:mm:ss");
		for(int rdx=0; rdx < rows.size(); rdx++) {
			ReportResult.ResultRow row = rows.get(rdx);
			
			writer.write(Integer.toString(rdx + 1));
			for(int cdx=0; cdx < result.getColumnCount(); cdx++) {
				writer.write(",");
				escapeCSV(writer, row.getStringValue(cdx, dateFormat, timeFormat));
			}
			writer.write("\n");
		}
	}	
	
}
