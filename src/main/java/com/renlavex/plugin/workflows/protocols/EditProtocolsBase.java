package com.renlavex.plugin.workflows.protocols;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.CsvHelper;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.consumable.QCConsumableTrackingTag;
import com.renlavex.tags.experimentsandprotocols.EnableEditingOfSampleLevelDetailsButtonTag;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Base plugin to map Experiment data to protocols. The plugin determines the protocol data type
 * for the task and processes all protocol records of that type attached to the task. The shared
 * field values of the protocols are compared with the Experiment field value(s), where the
 * Experiment value is either its own value or in comma-separated form.
 *
 * <p>When the sample level table is shown, edited string values are aggregated and pushed to the
 * Experiment level.
 *
 * <p>Otherwise, if any combinations of field values between the Experiment and the protocols yield
 * different values, the plugin will prompt the user to either keep the protocol values, or
 * overwrite the protocol values with Experiment values
 */
public class EditProtocolsBase extends DefaultGenericPlugin {
  private final String CONSUMABLE_TRACKING_TAG = "CONSUMABLE TRACKING";
  private final String REAGENT_TRACKING_TAG = "REAGENT TRACKING";
  private final String EDIT_PROTOCOLS_BUTTON_VALUE = "EDIT PROTOCOLS BUTTON";
  /**
   * Captures everything inside the first "(" after "PROTOCOL DATA TYPE NAME" up to the last ")" in
   * the option text, so "PROTOCOL DATA TYPE NAME (MyProtocol)" yields "MyProtocol".
   */
  private final Pattern PROTOCOL_DATATYPE_NAME =
      Pattern.compile(".*PROTOCOL DATA TYPE NAME\\s*\\((.+)\\).*");

  /**
   * Matches type names ending in "Protocol" with optional digits, or in "Datum" preceded by "Rgt",
   * "Reagent" or "InstrumentConsumable"; for example "LibPrepProtocol2" and "QcReagentDatum" both
   * match.
   */
  private final Pattern PROTOCOL_PATTERN =
      Pattern.compile("^.*(?:(?:Protocol[\\d]*)|(?:(?:(?:R(?:ea)?g(?:en)?t)|(?:InstrumentConsumable))Datum))$");

  private final String DATE_COMPARE_PATTERN = "MMM dd, yyyy";

  /**
   * Filled by mapExperimentToProtocols before any default comparison and read by
   * protocolValueMatchesDefaultValue; calling that comparison earlier dereferences null.
   */
  Map<String, Long> protocolSampleIdsToDatesCreated = null;
  /**
   * Field name to default value for the current protocol type. Entries are overwritten on each run
   * and never removed.
   */
  Map<String, Object> fieldNamesToDefaultValues = new HashMap<>();

  /**
   * The editing button is shown when a consumable or reagent tracking tag carries the
   * edit-protocols value in its option, or when the sample-level editing tag is present; any
   * lookup failure hides it.
   */
  protected boolean shouldRunOnTask(ActiveTask activeTask) {
    if (activeTask != null) {
      try {
        Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
        if (taskOptions == null) {
          return false;
        }

        // Both the tag and a non-blank option containing "EDIT PROTOCOLS BUTTON" are required; the
        // tag alone is not enough.
        if ((TaskUtilManager.hasTaskTags(activeTask, true, Pattern.compile(CONSUMABLE_TRACKING_TAG))
            && StringUtils.isNotBlank(taskOptions.get(CONSUMABLE_TRACKING_TAG))
            && taskOptions.get(CONSUMABLE_TRACKING_TAG).contains(EDIT_PROTOCOLS_BUTTON_VALUE))
            || (TaskUtilManager.hasTaskTags(activeTask, true, Pattern.compile(REAGENT_TRACKING_TAG))
                && StringUtils.isNotBlank(taskOptions.get(REAGENT_TRACKING_TAG))
                && taskOptions.get(REAGENT_TRACKING_TAG).contains(EDIT_PROTOCOLS_BUTTON_VALUE))) {
          return true;
        }
        return TaskUtilManager.isTagInTask(
            activeTask, EnableEditingOfSampleLevelDetailsButtonTag.class);
      } catch (RemoteException
          | InstantiationException
          | IllegalAccessException exception) {
        exception.printStackTrace();
      }
    }
    return false;
  }

