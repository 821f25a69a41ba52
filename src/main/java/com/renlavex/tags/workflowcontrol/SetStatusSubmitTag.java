/*
 * Supplies the metadata for the Set Status Submit workflow tag: its name, help text, category, the
 * SetStatusSubmit plugin class name, HTML documentation read from the classpath, and two task
 * option keys. SET_STATUS_OF_THIS marks the tasks to be changed, and SET_STATUS_SUBMIT carries the
 * status word. Each key's allowed task types are registered in a static block placed after its
 * field, so both keys are configured during class initialization, before getTaskOptions can return
 * them.
 */
package com.renlavex.tags.workflowcontrol;

import com.renlavex.plugin.workflows.SetStatusSubmit;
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
 * This tag causes other tasks to have their status set to the matching status for the parameter included in the key. <br>
 * <br>
 * <b>Current Permissible Task Types:</b>
 *
 * <ul>
 * <li><task>Action</task></li>
 * <li><task>Data Collection</task></li>
 * <li><task>Plugin</task></li>
 * </ul>
 *
 * <br>
 * <b>Task Option Keys:</b>
 *
 * <ul>
 * <li><task>SET STATUS OF THIS</task></li>
 * <li><task>SET STATUS {Status} SUBMIT</task><br>
 * <br>
 * The possible values{status}can have:<br>
 * <code style="white-space: normal">
 *
 * <ul>
 * <li>Disabled</li>
 * <li>Ready</li>
 * <li>Complete</li>
 * <li>ForceDisabled</li>
 * <li>ForceReady</li>
 *
 * </ul>
 *
 * </code></ul>
 * 
 */
public class SetStatusSubmitTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Set Status Submit";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag causes other tasks to have their status set to the matching status for the parameter included in the key. "
                + "For example SET STATUS Ready SUBMIT will cause other tasks to get their status set to ActiveTask.READY. "
                + "When this task is submitted, other tasks are found that have the task option key \\\"SET STATUS OF THIS\\\", "
                + "and that have a task option value that matches that of this task option. "
                + "Those other tasks get their status set based on the task option value. "
                + "Valid statuses to set are Disabled, Ready, Complete, ForceDisabled, and ForceReady.";
    }

    @Override
    public String getCategory()
    {
        return "Workflow Control";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(SetStatusSubmit.class.getCanonicalName());
    }

    /**
     * Reads this tag's HTML page from the classpath resource path below and returns its text. Any
     * exception while locating or reading it is swallowed, and the fixed placeholder markup is
     * returned instead.
     */
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/workflowcontrol/doc/SetStatusSubmitTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        // Both keys are returned, the marker key first and the status key second.
        return Arrays.asList(SET_STATUS_OF_THIS, SET_STATUS_SUBMIT);
    }

    /**
     * A fixed phrase with no capture group and no case flag; its one example string is exactly the
     * text it matches.
     */
    public static final TaskKey SET_STATUS_OF_THIS = new TaskKey(Pattern.compile("SET STATUS OF THIS"), new String[] { "SET STATUS OF THIS" });
    /**
     * Java runs static initializers in textual order, so this block must stay below the field it
     * configures; above it, the reference would be an illegal forward reference.
     */
    static
    {
        SET_STATUS_OF_THIS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }
    /**
     * Group 1 captures the status word: for SET STATUS FORCEREADY SUBMIT it yields FORCEREADY. The
     * alternatives are uppercase with single spaces, as in the example strings. The first example
     * is the template form, followed by one concrete key for each of the five statuses.
     */
    public static final TaskKey SET_STATUS_SUBMIT = new TaskKey(
            Pattern.compile("SET STATUS ((?:DISABLED)|(?:READY)|(?:COMPLETE)|(?:FORCEDISABLED)|(?:FORCEREADY)) SUBMIT"),
            new String[] { "SET STATUS {Status} SUBMIT", "SET STATUS DISABLED SUBMIT", "SET STATUS READY SUBMIT", "SET STATUS COMPLETE SUBMIT", "SET STATUS FORCEDISABLED SUBMIT", "SET STATUS FORCEREADY SUBMIT" });
    /**
     * Registers the same Action, Data Collection and Plugin task types as the marker key, across
     * all task sets.
     */
    static
    {
        SET_STATUS_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }
}
