/*
 * Fills in the planned transfer details on aliquot records before any liquid is moved. It copies
 * each source sample's volume, concentration, mass, plate and well onto its aliquot, then works
 * out source volume, diluent volume, target concentration and target mass from whatever targets
 * are given. shouldRun must succeed first, because it loads the ELN entry or workflow task
 * options, picks the matching option key, and records which task supplies fields, the source data
 * type and whether warnings are emailed. run then either hands pooled aliquots to the inherited
 * pooling steps or computes each aliquot through setAliquotingValues, sharing taskOptions, the
 * input sample map and aliquotWarningList, and saves all field maps in one call.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.plugin.workflows.formula.FormulaCalculator;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.managers.mail.Email;
import com.renlavex.sapioutils.shared.managers.mail.MailException;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;
import com.renlavex.sapioutils.shared.regex.RegularExpressions;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AliquotingDataFormTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.PromptforPlateorMatrixIDTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * The purpose of this entry plugin is to compute aliquoting details prior to the user performing any actual aliquoting/volume transfers
 * within the Aliquots data type.
 * <br>
 * Details about the samples to be aliquoted are placed on the Aliquots records, so the user can see what is to be transferred before any physical action is performed:
 * <ul>
 *   <li> Input sample properties (such as volumes and concentrations) are copied onto the aliquot records.
 *   </li>
 *   <li> Supplemental fields on the Aliquots record specify the source and destination positions and volumes to use in each transfer, whether it is to be aliquoted or pooled.
 *   </li>
 * </ul>
 */
public class SetUpAliquotsEntry extends AliquotTasksBase
{

    protected TaskUtilManager taskUtils;
    protected Task task;
    /**
     * Options of the ELN entry or workflow task, set in shouldRun and read again in
     * setAliquotingValues for default targets, the replicate count and the once-only warning
     * markers.
     */
    protected Map<String, String> taskOptions;
    protected String taskOptionKey;
    /**
     * Value of the matched option key; run checks it again to decide whether to recalculate
     * formulas.
     */
    protected String taskOptionValue;
    /**
     * Task whose fields are used, chosen in shouldRun from the option value; several branches fall
     * back to the active task.
     */
    protected ActiveTask taskToGetFieldsFrom;
    protected String aliquotType;
    protected Matcher taskMatcher;
    /**
     * Set by the alert option in shouldRun; when true, run emails the collected warnings.
     */
    protected boolean sendAliquotAlert = false;
    /**
     * A fresh list is created on each run, and setAliquotingValues adds each shortfall warning it
     * actually displays.
     */
    protected List<String> aliquotWarningList;

    /**
     * Created at the start of run and used for the parent plate lookups and for the experiment
     * record linked in the alert email.
     */
    protected DataRecordUtilManager drum;

    /**
     * Keys of the map built by getDefaultValuesForELNDetails, which setAliquotingValues uses to
     * look up option defaults; they are map keys, not the option names themselves.
     */
    private static final String TARGET_CONCENTRATION_PREDEFINED_FIELD = "TargetConcentration";

    private static final String TARGET_VOLUME_PREDEFINED_FIELD = "TargetVolume";

    private static final String TARGET_MASS_PREDEFINED_FIELD = "TargetMass";

    private static final String TARGET_SOURCE_VOLUME_TO_USE_PREDEFINED_FIELD = "SourceVolumeToUse";


    /**
     * Marks the plugin as a task entry that also runs on experiment entry initialization, at the
     * middle position of PluginOrder.
     */
    public SetUpAliquotsEntry()
    {
        this.setTaskEntry(true);
        this.setExperimentEntryInitialization(true);
        this.setOrder(PluginOrder.MIDDLE.getOrder());
    }

    public boolean onGrabberToolbar()
    {
        return false;
    }

    /**
     * Copies every value from the server plugin context, and the exemplar context from the manager
     * context, into the inherited fields. shouldRun and run read these fields, so they only work
     * after this call, and setting the logger owner tags log lines with this class.
     */
    public void setContexts(ManagerContext managerContext, ServerPluginContext serverPluginContext)
    {
        this.managerContext = managerContext;
        exemplarContext = managerContext.getExemplarContext();
        this.serverPluginContext = serverPluginContext;
        user = serverPluginContext.getUser();
        activeTask = serverPluginContext.getActiveTask();
        activeWorkflow = serverPluginContext.getActiveWorkflow();
        dataMgmtServer = serverPluginContext.getDataMgmtServer();
        dataRecordList = serverPluginContext.getDataRecordList();
        dataTypeName = serverPluginContext.getDataTypeName();
        dataFieldName = serverPluginContext.getDataFieldName();
        clientCallback = serverPluginContext.getClientCallback();
        dataRecordManager = serverPluginContext.getDataRecordManager();
        dataRecord = serverPluginContext.getDataRecord();
        customReport = serverPluginContext.getCustomReport();
        pluginLogger = serverPluginContext.getPluginLogger();
        enbFieldSet = serverPluginContext.getEnbFieldSet();
        notebookExperiment = serverPluginContext.getNotebookExperiment();
        experimentEntry = serverPluginContext.getExperimentEntry();
        experimentEntryPosition = serverPluginContext.getExperimentEntryPosition();
        pluginLogger.setOwner(this.getClass());
    }

