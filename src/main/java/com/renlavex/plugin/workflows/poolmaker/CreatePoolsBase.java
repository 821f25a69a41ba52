/*
 * Pools source samples into destination samples described by pooling protocol records, running
 * either on a notebook experiment entry or on a workflow active task. shouldRun reads the pool
 * maker option from the entry or task options and runs only when the pool type it captures equals
 * poolDataType. run then collects the protocol records and source samples and maps each source's
 * fields onto the destination sample named by each of its protocol rows. It merges those per
 * destination (summed volumes and masses, volume-weighted concentration, comma-joined strings),
 * assigns pool sample IDs, deducts used volume from the sources and adds the destinations as their
 * children. shouldRun stores taskOptions, which run reads again, so shouldRun must be called
 * first.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.AliquotHelper;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.managers.datarecord.DataRecordChangeManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.Sets;
import com.renlavex.sapioutils.tags.NotebookExperimentEntryKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.PoolMakerTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Base pooling plugin; poolDataType must be non-null by the time shouldRun compares it, and
 * getDestSamplesByLocation supplies the destination samples that run fills in.
 */
public class CreatePoolsBase extends ExemplarGenericPlugin {

  /**
   * Field type codes checked against the Sample field definitions; fields whose type is in this
   * set are merged into a pool as comma-joined text.
   */
  protected static final Set<Short> STRING_FIELD_TYPES =
      Sets.asHashSet(new Short[] {(short) 10, (short) 6, (short) 13});
  protected String poolDataType;
  protected DataRecordUtilManager dataRecordUtils;
  /**
   * Replaced in shouldRun by either the entry options or the task options; run looks up the smart
   * pooling switch and the output sample type option in it.
   */
  protected Map taskOptions = new HashMap<>();

  /**
   * Matches any option key containing SET OUTPUT SAMPLE TYPE, with optional whitespace between
   * OUTPUT, SAMPLE and TYPE.
   */
  private Pattern setSampleTypePattern =
      Pattern.compile(".*SET\\s+OUTPUT\\s*SAMPLE\\s*TYPE.*");

  /**
   * If this key is present, whatever its value, pools are not named after a shared base sample ID.
   */
  private final String DISABLE_SMART_POOLING_TAG = "DISABLE SMART POOLING";
  /**
   * Removed from the pool field list, so these values are never copied from source samples into a
   * pool.
   */
  private final String[] SYSTEM_FIELDS =
      {"CreatedBy", "DateCreated", "DataRecordName", "RecordId"};

  /**
   * Only subclasses are marked to run on task submit and entry validation with early ordering; an
   * instance of the base class keeps the defaults.
   */
  public CreatePoolsBase() {
    if (this.getClass() != CreatePoolsBase.class) {
      setTaskSubmit(true);
      setExperimentEntryValidation(true);
      setOrder(PluginOrder.EARLY.getOrder());
    }

  }

  /**
   * A run counts as ELN when there is a notebook experiment or when there is no active task at
   * all, so with neither present the ELN branches are taken.
   */
  protected boolean isELN() {
    return notebookExperiment != null || activeTask == null;
  }

  @Override
  protected boolean shouldRun() throws RemoteException, ServerException {

    String taskOptionValue;
    if (isELN()) {
      // Plugin entries carry no protocol records, so the pooler never runs on them.
      if (experimentEntry instanceof ExperimentPluginEntry) {
        return false;
      }
      taskOptionValue = TagUtilities
          .getTaskOptionValue(PoolMakerTag.POOL_MAKER, notebookExperiment.getEntryOptions(experimentEntry, user));
      taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
    } else {
      taskOptionValue = TagUtilities.getTaskOptionValue(PoolMakerTag.POOL_MAKER,
          activeTask.getTask().getTaskOptions());
      taskOptions = activeTask.getTask().getTaskOptions();
    }
    // A missing or blank pool maker value means this entry or task is not a pooling step.
    if (!StringUtils.isNotBlank(taskOptionValue)) {
      return false;
    }
    // The whole option value must match; group 1 is the pool type compared with poolDataType
    // below.
    Matcher matcher = PoolMakerTag.CREATE_POOL_TYPE.getRegex().matcher(taskOptionValue);
    if (!matcher.matches()) {
      return false;
    }

    // Run only if the pool type of the tag matches this plugin; in a workflow the task must not
    // have status 2.
    if (isELN()) {
      return poolDataType.equals(matcher.group(1));
    } else if (activeTask.getStatus() != 2) {
      return poolDataType.equals(matcher.group(1));
    }

    return false;

  }

