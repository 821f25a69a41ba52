/*
 * Declares the "Attach Protocols" workflow tag, giving the name, help text and category shown in
 * the workflow builder, the canonical names of three workflow plugins bound to the tag, and one
 * task key. Its documentation comes from an HTML resource on the classpath, with a placeholder
 * when that resource cannot be read.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.CreateProtocolsOnEntry;
import com.renlavex.plugin.workflows.CreateProtocolsOnSubmit;
import com.renlavex.plugin.workflows.process.TransferWorkflow;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AttachProtocolsTag extends AbstractTag {

	@Override
	public String getTagName() {
		return "Attach Protocols";
	}

	@Override
	public String getWorkflowBuilderHelpText() {
		return "Indicates that protocols should get attached to this task.  By default protocols just get attached to tasks that have an output data type of the protocoltype. ";
	}

	@Override
	public String getCategory() {
		return "Experiments and Protocols";
	}

	@Override
	public List<String> getPluginNames() {
		// Plugins are listed by canonical class name, so renaming or moving any of these classes
		// changes the strings returned here.
		return Arrays.asList(TransferWorkflow.class.getCanonicalName(), CreateProtocolsOnSubmit.class.getCanonicalName(),
				CreateProtocolsOnEntry.class.getCanonicalName());
	}

	@Override
	public String getTagDocumentation() {
		try {
			return FileManager
					.extractTextFromInputStream(
							ResourceLoader.getResourceStream(this.getClass(),
									"com/renlavex/tags/experimentsandprotocols/doc/AttachProtocolsTag.html"));
		} catch (Exception e) {
			// documentation resource unavailable, fall through to the placeholder
		}
		// Any Exception thrown while finding or reading the resource is swallowed above, so this
		// placeholder is returned instead.
		return "<b>NOT IMPLEMENTED</b>";
	}

	@Override
	public List<TaskKey> getTaskOptions() {
		return Arrays.asList(ATTACH_PROTOCOLS);
	}

	/**
	 * The pattern is plain literal text with no capturing group, unlike the data-type pattern of
	 * the To Experiment tag.
	 */
	public final static TaskKey ATTACH_PROTOCOLS = new TaskKey(Pattern.compile("ATTACH PROTOCOLS"), "ATTACH PROTOCOLS");

}
