/*
 * Declares a workflow-builder tag that exposes two plugin classes and one task key. The key names
 * a data type in square brackets. The overrides return fixed metadata plus HTML documentation
 * loaded from the classpath with a placeholder fallback. The key is shared static state, built by
 * its field initializer and then limited by the static block to action tasks.
 */
package com.renlavex.tags.taskview;

import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;
import com.renlavex.tags.taskview.impl.displayconfigfields.DisplayAttachedAndRelatedRecordsOnEntry;
import com.renlavex.tags.taskview.impl.displayconfigfields.DisplayAttachedAndRelatedRecordsOnSubmit;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class DisplayAttachedAndRelatedRecordsTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Display Attached And Related Records";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Display a temporary data collection task with record fields collected from multiple related records via a reference to attached data records.";
    }

    @Override
    public String getCategory() {
        return "Task View";
    }

    @Override
    public List<String> getPluginNames() {
        // Both plugin classes are reported by canonical class name, in the order listed.
        return Arrays.asList(
                DisplayAttachedAndRelatedRecordsOnEntry.class.getCanonicalName(),
                DisplayAttachedAndRelatedRecordsOnSubmit.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        final String resourcePath = "com/renlavex/tags/taskview/doc/DisplayAttachedAndRelatedRecordsTag.html";
        String retVal;
        try {
            // A failure to load or read the resource yields the placeholder markup instead of
            // propagating, so documentation lookups do not throw.
            retVal = FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), resourcePath));
        } catch (Exception ex) {
            retVal = "<b>NOT IMPLEMENTED</b>";
        }
        return retVal;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // The key's bracket group captures the data type name: "DISPLAY [Sample] AND RELATED
        // RECORDS" yields "Sample". Square brackets cannot appear inside the group, and the words
        // must be separated by single literal spaces.
        return Arrays.asList(DISPLAY_DATATYPE_AND_RELATED_RECORDS);
    }

    // WF_BLDR
    public static final TaskKey DISPLAY_DATATYPE_AND_RELATED_RECORDS =
            new TaskKey(
                    Pattern.compile("DISPLAY \\[([^\\[\\]]+)\\] AND RELATED RECORDS", Pattern.DOTALL),
                    new String[]{
                            "DISPLAY [{DataType}] AND RELATED RECORDS",
                            "DISPLAY [Sample] AND RELATED RECORDS"
                    }
            );

    static {
        // Restricts the key to ACTION tasks in every task set. The block runs after the field
        // initializer above, so the key is already constructed.
        DISPLAY_DATATYPE_AND_RELATED_RECORDS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION));
    }

}
