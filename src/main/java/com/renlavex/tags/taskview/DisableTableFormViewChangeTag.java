/*
 * Declares a workflow-builder tag through its AbstractTag overrides: a display name, help text,
 * the "Task View" category, one plugin class, HTML documentation read from the classpath, and a
 * single task key. The only state is the static key, which the static initializer limits to data
 * collection tasks when the class loads.
 */
package com.renlavex.tags.taskview;

import com.renlavex.plugin.workflows.DataCollectionDisplayAs;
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

public class DisableTableFormViewChangeTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Disable Table Form View Change";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag disables the automatic task change based on the number of attached data records. This tag will ensure that the task will retain its display type (defined in Application Manager/Task Manager) without regard to the " +
                " number of attached display records.";
    }

    @Override
    public String getCategory() {
        return "Task View";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                DataCollectionDisplayAs.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        final String resourcePath = "com/renlavex/tags/taskview/doc/DisableTableFormViewChangeTag.html";
        String retVal;
        try {
            // Reads the HTML page bundled beside this class. Any exception, such as a missing
            // resource, is caught and replaced by a placeholder, so callers get a string instead
            // of an error.
            retVal = FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), resourcePath));
        } catch (Exception ex) {
            retVal = "<b>NOT IMPLEMENTED</b>";
        }
        return retVal;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // The key's pattern allows extra whitespace around each word and around the slash, so
        // "DISABLE  TABLE/FORM VIEW CHANGE" matches. FORM and VIEW must be separated by exactly
        // one space.
        return Arrays.asList(DISABLE_TABLE_FORM_VIEW_CHANGE);
    }

    // WF_BLDR
    public static final TaskKey DISABLE_TABLE_FORM_VIEW_CHANGE =
            new TaskKey(
                    Pattern.compile("\\s*DISABLE\\s+TABLE\\s*/\\s*FORM VIEW\\s+CHANGE\\s*"),
                    new String[]{"DISABLE TABLE / FORM VIEW CHANGE"}
            );

    static {
        // Static initializers run in textual order, so this block runs after the field initializer
        // above and the key already exists when it is restricted.
        DISABLE_TABLE_FORM_VIEW_CHANGE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
    }

}
