/*
 * Declares the volume-adjustment tag. It names an entry plugin, a submit plugin and a shared
 * plugin, and offers two task keys, one for entry and one for submit. Both keys are valid for data
 * collection and plugin tasks in any task set. A single add-or-subtract value is attached to both
 * keys in the last static block, after every field it references exists.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.adjustvolume.AdjustVolume;
import com.renlavex.plugin.workflows.adjustvolume.AdjustVolumeEntry;
import com.renlavex.plugin.workflows.adjustvolume.AdjustVolumeSubmit;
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

public class AdjustVolumeTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Adjust Volume";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag allows the user to adjust the volume of samples attached to a task on entry/submit of the task " +
                "in a workflow.";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                AdjustVolumeEntry.class.getCanonicalName(),
                AdjustVolumeSubmit.class.getCanonicalName(),
                AdjustVolume.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/fieldsetting/doc/AdjustVolumeTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(ADJUST_VOLUME_ENTRY,
                ADJUST_VOLUME_SUBMIT
        );
    }

    /**
     * This pattern has no CASE_INSENSITIVE flag, so only upper-case "ADJUST VOLUME ENTRY" matches,
     * although any whitespace may separate or surround the words. The submit key below behaves the
     * same way.
     */
    public static final TaskKey ADJUST_VOLUME_ENTRY = new TaskKey(Pattern.compile("\\s*ADJUST\\s+VOLUME\\s+ENTRY\\s*"),
            new String[]{"ADJUST VOLUME ENTRY"});

    static {
        ADJUST_VOLUME_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    public static final TaskKey ADJUST_VOLUME_SUBMIT = new TaskKey(Pattern.compile("\\s*ADJUST\\s+VOLUME\\s+SUBMIT\\s*"),
            new String[]{"ADJUST VOLUME SUBMIT"});

    static {
        ADJUST_VOLUME_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    /**
     * Group 1 is the operation and group 2 the amount. "SUBTRACT 30.5" gives "SUBTRACT" and
     * "30.5", and "ADD 5" gives "ADD" and "5". Matching is case-sensitive. The amount needs a
     * digit before any decimal point, so "ADD .5" does not match.
     */
    public static final TagValue ADD_OR_SUBTRACT = new TagValue(
            Pattern.compile("(SUBTRACT|ADD) *(\\d+(?:\\.[0-9]+)?)"),
            new String[]{"SUBTRACT 30.5",
                    "ADD 30.5"
            }
    );

    static {
        // The same TagValue instance serves both keys, so changing its pattern changes entry and
        // submit alike.
        ADJUST_VOLUME_ENTRY.addTagValues(Arrays.asList(ADD_OR_SUBTRACT
        ));
        ADJUST_VOLUME_SUBMIT.addTagValues(Arrays.asList(ADD_OR_SUBTRACT
        ));
    }

}