    /**
     * Decides whether to run, and as a side effect loads the option state that run depends on. In
     * an ELN, options come from the aliquot details entry when one is set, which also replaces
     * experimentEntry. Otherwise they come from the current entry, plugin entries are skipped, and
     * a SET UP ALIQUOTS option is required. In a workflow, options come from the task, and an
     * active task whose status is 2 is skipped.
     */
    protected boolean shouldRun() throws Exception
    {
        if (isELN())
        {
            if (aliquotDetailsEntry != null)
            {
                taskOptions = notebookExperiment.getEntryOptions(aliquotDetailsEntry, user);
                experimentEntry = aliquotDetailsEntry;
            }
            else
            {
                if (experimentEntry instanceof ExperimentPluginEntry)
                {
                    return false;
                }
                taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
            }
            if (!taskOptions.containsKey("SET UP ALIQUOTS"))
            {
                return false;
            }
        }
        else
        {
            // task is only assigned on this path, which is why the later setTaskOption and
            // removeTaskOption calls are guarded by !isELN().
            task = activeTask.getTask();
            taskOptions = task.getTaskOptions();

            if (activeTask.getStatus() == 2)
            {
                return false;
            }
        }

        //determine if this is the task we are looking for
        for (String taskKey : taskOptions.keySet())
        {
            // taskMatcher keeps the matcher of the key last tried; after a match it belongs to the
            // chosen key.
            taskMatcher = getTaskOptionKey().getRegex().matcher(taskKey);
            if (taskMatcher.matches())
            {
                taskUtils = new TaskUtilManager(managerContext);
                taskOptionValue = taskOptions.get(taskKey);

                // With a blank value, dataTypeName keeps the value set in setContexts, because
                // only the non-blank branch reassigns it.
                if (StringUtils.isBlank(taskOptionValue))
                {
                    // default if no option is set, get fields from self
                    taskToGetFieldsFrom = activeTask;
                }
                else
                {
                    // optionMatch records whether any recognised option used the value, so the
                    // plain task-name lookup at the end only runs when the value is nothing else.
                    boolean optionMatch = false;
                    // The alert option only defaults taskToGetFieldsFrom when nothing has set it
                    // yet; a recognised option checked later can still overwrite it.
                    if (SetUpAliquotsTag.ALERT_USERS_ON_ALIQUOT_WARNINGS.matches(taskOptionValue))
                    {
                        sendAliquotAlert = true;
                        if (taskToGetFieldsFrom == null)
                        {
                            taskToGetFieldsFrom = activeTask;
                        }
                        optionMatch = true;
                    }

                    // if we are updating the formula fields, also need to fill in task to get fields from,
                    // since we will be using the formula tag
                    if (SetUpAliquotsTag.RECALCULATE_FORMULAS.matches(taskOptionValue))
                    {
                        taskToGetFieldsFrom = activeTask;
                        optionMatch = true;
                    }

                    // check to see if we are getting fields from a different task's details
                    Matcher taskNameForFieldsMatcher = SetUpAliquotsTag.TASK_NAME_TO_GET_FIELDS_FROM.getRegex().matcher(taskOptionValue);
                    if (taskNameForFieldsMatcher.matches())
                    {
                        // Group 1 of the pattern is the task name to look up; a name with no task
                        // in the workflow aborts with WorkflowException.
                        String taskName = taskNameForFieldsMatcher.group(1);
                        taskToGetFieldsFrom = taskUtils.getTask(taskName);
                        if (taskToGetFieldsFrom == null)
                        {
                            // if we can't find the task, no reason at all to continue
                            // so stop the server plugin here
                            throw new WorkflowException("Could not find task with name \"" + taskOptionValue + "\" in this workflow.");
                        }
                        optionMatch = true;
                    }

                    //check if the data type name for the source samples has been passed in
                    Matcher dataTypeMatcher = CreateAliquotsTag.DATA_TYPE_NAME.getRegex().matcher(StringUtils.isBlank(taskOptionValue)? "" : taskOptionValue);
                    // Without a data type option, the source data type falls back to the active
                    // task's type, replacing whatever setContexts stored.
                    if (dataTypeMatcher.matches())
                    {
                        dataTypeName = dataTypeMatcher.group(1);
                        optionMatch = true;
                    }
                    else
                    {
                        dataTypeName = activeTask.getDataTypeName();
                    }

                    // use the task options given for which task to get fields from
                    // if it was not used above. If the task name given is invalid,
                    // we will throw a Workflow Exception here, as before.
                    if (!optionMatch && SetUpAliquotsTag.TASK_NAME_FOR_FIELDS.matches(taskOptionValue))
                    {
                        // Here the whole option value is treated as a task name. If no task has
                        // that name but the value also matches the show-noncontrol pattern, the
                        // active task is used instead; otherwise the missing task aborts the
                        // plugin.
                        taskToGetFieldsFrom = taskUtils.getTask(taskOptionValue);
                        if (taskToGetFieldsFrom == null && PromptforPlateorMatrixIDTag.SHOW_NONCONTROL.matches(taskOptionValue))
                        {
                            taskToGetFieldsFrom = activeTask;
                        }

                        if (taskToGetFieldsFrom == null)
                        {
                            // if we can't find the task, no reason at all to continue
                            // so stop the server plugin here
                            throw new WorkflowException("Could not find task with name \"" + taskOptionValue + "\" in this workflow.");
                        }

                    }
                }
                // Storing the key and returning here means only the first matching option key is
                // ever used.
                taskOptionKey = taskKey;
                return true;
            }
        }
        // No option key matched, so the plugin does nothing.
        return false;
    }

