/* Stand-in for the LIMS server API (not the real server): what every notebook experiment entry is. */
package com.renlavex.api.eln.experimententry;

public interface EnbEntry {

	/** The kinds of entry a notebook experiment holds. */
	enum EnbEntryType {
		Table, Form, Attachment, Plugin, TemplatePlugin, Text
	}

	EnbEntryType getEnbEntryType();

	Long getExperimentEntryId();

	String getExperimentEntryName();

	String getDataTypeName();
}