  protected PluginResult mapExperimentToProtocols(boolean showSampleLevelTable) throws Throwable {
    if (activeTask == null) {
      throw new UnsupportedOperationException("activeTask can't be null");
    }

    Map<String, String> activeTaskTaskOptions = activeTask.getTask().getTaskOptions();
    boolean trackQcConsumables =
        TaskUtilManager.isTagInTask(activeTask, QCConsumableTrackingTag.class);

    DataFieldDefinitionManager dfdm = dataMgmtServer.getDataFieldDefManager(user);
    DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
    String protocolDataType = null;
    // Get the protocol data type based on task tags. If the task option doesn't
    // contain the data type name, check if a data object has been attached
    // to the task with the pattern "*Protocol" or "*ProtocolN" where N is a number
    if (trackQcConsumables) {
      protocolDataType = activeTask.getDataTypeName();
    } else {
      protocolDataType = getProtocolDataType(activeTaskTaskOptions);
    }

    DataFieldDefinitions protocolDefs = dfdm.getDataFieldDefinitions(protocolDataType);
    if (protocolDefs == null) {
      throw new WorkflowException("Given protocol DataType doesn't exist");
    }

    // Collected once per run so default comparisons and blanking can look defaults up by field
    // name without the definitions.
    for (DataFieldDefinition definition : protocolDefs.getDataFieldDefinitionList()) {
      fieldNamesToDefaultValues.put(definition.dataFieldName, definition.getDefaultValue());
    }

    // Attempt to retrieve the protocols from the task
    List<DataRecord> records = null;
    if (trackQcConsumables) {
      // In QC mode the protocol records are children of the samples and are created when missing,
      // so this list can hold records created during this call.
      records = consumableUtilsGetQcReagentRecords(protocolDataType);
    } else {
      records = activeTask.getAttachedDataRecords(protocolDataType, user);
    }
    List<DataRecordMapPair> attachedProtocols = DataRecordMapPair.toDataRecordMapPairList(records, managerContext);

    // If there is no protocol attached to the task throw an error
    if (attachedProtocols == null || attachedProtocols.isEmpty()) {
      throw new WorkflowException(
          "No protocols of the type "
              + protocolDataType
              + " are attached to this task.");
    }

    //create map of SampleIds to the date this protocol was created
    // used to inject @today to default value and check for differences
    protocolSampleIdsToDatesCreated = new HashMap<>();
    // The cast assumes DateCreated is stored as a Long; the map feeds "@today" default
    // comparisons.
    for (DataRecordMapPair protocol : attachedProtocols) {
      protocolSampleIdsToDatesCreated.put(protocol.getSampleId(), (Long)protocol.get("DateCreated"));
    }

    DataRecordMapPair workflowExperiment = null;
    if (trackQcConsumables) {
      workflowExperiment = new DataRecordMapPair(dataRecord, dataRecord.getFields(user));
    } else {
      workflowExperiment = getWorkflowExperiment(drum);
    }

    // Filter the displayed fields to only shared Experiment and Protocol fields.
    List<String> visibleSharedExperimentFieldList =
        getFieldsThatMatchThisDefinition(protocolDefs, activeTask.getDataFieldNameList(user));
    // System and identity fields are never compared or pushed between experiment and protocols.
    visibleSharedExperimentFieldList.removeAll(
        Arrays.asList(
            "RecordId",
            "ActiveWorkflowId",
            "ExperimentId",
            "CreatedBy",
            "DateCreated",
            "DataRecordName",
            "SampleId",
            "OtherSampleId"));

    Map<String, Object> visibleSharedExperimentFieldMap = new HashMap<>();
    copyEntriesFromMapToMap(
        visibleSharedExperimentFieldList,
        workflowExperiment.getFields(),
        visibleSharedExperimentFieldMap);

    List<String> fieldsToShowForProtocols = new ArrayList<>(visibleSharedExperimentFieldList);
    // SampleId and OtherSampleId go back in for display only; they stay out of
    // visibleSharedExperimentFieldList so they are never compared or written back.
    fieldsToShowForProtocols.addAll(
        Arrays.asList(
            "SampleId",
            "OtherSampleId"));

    // Get the field definitions
    DataFieldDefinitions fieldDefsForShownFields =
        getFieldDefinitionsForOnlyTheseFields(protocolDefs, fieldsToShowForProtocols);

    // Create a map of values for the displayed fields from the attached protocol
    // records. This is used
    // to compare to the post-edit values to determine which fields need to be
    // updated
    List<Map<String, Object>> originalProtocolFieldMapList =
        createFieldMapListCopyWithEntriesOnlyForTheseFields(
            fieldsToShowForProtocols, DataRecordMapPair.getFieldList(attachedProtocols));

    // We'll modify this list to reset default values to null (prevents user confusion)
    List<Map<String, Object>> defaultBlankedProtocolFieldMapList =
        createFieldMapListCopyWithEntriesOnlyForTheseFields(
            fieldsToShowForProtocols, DataRecordMapPair.getFieldList(attachedProtocols));

    List<Map<String, Object>> blanksReplacedProtocolFieldMapList =
        createFieldMapListCopyWithEntriesOnlyForTheseFields(
            fieldsToShowForProtocols, DataRecordMapPair.getFieldList(attachedProtocols));

    List<Map<String, Object>> postEditProtocolFieldMapList =
        createFieldMapListCopyWithEntriesOnlyForTheseFields(
            fieldsToShowForProtocols, DataRecordMapPair.getFieldList(attachedProtocols));
    // Before displaying the fields, we need to determine which fields are
    // completely null or empty
    // or defaults for all samples. Ignore these fields
    Set<String> fieldsAllBlankOrDefaultOnProtocols =
        getFieldsThatAreAllBlankOrDefault(
            originalProtocolFieldMapList, visibleSharedExperimentFieldList, protocolDefs);
    //also replace any default values with null to prevent confusion
    replaceDefaultValuesWithBlank(
        fieldsAllBlankOrDefaultOnProtocols, defaultBlankedProtocolFieldMapList, protocolDefs);
    // Order matters: defaults are blanked first so the next step then fills those same blanks with
    // experiment values.
    replaceDefaultValuesWithBlank(
        fieldsAllBlankOrDefaultOnProtocols, blanksReplacedProtocolFieldMapList, protocolDefs);
    replaceBlanksWithExperimentValues(
        fieldsAllBlankOrDefaultOnProtocols,
        visibleSharedExperimentFieldMap,
        blanksReplacedProtocolFieldMapList);

    if (showSampleLevelTable) {
      // Display a table to the user that allows the edit of the
      // attached protocol fields
      String description =
          "Experiment values are automatically copied and tracked on the Sample level. If necessary, these fields may be tracked individually allowing for Sample specific data. \n\nIf the Experiment level values change after modifying Sample details, a prompt will appear asking to overwrite Sample details with the new Experiment values or to maintain the Sample specific tracking.";
      // Shows protocols with experiment values already filled into all-blank fields, so that
      // substitution alone is not seen as a user edit afterwards.
      postEditProtocolFieldMapList =
          this.clientCallback.showTableEntryDialog(
              "Edit Sample Level Details",
              description,
              fieldDefsForShownFields,
              blanksReplacedProtocolFieldMapList);

      // A cancelled dialog returns null and ends the run successfully with nothing saved.
      if (postEditProtocolFieldMapList == null) {
        return new PluginResult(true);
      }

      // Note that we push the sample changes to the experiment first since we are
      // directly setting the experiment values from the table
      pushSampleChangesToExperiment(workflowExperiment.getDataRecord(), postEditProtocolFieldMapList);
      // Protocols are paired with their original fields again so the row indexes line up with the
      // table lists.
      setUserChangedProtocolFields(
          DataRecordMapPair.toDataRecordMapPairList(
              DataRecordMapPair.getDataRecordList(attachedProtocols),
              DataRecordMapPair.getFieldList(attachedProtocols)),
          blanksReplacedProtocolFieldMapList,
          postEditProtocolFieldMapList,
          visibleSharedExperimentFieldList);
    } else {

      // Now, we can either overwrite the protocol values with Experiment values, or
      // the other way around.
      // Perform the comparison both ways in order to provide the user with context as
      // to why there is
      // a mismatched prompt
      Set<String> fieldsWithDifferences =
          checkForDifferencesBetweenExperimentAndSamples(
              visibleSharedExperimentFieldMap,
              defaultBlankedProtocolFieldMapList,
              visibleSharedExperimentFieldList,
              fieldDefsForShownFields);

      // We've compared the values, now show a prompt of which behavior the user wants
      // to implement
      String message =
          "Differences have been detected between one or more protocol values "
              + "and the experiment. \n"
              + "How would you like to proceed?";
      String[] options = {"Use experiment values", "Keep protocol values", "Return to task"};
      int selection = -1;
      // When nothing differs, no prompt is shown and selection stays -1, which is neither "return"
      // nor "overwrite", so only all-blank protocol fields are filled.
      if (!fieldsWithDifferences.isEmpty()) {
        selection =
            this.clientCallback.showOptionDialog(
                "Differences Detected", message, options, 2);
      }
      // Option 2 is "Return to task"
      if (selection == 2) {
        return new PluginResult(false);
      }

      // Option 0 is "Use experiment values"
      pushExperimentChangesToProtocols(
          fieldsWithDifferences,
          visibleSharedExperimentFieldMap,
          defaultBlankedProtocolFieldMapList,
          selection == 0);
      // Writes every shown field of every protocol, including values blanked from defaults, so an
      // unchanged default can be saved back as null.
      this.dataRecordManager.setFieldsForRecords(
          DataRecordMapPair.getDataRecordList(attachedProtocols), defaultBlankedProtocolFieldMapList, user);
    }
    return new PluginResult(true);
  }

