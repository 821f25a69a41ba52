/*
 * Defines an Aliquoting-category tag whose metadata are fixed strings, linked to the RetrieveData
 * plugin class and to one task key. The key is a static constant that is restricted when the class
 * loads, and getTaskOptions offers only that key.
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

public class AliquotMakerNotRequiredToAssignAllSamplesTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Aliquot Maker Not Required To Assign All Samples";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Allow the user to submit the task without having to assign all samples in the Aliquot Maker";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    /**
     * Builds a new fixed-size list on each call, holding one canonical class name.
     */
    @Override public List<String> getPluginNames() {
        return Arrays.asList(
            RetrieveData.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        // Loads the bundled HTML help from the classpath. Any exception, such as a missing
        // resource, is caught, and placeholder markup is returned instead, so callers always get
        // text.
        try {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(
                            this.getClass(),"com/renlavex/tags/aliquoting/doc/AliquotMakerNotRequiredToAssignAllSamplesTag.html")
            );

        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(ALIQUOT_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES);
    }

    /**
     * The pattern is compiled from the same literal passed as the key's second argument, so both
     * hold identical text.
     */
    public static final TaskKey ALIQUOT_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES = new TaskKey(Pattern.compile("ALIQUOT MAKER NOT REQUIRED TO ASSIGN ALL SAMPLES"),
            "ALIQUOT MAKER NOT REQUIRED TO ASSIGN ALL SAMPLES");

    static {
        // Runs once at class load, after the constant above is assigned because it comes later in
        // the file, so the key is never null here.
        ALIQUOT_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
}
