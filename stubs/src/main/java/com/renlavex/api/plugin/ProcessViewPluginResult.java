/* Stand-in for the LIMS server API (not the real server): what a process view plugin gives back: the lines of the record's process view. */
package com.renlavex.api.plugin;

import java.util.ArrayList;
import java.util.List;

public class ProcessViewPluginResult extends PluginResult {
	private List<ProcessViewCategory> processViewCategoryList = new ArrayList<>();

	public ProcessViewPluginResult() {
		super(true);
	}

	public void addProcessViewCategory(ProcessViewCategory category) {
		processViewCategoryList.add(category);
	}

	public void setProcessViewCategoryList(List<ProcessViewCategory> categories) {
		processViewCategoryList = new ArrayList<>(categories);
	}

	public List<ProcessViewCategory> getProcessViewCategoryList() {
		return processViewCategoryList;
	}
}
