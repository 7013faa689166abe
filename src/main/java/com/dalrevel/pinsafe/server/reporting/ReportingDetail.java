/*
 * Holds a report's definition, its result and a list of error messages together as one mutable
 * object.
 */
package com.dalrevel.pinsafe.server.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * Contains the details of a report.
 */
public class ReportingDetail {
    private ReportDefinition definition;
    private ReportResult result;
    /**
     * Created once and never replaced, so it is never null; getErrors returns this same list, so
     * changes made through it stay in this object.
     */
    private final List<String> errors = new LinkedList<String>();

    public ReportDefinition getDefinition() {
        return definition;
    }

    public List<String> getErrors() {
        return errors;
    }

    public ReportResult getResult() {
        return result;
    }

    public void setDefinition(final ReportDefinition definition) {
        this.definition = definition;
    }

    public void setResult(final ReportResult result) {
        this.result = result;
    }

}
