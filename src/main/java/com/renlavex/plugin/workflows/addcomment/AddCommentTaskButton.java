/*
 * Adds comments to records from a workflow task toolbar button, which is shown only when the task
 * options carry the comment task key. run() picks the records: plugin tasks defer to the parent
 * class, and other tasks use passed-in records or the task's attached records of one data type.
 * runGistToolbarPlugin() then passes the records to a comment manager built by
 * getCommentManager(). For plugin tasks it first resolves the highlighted grid rows into records,
 * using a data type and identifier field parsed from the task option value.
 */
package com.renlavex.plugin.workflows.addcomment;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioclientpluginutils.gist.GistToolbarButtonClickPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.recordcreation.AddCommentTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Allows you to add a set of systematic comments to the selected data records.
 * 
 */
public class AddCommentTaskButton extends GistToolbarButtonClickPlugin
{
    /**
     * Shared between run() and runGistToolbarPlugin(): run() fills it for non-plugin tasks before
     * calling runGistToolbarPlugin(), and the plugin-task branch there fills it itself, so it must
     * be set before addCommentsToRecords is reached.
     */
    private List<DataRecord> selectedRecords;

    /**
     * Constructor
     */
    public AddCommentTaskButton()
    {
        setTaskToolbar(true);
        setLine1Text("Add");
        setLine2Text("Comment(s)");
        setDescription("Add comment(s) to the selected records.");
        // The icon comes from CommentManagerBase, the class that also performs the comment
        // creation.
        setIcon(CommentManagerBase.getAddCommentIcon());
    }

