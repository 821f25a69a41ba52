/*
 * Marks samples as failed or queued for reprocessing from a workflow task or a notebook experiment
 * entry, then hands the resulting sample lists to ReprocessingHandler. There are two ways in.
 * handleReprocessingWithoutFieldTag reads a tag option, asks the user for failure details, creates
 * FailedSampleDetails child records and writes FailureStatus onto each sample.
 * handleReprocessingWithFieldTag takes the records already attached to the task or entry. Both end
 * in handleReprocessing, which reads each record's status field through the recordToGetFrom cursor
 * and sorts it into failed, reprocess or passed-reprocess lists. It can then complete the workflow
 * or strip the failed records from later tasks or table entries.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentAttachmentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.plugin.directive.ExitWorkflowDirective;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.PopupType;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.comparator.RecordModelFieldComparator;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.ReprocessingHandler;
import com.renlavex.tags.processtracking.FailSamplesButtonTag;
import com.renlavex.tags.processtracking.HandleReprocessingTag;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-run state: the context objects captured by a constructor, the flags set from tag
 * options or setters, and the current record read by the get helpers. Each instance serves one
 * reprocessing run.
 */
public class HandleReprocessingUtils {

   //FIELD NAMES TO GET "FROM" IN THE FAILED SAMPLE DETAILS DATATYPE
   private static final String FAILED_SAMPLE_DATATYPE_NAME = "FailedSampleDetails";
   /**
    * Field names on the FailedSampleDetails type. SampleId and FailureStatus are also read from
    * the processed sample records.
    */
   private static final String FAILED_ACTIVE_WF_NAME_FIELDNAME = "ActiveWorkflowName";
   private static final String FAILED_ACTIVE_TASK_NAME_FIELDNAME = "ActiveTaskName";
   private static final String FAILED_REPROCESSING_FIELD = "FailureStatus";
   private static final String OTHER_SAMPLEID_FIELDNAME = "OtherSampleId";
   private static final String SAMPLEID_FIELDNAME = "SampleId";

   // FLAGS
   boolean isForceReprocess = false;
   /**
    * Name of the field whose text decides each record's category in handleReprocessing; it must be
    * set before that method runs, and the no-tag path sets it to FailureStatus.
    */
   String reprocessField = null;
   /**
    * When true, failed samples are removed from the current and later tasks (or the table step),
    * and ReprocessingHandler receives the same flag.
    */
   boolean removeFailures = false;
   /**
    * Compared case-insensitively with "SampleId". On a match, samples are resolved by Sample ID;
    * otherwise they are resolved through each record's SampleRecordId value.
    */
   String reprocessFieldType = "SampleId";
   /**
    * When true, a missing status or ID field shows an error and cancels the whole run through
    * CancelException, instead of yielding an empty value.
    */
   boolean required = false;
   /**
    * Set when the tag names an explicit data type. Records are then taken from the active step for
    * that type, even if the context supplied a record list.
    */
   boolean uniqueDataType = false;
   /**
    * The matched tag option key. It is used later to look up the option value that can trigger
    * completing the workflow when all samples have failed; while it is null, that check is
    * skipped.
    */
   String tagOptionKey = null;

   Object getClassResource;

   // Core Managers
   LogWriter logger;
   /**
    * Cursor for get, getString and hasField. handleReprocessing moves it to each record in turn,
    * so these helpers only make sense inside that loop.
    */
   RecordModel recordToGetFrom;
   DataRecordUtilManager drum;

   // Exemplar Elements (Classic)
   ActiveTask activeTask;
   NotebookExperiment notebookExperiment;
   ExperimentEntry experimentEntry;
   ActiveWorkflow activeWorkflow;
   String dataTypeName;
   User user;
   ClientCallbackOperations clientCallback;
   DataRecordManager dataRecordManager;
   ManagerContext managerContext;
   DataMgmtServer dataMgmtServer;

   //Exemplar Elements (New)
   ExemplarContext exemplarContext;
   ExemplarPluginContext pluginContext;

   /**
    * True when the call comes from a notebook experiment entry rather than a workflow task; most
    * branches pick entry options, entry steps or task APIs from this flag.
    */
   boolean isElnExecution = false;

   // Record Model
   RecordModelManager recMan;
   RecordModelInstanceManager instMan;

   //Exemplar User Model (Procedural)
   Protocol activeProtocol;
   Step activeStep;

   // initialize all the elements from the manager context
   public HandleReprocessingUtils(ManagerContext managerContext) {
      // Copies every context object from the manager context, including the active protocol and
      // step that the no-tag path uses for the workflow and task names. It also builds its own
      // DataRecordUtilManager.
      this.logger = new LogWriter("Handle Reprocessing");
      this.managerContext = managerContext;

      this.activeTask = managerContext.getActiveTask();
      this.dataTypeName = managerContext.getDataTypeName();
      this.user = managerContext.getUser();
      this.clientCallback = managerContext.getClientCallback();
      this.dataRecordManager = managerContext.getDataRecordManager();
      this.activeWorkflow = managerContext.getActiveWorkflow();
      this.dataMgmtServer = managerContext.getDataMgmtServer();

      this.notebookExperiment = managerContext.getNotebookExperiment();
      this.experimentEntry = managerContext.getExperimentEntry();
      // The presence of an experiment entry is the only test for notebook execution.
      this.isElnExecution = (experimentEntry != null);

      this.drum = new DataRecordUtilManager(managerContext);

      // Record Model
      this.recMan = managerContext.getManager(RecordModelManager.class);
      this.instMan = this.recMan.getInstanceManager();

      // Exemplar New
      this.exemplarContext = managerContext.getExemplarContext();

      //Exemplar User Model (Procedural)
      this.activeProtocol = (Protocol) managerContext.getExemplarContext().get(Protocol.ACTIVE_PROTOCOL);
      // The active step supplies fallback records and, in notebook runs, the attached records and
      // table-row removal.
      this.activeStep = (Step) managerContext.getExemplarContext().get(Step.ACTIVE_STEP);
   }

