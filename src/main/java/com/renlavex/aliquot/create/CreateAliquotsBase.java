/*
 * Creates aliquot samples from source samples, driven either by an ELN notebook table entry or by
 * a workflow task that carries a CREATE ALIQUOTS option. shouldRun must be called before run,
 * because it parses that option into aliquotType, entryOrSubmit and setUp, and it fills
 * taskOptions, which run reads. run gathers the aliquoting records and source samples and builds
 * the shared state (sorted aliquoting pairs, source samples keyed by id, next id suffixes, a
 * volume list). It then hands off to createAliquots, which subclasses implement. After that it
 * writes the remaining source volumes and places the new samples into a results entry or onto the
 * task. populateAliquotFieldMaps is the shared helper that subclasses use to turn each aliquoting
 * row into replicate field maps and to subtract the volume they consume.
 */
package com.renlavex.aliquot.create;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.aliquot.AliquotTasksBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapioclientpluginutils.comparator.IntegerAlphaNumericStringComparator;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioelnutils.shared.utils.ElnManager;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.AliquotHelper;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairComparator;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.tags.NotebookExperimentEntryKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Base class whose createAliquots and addReplicateMapsToList throw until a subclass overrides
 * them, so it cannot complete run on its own.
 */
public class CreateAliquotsBase extends AliquotTasksBase {
    /**
     * Only assigned on the workflow-task path in shouldRun; it stays null for ELN entries.
     */
    protected Task task;
    /**
     * Capture group 2 of the CREATE ALIQUOTS option key; the value "ENTRY" (any case) makes task
     * runs depend on the created-plate marker option.
     */
    protected String entryOrSubmit;
    /**
     * True when capture group 3 of the option key is absent; run then looks for SET UP ALIQUOTS on
     * this or an earlier task instead of using the active task.
     */
    protected boolean setUp = true;
    /**
     * Capture group 1 of the option key; it is also checked for non-null to reject a second CREATE
     * ALIQUOTS option.
     */
    protected String aliquotType;
    protected AliquotHelper aliquotHelper;
    protected DataRecordUtilManager dataRecordUtils;
    protected DataRecord experiment;
    protected List<DataRecord> aliquotingRecs;
    protected List<DataRecordMapPair> aliquotingPairs;
    protected List<DataRecord> sourceSamples;
    protected Map<String, DataRecordMapPair> sourceSamplePairsById;
    /**
     * Next numeric suffix per source SampleId, used and advanced in populateAliquotFieldMaps when
     * building aliquot ids; a missing entry starts at 1.
     */
    protected Map<String, Integer> nextSampleIdDigits;
    /**
     * Remaining volume per source sample, appended in populateAliquotFieldMaps and written to the
     * source samples' Volume field by run after createAliquots returns.
     */
    protected ArrayList<Object> sampleVolumes;

    /**
     * Entries handed back in the EnbPluginResult on the ELN path: the source sample entry first,
     * then the results entry.
     */
    protected ArrayList<ExperimentEntry> newEntries = new ArrayList<ExperimentEntry>();
    protected ElnEntryManager elnEntryManager;

