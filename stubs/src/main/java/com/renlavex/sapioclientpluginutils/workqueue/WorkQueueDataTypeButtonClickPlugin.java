/*
 * Stand-in for the maker's client plugin utilities (not the real library): a button of a work
 * queue page, which the page calls by class name. The page sends its data type, its workflow and
 * the record ids highlighted in it; in the stand-in the caller hands them in as the context's user
 * object: a list of the data type name, the workflow name, the ids highlighted but not selected,
 * and the ids highlighted and selected.
 */
package com.renlavex.sapioclientpluginutils.workqueue;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.List;

public abstract class WorkQueueDataTypeButtonClickPlugin extends DefaultGenericPlugin {

	/** What the button does. */
	public abstract PluginResult runWorkQueueButtonClickAction() throws Exception;

	@Override
	protected PluginResult run() throws Throwable {
		return runWorkQueueButtonClickAction();
	}

	private Object input(int index) {
		return userObject instanceof List<?> list && list.size() > index ? list.get(index) : null;
	}

	private List<Long> ids(int index) {
		List<Long> ids = new ArrayList<>();
		if (input(index) instanceof List<?> list) {
			list.forEach(id -> ids.add(((Number) id).longValue()));
		}
		return ids;
	}

	/** The work queue's data type. */
	public String getDataTypeName() {
		return (String) input(0);
	}

	/** The workflow the work queue feeds. */
	public String getWorkflowName() {
		return (String) input(1);
	}

	public List<Long> getHighlightedNonselectedFieldMapRecIds() {
		return ids(2);
	}

	public List<Long> getHighlightedSelectedFieldMapRecIds() {
		return ids(3);
	}
}