   // initialize all the elements from the plugin context
   public HandleReprocessingUtils(ExemplarContext exemplarContext) {
      // Builds the same state from an ExemplarContext wrapped as a plugin context. It leaves
      // managerContext, activeProtocol and activeStep unset, so branches that test managerContext
      // for null fall back to the plugin context or exemplarContext.
      this.logger = new LogWriter("Handle Reprocessing");
      this.exemplarContext = exemplarContext;
      this.pluginContext =  exemplarContext.wrap(ExemplarPluginContext.class);

      this.activeTask = pluginContext.getActiveTask();
      this.dataTypeName = pluginContext.getDataTypeName();
      this.user = pluginContext.getUser();
      this.clientCallback = pluginContext.getClientCallback();
      this.dataRecordManager = pluginContext.getDataRecordManager();
      this.activeWorkflow = pluginContext.getActiveWorkflow();
      this.dataMgmtServer = pluginContext.getDataMgmtServer();

      this.notebookExperiment = pluginContext.getNotebookExperiment();
      this.experimentEntry = pluginContext.getExperimentEntry();
      this.isElnExecution = (experimentEntry != null);

      // Here the util manager and record model manager come from the context's instances rather
      // than being created.
      this.drum = exemplarContext.getInstance(DataRecordUtilManager.class);

      // Record Model
      this.recMan = exemplarContext.getInstance(RecordModelManager.class);
      this.instMan = this.recMan.getInstanceManager();
   }