  @SuppressWarnings("unchecked")
  @Override
  protected PluginResult run() throws Exception {

    ((SapioFoundationsLicenseManager) getInstance(SapioFoundationsLicenseManager.class))
        .checkLicense(SapioFoundationsLicense.Aliquot);

    // Sample field names are read here only to test later whether Sample has a TotalMass field.
    DataFieldDefinitions fieldDefs =
        dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Sample");
    List<String> sampleFieldNames = fieldDefs.getDataFieldNameList();
    List<DataRecord> poolingRecs = null;
    ExperimentEntry protocolEntry = null;
    String poolingProtocol;
    if (isELN()) {
      protocolEntry = experimentEntry;
      // The entry lookup returns one list per entry, so the lists are flattened into a single list
      // of protocol records.
      poolingRecs = notebookExperiment.getDataRecordsForExperimentEntry(Arrays.asList(experimentEntry), user)
          .stream()
          .flatMap(l -> l.stream()).collect(Collectors.toList());
      poolingProtocol = experimentEntry.getDataTypeName();
    } else {
      poolingRecs = activeTask.getAttachedDataRecords(user);
      poolingProtocol = activeTask.getDataTypeName();
    }

    // The message uses the plural display name of dataTypeName, not of the protocol type.
    if (poolingRecs.isEmpty()) {
      String pluralDisplayName =
          this.dataMgmtServer.getDataTypeManager(user).getPluralDisplayName(dataTypeName);
      throw new WorkflowException("No " + pluralDisplayName + " found attached to this task.");
    }


    ManagerContext managerContext = ServerManagerContext.from(this.exemplarContext);
    TaskUtilManager taskUtilManager = new TaskUtilManager(managerContext);
    ExperimentEntry sampleEntry = null;
    List<DataRecord> sourceSamples;
    if (isELN()) {
      // In ELN the samples come from the first related sample or plate entry; that entry is kept
      // so it can be returned in the result.
      Pair<ExperimentEntry, List<RecordModel>> sampleEntryAndSamples = retrieveSampleEntryAndSamples(experimentEntry, notebookExperiment);
      if (sampleEntryAndSamples != null) {
        sampleEntry = sampleEntryAndSamples.getKey();
        sourceSamples = RecordModelUtil.getDataRecordList(sampleEntryAndSamples.getValue());
      } else {
        sourceSamples = new ArrayList<>();
      }
    } else {
      sourceSamples = taskUtilManager.getSamplesFromTask(activeTask);
    }
    if (sourceSamples.isEmpty()) {
      throw new WorkflowException("No samples found attached to this task.");
    }
    // Resolves which protocol fields hold destination location, plate ID, volumes, mass and
    // concentration, based on the fields that are displayed.
    PoolingFieldNames poolingFieldNames = new PoolingFieldNames();
    List<String> displayedFields;
    if (isELN()) {
      displayedFields = dataMgmtServer.getDataFieldDefManager(user)
          .getDataFieldDefinitions(poolingProtocol).getDataFieldNameList();
    } else {
      displayedFields = activeTask.getDataFieldNameList(user);
    }
    poolingFieldNames.setPoolingFieldNames(poolingProtocol, displayedFields, dataMgmtServer, user);

    // Protocol rows are indexed by their SampleId, so one source sample can find several rows when
    // it goes into several destinations.
    List<DataRecordMapPair> allPoolingPairs = DataRecordMapPair.toDataRecordMapPairList(poolingRecs, managerContext);
    Multimap<Object, DataRecordMapPair> poolingPairsBySampleId = DataRecordMapPair
        .toMultimapFieldAndPair(allPoolingPairs, "SampleId");

    List<DataRecordMapPair> sourceSamplePairs =
        DataRecordMapPair.toDataRecordMapPairList(sourceSamples, managerContext);
    List<String> sourceSampleDataTypes =
        dataRecordManager.getDataTypeNameList(sourceSamples, user);
    dataRecordUtils = new DataRecordUtilManager(managerContext);
    AliquotHelper aliquotHelper = new AliquotHelper(managerContext);
    // Keyed by plate ID, or by "Tube" for rows without one, then by destination location, giving
    // the destination sample record.
    Map<String, Map<Object, DataRecord>> destSamplesByLocation =
        getDestSamplesByLocation(allPoolingPairs, poolingFieldNames);

    // Destination sample to the mapped field sets of every source that contributes to it; these
    // are merged per destination later.
    Multimap<DataRecord, Map<String, Object>> samplesWithMappedFields = HashMultimap.create();
    List<DataRecord> samplesToSetVolume = new ArrayList<DataRecord>();
    // samplesToSetVolume and sourceVolumes are parallel lists: entry i is the remaining volume for
    // record i.
    List<Object> sourceVolumes = new ArrayList<Object>(sourceSamples.size());
    // Holds one list per source sample, even when it is empty, so it stays aligned with
    // sourceSamples for addChildren.
    List<List<DataRecord>> sampleListsToAddAsChildren =
        new ArrayList<List<DataRecord>>(sourceSamples.size());
    String sampleDelimiter = new ExemplarConfig(managerContext).getSampleDelimiter();
    Map<DataRecord, Set<String>> baseSampleIdByDestSample = new HashMap<>();
    Set<String> poolSampleIds = new HashSet<String>();

    Pattern baseSampleIdPattern = null;
    if (!this.taskOptions.containsKey(DISABLE_SMART_POOLING_TAG)) {
      // Pattern to get base sample ID of non-pool samples
      baseSampleIdPattern = Pattern.compile("(.*)" + sampleDelimiter + "(\\d+)");
    }

    Map<DataRecord, Set<DataRecord>> protocolMap = new HashMap<>();
    // The index keeps sourceSamplePairs, sourceSampleDataTypes and sampleListsToAddAsChildren
    // aligned with sourceSamples.
    for (int sampleIndex = 0; sampleIndex < sourceSamples.size(); ++sampleIndex) {
      RecMapPair sourceSamplePair = sourceSamplePairs.get(sampleIndex);
      String sampleId = (String) sourceSamplePair.get("SampleId");
      Collection<DataRecordMapPair> poolingPairs = poolingPairsBySampleId.get(sampleId);
      List<DataRecord> samplesToAddAsChildren = new ArrayList<DataRecord>(poolingPairs.size());
      sampleListsToAddAsChildren.add(samplesToAddAsChildren);
      Double sourceVolume = (Double) sourceSamplePair.get("Volume");
      Double totalVolumeToUse = null;
      for (RecMapPair poolingPair : poolingPairs) {
        String destLocation = (String) poolingPair.get(poolingFieldNames.destinationPoolField);
        // A blank destination plate ID is treated as a tube, matching the "Tube" key of the
        // destination map.
        String plateId = StringUtils
            .isNotBlank((String) poolingPair.get(poolingFieldNames.destinationPlateIdField))
            ? (String) poolingPair.get(poolingFieldNames.destinationPlateIdField)
            : "Tube";
        DataRecord destSample = destSamplesByLocation.get(plateId).get(destLocation);
        // Collects the protocol records per destination so the final pool sample ID can be written
        // back to them.
        if (protocolMap.containsKey(destSample)) {
          protocolMap.get(destSample).add(poolingPair.getDataRecord());
        } else {
          protocolMap.put(destSample,
              new HashSet<>(Arrays.asList(poolingPair.getDataRecord())));
        }
        if (baseSampleIdPattern != null) {
          Matcher baseSampleIdMatcher = baseSampleIdPattern.matcher(sampleId);
          if (baseSampleIdMatcher.matches()) {
            String baseSampleId = baseSampleIdMatcher.group(1);
            // Stored as a LIKE pattern for the existing-pool query; base "S1" with delimiter "_"
            // gives "S1_P_%".
            poolSampleIds.add(baseSampleId + sampleDelimiter + "P" + sampleDelimiter + "%");
            if (baseSampleIdByDestSample.containsKey(destSample)) {
              baseSampleIdByDestSample.get(destSample).add(baseSampleId);
            } else {
              Set<String> baseSampleIdSet = new HashSet<>();
              baseSampleIdSet.add(baseSampleId);
              baseSampleIdByDestSample.put(destSample, baseSampleIdSet);
            }
          }
        }
        // Rows whose location maps to no destination add nothing to the pool or to the volume
        // taken from the source.
        if (destSample != null) {
          Map<String, Object> destSampleFields = aliquotHelper.mapFieldsToAliquotFields(
              sourceSamplePair.getFields(), sourceSampleDataTypes.get(sampleIndex),
              "Sample");
          // The source's own SampleId is kept so the merge can tell whether a pool comes from one
          // distinct source ID or several.
          destSampleFields.put("SampleId", sampleId);
          samplesToAddAsChildren.add(destSample);
          samplesWithMappedFields.put(destSample, destSampleFields);

          Double sourceVolumeToUse =
              (Double) poolingPair.get(poolingFieldNames.sourceVolToUseField);
          if (sourceVolumeToUse != null) {
            // Sums the volume this source gives across all its rows; it stays null if no row
            // states a volume to use.
            totalVolumeToUse =
                totalVolumeToUse == null ? sourceVolumeToUse : totalVolumeToUse + sourceVolumeToUse;
          }
          Double targetVolume = (Double) poolingPair.get(poolingFieldNames.targetVolField);
          // The destination's share is the target volume when given, otherwise the volume taken
          // from the source.
          if (targetVolume != null) {
            destSampleFields.put("Volume", targetVolume);
          } else if (sourceVolumeToUse != null) {
            destSampleFields.put("Volume", sourceVolumeToUse);
          }
          Double targetMass = (Double) poolingPair.get(poolingFieldNames.targetMassField);
          if (sampleFieldNames.contains("TotalMass")) {
            if (targetMass != null) {
              destSampleFields.put("TotalMass", targetMass);
            } else if (sourceVolumeToUse != null
                && poolingPair.get(poolingFieldNames.startConcField) != null) {
              destSampleFields.put("TotalMass",
                  sourceVolumeToUse * (Double) poolingPair.get(poolingFieldNames.startConcField));
            }
          }
          Double targetConcentration = (Double) poolingPair.get(poolingFieldNames.targetConcField);
          if (targetConcentration != null) {
            destSampleFields.put("Concentration", targetConcentration);
          } else if (targetMass != null && targetVolume != null && targetVolume > 0) {
            destSampleFields.put("Concentration", targetMass / targetVolume);
          }
        }
      }
      if (sourceVolume != null && totalVolumeToUse != null) {
        // A source holding 5 but asked for 8 triggers a warning and is set to 0 rather than a
        // negative volume.
        if (sourceVolume < totalVolumeToUse) {
          displayWarning(
              "The source sample \"" + sourceSamplePair + "\"  has insufficient volume.\r\n"
                  + "Requires " + totalVolumeToUse + " and has only " + sourceVolume);
          totalVolumeToUse = sourceVolume;
        }
        // Sources without a recorded volume, or whose rows give no volume to use, keep their
        // volume unchanged.
        samplesToSetVolume.add(sourceSamplePair.getDataRecord());
        sourceVolumes.add(sourceVolume - totalVolumeToUse);
      }
    }

    // newSampleIdByDestSample holds base-derived pool IDs; aliquotNumberBySampleId maps a prefix
    // such as "S1_P_" to the next free number.
    Map<DataRecord, String> newSampleIdByDestSample = new HashMap<>();
    Map<String, Integer> aliquotNumberBySampleId = new HashMap<>();
    // Query for pooled samples whose sample ID matches any of the source sample base IDs,
    // to avoid redundant sample IDs
    String whereClause = "";
    if (!poolSampleIds.isEmpty()) {
      // Builds one LIKE clause per base prefix joined by OR; the trailing " OR " is stripped
      // afterwards, and an empty clause skips the query.
      for (String poolSampleId : poolSampleIds) {
        whereClause += ("Sample".toUpperCase() + ".SAMPLEID LIKE '"
            + ReportTerm.escapeValue(poolSampleId) + "' OR ");
      }
    }
    whereClause = whereClause.replaceAll(" OR $", "");
    List<DataRecord> poolSamplesWithMatchingIds = new ArrayList<>();
    if (!StringUtils.isBlank(whereClause)) {
      poolSamplesWithMatchingIds
          .addAll(dataRecordManager.queryDataRecords("Sample", whereClause, user));
    }
    List<Object> existingPoolSampleIds = new ArrayList<Object>();
    if (!poolSamplesWithMatchingIds.isEmpty()) {
      existingPoolSampleIds
          .addAll(dataRecordManager.getValueList(poolSamplesWithMatchingIds, "SampleId", user));
    }
    // Group 1 is the text up to and including the first delimiter-P-delimiter, and group 2 is the
    // trailing number; "S1_P_4" gives prefix "S1_P_" and number 4.
    Pattern poolSampleIdPattern = Pattern.compile(
        "^((?:(?!" + sampleDelimiter + "P" + sampleDelimiter + ").)+" + sampleDelimiter + "P"
            + sampleDelimiter + ")(\\d+)$");
    for (Object existingPoolSampleId : existingPoolSampleIds) {
      Matcher poolSampleIdMatcher = poolSampleIdPattern.matcher((String) existingPoolSampleId);
      if (poolSampleIdMatcher.matches()) {
        String poolSampleId = poolSampleIdMatcher.group(1);
        int aliquotNumber = Integer.parseInt(poolSampleIdMatcher.group(2));
        // Keeps the highest existing number plus one, so existing "S1_P_2" and "S1_P_4" make the
        // next number 5.
        if (!aliquotNumberBySampleId.containsKey(poolSampleId)
            || aliquotNumber >= aliquotNumberBySampleId.get(poolSampleId)) {
          aliquotNumberBySampleId.put(poolSampleId, aliquotNumber + 1);
        }
      }
    }
    // If pooling ends up in ambiguous results, we don't know how to choose even if they share the
    // base sample ID
    if (!baseSampleIdByDestSample.isEmpty()) {
      for (DataRecord destSample : baseSampleIdByDestSample.keySet()) {
        // Only destinations fed from exactly one base ID get a base-derived name; with no existing
        // pool the number starts at 1 ("S1_P_1"), and the counter moves on so a second such
        // destination gets "S1_P_2".
        if (baseSampleIdByDestSample.get(destSample).size() == 1) {
          String baseSamplePoolId =
              baseSampleIdByDestSample.get(destSample).iterator().next() + sampleDelimiter + "P"
                  + sampleDelimiter;
          Integer aliquotNumber =
              aliquotNumberBySampleId.containsKey(baseSamplePoolId) ? aliquotNumberBySampleId
                  .get(baseSamplePoolId) : 1;
          aliquotNumberBySampleId.put(baseSamplePoolId, aliquotNumber + 1);
          newSampleIdByDestSample.put(destSample, baseSamplePoolId + aliquotNumber);
        }
      }
    }

    DataFieldDefinitions poolTypeDefs =
        dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Sample");

    // Existing child IDs of the sources set the next aliquot digit per parent, which is used to
    // name pools built from a single source ID.
    List<List<DataRecord>> childSampleLists = dataRecordUtils.getSampleChildren(sourceSamples);
    List<List<Object>> childSampleIdLists =
        dataRecordUtils.getValueLists(childSampleLists, "SampleId");
    List<Object> childSampleIds = ListUtils.flattenListRemoveDuplicates(childSampleIdLists);
    Map<String, Integer> nextSampleIdDigits = aliquotHelper.getNextSampleIdDigits(childSampleIds);


    // pooledSamples and pooledSampleFields are parallel lists written together in one
    // setFieldsForRecords call.
    List<DataRecord> pooledSamples = new ArrayList<DataRecord>(samplesWithMappedFields.keySet().size());
    List<Map<String, Object>> pooledSampleFields =
        new ArrayList<Map<String, Object>>(samplesWithMappedFields.keySet().size());
    DataRecordChangeManager dataRecordChangeManager = new DataRecordChangeManager(managerContext);
    List<DataRecord> sampleRecsToAccession = new ArrayList<DataRecord>();
    Map<DataRecord, Map<String, Object>> sampleRecToFields =
        new HashMap<DataRecord, Map<String, Object>>();
    // Each destination is built from a fresh field map flagged as pooled, with container type set
    // from the pool type.
    for (DataRecord sample : samplesWithMappedFields.keySet()) {
      Map<String, Object> sampleFields = new HashMap<String, Object>();
      sampleFields.put("IsPooled", true);

      if ("Sample".equalsIgnoreCase(poolDataType)) {
        sampleFields.put("ContainerType", "Tube");
      } else if ("PlateWell".equalsIgnoreCase(poolDataType)) {
        sampleFields.put("ContainerType", "Plate");
      }

      Collection<Map<String, Object>> sampleMaps = samplesWithMappedFields.get(sample);
      List<String> fieldNames = null;
      // Other pool types use their own field list and fail with a message if that data type has no
      // definitions.
      if (!"Sample".equalsIgnoreCase(poolDataType) && !"PlateWell".equalsIgnoreCase(poolDataType)) {
        DataFieldDefinitions defs = dataMgmtServer.getDataFieldDefManager(user)
            .getDataFieldDefinitions(poolDataType);
        if (defs == null) {
          throw new NullPointerException(poolDataType + " Data Type does not exist.");
        }
        fieldNames = defs.getDataFieldNameList();
      } else {
        fieldNames = dataMgmtServer.getDataFieldDefManager(user)
            .getDataFieldDefinitions("Sample").getDataFieldNameList();
      }

      fieldNames.removeAll(Arrays.asList(SYSTEM_FIELDS));

      List<Object> concentrations = new ArrayList<Object>();
      List<Object> volumes = new ArrayList<Object>();
      boolean calculate = true;
      for (String fieldName : fieldNames) {
        Collection<Object> values = null;
        // Volume, mass and concentration are kept as lists so equal values from different sources
        // all count; other fields use ordered sets so repeats collapse into one value.
        if ("Volume".equals(fieldName) || "TotalMass".equals(fieldName)
            || "Concentration".equals(fieldName)) {
          values = new ArrayList<Object>();
        } else {
          values = new LinkedHashSet<Object>();
        }
        for (Map<String, Object> mappedFields : sampleMaps) {
          Object obj = mappedFields.get(fieldName);
          if (obj != null) {
            values.add(obj);
          }
        }
        values.removeAll(Arrays.asList((Object) null));
        if (values.isEmpty()) {
          continue;
        }

        // One distinct source ID makes the pool an aliquot-style child: parent "S1" with next
        // digit 3 becomes "S1_3" and the digit moves to 4. Several IDs use the base-derived name
        // or wait for an accessioned ID.
        if ("SampleId".equals(fieldName)) {
          String sampleId = null;
          if (values.size() == 1) {
            String parentSampleId = (String) values.iterator().next();
            Integer nextDigit = nextSampleIdDigits.get(parentSampleId);
            if (nextDigit == null) {
              nextDigit = 1;
            }
            sampleId = parentSampleId + sampleDelimiter + nextDigit;
            nextSampleIdDigits.put(parentSampleId, nextDigit + 1);
          }

          else {
            if (newSampleIdByDestSample.containsKey(sample)) {
              sampleId = newSampleIdByDestSample.get(sample);
            } else {
              // No shared base sample ID; an accessioned pool ID is assigned below
              sampleRecsToAccession.add(sample);
              sampleRecToFields.put(sample, sampleFields);
            }
          }
          if (sampleId != null) {
            sampleFields.put("SampleId", sampleId);
            // Writes the new pool ID into the protocol rows' destination sample ID field, when the
            // protocol has one.
            for (DataRecord protocol : protocolMap.get(sample)) {
              if (StringUtils.isNotBlank(poolingFieldNames.aliquotDestinationSampleId)) {
                dataRecordChangeManager.setFieldOnRecord(protocol,
                    poolingFieldNames.aliquotDestinationSampleId, sampleId);
              }
            }
          }
        }

        else if ("Volume".equals(fieldName) || "TotalMass".equals(fieldName)) {
          // With a target volume or mass field the first value is taken as is; otherwise the
          // contributions are added, for example 5 + 7 = 12.
          if ((poolingFieldNames.targetVolField != null && "Volume".equals(fieldName))
              || (poolingFieldNames.targetMassField != null && "TotalMass".equals(fieldName))) {
            sampleFields.put(fieldName, values.iterator().next());
          } else {
            double total = 0;
            for (Object value : values) {
              total += (Double) value;
            }
            sampleFields.put(fieldName, total);
          }
        }

        else if ("Concentration".equals(fieldName)) {
          // All concentrations are gathered for the weighted average even when a target value is
          // already set.
          if (poolingFieldNames.targetConcField != null) {
            sampleFields.put(fieldName, values.iterator().next());
          }
          concentrations.addAll(values);
        }
        else if ("ConcentrationUnits".equals(fieldName)) {
          // Differing concentration units across sources turn off the concentration calculation
          // for this pool.
          if (values.size() == 1) {
            sampleFields.put(fieldName, values.iterator().next());
          } else {
            calculate = false;
          }
        } else if (STRING_FIELD_TYPES.contains(poolTypeDefs.get(fieldName).dataFieldType)) {
          values.remove("");
          String joinedValue = StringUtils.join(values, ',');
          if (StringUtils.isNotBlank(joinedValue)) {
            sampleFields.put(fieldName, joinedValue);
          }
        }

        // Volumes are gathered in the same source order as concentrations so both lists can be
        // paired by index.
        if ("Volume".equals(fieldName)) {
          volumes.addAll(values);
        }
      }
      if ("Sample".equalsIgnoreCase(poolDataType) || "PlateWell".equalsIgnoreCase(poolDataType)) {
        addOtherSampleIDsToPoolSample(sampleFields, sampleMaps);
      }
      // Now calculate the concentration of the pool, if possible.
      if (calculate && !concentrations.isEmpty() && !volumes.isEmpty()) {
        if (poolingFieldNames.targetVolField != null) {
          if (sampleFields.get("TotalMass") != null) {
            Double concentration = (Double) sampleFields.get("TotalMass")
                / (Double) volumes.get(0);
            if (!concentration.isNaN() && !concentration.isInfinite()) {
              sampleFields.put("Concentration", concentration);
            } else {
              displayWarning(
                  "Concentration evaluated was not a finite number for sample with Record ID "
                      + sampleFields.get("RecordId")
                      + ". Pool will not have concentration value.");
            }
          }
        } else {
          if (concentrations.size() != volumes.size()) {
            throw new WorkflowException(
                "The number of concentrations (" + concentrations.size()
                    + ") being pulled do not match up with the number of volumes (" + volumes.size()
                    + ") being pulled");
          }
          double numerator = 0;
          double denominator = 0;
          for (int index = 0; index < concentrations.size(); ++index) {
            numerator += (Double) concentrations.get(index) * (Double) volumes.get(index);
            denominator += (Double) volumes.get(index);
          }
          Double concentration = numerator / denominator;
          if (!concentration.isNaN() && !concentration.isInfinite()) {
            sampleFields.put("Concentration", concentration);
          } else {
            displayWarning(
                "Concentration evaluated was not a finite number for sample with Record ID "
                    + sampleFields.get("RecordId")
                    + ". Pool will not have concentration value.");
          }
        }
      }

      // Removes string values that would not fit: the limit is the smaller of 4000 and the field's
      // maximum length, and the length must be strictly below it, so a 50-character value in a
      // 50-character field is dropped.
      for (String fieldName : fieldNames) {
        if (STRING_FIELD_TYPES.contains(poolTypeDefs.get(fieldName).dataFieldType)) { 
          String sampleStr = (String) sampleFields.get(fieldName);

          if (sampleStr == null) {
            continue;
          }

          int valueLength = sampleStr.length();

          int lengthToCompare = 4000;

          DataFieldDefinition def = poolTypeDefs.get(fieldName);
          if (def instanceof StringFieldDefinition) {
            lengthToCompare = Math.min(lengthToCompare, ((StringFieldDefinition) def).maxLength);
          }

          boolean safeToSet = valueLength < lengthToCompare;

          if (!safeToSet) {
            sampleFields.remove(fieldName);
          }
        }
      }

      pooledSamples.add(sample);
      pooledSampleFields.add(sampleFields);
    }


    // Sorting by record ID gives accessioned IDs out in record ID order.
    sampleRecsToAccession.sort(Comparator.comparingLong(DataRecord::getRecordId));

    if (sampleRecsToAccession.size() > 0) {
      AccessionServiceBasicManager accessionMan =
          (AccessionServiceBasicManager) getInstance(AccessionServiceBasicManager.class);
      // Requests one "Pool-" prefixed ID per record in a single batch; poll hands them out in
      // order.
      LinkedList<String> idQueue = new LinkedList<String>(accessionMan.getAffixedIDsInBatch("Sample",
          "SampleId", sampleRecsToAccession.size(), "Pool-", "", null, 1000));

      for (DataRecord sampleRec : sampleRecsToAccession) {
        String sampleId = idQueue.poll();
        // This is the same map object already added to pooledSampleFields, so setting SampleId
        // here reaches the write below.
        Map<String, Object> sampleFields = sampleRecToFields.get(sampleRec);
        sampleFields.put("SampleId", sampleId);
        for (DataRecord protocol : protocolMap.get(sampleRec)) {
          if (StringUtils.isNotBlank(poolingFieldNames.aliquotDestinationSampleId)) {
            dataRecordChangeManager.setFieldOnRecord(protocol,
                poolingFieldNames.aliquotDestinationSampleId, sampleId);
          }
        }
      }
    }
    NotebookExperimentEntryKey entryKey = new NotebookExperimentEntryKey(setSampleTypePattern);
    String entryOption = TagUtilities.getExperimentEntryOptionValue(entryKey, taskOptions);
    if (StringUtils.isNotBlank(entryOption)) {
      String[] sampleTypes = entryOption.split(",");
      // Only a single non-blank type is applied; "DNA" is set on every pool, while "DNA,RNA" sets
      // nothing.
      if (sampleTypes.length == 1 && StringUtils.isNotBlank(sampleTypes[0].trim())) {
        String outputSampleType = StringUtils.trim(sampleTypes[0]);
        for (Map<String, Object> pooledSampleField : pooledSampleFields) {
          pooledSampleField.put("ExemplarSampleType", outputSampleType);
        }
      }
    }

    // Pool fields are written first, then remaining source volumes, then the pools are added as
    // children of their sources.
    dataRecordManager.setFieldsForRecords(pooledSamples, pooledSampleFields, user);

    if (!sourceVolumes.isEmpty()) {
      dataRecordUtils.setValuesForRecords(samplesToSetVolume, "Volume", sourceVolumes);
    }

    // Each source gets the destinations from its own list, built in the same order as
    // sourceSamples.
    dataRecordManager.addChildren(sourceSamples, sampleListsToAddAsChildren, user);

    // Stops before any entry or task is changed if the run was aborted.
    checkAborted();

    List<ExperimentEntry> newEntries = new ArrayList<ExperimentEntry>();

    if (isELN()) {
      List<ExperimentEntry> nextEntries =
          ((ElnEntryManager) getInstance(ElnEntryManager.class)).getLinkedEntries(protocolEntry);

      // Use the first linked sample table, or add a new one
      ExperimentTableEntry newSamplesEntry = null;
      // Reuses the first linked Sample table entry, if there is one, instead of creating a new
      // one.
      for (ExperimentEntry nextEntry : nextEntries) {
        if ("Sample".equals(nextEntry.getDataTypeName())
            && nextEntry instanceof ExperimentTableEntry) {
          newSamplesEntry = (ExperimentTableEntry) nextEntry;
          break;
        }
      }
      if (newSamplesEntry == null) {
        // A new results table goes just after the protocol entry and is related to and dependent
        // on it; both entries are saved so the link persists.
        newSamplesEntry =
            notebookExperiment.addExperimentTableEntry("Resulting Pools",
                protocolEntry.getOrder() + 1, "Sample", user);
        newSamplesEntry.addRelatedEntryId(experimentEntry.getExperimentEntryId());
        newSamplesEntry.addDependency(experimentEntry);
        notebookExperiment.setExperimentEntry(newSamplesEntry, user);
        notebookExperiment.setExperimentEntry(experimentEntry, user);
      }

      notebookExperiment.addRecordsToTableEntry(newSamplesEntry, pooledSamples, user);
      newEntries.add(newSamplesEntry);
    } else {
      // In a workflow the pools replace the sources on the task, and the set-up aliquots option is
      // removed from the earlier task that has it.
      taskUtilManager.removeRecordsFromTask(sourceSamples);
      logInfo("Number of pooled samples attaching to this task and next task: "
          + pooledSamples.size());
      taskUtilManager.attachRecordsToTask(pooledSamples);
      ActiveTask setUpTask = taskUtilManager
          .getPreviousTaskWithOption(SetUpAliquotsTag.SET_UP_ALIQUOTS.getRegex());
      if (setUpTask != null) {
        String setupAliquotsTaskKey = TagUtilities
            .getTaskOptionKey(SetUpAliquotsTag.SET_UP_ALIQUOTS, setUpTask.getTask().getTaskOptions());
        setUpTask.getTask().removeTaskOption(setupAliquotsTaskKey);
      }
    }

    // Stores the queued destination sample ID changes on the protocol records.
    dataRecordChangeManager.storeChanges();

    if (isELN()) {
      newEntries.add(sampleEntry);
      // Returns the results table and the source sample entry so both are refreshed.
      EnbPluginResult result = new EnbPluginResult();
      result.addExperimentEntryList(newEntries);
      return result;
    } else {
      return new PluginResult();
    }
  }