    /**
     * Pattern that selects the triggering option key in shouldRun; a subclass can override it to
     * react to another key while reusing the rest of the logic.
     */
    protected TaskKey getTaskOptionKey() throws InstantiationException, IllegalAccessException
    {
        return SetUpAliquotsTag.SET_UP_ALIQUOTS;
    }

    /**
     * Runs only after shouldRun has returned true, since it relies on taskOptions,
     * taskOptionValue, dataTypeName and, in workflows, task. It gathers field names, copies sample
     * data onto each aliquot, computes the transfer values for pooled or individual aliquots, then
     * saves every field map together.
     */
    protected PluginResult run() throws Throwable
    {
        drum = new DataRecordUtilManager(managerContext);
        // The field list starts from getFieldsToScan and is only filled from the data type when
        // that list is empty.
        List<String> dataFieldNameList = new ArrayList<>(getFieldsToScan());

        if (dataFieldNameList.isEmpty())
        { // Get all fields of the data type if there was nothing given on the data form task
            String taskDataType = getDataType();

            DataTypeDefinition taskDataTypeDefinition = dataTypeManager.getDataTypeDefinition(taskDataType);
            DataTypeLayout taskDataTypeDefaultLayout = taskDataTypeDefinition.getDefaultDataTypeLayout(user);

            Map<String, VeloxFieldDefinition<?>> dfds = taskDataTypeDefinition.getVeloxFieldDefinitionMap(user);

            // With the aliquoting data form option, only fields on the named forms of the default
            // layout are taken. The value is split on semicolons, so two form names joined by ';'
            // add the fields of both forms in order.
            boolean findTag = TagUtilities.isTaskKeyInTask(AliquotingDataFormTag.ALIQUOTING_DATA_FORM, activeTask.getTask().getTaskOptions());
            if (findTag)
            { // Only take the fields of the listed data forms
                String formNames = TagUtilities.getTaskOptionValue(AliquotingDataFormTag.ALIQUOTING_DATA_FORM,activeTask.getTask().getTaskOptions());
                List<String> formNameList = Arrays.asList(formNames.split(";"));

                for (String name: formNameList)
                {
                    List<FieldDefinitionPosition> dfd = taskDataTypeDefaultLayout.getDataFormComponent(name).getFieldDefinitionPositionList();
                    dataFieldNameList.addAll(dfd.stream().map(df -> df.getDataFieldName()).collect(Collectors.toList()));
                }
            }
            else
            {
                // Without that option, every field defined on the data type is included.
                dataFieldNameList.addAll(dfds.keySet());
            }
        }

        // Both inherited set-up steps run before the loops below read aliquotingPairs,
        // inputSamplePairsById and the configured field names.
        setAliquotingFieldNames();

        setUpCollections();

        Map<String, String> plateIdBySampleId = new HashMap<>();
        List<DataRecordMapPair> inputSamplePairsInOrder = new ArrayList<>(inputSamplePairsById.values());
        // Null entries are removed so that the record list and the parent lookup stay aligned by
        // index with the remaining pairs.
        inputSamplePairsInOrder.removeAll(Collections.singleton(null));
        List<DataRecord> sampleRecordsInOrder = DataRecordMapPair.getDataRecordList(inputSamplePairsInOrder);

        // One list of parent Plate field maps comes back per sample, in the order of
        // sampleRecordsInOrder, so index i below refers to the same sample in both lists.
        List<List<Map<String, Object>>> parentPlateFields = drum.getFieldsForParentsOfType(sampleRecordsInOrder, "Plate");

        for (int i = 0; i < inputSamplePairsInOrder.size(); i++)
        {
            String sampleId = inputSamplePairsInOrder.get(i).getSampleId();
            // A sample without a Plate parent maps to null; when there are several, only the first
            // parent's PlateId is used.
            String plateId  = parentPlateFields.get(i).isEmpty() ? null : (String) parentPlateFields.get(i).get(0).get("PlateId");

            plateIdBySampleId.put(sampleId, plateId);
        }

        // aliquotingMaps is filled later, either by the pooling set-up or by the non-pooling loop,
        // and is saved against aliquotingRecs by position.
        List<Map<String, Object>> aliquotingMaps = new ArrayList<>(aliquotingPairs.size());
        // The list containing the strings to be sent to users
        aliquotWarningList = new ArrayList<>();
        boolean error = false;

        // Pooling mode depends only on whether a destination pool field is configured, not on any
        // record value.
        boolean isPooling = destinationPoolField != null;

        // Copies source-sample data onto each aliquot before any calculation, so the later steps
        // can read it from the aliquot.
        for (DataRecordMapPair aliquotingPair : aliquotingPairs)
        {
            String sampleId = (String) aliquotingPair.get("SampleId");
            RecMapPair samplePair = inputSamplePairsById.get(sampleId);
            if (samplePair == null)
            {
                // An aliquot whose sample ID has no input sample is left untouched here.
                continue;
            }

            Double startingVolume = (Double) samplePair.get("Volume");
            // The aliquot's own starting concentration wins, and the sample's Concentration is
            // only a fallback.
            Double startingConcentration = (Double) aliquotingPair.get(startConcField);
            if (startingConcentration == null)
            {
                startingConcentration = (Double) samplePair.get("Concentration");
            }
            Double startingMass = (Double) samplePair.get("TotalMass");
            // Total mass is copied only into an empty start mass field, so a value already on the
            // aliquot is kept.
            if (startingMass != null && startMassField != null && aliquotingPair.get(startMassField) == null)
            {
                aliquotingPair.set(startMassField, startingMass);
            }
            String plateRow = (String) samplePair.get("RowPosition");
            String plateCol = (String) samplePair.get("ColPosition");
            String plateId  = plateIdBySampleId.get(sampleId);

            if ((plateId != null) && (sourcePlateIdField != null))
            {
                aliquotingPair.set(sourcePlateIdField, plateId);
            }

            if (plateRow != null && plateCol != null)
            {
                if (sourceWellPositionField != null)
                {
                    // Row and column strings are joined, so row "B" and column "12" give the
                    // position "B12".
                    aliquotingPair.set(sourceWellPositionField, plateRow + plateCol);
                }
                if (sourceWellRowField != null)
                {
                    aliquotingPair.set(sourceWellRowField, plateRow);
                }
                if (sourceWellColumnField != null)
                {
                    aliquotingPair.set(sourceWellColumnField, plateCol);
                }
            }

            if (isPooling)
            {
                String destinationPool = (String) aliquotingPair.get(destinationPoolField);
                if (StringUtils.isBlank(destinationPool))
                {
                    // A blank destination only produces a warning, and the aliquot still goes
                    // through the rest of the loop.
                    displayWarning("No destination is assigned to sample " + sampleId);
                }
                else
                {

                    // This currently works only for 384-well destination plates.
                    Matcher wellMatcher;
                    // Destinations that do not match the pattern leave the destination well fields
                    // as they are. Group 1 is kept as the row string and group 2 is parsed to a
                    // Short, so a column group of "07" is stored as 7.
                    if ((wellMatcher = RegularExpressions.PLATE384_WELL_REGEX.matcher(destinationPool)).matches())
                    {
                        String  row = wellMatcher.group(1);
                        Short col = Short.parseShort(wellMatcher.group(2));

                        if (destinationWellPositionField != null)
                        {
                            aliquotingPair.set(destinationWellPositionField, destinationPool);
                        }
                        if (destinationWellRowField != null)
                        {
                            aliquotingPair.set(destinationWellRowField, row);
                        }
                        if (destinationWellColumnField != null)
                        {
                            aliquotingPair.set(destinationWellColumnField, col);
                        }
                    }

                }
            }

            // Starting volume and concentration are written even when null, overwriting the fields
            // with the values chosen above.
            if (startVolField != null)
            {
                aliquotingPair.set(startVolField, startingVolume);
            }
            if (startConcField != null)
            {
                aliquotingPair.set(startConcField, startingConcentration);
            }
        }

        if (isPooling)
        {

            // For pooling, the inherited steps are keyed on the destination pool field where the
            // non-pooling path uses SampleId, and setUpPoolingMaps is what fills aliquotingMaps.
            fillIdToNumOfSamplesBySampleIdMap(aliquotingPairs, destinationPoolField);

            fillTargetFieldsAndPoolingPairsMap(aliquotingPairs);

            fillRemainingVolumeBySampleIdMap(aliquotingPairs);

            setUpPoolingMaps(aliquotingPairs, aliquotingMaps);
        }
        else
        {
            // Outside pooling, the same counting step is keyed on SampleId instead of the
            // destination pool.
            fillIdToNumOfSamplesBySampleIdMap(aliquotingPairs, "SampleId");

            for (RecMapPair aliquotingPair : aliquotingPairs)
            {
                Map<String, Object> aliquotingFields = aliquotingPair.getFields();

                // Strip any null or empty values out of the fields before they are set.
                Set<String> aliquotingFieldNames = new HashSet<>(aliquotingFields.keySet());

                // The key set is copied first, because removing entries while iterating the map's
                // own key set can fail. A value whose text is empty, such as "", is dropped just
                // like null.
                for (String key: aliquotingFieldNames)
                {
                    if (aliquotingFields.get(key) == null || String.valueOf(aliquotingFields.get(key)).isEmpty())
                    {
                        aliquotingFields.remove(key);
                    }
                }
                // The same map object is added before setAliquotingValues runs, so whatever the
                // calculation writes into it is what gets saved.
                aliquotingMaps.add(aliquotingFields);

                try
                {
                    setAliquotingValues(aliquotingPair, aliquotingFields);
                }
                catch (AliquotingException e)
                {
                    // Errors are collected rather than thrown at once, so every failing aliquot is
                    // reported before the run is cancelled.
                    displayError(e);
                    error = true;
                }
            }

            if (error)
            {
                // The cancel happens before setFieldsForRecords, so nothing from this run is saved
                // when any aliquot failed.
                throw new CancelException();
            }

            // Email is sent only when the alert option was set in shouldRun and at least one
            // warning was recorded; the pooling branch does not send it.
            if (sendAliquotAlert && !aliquotWarningList.isEmpty())
            {
                sendEmailAlertForAliquotWarnings();
            }
        }

        // Records and field maps are matched by position, so aliquotingMaps must follow the order
        // of aliquotingRecs.
        dataRecordManager.setFieldsForRecords(aliquotingRecs, aliquotingMaps, user);

        // With the recalculate option, the formula result is returned directly, so checkAborted
        // below is reached only when formulas are not recalculated.
        if (SetUpAliquotsTag.RECALCULATE_FORMULAS.matches(taskOptionValue))
        {
            // if the task option to recalculate formula fields is set, update the formula fields.
            return new PluginResult(new FormulaCalculator(managerContext).updateFormulaFields(activeTask, FormulaOptionKeyTag.class, isTaskEntry()));
        }

        checkAborted();

        return new PluginResult();
    }