  /**
   * Obtain the protocol data type from the current task options
   *
   * @param taskOptions The task options to obtain the protocol data type name from
   * @return Human friendly Data Type name as a String
   * @throws WorkflowException if the protocol data type cant be obtained
   */
  protected String getProtocolDataType(Map<String, String> taskOptions)
      throws WorkflowException,
          RemoteException,
          InstantiationException,
          IllegalAccessException,
          ServerException {
    // The value from the sample-level editing tag option comes first; consumable or reagent
    // tracking and attached types are the fallback.
    String protocolValue = TagUtilities.getTaskOptionValue(EnableEditingOfSampleLevelDetailsButtonTag.class, taskOptions);
    String protocolDataType = "";
    if (StringUtils.isNotBlank(protocolValue)) {
      Matcher protocolMatcher =
          EnableEditingOfSampleLevelDetailsButtonTag.PROTOCOL_DATATYPE_NAME
              .getRegex()
              .matcher(protocolValue);
      if (protocolMatcher.matches()) {
        protocolDataType = protocolMatcher.group(1);
      }
    }
    if (StringUtils.isBlank(protocolDataType)) {
      protocolDataType = consumableUtilsGetProtocolDataType(activeTask);
    }

    if (StringUtils.isBlank(protocolDataType)) {
      throw new WorkflowException("Protocol data type name not found. Unable to proceed");
    }

    return protocolDataType;
  }