  /**
   * Add other sample IDs into the new pooled sample by collecting them from the samples in the pool.
   * If the other sample IDs are all the same, put that one into the new pooled sample, if they
   * differ, put all of them in with commas.
   * 
   * @param poolSampleFields
   * @param samplesInPoolFields
   */
  private void addOtherSampleIDsToPoolSample(Map<String, Object> poolSampleFields,
      Collection<Map<String, Object>> samplesInPoolFields) {
    // Collects distinct non-blank other sample IDs, sorts them with alpha-integer ordering and
    // writes them comma-joined; nothing is written if none are found.
    Set<String> theSet = new HashSet<String>();
    for (Map<String, Object> sampleFields : samplesInPoolFields) {
      if (StringUtils.isNotBlank((String) sampleFields.get("OtherSampleId"))) {
        theSet.add((String) sampleFields.get("OtherSampleId"));
      }
    }
    ArrayList<String> sortedList = new ArrayList<String>(theSet);
    Collections.sort(sortedList, AlphaIntegerStringComparator.ALPHA_INTEGER);
    String otherSampleId = StringUtils.join(sortedList, ",");
    if (!StringUtils.isBlank(otherSampleId)) {
      poolSampleFields.put("OtherSampleId", StringUtils.join(sortedList, ","));
    }
  }