    //Allow overriding definitions
    protected void setAliquotingValues(RecMapPair aliquotingPair, Map<String, Object> aliquotingFields) throws Exception
    {

        // Works out one aliquot's transfer. It resolves starting values from the aliquot or its
        // sample and fills missing targets from option defaults. It then derives mass and source
        // volume, checks concentration and volume against what the sample holds, clamps and warns
        // on shortfalls, and writes the results through setAliquotFields. Aliquots flagged to skip
        // set-up or marked as new controls keep their current values.
        if (Boolean.TRUE.equals(aliquotingPair.get(skipSetupField)) || Boolean.TRUE.equals(aliquotingPair.get(newControlField)))
        {
            return;
        }

        String sampleId = (String) aliquotingPair.get("SampleId");
        RecMapPair samplePair = inputSamplePairsById.get(sampleId);

        if (samplePair == null)
        {
            // A missing sample is only logged, not treated as an error, so it does not cancel the
            // run.
            logError("No attached sample found with Sample ID \"" + sampleId + "\"");
            return;
        }

        // The aliquot's start fields, already filled by run, are read first, and the sample's own
        // values are the fallback when they are null.
        Double startingVolume = (Double) aliquotingPair.get(startVolField);
        if (startingVolume == null)
        {
            startingVolume = (Double) samplePair.get("Volume");
        }

        Double startingConcentration = (Double) aliquotingPair.get(startConcField);

        if (startingConcentration == null)
        {
            startingConcentration = (Double) samplePair.get("Concentration");
        }
        Double targetConcentration = (Double) aliquotingPair.get(targetConcField);
        Double targetMass = (Double) aliquotingPair.get(targetMassField);
        Double targetVolume = (Double) aliquotingPair.get(targetVolField);
        Double sourceVolumeToUse = (Double) aliquotingPair.get(sourceVolToUseField);

        // Option defaults only fill targets that the aliquot leaves empty. When neither the
        // aliquot nor the options give a source volume, target volume or target mass, the whole
        // starting volume becomes the source volume; a sample holding 40 transfers all 40.
        if (taskOptions != null)
        {
            Map<String, Object> defaultValues = getDefaultValuesForELNDetails(taskOptions);

            if (targetConcentration == null)
            {
                targetConcentration = (Double) defaultValues.get(TARGET_CONCENTRATION_PREDEFINED_FIELD);
            }
            if (targetMass == null)
            {
                targetMass = (Double) defaultValues.get(TARGET_MASS_PREDEFINED_FIELD);
            }
            if (targetVolume == null)
            {
                targetVolume = (Double) defaultValues.get(TARGET_VOLUME_PREDEFINED_FIELD);
            }
            if (sourceVolumeToUse == null)
            {
                sourceVolumeToUse = (Double) defaultValues.get(TARGET_SOURCE_VOLUME_TO_USE_PREDEFINED_FIELD);
            }
            if (sourceVolumeToUse == null && targetVolume == null && targetMass == null)
            {
                sourceVolumeToUse = startingVolume;
            }
        }

        // check the task options if NUMBER OF REPLICATES tag exists
        Long numOfReplicates = 1L;
        // The replicate option is copied onto the aliquot only when the field exists and is empty;
        // a non-numeric option value makes Long.parseLong throw NumberFormatException.
        if (taskOptions != null && taskOptions.containsKey("NUMBER OF REPLICATES") && numReplicatesField != null)
        {
            //check the aliquotingMap to see if a value is already set
            if (aliquotingPair.get(numReplicatesField) == null)
            {
                Object numOfReps = taskOptions.get("NUMBER OF REPLICATES");
                if (numOfReps != null)
                {
                    numOfReplicates = Long.parseLong(numOfReps.toString());
                    aliquotingPair.set(numReplicatesField, numOfReplicates);
                }
            }
        }
        // The count used below is read back from the aliquot field and defaults to 1 when the
        // field is missing or empty, so a value entered on the aliquot beats the option.
        numOfReplicates = numReplicatesField == null || aliquotingPair.get(numReplicatesField) == null ? 1 : (long) aliquotingPair.get(numReplicatesField);

        // Mass is derived only when no target mass exists: a source volume of 20 with an operated
        // starting concentration of 5 gives a target mass of 100.
        if (targetMass == null && sourceVolumeToUse != null && startingConcentration != null)
        {
            targetMass = sourceVolumeToUse * getOperatedStartingConcentration(startingConcentration);
        }

        // calculateTargets returns volume, concentration and mass at indexes 0, 1 and 2, and all
        // three local values are replaced from it.
        Double[] targetValues = calculateTargets(
            targetVolume,
            targetConcentration,
            targetMass
        );
        targetVolume          = targetValues[0];
        targetConcentration   = targetValues[1];
        targetMass            = targetValues[2];

        // A source volume is computed from starting concentration and target mass only when none
        // was given or derived earlier.
        if (sourceVolumeToUse == null)
        {
            sourceVolumeToUse = calculateSourceVolumeToUse(
                startingConcentration,
                targetMass
            );
        }

        // Without a diluent field, and without either concentration field, a missing source or
        // target volume is copied from the other, so the aliquot becomes a straight transfer whose
        // diluent volume works out to zero.
        if (dilutantVolToUseField == null && (startConcField == null || targetConcField == null))
        { // If a volume to use on the dilutant is expected, then only have that be adjusted.

            if (sourceVolumeToUse == null && targetVolume != null)
            {
                sourceVolumeToUse = targetVolume;
            }
            else if (targetVolume == null && sourceVolumeToUse != null)
            {
                targetVolume = sourceVolumeToUse;
            }
        }

        // Stays null unless both a target volume and a source volume are known below.
        Double dilutantVolumeToUse = null;

        if (targetVolume != null)
        {
            if (targetConcentration != null && startingConcentration != null)
            {
                //First, check we have enough concentration
                String concentrationOptionKey = "INSUFFICIENT_CONCENTRATION_" + samplePair.getDataRecord().getRecordId();

                // When the sample is weaker than the target, the target concentration is lowered
                // to the operated starting concentration and the mass is recomputed; an operated
                // concentration of 4, a target of 10 and a volume of 50 give a concentration of 4
                // and a mass of 200. In a workflow a marker option stops repeats, but in an ELN no
                // marker is stored, so the warning appears on every run.
                if (getOperatedStartingConcentration(startingConcentration) < targetConcentration)
                {
                    //If this warning hasn't been issued before, produce a new warning and put it in the task options. This option will be removed if the concentration is sufficient in a future run.
                    //If it has been shown before, then the message should be suppressed.
                    if (!taskOptions.containsKey(concentrationOptionKey))
                    {
                        String warningString = "Sample \"" + samplePair + "\" has a starting concentration below the target.";
                        aliquotWarningList.add(warningString);
                        displayWarning(warningString);
                        if (!isELN())
                        {
                            task.setTaskOption(concentrationOptionKey, null);
                        }
                    }
                    targetConcentration = getOperatedStartingConcentration(startingConcentration);
                    targetMass = targetConcentration * targetVolume;
                }
                else
                {
                    // A sufficient concentration clears the marker, so a later shortfall warns
                    // again.
                    if (!isELN())
                    {
                        task.removeTaskOption(concentrationOptionKey);
                    }
                }

                // The full target volume then comes from the source and no diluent is added.
                if (startingConcentration == 0)
                { // Avoid division by zero exceptions and indefinite volumes of liquid...

                    sourceVolumeToUse = targetVolume;
                }
                else
                {

                    // Otherwise the source volume is recomputed from the possibly lowered target
                    // mass, replacing any value chosen earlier, including one entered on the
                    // aliquot.
                    sourceVolumeToUse = calculateSourceVolumeToUse(
                        startingConcentration,
                        targetMass
                    );
                }
            }

            if (sourceVolumeToUse != null)
            {
                //Then, check we have enough volume!
                String volumeOptionKey = "INSUFFICIENT_VOLUME_" + samplePair.getDataRecord().getRecordId();

                // The check fails when the source volume is NaN, or when all replicates together
                // need more than the starting volume, allowing 1e-7 for rounding; 30 per replicate
                // × 4 = 120 against 100 is short. With zero replicates the product is 0, so only
                // NaN can trip it.
                if (Double.isNaN(sourceVolumeToUse) || (startingVolume != null && (sourceVolumeToUse * numOfReplicates - startingVolume) > 0.0000001))
                {

                    // As for concentration, the warning is issued once per sample in workflows
                    // through the volume marker option.
                    if (!taskOptions.containsKey(volumeOptionKey))
                    {
                        String warningString = "Sample \"" + samplePair + "\" has an insufficient amount of starting volume to use.";
                        aliquotWarningList.add(warningString);
                        displayWarning(warningString);
                        //If this warning hasn't been issued before, produce a new warning and put it in the task options. This option will be removed if the volume is sufficient in a future run.
                        //If it has been shown before, then the message should be suppressed.
                        if (!isELN())
                        {
                            task.setTaskOption(volumeOptionKey, null);
                        }
                    }
                    // The starting volume is split evenly over the replicates, 100 / 4 = 25 in the
                    // example, and concentration and mass are scaled to match. With an operated
                    // concentration of 10 and a target volume of 50, the new target concentration
                    // is 25 × 10 / 50 = 5 and the mass is 250. A zero target volume skips the
                    // rescale so nothing is divided by zero.
                    if (startingVolume != null)
                    {
                        sourceVolumeToUse = startingVolume / numOfReplicates;
                    }
                    if (startingConcentration != null)
                    {
                        if (targetVolume != 0)
                        {
                            targetConcentration = sourceVolumeToUse * getOperatedStartingConcentration(startingConcentration) / targetVolume;
                            targetMass = targetConcentration * targetVolume;
                        }
                    }

                }
                else
                {
                    if (!isELN())
                    {

                        task.removeTaskOption(volumeOptionKey);
                    }
                }

                // The diluent makes up the rest of the target volume, 50 − 25 = 25 in the example.
                // A tiny negative result within 1e-7, left by floating-point rounding, is set to
                // 0, while larger negatives are kept.
                dilutantVolumeToUse = targetVolume - sourceVolumeToUse;
                if (dilutantVolumeToUse < 0 && Math.abs(dilutantVolumeToUse) < 0.0000001)
                {
                    dilutantVolumeToUse = 0d;
                }
            }
        }

        // All computed values, including any that stayed null, are handed to setAliquotFields
        // together with the aliquot's field map, the same map that run saves.
        setAliquotFields(
            startingConcentration,
            startingVolume,
            sourceVolumeToUse,
            dilutantVolumeToUse,
            targetConcentration,
            targetMass,
            targetVolume,
            aliquotingFields
        );

    }

