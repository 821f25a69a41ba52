/*
 * Decides whether a task or notebook entry that carries the apply-plate-mapping-template option
 * should run, then assigns the source samples to plates using plate mapping templates chosen by
 * the user or named in the option value. shouldRun gates on the option and on completion;
 * setContexts fixes the entry and active step. run sets up managers, gathers source plate sizes
 * and barcodes, optionally undoes an earlier run through handleTaskReentry, then repeats
 * retrievePlateTemplate, a PlateMappingTemplateApplicator pass and storeChanges until no samples
 * remain or the user stops. Protocol records and their IDs are collected across passes and handed
 * to a single commitChanges at the end.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskStepImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.tags.aliquoting.ApplyPlateMappingTemplateTag;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ApplyPlateMappingTemplate extends DefaultGenericPlugin
{
  protected boolean debug = false;
  /**
   * Set to true in run as soon as any source sample has both a row and a column position, and
   * never reset within the run; it gates the source plate size warnings and is passed to template
   * fetching.
   */
  protected boolean userBroughtSamplesWithPositions = false;
  /**
   * Set to true in run for each sample processed while userBroughtSamplesWithPositions is still
   * false, so it ends up true if any sample before the first positioned one lacked positions.
   */
  protected boolean userBroughtTubes = false;
  
  /**
   * Assigned twice: setContexts stores a wrapped context, and setupManagers later overwrites it
   * with a direct cast of exemplarContext.
   */
  private ExemplarPluginContext context;
  private RecordModelManager recMan;
  private RecordModelExemplarAncestorManager recAncestorMan;
  private RecordModelInstanceManager instMan;
  private RecordModelTransactionManager transMan;
  private RecordModelRelationshipManager relationshipMan;
  /**
   * Filled by setupManagers; stays null until run calls it.
   */
  protected DataRecordUtilManager drum  = null;
  /**
   * Fetched in run from the same getManager call as plateMappingMan and used for template
   * selection, sample selection and the temporary template set.
   */
  private PlateMappingTemplateManager plateMan;
  /**
   * True when the option value matches the sample selection regex; passed to each sample selection
   * call so the user can plate a subset per pass.
   */
  private boolean subSet = false;
  private PlateMappingTemplateManager plateMappingMan;
  
  /**
   * Option key whose value is a comma-separated list of protocol record IDs changed by an earlier
   * run, read back by handleTaskReentry to reset them.
   */
  static final String APPLY_PLATE_MAPPING_MODIFIED_RECORD_IDS = "APPLY PLATE MAPPING MODIFIED RECORD IDS";
  /**
   * Option key whose value is a comma-separated list of protocol record IDs created by an earlier
   * run, read back by handleTaskReentry to delete them.
   */
  static final String APPLY_PLATE_MAPPING_CREATED_RECORD_IDS = "APPLY PLATE MAPPING CREATED RECORD IDS";

  /**
   * Label of an extra first row in the template selection table; choosing it sends the user to
   * manual plate options instead of a stored template.
   */
  public static final String ITEM_MANUAL_PLATING = "<-- Manually Assign Samples onto New Blank Plate -->";
  
  /**
   * Registers the plugin to fire on experiment entry initialization and on task entry, ordered
   * early, and only under the Aliquot license feature.
   */
  public ApplyPlateMappingTemplate()
  {
    setExperimentEntryInitialization(true);
    setTaskEntry(true);
    setOrder(PluginOrder.EARLY.getOrder());
    setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());
  }

  @Override
  public boolean onGrabberToolbar()
  {
    // Never offered on the grabber toolbar.
    return false;
  }
  
  @Override
  protected boolean shouldRun() throws Throwable
  {
    // Also assigned here because shouldRun executes before run, and run reads options through
    // plateMappingMan before setupManagers runs.
    plateMappingMan = getManager(PlateMappingTemplateManager.class);
    Map<String, String> options = plateMappingMan.getEntryOrTaskOption();
    boolean isCorrectTaskOrEntry = TagUtilities.isTaskKeyInTask(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);
    boolean isCompleted = false;
    if (activeTask != null)
    {
        //status 2 is the completed task status
        isCompleted = activeTask.getStatus() == 2;
    }
    else if (experimentEntry != null)
    {
        // For an entry, completion means the entry has been submitted.
        isCompleted = new EntryStepImpl(notebookExperiment, experimentEntry, exemplarContext).isSubmitted();
    }

    if (isCorrectTaskOrEntry && !isCompleted)
    {
    	String applyMappingTemplateKey = TagUtilities.getTaskOptionKey(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);
    	// Table entries run only when the option key contains "FOR SAMPLE DETAILS"; every other
    	// entry type, and any task, runs whenever the option is present and not completed.
    	if (experimentEntry != null && experimentEntry instanceof ExperimentTableEntry && !applyMappingTemplateKey.contains("FOR SAMPLE DETAILS"))
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    return false;
  }

  /**
   * Pulls the record model managers from the singleton manager; run must call this before it uses
   * relationshipMan, instMan, transMan or recMan.
   */
  private void setupManagers()
  {
    context = (ExemplarPluginContext) exemplarContext;
    recMan = (RecordModelManager)context.getSingletonManager().getInstance(RecordModelManager.class);
    recAncestorMan = (RecordModelExemplarAncestorManager) recMan.getModelManager(RecordModelExemplarAncestorManager.class);
    instMan = recMan.getInstanceManager();
    transMan = recMan.getTransactionManager();
    relationshipMan = recMan.getRelationshipManager();
    drum = managerContext.getManager(DataRecordUtilManager.class);
    plateMappingMan = getManager(PlateMappingTemplateManager.class);
  }
  
  @Override
  public void setContexts(ManagerContext managerContext, ServerPluginContext serverPluginContext, ExperimentEntry aliquotEntry) 
  {
    setServerPluginContext(serverPluginContext);
    // Binds the server context first so that experimentEntry, managerContext and activeTask
    // reflect it before the step below is chosen.
    this.context = (ExemplarPluginContext) exemplarContext.wrap(ExemplarPluginContext.class);

    //a given aliquot entry takes precedence over the plugin context's entry
    if (aliquotEntry != null)
    {
      this.experimentEntry = aliquotEntry;
        this.managerContext.setExperimentEntry(aliquotEntry);
    }
    else
    {
      this.experimentEntry = serverPluginContext.getExperimentEntry();
    }

    // An entry takes precedence over a task when choosing the active step; if neither exists no
    // step is set.
    if (experimentEntry != null)
    {
      exemplarContext.set(Step.ACTIVE_STEP,  new EntryStepImpl(notebookExperiment, experimentEntry, exemplarContext));
    }
    else if (activeTask != null)
    {
      exemplarContext.set(Step.ACTIVE_STEP,  new TaskStepImpl(activeTask, exemplarContext));
    }

  }


  @Override
  protected PluginResult run() throws Throwable 
  {
    Map<String, String> options = plateMappingMan.getEntryOrTaskOption();
    String value = TagUtilities.getTaskOptionValue(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);

    // Stops before any records are loaded or modified when the option has no value.
    if (StringUtils.isBlank(value))
    {
    	//TODO finish error message
      throw new WorkflowException("Please use one of the following task values with the APPLY PLATE MAPPING TEMPLATE task option:\n"
          + "PROMPT USER FOR TEMPLATE TO USE\n"
          + "USE TEMPLATE [TemplateName] ");
    }


    Matcher subsetMatcher = ApplyPlateMappingTemplateTag.SAMPLE_SELECTION_ENABLED.getRegex().matcher(value);

    subSet = subsetMatcher.matches(); 
    
    // Must come before the loads below, which use relationshipMan.
    setupManagers(); 

    // Only used by the applicator built for task re-entry; each pass overwrites it from the
    // selected template.
    boolean hasSourcePositions = true;
    boolean usingStorageUnits = false;

    //for plate mapping, there should only be one layer of sources, so get the immediate children of the provided samples and set the parents.
    List<SampleModel> samples = plateMappingMan.getSourceSamples();
    
    //send off a query to grab the parents.
    relationshipMan.loadParents(samples, "Plate");
    // Loads children of this plugin's data type so the applicator can find existing protocol
    // records under each sample.
    relationshipMan.loadChildren(samples, dataTypeName);
    

    //some stats to check incorrect user inputs
    Set<Integer> sourceRows = new HashSet<Integer>();
    Set<Integer> sourceCols = new HashSet<Integer>();
    Set<String> sources = new HashSet<String>();

    //check the input plate type vs what exists in the target template. If mismatch, give warning to user
    for (SampleModel sample: samples)
    {
      Collection<PlateModel> parentPlates = sample.get(Parents.ofType(PlateModel.class));
      
      String storageLocationBarcode = sample.getStorageLocationBarcode();
      // A sample with no parent plate counts its storage location barcode as a source and marks
      // the run as using storage units, which turns off the size mismatch warnings below.
      if (parentPlates.size() == 0)
      {
        sources.add(storageLocationBarcode);
        usingStorageUnits = true;
      }
      
      String rowPosition = sample.getRowPosition();
      String colPosition = sample.getColPosition();
      
      //TODO is this the best way to check?
      if (StringUtils.isNotBlank(rowPosition) && StringUtils.isNotBlank(colPosition))
      {
        userBroughtSamplesWithPositions = true;
      }
      
      if (parentPlates.size() > 0)
      {
        for (PlateModel parentPlate : parentPlates)
        {
          String plateId = parentPlate.getPlateId();
          sources.add(plateId);

          Integer sourceRow = parentPlate.getPlateRows();
          Integer sourceCol = parentPlate.getPlateColumns();
          Short plateWellCnt = parentPlate.getPlateWellCnt();

          // Explicit row and column counts win; otherwise the well-count code picks a size, e.g.
          // code 1 adds 16 rows and 24 columns, and any other code adds nothing.
          if (sourceRow != null && sourceCol != null)
          {
            sourceRows.add(sourceRow);
            sourceCols.add(sourceCol);
          }
          else if (plateWellCnt != null)
          {
            if (plateWellCnt == 0)
            {
              sourceRows.add(8);
              sourceCols.add(12);
            }
            else if (plateWellCnt == 1)
            {
              sourceRows.add(16);
              sourceCols.add(24);
            }
            else if (plateWellCnt == 2)
            {
              sourceRows.add(32);
              sourceCols.add(48);
            }
          }
        }
      }
      
      if (!userBroughtSamplesWithPositions)
      {
        userBroughtTubes = true;
      }

    }

    //remove nulls and ""s
    sources.remove(null);
    sources.remove("");
    // A copy, so the loop can shrink the remaining list while samples stays intact.
    List<SampleModel> remainingSamples = new ArrayList<>(samples);


    List<String> usedPlateIDs = new ArrayList<>();
    List<RecordModel> protocolsToAttach = new ArrayList<RecordModel>();
    List<String> createdProtocolsRecIDsAsString = new ArrayList<String>();
    List<String> modifiedProtocolsRecIDsAsString = new ArrayList<String>();
    plateMan = getManager(PlateMappingTemplateManager.class);
    //loop until all samples are selected
    boolean runMapping = true;

    List<String> controlTypes = new ArrayList<String>();

    String taskValue = TagUtilities.getTaskOptionValue(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);

    // A value marked COMPLETED means this plugin ran before; handleTaskReentry either resets that
    // state or, if the user declines, the plugin ends with success without mapping.
    if (taskValue != null && taskValue.contains("COMPLETED"))
    {
      PlateMappingTemplateApplicator templateApplicator = new PlateMappingTemplateApplicator(managerContext, 
          hasSourcePositions);

      boolean cont = handleTaskReentry(templateApplicator);
      if (!cont) 
      {
        return new PluginResult(true);
      }
    }

    // Each pass picks one template, plates some of the remaining samples and saves them.
    while (runMapping)
    {
      // Used at the end of the pass to tell whether this pass plated anything.
      int samplesBeforePass = remainingSamples.size();
      //plate models and input samples should have source plate barcodes set.
      //rerun if there are multiple plates to map, and more samples to select.
      
      //TODO allow this button to show if the record has been filled, or if there has not been any samples selected at all.
      //Add button to the row listener. OR add another pop up to the prompt box.
      PlateMappingTemplateExpModel selectedTemplate = retrievePlateTemplate(remainingSamples, sources);
      
      //now just load all the children so we can check on the template counts  
      relationshipMan.loadAllChildren(Arrays.asList(selectedTemplate));

      // A null flag on the template is treated as false.
      hasSourcePositions = Boolean.TRUE.equals(selectedTemplate.getSamplesHaveSourcePosition());

      PlateMappingTemplateApplicator templateApplicator = new PlateMappingTemplateApplicator(managerContext, 
          hasSourcePositions);
      
      //Check source plate counts
      if (userBroughtSamplesWithPositions && hasSourcePositions && !usingStorageUnits)
      {
        Integer templateRows = selectedTemplate.getSrcPlateSizeRow();
        Integer templateCols = selectedTemplate.getSrcPlateSizeCol();
        
        // Warns when the template size is not among the source sizes or when sources have mixed
        // sizes; e.g. source rows {8, 16} against a template of 8 rows warns because of the second
        // condition.
        if (!sourceRows.contains(templateRows) || sourceRows.size() > 1)
        {
          displayWarning("There is a mismatch between the source rows(" + sourceRows + ") and the expected source rows([" + templateRows + "]).");
        }
        
        if (!sourceCols.contains(templateCols) || sourceCols.size() > 1)
        {
          displayWarning("There is a mismatch between the source columns(" + sourceCols + ") and the expected source columns([" + templateCols + "]).");
        }
      }

      //a temporary template takes the selected samples and leaves none remaining.
      if (plateMan.tempTemplatesToRemove.contains(selectedTemplate))
      {
        List<SampleModel> selectedSamples = plateMan.selectSamplesToPlate(subSet, remainingSamples, selectedTemplate);

        templateApplicator.applyPlateMappingTemplateNoSourcePos(selectedSamples, selectedTemplate);
        remainingSamples.clear();

      }
      else if (!hasSourcePositions)
      {
          // Without source positions the user picks samples directly, and only those leave the
          // remaining list.
          List<SampleModel> selectedSamples = plateMan.selectSamplesToPlate(subSet, remainingSamples, selectedTemplate);
          templateApplicator.applyPlateMappingTemplateNoSourcePos(selectedSamples, selectedTemplate);
          remainingSamples.removeAll(selectedSamples);

      }
      else
      {
        // Maps each chosen sample storage unit to a source plate slot in the template;
        // usedPlateIDs carries units mapped in earlier passes.
        Map<String, String> sampleStorageUnitToSrcPlateInTemplate = plateMan.promptForSourceStorageToSourcePlateIdMap(subSet, remainingSamples, usedPlateIDs, selectedTemplate);

        // this will modify the aliquot samples stored in the list
        templateApplicator.applyPlateMappingTemplateHasSourcePos(remainingSamples, sampleStorageUnitToSrcPlateInTemplate, selectedTemplate);
                
        Set<String> selectedStorageUnits = sampleStorageUnitToSrcPlateInTemplate.keySet();
        // Recorded so later passes know which storage units were already mapped.
        usedPlateIDs.addAll(selectedStorageUnits);
        
        // Samples are removed by container, so every sample in a mapped storage unit leaves the
        // remaining list.
        removePlatedSamples(remainingSamples, selectedStorageUnits);
        
        plateMappingMan.setEntryOrTaskOption("ENABLE ALIQUOT MAKER SOURCE PLATE VIEW", null);
      }

      //now save the records to the server
      recMan.storeChanges();
      
      String controlType = selectedTemplate.getControlType();
      if (controlType != null)
      {
        // Comma-split without trimming and accumulated across passes, so repeated control types
        // appear more than once.
        String[] controls = controlType.split(",");
        controlTypes.addAll(Arrays.asList(controls));
      }

      
      // Protocol models and their record IDs are gathered across all passes for the single commit
      // after the loop.
      protocolsToAttach.addAll(templateApplicator.allSampleProtocols);
      List<Long> modifiedIDs = RecordModelUtils.getValueList(templateApplicator.modifiedProtocolsModels, "RecordId");
      List<Long> createdIDs = RecordModelUtils.getValueList(templateApplicator.createdProtocolModels, "RecordId");

      modifiedProtocolsRecIDsAsString.addAll(modifiedIDs.stream().map(id -> String.valueOf(id)).collect(Collectors.toList()));
      createdProtocolsRecIDsAsString.addAll(createdIDs.stream().map(id -> String.valueOf(id)).collect(Collectors.toList()));

      // Ends when no samples remain; with AutoApplyTemplate set and progress made, e.g. 10 samples
      // before and 6 after, it starts the next pass without asking; otherwise, including a pass
      // that plated nothing, the user decides.
      Boolean autoApply = (Boolean)selectedTemplate.getField("AutoApplyTemplate");
      if (remainingSamples.size() <= 0)
      {
        runMapping = false;
        break;
      }
      else if (autoApply != null && autoApply && remainingSamples.size() < samplesBeforePass)
      {
        runMapping = true;
        continue;
      }
      else
      {
        String message = "There are still " + remainingSamples.size() +" samples remaining. Apply plate template on remaining samples?";
        String title = "Continue Plating?";
        runMapping = clientCallback.showYesNoDialog(title, message);
      }
    }
    
    // An empty list joins to an empty string.
    String modifiedProtocolIdsString = StringUtils.join(modifiedProtocolsRecIDsAsString, ',');
    String createdProtocolIdsString = StringUtils.join(createdProtocolsRecIDsAsString, ',');
    
    // Called once after the loop with everything collected across passes.
    plateMappingMan.commitChanges(protocolsToAttach, modifiedProtocolIdsString, createdProtocolIdsString, controlTypes);

    return new PluginResult(true);
  }

  /**
   * Remove the samples from the list that are already plated
   * @param remainingSamples
   * @param selectedStorageUnits
   */
  private void removePlatedSamples(List<SampleModel> remainingSamples, Set<String> selectedStorageUnits)
  {
    List<SampleModel> toRemove = new ArrayList<>();
    // Container IDs come from the template manager, so a sample absent from that map is kept.
    Map<SampleModel, String> sampleToContainer = plateMan.getSampleToContainerIdMap(remainingSamples);
    for (SampleModel sample : remainingSamples)
    {
      String storageID = sampleToContainer.get(sample);
      if (storageID != null && selectedStorageUnits.contains(storageID))
      {
        toRemove.add(sample);
      }
    }
    // Removal is deferred to avoid modifying the list while iterating it.
    remainingSamples.removeAll(toRemove);
  }

  /**
   * TODO Optimize into PlateMappingManager
   * @param minSourcePlates
   * @param availableTemplateModels
   * @return the list of filtered plate mapping templates
   */
  @Deprecated
  private List<PlateMappingTemplateExpModel> filterValidTemplateByNumSourcePlates(int minSourcePlates, List<PlateMappingTemplateExpModel> availableTemplateModels)
  {
    // Keeps templates whose plate count is at least minSourcePlates, in their original order.
    return availableTemplateModels.stream()
        .map(template ->
        {
          if (template.getNumberOfPlates() >= minSourcePlates)
          {
            return template;
          }
          return null;
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Returns true to let mapping continue and false when the user declines to reapply; when the
   * task value lacks COMPLETED it does nothing and returns true.
   */
  private boolean handleTaskReentry(PlateMappingTemplateApplicator applicator) throws ServerException, RemoteException, IoError, NotFound, AlreadyExists, WorkflowException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    Map<String, String> options = plateMappingMan.getEntryOrTaskOption();
    String taskValue = TagUtilities.getTaskOptionValue(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);
    if (taskValue.contains("COMPLETED"))
    {
      boolean cont = clientCallback.showOkCancelDialog("Reapply Template?", "Would you like to reapply templates?");
      if (cont)
      {
        debugInfo("CLEARING EXISTING STATE");

        //now query on all the moddified recordIds in the datarecord manager
        String modifiedRecordIdsString= options.get(APPLY_PLATE_MAPPING_MODIFIED_RECORD_IDS);
        if (!StringUtils.isBlank(modifiedRecordIdsString))
        {
          // The stored IDs are split on commas and passed as strings to the RecordId query.
          String[] modifiedRecordIdsArray = modifiedRecordIdsString.split(",");
          List modifiedRecordIdsList = Arrays.asList(modifiedRecordIdsArray);
          List<DataRecord> moddedRecs = dataRecordManager.queryDataRecords(dataTypeName, "RecordId", modifiedRecordIdsList, user);

          //now turn the dataRecord objects into recordmodels to reset the field values
          List<RecordModel> models = instMan.addExistingRecords(moddedRecs);
          //use our applicator here so we don't have to reuse the resetModified logic             
          for (RecordModel mod : models)
          {
            // Each record changed by the earlier run is reset through the applicator's own reset
            // logic.
            applicator.resetProtocol(mod);                
          }
        }
        
        //now query all the records that were created and delete them
        //TODO what to do on resubmit after the data records have been commited to the server?
        String createdRecordIdsString= options.get(APPLY_PLATE_MAPPING_CREATED_RECORD_IDS);
        if (!StringUtils.isBlank(createdRecordIdsString))
        {
          String[] createdRecordIdsArray = createdRecordIdsString.split(",");
          List createdRecordIdsList = Arrays.asList(createdRecordIdsArray);
          List<DataRecord> createdRecs = dataRecordManager.queryDataRecords(dataTypeName, "RecordId", createdRecordIdsList, user);

         // Store the deleted onesId's for later 
          List<RecordModel> models = instMan.addExistingRecords(createdRecs);
          // IDs are read before deletion so they can still be detached from the task and logged.
          List<Long> deletedRecIds = dataRecordManager.getValueList(createdRecs, "RecordId", user).stream().map(val -> (Long)val).collect(Collectors.toList());
          for (RecordModel currModel : models)
          {
            // Deletion is staged on the models and saved by storeChanges below.
            currModel.delete();
          }

          if (activeTask != null)
          {
              //bulk removing rec id's
              activeTask.removeTaskAttachments(deletedRecIds);
          }

          debugInfo("Deleted records for plate mapping state reset: " + deletedRecIds);
        }

        // Removes the source plate view flag that the source-position path of run sets.
        options.remove("ENABLE ALIQUOT MAKER SOURCE PLATE VIEW");
          
        //remove the completed marker from the task value
        taskValue = taskValue.replaceAll("COMPLETED", "").trim();
        // For a task the key is looked up in the task's own options so the rewritten value lands
        // under the existing key.
        String taskKey = TagUtilities.getTaskOptionKey(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, activeTask != null ? activeTask.getTask().getTaskOptions() : options);
        options.put(taskKey, taskValue);
        recMan.storeChanges();
        ClientCallbackRMI clientCallbackRMI = clientCallback == null ? null : clientCallback.getClientCallbackRMI();
        
        // Only a task commits here; for an entry the reset is left to the record model store
        // above.
        if (activeTask != null)
        {
            dataRecordManager.storeAndCommit("Resetting State", clientCallbackRMI, user);
            plateMappingMan.commitEntryOrTaskOption();
        }
        
        return true;
      }
      else
      {
        return false;
      }
    }
    
    return true;
  }

  /**
   * Parses the option value and returns one template: from a selection table when prompting or
   * when several names are listed, or by direct lookup when one name is given.
   */
  protected PlateMappingTemplateExpModel retrievePlateTemplate(List<SampleModel> remainingSamples, Set<String> sources) throws WorkflowException, NotFound, IoError, IllegalCollectionException, ServerException, AlreadyExists, CancelException, URISyntaxException, IOException
  {    
    Map<String, String> options = plateMappingMan.getEntryOrTaskOption();
    String taskValue = TagUtilities.getTaskOptionValue(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);

    String templates = "";
    // A blank value or one not matching the template tag regex falls back to prompting the user.
    if (StringUtils.isBlank(taskValue))
    {
      taskValue = "PROMPT USER FOR TEMPLATE TO USE";
    }
    else
    {
      Matcher matcher = ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TAG_VALUE.getRegex().matcher(taskValue);
      if (matcher.matches())
      {
        // Group 1 holds the template name or the separated list of names.
        templates = matcher.group(1);
      }
      else
      {
        taskValue = "PROMPT USER FOR TEMPLATE TO USE";
      }
    }

    
    // Find all the templates to select from
    Matcher promptUser = ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_PROMPT_USER_VALUE.getRegex().matcher(taskValue);
    
    if (promptUser.matches())
    {

      // Valid templates are filtered against the remaining samples and whether they carry
      // positions.
      List<PlateMappingTemplateExpModel> validTemplates = plateMan.fetchValidTemplates(remainingSamples, userBroughtSamplesWithPositions);
      if (validTemplates == null || validTemplates.isEmpty())
      {
        throw new WorkflowException("No available templates to select. Please complete plate template setup before running this task.");
      }

      // Keyed by MappingName so the names returned by the table map back to models.
      Map<Object, PlateMappingTemplateExpModel> templateIdAndModel = RecordModelUtils.mapRecordsByFieldValue(validTemplates, "MappingName");
      if (validTemplates == null || validTemplates.isEmpty())
      {
        throw new WorkflowException("No available template to filter. Please complete plate template setup before running this task.");
      }

      //Show the selection table
      boolean passed = false;      
      Object selected = null;
      
      // Repeats until the user picks at least one row; the table method throws CancelException on
      // cancel.
      while (!passed)
      {
        List<String> picked = showTableToSelectTemplate(templateIdAndModel, true);
        if (picked == null)
        {
          throw new CancelException();
        }
        else if (picked.isEmpty())
        {
          clientCallback.displayPopupInfo("Invalid selection: please select exactly one template to apply.");
          passed = false;
        }
        else
        {
          selected = ListUtils.getOne(picked, true);
          passed = true;
        }
      }          
      
      // The manual row carries only a MappingName, so it has no model in the map and is handled
      // separately.
      if (selected.equals(ITEM_MANUAL_PLATING))
      {
        //just allow the user to manually pick a template from all data fields.
        return plateMan.promptForManualPlateOptions();
      }
      else
      {
        return templateIdAndModel.get(selected);       
      }
    }
    else //else it is one of the automatic selections for allowed templates
    {
      int sourcePlateCount = sources.size();
      // Splits on ';' or ':' with surrounding spaces, e.g. "A ; B" gives ["A", "B"] and takes the
      // list branch, while "A" gives one element and a direct lookup.
      String[] split = templates.split("\\s*[;:]\\s*");
      if (split.length > 1) //it matches the USE TEMPLATE: regex
      {
        //then we have a list of templates separated by ';' . user passed multiple
        //just display a prompt showing those templates to choose from in a table, and allow selection.
        //need a boolean to only allow a single model to be selected.
        List<String> templateNamesFromTaskValue = Arrays.asList(split).stream().map(s -> s.toString().trim()).collect(Collectors.toList());
        // Here templates are fetched by the names listed in the option value rather than by sample
        // positions.
        List<PlateMappingTemplateExpModel> validTemplates = plateMan.fetchValidTemplates(remainingSamples, templateNamesFromTaskValue);
        if (validTemplates == null || validTemplates.isEmpty())
        {
          throw new WorkflowException("No available template to filter. Please complete plate template setup before running this task.");
        }

        Map<Object, PlateMappingTemplateExpModel> templateIdAndModel = RecordModelUtils.mapRecordsByFieldValue(validTemplates, "MappingName");
        //Show the selection table
        boolean passed = false;      
        Object selected = null;
        
        while (!passed)
        {
          List<String> picked = showTableToSelectTemplate(templateIdAndModel, true);
          if (picked == null)
          {
            throw new CancelException();
          }
          else if (picked.isEmpty())
          {
            clientCallback.displayPopupInfo("Invalid selection: please select exactly one template to apply.");
            passed = false;
          }
          else
          {
            selected = ListUtils.getOne(picked, true);
            passed = true;
          }
        }          
        
        if (selected.equals(ITEM_MANUAL_PLATING))
        {
          //just allow the user to manually pick a template from all data fields.
          return plateMan.promptForManualPlateOptions();
        }
        else
        {
          PlateMappingTemplateExpModel selectedModel = templateIdAndModel.get(selected);
          return selectedModel;        
        }
      }
      else
      {
        //templates here is a just a single string template value.
        templates = templates.trim();
        // Looks up the single template by MappingName; a missing name stops the plugin with an
        // error naming it.
        DataRecord plateTemplate = ListUtils.getOne(dataRecordManager.queryDataRecords("PlateMappingTemplateExp", "MappingName", Arrays.asList(templates), user), false);
        if (plateTemplate == null)
        {
          throw new WorkflowException("Unable to find plate template: " + templates);
        }

        //this is the dataRecord field values of a plate mapping exp object.              
        debugInfo("Template Fields: " + plateTemplate.getFields(user));
        
        
        // Wraps the found record as a model so it joins the same record model session as the
        // samples.
        return (PlateMappingTemplateExpModel)instMan.addExistingRecordOfType(plateTemplate, PlateMappingTemplateExpModel.class);
      }
    }
  }

  /**
   * Shows a table of the given templates without system fields, optionally with a manual plating row on top. Returns the mapping names
   * the user selected.
   * @param templateIdAndModel
   * @param allowManualPlating
   * @return the selected mapping names
   * @throws RemoteException
   * @throws ServerException
   * @throws CancelException if the user canceled or selected nothing
   */
  private List<String> showTableToSelectTemplate(Map<Object, PlateMappingTemplateExpModel> templateIdAndModel, boolean allowManualPlating) throws RemoteException, ServerException, CancelException
  {

    // Only non-system fields of the template type are shown as table columns.
    DataFieldDefinitions origionalDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("PlateMappingTemplateExp");
    DataFieldDefinitions copyDefs = FieldDefinitions.getNonSystemFieldDefinitions(origionalDefs);
    Collection<PlateMappingTemplateExpModel> templates = templateIdAndModel.values();
    List<Map<String,Object>> templateFields = RecordModelUtils.getClonedFieldsList(templates);
    if (allowManualPlating)
    {
      HashMap<String, Object> newMap = new HashMap<>();
      newMap.put("MappingName", ITEM_MANUAL_PLATING);
      // Inserted at index 0 so the manual option is the first row.
      templateFields.add(0, newMap);
    }
    List<Map<String, Object>> selected = clientCallback.showDataRecordSelectionDialog(templateFields, copyDefs, "Please select a Plate Mapping Template to use", user);

    // A closed or empty dialog aborts the whole plugin by throwing CancelException.
    if (selected == null || selected.isEmpty())
    {
      throw new CancelException();
    }

    // collect the mapping names of the selected rows
    List<String> picked = selected.stream().flatMap(m -> m.entrySet().stream().filter(e -> e.getKey().equals("MappingName")).map(e -> e.getValue().toString())).collect(Collectors.toList());
    return picked;
  }

  private void debugInfo(String msg) throws ServerException, RemoteException
  {
    // Shows the message only when debug is true; otherwise it is dropped.
    if (debug)
      displayInfo(msg);
  }
  
  
}
