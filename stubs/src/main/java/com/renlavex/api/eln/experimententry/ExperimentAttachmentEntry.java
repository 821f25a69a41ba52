/* Stand-in for the LIMS server API (not the real server): a attachment entry of a notebook experiment. */
package com.renlavex.api.eln.experimententry;

public class ExperimentAttachmentEntry extends ExperimentEntry {

	public ExperimentAttachmentEntry(Long experimentEntryId, Long notebookExperimentId, String experimentEntryName, String dataTypeName) {
		super(experimentEntryId, notebookExperimentId, experimentEntryName, dataTypeName);
	}

	@Override
	public EnbEntryType getEnbEntryType() {
		return EnbEntryType.Attachment;
	}
}
