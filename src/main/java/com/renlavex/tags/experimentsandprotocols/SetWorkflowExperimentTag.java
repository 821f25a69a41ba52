/*
 * Declares a workflow tag that ties an experiment to the active workflow through a button plugin,
 * an entry plugin and a submit plugin, and reports the class names of all three. It has one task
 * key, matched by a case-insensitive pattern that tolerates extra whitespace. The key carries
 * three optional values. Both its valid task types and its values are attached in static blocks.
 * Java runs static fields and blocks in textual order, so each block sits below the fields it
 * uses.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.setexp.SetWorkflowExperimentButton;
import com.renlavex.plugin.workflows.setexp.SetWorkflowExperimentEntry;
import com.renlavex.plugin.workflows.setexp.SetWorkflowExperimentSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class SetWorkflowExperimentTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Set Workflow Experiment";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag is used to create the links between the experiment record " +
                "and the active workflow on entry, to set workflow fields on the experiment on entry and " +
                "to set the active workflow name on the workflow to the value from the experiment on submit.";
    }

    @Override
    public String getCategory() {
        return "Experiments and Protocols";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(SetWorkflowExperimentButton.class.getCanonicalName(),
                SetWorkflowExperimentEntry.class.getCanonicalName(), SetWorkflowExperimentSubmit.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Reads the bundled HTML page through the resource loader. Any exception while
            // locating or reading it returns a fixed bold placeholder instead.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/experimentsandprotocols/doc/SetWorkflowExperimentTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    /**
     * This is the list of task options for the tag. We are only using one but can add more here.
     *
     * @return the valid task options
     */
    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(SET_WORKFLOW_EXPERIMENT);
    }

    /**
     * Accepts any run of whitespace between and around the words, in any case, so "  set
     * workflow Experiment " matches.
     */
    public final static TaskKey SET_WORKFLOW_EXPERIMENT = new TaskKey(Pattern.compile("\\s*SET\\s+WORKFLOW\\s+EXPERIMENT\\s*", Pattern.CASE_INSENSITIVE),
        new String[]{"SET WORKFLOW EXPERIMENT"});

    static {
        // ALIQUOT, GATHER_DATA, START and STORAGE accept every task type, while the ALL task set
        // is limited to DATA_COLLECTION.
        SET_WORKFLOW_EXPERIMENT.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.ALL));
        SET_WORKFLOW_EXPERIMENT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
        SET_WORKFLOW_EXPERIMENT.addValidWfBldrTaskType(TaskSetType.GATHER_DATA, EnumSet.of(TaskType.ALL));
        SET_WORKFLOW_EXPERIMENT.addValidWfBldrTaskType(TaskSetType.START, EnumSet.of(TaskType.ALL));
        SET_WORKFLOW_EXPERIMENT.addValidWfBldrTaskType(TaskSetType.STORAGE, EnumSet.of(TaskType.ALL));
    }

    /**
     * Has no capture group, so only the phrase's presence counts.
     */
    public static final TagValue RELOAD_WORKFLOW_ON_SUBMIT = new TagValue(
            Pattern.compile(".*RELOAD WORKFLOW ON SUBMIT.*", Pattern.CASE_INSENSITIVE),
            new String[]{"RELOAD WORKFLOW ON SUBMIT"}
    );

    /**
     * Group 1 takes one word after the phrase, with optional parentheses around it, so "EXPERIMENT
     * DATA TYPE (Sample)" and "experiment data type Sample" both give "Sample". The phrase's own
     * words need single spaces.
     */
    public static final TagValue SET_EXPERIMENT_DATA_TYPE_VALUE = new TagValue(
            Pattern.compile(".*EXPERIMENT DATA TYPE *\\(?(\\w+)\\)?.*", Pattern.CASE_INSENSITIVE),
            new String[]{"EXPERIMENT DATA TYPE w"}
    );

    /**
     * Same shape as the data type value. Because \w excludes spaces, only the first word of a
     * multi-word name lands in group 1.
     */
    public static final TagValue SET_EXPERIMENT_USE_FOR_ACTIVE_WORKFLOW_NAME_VALUE = new TagValue(
            Pattern.compile(".*USE FOR ACTIVE WORKFLOW NAME *\\(?(\\w+)\\)?.*", Pattern.CASE_INSENSITIVE),
            new String[]{"USE FOR ACTIVE WORKFLOW NAME w"}
    );


    static {
        // Must stay below the three declarations, since a block placed earlier could not use them.
        SET_WORKFLOW_EXPERIMENT.addTagValues(Arrays.asList(SET_EXPERIMENT_DATA_TYPE_VALUE,
                SET_EXPERIMENT_USE_FOR_ACTIVE_WORKFLOW_NAME_VALUE, RELOAD_WORKFLOW_ON_SUBMIT
        ));
    }

}
