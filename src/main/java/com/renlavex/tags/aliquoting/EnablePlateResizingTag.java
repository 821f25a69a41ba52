/*
 * Describes the plate-resizing aliquoting tag to the tag framework. It supplies a name, help text,
 * a category, the owning plugin class and classpath HTML documentation. It also exposes one task
 * key, which static initialization creates and then limits to plugin tasks in aliquot task sets.
 * Every getter returns a constant or freshly built value and keeps no state between calls.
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

public class EnablePlateResizingTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Enable Plate Resizing";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Render a button that allows the user to resize the dimensions of all the 'new' plates that have been " +
            "created.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // The canonical name of RetrieveData links this tag to that plugin. The list holds one
        // entry and has a fixed size.
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            // When the resource is missing or unreadable, the catch-all returns the placeholder
            // string, so callers always get some text.
            return FileManager.extractTextFromInputStream(
                ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/aliquoting/doc/EnablePlateResizingTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(ENABLE_PLATE_RESIZING);
    }

    /**
     * The key text starts with ALIQUOT MAKER, unlike the manual-addition key. The pattern has no
     * flags, so it matches only this exact upper-case wording.
     */
    public static final TaskKey ENABLE_PLATE_RESIZING = new TaskKey(
        Pattern.compile("ALIQUOT MAKER ENABLE PLATE RESIZING"), "ALIQUOT MAKER ENABLE PLATE RESIZING");
    static {
        // This block runs after the field initializer above. Moving it before the declaration
        // would make it a forward reference to a field not yet assigned.
        ENABLE_PLATE_RESIZING.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }

}
