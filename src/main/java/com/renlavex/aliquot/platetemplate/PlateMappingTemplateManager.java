/*
 * Runs the plate mapping template step for either an active workflow task or an experiment
 * notebook entry. It finds the source samples, lets the user choose a template and the samples to
 * plate, matches on-hand source containers to the template's source plates, and creates protocol
 * or sample detail records. At the end it commits all of it. Most methods branch first on
 * activeTask, then on experimentEntry, and throw, return null or return empty when neither is set.
 * Task or entry options are loaded once into a cached map, edited in memory and written back only
 * by commitEntryOrTaskOption. Blank-plate templates built during prompting are collected and
 * deleted inside commitChanges, before the record changes are stored.
 */
package com.renlavex.aliquot.platetemplate;

import com.google.common.collect.Multimap;
import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.accessionservice.aliquoting.ControlType;
import com.renlavex.accessionservice.aliquoting.ControlTypeManager;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskStepImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.FormBuilder.FieldDefinitionValues;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.aliquoting.ApplyPlateMappingTemplateTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.lang3.StringUtils;

public class PlateMappingTemplateManager extends ManagerBase {

    /**
     * Record model manager taken from the context; its storeChanges call in commitChanges persists
     * every model edit made through this class in one step.
     */
    private RecordModelManager recMan;
    /**
     * Instance manager from recMan, used to wrap existing data records as typed models and to
     * create new records; both managers are set only in the constructor.
     */
    private RecordModelInstanceManager instMan;

    /** Removes temporary templates, stores all record changes and then attaches the
     * protocols to the active task or adds them to the execution entry.
     * 
     * With an active task, the modified and created protocol record ids and the
     * control types are stored in the task options and the apply plate mapping
     * template task option is marked as COMPLETED.
     * 
     * @param protocolsToAttach - the protocol records to attach to the task or entry.
     * 
     * @param modifiedProtocolIdsString - the protocol record ids (recordIds) that belong
     *  to protocol records that have been modified.
     * 
     * @param createdProtocolIdsString - the protocol record ids (recordIds) that belong
     *  to protocol records that have been created.
     * 
     * @param controlTypes - the control types, stored joined by "|".
     * @throws ServerException 
     * @throws RemoteException 
     * @throws InvocationTargetException 
     * @throws IllegalArgumentException 
     * @throws IllegalAccessException 
     * @throws AlreadyExists 
     * @throws NotFound 
     * @throws IoError 
     */
    public void commitChanges(List<RecordModel> protocolsToAttach,
            String modifiedProtocolIdsString, String createdProtocolIdsString,
            List<String> controlTypes) 
                    throws RemoteException, IoError, NotFound, ServerException, 
                    AlreadyExists, IllegalAccessException, IllegalArgumentException, 
                    InvocationTargetException {
        
        // Templates are deleted before storeChanges, so their deletion is saved by that same
        // single store call rather than needing a second one.
        cleanupTemporaryTemplates();
        
        //store all the changes to the database
        recMan.storeChanges();
        
        //if a task exists then store the modified and created protocol record ids
        //  to the apply plate mapping template task options.
        if(this.activeTask != null) {
            //store protocol information into the task options
            PlateMappingTemplateManager.this.setEntryOrTaskOption(
                    "APPLY PLATE MAPPING MODIFIED RECORD IDS", 
                    modifiedProtocolIdsString);
            // Created ids go under their own option key next to the modified ids; both strings are
            // stored exactly as the caller built them. This relies on the options map already
            // being loaded by an earlier getEntryOrTaskOption call, because setEntryOrTaskOption
            // writes straight into the cached map.
            PlateMappingTemplateManager.this.setEntryOrTaskOption(
                    "APPLY PLATE MAPPING CREATED RECORD IDS", 
                    createdProtocolIdsString);
            
            //mark the apply plate mapping template task option as completed
            Map<String, String> options = getEntryOrTaskOption();
            // The key is read back from the options instead of using the tag constant directly, so
            // the value is rewritten under whatever key string already holds the apply-template
            // tag.
            String taskKey =  TagUtilities.getTaskOptionKey(
                    ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, 
                    options);
            // Current value of that same tag option, which is then marked as completed.
            String taskValue = TagUtilities.getTaskOptionValue(
                    ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY,
                    options);
            // Prefixing only when the word is absent keeps repeated commits from stacking markers.
            // For example, a value "Run" becomes "COMPLETED Run", and a second commit finds
            // COMPLETED and leaves the value alone.
            if(!taskValue.contains("COMPLETED")) {
               taskValue = "COMPLETED " + taskValue;
            }
            // Written back under the key found above, replacing the old value in the cached map.
            setEntryOrTaskOption(taskKey, taskValue);
            
            //deal with control types if relavent
            String controlType = StringUtils.join(controlTypes, "|");
            // The list is joined with "|", so ["Blank", "Positive"] is stored as "Blank|Positive"
            // and an empty list gives an empty string.
            setEntryOrTaskOption("CONTROL TYPES", controlType);
            
            //attach records
            TaskUtilManager.attachRecordsToTask(activeTask, 
                    RecordModelUtil.getDataRecordList(protocolsToAttach));
            // The protocols are attached in two ways: to the task's attached records above, and
            // through the record utility manager under this manager's data type name here.
            DataRecordUtilManager drum = getManager(DataRecordUtilManager.class);
            // Uses the same data record list as the task attachment, so both links refer to the
            // same protocols.
            drum.attachProtocolsToTasks(dataTypeName, 
                    RecordModelUtil.getDataRecordList(protocolsToAttach));
            
            //commit tasks changes
            PlateMappingTemplateManager.this.activeTask.commitChanges(user);
            
        } else if(this.experimentEntry != null) {
            // In entry context the protocols become rows of the execution entry. The cast requires
            // that entry to be a table entry. No options are edited in this branch, but
            // commitEntryOrTaskOption below still saves any options cached earlier.
            notebookExperiment.addRecordsToTableEntry(
                    (ExperimentTableEntry)this.getExecutionEntry(), 
                    RecordModelUtil.getDataRecordList(protocolsToAttach), 
                    user);
        }
        
        //commit the entry or task options
        commitEntryOrTaskOption();
    }
    
    /**
     * The context must be set first because the record model manager is looked up from it, and the
     * instance manager in turn comes from that record model manager.
     */
    public PlateMappingTemplateManager(ManagerContext context) {
        this.setManagerContext(context);
        this.recMan = context.getManager(RecordModelManager.class);
        this.instMan = recMan.getInstanceManager();
    }
    
    /** True if the template only aliquots: samples have no source position, or the plating method is blank or Aliquot to Plate(s).
    *
    * @param map
    * @return
    */
    public static final boolean isAliquoting(PlateMappingTemplateExpModel map) {
        // Any one of the three conditions is enough. A null or false SamplesHaveSourcePosition
        // gives true whatever the plating method is. When it is true, a blank method or "Aliquot
        // to Plate(s)" still gives true, and any other method gives false.
        return (!Boolean.TRUE.equals(map.getSamplesHaveSourcePosition()) || 
                StringUtils.isBlank(map.getPlatingMethod()) ||
                map.getPlatingMethod().equals("Aliquot to Plate(s)"));
    }
    
