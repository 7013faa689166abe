package com.dalrevel.pinsafe.server.reporting;

/** Holds the report definition as read in from the reports configuration file. */
public class ReportDefinition {
	private String title;
	private String description;
	private String fields;
	private String[] headers;
	private String name;
	private ReportParameter<?>[] parameters;
	private String query;
	private String tables;

	/** Default constructor. */
	public ReportDefinition() {
		super();
		name = null;
		title = null;
		description = null;
		fields = null;
		tables = null;
		query = null;
		headers = null;
	}
	
	/** Copy the definition, excluding the parameter values. */
	public ReportDefinition(ReportDefinition orig) {
		name = orig.getName();
		title = orig.getTitle();
		description = orig.getDescription();
		fields = orig.getFields();
		tables = orig.getTables();
		query = orig.getQuery();
		headers = orig.getHeaders();
		ReportParameter<?>[] params = orig.getParameters();
		if((params == null) || (params.length == 0)) {
			parameters = null;
		} else {
			parameters = new ReportParameter[params.length];
			for(int idx = 0; idx < params.length; idx++) {
				ReportParameter<?> origParam = params[idx];
				switch(origParam.getType()) {
					case Date :
						parameters[idx] = new DateParameter();
						break;
					case Integer :
						parameters[idx] = new IntegerParameter();
						break;
					case String :
						parameters[idx] = new StringParameter();
						break;
					default :
						break;
				}
				if(parameters[idx] != null) {
					parameters[idx].setName(origParam.getName());
					parameters[idx].setLabel(origParam.getLabel());
				}
			}
		}
	}
	
	public String getDescription() {
		return description;
	}
	public String getFields() {
		return fields;
	}

	/** Get field headers */
	public String[] getHeaders() {
		return headers;
	}

	public String getName() {
		return name;
	}

	/** Get an array of the report parameters. */
	public ReportParameter<?>[] getParameters() {
		return (parameters == null) ? new ReportParameter<?>[0] : parameters;
	}

	public String getQuery() {
		return query;
	}
	
	/** Get comma separated list of tables. */
	public String getTables() {
		return tables;
	}
	
	/** Get report title. */
	public String getTitle() {
		return title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	public void setFields(String fields) {
		this.fields = fields;
	}
	
	/** Set field headers. */
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Set the report parameters. */
	public void setParameters(ReportParameter<?>[] parameters) {
		this.parameters = parameters;
	}

	/** Set the named parameter to the given string value. */
	public void setParameterValue(String name, String value) {
		if((parameters != null) && (parameters.length > 0)) {
			for(ReportParameter<?> param : parameters) {
				if(param.getName().equals(name)) {
					param.setStringValue(value);
					return;
				}
			}
		}
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	/** Set comma separated list of tables. */
	public void setTables(String tables) {
		this.tables = tables;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
