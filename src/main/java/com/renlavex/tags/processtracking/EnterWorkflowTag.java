/*
 * Declares the Enter Workflow process-tracking tag through the exemplar tag classes: its name,
 * help text and category, the single tracking plugin it relies on, an HTML help page from the
 * classpath, one workflow task key and one notebook experiment entry key. Both keys use the same
 * phrase pattern, with an optional WITH PROTOCOLS suffix. The static block gives both keys the
 * same two values: a free-text sample type and a SKIP ASSIGNED PROCESS REMOVAL flag. Only the
 * workflow key is registered for data-collection task types.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.EnterWorkflowTracking;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentEntryKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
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
 * This class represents the Enter Workflow Tag Def
 */

public class EnterWorkflowTag extends AbstractTag {


    public String getTagName() {
        return "Enter Workflow";
    }

    public String getWorkflowBuilderHelpText() {
        return "This tag is used to initiate process tracking for a workflow on submit. " +
                "Samples, plates, or plate wells can be attached to the task. The plugin will update all of " +
                "their statuses, their assigned processes, and any other affected samples' or plate wells' statuses too.";
    }

    public String getCategory() {
        return "Process Tracking";
    }

    /*
    * Returns a list containing the canonical names of the plugin classes used by this tag.
    * */
    public List<String> getPluginNames() {
        return Arrays.asList(
                EnterWorkflowTracking.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        // A failure while locating or reading the resource falls back to the placeholder markup,
        // so callers always receive a string.
        try{
            return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/processtracking/doc/EnterWorkflowTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ENTER_WORKFLOW
        );
    }

    public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
        return Arrays.asList(
                ENTER_ELN_WORKFLOW
        );
    }

    /**
     * Group 1 holds WITH PROTOCOLS when that suffix is present, keeping whatever whitespace was
     * inside it, and is null for plain ENTER WORKFLOW. For example, ENTER WORKFLOW WITH  PROTOCOLS
     * (two spaces) gives group 1 as WITH  PROTOCOLS.
     */
    public static final TaskKey ENTER_WORKFLOW = new TaskKeyImpl(
            Pattern.compile("\\s*ENTER\\s+WORKFLOW(?:\\s+(WITH\\s+PROTOCOLS))?\\s*", Pattern.DOTALL),
            new String[]{
                    "ENTER WORKFLOW",
                    "ENTER WORKFLOW WITH PROTOCOLS"
            }
    );

    /**
     * Reuses the task key's pattern, so the WITH PROTOCOLS form is accepted here too, although
     * only the plain phrase is listed as an example.
     */
    public static final NotebookExperimentEntryKey ENTER_ELN_WORKFLOW = new NotebookExperimentEntryKeyImpl(
            "Form,Table",
            Pattern.compile("\\s*ENTER\\s+WORKFLOW(?:\\s+(WITH\\s+PROTOCOLS))?\\s*", Pattern.DOTALL),
            true, new String[]{
            "ENTER WORKFLOW"
    }
    );

    /**
     * Captures the entire value as group 1. DOTALL lets it span line breaks, and at least one
     * character is required.
     */
    public static final TagValue SAMPLE_TYPE = new TagValueImpl(
            Pattern.compile("(.+)", Pattern.DOTALL),
            new String[]{ "{SampleType}" }
    );

    /**
     * The lookahead after REMOVAL requires whitespace or the end of input to follow. So SKIP
     * ASSIGNED PROCESS REMOVALS does not match at that position.
     */
    public static final TagValue SKIP_ASSIGNED_PROCESS_REMOVAL = new TagValueImpl(
            Pattern.compile("(^|(?!\\s))SKIP\\s+ASSIGNED\\s+PROCESS\\s+REMOVAL(?=$|\\s)", Pattern.DOTALL),
            new String[]{"SKIP ASSIGNED PROCESS REMOVAL"}
    );

    static {
        ENTER_WORKFLOW.addValidWfBldrTaskType(
                TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION)
        );

        ENTER_WORKFLOW.addTagValues(
                Arrays.asList(
                        SAMPLE_TYPE,
                        SKIP_ASSIGNED_PROCESS_REMOVAL
                )
        );

        ENTER_ELN_WORKFLOW.addTagValues(
                Arrays.asList(
                        SAMPLE_TYPE,
                        SKIP_ASSIGNED_PROCESS_REMOVAL
                )
        );
    }

}
