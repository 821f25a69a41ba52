/* Stand-in for the LIMS server API (not the real server): a notebook experiment template. */
package com.renlavex.api.eln.notebookexperiment;

public class TemplateExperiment {

	/** Who may use a template. */
	public enum AccessLevel {
		Public, Private, Group
	}
}
