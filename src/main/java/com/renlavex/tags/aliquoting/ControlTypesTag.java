/*
 * Declares a tag that offers control-well types for aliquoting: one task key, valid in aliquot
 * task sets, with one value listing the allowed types. It names the same read and save
 * aliquot-maker plugins as the data form tag. Its static blocks run in source order at class load.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
import com.renlavex.plugin.workflows.aliquotmaker.SaveData;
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

public class ControlTypesTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Control Types";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Generate interactive control types that the user can put onto a well to signify a control well.";
    }

    @Override
    public String getCategory()
    {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(RetrieveData.class.getCanonicalName(), SaveData.class.getCanonicalName());
    }

    /**
     * Any failure reading the HTML help resource returns a placeholder instead of throwing.
     */
    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/ControlTypesTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(CONTROL_TYPES);
    }

    public static final TaskKey CONTROL_TYPES = new TaskKey(
            Pattern.compile("CONTROL TYPES"),
            new String[] {
                    "CONTROL TYPES",
            });
    static
    {
        // Unlike the other aliquoting keys that register a task type, this one allows data
        // collection tasks as well as plugin tasks.
        CONTROL_TYPES.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    /**
     * The alternation is case-sensitive and matches any one of the three words Positive, Negative
     * or Other.
     */
    public static final TagValue CONTROL_TYPES_VALUE = new TagValue(
            Pattern.compile("Positive|Negative|Other"),
            new String[] {
                    "Positive|Negative|Other",
            });
    static
    {
        // Placed after the value's declaration so the simple-name read is not an illegal forward
        // reference.
        CONTROL_TYPES.addTagValues(Arrays.asList(CONTROL_TYPES_VALUE));
    }
}
