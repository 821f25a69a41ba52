/*
 * Supplies the metadata for the Show Edit Volume Table Button workflow tag: its name, help text,
 * category, the EditVolumeTableButton plugin class name, and HTML documentation read from the
 * classpath, with a placeholder on failure. It also exposes one task option key. That key's
 * allowed pairs of task set and task type are all registered in a single static block during class
 * initialization.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.adjustvolume.EditVolumeTableButton;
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

/**
 * Enables a Toolbar Button on a task which allows for the modification of Volumes for attached Samples at any time. <br><br>
 *
 * <b>Current Permissible Task Types:</b>
 *
 * <ul>
 *      <li><task>Aliquot</task> -- <i><b>ALL<b></i></li>
 *      <li><i><b>ALL<b></i> -- <task>Data Collection</task></li>
 *      <li><task>Gather Data</task> -- <i><b>ALL<b></i></li>
 *      <li><task>Quality Control</task> -- <i><b>ALL<b></i></li>
 *      <li><task>Start</task> -- <i><b>ALL<b></i></li>
 * </ul>
 *
 * <b>Task Option Keys:</b>
 *
 * <ul>
 *      <li><task>SHOW EDIT VOLUME TABLE BUTTON</task></li>
 * </ul>
 * 
 */
public class ShowEditVolumeTableButtonTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Show Edit Volume Table Button";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Enables a Toolbar Button on a task which allows for the modification of Volumes for attached Samples at any time.";
    }

    @Override
    public String getCategory()
    {
        return "Workflow Control";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(EditVolumeTableButton.class.getCanonicalName());
    }

    /**
     * Any exception while loading the resource below yields the placeholder markup instead of
     * propagating.
     */
    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/ShowEditVolumeTableButtonTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(SHOW_EDIT_VOLUME_TABLE_BUTTON);
    }

    /**
     * A fixed uppercase phrase with single spaces and no capture group; the key carries no value
     * part.
     */
    public static final TaskKey SHOW_EDIT_VOLUME_TABLE_BUTTON = new TaskKey(Pattern.compile("SHOW EDIT VOLUME TABLE BUTTON"), new String[] { "SHOW EDIT VOLUME TABLE BUTTON" });

    /**
     * The five calls match one-to-one the five entries in the class's list of permissible task
     * types. This block must stay below the field, because static initializers run in textual
     * order.
     */
    static
    {
        // TaskType.ALL is paired here with the Aliquot task set.
        SHOW_EDIT_VOLUME_TABLE_BUTTON.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.ALL));
        // This pairing is the reverse of the others: TaskSetType.ALL is paired with the Data
        // Collection task type only.
        SHOW_EDIT_VOLUME_TABLE_BUTTON.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION));
        SHOW_EDIT_VOLUME_TABLE_BUTTON.addValidWfBldrTaskType(TaskSetType.GATHER_DATA, EnumSet.of(TaskType.ALL));
        SHOW_EDIT_VOLUME_TABLE_BUTTON.addValidWfBldrTaskType(TaskSetType.QUALITY_CONTROL, EnumSet.of(TaskType.ALL));
        SHOW_EDIT_VOLUME_TABLE_BUTTON.addValidWfBldrTaskType(TaskSetType.START, EnumSet.of(TaskType.ALL));
    }
}