   /**
    * Forced reprocessing from a toolbar button. It finds and parses the tag option, gathers the
    * processed records and maps them to samples. It asks the user for failure details and creates
    * a FailedSampleDetails child for each sample marked failed, reprocess or retest. After a
    * yes/no confirmation it stores the changes, removes those samples from later table entries in
    * notebook runs, and delegates to handleReprocessing. It returns PluginResult(false) if the
    * user declines, and throws CancelException if the details dialog is cancelled.
    */
   public PluginResult handleReprocessingWithoutFieldTag(Object classResource) throws Throwable {
      setIsForcedReprocess(true);
      this.getClassResource = classResource;

      // extract parameters from the tag for fail samples button
      String failedSamplesKey;
      // Task runs look for the fail-samples button tag in the task options; notebook runs look for
      // the reprocessing option on the experiment entry.
      if (!this.isElnExecution) {
         failedSamplesKey = TagUtilities.getTaskOptionKey(FailSamplesButtonTag.FAIL_SAMPLES_BUTTON,
            this.activeTask.getTask().getTaskOptions());
      } else {
         failedSamplesKey = TagUtilities.getExperimentEntryOptionKey(HandleReprocessingTag.HANDLE_ELN_REPROCESSING_OPTION,
            this.notebookExperiment, this.experimentEntry, this.user);
      }

      if (!StringUtils.isBlank(failedSamplesKey)) {
         String failedSamplesValue = (this.experimentEntry == null)
            ? TagUtilities.getTaskOptionValue(FailSamplesButtonTag.FAIL_SAMPLES_BUTTON,
               this.activeTask.getTask().getTaskOptions())
            : TagUtilities.getExperimentEntryOptionValue(this.notebookExperiment, this.experimentEntry, this.user,
               HandleReprocessingTag.HANDLE_ELN_REPROCESSING_OPTION);
         // The key must fully match the tag's regex before any setting is taken from it. A key
         // that does not match leaves tagOptionKey null.
         Matcher m = FailSamplesButtonTag.FAIL_SAMPLES_BUTTON.getRegex().matcher(failedSamplesKey);
         if (m.matches()) {
            this.setTagOptionKey(failedSamplesKey);
            this.logger.logInfo("Found Fail Samples Toolbar Button Tag...");

            // Group 1 is the field type, which is later compared with "SampleId" to choose
            // resolution by sample ID or by SampleRecordId.
            String fieldType = m.group(1);
            this.setReprocessFieldType(fieldType);
            this.logger.logInfo("HandleReprocessing on " + this.getReprocessFieldType());

            // Groups 2 and 3 are optional. When both are present, group 3 replaces dataTypeName
            // and forces records to come from the active step.
            if (m.group(2) != null && m.group(3) != null) {
               this.setDataTypeName(m.group(3));
               this.uniqueDataType = true;
               this.logger.logInfo("Set data type to process as " + m.group(3));
            }
            // The option value decides removeFailures; a blank value keeps the default of false.
            if (!StringUtils.isBlank(failedSamplesValue)) {
               this.setRemoveFailures(FailSamplesButtonTag.HANDLE_REPROCESSING_OPTION_VALUE.matches(failedSamplesValue));
            }
         }
      }

      // Only task runs require the tag. A notebook run with no matching option carries on with
      // default flags and a null tagOptionKey.
      if (!this.isElnExecution && this.tagOptionKey == null) {
         throw new WorkflowException(
            "Could not locate the necessary tag on this task.\n The tag should represent the following expression:\n"
               + FailSamplesButtonTag.FAIL_SAMPLES_BUTTON.getRegex().toString());
      }
      // handleReprocessing will read FailureStatus, the same field the confirmation loop below
      // writes onto each sample model.
      this.setReprocessField(FAILED_REPROCESSING_FIELD);

      // make sure the data type to process is the active task type
      String processedDataType = (this.isElnExecution) ? this.experimentEntry.getDataTypeName() : this.dataTypeName;
      if (StringUtils.isBlank(processedDataType)) {
         throw new WorkflowException("Could not find the declared data type to reprocess.");
      }

      // verify that the data type required for this plugin exists in the data
      // type manager
      boolean requiredDataTypeExists = this.requiredDataTypeExists();
      if (!requiredDataTypeExists) {
         throw new WorkflowException("The required \"Failed Sample Details\" data type does not exist.");
      }

      // get all samples currently within this step

      List<RecordModel> dataRecordList =
         this.instMan.addExistingRecords((this.managerContext == null) ? this.pluginContext.getDataRecordList()
            : this.managerContext.getDataRecordList());
      // Falls back to the active step's records of the processed type when the context list is
      // empty, or when the tag named its own data type.
      if (dataRecordList.size() < 1 || this.uniqueDataType) {
         dataRecordList = new ArrayList<>(this.activeStep.getRecords(processedDataType));
      }
      if (dataRecordList.size() < 1) {
         throw new WorkflowException("Could not find " + processedDataType + " records to reprocess.");
      }

      DataFieldDefinitions processedDataTypeDef =
         this.dataMgmtServer.getDataFieldDefManager(this.user).getDataFieldDefinitions(FAILED_SAMPLE_DATATYPE_NAME);
      // The check is made against the FailedSampleDetails definitions, since SampleId is copied
      // into each new FailedSampleDetails record.
      if (!processedDataTypeDef.getDataFieldNameList().contains(SAMPLEID_FIELDNAME)) {
         throw new WorkflowException("Could not locate the Sample ID field on " + processedDataTypeDef);
      }

      // Each SampleId value must be a String, or the cast below fails.
      List<Object> dataRecordSampleIdList = RecordModelUtil.getValueList(dataRecordList, SAMPLEID_FIELDNAME);
      List<String> dataRecordSampleIdStringList = new ArrayList<>();
      for (Object sampleId : dataRecordSampleIdList) {
         dataRecordSampleIdStringList.add((String) sampleId);
      }
      // match up samples to their ids, if the structure attached is the plate

      if (!"Sample".equals(processedDataType)) {
         // Non-sample records, such as plate wells, are replaced by the attached samples whose
         // Sample ID starts with theirs. The processed type then becomes the matched records'
         // type, which is usually Sample.
         dataRecordList = this.getSamples(dataRecordSampleIdStringList);
         if (dataRecordList.size() < 1) {
            throw new WorkflowException("Could not match samples or plate wells to the processed data type based on Sample ID");
         }
         processedDataType = dataRecordList.get(0).getDataTypeName();
      } else {
         // Sorted so the dialogs and the confirmation list show samples in alpha-integer order,
         // the same order getSamples returns.
         Collections.sort(dataRecordList, new RecordModelFieldComparator(SAMPLEID_FIELDNAME, AlphaIntegerStringComparator.ALPHA_INTEGER));
      }

      // get a copy of the field definitions without the system fields
      DataFieldDefinitions defsCopy =
         FieldDefinitions.getNonSystemFieldDefinitions(this.dataMgmtServer.getDataFieldDefManager(this.user).getDataFieldDefinitions(FAILED_SAMPLE_DATATYPE_NAME));

      // workflow level fields
      Map<String, Object> initialMapFields = new HashMap<>();
      // Every failure-details row is pre-filled with the protocol and step names.
      initialMapFields.put(FAILED_ACTIVE_WF_NAME_FIELDNAME, this.activeProtocol.getName());
      initialMapFields.put(FAILED_ACTIVE_TASK_NAME_FIELDNAME, this.activeStep.getName());

      // sample level fields
      List<Object> dataRecordOtherSampleIdList = RecordModelUtil.getValueList(dataRecordList, OTHER_SAMPLEID_FIELDNAME);
      // Re-read from the possibly replaced and re-sorted record list, so index i here matches
      // record i, which the sampleIdToDataRecordMap loop relies on.
      dataRecordSampleIdList = RecordModelUtil.getValueList(dataRecordList, SAMPLEID_FIELDNAME);

      // make a list of maps and set the sample level information
      List<Map<String, Object>> failedSampleFieldMaps = new ArrayList<>();
      for (Object sampleId : dataRecordSampleIdList) {
         Map<String, Object> newMap = new HashMap<>(initialMapFields);
         newMap.put(SAMPLEID_FIELDNAME, sampleId);
         // With duplicate Sample IDs, indexOf returns the first position, so each duplicate gets
         // the OtherSampleId of the first occurrence.
         newMap.put(OTHER_SAMPLEID_FIELDNAME, dataRecordOtherSampleIdList.get(dataRecordSampleIdList.indexOf(sampleId)));
         failedSampleFieldMaps.add(newMap);
      }

      // table entry dialog if there are more than 1 sample to enter info on
      // otherwise, single entry field dialog

      List<Map<String, Object>> fieldMapsOfFailedDetails = null;
      // A single sample gets a form dialog pre-filled through FormBuilder. Two or more get a table
      // dialog whose rows are cut to the FailedSampleDetails fields and turned into display
      // strings.
      if (failedSampleFieldMaps.size() == 1) {
         Map<String, Object> userValues =
            this.clientCallback.showFieldEntryDialog("Enter Failure Details", "",
               new FormBuilder(this.managerContext).getFieldsWithValues(defsCopy, failedSampleFieldMaps.get(0)));
         // An empty form result is treated the same as a cancel, because the list then stays null.
         if (userValues != null && !userValues.isEmpty()) {
            fieldMapsOfFailedDetails = new ArrayList<>(Arrays.asList(userValues));
         }
      } else {
         fieldMapsOfFailedDetails = this.clientCallback.showTableEntryDialog("Enter Failure Details", "", defsCopy,
            this.removeSystemFieldsFromMap(failedSampleFieldMaps, defsCopy));
      }

      // A null result from either dialog means the user dismissed it, which aborts the run.
      if (fieldMapsOfFailedDetails == null) {
         throw new CancelException("User cancelled the reprocessing interaction");
      }

      // start to assemble the information required to get confirmation to update
      // statuses

      Map<String, RecordModel> sampleIdToDataRecordMap = new HashMap<>();
      // Keyed by Sample ID, so a duplicate ID keeps only the last record.
      for (int i = 0; i < dataRecordList.size(); i++) {
         sampleIdToDataRecordMap.put((String) dataRecordSampleIdList.get(i), dataRecordList.get(i));
      }

      StringBuilder sampleIdsToFail = new StringBuilder();
      Iterator<Map<String, Object>> iterator = fieldMapsOfFailedDetails.iterator();
      while (iterator.hasNext()) {
         Map<String, Object> failedMap = iterator.next();

         // Only rows whose status, lowercased, contains failed, reprocess, retest or re-test are
         // acted on. For example, "Failed - Retest" is kept, while a null status becomes "null"
         // and is dropped.
         String reprocessStatus = String.valueOf(failedMap.get(FAILED_REPROCESSING_FIELD)).toLowerCase();
         if (reprocessStatus.contains("failed") || reprocessStatus.contains("reprocess") || reprocessStatus.contains("retest")
            || reprocessStatus.contains("re-test")) {
            sampleIdsToFail.append("  - " + String.valueOf(failedMap.get(SAMPLEID_FIELDNAME) + "\n"));
            RecordModel sampleRecModel = sampleIdToDataRecordMap.get(failedMap.get(SAMPLEID_FIELDNAME));
            // The dialog row, including user edits, becomes a new FailedSampleDetails child of the
            // sample, and its status is copied onto the sample. These changes are in memory until
            // storeChanges runs.
            RecordModel failedRec = this.instMan.addNewRecord(FAILED_SAMPLE_DATATYPE_NAME, failedMap);
            sampleRecModel.add(Child.ref(failedRec));
            sampleRecModel.setField(FAILED_REPROCESSING_FIELD, failedMap.get(FAILED_REPROCESSING_FIELD));
         } else {
            // Rows with no failing status are removed from both the dialog results and the records
            // passed on, so those samples are left untouched.
            dataRecordList.remove(sampleIdToDataRecordMap.get(failedMap.get(SAMPLEID_FIELDNAME)));
            iterator.remove();
         }
      }

      // Returns success without storing anything when every row was left without a failing status.
      if (dataRecordList.size() < 1) {
         this.clientCallback.displayPopup("", "No action taken on all samples.", PopupType.Info);
         return new PluginResult(true);
      }

      String message = "";
      // More than six samples are summarised by count; six or fewer are listed by ID.
      if (fieldMapsOfFailedDetails.size() > 6) {
         message = fieldMapsOfFailedDetails.size() + " sample(s) will be marked as failed or reprocessed.\n";
      } else {
         message = " the following samples will be marked as failed or reprocessed:\n\n" + sampleIdsToFail.toString();
      }

      // storeChanges runs only after a yes, so the new child records and status fields are stored
      // only on confirmation. A no returns false without storing them.
      if (this.clientCallback.showYesNoDialog("Confirm Status Change",
         "By clicking yes, " + message + "\nThis cannot be undone.")) {
         // make sure we store any and all changes pushed into the field map
         this.recMan.storeChanges();
         if (this.isElnExecution) {
            List<RecordModel> recordsToRemove = new ArrayList<>(dataRecordList);
            // Table entries of the processed type at or after this entry's order lose the
            // confirmed records. A failure in one entry is logged and does not stop the others.
            List<ExperimentEntry> entryList = this.notebookExperiment.getExperimentEntryList(processedDataType, this.user);

            ElnEntryManager eem = this.managerContext.getManager(ElnEntryManager.class);
            // Uses managerContext, so this notebook branch relies on the ManagerContext
            // constructor.
            ExperimentEntryPosition position = eem.getEntryPosition(this.experimentEntry);

            // Only table entries at or after this entry's position have the records removed, and
            // errors are only logged.
            entryList.stream().filter((entry) -> (entry.getOrder() >= position.getOrder().intValue()))
               .forEach((entry) -> {
                  if (entry instanceof ExperimentTableEntry) {
                     try {
                        new EntryStepImpl(this.notebookExperiment, entry, this.exemplarContext).removeRecords(recordsToRemove);
                     } catch (Throwable e) {
                        logger.logError(e);
                     }
                  }
               });
         }
         // The records now carry their new FailureStatus in memory, and handleReprocessing reads
         // that field from them.
         return this.handleReprocessing(dataRecordList);
      } else {
         return new PluginResult(false);
      }
   }

