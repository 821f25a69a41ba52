/*
 * Declares a task-level tag that places the DropSamplesFromWorkflowButton plugin on tasks carrying
 * a seven-word key. Static initialisation fixes which task set and task type pairs accept the key.
 * The overrides supply display strings, the plugin's class name, an HTML page read from the class
 * path, and the one-element key list.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.dropsamples.DropSamplesFromWorkflowButton;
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

/**
 * A tag to allow users to remove selected samples from the current, active workflow
 * via on task form button.
 */
public class DropSamplesFromThisWorkflowTag extends AbstractTag {

    /**
     * The pattern is case-sensitive, with free whitespace between and around the words. "DROP
     * SELECTED  SAMPLES FROM THIS WORKFLOW" matches, but "Drop selected samples from this
     * workflow" does not.
     */
    public static final TaskKey DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW = new TaskKey(
            Pattern.compile("\\s*" + "DROP" + "\\s+" + "SELECTED" + "\\s+" + "SAMPLES" + "\\s+" + "FROM" + "\\s+" + "THIS" + "\\s+" + "WORKFLOW" + "\\s*"),
            new String[]{"DROP SELECTED SAMPLES FROM THIS WORKFLOW"}
    );

    static {
        // Five registrations run once at class load. ALIQUOT, GATHER_DATA, QUALITY_CONTROL and
        // START each pass TaskType.ALL.
        DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.ALL));
        // Unlike the other four lines, task set type ALL is paired only with DATA_COLLECTION and
        // INFORMATION, not with TaskType.ALL.
        DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.INFORMATION));
        DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW.addValidWfBldrTaskType(TaskSetType.GATHER_DATA, EnumSet.of(TaskType.ALL));
        DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW.addValidWfBldrTaskType(TaskSetType.QUALITY_CONTROL, EnumSet.of(TaskType.ALL));
        DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW.addValidWfBldrTaskType(TaskSetType.START, EnumSet.of(TaskType.ALL));
    }

    @Override
    public String getTagName() {
        return "Drop Samples From This Workflow";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag will create an on task form button that allows the user to remove selected samples or plate wells from the current active workflow.";
    }

    @Override
    public String getCategory() {
        return "Process Tracking";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                DropSamplesFromWorkflowButton.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(),
                    "com/renlavex/tags/processtracking/doc/DropSamplesFromThisWorkflowTag.html"
            ));
        } catch (Exception e) {
            // Reached on any exception from locating or reading the page, such as a missing
            // resource. The method then returns this fixed HTML snippet.
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // Arrays.asList gives a fixed-size list, so a caller cannot add keys to it or remove keys
        // from it.
        return Arrays.asList(
                DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW
        );
    }
}
