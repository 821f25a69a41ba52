package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.GeneratePluginDocumentationOnStatusChange;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.WorkflowKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This tag denotes that this workflow will generate Workflow
 * Documentation upon completion.  The documentation is in the 
 * docs directory (under the same root folder as plugins and lib).
 * After running the workflow, the html file will be placed in the
 * docs directory.
 * 
 * Usage:
 * <table border="1">
 * <tr><td>CREATE WORKFLOW DOCS</td><td>[Optional menu]</td></tr>
 * </table>
 */
public class CreateWorkflowDocumentsTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Create Workflow Documents";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag denotes that this workflow will generate Workflow " +
				"Documentation upon completion. The documentation is in the " +
				"docs directory (under the same root folder as plugins and lib). " +
				"After running the workflow, the html file will be placed in the " +
				"docs directory.";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		// The plugin is triggered by a status change, which is how generation happens when the
		// workflow completes.
		return Arrays.asList(GeneratePluginDocumentationOnStatusChange.class.getCanonicalName());
	}

	/**
	 * Errors reading the HTML resource are swallowed and replaced by a placeholder.
	 */
	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/workflowcontrol/doc/CreateWorkflowDocumentsTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}
	
	/**
	 * Only the workflow option list is overridden; this tag contributes no task options.
	 */
	@Override
	public List<WorkflowKey> getWorkflowOptions() {
		return Arrays.asList(CREATE_WORKFLOW_DOCS);
	}
	
	/**
	 * This is a workflow-level option, not a task option, so it is returned from
	 * getWorkflowOptions and has no task type restriction.
	 */
	public final static WorkflowKey CREATE_WORKFLOW_DOCS = new WorkflowKey(Pattern.compile("\\s*CREATE\\s+WORKFLOW\\s+DOCS\\s*"), new String[]{"CREATE WORKFLOW DOCS"});

}