   /**
    * Reprocessing driven by a status field already on the records. It gathers the records attached
    * to the current task, or to the notebook entry, and passes them straight to handleReprocessing
    * with whatever flags the setters configured.
    */
   public PluginResult handleReprocessingWithFieldTag() throws Throwable {
      List<RecordModel> recordsToProcess = new ArrayList();

      if (this.isElnExecution) {
         ExperimentEntry reprocessingEntry = this.experimentEntry;
         // A plugin entry holds no records itself. The first linked attachment entry of the same
         // data type, or any linked form or table entry, supplies the records instead; with no
         // such link the plugin entry itself is used.
         if (this.experimentEntry instanceof ExperimentPluginEntry) {
            List<ExperimentEntry> linkedEntries =
               this.managerContext.getManager(ElnEntryManager.class).getLinkedEntries(this.experimentEntry);
            for (ExperimentEntry depEntry : linkedEntries) {
               if ((depEntry.getDataTypeName().equals(this.dataTypeName) && depEntry instanceof ExperimentAttachmentEntry)
                  || depEntry instanceof ExperimentFormEntry || depEntry instanceof ExperimentTableEntry) {
                  reprocessingEntry = depEntry;
                  break;
               }
            }
         }
         // Notebook records come from a step view over the chosen entry.
         Step step = new EntryStepImpl(this.notebookExperiment, reprocessingEntry, this.exemplarContext);
         recordsToProcess.addAll(step.getRecords());
      } else {
         // Task runs take the records of dataTypeName attached to the active task.
         recordsToProcess.addAll(this.instMan.addExistingRecords(this.activeTask.getAttachedDataRecords(this.dataTypeName, this.user)));
      }

      return this.handleReprocessing(recordsToProcess);
   }