    /**
     * Decides once which quantity drives the pooling calculation, taking the first match in this
     * order: source volume to use on the pair, source mass to use on the pair, target volume on
     * the pool fields, then target mass on the pool fields. With none of them, source volume mode
     * is chosen only when a source volume field is configured. The pool fields are the pair's own
     * fields when no pool is given, otherwise those stored for the plate and pool.
     */
    @Override
    protected void setUpPoolingFlags(DataRecordMapPair poolingPair, String plateId, String pool)
    {
        // Every branch below makes fromSourceMassToUse non-null, so after the first pair sets the
        // flags, every later call returns here.
        if (fromSourceMassToUse != null)
        { // check if this is already set for efficiency. It should be set by the first sample record.

            return;
        }

        Double  sourceMassToUse = (Double) poolingPair.get(sourceMassToUseField);

        Double sourceVolumeToUse = (Double) poolingPair.get(sourceVolToUseField);

        Map<String, Object> poolFields;
        if (pool == null)
        {
            poolFields          = poolingPair.getFields();
        }
        else
        {
            poolFields          = poolFieldsByPoolIdentifier.get(plateId).get(pool);
        }
        if (sourceVolumeToUse != null)
        {
            fromSourceVolumeToUse = true;
            fromSourceMassToUse = false;
            fromTargetVolume = false;
            fromTargetMass = false;
        }
        else if (sourceMassToUse != null)
        {
            fromSourceMassToUse = true;
            fromSourceVolumeToUse = false;
            fromTargetVolume = false;
            fromTargetMass = false;
        }
        else if (poolFields.get(targetVolField) != null)
        {
            fromTargetVolume = true;
            fromSourceMassToUse = false;
            fromSourceVolumeToUse = false;
            fromTargetMass = false;
        }
        else if (poolFields.get(targetMassField) != null)
        {
            fromTargetMass = true;
            fromSourceMassToUse = false;
            fromSourceVolumeToUse = false;
            fromTargetVolume = false;
        }
        else
        {
            fromTargetMass = false;
            fromSourceMassToUse = false;
            if (sourceVolToUseField != null)
            {
                fromSourceVolumeToUse = true;
            }
            else
            {
                fromSourceVolumeToUse = false;
            }
            fromTargetVolume = false;
        }
        // fromTargetConcentration is likewise set only once, from whether the pool fields hold a
        // target concentration.
        if (fromTargetConcentration == null)
        {
            fromTargetConcentration = poolFields.get(targetConcField) != null;
        }
    }

