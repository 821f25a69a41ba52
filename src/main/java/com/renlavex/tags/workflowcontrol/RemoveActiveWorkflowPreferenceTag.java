/*
 * Declares a workflow-level tag that asks for serialized workflow objects in the system preference
 * table to be removed when a workflow finishes or is cancelled. The class only supplies metadata:
 * a display name, help text, a category, the plugin class that does the removal, an HTML
 * documentation page and one workflow option key.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.RemoveActiveWorkflowPreferenceOnComplete;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.WorkflowKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RemoveActiveWorkflowPreferenceTag extends AbstractTag {

	//@formatter:off
	
	public static final WorkflowKey REMOVE_ACTIVE_WORKFLOW_PREFERENCES_ON_FINISH =
			new WorkflowKey(
					Pattern.compile(".*REMOVE\\s*ACTIVE\\s*WORKFLOW\\s*" +
	"PREFERENCES\\s*ON\\s*FINISH.*", Pattern.DOTALL)
					,new String[]{"REMOVE ACTIVE WORKFLOW PREFERENCES ON FINISH"});
	//@formatter:on


	@Override
	public String getTagName() {
		return "Remove Active Workflow Preference";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "When present, the serialized workflow objects stored in system preference table will be removed on cancellation or completion of the workflow";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(new String[] {
				RemoveActiveWorkflowPreferenceOnComplete.class.getCanonicalName()
		});
	}

	@Override
	public String getTagDocumentation() {
		try {
			// The page is read from the classpath on every call. Any failure, such as a missing
			// resource, is swallowed and the placeholder below is returned, so callers never see
			// an exception.
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(),
															   "com/renlavex/tags/workflowcontrol/doc/RemoveActiveWorkflowPreferenceTag.html")
			);
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<WorkflowKey> getWorkflowOptions() {
		// The key's pattern is case-sensitive, runs under DOTALL and allows any whitespace, or
		// none, between words, so the phrase still matches inside multi-line text.
		return Arrays.asList(new WorkflowKey[]{
				REMOVE_ACTIVE_WORKFLOW_PREFERENCES_ON_FINISH
		});
	}

}