    /** Gets the next task, from the current task, that has task option matching either the SET UP ALIQUOT or the POOL MAKER. Throws error if neither found
    *
    * @return
     * @throws WorkflowException 
     * @throws ServerException 
     * @throws RemoteException 
    */
    private ActiveTask getExecutionTask() throws RemoteException, ServerException, WorkflowException {
        // Aliquot setup tasks match by key alone; pool maker tasks must also carry a value that
        // fits the create-pool pattern.
        TaskKey ALIQUOT_KEY =   SetUpAliquotsTag.SET_UP_ALIQUOTS;
        TaskKey POOL_KEY =      PoolMakerTag.POOL_MAKER;
        TagValue POOL_VALUE =   PoolMakerTag.CREATE_POOL_TYPE;
        
        // The search starts at the task after the active one, so the active task itself is never
        // returned.
        ActiveTask ret = activeWorkflow.getNext(activeTask);
        while(ret != null) {
            Map<String, String> taskOptions = ret.getTask().getTaskOptions();
            
            // The first later task with the aliquot key wins, even if a matching pool task comes
            // after it.
            if(TagUtilities.isTaskKeyInTask(ALIQUOT_KEY, taskOptions)) {
                return ret;
            }
            else if(TagUtilities.isTaskKeyInTask(POOL_KEY, taskOptions)) {
                String tagValue = TagUtilities.getTaskOptionValue(POOL_KEY, taskOptions);
                // matches() requires the whole option value to fit the pattern, not just a part of
                // it. A pool maker task with any other value is skipped and the walk goes on.
                if(POOL_VALUE.getRegex().matcher(tagValue).matches()) {
                    return ret;
                }
            }
            
            // Advances until getNext returns null; reaching the end of the workflow without a
            // match falls through to the exception.
            ret = activeWorkflow.getNext(ret);
        }
        
        // The message names both accepted task options, so the user can see which tags the
        // workflow is missing.
        throw new WorkflowException(
                "Cannot find a subsequent task with task option matching either SET UP ALIQUOT or POOL MAKER::Create * POOL");
    }

    /**
     * Cached result of getExecutionEntry; once set to a non-null entry it is reused for the life
     * of this manager.
     */
    private ExperimentEntry executionEntry = null;
    
    /**
     * For a plugin entry or a Sample-type entry, the target is the first next linked entry whose
     * data type starts with "ELNSampleDetail_". Otherwise, or when no such linked entry exists, it
     * is the active entry itself.
     */
    private ExperimentEntry getExecutionEntry() throws RemoteException, ServerException {
        if(executionEntry != null) {
            return executionEntry;
        }
        // Only plugin entries and entries of data type "Sample" look at linked entries; any other
        // entry type is its own execution entry.
        if(experimentEntry != null && (
                experimentEntry instanceof ExperimentPluginEntry ||
                "Sample".equals(experimentEntry.getDataTypeName())
                )) {
            ElnEntryManager manager = getManager(ElnEntryManager.class);
            List<ExperimentEntry> relatedEntries = manager.getNextLinkedEntries(experimentEntry);
            for(ExperimentEntry relatedEntry:relatedEntries) {
                // The data type is checked for null before the prefix test; linked entries are
                // scanned in the order the entry manager returns them.
                if(relatedEntry.getDataTypeName() != null && relatedEntry.getDataTypeName().startsWith("ELNSampleDetail_")) {
                    executionEntry = relatedEntry;
                    return relatedEntry;
                }
            }
        }
        
        // The fallback is cached as well, so the linked-entry search runs only once per manager
        // when an entry exists. A null experimentEntry caches null, so the next call checks again.
        executionEntry = experimentEntry;
        return experimentEntry;
    }

    /** Apply Plate Mapping Template's active task OR active exp entry context MUST have available protocol fields within it!
     * This get all available field names in active task/exp entry
    *
    * @return
     * @throws ServerException 
     * @throws RemoteException 
     * @throws WorkflowException 
    */
    public List<String> getProtocolFieldNames() throws RemoteException, ServerException, WorkflowException {
        // The step is built from whichever context is active, and its displayed fields supply the
        // protocol field names.
        Step activeStep;
        
        if(activeTask != null) {
            // Task context wraps the active task directly.
            activeStep= new TaskStepImpl(activeTask, getExemplarContext());
        }
        else {
            // Entry context uses the execution entry, which may be a linked sample detail entry
            // rather than the active one.
            activeStep= new EntryStepImpl(notebookExperiment, getExecutionEntry(), getExemplarContext());
        }

        try {
            // Only the first data type name of the step is used. With no data types, next()
            // throws, and the catch below turns that into an empty result.
            String dataType = activeStep.getDataTypeNames().iterator().next();
            return activeStep.getDisplayedFields(dataType).stream().map(field -> 
            field.getDataFieldName()).collect(Collectors.toList());
        }
        catch(Throwable throwable) {
            // Any failure, including errors, is logged and not rethrown, so callers must cope with
            // an empty list.
            logError(throwable);
        }
        // An empty list means either no displayed fields or a failure while reading them.
        return new ArrayList<>(); //return empty list if none is present.
    }

    /********entryOrTaskOption************************************************/
 
    Map<String, String> entryOrTaskOption = null;
    
    /**
     * Row key holding the template's own source plate id, shown read-only in the source-mapping
     * prompt.
     */
    public static final String PROMPT_CURRENT_PLATE_ID = "PlateMappingTemplateManager_CurrentPlateId"; // readonly
    /**
     * Row key holding the on-hand source the user picks for a template source plate; a blank value
     * is allowed.
     */
    public static final String PROMPT_SPECIFIED_PLATE_ID = "PlateMappingTemplateManager_UserSpecifiedPlateId"; //selection
    /**
     * Row key holding all candidate containers joined by commas, in a hidden column.
     */
    public static final String PROMPT_POSSIBLE_STORAGE_UNITS = "PlateMappingTemplateManager_PossibleStorageUnitIds";
    /**
     * Form key for the blank-plate row count, read back as an Integer.
     */
    public static final String PROMPT_DEST_ROW = "PlateMappingTemplateManager_DestRowSize";
    /**
     * Form key for the blank-plate column count, read back as an Integer.
     */
    public static final String PROMPT_DEST_COL = "PlateMappingTemplateManager_DestColSize";
    
    /**
     * Form key for the multi-select control types of the blank plate.
     */
    public static final String PROMPT_DEST_CONTROL = "PlateMappingTemplateManager_DestControls";

    /** Gets the options of the active task, or else of the active experiment entry. Loaded once and cached.
    *
    * @return
     * @throws ServerException 
     * @throws RemoteException 
    */
    public Map<String, String> getEntryOrTaskOption() throws RemoteException, ServerException {
        // Loaded lazily and then cached; later calls return the same map even if the server-side
        // options change in between.
        if(entryOrTaskOption == null) {
            if (activeTask != null) {
                // Task context reads the task's own options.
                entryOrTaskOption = activeTask.getTask().getTaskOptions();
            } else if (experimentEntry != null) {
                // Entry context asks the notebook experiment for the options of the active entry,
                // not the execution entry. With neither context the cache stays null.
                entryOrTaskOption = notebookExperiment.getEntryOptions(experimentEntry, user);
            }
        }
        
        return entryOrTaskOption;
    }
    