    /**
     * Returns true only when a CREATE ALIQUOTS option is found and the entry or task may still be
     * acted on. It returns false for plugin entries, locked entries, task status 2, or when no
     * option key matches.
     */
    protected boolean shouldRun() throws Exception {
        if (isELN()) {
            elnEntryManager = (ElnEntryManager) getManager(ElnEntryManager.class);
            if (experimentEntry != null) {
                // Plugin-type entries are never processed here, so none of the ELN managers or
                // options are loaded for them.
                if (experimentEntry.getEnbEntryType().equals(EnbEntry.EnbEntryType.Plugin)) {
                    return false;
                }
                // These managers and taskOptions are set only when an entry exists; the option
                // loop below reads taskOptions.
                instMan = ((RecordModelManager) getManager(RecordModelManager.class)).getInstanceManager();
                elnManager = (ElnManager) exemplarContext.getInstance(ElnManager.class);
                taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
            }
        } else {
            task = activeTask.getTask();
            taskOptions = task.getTaskOptions();
        }
        // The loop returns on the first key that matches the regex; non-matching keys are skipped
        // by the continue.
        for (String optionKey: taskOptions.keySet()) {
            Matcher matcher = CreateAliquotsTag.CREATE_ALIQUOTS.getRegex().matcher(optionKey);
            if (matcher.matches()) {
                // Group 2 selects ENTRY behaviour, and a null group 3 means the set-up step lives
                // on an earlier task.
                entryOrSubmit = matcher.group(2);
                setUp = matcher.group(3) == null;
                if (aliquotType != null) {
                    throw new WorkflowException("There should only be one CREATE ALIQUOTS task option on the task");
                }
                aliquotType = matcher.group(1);
                taskOptionKey = optionKey;
                taskOptionValue = taskOptions.get(optionKey);
            } else {
                continue;
            }

            // In ENTRY mode on a task, run is allowed only until setCreatePlateTaskOption or
            // setCreateMatrixRackTaskOption has added "<activeTaskId>_CREATED_PLATE", so a second
            // launch of the same active task does nothing.
            if ("ENTRY".equalsIgnoreCase(entryOrSubmit) && !isELN()) {
                return !task.getTaskOptions().containsKey(activeTask.getActiveTaskId() + "_CREATED_PLATE");
            }

            // ELN entries run unless locked for the current user; tasks run unless their status
            // equals 2.
            if (isELN()) {
                if (elnManager.isEntryLocked(experimentEntry, user.getUsername())) {
                    return false;
                }
                return true;
            } else {
                return activeTask.getStatus() != 2;
            }
        }

        return false;
    }

