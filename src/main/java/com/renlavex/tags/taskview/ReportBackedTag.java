/*
 * Declares a workflow-builder tag for input selection tasks, linked to one plugin class. The
 * overrides return constant metadata and HTML documentation read from the classpath, with a
 * placeholder if reading fails. The single static task key is created by its initializer and then
 * limited to input selection tasks in the static block.
 */
package com.renlavex.tags.taskview;

import com.renlavex.plugin.workflows.ReportBackedOnEntry;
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

public class ReportBackedTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Report Backed";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag indicates that the current task has a report assigned to it simply to restrict which fields get displayed. The task must be an input selection task for this to work, or even to attach a report for that matter. The report may be set to query for anything since it will get modified upon entry to this task.";
    }

    @Override
    public String getCategory() {
        return "Task View";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                ReportBackedOnEntry.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        final String resourcePath = "com/renlavex/tags/taskview/doc/ReportBackedTag.html";
        String retVal;
        try {
            // Any exception while opening or reading the HTML resource is swallowed, and the
            // placeholder markup is returned instead.
            retVal = FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), resourcePath));
        } catch (Exception ex) {
            retVal = "<b>NOT IMPLEMENTED</b>";
        }
        return retVal;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // The key's pattern accepts leading and trailing whitespace and any run of whitespace
        // between the two words, so " REPORT   BACKED " matches just as "REPORT BACKED" does.
        return Arrays.asList(REPORT_BACKED);
    }

    // WF_BLDR
    public static final TaskKey REPORT_BACKED =
            new TaskKey(
                    Pattern.compile("\\s*REPORT\\s+BACKED\\s*"),
                    new String[]{"REPORT BACKED"}
            );

    static {
        // Only INPUT_SELECTION tasks are listed as valid for this key, across all task sets. This
        // block relies on the field above having been initialized first.
        REPORT_BACKED.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.INPUT_SELECTION));
    }

}
