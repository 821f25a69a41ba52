/*
 * Runs when a workflow task is entered and rates the workflow-level progress of one sample
 * attached to the task. shouldRun accepts the task only if it carries the check option with a
 * non-blank value, capturing that value and the workflow name. execute then reads an optional
 * expectation from the value, runs the base evaluation and stores the changes. Elapsed time comes
 * from the open tracking record of the current workflow, expected time from the cached per-process
 * step table, and the status is written to the chosen field of the task's attached records of its
 * first data type.
 */
package com.renlavex.plugin.workflows.process.tatprogress;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.TaskEntryPlugin;
import com.renlavex.api.plugin.invocation.context.TaskEntryContext;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowTrackingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.CheckTATProgressTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CheckWorkflowTATProgressOnEntry extends CheckTATProgressBase<TaskEntryContext> implements
      TaskEntryPlugin
{
   /**
    * Percentage that the elapsed-to-expected ratio is compared against in getTatProgressStatus;
    * when it is null the comparison yields 100.
    */
   private Long expectation;

   @Override
   public int getOrder()
   {
      return PluginOrder.LATE.getOrder();
   }

   @Override
   public String getPluginFeatureId()
   {
      return SapioFoundationsLicense.ProcessTracking.getLicenseName();
   }

   @Override
   protected boolean shouldRun( TaskEntryContext ctx ) throws Throwable
   {
      Map<String, String> taskOptions = ctx.getActiveTask().getTask().getTaskOptions();
      // A present but blank option value also stops the plugin, since that value carries the field
      // name and the expectation.
      if( TagUtilities.isTaskKeyInTask( CheckTATProgressTag.CHECK_WORKFLOW_LEVEL_TAT_PROGRESS, taskOptions ) )
      {
         taskOptionValue = TagUtilities
               .getTaskOptionValue( CheckTATProgressTag.CHECK_WORKFLOW_LEVEL_TAT_PROGRESS, taskOptions );
         if( StringUtils.isBlank( taskOptionValue ) )
         {
            logInfo( "Missing task value specifying the field to set TAT progress." );
            return false;
         }
         // The workflow name stored here is what getCurrentTat matches tracking records against.
         activeWorkflowId = ctx.getActiveWorkflow().getActiveWorkflowId();
         workflowName = ctx.getActiveWorkflow().getWorkflow().getWorkflowName();
         return true;
      }
      return false;
   }

   @Override
   protected PluginResult execute( TaskEntryContext ctx ) throws Throwable
   {
      Matcher expectationMatcher = CheckTATProgressTag.EXPECTATION.getRegex().matcher( taskOptionValue );
      // Group 1 is parsed as a number; if that fails it is retried with percent signs removed, so
      // "110%" gives 110, and anything still unreadable falls back to 100.
      if( expectationMatcher.matches() )
      {
         String expectationString = expectationMatcher.group( 1 );
         try
         {
            expectation = Long.parseLong( expectationString );
         }
         catch( NumberFormatException parseException )
         {
            try
            {
               expectation = Long.parseLong( expectationString.replace( "%", "" ) );
            }
            catch( Exception e )
            {
               logError( "Failed to parse the expectation value " + expectationString );
               expectation = 100l;
            }
         }
      }
      evaluteTatProgress( ctx );
      // Writes the status values set during the evaluation.
      transacMan.storeChanges();
      return new PluginResult( true );
   }

   @Override
   protected String getTatProgressFieldName( TaskEntryContext ctx )
   {
      try
      {
         Matcher fieldMatcher = CheckTATProgressTag.PROGRESS_FIELD.getRegex().matcher( taskOptionValue );
         if( fieldMatcher.matches() )
         {
            tatProgressFieldName = fieldMatcher.group( 1 );
         }
         else
         {
            logInfo( "Task value does not specify the field to set TAT progress. Using default field name '"
                  + DEFAULT_TAT_PROGRESS_FIELD + "'" );
            tatProgressFieldName = DEFAULT_TAT_PROGRESS_FIELD;
         }
         // Check that the task's data type has the field
         String dataTypeName = IterableUtil.getFirstOrNull( ctx.getActiveTask().getDataTypeNameList() );
         DataFieldDefinitionManager dfMgr = getInstance( DataFieldDefinitionManager.class );
         if( dfMgr.getDataFieldDefinitions( dataTypeName ).get( tatProgressFieldName ) == null )
         {
            logInfo( dataTypeName + " does not have field " + tatProgressFieldName
                  + ". Skip TAT progress checking" );
            return null;
         }
         return tatProgressFieldName;
      }
      catch( Exception e )
      {
         // Any failure here is logged and treated like a missing field.
         logError( e.getMessage() );
         return null;
      }
   }

   @Override
   protected List<SampleModel> getSamples( TaskEntryContext ctx ) throws RemoteException, ServerException
   {
      List<DataRecord> sampleRecs = ctx.getActiveTask().getAttachedDataRecords( "Sample", user );
      if( sampleRecs.isEmpty() )
      {
         return new ArrayList<SampleModel>();
      }
      List<SampleModel> samples = instanceMan.addExistingRecordsOfType( sampleRecs, SampleModel.class );
      relationMan.loadParents( samples, AssignedProcessModel.class );

      // Returns only the first sample that has an assigned process, as a one-element list, so at
      // most one sample is rated per task entry.
      for( SampleModel sample : samples )
      {
         if( sample.get( Parents.ofType( AssignedProcessModel.class ) ).size() > 0 )
            return Arrays.asList( sample );
      }
      return new ArrayList<>();
   }

   @Override
   protected void updateTatProgressStatus( SampleModel sample, String tatProgress, TaskEntryContext ctx )
         throws RemoteException, ServerException
   {
      // The status goes on every attached record of the task's first data type rather than on the
      // sample itself.
      String dataTypeName = IterableUtil.getFirstOrNull( ctx.getActiveTask().getDataTypeNameList() );
      List<RecordModel> protocolsOrExperiment = instanceMan
            .addExistingRecordsOfType( ctx.getActiveTask().getAttachedDataRecords( dataTypeName, user ), dataTypeName );
      RecordModelUtil.setValue( protocolsOrExperiment, tatProgressFieldName, tatProgress );

   }

   @Override
   protected Map<AssignedProcessModel, Long> getCurrentTat( SampleModel sample )
   {
      // Returns at the first tracking record of this workflow with no end user and no end date, so
      // the map never holds more than one assigned process.
      for( AssignedProcessModel assignedProc : sample.get( Parents.ofType( AssignedProcessModel.class ) ) )
      {
         List<ProcessWorkflowTrackingModel> workflowTrackList = new ArrayList<>(
               assignedProc.get( Children.ofType( ProcessWorkflowTrackingModel.class ) ) );
         for( ProcessWorkflowTrackingModel procWorkflowTrack : workflowTrackList )
         {
            if( workflowName.equals( procWorkflowTrack.getWorkflowName() )
                  && StringUtils.isBlank( procWorkflowTrack.getWorkflowEndUserId() )
                  && procWorkflowTrack.getEndDate() == null )
            {
               // active workflow, get the time spent so far
               Long currentTatInMins = TimeUnit.MILLISECONDS
                     .toMinutes( System.currentTimeMillis() - procWorkflowTrack.getStartDate() );
               Map<AssignedProcessModel, Long> assignedProcToTat = new HashMap<>();
               assignedProcToTat.put( assignedProc, currentTatInMins );
               return assignedProcToTat;
            }
         }
      }
      // Null makes the base class skip the sample.
      return null;
   }

   @Override
   protected Long getExpectedTat( AssignedProcessModel assignedProcess )
         throws RemoteException, ServerException, NotFound, IoError
   {
      // Takes the expected TAT, the right side of the pair, for the assigned process's step; a
      // missing process or step gives null, which the progress measure turns into 100.
      Map<Long, Pair<Long, Long>> queueTimeAndTatByStepNumber = getAllExpectedTat()
            .get( assignedProcess.getProcessName() );
      if( queueTimeAndTatByStepNumber != null
            && queueTimeAndTatByStepNumber.get( assignedProcess.getProcessStepNumber() ) != null )
         return queueTimeAndTatByStepNumber.get( assignedProcess.getProcessStepNumber() ).getRight();
      return null;
   }

   @Override
   protected String getTatProgressStatus( Long progressPercentage ) throws RemoteException, ServerException
   {
      // The incoming value is already a percentage and is compared against the expectation as a
      // second ratio: progress 75 with expectation 100 stays 75, while expectation 50 makes it
      // 150.
      long comparison = getProgressMeasure( expectation, progressPercentage );
      return calculateProgressStatus( comparison );
   }
}
