/* Stand-in for the LIMS server API (not the real server): a plugin entry of a notebook experiment. */
package com.renlavex.api.eln.experimententry;

public class ExperimentPluginEntry extends ExperimentEntry {

	public ExperimentPluginEntry(Long experimentEntryId, Long notebookExperimentId, String experimentEntryName, String dataTypeName) {
		super(experimentEntryId, notebookExperimentId, experimentEntryName, dataTypeName);
	}

	@Override
	public EnbEntryType getEnbEntryType() {
		return EnbEntryType.Plugin;
	}

	private String pluginName;
	private int entryHeight;
	private boolean requiresGrabberPlugin;
	private boolean shownInTemplate;

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public void setEntryHeight(int entryHeight) {
		this.entryHeight = entryHeight;
	}

	public void setRequiresGrabberPlugin(boolean requiresGrabberPlugin) {
		this.requiresGrabberPlugin = requiresGrabberPlugin;
	}

	public boolean isShownInTemplate() {
		return shownInTemplate;
	}

	public void setShownInTemplate(boolean shownInTemplate) {
		this.shownInTemplate = shownInTemplate;
	}
}
