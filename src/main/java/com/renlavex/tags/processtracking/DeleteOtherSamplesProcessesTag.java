/*
 * Declares a task-level tag whose single task key attaches the DeleteOtherSamplesProcesses plugin
 * to a task. The key's text pattern and its allowed task set and task types are fixed once, in
 * static initialisation. The overrides then return the tag's name, help text, category, plugin
 * class name, HTML documentation and key list.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.DeleteOtherSamplesProcesses;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class DeleteOtherSamplesProcessesTag extends AbstractTag {

    /**
     * The pattern is case-sensitive and allows any run of whitespace between and around the four
     * words. So "DELETE  OTHER SAMPLES PROCESSES " fits but "delete other samples processes" does
     * not. The string array holds the canonical spelling.
     */
    public static final TaskKey DELETE_OTHER_SAMPLES_PROCESSES = new TaskKey(
            Pattern.compile("\\s*" + "DELETE" + "\\s+" + "OTHER" + "\\s+" + "SAMPLES" + "\\s+" + "PROCESSES" + "\\s*"),
            new String[]{"DELETE OTHER SAMPLES PROCESSES"}
    );

    static {
        // Runs once when the class loads, before any caller reads the key, and registers task set
        // type ALL with the single task type ALL.
        DELETE_OTHER_SAMPLES_PROCESSES.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    @Override
    public String getTagName() {
        return "Delete Other Samples Processes";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag causes a task submit plugin to run LATE + 1 that will delete any assigned processes " +
                "that are above samples attached to this task that are not referencing a sample from those samples' lineages. " +
                "Under most conditions, the effect of this would be nothing since assigned processes generally reference the original ancestor " +
                "of the sample(s) that they are currently above. In some special cases though, assigned processes may appear above other samples. " +
                "This function will clear those special case assigned processes off when their purpose is already fulfilled.";
    }

    @Override
    public String getCategory() {
        return "Process Tracking";
    }

    @Override
    public List<String> getPluginNames() {
        // The name is built from the class literal, so it follows the plugin class if that class
        // is renamed or moved.
        return Arrays.asList(
                DeleteOtherSamplesProcesses.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Reads the HTML page from the class path by the fixed path below. Any exception, such
            // as a missing resource, is caught and yields the placeholder instead.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(),
                    "com/renlavex/tags/processtracking/doc/DeleteOtherSamplesProcessesTag.html"
            ));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                DELETE_OTHER_SAMPLES_PROCESSES
        );
    }
}
