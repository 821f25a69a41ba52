/* Stand-in for the LIMS server API (not the real server): a form entry of a notebook experiment. */
package com.renlavex.api.eln.experimententry;

public class ExperimentFormEntry extends ExperimentEntry {

	public ExperimentFormEntry(Long experimentEntryId, Long notebookExperimentId, String experimentEntryName, String dataTypeName) {
		super(experimentEntryId, notebookExperimentId, experimentEntryName, dataTypeName);
	}

	@Override
	public EnbEntryType getEnbEntryType() {
		return EnbEntryType.Form;
	}

	private String formName;

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}
}