   /**
    * Sorts each record by the text of reprocessField into three lists: failed, reprocess, and
    * passed-but-reprocess. It resolves each list to Sample records and passes them to
    * ReprocessingHandler. It then either completes the workflow when all attached samples are
    * failed, strips failed records from the task chain or table step when removal is forced, or
    * simply reports success.
    */
   public PluginResult handleReprocessing(List<RecordModel> recordList) throws Throwable {
      List<RecordModel> passedRecordsToReprocess = new ArrayList<>();
      Set<String> passedReprocessSampleIds = new HashSet<>();
      Set<Long> passedReprocessRecordIds = new HashSet<>();

      this.logger.logInfo("Running HandleReprocessing...");
      List<RecordModel> recordsToReprocess = new ArrayList<>();
      List<RecordModel> failedRecords = new ArrayList<>();

      Set<String> reprocessSampleIds = new HashSet<>();
      Set<Long> reprocessRecordIds = new HashSet<>();

      Set<String> failedSampleIds = new HashSet<>();
      Set<Long> failedRecordIds = new HashSet<>();

      // Records whose MapToSample field is explicitly false are skipped; a missing or true value
      // lets the record through.
      for (RecordModel record : recordList) {
         /*
          * If we are storing requests in the dataRecord Level Pass the dataRecord and
          * make sure its on the current dataRecord
          */
         if (record.getField("MapToSample") != null && !(Boolean) record.getField("MapToSample")) {
            continue;
         } else {
            this.recordToGetFrom = record;

         // getString can cancel the run when required is true; when it is false, a missing or
         // empty status comes back as "".
         String reprocessStatus = this.getString(this.reprocessField, this.required);
         if (reprocessStatus == null) {
            this.logger.logInfo("Reprocess status is null for " + this.get("SampleId", true));
            continue;
         }
         reprocessStatus = reprocessStatus.toLowerCase();
         // Example: "Passed - Reprocess" lands here, because it contains pass, lacks fail, and
         // contains reprocess. "Failed - Reprocess" contains fail, so it skips this branch and
         // falls to the next one.
         if (reprocessStatus.contains("pass") && !reprocessStatus.contains("fail")
            && (reprocessStatus.contains("reprocess") || reprocessStatus.contains("retest") || reprocessStatus.contains("re-test"))) {
            String sampleId = null;
            // Each branch keys the sample either by its Sample ID or by the Long in
            // SampleRecordId. A record missing that key shows a warning and is skipped rather than
            // cancelling the run.
            if (this.reprocessFieldType.equalsIgnoreCase(SAMPLEID_FIELDNAME)) {
               sampleId = this.getString(SAMPLEID_FIELDNAME, this.required);
               if (StringUtils.isEmpty(sampleId)) {
                  this.clientCallback.displayWarning("Cannot reprocess record with empty sampleId. Reprocess recordId = "
                     + record.getDataRecord().getRecordId());
                  continue;
               } else {
                  passedReprocessSampleIds.add(sampleId);
               }
            } else {
               // SampleRecordId must hold a Long, or the cast fails.
               Long recordId = (Long) this.get("SampleRecordId", this.required);
               if (recordId == null) {
                  this.clientCallback.displayWarning(
                     "Cannot reprocess record without SampleRecordId containing the RecordId on the dataRecord: (SampleId: "
                        + this.getString("SampleId", false) + ")(RecordId:" + record.getDataRecord().getRecordId() + ")");
                  continue;
               } else {
                  passedReprocessRecordIds.add(recordId);
               }
            }
         } else if (reprocessStatus.contains("reprocess") || reprocessStatus.contains("retest") || reprocessStatus.contains("re-test")) {
            // Any other status naming reprocess, retest or re-test, such as "Failed - Retest",
            // joins the plain reprocess sets.
            String sampleId = null;
            if (this.reprocessFieldType.equalsIgnoreCase(SAMPLEID_FIELDNAME)) {
               sampleId = this.getString(SAMPLEID_FIELDNAME, this.required);
               if (StringUtils.isEmpty(sampleId)) {
                  this.clientCallback.displayWarning("Cannot reprocess record with empty sampleId. Reprocess recordId = "
                     + record.getDataRecord().getRecordId());
                  continue;
               } else {
                  reprocessSampleIds.add(sampleId);
               }
            } else {
               Long recordId = (Long) this.get("SampleRecordId", this.required);
               if (recordId == null) {
                  this.clientCallback.displayWarning(
                     "Cannot reprocess record without SampleRecordId containing the RecordId on the dataRecord: (SampleId: "
                        + this.getString("SampleId", false) + ")(RecordId:" + record.getDataRecord().getRecordId() + ")");
                  continue;
               } else {
                  reprocessRecordIds.add(recordId);
               }
            }
         }
         // This is a separate if, but its condition excludes every reprocess word, so a record
         // never lands in both the failed and reprocess sets. For example, "Failed" lands here.
         // Its ID lookup always passes required as true, so a missing ID cancels the run.
         if (reprocessStatus.contains("failed") && !reprocessStatus.contains("reprocess") && !reprocessStatus.contains("retest")
            && !reprocessStatus.contains("re-test")) {
            String sampleId = null;
            if (this.reprocessFieldType.equalsIgnoreCase(SAMPLEID_FIELDNAME)) {
               sampleId = (String) this.get(SAMPLEID_FIELDNAME, true);
               failedSampleIds.add(sampleId);
            } else {
               Long recordId = (Long) this.get("SampleRecordId", true);
               failedRecordIds.add(recordId);
            }
         }
         }
      }
      this.logger.logInfo("Creating lists of failed and samples to reprocess...");

      // Sample IDs take priority over record IDs. Since reprocessFieldType is fixed for the whole
      // call, only one of the two sets can be filled.
      if (!reprocessSampleIds.isEmpty()) {
         recordsToReprocess = this.getSamples(new ArrayList(reprocessSampleIds));
      } else if (!reprocessRecordIds.isEmpty()) {
         recordsToReprocess = this.instMan.addExistingRecords(this.dataRecordManager.queryDataRecords("Sample", "RecordId",
            Arrays.asList(reprocessRecordIds.toArray()), this.user));
      }
      // Record IDs are queried directly against Sample.RecordId, while Sample IDs go through the
      // prefix matching in getSamples.
      if (!failedRecordIds.isEmpty()) {
         failedRecords = this.instMan.addExistingRecords(this.dataRecordManager.queryDataRecords("Sample", "RecordId",
            Arrays.asList(failedRecordIds.toArray()), this.user));
      } else if (!failedSampleIds.isEmpty()) {
         failedRecords = this.getSamples(new ArrayList<>(failedSampleIds));
      }

      // Passed-reprocess samples are also appended to the reprocess list, so the handler sees them
      // in both lists.
      if (!passedReprocessRecordIds.isEmpty()) {
         passedRecordsToReprocess = this.instMan.addExistingRecords(this.dataRecordManager.queryDataRecords("Sample",
            "RecordId", Arrays.asList(passedReprocessRecordIds.toArray()), this.user));
         recordsToReprocess.addAll(passedRecordsToReprocess);
      } else if (!passedReprocessSampleIds.isEmpty()) {
         passedRecordsToReprocess = this.getSamples(new ArrayList(passedReprocessSampleIds));
         recordsToReprocess.addAll(passedRecordsToReprocess);
      }

      // The handler comes from whichever context built this instance.
      ReprocessingHandler reprocessingHandler = (this.managerContext != null) ? this.managerContext.getManager(ReprocessingHandler.class)
         : this.exemplarContext.getInstance(ReprocessingHandler.class);

      // Record models are unwrapped to data records. Empty lists are passed when a category had no
      // matches.
      reprocessingHandler.reprocess(RecordModelUtil.getDataRecordList(failedRecords),
         RecordModelUtil.getDataRecordList(recordsToReprocess), RecordModelUtil.getDataRecordList(passedRecordsToReprocess), this.removeFailures);

      Map<String, String> options = (this.isElnExecution) ? this.notebookExperiment.getEntryOptions(this.experimentEntry, this.user)
         : this.activeTask.getTask().getTaskOptions();
      // The all-failed completion check runs only when a tag key was found and its option value is
      // not blank.
      String taskOptionValues = (StringUtils.isNotBlank(this.tagOptionKey)) ? options.get(this.tagOptionKey) : null;
      if (StringUtils.isNotBlank(taskOptionValues)) {
         // The option value must fully match the complete-workflow pattern.
         Matcher m = FailSamplesButtonTag.HANDLE_REPROCESSING_ALL_SAMPLES_FAILED_COMPLETE_WORKFLOW.getRegex().matcher(options.get(this.tagOptionKey));
         if (m.matches()) {
            boolean allNotFailed = false;

            // In notebook runs, getAttachedRecords returns every record of the active step
            // whatever the type, so both calls return the same records there.
            List<RecordModel> allRecords = this.getAttachedRecords("Sample");
            allRecords.addAll(this.getAttachedRecords("Plate"));

            // A record counts as not failed only if its status is non-null and lacks "Failed". A
            // null status is ignored, so an empty list, or one where every status is null, counts
            // as all failed.
            for (RecordModel record : allRecords) {
               String status = (String) record.getField("ExemplarSampleStatus");
               if (status != null && !status.contains("Failed")) {
                  allNotFailed = true;
                  break;
               }
            }
            // Task runs complete and exit the workflow. Notebook runs only show the message and
            // return an empty PluginResult.
            if (!allNotFailed) {
               if (!this.isElnExecution) {
                  TaskUtilManager.completeWorkflow(this.activeWorkflow);
               }
               this.clientCallback.displayMessage(
                  "All samples have been marked for failure or reprocessing. The samples have been returned to the restore point and the workflow is now complete.");
               // On the forced path, the workflow, each of its active tasks and its status are
               // committed before exit.
               if (this.isForceReprocess && !this.isElnExecution) {
                  this.activeWorkflow.commitChanges(this.user);

                  for (ActiveTask aTask : this.activeWorkflow.getActiveTaskList()) {
                     aTask.commitChanges(this.user);
                  }
                  this.activeWorkflow.updateStatus(this.user);
               }
               if (!this.isElnExecution) {
                  return new PluginResult(true, new ExitWorkflowDirective(this.activeWorkflow));
               } else {
                  return new PluginResult();
               }
            }
         }
      }

      // Removal happens only on the forced path with removeFailures set. Calls through
      // handleReprocessingWithFieldTag leave isForceReprocess false unless setIsForcedReprocess is
      // called.
      if (this.isForcedReprocess() && this.removeFailures) {
         if (!this.isElnExecution) {
            ActiveTask currentTask = this.activeTask;
            // Walks from the current task through getNext until it returns null, removing the
            // failed samples from each task and committing it.
            while (currentTask != null) {
               TaskUtilManager.removeRecordsFromTask(currentTask, RecordModelUtil.getDataRecordList(failedRecords));
               currentTask.commitChanges(this.user);
               currentTask = this.activeWorkflow.getNext(currentTask);
            }
            return new PluginResult(true, new ActiveTaskDirective(this.activeTask));
         } else {
            // Only a table entry has rows to drop. Other entry types still return the notebook
            // result without removing anything.
            if (this.experimentEntry.getEnbEntryType().equals(EnbEntry.EnbEntryType.Table)) {
               this.activeStep.removeRecords(failedRecords);
            }
            return new EnbPluginResult(true, true);
         }
      } else {
         return new PluginResult(true);
      }
   }