    /**
     * Loads inputs for the ELN or task path, validates that both lists are non-empty, prepares the
     * shared state that createAliquots relies on, and then publishes the new samples. Every field
     * set between here and the createAliquots call must be ready before that call.
     */
    protected PluginResult run() throws Throwable {
        ActiveTask setUpTask = null;
        if (isELN() && experimentEntry != null) {
            // The entry lookup returns one record list per entry, so the lists are flattened into
            // a single aliquoting record list.
            aliquotingRecs = notebookExperiment.getDataRecordsForExperimentEntry(Arrays.asList(experimentEntry), user).stream()
                    .flatMap(l -> l.stream()).collect(Collectors.toList());
            // Finds the source Sample or Plate entry through the entry's related entries. Its
            // entry is added to newEntries so that it is included in the returned result.
            Pair<ExperimentEntry, List<RecordModel>> sampleEntryAndSamples = retrieveSampleEntryAndSamples(experimentEntry, notebookExperiment);
            if (sampleEntryAndSamples == null || sampleEntryAndSamples.getKey() == null) {
                throw new ServerException("CreateAliquotsBase: Source Sample Entry not found.");
            }
            newEntries.add(sampleEntryAndSamples.getKey());
            sourceSamples = RecordModelUtil.getDataRecordList(sampleEntryAndSamples.getValue());

            // The aliquoting entry is treated as a table entry so that the field names of its data
            // type can be read for setAliquotingFieldNames.
            ExperimentTableEntry tableEntry = (ExperimentTableEntry) experimentEntry;

            final List<String> fieldNames = new ArrayList<String>(
                    dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(tableEntry.getDataTypeName()).getVeloxFieldDefinitionMap(user).keySet());

            setAliquotingFieldNames(experimentEntry.getDataTypeName(), fieldNames);
        } else {
            TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
            if (setUp) {
                // Searches back through tasks for an option matching SET UP ALIQUOTS; that task
                // later has the option removed once aliquots exist.
                setUpTask = taskUtils.getPreviousTaskWithOption(SetUpAliquotsTag.SET_UP_ALIQUOTS.getRegex());
                if (setUpTask == null) {
                    throw new WorkflowException("Could not find SET UP ALIQUOTS on this or previous tasks");
                }
            } else {
                setUpTask = activeTask;
            }
            aliquotingDataTypeName = getDataType();
            aliquotingRecs = activeTask.getAttachedDataRecords(aliquotingDataTypeName, user);
            sourceSamples = taskUtils.getSamplesFromTask(activeTask);
            setAliquotingFieldNames(aliquotingDataTypeName,
                    dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(aliquotingDataTypeName).getDataFieldNameList());
        }

        // Both inputs must be non-empty; a WorkflowException stops the run before any record is
        // created.
        if (aliquotingRecs.isEmpty()) {
            throw new WorkflowException("No " + aliquotingPluralDisplayName + " found attached to the task");
        }

        if (sourceSamples.isEmpty()) {
            throw new WorkflowException("No samples found attached to the task");
        }

        dataRecordUtils = new DataRecordUtilManager(managerContext);

        if (isELN()) {
            experiment = notebookExperiment.getExperimentDataRecord(user);
        } else {
            experiment = dataRecordUtils.getExperiment();
        }
        aliquotingPairs = DataRecordMapPair.toDataRecordMapPairList(aliquotingRecs, managerContext);
        // Sorting by SampleId makes the grouping order in populateAliquotFieldMaps predictable,
        // because the multimap there keeps insertion order.
        Collections.sort(aliquotingPairs, new RecMapPairComparator("SampleId"));
        SampleUtilManager sampleUtils = new SampleUtilManager(managerContext);
        // Keyed by starting sample id; populateAliquotFieldMaps removes each entry as it matches
        // an aliquoting group.
        sourceSamplePairsById = sampleUtils.getSamplesByStartingSampleId(sourceSamples);
        aliquotHelper = new AliquotHelper(managerContext);
        nextSampleIdDigits = aliquotHelper.getNextSampleIdDigitsForRecords(sourceSamples);
        // Only sets capacity; the list is filled during createAliquots and must line up with
        // sourceSamples when the volumes are written.
        sampleVolumes = new ArrayList<>(sourceSamples.size());

        // Subclass hook; it is expected to call populateAliquotFieldMaps and return the created
        // sample records.
        List<DataRecord> newSamples = createAliquots();

        // set sample volumes
        dataRecordUtils.setValuesForRecords(sourceSamples, "Volume", sampleVolumes);

        // Gives a cancel request a chance to stop processing before the new samples are published
        // to an entry or task.
        checkAborted();

        if (isELN()) {
            // Reads an entry option whose key contains "SET OUTPUT SAMPLE TYPE", with spaces
            // allowed between the words.
            String entryOption = TagUtilities.getExperimentEntryOptionValue(
                    new NotebookExperimentEntryKey(Pattern.compile(".*SET\\s+OUTPUT\\s*SAMPLE\\s*TYPE.*")),
                    notebookExperiment.getEntryOptions(experimentEntry, user));
            if (StringUtils.isNotBlank(entryOption)) {
                // Only a single non-blank type is applied: "DNA" sets ExemplarSampleType on every
                // new sample, while "DNA,RNA" splits into two values and changes nothing.
                final String[] sampleTypes = entryOption.split(",");
                if (sampleTypes.length == 1 && StringUtils.isNotBlank(sampleTypes[0].trim())) {
                    final String outputSampleType = sampleTypes[0].trim();
                    final Map<String, Object> sampleUpdateFields = new HashMap<String, Object>();
                    sampleUpdateFields.put("ExemplarSampleType", outputSampleType);
                    dataRecordManager.setFieldsForRecords(newSamples, Collections.nCopies(newSamples.size(), sampleUpdateFields), user);
                }
            } else {
                // With no output type option, control samples that carry a sample type get the
                // most common type among the new samples.
                setBlankControlsSampleTypesToMostCommonSampleType(newSamples);
            }

            ExperimentTableEntry newSamplesEntry = null;
            // Reuses the first linked Sample table entry; only when none exists is a new
            // "Resulting Aliquots" entry created.
            List<ExperimentEntry> nextEntries = elnEntryManager.getLinkedEntries(experimentEntry);
            for (ExperimentEntry entry: nextEntries) {
                if (entry.getDataTypeName().equals("Sample")) {
                    if (entry instanceof ExperimentTableEntry) {
                        newSamplesEntry = (ExperimentTableEntry) entry;
                        break;
                    }
                }
            }
            if (newSamplesEntry == null) {
                // Placed directly after the aliquoting entry, linked to it and made dependent on
                // it; the aliquoting entry is then saved through setExperimentEntry.
                newSamplesEntry = notebookExperiment.addExperimentTableEntry("Resulting Aliquots", experimentEntry.getOrder() + 1, "Sample", user);
                newSamplesEntry.addRelatedEntryId(experimentEntry.getExperimentEntryId());
                newSamplesEntry.addDependency(experimentEntry);
                notebookExperiment.setExperimentEntry(experimentEntry, user);
            }
            notebookExperiment.addRecordsToTableEntry(newSamplesEntry, newSamples, user);
            newEntries.add(newSamplesEntry);
        } else {
            // On the task path the source samples are replaced by the aliquots, so later tasks see
            // only the new samples.
            TaskUtilManager.removeRecordsFromTask(activeTask, sourceSamples);
            TaskUtilManager.attachRecordsToTask(activeTask, newSamples);

            // The key is looked up in this task's options but removed from setUpTask, which is the
            // same task when setUp is false.
            String taskKey = TagUtilities.getTaskOptionKey(SetUpAliquotsTag.SET_UP_ALIQUOTS, taskOptions);
            setUpTask.getTask().removeTaskOption(taskKey);
        }

        if (isELN()) {
            dataMgmtServer.getNotebookExperimentManager(user);
            // ELN results list the entries collected in newEntries so that the notebook can show
            // them.
            final EnbPluginResult result = new EnbPluginResult();
            result.addExperimentEntryList(newEntries);
            return result;
        } else {
            return new PluginResult();
        }
    }