    /**
     * Sends one email listing all warnings in aliquotWarningList to the users and group members
     * named in the configuration fields that carry the alert-list tag. A missing mail set-up or no
     * tagged fields only logs an error and returns, so the aliquoting run is not stopped.
     */
    protected void sendEmailAlertForAliquotWarnings() throws RemoteException, ServerException, NotFound, IoError, AlreadyExists, MailException
    {
        ExemplarConfig exemplarConfig = new ExemplarConfig(managerContext);

        if (!exemplarConfig.isMailServerSetUp())
        {
            logError("Aliquot mailing alert cannot be sent - Mail server is not configured.");
            return;
        }

        FieldDefinitions fieldDefs = new FieldDefinitions("ExemplarConfig", managerContext);
        List<DataFieldDefinition> dataFieldDefList =
            fieldDefs.getFieldsWithTag(
                new FieldTag[]{
                    new FieldTag(
                        SetUpAliquotsTag.ALERT_LIST_ON_ALIQUOT_WARNING.getRegex()
                    )
                }
            );

        if (dataFieldDefList.isEmpty())
        {
            logError("Aliquot mailing alert cannot be sent - no user or group field lists have been configured on Corvale Configurations.");
            return;
        }

        Map<String, Object> configMap = exemplarConfig.getExemplarConfigValues();
        Set<String> userAndGroupList = new HashSet<>();
        for (DataFieldDefinition def : dataFieldDefList)
        {
            Object taggedField = configMap.get(def.dataFieldName);
            if (taggedField != null && !StringUtils.isBlank(String.valueOf(taggedField)))
            {
                // Each tagged field holds a comma-separated list of user or group names. Entries
                // are not trimmed, so they match a name only when written without surrounding
                // spaces.
                String[] usrOrGrpList = String.valueOf(taggedField).split(",");
                userAndGroupList.addAll(Arrays.asList(usrOrGrpList));
            }
        }

        //HashSet ensures duplicate addresses are removed.
        Set<String> emailAddressList = new HashSet<>();

        //Fetch the users' emails
        List<UserInfo> userList = dataMgmtServer.getUserManager().getUserInfoList(user);
        // The loop variable hides the user field only inside the loop; afterwards, user again
        // means the user running the plugin, whose name goes into the body.
        for (UserInfo user : userList)
        {
            if (userAndGroupList.contains(user.getUsername()) && !StringUtils.isBlank(user.getEmailAddress()))
            {
                emailAddressList.add(user.getEmailAddress());
            }
        }

        // Fetch the emails for the users in the groups
        List<UserGroup> groupList = dataMgmtServer.getUserGroupManager(user).getUserGroupList(user);
        // For each group whose name is listed, members are fetched through the running user, and
        // every member with a non-blank email address is added.
        for (UserGroup group : groupList)
        {
            if (userAndGroupList.contains(group.getGroupName()))
            {
                List<User> groupUserList = group.getUserList(user);
                for (User user : groupUserList)
                {
                    String email = user.getEmailAddress();
                    if (!StringUtils.isBlank(email))
                    {
                        emailAddressList.add(email);
                    }
                }
            }
        }

        String activeTaskName = activeTask.getTask().getTaskName();
        final String SUBJECT = "Corvale LIMS: Samples are Insufficient for Aliquoting";
        StringBuilder BODY = new StringBuilder();

        // The timestamp uses the server's default time zone and a month/day/year hour:minute
        // pattern.
        BODY.append("Automatic message generated from Corvale LIMS:\r\n\r\n" +
            "Active Workflow [" + "\"" + activeWorkflow.getActiveWorkflowName() + "\"] " +
            "run by technican [" + "\"" + user.getUsername() + "\"] " +
            "on [" + "\"" + new SimpleDateFormat("MM/dd/yyyy HH:mm").format(Calendar.getInstance().getTime()) + "\"]\r\n\r\n");
        BODY.append("The following warnings were produced by the [" + "\"" + activeTaskName + "\"] task:\r\n\r\n");
        for (String warning : aliquotWarningList)
        {
            BODY.append(warning + "\r\n");
        }

        BODY.append("\r\n\r\nThe related experiment and records may be reviewed by following the link provided below. \r\n\r\n");
        //Build the link to the experiment record
        DataRecord exp = drum.getExperiment();
        long expId = exp.getRecordId();
        // The link is the client root URL followed by a record-view fragment carrying the
        // experiment record's ID and data type, so recipients land on that experiment record.
        String url = clientCallback.getClientRootURL() +
            "#view=dataRecord;recordId=" + expId +
            ";dataType=" + exp.getDataTypeName();
        BODY.append("How to review the experiment:\n");
        BODY.append("  1. Follow the link provided to navigate to the related experiment: " + url + "\n");
        BODY.append("  2. Click on the Launch Workflow button in the toolbar.\n");
        BODY.append("  3. Select Task " + activeTaskName + ".\n");

        //Create the mail manager and send the email
        MailManager mailManager = new MailManager(managerContext);
        ArrayList<String> validEmailAddrs = new ArrayList<>();
        // Each address is checked with InternetAddress.validate, and addresses that fail are
        // dropped without notice.
        for (String addr : emailAddressList)
        {
            try
            {
                InternetAddress emailAddr = new InternetAddress(addr);
                emailAddr.validate();
                validEmailAddrs.add(addr);
            }
            catch (AddressException e)
            {
                // skip invalid addresses
                continue;
            }
        }
        // No mail is sent when no address passes validation.
        if (!validEmailAddrs.isEmpty())
        {
            Email email = mailManager.prepareEmail(validEmailAddrs, (String) null, SUBJECT, BODY.toString(), null);
            email.send();
        }
    }

