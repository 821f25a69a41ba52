/* Stand-in for the LIMS server API (not the real server): what the server tells of an active notebook experiment template. */
package com.renlavex.api.eln.notebookexperiment;

public class TemplateExperimentInfo {
	private final String templateName;
	private final String templateDescription;
	private final Long dateCreated;
	private final TemplateExperiment.AccessLevel accessLevel;

	public TemplateExperimentInfo(String templateName, String templateDescription, Long dateCreated, TemplateExperiment.AccessLevel accessLevel) {
		this.templateName = templateName;
		this.templateDescription = templateDescription;
		this.dateCreated = dateCreated;
		this.accessLevel = accessLevel;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public java.util.Date getDateCreated() {
		return dateCreated == null ? null : new java.util.Date(dateCreated);
	}

	public TemplateExperiment.AccessLevel getAccessLevel() {
		return accessLevel;
	}
}