  /**
   * Checks whether there are any field differences between two maps with String keys and Object
   * values. Returns true if there is any single difference between field objects.
   *
   * @param oldFields Old map containing key/value pairs to compare.
   * @param newFields New map containing key/value pairs to compare.
   * @return true if there is any difference, else false
   */
  protected boolean hasChangedFields(
      Map<String, Object> oldFields, Map<String, Object> newFields) {
    // Uses the union of keys, so a key present in only one map counts as changed unless its value
    // there is null.
    Set<String> fieldNames = new HashSet<>(oldFields.keySet());
    fieldNames.addAll(newFields.keySet());
    for (String fieldName : fieldNames) {
      Object oldField = oldFields.get(fieldName);
      Object newField = newFields.get(fieldName);
      if ((oldField == null && newField == null)
          || (oldField != null && newField != null && oldField.equals(newField))) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns a subset of a group of strings that match a field definition.
   *
   * @param source Field definition to compare
   * @param fields Group of fields to compare
   * @return group of field definitions that exist both in the passed group and the field
   *     definition
   */
  protected List<String> getFieldsThatMatchThisDefinition(
      DataFieldDefinitions source, Collection<String> fields) {
    List<String> ret = new ArrayList<>();
    // The result follows definition order, not the order of fields.
    for (DataFieldDefinition def : source.getDataFieldDefinitionList()) {
      if (fields.contains(def.dataFieldName)) {
        ret.add(def.dataFieldName);
      }
    }
    return ret;
  }

  protected List<Map<String, Object>> createFieldMapListCopyWithEntriesOnlyForTheseFields(
      Iterable<String> fields, List<Map<String, Object>> sourceFieldsList) {
    List<Map<String, Object>> retFieldsList = new ArrayList<>();
    for (Map<String, Object> sourceFields : sourceFieldsList) {
      Map<String, Object> destFields = new HashMap<>();
      copyEntriesFromMapToMap(fields, sourceFields, destFields);
      retFieldsList.add(destFields);
    }
    return retFieldsList;
  }

  protected void copyEntriesFromMapToMap(
      Iterable<String> fields,
      Map<String, Object> source,
      Map<String, Object> destination) {
    for (String field : fields) {
      destination.put(field, source.get(field));
    }
  }

  /**
   * Returns a new field definition which only contains the passed fields. The new field definition
   * will not include fields that are not also part of the passed whitelist of fields. This method
   * will completely remove system fields such as RecordId and ActiveWorkflowId
   *
   * @param source Original field definition from which fields are obtained
   * @param whitelist Whitelist of obtained fields. These fields must exist within the source.
   * @return new list of field definitions containing only fields included on the whitelist.
   */
  protected DataFieldDefinitions getFieldDefinitionsForOnlyTheseFields(
      DataFieldDefinitions source, Collection<String> whitelist) {
    // System fields are removed first, so whitelisted system fields still do not appear.
    DataFieldDefinitions retDefs = FormBuilder.copyAndRemoveSystemFields(source);
    for (DataFieldDefinition def : source.getDataFieldDefinitionList()) {
      if (!whitelist.contains(def.dataFieldName)) {
        retDefs.remove(def.dataFieldName);
      }
    }
    return retDefs;
  }

  /**
   * This method will set the post-edit protocol values for each field that the user has edited in
   * the table. The protocol values shown before the edit and the post-edit values are passed to
   * determine which fields have changed. Each changed field will be pushed to the associated
   * protocol records with the post-edit value of that field.
   *
   * @param recordsToUpdate Protocol records to be updated with new values
   * @param nonblankFieldMapList The fields of the protocols as shown to the user before the edit
   * @param postEditFieldMapList The fields of the protocols after the user edit
   * @param fieldUpdateWhiteList A white list of fields to show the user and allows updates for
   */
  protected void setUserChangedProtocolFields(
      List<DataRecordMapPair> recordsToUpdate,
      List<Map<String, Object>> nonblankFieldMapList,
      List<Map<String, Object>> postEditFieldMapList,
      List<String> fieldUpdateWhiteList)
      throws RemoteException, ServerException {
    // Determine which fields require updating
    List<DataRecord> changedRecords = new ArrayList<>();
    List<Map<String, Object>> changedFieldsList = new ArrayList<>();
    Set<String> changedFields = new HashSet<>();
    // Pass one marks a field as changed if any row differs; pass two then writes that field for
    // every row, including unchanged ones. Rows are matched by index across all three lists, which
    // must line up.
    for (String fieldName : fieldUpdateWhiteList) {
      for (int i = 0; i < recordsToUpdate.size(); i++) {
        Map<String, Object> oldFields = nonblankFieldMapList.get(i);
        Map<String, Object> newFields = postEditFieldMapList.get(i);
        Object oldValue = oldFields.get(fieldName);
        Object newValue = newFields.get(fieldName);
        if (newValue == null && oldValue != null) {
          changedFields.add(fieldName);
        } else if (newValue != null && !newValue.equals(oldValue)) {
          changedFields.add(fieldName);
        }
      }
    }

    // Get a list of the number of field updates required and the associated
    // records to update
    for (String changedField : changedFields) {
      for (int i = 0; i < recordsToUpdate.size(); i++) {
        DataRecordMapPair recordPair = recordsToUpdate.get(i);
        Map<String, Object> newFields = postEditFieldMapList.get(i);
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put(changedField, newFields.get(changedField));
        // One single-field update map per record and field, so one record can appear several times
        // in the batch.
        changedFieldsList.add(updateMap);
        changedRecords.add(recordPair.getDataRecord());
      }
    }
    this.dataRecordManager.setFieldsForRecords(changedRecords, changedFieldsList, user);
  }

  /**
   * Serializes the row of a map into CSV string
   *
   * @param fields the row in a Map<String, Object> form
   * @return the serialized CSV String of the map
   * @throws IOException thrown if there is something wrong
   */
  protected static String getCsvStringFromFields(Map<String, Object> fields) throws IOException {
    if (fields == null) {
      return null;
    }

    List<String[]> csvRows = new ArrayList<>();

    // Each entry becomes the row key, class name, toString value; null is written as two empty
    // cells, and getFieldsFromCsvString reads that back as null.
    for (Map.Entry<String, Object> field : fields.entrySet()) {
      String[] row = new String[3];
      row[0] = field.getKey();
      if (field.getValue() != null) {
        row[1] = field.getValue().getClass().getName();
        row[2] = field.getValue().toString();
      } else {
        row[1] = "";
        row[2] = "";
      }
      csvRows.add(row);
    }

    StringWriter writer = new StringWriter();
    CsvListWriter csvWriter = new CsvListWriter(writer, CsvPreference.STANDARD_PREFERENCE);
    for (String[] row : csvRows) {
      csvWriter.write(row);
    }

    csvWriter.close();
    return writer.toString();
  }

  /**
   * Deserialize the map of fields from a CSV string
   *
   * @param csv The CSV string that describes the array of fields
   * @return The deserialized map
   * @throws IOException thrown if there is something wrong
   */
  protected static Map<String, Object> getFieldsFromCsvString(String csv) throws IOException, ClassNotFoundException {
    if (csv == null) {
      return null;
    }

    List<String[]> csvRows = CsvHelper.readCSV(new StringReader(csv));
    Map<String, Object> retFields = new HashMap<>();
    for (String[] row : csvRows) {
      // Rows written by getCsvStringFromFields always have three cells; any other shape is
      // rejected.
      if (row.length != 3) {
        throw new IOException("All rows must have a length of 3.");
      }
      String key = row[0];
      Object value = null;
      String fieldClassName = row[1];
      String stringValue = row[2];
      // An empty class name or value gives null, so an empty string value is read back as null,
      // not "".
      if (!(fieldClassName == null
          || fieldClassName.isEmpty()
          || stringValue == null
          || stringValue.isEmpty())) {
        Class<?> fieldClass = Class.forName(fieldClassName);

        // This is a special but working method to parse raw text
        // into the corresponding object
        PropertyEditor editor = PropertyEditorManager.findEditor(fieldClass);
        editor.setAsText(stringValue);
        value = editor.getValue();
      }
      retFields.put(key, value);
    }

    return retFields;
  }

  protected DataRecordMapPair getWorkflowExperiment(DataRecordUtilManager drum)
      throws RemoteException, ServerException, NotFound, IoError {
    DataRecord attachedExperimentRecord = drum.getExperiment();
    return new DataRecordMapPair(
        attachedExperimentRecord, attachedExperimentRecord.getFields(user));
  }

  /**
   * Compares the shared field values between the the Experiment and protocols and returns the field
   * names of all fields that have any differences.
   *
   * @param sharedExperimentFields Shared Experiment and Replicate fields
   * @param sharedProtocolFieldsList A list of maps of protocol fields. Each protocol field will be
   *     compared to the Experiment shared fields to determine if they values match
   * @param sharedFields The fields that exist between the Experiment and protocol data objects
   * @param filteredProtocolDefs Used to determine the type of each field
   * @return Set of the field names which contain differences between the Experiment and at least
   *     one protocol
   */
  protected Set<String> checkForDifferencesBetweenExperimentAndSamples(
      Map<String, Object> sharedExperimentFields,
      List<Map<String, Object>> sharedProtocolFieldsList,
      List<String> sharedFields,
      DataFieldDefinitions filteredProtocolDefs)
      throws ServerException {
    Set<String> fieldsWithDifferences = new HashSet<>();

    for (String field : sharedFields) {
      DataFieldDefinition fieldDef = filteredProtocolDefs.get(field);
      // Field types are matched by numeric codes: 6, 13 and 10 are compared as text; 0 through 5
      // and 7 by equals.
      boolean isStringField =
          (fieldDef.dataFieldType == 6
              || fieldDef.dataFieldType == 13
              || fieldDef.dataFieldType == 10);

      boolean isNumericField =
          (fieldDef.dataFieldType == 5
              || fieldDef.dataFieldType == 4
              || fieldDef.dataFieldType == 3
              || fieldDef.dataFieldType == 1
              || fieldDef.dataFieldType == 2
              || fieldDef.dataFieldType == 7);

      boolean isBooleanField = (fieldDef.dataFieldType == 0);

      if (isStringField) {
        String experimentValue = (String) sharedExperimentFields.get(field);
        // A blank experiment value never counts as a difference.
        if (StringUtils.isBlank(experimentValue)) {
          // If the experiment is a blank value it will be populated by the samples,
          // so ignore any comparison
          continue;
        }
        Set<String> protocolValues = new HashSet<>();
        for (Map<String, Object> protocolFields : sharedProtocolFieldsList) {
          String protocolValue = (String) protocolFields.get(field);
          if (StringUtils.isBlank(protocolValue)
              || StringUtils.equalsIgnoreCase(protocolValue, "null")) {
            continue;
          }
          // Split the protocol value on any commas so that individuals values can be
          // checked
          String[] splitProtocolValue = protocolValue.split(",");
          for (String splitValue : splitProtocolValue) {
            // Tests the whole protocolValue, already known non-blank, so every split piece, even
            // an empty one, is added.
            if (StringUtils.isNotBlank(protocolValue)
                && !StringUtils.equalsIgnoreCase(protocolValue, "null")) {
              protocolValues.add(splitValue);
            }
          }
        }
        // Perform the comparison
        // Important!!!!!: Split the experiment
        // value on commas if this is a picklist and an either/or comparison. This is
        // because
        // the experiment may contain the comma separated form: AA,BB.
        // In this case this is ok since we have separated our protocol values
        if (isStringField) {
          String[] splitExperimentValue = experimentValue.split(",");
          Set<String> splitExperimentValues = new HashSet<>(Arrays.asList(splitExperimentValue));
          // A difference means some experiment piece appears in no protocol. Extra protocol values
          // do not count; experiment "AA,BB" with protocols {"AA"} differs, while experiment "AA"
          // with protocols {"AA","CC"} does not.
          if (!protocolValues.isEmpty()
              && performAggregateComparison(splitExperimentValues, protocolValues)) {
            fieldsWithDifferences.add(field);
          }
        }
      } else if (isNumericField || isBooleanField) {
        Object experimentValue = sharedExperimentFields.get(field);
        if (experimentValue == null) {
          continue;
        }
        Set<Object> protocolValues = new HashSet<>();
        for (Map<String, Object> protocolFields : sharedProtocolFieldsList) {
          Object protocolValue = protocolFields.get(field);
          if (protocolValue != null) {
            protocolValues.add(protocolValue);
          }
        }
        // Any protocol value not equal to the experiment value is a difference; a field where all
        // protocols are null is skipped.
        if (!protocolValues.isEmpty()
            && performPerValueComparison(experimentValue, protocolValues)) {
          fieldsWithDifferences.add(field);
        }
      }
    }

    return fieldsWithDifferences;
  }

  /**
   * This method will push the changes on the table, to the experiment. This is necessary in the
   * case where the protocol has changed, however all replicates retain the same content since it
   * would be pointless to add a replicate attachment to an experiment and then immediately edit
   * the replicate specific fields. So, we copy this information as a comma-separated list to the
   * Experiment, so that the users will know that their replicates have changed at the experiment
   * level
   *
   * @param experimentRecord The experiment record
   * @param protocolFieldMapList The post-edit protocol fields
   */
  protected void pushSampleChangesToExperiment(
      DataRecord experimentRecord, List<Map<String, Object>> protocolFieldMapList)
      throws RemoteException, NotFound, ServerException {
    FieldDefinitions experimentFields =
        new FieldDefinitions(experimentRecord.getDataTypeName(), managerContext);
    // Collect all protocol field values into a list keyed on the field name so that
    // we
    // can push the aggregate to the Experiment
    Multimap<String, String> multimap = LinkedHashMultimap.create();
    for (Map<String, Object> protocolFields : protocolFieldMapList) {
      for (Map.Entry<String, Object> entry : protocolFields.entrySet()) {
        // Only non-blank string fields that also exist on the experiment are gathered; other types
        // are never pushed up.
        if (experimentFields.isFieldExist(entry.getKey())
            && experimentFields.isStringField(entry.getKey())
            && !StringUtils.isBlank((String) entry.getValue())) {
          multimap.put(entry.getKey(), (String) entry.getValue());
        }
      }
    }

    // For each field, aggregate the protocol values into a comma-separated list and
    // push the
    // new values to the Experiment

    Map<String, Object> experimentFieldUpdates = new HashMap<>();
    for (Map.Entry<String, Collection<String>> entry : multimap.asMap().entrySet()) {
      LinkedHashSet<String> aggregateValueSet = new LinkedHashSet<>();
      List<String> protocolValuesForField = new ArrayList<>(entry.getValue());
      // Values are sorted before the split, so the result is ordered by the first piece of each
      // value, then deduplicated in that order; for "BB,AA" and "AA" the result is "AA,BB".
      Collections.sort(protocolValuesForField);
      for (Object obj : protocolValuesForField) {
        if (!StringUtils.isBlank((String) obj)) {
          // Split the values on any comma separated values so that the value becomes
          // an aggregate
          // value i.e AA,BB,CC,DD
          List<String> objList = Arrays.asList(((String) obj).split(" *, *"));
          aggregateValueSet.addAll(objList);
        }
      }
      String csvField = StringUtils.join(aggregateValueSet, ",");
      experimentFieldUpdates.put(entry.getKey(), csvField);
    }
    // Only fields with at least one non-blank protocol value are written; others keep their
    // experiment value.
    experimentRecord.setFields(experimentFieldUpdates, user);
  }

  /**
   * Sets the values for a group of protocols with the experiment field values for mismatched
   * fields of which the user has selected to overwrite. If all protocols have a blank value for a
   * cross-compared field, the experiment value will be set on the protocols even if the
   * overwriting of mismatched fields is disabled
   *
   * @param fieldsWithDifferences generated by
   *     {@link #checkForDifferencesBetweenExperimentAndSamples}
   * @param experimentSharedFields Map of shared protocol/experiment fields
   * @param protocolSharedFieldMapList List of maps for each protocol
   * @param overwriteNonblankValues whether or not the overwriting of mismatched protocol values
   *     should occur
   */
  protected void pushExperimentChangesToProtocols(
      Set<String> fieldsWithDifferences,
      Map<String, Object> experimentSharedFields,
      Iterable<Map<String, Object>> protocolSharedFieldMapList,
      boolean overwriteNonblankValues) {

    for (String field : experimentSharedFields.keySet()) {
      Object experimentValue = experimentSharedFields.get(field);
      boolean blankExperimentValue =
          (experimentValue instanceof String)
              ? StringUtils.isBlank((String) experimentValue)
              : experimentValue == null;
      // A null non-string experiment value never replaces protocol values; a blank string does get
      // through and can overwrite protocol values.
      if (!(experimentValue instanceof String) && blankExperimentValue) {
        continue;
      }
      boolean overwriteThisField =
          fieldsWithDifferences.contains(field) && overwriteNonblankValues;
      boolean allProtocolValuesAreBlank = true;
      for (Map<String, Object> protocolFields : protocolSharedFieldMapList) {
        Object protocolValue = protocolFields.get(field);

        boolean blankProtocolValue =
            (protocolValue instanceof String)
                ? StringUtils.isBlank((String) protocolValue)
                : protocolValue == null;
        if (blankProtocolValue) {
          // Looking good since this protocol value is blank...
          continue;
        }
        allProtocolValuesAreBlank = false;
        break;
      }

      // Fields blank on every protocol take the experiment value even when overwriting was
      // declined.
      if (overwriteThisField || allProtocolValuesAreBlank) {
        for (Map<String, Object> protocolFields : protocolSharedFieldMapList) {
          protocolFields.put(field, experimentValue);
        }
      }
    }
  }

  /**
   * This method retrieves the protocol records of the current workflow that are children of the
   * samples attached to the task. If there are none, new protocol records are created under each
   * sample with the experiment, task and workflow values filled in.
   *
   * @return A list of protocol records for the attached samples.
   */
  protected List<DataRecord> consumableUtilsGetQcReagentRecords(String protocolDataTypeName)
      throws Throwable {
    DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
    List<DataRecord> sampleRecords = new SampleUtilManager(managerContext).getAttachedSamples();
    // QC protocol records hang under samples, so at least one attached sample is required.
    if (sampleRecords == null || sampleRecords.isEmpty()) {
      throw new WorkflowException("Unable to locate Samples attached to this task!");
    }

    // Get the field values for the Experiment, task and workflow since we will be
    // adding these
    // fields as default values to the new data objects
    Long experimentRecId = drum.getExperiment().getRecordId();
    String taskName = this.activeTask.getTask().getTaskName();
    String workflowName = this.activeWorkflow.getWorkflow().getWorkflowName();
    Long activeWorkflowId = this.activeWorkflow.getActiveWorkflowId();
    Long activeTaskId = this.activeTask.getActiveTaskId();

    List<DataRecord> protocolRecords =
        ListUtils.removeNullValues(
            ListUtils.flattenListRemoveDuplicates(
                dataRecordManager.getChildrenOfType(sampleRecords, protocolDataTypeName, user)));
    List<DataRecord> qcReagentsForThisWorkflow = getQcReagentsForCurrentWorkflow(protocolRecords);

    // Existing records for this active workflow are reused; new ones are created only when none
    // belong to it.
    if (!qcReagentsForThisWorkflow.isEmpty()) {
      return qcReagentsForThisWorkflow;
    }
    // If we continue to this point, there aren't any QC Reagents for this
    // particular workflow.
    // Add new ones!
    List<List<Map<String, Object>>> protocolMapListList = new ArrayList<>();
    List<Map<String, Object>> sampleMapList =
        this.dataRecordManager.getFieldsForRecords(sampleRecords, user);
    for (Map<String, Object> sampleMap : sampleMapList) {
      Map<String, Object> fieldMap = new HashMap<>();
      // One new protocol child per sample, with the same index as sampleRecords in addChildren.
      protocolMapListList.add(Arrays.asList(fieldMap));
      fieldMap.put("SampleId", sampleMap.get("SampleId"));
      fieldMap.put("OtherSampleId", sampleMap.get("OtherSampleId"));
      fieldMap.put("ExpLevelRecordId", experimentRecId);
      fieldMap.put("TaskName", taskName);
      fieldMap.put("WorkflowName", workflowName);
      fieldMap.put("ActiveWorkflowId", activeWorkflowId);
      fieldMap.put("ActiveTaskId", activeTaskId);
    }

    List<List<DataRecord>> protocolRecordListList =
        dataRecordManager.addChildren(protocolDataTypeName, sampleRecords, protocolMapListList, user);

    return ListUtils.flattenListRemoveDuplicates(protocolRecordListList);
  }

  protected String consumableUtilsGetProtocolDataType(ActiveTask task)
      throws RemoteException,
          ServerException,
          InstantiationException,
          IllegalAccessException {
    String protocolDataTypeName = null;
    Map<String, String> taskOptions = task.getTask().getTaskOptions();
    Matcher protocolMatcher = null;

    // First priority is to look for the protocol data type in the task options
    if (TaskUtilManager.hasTaskTags(
        activeTask, true, Pattern.compile(CONSUMABLE_TRACKING_TAG))) {

      String optionValue = TagUtilities.getTaskOptionValue(new TaskKey(Pattern.compile(CONSUMABLE_TRACKING_TAG)), taskOptions);
      if (StringUtils.isNotBlank(optionValue)) {
        protocolMatcher = PROTOCOL_DATATYPE_NAME.matcher(optionValue);
        if (protocolMatcher.matches()) {
          // Strips any parentheses still left in the capture, because the greedy group can reach
          // an inner ")" when the option text has nested brackets.
          protocolDataTypeName = protocolMatcher.group(1).replaceAll("\\(|\\)", "");
        }
      }
    }
    if (StringUtils.isNotBlank(protocolDataTypeName)) {
      //if we got it from the task option, return it (don't check for protocols)
      return protocolDataTypeName;
    }

    // If the task options don't specify a protocol data type, check the task type
    protocolMatcher = PROTOCOL_PATTERN.matcher(task.getTask().getDataTypeName());
    if (protocolMatcher.matches()) {
      // If we are here, then we are operating on a replicate, and can use the
      // protocol
      // datatype for the current replicate
      return task.getTask().getDataTypeName();
    }

    List<DataRecord> allAttachedRecords = task.getAllAttachedDataRecords(user);
    // Now that the task options and object type don't have the protocol name in it,
    // check to see if we can find a protocol name based on the data object
    // attached.
    // We can only support one type of protocol/reagent/consumable datatype per task
    Set<String> dataTypesAlreadyChecked = new HashSet<>();
    // The first attached record whose type matches wins, so with several matching types the result
    // follows the order of the attached records.
    for (DataRecord record : allAttachedRecords) {
      String recordDataType = record.getDataTypeName();
      // Each type is tested once however many records of it are attached.
      if (dataTypesAlreadyChecked.contains(recordDataType)) {
        continue;
      }
      protocolMatcher = PROTOCOL_PATTERN.matcher(recordDataType);
      if (protocolMatcher.matches()) {
        return recordDataType;
      }
      dataTypesAlreadyChecked.add(recordDataType);
    }

    // If we are here, we have nothing...
    return null;
  }

  /**
   * Compares all objects within an experiment set to a a single set of protocols, and returns true
   * if any field differences are found. Matching entries are removed from experimentValues.
   *
   * @param experimentValues field values of the experiment. Note that each object within this set
   *     must be a unique value.
   * @param protocolValues individual field values to be compared
   * @return true if any entry within experimentValues does not match any entry within
   *     protocolValues
   */
  protected boolean performAggregateComparison(
      Set<String> experimentValues, Set<String> protocolValues) {
    // Removes from the caller's set; callers must pass a throwaway copy.
    for (String protocolValue : protocolValues) {
      experimentValues.remove(protocolValue);
    }
    if (!experimentValues.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Compares an experiment value to a single set of protocol values, and returns true if there
   * are ANY protocol values that do not match the experiment value
   *
   * @param experimentValue field value of the experiment
   * @param protocolValues individual field values to be compared
   * @return true if any entry within protocolValues does not match experimentValue
   */
  protected boolean performPerValueComparison(
      Object experimentValue, Set<Object> protocolValues) {
    for (Object protocolValue : protocolValues) {
      if (!experimentValue.equals(protocolValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Turns a stored value that equals the field default into null, and only for fields whose values
   * are blank or default on every protocol.
   */
  private void replaceDefaultValuesWithBlank(
      Collection<String> fieldsToReplace,
      List<Map<String, Object>> protocolValues,
      DataFieldDefinitions protocolDefs) {
    // now replace the default values for these fields with null prior to displaying
    for (Map<String, Object> protocolFields : protocolValues) {
      String protocolSampleId = (String) protocolFields.get("SampleId");
      for (String field : fieldsToReplace) {
        Object protocolValue = protocolFields.get(field);
        if ((protocolValue instanceof String
                && StringUtils.isBlank((String) protocolValue))
            || null == protocolValue) {
          continue;
        }
        Object defaultValueForField = fieldNamesToDefaultValues.get(field);
        if ((defaultValueForField instanceof String
                && StringUtils.isBlank((String) defaultValueForField))
            || null == defaultValueForField) {
          continue;
        }

        // protocol value and default are both not blank
        // check if protocol value equals the default value
        DataFieldDefinition fieldDef = protocolDefs.get(field);

        if (protocolValueMatchesDefaultValue(protocolSampleId, protocolValue, field, fieldDef)) {
          protocolFields.put(field, null);
        }
      }
    }
  }

  /**
   * Replaces any blanked entry on the field maps with the experiment value.
   *
   * @param fieldsToReplace Fields that should be changed
   * @param experimentValues The values for the field on the experiment
   * @param protocolValues List of protocol field maps
   */
  protected void replaceBlanksWithExperimentValues(
      Collection<String> fieldsToReplace,
      Map<String, Object> experimentValues,
      List<Map<String, Object>> protocolValues) {
    // Replace blanks with experiment values
    for (Map<String, Object> protocolFields : protocolValues) {
      for (String field : fieldsToReplace) {
        Object experimentValue = experimentValues.get(field);
        Object protocolValue = protocolFields.get(field);
        // A non-String non-null value is kept; a blank string or null takes the experiment value,
        // which may itself be null.
        if (protocolValue instanceof String stringValue) {
          if (StringUtils.isBlank(stringValue)) {
            protocolFields.put(field, experimentValue);
          }
        } else if (protocolValue == null) {
          protocolFields.put(field, experimentValue);
        }
      }
    }
  }

  /**
   * A field belongs to the set when every protocol has it blank or at its default; with no
   * protocols every shared field qualifies.
   */
  private Set<String> getFieldsThatAreAllBlankOrDefault(
      List<Map<String, Object>> protocolFieldList,
      Collection<String> sharedFields,
      DataFieldDefinitions protocolDefs) {
    Set<String> allBlankDefaultFields = new HashSet<>();
    for (String field : sharedFields) {
      boolean isBlank = true;
      for (Map<String, Object> protocolFields : protocolFieldList) {
        String protocolSampleId = (String) protocolFields.get("SampleId");
        Object protocolValue = protocolFields.get(field);

        boolean valueIsBlank = (protocolValue instanceof String
                && StringUtils.isBlank((String) protocolValue))
            || null == protocolValue;

        if (valueIsBlank
            || protocolValueMatchesDefaultValue(
                protocolSampleId, protocolValue, field, protocolDefs.get(field))) {
          continue;
        }

        isBlank = false;
        break;
      }

      if (isBlank) {
        allBlankDefaultFields.add(field);
      }
    }
    return allBlankDefaultFields;
  }

  private boolean protocolValueMatchesDefaultValue(
      String protocolSampleId, Object protocolValue, String field, DataFieldDefinition fieldDef) {
    // Built per call because SimpleDateFormat is not thread-safe; the pattern "MMM dd, yyyy" drops
    // the time of day, so two timestamps on the same calendar day in the server's default time
    // zone compare equal.
    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_COMPARE_PATTERN);
    // Keyed by SampleId, so protocols sharing a SampleId share the last DateCreated stored for it
    // in mapExperimentToProtocols.
    Long dateCreated = protocolSampleIdsToDatesCreated.get(protocolSampleId);

    boolean protocolValueIsBlank = (protocolValue instanceof String &&
              StringUtils.isBlank((String) protocolValue))
          || null == protocolValue;

    Object defaultValueForField = fieldNamesToDefaultValues.get(field);

    boolean defaultValueIsBlank =
        (defaultValueForField instanceof String &&
                StringUtils.isBlank((String) defaultValueForField))
            || null == defaultValueForField;

    // Two blank values count as matching, one blank and one non-blank never match, and only two
    // non-blank values reach the type-specific checks below.
    if (protocolValueIsBlank && defaultValueIsBlank) {
      return true;
    } else if ((!protocolValueIsBlank && defaultValueIsBlank)
        || (protocolValueIsBlank && !defaultValueIsBlank)) {
      return false;
    }

    // protocol value is not blank and default is not blank
    // check if protocol value equals the default value
    if (protocolValue instanceof String stringValue) {
      if (StringUtils.isNotBlank(stringValue) && stringValue.equals(defaultValueForField)) {
        return true;
      }

    } else if (fieldDef.dataFieldType == 7) {
      // A default of "@today" means the day the protocol was created, so the creation timestamp
      // recorded for this SampleId stands in for it. If the SampleId has no entry, the later cast
      // unboxes null and throws.
      if ("@today".equals(defaultValueForField)) {
        //we have @today - use date created as replacement for easier comparison
        defaultValueForField = dateCreated;
      }
      // will use (only) date values when comparing
      // since protocol will be stored as Long of the DateCreated
      String dateFieldString = dateFormat.format(new Date((Long) protocolValue));
      // Assumes a date default is a Long epoch-millisecond value once "@today" is substituted; any
      // other non-blank default type fails the cast.
      String defaultValueString = dateFormat.format(new Date((Long) defaultValueForField));

      if (StringUtils.equals(dateFieldString, defaultValueString)) {
        return true;
      }
    } else if (protocolValue != null && protocolValue.equals(defaultValueForField)) {
      return true;
    }

    return false;
  }

  /**
   * Helper function that filters the given QC reagent records by the ActiveWorkflowId field. Only
   * the records belonging to the current active workflow will be returned.
   *
   * @param allQcReagentRecords QC reagent records to filter.
   * @return List of DataRecords originating from various workflows that is filtered down to just
   *     those originating in the current workflow.
   * @throws RemoteException
   * @throws ServerException
   */
  private List<DataRecord> getQcReagentsForCurrentWorkflow(List<DataRecord> allQcReagentRecords)
      throws RemoteException, ServerException {
    List<Map<String, Object>> qcReagentFieldMapList =
        this.dataRecordManager.getFieldsForRecords(allQcReagentRecords, user);

    List<DataRecord> filteredQcReagentRecordList = new ArrayList<DataRecord>();
    Long activeWorkflowId = this.activeWorkflow.getActiveWorkflowId();

    for (int i = 0; i < allQcReagentRecords.size(); i++) {
      DataRecord qcReagent = allQcReagentRecords.get(i);
      Map<String, Object> qcFields = qcReagentFieldMapList.get(i);
      // Assumes each record has a non-null Long ActiveWorkflowId; a record without one throws on
      // unboxing.
      Long activeWorkflowForReagent = (Long) qcFields.get("ActiveWorkflowId");
      // Compared as primitive longs, because comparing boxed Longs with == checks identity, not
      // value.
      if (activeWorkflowForReagent.longValue() == activeWorkflowId.longValue()) {
        filteredQcReagentRecordList.add(qcReagent);
      }
    }

    return filteredQcReagentRecordList;
  }
}