   /**
    * Maps the requested Sample IDs to attached samples by prefix. Both lists are sorted, and each
    * requested ID takes the first sample whose Sample ID starts with it. For example, "S-1"
    * against attached "S-1" and "S-10" takes "S-1"; if only "S-10" were attached, it would take
    * that. An unmatched ID is dropped, so the result can be shorter than the input. The request
    * list is sorted in place.
    */
   private List<RecordModel> getSamples(List<String> reprocessSampleIds) throws Throwable {
      List<RecordModel> samples = null;

      if (!this.isElnExecution) {
         TaskUtilManager taskUtilManager =
            (this.managerContext != null) ? this.managerContext.getManager(TaskUtilManager.class) :
               this.exemplarContext.getInstance(TaskUtilManager.class);
         samples = this.instMan.addExistingRecords(taskUtilManager.getSamplesFromTask(this.activeTask));
      } else {
         samples = this.getAttachedRecords("Sample");
      }

      // No attached samples at all is an error, even when no IDs were requested.
      if (samples.isEmpty())
         throw new WorkflowException("No samples were attached to this task");
      // Uses the same alpha-integer ordering as the no-tag path, so returned samples follow sorted
      // request order and the prefix match prefers the shortest ID.
      Collections.sort(samples, new RecordModelFieldComparator(SAMPLEID_FIELDNAME, AlphaIntegerStringComparator.ALPHA_INTEGER));
      Collections.sort(reprocessSampleIds);
      List<RecordModel> samplesToReprocess = new ArrayList<>();
      for (String reprocessSampleId : reprocessSampleIds) {
         for (RecordModel sampleMapPair : samples) {
            // Each attached sample must have a non-null SampleId, or toString fails.
            if (sampleMapPair.getField("SampleId").toString().startsWith(reprocessSampleId)) {
               samplesToReprocess.add(sampleMapPair);
               break;
            }
         }
      }

      return samplesToReprocess;
   }