    public void setEntryOrTaskOption(String optionKey, String optionValue) throws RemoteException {
        // Changes only the cached map and nothing reaches the server until
        // commitEntryOrTaskOption. The map must already be loaded by getEntryOrTaskOption,
        // otherwise this throws NullPointerException.
        entryOrTaskOption.put(optionKey, optionValue);
    }
    
    public void commitEntryOrTaskOption() throws RemoteException, ServerException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // No loaded map means nothing was edited, so no server call is made.
        if(entryOrTaskOption == null) {
            return;
        }
        
        if (activeTask != null) {
            // The whole cached map replaces the task options, and the commit on the next line
            // saves it.
            activeTask.getTask().setTaskOptions(entryOrTaskOption);
            // Commits only the task's options here; other task changes are committed separately in
            // commitChanges.
            activeTask.getTask().commitChanges(user);
        }
        else if(experimentEntry != null) {
            // Sets the options on the active entry, then re-sets the entry list and stores the
            // whole notebook experiment so the change is saved.
            notebookExperiment.setEntryOptions(experimentEntry, entryOrTaskOption, user);
          
            //TODO: try to do with simple API?
            notebookExperiment.setExperimentEntryList(notebookExperiment.getExperimentEntryList(user), user);
            // Storing needs the client callback as well as the user.
            dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperiment(
                    notebookExperiment, clientCallback.getClientCallbackRMI(), user);
        }
    }
    
    /* Apply Plate Mapping Task's active task OR active exp entry context MUST have available records!
     * With a task, returns the attached samples; with an entry, the samples of the first
     * non-plugin sample step this step depends on, or else of the previous step.
     */
    public List<SampleModel> getSourceSamples() throws Throwable {
        // Task context returns every "Sample" record attached to the active task, wrapped as
        // sample models.
        if(activeTask != null) {
            return instMan.addExistingRecordsOfType(
                    activeTask.getAttachedDataRecords("Sample", user), 
                    SampleModel.class);
        } else if(experimentEntry != null) {
            // Step and protocol are read from the exemplar context, so both must have been put
            // there before this call.
            Step activeStep = (Step)managerContext.getExemplarContext().get(Step.ACTIVE_STEP);
            Collection<Step> prevSteps = 
                    ((Protocol)managerContext.getExemplarContext().get(Protocol.ACTIVE_PROTOCOL)).getStepDependencies(activeStep);
            // The first dependency step that holds Sample records and is not backed by a plugin
            // entry supplies the samples; plugin-backed steps are skipped even if they hold
            // samples.
            for(Step step: prevSteps) {
                if(step.getDataTypeNames().contains("Sample") &&
                        !(step.getSource() instanceof ExperimentPluginEntry)) {
                    // The cast assumes getRecords returns a list of sample models for that step.
                    return (List<SampleModel>)step.getRecords(SampleModel.class);
                }
            }
            
            // Without a matching dependency, the protocol's previous step is used, whatever
            // records it holds.
            Step prevStep = ((Protocol)managerContext.getExemplarContext().get(Protocol.ACTIVE_PROTOCOL)).getPreviousStep(activeStep);
            return (List<SampleModel>)prevStep.getRecords(SampleModel.class);
        }
        
        // Reached only when neither a task nor an experiment entry is set.
        throw new UnsupportedAudioFileException("Apply Plate Mapping Template must have either active task context or experiment entry context.");
    }
    
    /* Tasks get new protocol records; experiment entries get a new sample detail child per sample with a sample id. */
    public List<RecordModel> createProtocolsOrSampleDetails(
            List<SampleModel> sourceSamples) 
                    throws RemoteException, FilterException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue, UnsupportedAudioFileException {
        // Task context creates protocol records for the samples through the record utility
        // manager. The records come back as data records and are wrapped as models below.
        if(activeTask != null) {
            DataRecordUtilManager drum = (DataRecordUtilManager) managerContext.getManager(DataRecordUtilManager.class);
            
            //libaray manager used to create new protocols
            DataRecord experiment = drum.getExperiment();
            // Passes the experiment, the sample records, a false flag, the experiment's data type
            // and this context's protocol data type.
            List<DataRecord> newlyCreatedProtocols = drum.createProtocols(
                    experiment, 
                    RecordModelUtil.getDataRecordList(sourceSamples),
                    false,
                    experiment.getDataTypeName(), 
                    managerContext.getDataTypeName()
                    );
            
            // Wrapping registers the new protocols with the instance manager so later field edits
            // are saved by storeChanges.
            List<RecordModel> newlyCreatedProtocolModels = instMan.addExistingRecords(newlyCreatedProtocols);
            return newlyCreatedProtocolModels;
        } else if(experimentEntry != null) {
            // Entry context makes the sample detail children of the execution entry's data type.
            ExperimentEntry executionEntry = getExecutionEntry();
            String dataTypeName = executionEntry.getDataTypeName();
            
            //filter all samples without ids as it cannot be used
            sourceSamples = sourceSamples.stream().filter(sample -> !StringUtils.isBlank(sample.getSampleId())).collect(Collectors.toList());
            
            List<RecordModel> newlyCreatedProtocols = new ArrayList<>();
            for(SampleModel sourceSample: sourceSamples) {
                // Each remaining sample gets one new child, copying SampleId and OtherSampleId.
                // For example, three samples with one blank id give two details, because the blank
                // one was filtered out above.
                RecordModel sampleDetail = sourceSample.add(Child.create(dataTypeName));
                sampleDetail.setField("SampleId", sourceSample.getSampleId());
                sampleDetail.setField("OtherSampleId", sourceSample.getOtherSampleId());
                newlyCreatedProtocols.add(sampleDetail);
            }
            
            // The returned records are new and unsaved; they are persisted later by storeChanges
            // in commitChanges.
            return newlyCreatedProtocols;
        }
        
        throw new UnsupportedAudioFileException("When creating protocols, the action must have active task context or experiment entry context.");
    }
    
    /**
     * Fetched lazily from the singleton manager on first use and reused afterward.
     */
    private ControlTypeManager controlTypeManager;

    public RecordModel createControlProtocolOrSampleDetails(RecordModel templateMappingProtocol, String barcode, PlateMappingTemplateApplicator applicator) throws UnsupportedAudioFileException, IOException, ServerException, NotFound, IoError, WorkflowException, URISyntaxException {
        
        // Looked up only once; later calls reuse the instance.
        if(controlTypeManager == null) {
            controlTypeManager = (ControlTypeManager)getExemplarContext().getSingletonManager().getInstance(ControlTypeManager.class);
        }
        
        // The template row's ExemplarSampleType names the control type used to build the control's
        // field values.
        String controlTypeString = (String) templateMappingProtocol.getField("ExemplarSampleType");
        List<ControlType> controlType = Collections.singletonList(ControlType.getControlType(controlTypeString));
        // Asks for field maps for a one-element list and keeps the first map, passing this
        // manager's data type name and an empty string.
        Map<String, Object> fields = (Map<String, Object>) controlTypeManager.createControlFieldMapList(
                controlType, 
                this.dataTypeName,
                "",
                null, 
                null).get(0);
        
        // Task context: the new control protocol is linked to the experiment by id, type and
        // record id, and to the active workflow.
        if(activeTask != null) {        
            DataRecordUtilManager drum = (DataRecordUtilManager) managerContext.getManager(DataRecordUtilManager.class);
            // The experiment data record is wrapped as a model so its ExperimentId field and
            // record id can be read.
            RecordModel experiment = instMan.addExistingRecord(drum.getExperiment());
            String dataTypeName = managerContext.getDataTypeName();
    
            // Created as a new record of the context's protocol data type, then given the
            // control's field values.
            RecordModel newProtocol = instMan.addNewRecord(dataTypeName);
            newProtocol.setFields(fields);
            newProtocol.setField("ExperimentId", experiment.getField("ExperimentId"));
            newProtocol.setField("ExperimentType", experiment.getDataTypeName());
            newProtocol.setField("ExperimentRecordId", experiment.getRecordId());
            newProtocol.setField("ActiveWorkflowId", managerContext.getActiveWorkflow().getActiveWorkflowId());
            
            // The applicator must know its New Control field. It is set to true, and the control
            // type field is filled only when the applicator also knows that field; without the New
            // Control field no control can be created.
            if(applicator.newControlField != null) {
                newProtocol.setField(applicator.newControlField, true);
                if(applicator.controlTypeField != null) {
                    newProtocol.setField(applicator.controlTypeField, controlType);
                }
            }else {
                throw new WorkflowException(
                        "The New Control field does not exist on the protocol(" +
                                dataTypeName +
                                "). Cannot create new Controls.");
            }
            
            // The new control is registered in three ways: added to all sample protocols, given
            // the template row's fields, and recorded as created so it is counted with the created
            // protocols.
            applicator.allSampleProtocols.add(newProtocol);
            applicator.mapTemplateFieldsToProtocolFields(templateMappingProtocol, newProtocol);
            applicator.createdProtocolModels .add(newProtocol);
            return newProtocol;
        } else if(experimentEntry != null) {
            // Entry context builds the same control record in the execution entry's data type, but
            // without the experiment and workflow link fields.
            ExperimentEntry executionEntry = getExecutionEntry();
            String dataTypeName = executionEntry.getDataTypeName();
            
            RecordModel newProtocol = instMan.addNewRecord(dataTypeName);
            newProtocol.setFields(fields);
            
            // Same New Control rule as in the task branch.
            if(applicator.newControlField != null) {
                newProtocol.setField(applicator.newControlField, true);
                if(applicator.controlTypeField != null) {
                    newProtocol.setField(applicator.controlTypeField, controlType);
                }
            } else {
                throw new WorkflowException(
                        "The New Control field does not exist on the protocol(" +
                                dataTypeName +
                                "). Cannot create new Controls.");
            }
            
            // Same applicator registration as in the task branch.
            applicator.allSampleProtocols.add(newProtocol);
            applicator.mapTemplateFieldsToProtocolFields(templateMappingProtocol, newProtocol);
            applicator.createdProtocolModels.add(newProtocol);
            return newProtocol;
        }
        
        // Reached only when neither context is set; the control type manager has already been
        // looked up by then.
        throw new UnsupportedAudioFileException("When creating protocols, the action must have active task context or experiment entry context.");
    }
    
    /** 
    *
    * @param subSet
    * @param samples
    * @param selectedTemplate
    * @return
    *
    * @throws CancelException if user hits cancel
     * @throws RemoteException 
     * @throws ServerException 
    */
    public List<SampleModel> selectSamplesToPlate(boolean subSet, List<SampleModel> samples, PlateMappingTemplateExpModel selectedTemplate) throws ServerException, RemoteException, CancelException {
        // A null or empty sample list returns an empty list before any template lookup or prompt.
        if(samples == null || samples.isEmpty()) {
            return new ArrayList<>();
        }
            
        //From the selected mapping template get the max allowed samples
        Integer maxSamples = selectedTemplate.getNumberOfSamples();
        // The limit comes from NumberOfSamples. When that is null, the template's well mapping
        // children are loaded and counted, so a template with 96 mappings allows 96 samples.
        if(maxSamples == null) {
            recMan.getRelationshipManager().loadChildren(selectedTemplate, PlateWellMappingModel.class);
            maxSamples = selectedTemplate.get(Children.ofType(PlateWellMappingModel.class)).size();
        }
            
        //show error if max samples invalid
        if(maxSamples == null || maxSamples == 0) {
            // A zero limit shows an error and returns an empty list instead of throwing.
            clientCallback.displayError("The template '" + selectedTemplate.getMappingName() + "' has no defined Max Number of Samples or assigned Plate Well Mappings");
            return new ArrayList<>();
        }

        // The Sample type definition supplies the table layout for the selection dialog.
        DataTypeDefinition sampleTypeDef = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Sample");
        
        //Prompt table user to select samples that will be aliquoted 
        List<Map<String, Object>> selected = null; //records with only selected field
        ArrayList<Map<String, Object>> fieldMapsToDisp = new ArrayList<Map<String, Object>>();
        
        // Each field map is copied into a new HashMap, giving the dialog its own modifiable maps.
        for (Map<String, Object> map : RecordModelUtils.getFieldsList(samples)) {
            fieldMapsToDisp.add(new HashMap<String, Object>(map));
        }
        
        boolean passed = false;
        // Without the subset option no dialog is shown. Samples are sorted by the template's sort
        // field and the first min(limit, count) are taken; for example, 100 samples with a limit
        // of 96 keep the first 96.
        if(!subSet) {
            List<SampleModel> sorted = sortBySortField(samples,selectedTemplate);
            
            // Taking the smaller of the two keeps subList inside the list's bounds.
            int num = maxSamples < samples.size() ? maxSamples : samples.size();
            
            return sorted.subList(0, num); // autoselect
        }
        
        // Re-prompts until the selection has between one and the limit rows.
        while (!passed) {
            selected = clientCallback.showDataRecordSelectionDialog(
                    fieldMapsToDisp, 
                    sampleTypeDef.getTemporaryDataType(user), 
                    "Select samples to plate (Max samples allowed: " + maxSamples + ")",
                    user);
            
            //User cancelled so nothing to process.
            if(selected == null) {
                // A null result means the dialog was cancelled; the message reports a rollback and
                // CancelException ends the step.
                clientCallback.displayPopupInfo("User cancelled apply plate template task. Changes have been rolled back.");
                throw new CancelException();
            }
            else if (selected.isEmpty()) {
                clientCallback.displayPopupInfo("Invalid selection: please select at least one record to continue.");
                passed = false;
            }
            else if(selected.size() > maxSamples) {
                // Too many rows, e.g. 100 picked against 96 allowed, shows this message and opens
                // the dialog again.
                clientCallback.displayPopupInfo("Invalid selection: you have selected " + selected.size() + " but template only allows " + maxSamples + ".");
                passed = false;
            }
            else {
                passed = true;
            }
        }
        
        //assume sample id is unique
        List<Object> selectedSampleIDs = ListUtils.getValueList(selected, "SampleId");
        // Selected rows are mapped back to models by SampleId. All samples sharing a selected id
        // are kept, in their original list order.
        List<SampleModel> selectedSamples = samples.stream().filter(
                sample -> selectedSampleIDs.contains(sample.getSampleId())).collect(Collectors.toList());
        return selectedSamples;
    }
    
    /**
     * Template field naming the sample field used for ordering.
     */
    private static final String SORT_ON_FIELD = "SortOnField";
    /**
     * Template field that reverses that order; a null value counts as false.
     */
    private static final String REVERSE_SORTING_ORDER = "ReverseSortingOrder";
    
    /** Only sort the samples if template sort field is not null/empty
    *
    * @param samples
    * @param thePlateTemplate
    * @return sorted by the field
    * 
    */
    public static List<SampleModel> sortBySortField(List<SampleModel> samples , RecordModel thePlateTemplate) {
        // Samples are grouped by their value in the template's sort field, and the groups are
        // concatenated in sorted key order.
        List<SampleModel> inOrder = new ArrayList<SampleModel>();
        // A blank or null sort field skips sorting entirely.
        String sortField = (String) thePlateTemplate.getField(SORT_ON_FIELD);
        
        //ignore sort if field is not set
        if (!StringUtils.isBlank(sortField)) {
            // A null reverse flag is treated as false below.
            Boolean reverseSortOrder = (Boolean) thePlateTemplate.getField(REVERSE_SORTING_ORDER);
            if (reverseSortOrder == null) {
                reverseSortOrder = false;
            }
            
            //Map sort field values to records having the value (1-M map)
            Multimap<Object , SampleModel> fieldAndRecords = RecordModelUtils.multimapRecordsByFieldValue(samples , sortField);
            
            //Retrieve all of the field values and sort them (alphanumerically smartly)
            ArrayList<Object> keySet = new ArrayList<>(fieldAndRecords.keySet());
            
            // An empty key set skips sorting, giving an empty result.
            if (!keySet.isEmpty()) {
                // Only the first key's type picks the comparator. String keys use the
                // alpha-integer comparator, so "S2" comes before "S10"; other keys use their
                // natural ordering.
                if (keySet.iterator().next() instanceof String) {
                    Collections.sort(keySet, AlphaIntegerStringComparator.ALPHA_INTEGER);
                }
                else {
                    Collections.sort(keySet, null);
                }
            }
            
            //If reverse field is true, then reverse the field value sort order
            if (reverseSortOrder) {
                // Reverses whole groups, not the order of samples within a group.
                Collections.reverse(keySet);
            }
            
            //For each sort value, add all records with that value to the in order list
            for (Object key : keySet) {
                // Samples with the same value stay together in the order the multimap holds them.
                Collection<SampleModel> records = fieldAndRecords.get(key);
                inOrder.addAll(records);
            }
            return inOrder;
        }
        
        // With no sort field the caller's own list is returned, not a copy.
        return samples;
    }
    
    /** 
    *
    * @param samples
    * @return sample -> container id map (parent plate id, else storage location barcode)
    *
    */
    public Map<SampleModel, String> getSampleToContainerIdMap(List<SampleModel> samples) {
        // Maps each sample to one container id; samples with neither a barcode nor a parent plate
        // are left out of the map.
        Map<SampleModel, String> ret = new HashMap<>();
        for (SampleModel sample : samples) {
            // The storage location barcode is stored first, so it is kept only when there is no
            // parent plate.
            if(!StringUtils.isBlank(sample.getStorageLocationBarcode())) {
                ret.put(sample, sample.getStorageLocationBarcode());
            }
            
            // A parent plate overwrites the barcode. For example, a sample with barcode "B1" on
            // plate "P1" maps to "P1". Only the first parent plate found is used.
            Relationships<PlateModel> parentPlates = sample.get(Parents.ofType(PlateModel.class));
            if(parentPlates != null && !parentPlates.isEmpty()) {
                PlateModel parentPlate = parentPlates.iterator().next();
                ret.put(sample, parentPlate.getPlateId());
            }
        }

        return ret;
    }

    /** promptForSourceStorageToSourcePlateIdMap
     * 
     * @param subSet
     * @param remainingSamples
     * @param usedPlateIds
     * @param selectedTemplate
     * @return Map: source storage unit id to source plate id
     * @throws ServerException 
     * @throws RemoteException 
    * @throws CancelException 
    */
    public Map<String, String> promptForSourceStorageToSourcePlateIdMap(
                boolean subSet,
                List<SampleModel> remainingSamples, 
                Collection<String> usedPlateIds,
                PlateMappingTemplateExpModel selectedTemplate
            ) 
                throws RemoteException, ServerException, CancelException {
        // Form layout for the mapping table: a read-only template source, a selectable on-hand
        // source and a hidden candidate list.
        DataFieldDefinitions formLayout = this.storageUnitToSrcPlatePromptLayout();
        // Reads the template's well mapping children as they are already loaded on the model.
        Relationships<PlateWellMappingModel> wellElements = selectedTemplate.get(Children.ofType(PlateWellMappingModel.class));
        // Each mapping's SrcPlateIdAliq1 value names a template source plate; nulls and empty
        // values are dropped below.
        List<String> sourcePlateIdCollection = RecordModelUtil.getValueList(
                wellElements, 
                "SrcPlateIdAliq1"
                );
            
        //only want to automatically pick the source plate ids with values.
        Set<String> sourcePlateIdList = new HashSet<String>(
                sourcePlateIdCollection.stream().filter(p -> p != null && !p.isEmpty()).collect(Collectors.toList())
                );
        // Sorted with the alpha-integer comparator so the prompt rows appear in a natural order,
        // e.g. "S2" before "S10".
        List<String> sortedSourcePlateIdList = new ArrayList<>(sourcePlateIdList);
        Collections.sort(sortedSourcePlateIdList, AlphaIntegerStringComparator.ALPHA_INTEGER);
        
        //samplesAccountedFor <- selectedSamples
        Map<SampleModel, String> sampleToContainers = getSampleToContainerIdMap(remainingSamples);
        
        // Candidates are the container ids of the remaining samples.
        Collection<String> possibleContainers = sampleToContainers.values();
        
        if(usedPlateIds!= null) {
            // Containers already used earlier are removed from the candidates.
            possibleContainers.removeAll(usedPlateIds);
        }

        // Duplicates are removed and the rest sorted. For example, three samples in "P10", "P2"
        // and "P2" give ["P2", "P10"].
        possibleContainers = possibleContainers.stream()
                .distinct()
                .sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
                .collect(Collectors.toList());
        
        boolean passed = false;
        List<Map<String, Object>> userResponseMapList = null;
        Map<String, String> selectedStorageUnitToSrcPlateId = new HashMap<>();

        // With no candidate containers, an empty map is returned without prompting.
        if(IterableUtil.isBlank(possibleContainers)) {
            return selectedStorageUnitToSrcPlateId;
        }
        
        //rows of the prompt table
        List<Map<String, Object>> plateIdInfoList= new ArrayList<>();

        //add each plate id and the possible plate Ids to the display map;
        for (String plateId: sortedSourcePlateIdList) {
            // Builds one row per template source plate; every row carries the same comma-joined
            // candidate list.
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put(PROMPT_CURRENT_PLATE_ID, plateId);
            fieldMap.put(PROMPT_POSSIBLE_STORAGE_UNITS, StringUtils.join(possibleContainers, ","));
            plateIdInfoList.add(fieldMap);
        }
        
        // Without the subset option, one template plate and one container are paired directly,
        // with no prompt.
        if(!subSet && sourcePlateIdList.size() == 1 && possibleContainers.size() == 1) {
            Map<String, String> result = new HashMap<>();
            result.put(
                    possibleContainers.iterator().next(), 
                    sourcePlateIdList.iterator().next()
                    );
            return result;
        }
        
        //when the source plate does not matter, map storage units to template source plates without prompting
        Boolean autoApply = (Boolean)selectedTemplate.getField("AutoApplyTemplate");
        // Applies only when SourcePlateDoesNotMatter is true: containers are paired with template
        // plates in queue order without a prompt.
        if(!(selectedTemplate.getSourcePlateDoesNotMatter() == null || !selectedTemplate.getSourcePlateDoesNotMatter())) {
            
            //automatically fill source plate to storage unit in a queue.
            if(sourcePlateIdList.size() < possibleContainers.size() && (autoApply == null || autoApply == false)) { //auto apply
                // Warns about leftover containers unless AutoApplyTemplate is true.
                displayWarning(
                        "There are " + sourcePlateIdList.size() + " source template plates and " + 
                        possibleContainers.size() + " actual source plates. The extra plates arbitarily " + 
                        "chosen will not participate in this plating.");
            }
            
            // The template queue is built from the HashSet, so its order is the set's iteration
            // order; the container queue keeps the sorted order.
            LinkedList<String> templatePlateQueue = new LinkedList<>(sourcePlateIdList);
            LinkedList<String> containerQueue = new LinkedList<>(possibleContainers);
            
            // Pairing stops when either queue runs out. For example, two template plates and three
            // containers give two pairs, and the third container is unused.
            while(!templatePlateQueue.isEmpty() && !containerQueue.isEmpty()) {
                //grab top container
                String containerSelected = containerQueue.poll();
                String templatePlateSelected = templatePlateQueue.poll();
                selectedStorageUnitToSrcPlateId.put(
                        containerSelected,
                        templatePlateSelected);
            }
            
            return selectedStorageUnitToSrcPlateId;
        }
        
        //DEFAULT
        
        String additionalError = "";
        
        // Re-shows the table until the answers pass both checks below; the error text of a failed
        // pass is added to the next prompt.
        while(!passed) { // Get users input on the source to use for each template source
            userResponseMapList = clientCallback.showTableEntryDialog(
                        "Configure Source Plate Mapping", 
                        "For each source in the template, select the name of the available source to use with it." + additionalError,  
                        formLayout, 
                        plateIdInfoList);
            
            // A null or empty answer cancels the whole step.
            if(userResponseMapList == null || userResponseMapList.isEmpty()) {
                throw new CancelException();
            }
            
            //If the user entered info is OK then continue on to aliquot the samples!
            passed = true;
            additionalError = "";
            // Each pass rebuilds the result from scratch, so a rejected answer leaves nothing
            // behind.
            selectedStorageUnitToSrcPlateId.clear();
            
            Set<String> userSpecifiedIds = new HashSet<>();
            int numBlanks = 0;
            for(Map<String, Object> userResponseMap : userResponseMapList) {

                // Without the subset option, blank picks are counted and skipped; with it, every
                // row goes into the result.
                if(!subSet && StringUtils.isBlank((String)userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID))) {
                    numBlanks++;
                    continue;
                }
                
                String userSpecifiedPlateId = (String)userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID);
                
                //They can't enter the same storage unit twice unfortunately.
                if(userSpecifiedIds.contains(userSpecifiedPlateId)) {
                    passed = false;
                    additionalError = "<br><span style='color:blue;'>For each available source, "
                            + "you must only associate it with a single template source.</span>";
                    break;
                }
                
                //put key: storaage location -> value:  source template plate id
                selectedStorageUnitToSrcPlateId.put(
                        userSpecifiedPlateId,
                        (String)userResponseMap.get(PROMPT_CURRENT_PLATE_ID));
                
                // Remembers the pick so a later duplicate can be detected.
                userSpecifiedIds.add((String)userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID));
            }
            
            //allow it to have blank sources if less available sources than template sources
            int expectedBlanks = sourcePlateIdList.size() - possibleContainers.size();
            if(expectedBlanks < 0) {
                expectedBlanks = 0;
            }
            // A wrong blank count fails the pass and adds a hint that shows how many sources to
            // pick.
            if(numBlanks != expectedBlanks) {
                passed = false;
                additionalError = "<br><span style='color:blue;'>You must pick " + 
                        possibleContainers.size() + " out of " + sourcePlateIdList.size()
                + " template sources.</span>";
            }
            
        }
        // Keys are the on-hand container ids and values are the template source plate ids.
        return selectedStorageUnitToSrcPlateId;
    }
    
    /**
     * Temporary templates made by promptForManualPlateOptions, kept until
     * cleanupTemporaryTemplates runs.
     */
    List<PlateMappingTemplateExpModel> tempTemplatesToRemove = new ArrayList<>();
    
    /**
     * Marks each collected template for deletion; the deletion is saved by the next storeChanges.
     */
    public void cleanupTemporaryTemplates() {
        for(PlateMappingTemplateExpModel template:tempTemplatesToRemove) {
            // The list itself is left as it is after the deletions.
            template.delete();
        }
    }
    
    /**
     * Asks for the row and column counts and control types of a blank destination plate, then
     * builds an unsaved template from the answers.
     */
    public PlateMappingTemplateExpModel promptForManualPlateOptions() throws ServerException, CancelException, URISyntaxException, IOException {
        FormBuilder formBuilder = new FormBuilder(managerContext);
        Map<String, FieldDefinitionValues> fieldInfoMap = new HashMap<>();

        final String fieldName1 = PROMPT_DEST_ROW;
        // Required integer row count; the default of 8 is only prefilled and can be changed.
        FieldDefinitionValues targetRowCountField = formBuilder.new FieldDefinitionValues("Number of Rows in Destination Plate");
        targetRowCountField.setEditable(true);
        targetRowCountField.setRequired(true);
        targetRowCountField.setFieldType("Integer");
        targetRowCountField.setDefaultValue(8); //popularly 8
        targetRowCountField.setFormOrder(1);
        fieldInfoMap.put(fieldName1, targetRowCountField);
                                     
        final String fieldName2 = PROMPT_DEST_COL;
        // Required integer column count with a prefilled default of 12.
        FieldDefinitionValues targetColCountField = formBuilder.new FieldDefinitionValues("Number of Columns in Destination Plate");
        targetColCountField.setEditable(true);
        targetColCountField.setRequired(true);
        targetColCountField.setFieldType("Integer");
        targetColCountField.setDefaultValue(12); //Popularly 12
        targetColCountField.setFormOrder(2);
        fieldInfoMap.put(fieldName2, targetColCountField);

        final String fieldName3 = PROMPT_DEST_CONTROL;
        // Control types come from the "Control Types" pick list and span four form columns.
        FieldDefinitionValues controlTypeField = formBuilder.new FieldDefinitionValues("Control Types");
        controlTypeField.setEditable(true);
        controlTypeField.setFieldType("Selection");
        controlTypeField.setDefaultValue("");
        controlTypeField.setPickListName("Control Types");
        controlTypeField.setFormOrder(3);
        controlTypeField.setFormCol(0);
        controlTypeField.setFormColSpan(4);
        
        fieldInfoMap.put(fieldName3, controlTypeField);
        formBuilder.addFieldDefinitions(fieldInfoMap,"Blank Plate Specifications");
        
        DataFieldDefinitions defs = formBuilder.getDataFieldDefinitions();
        // The built definition is edited directly: multi-select, no direct typing and not
        // required, overriding the builder settings.
        SelectionFieldDefinition controlDef = (SelectionFieldDefinition) defs.get(PROMPT_DEST_CONTROL);
        controlDef.multiSelect = true;
        controlDef.directEdit = false;
        controlDef.required = false;
        
        Map<String, Object> params = clientCallback.showFieldEntryDialog(
                "Specify Destination Plate Parameters",
                "We need to know more about the plate for the samples you are plating "
                + "manually.Please configure the plate parameters here. The manual "
                + "plating step will occur after all auto-plating steps are completed.", 
                defs);
        
        // A null result means the dialog was cancelled; the user is told and CancelException ends
        // the step.
        if(params == null) {
            managerContext.getClientCallback().displayPopupInfo("User has cancelled the plating task.");
            throw new CancelException();
        }
        
        // Both counts are required fields, so both are expected to be present as Integers.
        Integer numRows = (Integer)params.get(PROMPT_DEST_ROW);
        Integer numCols = (Integer)params.get(PROMPT_DEST_COL);
        // The selection value is stored as its string form on the template.
        String controlTypes = params.get(PROMPT_DEST_CONTROL).toString();
        
        //temporary template, removed again by cleanupTemporaryTemplates
        PlateMappingTemplateExpModel template = instMan.addNewRecord(PlateMappingTemplateExpModel.class);
        
        AccessionServiceBasicManager accessionMan = getManager(AccessionServiceBasicManager.class);
        
        // NumberOfSamples is rows times columns, so 8 by 12 allows 96 samples.
        template.setNumberOfSamples(numRows * numCols);
        template.setUseCustomPlatePrefix(true);
        template.setControlType(controlTypes);
        template.setDstPlateSizeRow(numRows);
        template.setDstPlateSizeCol(numCols);
        // Marks the template as having no source positions, which makes isAliquoting return true
        // for it.
        template.setSamplesHaveSourcePosition(false);
        // The next accession barcode makes each temporary map name unique.
        String mapName = "TEMPORARY MAP FOR MANUAL BLANK ENTRY " + accessionMan.getNextBarcode();
        template.setMappingName(mapName);
        template.setDestinationPlatingOrder("Row");
        template.setWellCompaction("None");
        template.setReverseSortingOrder(false);

        // Recorded so commitChanges deletes it before storing.
        tempTemplatesToRemove.add(template);
        
        return template;
    }
    
    /**
     * Builds the three-column layout used by the source plate mapping table.
     */
    private DataFieldDefinitions storageUnitToSrcPlatePromptLayout() throws RemoteException, ServerException {
        FormBuilder formBuilder = new FormBuilder(managerContext);
        Map<String, FieldDefinitionValues> fieldInfoMap = new HashMap<>();
        
        final String fieldName1 = PROMPT_CURRENT_PLATE_ID;
        // Read-only column showing the template's source plate id.
        FieldDefinitionValues existingPlateIdField = formBuilder.new FieldDefinitionValues("Template Source");
        existingPlateIdField.setDescription("Plate Mapping Template Source Plate ID.");
        existingPlateIdField.setEditable(false);
        existingPlateIdField.setFieldType("String");
        existingPlateIdField.setFormOrder(1);
        fieldInfoMap.put(fieldName1, existingPlateIdField);

        final String fieldName2 = PROMPT_SPECIFIED_PLATE_ID;
        // Editable selection with direct entry turned off and not required, so a row may be left
        // blank.
        FieldDefinitionValues newPlateIdField = formBuilder.new FieldDefinitionValues("On-hand Source");
        newPlateIdField.setDescription("A new Plate ID used to take place of the previously defined Plate ID.");
        newPlateIdField.setEditable(true);
        newPlateIdField.setFieldType("Selection");
        newPlateIdField.directEntry = false;
        newPlateIdField.setFormOrder(2);
        newPlateIdField.required = false;
       fieldInfoMap.put(fieldName2, newPlateIdField);
        
        final String fieldName3 =PROMPT_POSSIBLE_STORAGE_UNITS;
        // Hidden read-only column that holds the comma-joined candidate containers.
        FieldDefinitionValues possiblePlateIdField = formBuilder.new FieldDefinitionValues("Used Plate IDs (Used by Plugins)");
        possiblePlateIdField.setEditable(false);
        possiblePlateIdField.visible = false;
        possiblePlateIdField.setFieldType("String");
        possiblePlateIdField.setFormOrder(3);
        fieldInfoMap.put(fieldName3, possiblePlateIdField);

        formBuilder.addFieldDefinitions(fieldInfoMap, "Plate ID Specification");
        return formBuilder.getDataFieldDefinitions();
    }

    /**
     * Turns each row's values into display strings chosen by each field's type code; every key in
     * a row must have a definition, since the lookup result is used directly.
     */
    private List<Map<String, Object>> formatValuesForDisplayWithTableViewer(List<Map<String, Object>> valuesMapList, DataFieldDefinitions fieldDefinitions) {
        //first build a map to easily lookup fields by field name
        Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<>();
        // Name-to-definition lookup so each value's type code can be found.
        for(DataFieldDefinition fieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
            fieldNameToDefinitionMap.put(fieldDef.dataFieldName, fieldDef);
        }
        List<Map<String, Object>>mapToReturnList = new ArrayList<>();
        for(Map<String, Object> valuesMap : valuesMapList) {
            Map<String, Object>mapToReturn = new HashMap<>();
            mapToReturnList.add(mapToReturn);
            for(String fieldName : valuesMap.keySet()) {
                //convert values to strings by the field type code
                switch(fieldNameToDefinitionMap.get(fieldName).dataFieldType) {
                case 0:
                    // Only Boolean.TRUE becomes "true"; null and anything else become "false".
                    mapToReturn.put(fieldName, Boolean.toString(Boolean.TRUE.equals(valuesMap.get(fieldName))));
                    break;
                case 1:
                    // This case casts to Double; a null value stays null rather than becoming a
                    // string.
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? Double.toString((Double)valuesMap.get(fieldName)) : null);
                    break;
                case 3:
                    // This case casts to Long, with null kept as null.
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? Long.toString((Long)valuesMap.get(fieldName)) : null);
                    break;
                case 4:
                    // This case casts to Integer, with null kept as null.
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? Integer.toString((Integer)valuesMap.get(fieldName)) : null);
                    break;
                case 5:
                    // This case casts to Short, with null kept as null.
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? Short.toString((Short)valuesMap.get(fieldName)) : null);
                    break;
                default:
                    // Any other type code passes the value through unchanged.
                    mapToReturn.put(fieldName, valuesMap.get(fieldName));
                }
            }
        }
        return mapToReturnList;
    }

    public List<PlateMappingTemplateExpModel> 
            fetchValidTemplates(
                List<SampleModel> sampleModels, 
                boolean userBroughtSamplesWithPositions) 
                    throws RemoteException, ServerException, NotFound, IoError {
        
        List<DataRecord> allTemplateRecs = null;
            
        //only bring back the relavant templates applicable to the samples
        if(userBroughtSamplesWithPositions) {
            // Samples with positions may use any template, so all templates are queried.
            allTemplateRecs = dataRecordManager.queryDataRecords(
                    "PlateMappingTemplateExp", 
                    null, user
                    );
        }
        else {
            // Otherwise only templates whose SamplesHaveSourcePosition column is 0 are queried.
            allTemplateRecs = dataRecordManager.queryDataRecords(
                    "PlateMappingTemplateExp", 
                    "PLATEMAPPINGTEMPLATEEXP.SAMPLESHAVESOURCEPOSITION = 0", //only ones without source positions
                    user
                    );
        }
        
        // An empty or null query result returns an empty list.
        if(allTemplateRecs != null && !allTemplateRecs.isEmpty()) {
            List<PlateMappingTemplateExpModel>allTemplates = instMan.addExistingRecordsOfType(
                    allTemplateRecs, 
                    PlateMappingTemplateExpModel.class);
            // The samples are wrapped again as sample models before filtering.
            List<SampleModel> samples = instMan.wrapList(sampleModels, SampleModel.class);
            return filterTemplatesBySamples(samples, allTemplates);
        }
            
        return new ArrayList<>();
    }
    
    public  List<PlateMappingTemplateExpModel> fetchValidTemplates(List<SampleModel> sampleModels, List<String> templateNames) throws RemoteException, NotFound, IoError, ServerException{
            
        // This overload queries templates by MappingName, using the given names as the matching
        // values.
        List<Object> templateNameObjs = new ArrayList<>(templateNames);
        List<DataRecord> allTemplateRecs = 
                dataRecordManager.queryDataRecords(
                        "PlateMappingTemplateExp", 
                        "MappingName", 
                        templateNameObjs, 
                        user);
        
        if(allTemplateRecs != null && !allTemplateRecs.isEmpty()) {
            List<PlateMappingTemplateExpModel>allTemplates = 
                    instMan.addExistingRecordsOfType(allTemplateRecs, PlateMappingTemplateExpModel.class);
            List<SampleModel> samples = instMan.wrapList(sampleModels, SampleModel.class);
            return filterTemplatesBySamples(samples, allTemplates);
        }
            
        return new ArrayList<>();
    }
    
    private List<PlateMappingTemplateExpModel> filterTemplatesBySamples(List<SampleModel> samples, List<PlateMappingTemplateExpModel> templates) {
        // A sample counts as positioned only when both its column and row positions are non-blank.
        final Predicate<SampleModel> sampleHasSourcePosition = sample -> !StringUtils.isBlank(sample.getColPosition()) && !StringUtils.isBlank(sample.getRowPosition());
        boolean allHaveSourcePosition = samples.stream().allMatch(sampleHasSourcePosition);
        // If every sample is positioned, all templates are returned; an empty sample list also
        // counts as all positioned. Otherwise templates that expect positions are removed, and
        // those with a null flag are kept.
        if(allHaveSourcePosition) {
            return templates;
        }
        
        //if they don't all have a source position, remove templates with samples expected to have source positions
        return templates.stream()
                .map(template -> Boolean.TRUE.equals(template.getSamplesHaveSourcePosition()) ? null: template)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public PlateMappingTemplateExpModel promptTemplateToSelect(String message, List<String> templateNames) throws ServerException, CancelException, RemoteException, NotFound, IoError {
            
        //have to convert the recordmodels to data records to maps.
        List<PlateMappingTemplateExpModel> templatesToDisplay = getTemplatesToDisplay(templateNames);
        // The field maps are copied so the selection dialog gets modifiable maps.
        List<Map<String, Object>> templateFields = 
                RecordModelUtils.getFieldsList(templatesToDisplay)
                .stream()
                .map(fieldMap -> new HashMap<>(fieldMap)) //due to unmodifiable map: need a new allocation of it
                .collect(Collectors.toList());
        
        // Only the whitelisted form fields are shown, all read-only.
        DataFieldDefinitions tableDefs = this.getTableDefinitions();
        
        //Prompt table user to select a single template
        List<Map<String, Object>> selected = null; //records with only selected field
        
        // Repeats until exactly one template is selected.
        while(selected == null) { //dont want to require user to click twice just because they missed preselecting one..
            List<Map<String, Object>> curSelected = clientCallback.showDataRecordSelectionDialog (
                    templateFields, 
                    tableDefs, 
                    message, 
                    user);
            
            // No selection, or a cancelled dialog, throws CancelException.
            if(curSelected == null || curSelected.isEmpty()) {
                throw new CancelException();
            }
            else if(curSelected.size() > 1) {
                // More than one selection shows an error and opens the dialog again.
                clientCallback.displayError("Only single selection is allowed");
            }
            else {
                selected = curSelected;
                break;
            }
        }
        
        //look up the selected template by its mapping name
        Map<Object, PlateMappingTemplateExpModel> recordIdMap = RecordModelUtils.mapRecordsByFieldValue(templatesToDisplay , "MappingName");
        
        // The selected row is matched back to its model by MappingName, so names are expected to
        // be unique among the displayed templates.
        Object recordIdSelected = selected.iterator().next().get("MappingName"); 

        return recordIdMap.get(recordIdSelected);
    }

    private DataFieldDefinitions getTableDefinitions() throws RemoteException, ServerException {
        // System fields are dropped before visibility is set.
        DataFieldDefinitions origDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("PlateMappingTemplateExp");
        DataFieldDefinitions defs = FieldDefinitions.getNonSystemFieldDefinitions(origDefs);
        
        List<String> formWhiteList = Arrays.asList(
                "Mapping Details", 
                "Destination Plate Layout Details"
        );
        
        //only fields of the whitelisted forms are visible; all are read only
        for(DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
            // Fields of "Mapping Details" and "Destination Plate Layout Details" are shown; all
            // others are hidden.
            if(formWhiteList.contains(def.formName)) {
                def.visible = true;
            }
            else{
                def.visible = false;
            }
            // Every field is read-only, whether visible or not.
            def.editable = false;
        }
        return defs;
    }

    private List<PlateMappingTemplateExpModel> getTemplatesToDisplay(List<String> templateNames) throws RemoteException, NotFound, IoError, ServerException {
        // Queries templates whose MappingName is one of the given names.
        List<DataRecord> recs = 
                dataRecordManager.queryDataRecords(
                        "PlateMappingTemplateExp", 
                        "MappingName", 
                        new ArrayList<>(templateNames), 
                        user
                        );
        // Wraps the records as template models for display and selection.
        List<PlateMappingTemplateExpModel> models = 
                this.instMan.addExistingRecordsOfType(recs, 
                        PlateMappingTemplateExpModel.class);
        return models;
    }

    public String getProtocolDataTypeName() throws RemoteException, ServerException, WorkflowException {
        
        // Task context uses the context's data type; entry context uses the execution entry's
        // type; with neither, null is returned.
        if(activeTask != null) {
            return managerContext.getDataTypeName();
        } else if(experimentEntry != null) {
            return getExecutionEntry().getDataTypeName();
        }
        
        return null;
    }
}
