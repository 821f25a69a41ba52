/*
 * Stand-in for the maker's client plugin utilities (not the real library): the task option that
 * names the columns of a client page's sample grid. Its value is groups of a path and fields:
 * this(SampleId, OtherSampleId) for the record's own fields, Plate(PlateId) for the fields of
 * its parent of that type.
 */
package com.renlavex.sapioclientpluginutils.tags.workflowcontrol;

import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DefaultColumnDataTag extends AbstractTag {
	public static final TaskKey DEFAULT_COLUMN_DATA = new TaskKey(Pattern.compile("DEFAULT COLUMNS TO SHOW FOR CLIENT PLUGIN SAMPLE GRID"),
			"DEFAULT COLUMNS TO SHOW FOR CLIENT PLUGIN SAMPLE GRID");

	@Override
	public String getTagName() {
		return "Default Column Data";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Show only these columns in the sample grid of a client page.";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList();
	}

	@Override
	public String getTagDocumentation() {
		return getWorkflowBuilderHelpText();
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(DEFAULT_COLUMN_DATA);
	}
}