  /**
   * Find the first related entry of the given entry that holds samples or plates.
   *
   * @param thisEntry The pooling entry.
   * @param notebookExperiment The overall {@link NotebookExperiment} with all the steps in it.
   * @return The {@link ExperimentEntry} with samples or plates and the sample or plate well
   *         {@link RecordModel}s; the entry is null if no such related entry was found.
   * @throws ServerException
   * @throws RemoteException
   */
  Pair<ExperimentEntry, List<RecordModel>> retrieveSampleEntryAndSamples(
      ExperimentEntry thisEntry, NotebookExperiment notebookExperiment) throws RemoteException, ServerException {
    // Walks related entries in order and stops at the first non-plugin Sample or Plate entry. A
    // consumable tracking detail table stands in for its first dependent Sample form or table
    // entry, and one with no such dependent entry is skipped. A plate entry yields its wells, or
    // the plates' child samples if there are no wells. With no match, the entry in the pair is
    // null and the list is empty.
    RecordModelInstanceManager instMan = ((RecordModelManager) exemplarContext
        .getInstance(RecordModelManager.class))
        .getInstanceManager();
    List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
    ExperimentEntry entry = null;
    List<RecordModel> samples = new ArrayList<>();
    List<RecordModel> plateWells = new ArrayList<>();
    for (Long relatedEntry : relatedEntries) {
      ExperimentEntry potentialSampleOrPlateEntry = notebookExperiment
          .getExperimentEntry(relatedEntry, user);
      Map<String, String> potentialTaskOptions = notebookExperiment.getEntryOptions(
          potentialSampleOrPlateEntry,
          user);
      if (potentialSampleOrPlateEntry instanceof ExperimentTableEntry
          && "ELNExperimentDetail".equals(
              ((ExperimentTableEntry) potentialSampleOrPlateEntry).getEnbBaseDataType())
          && potentialTaskOptions.containsKey("CONSUMABLE TRACKING")) {
        Set<ExperimentEntry> dependentEntries =
            ((com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager) getInstance(
                com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager.class)).getEntriesDependOnThisEntry(
                    notebookExperiment, potentialSampleOrPlateEntry);
        potentialSampleOrPlateEntry = dependentEntries.stream()
            .filter(dep -> dep instanceof ExperimentFormEntry || dep instanceof ExperimentTableEntry)
            .filter(dep -> "Sample".equals(dep.getDataTypeName()))
            .findFirst()
            .orElse(null);
      }
      // A related entry with no dependent sample entry found above is skipped.
      if (potentialSampleOrPlateEntry == null) {
        continue;
      }
      if ("Sample".equals(potentialSampleOrPlateEntry.getDataTypeName()) || "Plate"
          .equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
        if (potentialSampleOrPlateEntry instanceof ExperimentPluginEntry) {
          continue;
        }
        // samples or plates
        List<DataRecord> sampleOrPlateRecords =
            notebookExperiment.getDataRecordsForExperimentEntry(potentialSampleOrPlateEntry, user);
        if ("Sample".equalsIgnoreCase(potentialSampleOrPlateEntry.getDataTypeName())) {
          entry = potentialSampleOrPlateEntry;
          samples = instMan.addExistingRecords(sampleOrPlateRecords);
        } else {
          Collection<DataRecord> attachedPlateWellRecords =
              HTPoolingUtility.getPlateWellsFromPlates(exemplarContext, sampleOrPlateRecords);
          if (!ListUtil.isBlank(attachedPlateWellRecords)) {
            entry = potentialSampleOrPlateEntry;
            plateWells = instMan.addExistingRecords(attachedPlateWellRecords);
          } else {
            List<DataRecord> attachedSampleRecords = ListUtil.concatUniqueCopy(
                dataRecordManager.getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords),
                    "Sample", user));
            entry = potentialSampleOrPlateEntry;
            samples = instMan.addExistingRecords(attachedSampleRecords);
          }
        }
        break;
      }
    }
    // Plate wells win over samples when any were found.
    if (!ListUtil.isBlank(plateWells)) {
      return Pair.of(entry, plateWells);
    }
    return Pair.of(entry, samples);
  }

  /**
   * Returns an empty map here; run expects plate ID (or "Tube") to destination location to
   * destination sample.
   */
  protected Map<String, Map<Object, DataRecord>> getDestSamplesByLocation(
      List<DataRecordMapPair> allPoolingPairs, PoolingFieldNames poolingFieldNames)
      throws Exception {
    return Collections.emptyMap();
  }
}
