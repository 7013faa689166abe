/*
 * Enumerates report output formats, with None as a distinct choice alongside XML and CSV.
 */
package com.dalrevel.pinsafe.server.reporting;

public enum ReportFormat {

	None, XML, CSV;

}