    private Map<String, Object> foundDefaultValuesFromTag = null;

    /**
     * Parses the default options TARGET CONCENTRATION, TARGET VOLUME, TARGET MASS and SOURCE
     * VOLUME TO REMOVE into a map under the predefined keys. A blank or absent option leaves its
     * key out, and a non-numeric value makes Double.parseDouble throw NumberFormatException.
     */
    private Map<String, Object> getDefaultValuesForELNDetails(Map options) throws Exception
    {
        if (foundDefaultValuesFromTag != null)
        {
            return foundDefaultValuesFromTag;
        }
        Map<String, Object> foundDefaultValuesFromTag = new HashMap<>();
        Double parsedDouble;
        String defaultTargetConcentration = (String) options.get("TARGET CONCENTRATION");
        if (StringUtils.isNotBlank(defaultTargetConcentration))
        {
            parsedDouble = Double.parseDouble(defaultTargetConcentration);
            foundDefaultValuesFromTag.put(TARGET_CONCENTRATION_PREDEFINED_FIELD, parsedDouble);
        }

        String defaultTargetVolume = (String) options.get("TARGET VOLUME");
        if (StringUtils.isNotBlank(defaultTargetVolume))
        {
            parsedDouble = Double.parseDouble(defaultTargetVolume);
            foundDefaultValuesFromTag.put(TARGET_VOLUME_PREDEFINED_FIELD, parsedDouble);
        }

        String defaultTargetMass = (String) options.get("TARGET MASS");
        if (StringUtils.isNotBlank(defaultTargetMass))
        {
            parsedDouble = Double.parseDouble(defaultTargetMass);
            foundDefaultValuesFromTag.put(TARGET_MASS_PREDEFINED_FIELD, parsedDouble);
        }

        String defaultSourceVolumeToUse = (String) options.get("SOURCE VOLUME TO REMOVE");
        if (StringUtils.isNotBlank(defaultSourceVolumeToUse))
        {
            parsedDouble = Double.parseDouble(defaultSourceVolumeToUse);
            foundDefaultValuesFromTag.put(TARGET_SOURCE_VOLUME_TO_USE_PREDEFINED_FIELD, parsedDouble);
            // When there is no target mass or concentration option, the source volume also becomes
            // the target volume, replacing any TARGET VOLUME option; a SOURCE VOLUME TO REMOVE of
            // 15 sets both defaults to 15, an undiluted transfer.
            if (StringUtils.isBlank(defaultTargetMass) && StringUtils.isBlank(defaultTargetConcentration))
            {
                foundDefaultValuesFromTag.put(TARGET_VOLUME_PREDEFINED_FIELD, parsedDouble);
            }
        }
        return foundDefaultValuesFromTag;
    }
}
