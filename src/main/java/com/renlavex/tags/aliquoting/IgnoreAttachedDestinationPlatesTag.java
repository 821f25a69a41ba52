/*
 * Describes the tag that stops the aliquoting task from offering attached plates as destination
 * plates. It supplies a name, help text, a category, the owning plugin class and documentation
 * loaded from a classpath HTML file. Static initialization creates a single task key and restricts
 * it to plugin tasks in aliquot task sets, and getTaskOptions hands that same key back on every
 * call.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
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

public class IgnoreAttachedDestinationPlatesTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Ignore Attached Destination Plates";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        // The help text notes that attached plates are left out as aliquot destinations. It does
        // not say that they are removed from the task.
        return "Do not display plates attached to the aliquoting GUI task as viable aliquot plates.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Catching Exception covers both a null or missing resource stream and read failures.
            // In each case the caller sees the placeholder markup.
            return FileManager.extractTextFromInputStream(
                ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/aliquoting/doc/IgnoreAttachedDestinationPlatesTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // The list returned is fixed-size and holds only the shared static key.
        return Arrays.asList(IGNORE_ATTACHED_PLATES_AS_DESTINATION_PLATES);
    }

    /**
     * The key's pattern and its display text are the same literal. The pattern has no
     * metacharacters, so only this exact upper-case phrase can match.
     */
    public static final TaskKey IGNORE_ATTACHED_PLATES_AS_DESTINATION_PLATES = new TaskKey(
        Pattern.compile("ALIQUOT MAKER IGNORE ATTACHED PLATES AS DESTINATION PLATES"),
        "ALIQUOT MAKER IGNORE ATTACHED PLATES AS DESTINATION PLATES");
    static {
        // Runs once when the class is initialized, after the key is assigned. It allows the key
        // only for plugin tasks in aliquot task sets.
        IGNORE_ATTACHED_PLATES_AS_DESTINATION_PLATES.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType
            .PLUGIN));
    }

}
