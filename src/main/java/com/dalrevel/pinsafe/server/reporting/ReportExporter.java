/*
 * Declares one operation that writes a report's result, with its definition and reporting context,
 * as text to a caller-supplied writer; write failures surface as IOException.
 */
package com.dalrevel.pinsafe.server.reporting;

import java.io.IOException;
import java.io.OutputStreamWriter;

public interface ReportExporter {

	public void exportResults(PINsafeReporting reporting, ReportDefinition definition, ReportResult result, OutputStreamWriter writer) throws IOException;

}
