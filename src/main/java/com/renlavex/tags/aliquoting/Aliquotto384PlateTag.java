/*
 * Defines an Aliquoting-category tag whose help text says it sets the aliquot plate to 384 wells
 * instead of 96. It ties two plugin classes, RetrieveData and CreatePlateBase, to one task key.
 * The key is built statically and limited to plugin tasks in aliquot task sets when the class
 * loads.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.create.CreatePlateBase;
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

public class Aliquotto384PlateTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Aliquot to 384 Plate";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Set the plate type of the aliquot plate to be a 384 well plate instead of the default 96 well plate.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override public List<String> getPluginNames() {
        // Lists both plugin classes by canonical name, in a new fixed-size list on each call.
        return Arrays.asList(
            RetrieveData.class.getCanonicalName(),
            CreatePlateBase.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        // If the HTML resource cannot be read, the caught exception yields placeholder markup
        // rather than propagating.
        try {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(
                            this.getClass(),"com/renlavex/tags/aliquoting/doc/Aliquotto384PlateTag.html")
            );

        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(ALIQUOTING_384_WELL);
    }

    /**
     * Pattern and key text share one literal and must be kept in step if either changes.
     */
    public static final TaskKey ALIQUOTING_384_WELL = new TaskKey(Pattern.compile("ALIQUOTING 384 WELL"),
            "ALIQUOTING 384 WELL");

    static {
        // Declared after the field, so the static initializer sees the assigned key and registers
        // plugin as the only valid task type for aliquot sets.
        ALIQUOTING_384_WELL.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
}
