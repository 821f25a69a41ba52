/*
 * Declares the Mark Controls Ready process-tracking tag in the sapioutils tag model: its name,
 * help text and category, a single submit plugin, an HTML help page from the classpath and one
 * task key. The key matches the bare phrase and carries one free-text value naming a task, which
 * the static block attaches. It is registered with TaskType.ALL, not with a single task type.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.controls.MarkControlsReadySubmit;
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

/**
 * This class creates a Tag for Mark Controls Ready
 */
public class MarkControlsReadyTag extends AbstractTag {

    public String getTagName() {
        return "Mark Controls Ready";
    }

    public String getWorkflowBuilderHelpText() {
        return "This tag gathers all controls from attached PlateWell and Sample data types. This is done by iterating" +
                " through a field map and retrieving the boolean value of the \\\"isControl\\\" field. All controls found will be made ready" +
                " for the task defined in the task option value. " +
                "For example: MARK CONTROLS READY ::: NimbleGen Hybridization";
    }

    public String getCategory() {
        return "Process Tracking";
    }

    public List<String> getPluginNames() {
        return Arrays.asList(
                MarkControlsReadySubmit.class.getCanonicalName()
        );
    }

    public String getTagDocumentation() {
        try {
            // Any exception while locating or reading the resource is caught, and the placeholder
            // markup is returned instead.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/processtracking/doc/MarkControlsReadyTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                MARK_CONTROLS_READY
        );
    }

    /**
     * Words may be separated by any whitespace run, and whitespace may surround the phrase.
     */
    public static final TaskKey MARK_CONTROLS_READY = new TaskKey(
            Pattern.compile("\\s*MARK\\s+CONTROLS\\s+READY\\s*"),
            new String[] {
                    "MARK CONTROLS READY"
            }
    );

    /**
     * Defines the Tag Value which tells this tag which task the controls are made ready for
     */
    public static final TagValue TASK = new TagValue(
            Pattern.compile("(.+)"),
            new String[] {
                    "{task}"
            }
    );

    static {
        MARK_CONTROLS_READY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));

        // TASK captures the whole value as group 1. Without DOTALL the dot stops at line
        // terminators, so the captured task name cannot span lines. Empty text gives no match,
        // because .+ needs at least one character.
        MARK_CONTROLS_READY.addTagValues(
                Arrays.asList(
                        TASK
                )
        );
    }

}
