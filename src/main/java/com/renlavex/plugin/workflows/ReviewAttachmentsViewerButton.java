/*
 * Provides a Review Attachments button on both the task form and task table toolbars. The button
 * appears on tasks that carry the review-attachments option. When clicked, run reads that option's
 * value as a data type name, falling back to the task's own data type when the value is empty. It
 * then collects the attached records of that type and opens the client attachment viewer dialog
 * with them. The result of the dialog becomes the plugin's result.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ClientPluginTransferObject;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioclientpluginutils.attachmentviewer.AttachmentViewerData;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.attachmentrecords.ReviewAttachmentsButtonTag;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Plug-In Point: Task Form Tool Bar, Task Table Tool Bar
 * Plugin Type: Server
 *
 * Opens the attachment viewer for the records attached to the task, either of the
 * data type given as the tag value or, without a value, of the task's data type.
 */
public class ReviewAttachmentsViewerButton extends DefaultGenericPlugin
{
   DataRecordUtilManager drum = null;
   boolean pluginResult = true;

   public ReviewAttachmentsViewerButton()
   {
      setTaskFormToolbar(true);
      setTaskTableToolbar(true);
      setLine1Text("Review");
      setLine2Text("Attachments");
      setDescription("This button will display file attachments on this task.");
      setIcon("com/renlavex/resources/PreviewWithContents.png");
      setOrder(PluginOrder.MIDDLE.getOrder());
   }

   @Override
   public boolean onTaskFormToolbar(ActiveWorkflow wArg, ActiveTask taskArg)
   {
      // Starts false, so a RemoteException or a missing option leaves the button hidden.
      boolean bReturn = false;
      try
      {
         boolean isCorrectTask = TagUtilities
               .isTaskKeyInTask(ReviewAttachmentsButtonTag.REVIEW_ATTACHMENTS_BUTTON_KEY,
                     taskArg.getTask().getTaskOptions());

         // Status 2 is compared here only to feed the repeatable check below.
         boolean isTaskComplete = taskArg.getStatus() == 2;

         // Because this is fixed at true, the else branch is always taken for a tagged task, so
         // even a task at status 2 shows the button.
         boolean isRepeatable = true;

         if (isCorrectTask)
         {
            if (isTaskComplete && !isRepeatable)
            {
               bReturn = false;
            }
            else
            {
               bReturn = true;
            }
         }
      }
      catch (RemoteException e)
      {
         // The error is logged rather than rethrown, and the button is hidden.
         logError(e);
      }

      return bReturn;
   }

   @Override
   public boolean onTaskTableToolbar(ActiveWorkflow wArg, ActiveTask taskArg)
   {

      // The table toolbar uses exactly the same visibility rule as the form toolbar.
      return onTaskFormToolbar(wArg, taskArg);

   }

   @Override
   protected boolean shouldRun() throws Throwable
   {

      // No further gating happens at run time; visibility is decided only in the toolbar
      // callbacks.
      return true;

   }

   @Override
   protected PluginResult run() throws Throwable
   {

      String dataTypeTagValue = TagUtilities
            .getTaskOptionValue(ReviewAttachmentsButtonTag.REVIEW_ATTACHMENTS_BUTTON_KEY,
                  activeTask.getTask().getTaskOptions());

      List<DataRecord> recsToUse = new ArrayList<>();
      String display = null;

      // StringUtils.isEmpty treats both null and "" as empty. In that case the inherited
      // dataTypeName is used for both the record lookup and the display name.
      if (StringUtils.isEmpty(dataTypeTagValue))
      {
         recsToUse = activeTask.getAttachedDataRecords(dataTypeName, user);
         display = dataMgmtServer.getDataTypeManager(user).getDisplayName(dataTypeName);
      }
      else
      {
         // Records are fetched before the existence check, so for an unknown type this lookup runs
         // and its result is discarded when the error returns.
         recsToUse = activeTask.getAttachedDataRecords(dataTypeTagValue, user);

         //Check to see if this data type exists.
         DataTypeDefinition def = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataTypeTagValue);
         if (def == null)
         {
            displayError("The data type specified for tag value(" + dataTypeTagValue + ") does not exist.");
            // Returns a failing result without opening the viewer.
            return new PluginResult(false);
         }
         display = dataMgmtServer.getDataTypeManager(user).getDisplayName(dataTypeTagValue);
      }

      // An empty list only triggers a warning; execution continues and the viewer still opens with
      // no records.
      if (recsToUse.isEmpty())
      {
         displayWarning("No records of type " + display + " attached for review.");
      }

      //Launch the plugin.
      ClientPluginTransferObject cpto = new ClientPluginTransferObject(
            (Serializable) new AttachmentViewerData(managerContext, recsToUse).toReturnSet());
      //Get a result that can be used as a return value.
      PluginResult pluginResult = clientCallback
            .showClientPluginDialog("com.renlavex.gwt.client.plugins.attachmentviewertask.core.AttachmentViewerDialog",
                  cpto);

      // The dialog's result is returned unchanged.
      return pluginResult;
   }

}
