package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.taskview.ReportBackedTag;

import java.rmi.RemoteException;
import java.util.List;

import org.jsoup.internal.StringUtil;

/**
 * Plug-In Type:Server
 * Plug-In Point:Task Entry
 *
 * This plugin is run on Task Entry.
 * It will check if the current task is marked Report Backed and will replace the report terms
 * with a term matching the record ids of the records attached to the task, which are then
 * removed as task attachments.
 */
public class ReportBackedOnEntry extends DefaultGenericPlugin
{

   public ReportBackedOnEntry()
   {
      setTaskEntry(true);
      setOrder(PluginOrder.LAST.getOrder());
   }

   @Override
   protected boolean shouldRun() throws Throwable
   {
      if (TagUtilities.isTaskKeyInTask(ReportBackedTag.REPORT_BACKED, activeTask.getTask().getTaskOptions()))
      {
         return true;
      }

      return false;
   }

   @Override
   protected PluginResult run() throws RemoteException, ServerException
   {

      // A null report means the task has no report to rewrite, so the user gets an error and the
      // task opens unchanged.
      CustomReport report = activeTask.getCustomReport(user);

      if (report == null)
      {
         displayError("Task " + activeTask.getTask().getTaskName() + " is missing a report.");
         return new PluginResult();
      }

      // Only the first data type of the report is used; records attached under other types stay
      // attached.
      String dataType = report.getDataTypeNameList().get(0);
      List<DataRecord> attachedRecords = activeTask.getAttachedDataRecords(dataType, user);
      List<Long> recordIds = DataRecordUtilManager.getRecordIds(attachedRecords);
      // The attachments are removed before the term is written; the record ids were already
      // captured, so the term still lists them.
      activeTask.removeTaskAttachments(recordIds);

      report.removeAllTerms();

      // Replaces every earlier term with one RecordId term, for example ids 5 and 9 give "{5,9}".
      // With nothing attached the value is "{}".
      report.addTerm(dataType, "RecordId", 2,
            "{" + StringUtil.join(DataRecordUtilManager.getRecordIds(attachedRecords), ",") + "}");

      activeTask.setCustomReport(report);

      return new PluginResult();
   }

}