    @Override
    public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)
    {
        try
        {
            // The button appears only if the task options contain the key from
            // getCommentTaskKey(), so a subclass that overrides that method changes both
            // visibility and which option value is parsed. A RemoteException hides the button
            // instead of failing.
            return TagUtilities.isTaskKeyInTask(getCommentTaskKey(), activeTask.getTask().getTaskOptions());
        }
        catch (RemoteException exception)
        {
            logError(exception);
            return false;
        }
    }

    @Override
    protected PluginResult runGistToolbarPlugin() throws Throwable
    {
        // Non-plugin tasks reach this method from run() with selectedRecords already filled, skip
        // this block, and go straight to adding comments.
        if (activeTask.getType() == 1)
        { // Plugin tasks should not have any attached records, so add whatever is highlighted in the grid
            String taskOptionValue = TagUtilities.getTaskOptionValue(getCommentTaskKey(), activeTask.getTask().getTaskOptions());
            if (StringUtils.isBlank(taskOptionValue))
                throw new WorkflowException(StringUtil.formatDisplayMessage("Failed to add comments! Plugin tasks require specification of the data type and an identifier field to "
                        + "point the system to records that are being commented on. Please ensure that these values are provided via the task option value.", 75));
            // Both patterns are applied to the same option value, and each must match the whole
            // string, because matches() is used rather than find().
            Matcher dataTypeMatcher = AddCommentTag.DATA_TYPE_NAME.getRegex().matcher(taskOptionValue);
            Matcher idFieldMatcher = AddCommentTag.IDENTIFIER_FIELD.getRegex().matcher(taskOptionValue);

            if (!dataTypeMatcher.matches())
                throw new WorkflowException(StringUtil.formatDisplayMessage("Failed to add comments! Plugin tasks require specification of the data type and an identifier field to "
                        + "point the system to records that are being commented on. The current task option value of '" + taskOptionValue + "' does not contain a definition for a data type.", 75));
            if (!idFieldMatcher.matches())
                throw new WorkflowException(StringUtil.formatDisplayMessage("Failed to add comments! Plugin tasks require specification of the data type and an identifier field to "
                        + "point the system to records that are being commented on. The current task option value of '" + taskOptionValue + "' does not contain a definition for an idenfier field.", 75));
            // The data type name is used to check the type and to query records.
            String dataType = dataTypeMatcher.group(1);
            // The identifier has two parts: group 1 is the key read from each highlighted row's
            // field map, and group 2 is the field name used to validate and query records. A row
            // key and a queried field that differ still work, as long as they hold the same
            // values.
            String idColumn = idFieldMatcher.group(1);
            String idField = idFieldMatcher.group(2);

            // Verify that the entered information is valid
            if (dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataType) == null)
                throw new WorkflowException(StringUtil.formatDisplayMessage("Failed to add comments! Data type '" + dataType + "' does not exist in the system.", 75));
            // Both the data type and the field are checked before any grid rows are read, so a bad
            // option value fails with a specific message.
            if (!new FieldDefinitions(dataType, managerContext).isFieldExist(idField))
                throw new WorkflowException(StringUtil.formatDisplayMessage("Failed to add comments! Data field '" + idField + "' is not defined for data type '" + dataType + "'.", 75));

            // Retrieve the highlighted samples in the grid
            List<Map<String, Object>> fieldMapList = new ArrayList<>(getHighlightedNonselectedFieldMapRsList());
            // Rows that are highlighted but not selected and rows that are highlighted and
            // selected are merged into one list.
            fieldMapList.addAll(getHighlightedSelectedFieldMapsList());
            // The set removes duplicate identifiers, so a row appearing in both lists is queried
            // once.
            Set<Object> highlightedIds = new HashSet<>();
            for (Map<String, Object> map : fieldMapList)
            {
                highlightedIds.add(map.get(idColumn));
            }

            // With nothing highlighted, the user gets a message and an empty result, and no
            // comment is attempted.
            if (highlightedIds.isEmpty())
            {
                displayInfo(StringUtil.formatDisplayMessage("Please select one or more '" + dataType + "' records to comment on.", 75));
                return new PluginResult();
            }

            // Retrieve the data records via the ids
            selectedRecords = dataRecordManager.queryDataRecords(dataType, idField, new ArrayList<>(highlightedIds), user);
        }

        // Add comments to the selected records
        return getCommentManager().addCommentsToRecords(selectedRecords);
    }

    @Override
    protected PluginResult run() throws Throwable
    {
        // Plugin tasks are handled by the parent's run(), which leaves record selection to
        // runGistToolbarPlugin().
        if (activeTask.getType() == 1)
        {
            return super.run();
        }
        else
        {
            // Records passed in by the caller take precedence over anything attached to the task.
            if (!dataRecordList.isEmpty())
            { // One or more data records was passed as a parameter so use those
                selectedRecords = dataRecordList;
            }
            else
            { // Retrieve the attached records to pass on
                  // First, retrieve the attached data types

                List<String> taskDataTypes = activeTask.getDataTypeNameList();
                String dataType = null;

                // With one attached data type there is no ambiguity, so it is used directly. With
                // zero or several, the task option value or the user decides.
                if (taskDataTypes.size() == 1)
                    dataType = taskDataTypes.get(0);
                else
                { // Try to retrieve a data type from the task option value
                    // If the option value is present but its data type pattern does not match,
                    // dataType stays null when the attached records are fetched.
                    String taskOptionValue = TagUtilities.getTaskOptionValue(getCommentTaskKey(), activeTask.getTask().getTaskOptions());
                    if (StringUtils.isNotBlank(taskOptionValue))
                    {
                        Matcher dataTypeMatcher = AddCommentTag.DATA_TYPE_NAME.getRegex().matcher(taskOptionValue);
                        if (dataTypeMatcher.matches())
                        {
                            dataType = dataTypeMatcher.group(1);

                            // Check if the data type exists in the system
                            if (dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataType) == null)
                                throw new WorkflowException(StringUtil.formatDisplayMessage("Failed to add comments! Data type '" + dataType + "' does not exist in the system.", 75));
                        }
                    }
                    else
                    { // Let the user pick the data type
                        // An empty or cancelled selection returns null, so no comments are added.
                        // Only the first chosen entry is used.
                        List<String> selection = clientCallback.showListDialog("Select Data Type", taskDataTypes, false, user);
                        if (selection == null || selection.isEmpty())
                            return null;

                        dataType = selection.get(0);
                    }
                }

                selectedRecords = activeTask.getAttachedDataRecords(dataType, user);
            }

            // Add comments to the selected records
            return runGistToolbarPlugin();
        }
    }

    /**
     * Retrieves the {@link TaskKey} for adding comments
     * 
     * @return The task key for adding comments
     */
    protected TaskKey getCommentTaskKey()
    {
        // This is the default key. Subclasses can return another key, which also becomes the key
        // whose option value is parsed for data type and identifier.
        return AddCommentTag.ADD_COMMENT;
    }

    /**
     * Retrieves the {@link CommentManagerBase} for the plugin
     * 
     * @return The {@link CommentManagerBase}
     */
    protected CommentManagerBase getCommentManager()
    {
        // A new anonymous manager is built on each call. It reads the workflow name and active
        // task from this button's current state at the time the manager asks for them.
        return new CommentManagerBase(managerContext)
        {
            @Override
            protected String getWorkflow() throws Throwable
            {
                return AddCommentTaskButton.this.activeWorkflow.getWorkflow().getWorkflowName();
            }

            @Override
            protected ActiveTask getTask() throws Throwable
            {
                return AddCommentTaskButton.this.activeTask;
            }
        };
    }
}
