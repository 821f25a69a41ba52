/*
 * Declares a tag for choosing the default fill-by method used when samples are assigned to a
 * plate. One task key, limited to plugin tasks in aliquot task sets, accepts seven literal method
 * names. Each name is its own TagValue, and all are attached in the final static block. Only the
 * read-data aliquot-maker plugin is named.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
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

public class DefaultFillByMethodTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Default Fill By Method";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Specify a default fill-by method for sample assignment to the plate during either aliquoting or pool creation.";
    }

    @Override
    public String getCategory()
    {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    /**
     * Returns a placeholder string if the bundled HTML help cannot be loaded.
     */
    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/DefaultFillByMethodTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(DEFAULT_FILL_BY_METHOD);
    }

    public static final TaskKey DEFAULT_FILL_BY_METHOD = new TaskKey(
            Pattern.compile("DEFAULT FILL BY METHOD"),
            new String[] {
                    "DEFAULT FILL BY METHOD",
            });
    static
    {
        DEFAULT_FILL_BY_METHOD.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }

    /**
     * Each method pattern is a literal, case-sensitive phrase with no whitespace slack.
     */
    public static final TagValue FILL_ENTIRE_COLUMN = new TagValue(
            Pattern.compile("Fill Entire Column"),
            new String[] 
            {
                "Fill Entire Column"
            });    
    
    public static final TagValue FILL_ENTIRE_PLATE = new TagValue(
            Pattern.compile("Fill Entire Plate"),
            new String[] 
            {
                "Fill Entire Plate"
            });
    
    public static final TagValue FILL_ENTIRE_ROW = new TagValue(
            Pattern.compile("Fill Entire Row"),
            new String[] 
            {
                "Fill Entire Row"
            });
    
    /**
     * The parentheses form a regex group, not literal characters, so this matches "Fill By Row
     * Quadrant Fill" as the example shows. Text written with real parentheses would not match.
     */
    public static final TagValue FILL_BY_ROW_QUADRANT_FILL = new TagValue(
            Pattern.compile("Fill By Row (Quadrant Fill)"),
            new String[] 
            {
                "Fill By Row Quadrant Fill",
            });    
    
    /**
     * Its text is also the start of the quadrant-fill phrase above.
     */
    public static final TagValue FILL_BY_ROW = new TagValue(
            Pattern.compile("Fill By Row"),
            new String[] 
            {
                "Fill By Row"
            });
    
    public static final TagValue FILL_BY_COLUMN = new TagValue(
            Pattern.compile("Fill By Column"),
            new String[] 
            {
                "Fill By Column"
            });
    
    /**
     * As with the row quadrant pattern, the parentheses group rather than match, so the accepted
     * text is "Fill By Column Quadrant Fill".
     */
    public static final TagValue FILL_BY_COLUMN_QUADRANT_FILL = new TagValue(
            Pattern.compile("Fill By Column (Quadrant Fill)"),
            new String[] 
            {
                "Fill By Column Quadrant Fill"
            });

    static
    {
        // Lists the values in a different order from their declarations. The block must still
        // follow all seven declarations, since reading them by simple name earlier is an illegal
        // forward reference.
        DEFAULT_FILL_BY_METHOD.addTagValues(Arrays.asList(FILL_BY_ROW, FILL_BY_COLUMN, FILL_BY_ROW_QUADRANT_FILL, FILL_BY_COLUMN_QUADRANT_FILL,
                FILL_ENTIRE_ROW, FILL_ENTIRE_COLUMN, FILL_ENTIRE_PLATE));
    }
}
