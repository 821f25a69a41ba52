/*
 * Adds comments to the records highlighted in a work queue grid. The record IDs of highlighted
 * rows are merged, the matching records are queried by RecordId, and they are passed to a comment
 * manager that reports this plugin's workflow name and no active task.
 */
package com.renlavex.plugin.workflows.addcomment;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioclientpluginutils.workqueue.WorkQueueDataTypeButtonClickPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows you to add a set of systematic comments to the selected work queue records.
 * 
 */
public class AddCommentWorkQueueButton extends WorkQueueDataTypeButtonClickPlugin
{

    @Override
    public PluginResult runWorkQueueButtonClickAction() throws Exception
    {
        // Retrieve the selected records
        Set<Long> highlightedRecIds = new HashSet<>(getHighlightedNonselectedFieldMapRecIds());
        // Merging into a set means a record that is both highlighted and selected is queried only
        // once.
        highlightedRecIds.addAll(getHighlightedSelectedFieldMapRecIds());

        if (highlightedRecIds.isEmpty())
        {
            displayInfo("Please select one or more '" + getDataTypeName() + "' records to comment on.");
            return new PluginResult();
        }

        // IDs come from the grid, so records are looked up by the RecordId field of the grid's
        // data type.
        List<DataRecord> selectedRecords = dataRecordManager.queryDataRecords(getDataTypeName(), "RecordId", new ArrayList<>(highlightedRecIds), user);

        // Add comments to the selected records
        try
        {
            return getCommentManager().addCommentsToRecords(selectedRecords);
        }
        catch (Throwable e)
        {
            // addCommentsToRecords may throw any Throwable, but this method declares only
            // Exception, so the cause is wrapped.
            throw new Exception(e);
        }
    }

    /**
     * Retrieves the {@link CommentManagerBase} for the plugin
     * 
     * @return The {@link CommentManagerBase}
     */
    protected CommentManagerBase getCommentManager()
    {
        return new CommentManagerBase(managerContext)
        {
            @Override
            protected String getWorkflow() throws Throwable
            {
                return AddCommentWorkQueueButton.this.getWorkflowName();
            }

            @Override
            protected ActiveTask getTask() throws Throwable
            {
                // A work queue button runs outside a task, so the manager is given no task.
                return null;
            }
        };
    }
}
