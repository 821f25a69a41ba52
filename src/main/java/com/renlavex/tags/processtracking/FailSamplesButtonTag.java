/*
 * Declares the Fail Samples Button process-tracking tag in the sapioutils tag model: its name,
 * help text and category, the toolbar and reprocessing-utility plugins, an HTML help page from the
 * classpath, one task key and one field tag. The task key names which sample identifier to use and
 * may add a FOR clause. The static block registers the key for data-collection tasks and attaches
 * three option values to it. The field tag is returned by getFieldTags but receives no values in
 * the static block.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.FailSamplesToolbar;
import com.renlavex.plugin.workflows.process.HandleReprocessingUtils;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class FailSamplesButtonTag extends AbstractTag {

    public String getTagName() {
        return "Fail Samples Button";
    }

    public String getWorkflowBuilderHelpText() {
        return "This tag primarily uses the core functionality as HANDLE REPROCESSING (SampleId|SampleRecordId). However, instead of requiring a physical field on a record, this tool generates a <b>Failed Sample Details</b> record and attaches it to the failed sample. This record will contain identifiable information for the sample as well as a failure status and reason for failure. If the required datatype does not exist, the plugin will import from a synergy file contained within the plugin.";
    }

    public String getCategory() {
        return "Process Tracking";
    }

    public List<String> getPluginNames() {
        return Arrays.asList(
                FailSamplesToolbar.class.getCanonicalName(),
                HandleReprocessingUtils.class.getCanonicalName()
        );
    }

    public String getTagDocumentation() {
        // Any exception while loading or reading the HTML resource yields the placeholder markup
        // instead of propagating.
        try{
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/processtracking/doc/FailSamplesButtonTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                FAIL_SAMPLES_BUTTON
        );
    }

    /**
     * Returns the single field tag. Its pattern finds the HANDLE REPROCESSING HTML comment
     * anywhere in a field's text, across line breaks thanks to DOTALL, and allows extra whitespace
     * inside the comment. Its list of eleven short values is passed to FieldTag as given.
     */
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(
                FAIL_SAMPLES_BUTTON_FIELD_TAG
        );
    }

    /**
     * Group 1 is SampleRecordId or SampleId, group 3 is the text after FOR, and group 2 is null
     * when there is no FOR clause. The greedy .+ keeps trailing spaces, so ON SampleId FOR Plate
     * followed by two spaces gives group 3 as Plate plus those spaces.
     */
    public static final TaskKey FAIL_SAMPLES_BUTTON = new TaskKey(
            Pattern.compile("\\s*FAIL\\s+SAMPLES\\s+BUTTON\\s+ON\\s+(SampleRecordId|SampleId)(\\s+FOR\\s+(.+))?\\s*"),
            new String[] {
                    "FAIL SAMPLES BUTTON ON SampleId",
                    "FAIL SAMPLES BUTTON ON SampleRecordId",
                    "FAIL SAMPLES BUTTON ON SampleId FOR {dataTypeName}"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW tag value
     */
    public static final TagValue HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW = new TagValue(
            Pattern.compile(".*WORKFLOW\\s+COMPLETE\\s+IF\\s+ALL\\s+SAMPLES\\s+FAILED.*"),
            new String[] {
                    "WORKFLOW COMPLETE IF ALL SAMPLES FAILED"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING_OPTION REQUIRED tag value
     */
    public static final TagValue HANDLE_REPROCESSING_REQUIRED_OPTION_VALUE = new TagValue(
            Pattern.compile(".*REQUIRED.*"),
            new String[] {
                    "REQUIRED"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING_OPTION REMOVE_FAILURES tag value
     */
    public static final TagValue HANDLE_REPROCESSING_OPTION_VALUE = new TagValue(
            Pattern.compile(".*REMOVE\\s+FAILURES.*"),
            new String[] {
                    "REMOVE FAILURES"
            }
    );

    /**
     * Defines the HANDLE_REPROCESSING field tag which reflects the form field used to control HANDLE_REPROCESSING
     */

    public static final FieldTag FAIL_SAMPLES_BUTTON_FIELD_TAG = new FieldTag(
            Pattern.compile(".*<!--\\s*HANDLE\\s+REPROCESSING\\s*-->.*", Pattern.DOTALL),
            Arrays.asList(
                    (short) 4,
                    (short) 0,
                    (short) 5,
                    (short) 1,
                    (short) 10,
                    (short) 13,
                    (short) 6,
                    (short) 3,
                    (short) 8,
                    (short) 7,
                    (short) 9
            ),
            new String[] {
                    "<!-- HANDLE REPROCESSING -->"
            }
    );

    static {
        // Registered for data-collection task types in every task set.
        FAIL_SAMPLES_BUTTON.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));

        // All three values are substring patterns without DOTALL. Each matches wherever its phrase
        // appears, but the dot excludes line terminators, so the text around the phrase cannot
        // include line breaks. REQUIRED also matches inside NOT REQUIRED, and REMOVE FAILURES
        // accepts any whitespace run between its two words.
        FAIL_SAMPLES_BUTTON.addTagValues(
                Arrays.asList(
                        HANDLE_REPROCESSING_REQUIRED_OPTION_VALUE,
                        HANDLE_REPROCESSING_OPTION_VALUE,
                        HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW
                )
        );
    }
}
