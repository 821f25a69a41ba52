/*
 * Describes one aliquoting workflow tag to the tag framework. It supplies a display name, help
 * text, a category, the plugin class the tag belongs to, HTML documentation read from the
 * classpath, and a single task key. The key is built and given its allowed task type during static
 * initialization, so it is ready before getTaskOptions returns it.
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

public class EnableManualAdditionofPlatesTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Enable Manual Addition of Plates";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Render a button for adding new aliquot plates during the aliquoting GUI.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from this
        // list of plugin names.
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Any exception thrown while locating or reading the HTML resource is caught, so a
            // missing file gives the placeholder text rather than an error.
            return FileManager.extractTextFromInputStream(
                ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/aliquoting/doc/EnableManualAdditionofPlatesTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(ENABLE_MANUAL_ADDITION_OF_PLATES);
    }

    /**
     * The pattern has no regex metacharacters and no flags, so it matches only this exact
     * upper-case phrase.
     */
    public static final TaskKey ENABLE_MANUAL_ADDITION_OF_PLATES = new TaskKey(Pattern.compile(
        "ENABLE MANUAL ADDITION OF PLATES"), "ENABLE MANUAL ADDITION OF PLATES");
    static {
        // Must stay after the field declaration, because static initializers run in source order.
        // Here the key becomes valid only for plugin tasks inside aliquot task sets.
        ENABLE_MANUAL_ADDITION_OF_PLATES.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }

}
