/*
 * Declares the "Close Workflow" tag using the exemplar tag API (TaskKeyImpl, TagValueImpl,
 * FileUtil) instead of the sapioutils classes used by the sibling tags. Its single key is limited
 * to information tasks in the END task set and accepts an optional REDIRECT TO WORK QUEUE value.
 * It is bound to the CloseWorkflow plugin.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.CloseWorkflow;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class for CLOSE WORKFLOW task option
 *
 */
public class CloseWorkflowTag extends AbstractTag {

	/** CLOSE WORKFLOW Task Option */
	public static final TaskKey CLOSE_WORKFLOW = new TaskKeyImpl(
			Pattern.compile("\\s*CLOSE\\s+WORKFLOW\\s*", Pattern.DOTALL), 
		new String[] { "CLOSE WORKFLOW" });
	static {
		// Only END task sets with INFORMATION tasks are registered, which is narrower than the
		// ALL/ALL registration of the other workflow control keys.
		CLOSE_WORKFLOW.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(
				TaskType.INFORMATION
		));
	}

	/** Redirect to work queue tag value */
	public static final TagValue REDIRECT_TO_WORK_QUEUE = new TagValueImpl(
			Pattern.compile(".*REDIRECT\\s+TO\\s+WORK\\s?QUEUE.*", Pattern.DOTALL),
			new String[] { "REDIRECT TO WORK QUEUE" }
	);
	static {
		// This block runs after REDIRECT_TO_WORK_QUEUE is initialized because static code runs in
		// source order; otherwise the list would hold null. The value pattern uses DOTALL with
		// leading and trailing .*, so it matches the phrase anywhere in multi-line text, and \\s?
		// accepts both "WORKQUEUE" and "WORK QUEUE".
		CLOSE_WORKFLOW.addTagValues(Arrays.asList(REDIRECT_TO_WORK_QUEUE));
	}

	/** Get tag name */
	@Override
	public String getTagName () {
		return "Close Workflow";
	}

	/** Get workflow builder help text */
	@Override
	public String getWorkflowBuilderHelpText() {
		return "This tag will cause a PluginDirective to be run that closes the activeWorkflow on successful submission of this task.";
	}

	/** Get category */
	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	/** Get plugin name */
	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(
				CloseWorkflow.class.getCanonicalName()
		);
	}

	/** Get tag documentation */
	@Override
	public String getTagDocumentation() {
		try {
			// Falls back to placeholder HTML when the documentation resource cannot be loaded.
			return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/CloseWorkflowTag.html"));
		} catch (Exception e) {
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	/** Get task options. */
	@Override
	public List<TaskKey> getTaskOptions () {
		return Arrays.asList(CLOSE_WORKFLOW);
	}

}
