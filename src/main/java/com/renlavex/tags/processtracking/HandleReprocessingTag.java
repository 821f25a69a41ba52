/*
 * Declares the Handle Reprocessing process-tracking tag in the exemplar tag model. It exposes
 * three plugin classes, an HTML help page from the classpath, a workflow task key, an HTML-comment
 * field tag and a notebook experiment entry key. The workflow key and the entry key share one
 * pattern that captures SampleId or SampleRecordId as group 1. The static block registers the
 * workflow key for data-collection tasks and attaches five option values. The entry key gets the
 * same values except the data-type list, which only the workflow key accepts.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.HandleReprocessing;
import com.renlavex.plugin.workflows.process.HandleReprocessingUtils;
import com.renlavex.plugin.workflows.process.RemoveFailedSamplesOnEntry;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.FieldTagImpl;
import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentEntryKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.FieldTag;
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

public class HandleReprocessingTag extends AbstractTag {


    public String getTagName() {
        return "Handle Reprocessing";
    }

    public String getWorkflowBuilderHelpText() {
        return "This tag allows the user to specify to return a sample to a previous reprocessing point, or to fail samples. " +
                "Failed Samples will have the assigned processes for that workflow changed to \\\"Failed -\\\" + current " +
                "workflow name. The rest of its assigned processes for that sample will be adjusted accordingly. " +
                "This task tag is used for steps typically done after a QC occurs or during technician/manager inspection of the data. " +
                "It is fully compatible with the Override Button plugin located in QC.";
    }

    public String getCategory() {
        return "Process Tracking";
    }

    public List<String> getPluginNames() {
        return Arrays.asList(
                HandleReprocessing.class.getCanonicalName(),
                RemoveFailedSamplesOnEntry.class.getCanonicalName(),
                HandleReprocessingUtils.class.getCanonicalName()
        );
    }

    public String getTagDocumentation() {
        // Any exception while loading or reading the HTML resource is caught, and the placeholder
        // markup is returned.
        try{
            return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/processtracking/doc/HandleReprocessingTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                HANDLE_REPROCESSING_OPTION
        );
    }

    /**
     * Returns the HANDLE_REPROCESSING field tag which reflects the form field used to control HANDLE_REPROCESSING
     */

    public List<FieldTag> getFieldTags() {
        return Arrays.asList(
                HANDLE_REPROCESSING_FIELD_TAG
        );
    }

    /**
     * Returns the notebook experiment entry key, which is offered alongside the workflow key from
     * getTaskOptions.
     */
    public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
        return Arrays.asList(
                HANDLE_ELN_REPROCESSING_OPTION
        );
    }

    /**
     * Alternation tries SampleId first. For SampleRecordId that branch fails at the R and the
     * second branch then matches, so on a match group 1 holds the complete identifier name.
     */
    public static final TaskKey HANDLE_REPROCESSING_OPTION = new TaskKeyImpl(
            Pattern.compile("\\s*HANDLE\\s+REPROCESSING\\s+(SampleId|SampleRecordId)\\s*", Pattern.DOTALL),
            new String[]{
                    "HANDLE REPROCESSING SampleId",
                    "HANDLE REPROCESSING SampleRecordId"
            }
    );

    /**
     * DOTALL lets the HANDLE REPROCESSING comment sit anywhere in multi-line text, with any
     * whitespace around the words inside the comment. The field tag also carries a three-element
     * list of short values, passed as given.
     */
    public static final FieldTag HANDLE_REPROCESSING_FIELD_TAG = new FieldTagImpl(
            Pattern.compile(".*<!--\\s*HANDLE\\s+REPROCESSING\\s*-->.*", Pattern.DOTALL),
            Arrays.asList(
                    (short) 13,
                    (short) 10,
                    (short) 6
            ),
            new String[] {
                    "<!-- HANDLE REPROCESSING -->"
            }
    );

    /**
     * Uses the same pattern as the workflow key, so both keys parse the identifier identically.
     * The comma-separated first argument and the boolean are passed to the constructor as given.
     */
    public static final NotebookExperimentEntryKey HANDLE_ELN_REPROCESSING_OPTION = new NotebookExperimentEntryKeyImpl(
            "Form,Plugin,Table",
            Pattern.compile("\\s*HANDLE\\s+REPROCESSING\\s+(SampleId|SampleRecordId)\\s*", Pattern.DOTALL),
            true, new String[]{
            "HANDLE REPROCESSING SampleId",
            "HANDLE REPROCESSING SampleRecordId"
    }
    );

    /**
     * Defines the HANDLE_REPROCESSING_OPTION REQUIRED tag value
     */
    public static final TagValue HANDLE_REPROCESSING_REQUIRED_OPTION_VALUE = new TagValueImpl(
            Pattern.compile(".*REQUIRED.*", Pattern.DOTALL),
            new String[] {
                    "REQUIRED"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING_OPTION ENABLE BOOLEAN TABLE VIEW tag value
     */
    public static final TagValue HANDLE_REPROCESSING_ENABLE_BOOLEAN_TABLE_VIEW = new TagValueImpl(
            Pattern.compile(".*ENABLE BOOLEAN TABLE VIEW.*", Pattern.DOTALL),
            new String[] {
                    "ENABLE BOOLEAN TABLE VIEW"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW tag value
     */
    public static final TagValue HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW = new TagValueImpl(
            Pattern.compile(".*WORKFLOW\\s+COMPLETE\\s+IF\\s+ALL\\s+SAMPLES\\s+FAILED.*", Pattern.DOTALL),
            new String[] {
                    "WORKFLOW COMPLETE IF ALL SAMPLES FAILED"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING_OPTION REMOVE_FAILURES tag value
     */
    public static final TagValue HANDLE_REPROCESSING_OPTION_VALUE = new TagValueImpl(
            Pattern.compile(".*REMOVE\\s+FAILURES.*", Pattern.DOTALL),
            new String[] {
                    "REMOVE FAILURES"
            }
    );

    /**
     * Defines the Tag Value which tells this tag which data type(s) it applies to
     */
    public static final TagValue DATA_TYPE_NAME = new TagValueImpl(
            Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*",
                    Pattern.DOTALL),
            new String[] {
                    "DATA TYPE [{Data Type Name}]",
                    "DATA TYPE [Sample]",
                    "DATA TYPE [Sample, PlateWell]"
            }
    );

    static {
        // Only the workflow key is registered for data-collection task types; the notebook entry
        // key gets no such registration.
        HANDLE_REPROCESSING_OPTION.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));

        // Only this key takes DATA_TYPE_NAME. Its pattern accepts DATA TYPE, DATATYPE, DATA TYPE
        // NAME or DATA TYPES before a bracketed list, and it captures the list contents without
        // the brackets, so nested brackets cannot match. The leading greedy .* makes the last such
        // list win: DATA TYPE [A] DATA TYPE [B] yields B.
        HANDLE_REPROCESSING_OPTION.addTagValues(
                Arrays.asList(
                        HANDLE_REPROCESSING_REQUIRED_OPTION_VALUE,
                        HANDLE_REPROCESSING_OPTION_VALUE,
                        HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW,
                        HANDLE_REPROCESSING_ENABLE_BOOLEAN_TABLE_VIEW,
                        DATA_TYPE_NAME
                )
        );

        // Gets the same values as the workflow key, minus DATA_TYPE_NAME. ENABLE BOOLEAN TABLE
        // VIEW uses literal single spaces, so a doubled space stops it from matching. REMOVE
        // FAILURES and the WORKFLOW COMPLETE phrase accept any whitespace run between words. Every
        // value here uses DOTALL, so the surrounding text may span lines.
        HANDLE_ELN_REPROCESSING_OPTION.addTagValues(
                Arrays.asList(
                        HANDLE_REPROCESSING_REQUIRED_OPTION_VALUE,
                        HANDLE_REPROCESSING_OPTION_VALUE,
                        HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW,
                        HANDLE_REPROCESSING_ENABLE_BOOLEAN_TABLE_VIEW
                )
        );
    }
}