   /**
    * Returns the single element of a collection. An empty collection either shows an error and
    * throws CancelException, or returns null. A collection with two or more elements either shows
    * an error and throws, or returns the first element in iteration order.
    */
   public <T> T getOne(Collection<T> collection, boolean throwError) throws ServerException, CancelException, RemoteException {
      Iterator<T> itr = collection.iterator();
      if (!itr.hasNext()) {
         if (throwError) {
            this.clientCallback.displayError(collection.toString() + " contains less than 1 object when 1 is required");
            throw new CancelException();
         } else {
            return null;
         }
      } else if (collection.size() > 1) {
         if (throwError) {
            this.clientCallback.displayError(collection.toString() + " contains more than 1 object when 1 is required");
            throw new CancelException();
         } else {
            return itr.next();
         }
      } else {
         return itr.next();
      }
   }

   /**
    * Returns the cursor record's value, or null when the field is absent or null.
    */
   Object get(String field) {
      Object value;
      if (this.recordToGetFrom.getFields().containsKey(field)) {
         if ((value = this.recordToGetFrom.getFields().get(field)) != null) {
            return value;
         }
      }
      return null;
   }

   boolean hasField(String fieldName) {
      return this.recordToGetFrom.getFields().containsKey(fieldName);
   }

   /**
    * Same lookup as get(field), but when required is true a missing or null value shows an error
    * naming the record ID and cancels.
    */
   Object get(String field, boolean required) throws ServerException, CancelException, RemoteException {
      Object value;
      if (this.recordToGetFrom.getFields().containsKey(field)) {
         if ((value = this.recordToGetFrom.getFields().get(field)) != null) {
            return value;
         }
      }
      if (required) {
         this.clientCallback.displayError("Could not get field " + field + " from recordId "
            + this.recordToGetFrom.getDataRecord().getRecordId());
         throw new CancelException();
      }
      return null;
   }

   /**
    * Treats an empty string like a missing value. When not required, it returns "" for absent,
    * null or empty fields. The value must be a String, or the cast fails.
    */
   String getString(String field, boolean required) throws ServerException, CancelException, RemoteException {
      String value;
      if (this.recordToGetFrom.getFields().containsKey(field)) {
         if ((value = (String) this.recordToGetFrom.getFields().get(field)) != null) {
            if (!value.isEmpty()) {
               return value;
            }
         }
      }
      if (required) {
         this.clientCallback.displayError("Could not get field " + field + " from recordId "
            + this.recordToGetFrom.getDataRecord().getRecordId());
         throw new CancelException();
      }
      if (!required) {
         return "";
      }
      return null;
   }

   /**
    * Unlike the required variant, an empty string is returned as it is; absent or null fields also
    * give "".
    */
   String getString(String field) throws ServerException {
      String value;

      if (this.recordToGetFrom.getFields().containsKey(field)) {
         if ((value = (String) this.recordToGetFrom.getFields().get(field)) != null) {
            return value;
         }
      }
      return "";
   }