    /**
     * Walks the related entries of the aliquoting entry and stops at the first usable Sample or
     * Plate entry. A tracking entry is replaced by a Sample entry that depends on it, and plugin
     * entries are remembered as a fallback whose related entries are searched the same way. A
     * Sample entry yields its records; a Plate entry yields its plate wells, or its child Samples
     * when it has no wells. The returned entry is null when nothing matches, which run turns into
     * a ServerException.
     */
    @Override
    protected Pair<ExperimentEntry, List<RecordModel>> retrieveSampleEntryAndSamples(
            ExperimentEntry experimentEntry, NotebookExperiment notebookExperiment) throws RemoteException, ServerException {
        List<RecordModel> plateWells;
        final RecordModelManager recordModelManager = (RecordModelManager) exemplarContext.getInstance(RecordModelManager.class);
        final RecordModelInstanceManager instMan = recordModelManager.getInstanceManager();

        ExperimentEntry entry = null;
        List<Long> relatedEntries = experimentEntry.getRelatedEntryIdList();
        List<RecordModel> samples = new ArrayList<>();
        plateWells = new ArrayList<>();
        ExperimentEntry aliquotingGui = null;
        for (Long relatedEntry: relatedEntries) {
            ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
            Map<String,String> potentialTaskOptions = notebookExperiment
                .getEntryOptions(potentialSampleOrPlateEntry, user);
            // If we come across a tracking entry, then this isn't the entry we're interested in. We're interested
            // in the sample entry that depends on it
            if (potentialSampleOrPlateEntry instanceof ExperimentTableEntry &&
                    "ELNExperimentDetail".equals(((ExperimentTableEntry)potentialSampleOrPlateEntry).getEnbBaseDataType()) &&
                    potentialTaskOptions.containsKey("CONSUMABLE TRACKING")) {
                final com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager elnEntryManager =
                        (com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager) getManager(com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager.class);
                final Set<ExperimentEntry> dependentEntries = elnEntryManager.getEntriesDependOnThisEntry(notebookExperiment,
                        potentialSampleOrPlateEntry);
                // Takes the first form or table entry of type Sample that depends on the tracking
                // entry; if none exists, this related entry is skipped.
                potentialSampleOrPlateEntry = dependentEntries.stream()
                    .filter(dep -> dep instanceof ExperimentFormEntry || dep instanceof ExperimentTableEntry)
                    .filter(dep -> "Sample".equals(dep.getDataTypeName()))
                    .findFirst()
                    .orElse(null);
                if (potentialSampleOrPlateEntry == null) {
                    continue;
                }
            }
            // "Sample" is matched exactly here but case-insensitively below, while "Plate" is
            // matched case-insensitively in both places.
            if ("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName())
                || "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                // A plugin entry has no records to read, so it is kept as aliquotingGui and
                // searched only if no direct entry matches.
                if (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) {
                    aliquotingGui = potentialSampleOrPlateEntry;
                    continue;
                } else {
                    final List<DataRecord> sampleOrPlateRecords;
                    sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);

                    if ("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                        entry = potentialSampleOrPlateEntry;
                        samples = instMan.addExistingRecords(sampleOrPlateRecords);
                        break;
                    } else {
                        // Plate wells take priority; the child-sample lookup runs only when the
                        // plates have no wells.
                        final Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
                        if (!ListUtil.isBlank(attachedPlateWellRecords)) {
                            entry = potentialSampleOrPlateEntry;
                            plateWells = instMan.addExistingRecords(attachedPlateWellRecords);
                            break;
                        } else {
                            // Collects the Sample children of all plates into one list without
                            // repeats.
                            final List<DataRecord> attachedSampleRecords = ListUtil
                                    .concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                            entry = potentialSampleOrPlateEntry;
                            samples = instMan.addExistingRecords(attachedSampleRecords);
                            break;
                        }
                    }
                }
            }
        }

