/*
 * Declares a tag that blocks task submission unless the user belongs to one of a listed set of
 * user groups. It has two task keys, a plain one and an EMAIL variant, and both take the same
 * group-list value. Two plugin classes are registered to act on it. Like the sibling tags, it also
 * supplies display text and a classpath HTML page with a fallback.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.approval.UsergroupApprovalSubmit;
import com.renlavex.plugin.workflows.approval.UsergroupWhitelistOnStatusChange;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RequireWorkflowApprovalTag extends AbstractTag {

	//@formatter:off
	
	public static final TaskKey REQUIRE_WORKFLOW_APPROVAL_EMAIL =
			new TaskKey(
					Pattern.compile("REQUIRE WORKFLOW APPROVAL EMAIL"),
					new String[]{"REQUIRE WORKFLOW APPROVAL EMAIL"});
	public static final TaskKey REQUIRE_WORKFLOW_APPROVAL =
			new TaskKey(
					Pattern.compile("REQUIRE WORKFLOW APPROVAL"),
					new String[]{"REQUIRE WORKFLOW APPROVAL"});
	/**
	 * The pattern puts no limit on the value's text. The examples show the expected
	 * comma-separated group names, such as "Group1,Group2,Group3".
	 */
	public static final TagValue USERGROUP_WHITELIST =
			new TagValue(
					Pattern.compile(".*"),
					new String[]{"Group1,Group2,Group3","Group1"});
	//@formatter:on

	static {
		// Both keys share this one TagValue instance. The block must stay below the field
		// declarations, because Java runs static initializers in text order and reading these
		// fields earlier is a forward-reference error.
		REQUIRE_WORKFLOW_APPROVAL_EMAIL.addTagValues(Arrays.asList(new com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue[]{USERGROUP_WHITELIST}));
		REQUIRE_WORKFLOW_APPROVAL.addTagValues(Arrays.asList(new com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue[]{USERGROUP_WHITELIST}));
	}

	@Override
	public String getTagName() {
		return "Require Workflow Approval";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Prevents task submit unless user belongs to a whitelisted user group.";
	}

	@Override
	public String getCategory() {
		return "Workflow Control";
	}

	@Override
	public List<String> getPluginNames() {
		return Arrays.asList(new String[] {
				UsergroupWhitelistOnStatusChange.class.getCanonicalName()
				,UsergroupApprovalSubmit.class.getCanonicalName()
		});
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager.extractTextFromInputStream(
					ResourceLoader.getResourceStream(getClass(),
															   "com/renlavex/tags/workflowcontrol/doc/RequireWorkflowApprovalTag.html")
			);
		} catch (Exception e) {
			// Returned for any exception while loading or reading the page, so the caller always
			// gets some HTML.
			return "<b>NOT IMPLEMENTED</b>";
		}
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(new TaskKey[]{REQUIRE_WORKFLOW_APPROVAL_EMAIL
				,REQUIRE_WORKFLOW_APPROVAL});
	}

}