   /**
    * Strips four system keys from each map, plus any key not defined in defs, then converts the
    * values to display strings. The input maps are changed in place, and new maps are returned for
    * the table dialog.
    */
   public List<Map<String, Object>> removeSystemFieldsFromMap(List<Map<String, Object>> map, DataFieldDefinitions defs) throws RemoteException,
      ServerException {
      Set<String> fieldNames = new HashSet<>();
      for (DataFieldDefinition df : defs.getDataFieldDefinitionList()) {
         fieldNames.add(df.dataFieldName);
      }

      for (Map<String, Object> set : map) {
         // Iterates over a copy of the map, so keys can be removed from the original during the
         // loop.
         Map<String, Object> dup = new HashMap<>(set);
         set.remove("DateCreated");
         set.remove("CreatedBy");
         set.remove("RecordId");
         set.remove("DataRecordName");

         for (String key : dup.keySet()) {
            if (!fieldNames.contains(key)) {
               set.remove(key);
            }
         }
      }
      // After the pruning above, every remaining key has a definition, which the formatter's
      // lookup needs.
      return this.formatValuesForDisplayWithTableViewer(map, defs);
   }

   /**
    * Checks the type list for FailedSampleDetails before any records of that type are read or
    * created.
    */
   private boolean requiredDataTypeExists() throws RemoteException, ServerException {
      List<String> dataTypeNameList = this.dataMgmtServer.getDataTypeManager(this.user).getDataTypeNameList();
      return dataTypeNameList.contains(FAILED_SAMPLE_DATATYPE_NAME);
   }

   /**
    * Builds new maps in which values are turned into strings according to each field's numeric
    * type code. Every key must have a definition in fieldDefinitions, or the switch fails on a
    * null lookup.
    */
   private List<Map<String, Object>> formatValuesForDisplayWithTableViewer(List<Map<String, Object>> valuesMapList,
      DataFieldDefinitions fieldDefinitions) {
      Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<>();
      for (DataFieldDefinition fieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
         fieldNameToDefinitionMap.put(fieldDef.dataFieldName, fieldDef);
      }

      List<Map<String, Object>> mapToReturnList = new ArrayList<>();
      for (Map<String, Object> valuesMap : valuesMapList) {
         Map<String, Object> mapToReturn = new HashMap<>();
         mapToReturnList.add(mapToReturn);
         for (String fieldName : valuesMap.keySet()) {
            // Codes 3 and 7 expect Long, 1 Double, 4 Integer and 5 Short; each turns a null value
            // into a null entry. Any other code copies the value as it is.
            switch (fieldNameToDefinitionMap.get(fieldName).dataFieldType) {
               case 3:
               case 7:
                  mapToReturn.put(fieldName, (valuesMap.get(fieldName) != null) ? Long.toString((Long) valuesMap.get(fieldName)) : null);
                  break;
               case 0:
                  // Code 0 gives "true" only for Boolean.TRUE, so a null value becomes "false".
                  mapToReturn.put(fieldName, Boolean.toString(Boolean.TRUE.equals(valuesMap.get(fieldName))));
                  break;
               case 1:
                  mapToReturn.put(fieldName, (valuesMap.get(fieldName) != null) ? Double.toString((Double) valuesMap.get(fieldName)) : null);
                  break;
               case 4:
                  mapToReturn.put(fieldName, (valuesMap.get(fieldName) != null) ? Integer.toString((Integer) valuesMap.get(fieldName)) : null);
                  break;
               case 5:
                  mapToReturn.put(fieldName, (valuesMap.get(fieldName) != null) ? Short.toString((Short) valuesMap.get(fieldName)) : null);
                  break;
               default:
                  mapToReturn.put(fieldName, valuesMap.get(fieldName));
                  break;
            }
         }
      }
      return mapToReturnList;
   }

   /**
    * Wraps each map in its own single-element list, keeping the order.
    */
   private List<List<Map<String, Object>>> convertListOfMapsToListOfLists(List<Map<String, Object>> listOfMaps) {
      List<List<Map<String, Object>>> listOfListOfMaps = new ArrayList<>();
      for (Map<String, Object> map : listOfMaps) {
         listOfListOfMaps.add(Arrays.asList(map));
      }
      return listOfListOfMaps;
   }

   // SETTERS
   public void setReprocessField(String reprocessField) {
      this.reprocessField = reprocessField;
   }

   public void setRemoveFailures(boolean removeFailures) {
      this.removeFailures = removeFailures;
   }

   public void setReprocessFieldType(String reprocessFieldType) {
      this.reprocessFieldType = reprocessFieldType;
   }

   public void setFieldRequired(boolean required) {
      this.required = required;
   }

   public void setTagOptionKey(String tagOptionKey) {
      this.tagOptionKey = tagOptionKey;
   }

   public void setIsForcedReprocess(boolean forcedReprocess) {
      this.isForceReprocess = forcedReprocess;
   }

   public void setDataTypeName(String typeName) {
      this.dataTypeName = typeName;
   }

   // GETTERS
   public String getReprocessField() {
      return this.reprocessField;
   }

   public boolean getRemoveFailures() {
      return this.removeFailures;
   }

   public String getReprocessFieldType() {
      return this.reprocessFieldType;
   }

   public boolean getFieldRequired() {
      return this.required;
   }

   public String getTagOptionKey() {
      return this.tagOptionKey;
   }

   public boolean isForcedReprocess() {
      return this.isForceReprocess;
   }

   /**
    * In task runs, returns the active task's records of the given type. In notebook runs, the type
    * is ignored and every active-step record comes back as a new mutable list.
    */
   private List<RecordModel> getAttachedRecords(String dataType) throws Throwable {
      if (this.isElnExecution) {
         return new ArrayList(this.activeStep.getRecords());
      } else {
         return this.instMan.addExistingRecords(this.activeTask.getAttachedDataRecords(dataType, this.user));
      }
   }

}
