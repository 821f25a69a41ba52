/*
 * Describes the "Edit Controls" workflow tag, which ties tasks to the AddControlsOnSubmit plugin
 * and to CONTROL field markers. The getters hand out static constants built once in the static
 * initializer. The field pattern matches text holding a marker such as "<!-- CONTROL Positive - 3
 * -->", capturing the name "Positive" in group 2 and the number "3" in group 3; the number part
 * may be left out.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.controls.AddControlsOnSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Edit Controls tag.
 * 
 */
public class EditControlsTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Edit Controls";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "It indicates that this is a task used in the addition of Control samples. Works directly with a "
                + "\"ADD CONTROLS\" tag.";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        // The canonical class name lets the host find the one plugin that handles submits for
        // tasks carrying this tag.
        return Arrays.asList(AddControlsOnSubmit.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        // Any failure in opening or reading the bundled HTML falls through to the catch, so
        // documentation never throws.
        try {
            return FileManager.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/EditControlsTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // Only the EDIT CONTROLS key is offered, matched case-sensitively with flexible whitespace
        // between the two words.
        return Arrays.asList(EDIT_CONTROLS);
    }

    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(CONTROL_TAG);
    }



    // Task Options
    public static final TaskKey EDIT_CONTROLS;

    // Field Tags
    public static final FieldTag CONTROL_TAG;

    static {
        // Initialize Task Keys
        EDIT_CONTROLS = new TaskKey(Pattern.compile("\\s*EDIT\\s+CONTROLS\\s*"), new String[] {"EDIT CONTROLS"});
        // Restricts the key to data collection and plugin tasks in every task set.
        EDIT_CONTROLS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));

        // Initialize Field Tags
        CONTROL_TAG = new FieldTag(Pattern.compile(
                "(?s:.*<!-- CONTROL ((.+?(?= (?:- \\d+ )?-->)) (?:- (\\d+) )?)??-->.*)", Pattern.DOTALL),
                Arrays.asList((short) 13, (short) 10, (short) 6),
                new String[] {"<!-- CONTROL Control Type -->", "<!-- CONTROL Positive -->", "<!-- CONTROL Negative -->",
                        "<!-- CONTROL SampleTypeFieldName -->", "<!-- CONTROL ExemplarSampleType -->"});
    }
}
