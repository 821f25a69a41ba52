/*
 * Declares a workflow-builder tag that names which forms of an aliquoting data collection task
 * carry aliquoting fields. The tag reports the two aliquot-maker plugins that read and save its
 * data and exposes one task key. The key's allowed task type and accepted value are wired in
 * static initializers, which run once, in source order, when the class loads.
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

public class AliquotingDataFormTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Aliquoting Data Form";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Define a form that will contain aliquoting fields in the data collection task.";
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
     * Loads the bundled HTML help from the classpath. Any exception, such as a missing resource,
     * is swallowed and a placeholder string is returned instead.
     */
    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/AliquotingDataFormTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(ALIQUOTING_DATA_FORM);
    }

    public static final TaskKey ALIQUOTING_DATA_FORM = new TaskKey(
            Pattern.compile("ALIQUOTING DATA FORM"),
            new String[] {
                    "ALIQUOTING DATA FORM",
            });
    static
    {
        // Limits the key to plugin tasks inside aliquot task sets.
        ALIQUOTING_DATA_FORM.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }

    /**
     * Group 1 captures one or more semicolon-separated form names, and a trailing semicolon is
     * optional. For "My Form Name 1; My Form Name 2" it holds both names, keeping the space after
     * the semicolon.
     */
    public static final TagValue ALIQUOTING_DATA_FORM_VALUES = new TagValue(
            Pattern.compile("\\s*([^;]+(?:;[^;]+)*);?\\s*"),
            new String[] {
                    "My Form Name 1;",
                    "My Form Name 1; My Form Name 2",
            });
    static
    {
        // Must stay below the value's declaration, because reading a static final field by simple
        // name before it is declared is an illegal forward reference.
        ALIQUOTING_DATA_FORM.addTagValues(Arrays.asList(ALIQUOTING_DATA_FORM_VALUES));
    }
}
