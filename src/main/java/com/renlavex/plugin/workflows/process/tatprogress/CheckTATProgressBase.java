/*
 * Works out how far each sample has got against its expected turnaround time and writes a status
 * word for it. run sets up the record-model managers, the API-user flag and the logger, then hands
 * off to execute in a subclass, which may call evaluteTatProgress. That method asks the subclass
 * for the target field, the samples, the elapsed time per assigned process and the expected time.
 * It turns each pair into a percentage, keeps the largest per sample and maps that to a status.
 * Expected times of all processes are read once and cached on the instance, and static helpers
 * parse hh:mm strings and map percentages to pick-list entries.
 */
package com.renlavex.plugin.workflows.process.tatprogress;

import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.context.VeloxServerPluginContext;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.plugin.workflows.process.ProcessWorkflowTATTracker;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.sapio.commons.recordmodels.ngs.ProcessModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowModel;
import com.renlavex.generic.recordmodels.ProcessWorkflowTrackingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioutils.server.ServerManagerContext;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses decide which samples are checked, how elapsed and expected times are found, how a
 * percentage becomes a status and where that status is written; this class fixes the order in
 * which those hooks are called.
 */
public abstract class CheckTATProgressBase<PluginContextClass extends VeloxServerPluginContext>
      extends ExemplarVeloxServerPlugin<PluginContextClass>
{

   public static final String TAT_PROGRESS_PICK_LIST = "TAT Progress Status";
   public static final String DEFAULT_TAT_PROGRESS_FIELD = "TatProgressStatus";

   /**
    * Set at the start of each run from the RecordModelManager instance, so they are null until run
    * has been called; the subclass hooks rely on them.
    */
   protected RecordModelManager recModelMan;
   protected RecordModelInstanceManager instanceMan;
   protected RecordModelTransactionManager transacMan;
   protected RecordModelRelationshipManager relationMan;
   protected ProcessWorkflowTATTracker procWorkflowTracker;


   protected String taskOptionValue;
   protected long activeWorkflowId; // the id of the workflow underneath the activetask which triggered the plugin
   protected String workflowName;
   /**
    * Filled by evaluteTatProgress before the status-writing hook is called, so
    * updateTatProgressStatus can read it.
    */
   protected String tatProgressFieldName;

   /**
    * When true, warnings and info messages are not shown and the static progress helper gets no
    * logger.
    */
   private boolean isApiUser = false;
   private PluginLogger logger;
   /**
    * Map of Process name to stepNumber to the expected time in min<br>
    * Pair of left is expected queue time, right is expected tat
    */
   protected Map<String, Map<Long, Pair<Long, Long>>> expectedQueueAndTatByStepNumberByProcess;

   /**
    * Initialises the per-run state first, since the managers and the logger must exist before
    * execute and the hooks use them.
    */
   @Override
   protected PluginResult run(PluginContextClass ctx) throws Throwable
   {
      recModelMan = getInstance(RecordModelManager.class);
      instanceMan = recModelMan.getInstanceManager();
      transacMan = recModelMan.getTransactionManager();
      relationMan = recModelMan.getRelationshipManager();
      isApiUser = user.isApiUser();
      logger = ctx.getPluginLogger();
      procWorkflowTracker = new ProcessWorkflowTATTracker( ServerManagerContext.from( exemplarContext ) );
      return execute( ctx );
   }

   protected void evaluteTatProgress( PluginContextClass ctx ) throws RemoteException, ServerException,
         NotFound, IoError
   {
      // A null name means the target field is missing or could not be resolved, so nothing is read
      // or written.
      tatProgressFieldName = getTatProgressFieldName( ctx );
      if( tatProgressFieldName == null )
      {
         return;
      }
      List<SampleModel> samples = getSamples( ctx );
      // The active step only tells whether the plugin was fired from a task, which changes the
      // wording of the warning below.
      Step step = (Step)exemplarContext.get( Step.ACTIVE_STEP );
      ActiveTask activeTask = null;
      if( step != null && step.getSource() instanceof ActiveTask )
      {
         activeTask = (ActiveTask)step.getSource();
      }
      if( samples.isEmpty() )
      {
         if( !isApiUser )
         {
            displayWarning( "Found no Samples "
                  + ( activeTask == null ? "In Process or Ready for a workflow "
                        : "attached to this task. " ) + "Skipping Turn Around Time progress checking." );
         }
         return;
      }

      // Loads each sample's assigned-process parents and their tracking children in one pass, so
      // getCurrentTat can walk those relations without loading them itself.
      relationMan.loadPath( samples,
            RelationshipPath.parent( AssignedProcessModel.class ).child( ProcessWorkflowTrackingModel.class ) );
      for( SampleModel sample : samples )
      {
         Map<AssignedProcessModel, Long> assignedProcessAndCurrentTat = getCurrentTat( sample );
         // A sample with no matching assigned process is skipped and keeps whatever status it had.
         if( assignedProcessAndCurrentTat == null || assignedProcessAndCurrentTat.isEmpty() )
         {
            if( !isApiUser )
            {
               logInfo( "Sample " + sample.getSampleId()
                     + " does not have Assigned Process matching current Workflow.\n" + "Skipping check of Sample progress." );
            }
            continue;
         }
         // Starts at the lowest long so the first computed value always replaces it; with several
         // assigned processes the sample is rated by the highest one, e.g. 80% and 130% give 130.
         Long percentage = Long.MIN_VALUE;
         for( AssignedProcessModel ap : assignedProcessAndCurrentTat.keySet() )
         {
            // A missing expected or current time yields 100 rather than failing.
            Long thisProgress = getProgressMeasure( getExpectedTat( ap ), assignedProcessAndCurrentTat.get( ap ) );
            if( thisProgress > percentage )
            {
               percentage = thisProgress;
            }
         }
         String tatProgressStatus = getTatProgressStatus( percentage );
         updateTatProgressStatus( sample, tatProgressStatus, ctx );
      }
   }

   protected abstract PluginResult execute( PluginContextClass ctx ) throws Throwable;

   /**
    * Get the name of the field for setting TAT Progress from the Workflow task<br>
    * Return it if the value is specified and is valid, otherwise return default field name<br>
    * Return null if the field does not exist in the task
    */
   protected abstract String getTatProgressFieldName( PluginContextClass ctx );

   /**
    * Return a list of {@link SampleModel} to be checked for TAT progress
    */
   protected abstract List<SampleModel> getSamples( PluginContextClass ctx ) throws RemoteException, ServerException;

   /**
    * Get the Current TAT or current progress for a sample, keyed by its assigned process
    */
   protected abstract Map<AssignedProcessModel, Long> getCurrentTat( SampleModel sample ) throws RemoteException,
         ServerException;

   /**
    * Get the Expected TAT of the process of a assigned process
    */
   protected abstract Long getExpectedTat( AssignedProcessModel assignedProcess ) throws RemoteException,
         ServerException, NotFound, IoError;

   protected abstract String getTatProgressStatus( Long progressPercentage ) throws RemoteException, ServerException;

   protected abstract void updateTatProgressStatus( SampleModel sample, String tatProgress, PluginContextClass ctx )
         throws RemoteException, ServerException;

   /**
    * Get the expected tat of all Processes in the system<br>
    * The return map will have the key being processName and value is a map of stepNumber to the expected duration<br>
    * Pair of left is expected queue time in min, right is expected TAT in min
    */
   protected Map<String, Map<Long, Pair<Long, Long>>> getAllExpectedTat() throws RemoteException, ServerException,
         NotFound, IoError
   {
      // Cached for the life of the instance: later calls, one per assigned process, reuse the
      // first result.
      if( expectedQueueAndTatByStepNumberByProcess != null )
      {
         return expectedQueueAndTatByStepNumberByProcess;
      }
      expectedQueueAndTatByStepNumberByProcess = new HashMap<String, Map<Long, Pair<Long, Long>>>();
      // Every Process record is queried, with no filter, and wrapped as a model so its
      // ProcessWorkflow children can be loaded in bulk on the next line.
      Collection<ProcessModel> allProcesses = instanceMan.addExistingRecordsOfType(
            dataRecordManager.queryDataRecords( "Process", null, user ), ProcessModel.class );
      relationMan.loadChildren( allProcesses, ProcessWorkflowModel.class );
      for( ProcessModel process : allProcesses )
      {
         // Get time duration in minutes
         Map<Long, Pair<Long, Long>> expectedDurationByStepNumber = new HashMap<>();
         for( ProcessWorkflowModel processWorkflow : process.get( Children.ofType( ProcessWorkflowModel.class ) ) )
         {
            String expectedTat = processWorkflow.getWorkflowExpectedTAT();
            String expectedQueueTime = processWorkflow.getWorkflowExpectedQueueTime();
            // Step number is the key, so two workflows with the same step number in one process
            // leave only the last one read; a blank time becomes 0 minutes.
            expectedDurationByStepNumber.put( processWorkflow.getProcessStepNumber(),
                  Pair.of( calculateTimeDuration( expectedQueueTime ), calculateTimeDuration( expectedTat ) ) );
         }
         // A process whose name was already seen replaces the earlier entry.
         expectedQueueAndTatByStepNumberByProcess.put( process.getProcessName(), expectedDurationByStepNumber );
      }
      return expectedQueueAndTatByStepNumberByProcess;
   }

   /**
    * From a string with hours and minutes in the form hh:mm, return the total time in minutes
    */
   public static Long calculateTimeDuration( String expectedHourAndMinString )
   {
      Long totalDurationInMins = 0l;
      if( StringUtils.isBlank( expectedHourAndMinString ) )
         return totalDurationInMins;

      try
      {
         // Only the first two parts are used: "2:30" gives 120 + 30 = 150, "3" gives 180, and
         // "1:2:3" gives only 60 because minutes are added just when there are exactly two parts.
         String[] hoursAndMins = expectedHourAndMinString.split( ":" );
         totalDurationInMins = TimeUnit.HOURS.toMinutes( Long.parseLong( hoursAndMins[0] ) );
         if( hoursAndMins.length == 2 )
         {
            totalDurationInMins += Long.parseLong( hoursAndMins[1] );
         }
      }
      catch( Exception e )
      {
         // bury the exception
         // unable to parse the string
      }
      // After a parse failure the value holds what was set before it: "x:30" gives 0, "2:xx" gives
      // 120.
      return totalDurationInMins;
   }

   /**
    * Logs both inputs for interactive users and delegates to the static form, passing no logger
    * for API users so it stays silent.
    */
   protected Long getProgressMeasure( Long expectedTat, Long currentTat )
   {
      if( !isApiUser )
      {
         logInfo( "Expected TAT or progress is: " + expectedTat + ". Current TAT or progress is: " + currentTat );
      }
      return getProgressMeasure( expectedTat, currentTat, ( isApiUser ? null : logger ) );
   }

   public static Long getProgressMeasure( Long expectedTat, Long currentTat, PluginLogger logger )
   {
      // Missing data counts as exactly on target, 100, rather than as an error.
      if( expectedTat == null || currentTat == null )
      {
         if( logger != null )
         {
            logger.logInfo( "Not enough information is provided. Setting expectation to 100%." );
         }
         return 100l;
      }
      try
      {
         // Floating-point division does not throw, so a zero expected value is sent to the catch
         // below, which sets 100.
         if( expectedTat.longValue() == 0 )
            throw new ArithmeticException( "Expected value is zero" );
         // Current over expected as a percentage, truncated toward zero: expected 120 with current
         // 150 gives 125, with current 119 gives 99.
         return (long)( ( (double)currentTat / (double)expectedTat ) * 100 );
      }
      catch( Exception e )
      {
         if( logger != null )
         {
            logger.logInfo( "Unable to calculate the actual progress. Setting it to 100%." );
         }
         return 100l;
      }
   }

   protected String calculateProgressStatus( long percentage ) throws RemoteException, ServerException
   {
      // Reads the pick list on every call and throws ServerException when it is not defined, which
      // stops the evaluation.
      PickListConfig pickListConfig = dataMgmtServer.getPickListManager( user )
            .getPickListConfig( TAT_PROGRESS_PICK_LIST );
      if( pickListConfig == null )
         throw new ServerException( "System does not have the pick list '" + TAT_PROGRESS_PICK_LIST + "'" );
      return calculateProgressStatus( percentage, pickListConfig );
   }

   public static String calculateProgressStatus( long percentage, PickListConfig tatProgressPickList )
   {
      List<String> progressStatusList = tatProgressPickList.getEntryList();
      // Entries are read by position and the list must hold at least four: up to 90 is the first,
      // 91 to 105 the second, 106 to 150 the third, above 150 the fourth; e.g. 125 gives the
      // third. Fewer entries make List.get throw IndexOutOfBoundsException.
      if( percentage <= 90 )
         return progressStatusList.get( 0 );
      if( percentage > 90 && percentage <= 105 )
         return progressStatusList.get( 1 );
      if( percentage > 105 && percentage <= 150 )
         return progressStatusList.get( 2 );
      return progressStatusList.get( 3 );
   }
}