        // Fallback: the same search, run over the related entries of the plugin entry, without the
        // tracking-entry handling.
        if (entry == null && aliquotingGui != null) {
            relatedEntries = aliquotingGui.getRelatedEntryIdList();
            entry = null;
            samples = new ArrayList<>();
            for (Long relatedEntry: relatedEntries) {
                ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
                if ("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName())
                    || "Plate".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                    if (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) {
                        continue;
                    } else {
                        final List<DataRecord> sampleOrPlateRecords;
                        sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);
                        if ("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
                            entry = potentialSampleOrPlateEntry;
                            samples = instMan.addExistingRecords(sampleOrPlateRecords);
                            break;
                        } else {
                            final Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
                            if (!ListUtil.isBlank(attachedPlateWellRecords)) {
                                entry = potentialSampleOrPlateEntry;
                                plateWells = instMan.addExistingRecords(attachedPlateWellRecords);
                                break;
                            } else {
                                final List<DataRecord> attachedSampleRecords = ListUtil
                                        .concatUniqueCopy(dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "Sample", user));
                                entry = potentialSampleOrPlateEntry;
                                samples = instMan.addExistingRecords(attachedSampleRecords);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Non-empty plate wells win over samples, so a Plate entry with wells returns its wells.
        if (!ListUtil.isBlank(plateWells)) {
            return Pair.of(entry, plateWells);
        }
        return Pair.of(entry, samples);
    }

    /**
     * Create new aliquot samples for replicates etc.
     */
    protected List<DataRecord> createAliquots() throws Exception {
        // Reaching this base version means the subclass did not provide aliquot creation, and run
        // stops with this exception.
        throw new WorkflowException("createAliquots must be overridden");
    }


    /**
     * Groups aliquoting pairs by SampleId, optionally orders each group by destination plate and
     * well, and derives the target concentration, mass and volume. It builds one field map per
     * replicate with the next sample ids and passes them to addReplicateMapsToList. It also
     * records each matched source sample's remaining volume. Errors are collected so that every
     * bad row is shown before a CancelException is thrown.
     */
    protected void populateAliquotFieldMaps() throws Exception {
        // LinkedHashMultimap keeps the SampleId order produced by the sort in run and drops an
        // identical pair added twice under the same key.
        LinkedHashMultimap<String, DataRecordMapPair> multimap = LinkedHashMultimap.create();
        for (DataRecordMapPair aliquotingPair: aliquotingPairs) {
            multimap.put((String) aliquotingPair.getFields().get("SampleId"), aliquotingPair);
        }
        String sampleDelimiter = ExemplarConfig.getSampleDelimiter(managerContext);

        boolean error = false;
        for (String sampleId: multimap.keySet()) {
            // This local list shadows the field and may be replaced by its plate-sorted copy; the
            // field itself is what gets saved at the end.
            Collection<DataRecordMapPair> aliquotingPairs = multimap.get(sampleId);
            if (destinationPlateIdField != null) {
                List<DataRecordMapPair> allDataRecordMapPair = new ArrayList<DataRecordMapPair>(aliquotingPairs);
                Multimap<String, DataRecordMapPair> plateIdAndPairs = DataRecordMapPair.toMultimapFieldAndPair(allDataRecordMapPair, destinationPlateIdField);
                Set<String> plateIds = plateIdAndPairs.keySet();
                List<DataRecordMapPair> sortedAliquotingPairs = new ArrayList<DataRecordMapPair>();
                if (destinationWellPositionField != null) {
                    // Groups follow the key order of the plate multimap; within each plate,
                    // positions sort by column then row, e.g. "A2","B1","A1" becomes A1, B1, A2.
                    for (String plateId : plateIds) {
                        List<DataRecordMapPair> onePlate = new ArrayList<DataRecordMapPair>(plateIdAndPairs.get(plateId));
                        Collections.sort(onePlate, (pair1, pair2) -> {
                            String pos1 = (String) pair1.get(destinationWellPositionField);
                            String pos2 = (String) pair2.get(destinationWellPositionField);
                            if (StringUtils.isBlank(pos1)) {
                                return -1;
                            }
                            if (StringUtils.isBlank(pos2)) {
                                return 1;
                            }
                            // first sort by column number
                            final String col1 = pos1.substring(1);
                            // The column is everything after the first character, so "H12"
                            // compares as column "12", row 'H'.
                            final String col2 = pos2.substring(1);
                            if (!col1.equals(col2)) {
                                return IntegerAlphaNumericStringComparator.ALPHA_NUMERIC.compare(col1, col2);
                            }
                            // and then by row letter
                            return Character.compare(pos1.charAt(0), pos2.charAt(0));
                        });
                        sortedAliquotingPairs.addAll(onePlate);
                    }
                    aliquotingPairs = sortedAliquotingPairs;
                } else if (destinationWellColumnField != null && destinationWellRowField != null) {
                    // Same order when row and column live in separate fields: columns compared
                    // alphanumerically, then rows as strings.
                    for (String plateId : plateIds) {
                        List<DataRecordMapPair> onePlate = new ArrayList<DataRecordMapPair>(plateIdAndPairs.get(plateId));
                        Collections.sort(onePlate, (pair1, pair2) -> {
                            String col1 = (String) pair1.get(destinationWellColumnField);
                            String col2 = (String) pair2.get(destinationWellColumnField);
                            if (StringUtils.isBlank(col1)) {
                                return -1;
                            }
                            if (StringUtils.isBlank(col2)) {
                                return 1;
                            }
                            // first sort by column number
                            if (!col1.equals(col2)){
                                return IntegerAlphaNumericStringComparator.ALPHA_NUMERIC.compare(col1, col2);
                            }
                            // and then by row letter
                            String row1 = (String) pair1.get(destinationWellRowField);
                            String row2 = (String) pair2.get(destinationWellRowField);
                            if (StringUtils.isBlank(row1)) {
                                return -1;
                            }
                            if (StringUtils.isBlank(row2)) {
                                return 1;
                            }
                            return row1.compareTo(row2);
                        });
                        sortedAliquotingPairs.addAll(onePlate);
                    }
                    aliquotingPairs = sortedAliquotingPairs;
                }
            }
            // Removing the entry consumes the source sample, so it is matched for this group only.
            RecMapPair samplePair = sourceSamplePairsById.remove(sampleId);
            Double samplePairVolume = null;
            Map<String, Object> baseDestinationFields = null;
            Integer sampleIdDigits = null;
            if (samplePair != null) {
                // Switches to the source sample's own SampleId, which is the prefix for new ids
                // and the key into nextSampleIdDigits.
                sampleId = (String) samplePair.get("SampleId");
                DataRecord sample = samplePair.getDataRecord();
                sourceSamples.add(sample);
                // Copies inheritable source fields into aliquot field names; every non-control
                // replicate starts from this map.
                baseDestinationFields = aliquotHelper.mapFieldsToAliquotFields(samplePair.getFields(), sample.getDataTypeName(), "Sample");
                sampleIdDigits = nextSampleIdDigits.get(sampleId);
                if (sampleIdDigits == null) {
                    sampleIdDigits = 1;
                }
                samplePairVolume = (Double)samplePair.get("Volume");
            }
            for (RecMapPair aliquotingPair: aliquotingPairs) {
                boolean newControl = Boolean.TRUE.equals((Boolean)aliquotingPair.get(newControlField));
                // A non-control row without a matching source sample is reported and skipped, and
                // the error flag cancels the run after all groups are checked.
                if (samplePair == null && !newControl) {
                    this.displayError("No corresponding sample found for " + aliquotingDisplayName + " \"" + aliquotingPair + "\"");
                    error = true;
                    continue;
                }
                Long numReplicates = null;
                if (numReplicatesField != null) {
                    numReplicates = (Long) aliquotingPair.get(numReplicatesField);
                }
                // A missing or unset replicate count means one aliquot.
                if (numReplicates == null) {
                    numReplicates = 1L;
                }
                String concentrationUnits = (String) aliquotingPair.get(aliquotConcentrationField);
                Double startingConcentration = (Double) aliquotingPair.get(startConcField);
                Double targetConcentration = (Double) aliquotingPair.get(targetConcField);
                Double targetMass = (Double) aliquotingPair.get(targetMassField);
                Double targetVolume = (Double) aliquotingPair.get(targetVolField);
                Double diluentToUse = (Double) aliquotingPair.get(dilutantVolToUseField);
                Double volumeToUse = (Double) aliquotingPair.get(sourceVolToUseField);

                // With no target concentration given, the starting concentration is carried over.
                if (targetConcentration == null && startingConcentration != null) {
                    targetConcentration = startingConcentration;
                }
                // Fills in at most one missing value from the other two: conc 10 with vol 5 gives
                // mass 50; mass 50 with vol 5 gives conc 10; mass 50 with conc 10 gives vol 5. The
                // zero checks avoid dividing by zero.
                if (targetMass == null && targetConcentration != null && targetVolume != null) {
                    targetMass = targetConcentration * targetVolume;
                } else if (targetConcentration == null && targetMass != null && targetVolume != null && targetVolume != 0.0) {
                    targetConcentration = targetMass / targetVolume;
                } else if (targetVolume == null && targetMass != null && targetConcentration != null && targetConcentration != 0.0) {
                    targetVolume = targetMass / targetConcentration;
                }


                Map<String, Object> sampleFields;
                if (newControl) {
                    sampleFields = new HashMap<String, Object>();
                } else {
                    sampleFields = new HashMap<String, Object>(baseDestinationFields);
                    if (samplePairVolume != null) {
                        // Without an explicit source volume, the target volume is taken from the
                        // source for each replicate.
                        if (volumeToUse == null && targetVolume != null) {
                            volumeToUse = targetVolume;
                        }
                        if (volumeToUse != null) {
                            // Every replicate draws the same volume, e.g. 100 - 20 × 3 = 40; a
                            // result below zero is set to 0.0.
                            samplePairVolume = samplePairVolume - volumeToUse * numReplicates;
                            if (samplePairVolume < 0) {
                                samplePairVolume = 0.0;
                            }
                        }
                    }
                }
                List<Map<String, Object>> replicateMaps = new ArrayList<Map<String, Object>>(numReplicates.intValue());
                String destinationSampleId = null;
                boolean isFinal = false;
                // Controls reuse the row's own SampleId and OtherSampleId; real aliquots get new
                // sequential ids.
                for (int replicateCount = 0; replicateCount < numReplicates; replicateCount++) {
                    Map<String, Object> replicateFields = new HashMap<String, Object>(sampleFields);
                    if (newControl) {
                        replicateFields.put("IsControl", true);
                        replicateFields.put("SampleId", aliquotingPair.get("SampleId"));
                        replicateFields.put("OtherSampleId", aliquotingPair.get("OtherSampleId"));
                        destinationSampleId = (String) aliquotingPair.get("SampleId");
                    } else {
                        // The suffix counter persists across rows of the same source: with
                        // delimiter "-" and digits 3, two replicates get "S1-3" and "S1-4", and
                        // the next row starts at 5.
                        String finalSampleId = sampleId + sampleDelimiter + sampleIdDigits++;
                        replicateFields.put("SampleId", finalSampleId);
                        // Builds a comma-separated list of all replicate ids, e.g. "S1-3, S1-4",
                        // written back to the aliquoting row.
                        if (!isFinal) {
                            destinationSampleId =  finalSampleId;
                            isFinal = true;
                        } else {
                            destinationSampleId =  destinationSampleId+", "+finalSampleId;
                        }
                    }
                    if (targetConcentration != null)  replicateFields.put("Concentration", targetConcentration);
                    if (targetMass != null)           replicateFields.put("TotalMass", targetMass);
                    // Volume on the aliquot is the target volume if known, otherwise the source
                    // volume used.
                    if (targetVolume != null)         replicateFields.put("Volume", targetVolume);
                    else if (volumeToUse != null)     replicateFields.put("Volume", volumeToUse);
                    if (concentrationUnits != null && !concentrationUnits.isEmpty()) {
                        replicateFields.put("ConcentrationUnits", concentrationUnits);
                    }

                    replicateMaps.add(replicateFields);
                }

                if (aliquotDestinationSampleId != null) {
                    aliquotingPair.set(aliquotDestinationSampleId, destinationSampleId);
                }
                // An AliquotingException from the subclass is shown and flagged so that the
                // remaining rows are still processed.
                try {
                    addReplicateMapsToList(aliquotingPair, replicateMaps, newControl);
                } catch (AliquotingException e) {
                    this.displayError(e);
                    error = true;
                }
            }

            // Appended once per group that matched a source sample, in group order.
            if (samplePair != null) {
                sampleVolumes.add(samplePairVolume);
            }
        }

        if (error) {
            throw new CancelException();
        }

        // Saves the changes made to the aliquoting pairs, such as the destination SampleId, from
        // the full field list.
        DataRecordMapPair.setChangesToRecords(this.aliquotingPairs, managerContext);
    }

    protected void setCreatePlateTaskOption() throws Exception {
        // Only the key's presence matters; shouldRun tests for it and ignores the null value.
        activeTask.getTask().setTaskOption(activeTask.getActiveTaskId() + "_CREATED_PLATE", null);
    }

    protected void setCreateMatrixRackTaskOption() throws Exception {
        // Uses the same "_CREATED_PLATE" key as the plate variant, so either one blocks a repeat
        // ENTRY run on the task.
        activeTask.getTask().setTaskOption(activeTask.getActiveTaskId() + "_CREATED_PLATE", null);
    }

    /**
     * Helper method that add a list of replicate maps to the list of master maps.
     * @param aliquotingPair
     * @param replicateMaps
     */
    protected void addReplicateMapsToList(RecMapPair aliquotingPair, List<Map<String, Object>> replicateMaps, boolean newControl) throws Exception {
        throw new WorkflowException("addReplicateMapsToList must be overridden");
    }

    /**
     * Counts non-null ExemplarSampleType values by their string form and returns the one with the
     * highest count. It returns "" for a null list or when no type is present; on a tie the type
     * reached first in HashMap iteration order is kept, because only a strictly higher count
     * replaces it.
     */
    protected String getMostCommonExemplarSampleType(List<Map<String, Object>> fieldMap){
        if(fieldMap == null){
            return "";
        }
        Map<String, Integer> sampleTypeToCount = new HashMap<>();
        for(Map<String,Object> field : fieldMap){
            if(field.containsKey("ExemplarSampleType")){
                Object sampleTypeObj = field.get("ExemplarSampleType");
                if(sampleTypeObj != null){
                    Integer count = sampleTypeToCount.get(sampleTypeObj.toString());
                    if(count == null){
                        count = 0;
                    }
                    count++;
                    sampleTypeToCount.put(sampleTypeObj.toString(), count);
                }
            }
        }
        String mostCommonSampleType = "";
        for(String type : sampleTypeToCount.keySet()){
            // The first counted type seeds the comparison so that the lookup below finds a count
            // for it.
            if(mostCommonSampleType == null || mostCommonSampleType.trim().isEmpty()){
                mostCommonSampleType = type;
            }
            if(sampleTypeToCount.get(mostCommonSampleType) < sampleTypeToCount.get(type)){
                mostCommonSampleType = type;
            }
        }
        return mostCommonSampleType;
    }

    protected void setBlankControlsSampleTypesToMostCommonSampleType(List<DataRecord> newSamples)
            throws ServerException, RemoteException{
        // Sets the most common sample type only on records whose IsControl is TRUE and that
        // already have an ExemplarSampleType key; every other record gets an empty update map.
        if(newSamples == null || newSamples.isEmpty()){
            return;
        }
        List<Map<String, Object>> fieldMap = dataRecordManager.getFieldsForRecords(newSamples, user);
        List<Map<String, Object>> newFieldsList = new ArrayList<>();

        String mostPopularSampleType = getMostCommonExemplarSampleType(fieldMap);
        // Maps are added one per record, in record order, so the list lines up with newSamples.
        if (!StringUtils.isAllBlank(mostPopularSampleType)) {
            for (Map<String, Object> map : fieldMap) {
                Map<String, Object> newFields = new HashMap<>();
                newFieldsList.add(newFields);
                if (map.containsKey("IsControl")) {
                    // Only rows already flagged as controls and already carrying a sample-type
                    // field are changed; an unset flag is treated as not a control.
                    if (Boolean.TRUE.equals(map.get("IsControl"))) {
                        if (map.containsKey("ExemplarSampleType")) {
                            newFields.put("ExemplarSampleType", mostPopularSampleType);
                        }
                    }
                }
            }
        }

        // The list is empty only when no most-common type was found, and then no update is sent.
        if (newFieldsList.isEmpty()) {
            return;
        }

        dataRecordManager.setFieldsForRecords(newSamples, newFieldsList, user);
    }
}
