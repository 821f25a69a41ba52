/*
 * Prompts the user for matrix rack IDs for the records attached to the active task and writes them
 * into the destination rack ID field on those records. run first resolves that field through
 * setAliquotingFieldNames, then counts the attached records under each distinct current rack ID
 * value. A single distinct value leads to a single input dialog, and several values lead to a
 * table dialog with one row per rack. Entered IDs are checked against existing StorageUnit records
 * before anything is written, and in the table case they must also differ from each other. The
 * accepted ID or IDs are saved as a task option, so a later run can offer to keep them.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.PromptforPlateorMatrixIDTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A workflow task plugin for aliquoting.
 *
 */
public class PromptForMatrixRackIdEntry extends SetUpAliquotsEntry {
    /**
     * Task option key for the ID or IDs accepted last time. run reads it first, and both paths
     * write it at the end. The multi-rack path stores a comma-joined list under it.
     */
    private static final String ENTERED_MATRIX_RACK_ID = "_ENTERED_MATRIX_RACK_ID";
    
    /**
     * Keys of each row map in the table dialog. They must match the field names put into the
     * layout map in getMatrixRackIdPromptLayout so that row values land in the right columns.
     */
    private static final String PROMPT_CURRENT_MATRIX_RACK_ID = "CurrentMatrixRackId";
    private static final String PROMPT_SPECIFIED_MATRIX_RACK_ID = "UserSpecifiedMatrixRackId";
    private static final String PROMPT_MATRIX_RACK_FILL_SIZE = "MatrixRackFillSize";
    
    /**
     * Registers the plugin as a task entry plugin, ordered two steps after the MIDDLE plugin
     * order.
     */
    public PromptForMatrixRackIdEntry() {
        setTaskEntry(true);
        setOrder(PluginOrder.MIDDLE.getOrder() + 2);
    }
    
    @Override
    protected TaskKey getTaskOptionKey() {
        // Option key that identifies the task this plugin is configured for.
        return PromptforPlateorMatrixIDTag.PROMPT_FOR_MATRIX_RACK_ID;
    }
    
    @Override
    protected PluginResult run() throws Throwable {
        // This is null or blank on the first run, which means there is no earlier entry to offer
        // to keep.
        String previousMatrixRackId = taskOptions.get(ENTERED_MATRIX_RACK_ID);
                
        // This call fills destinationMatrixRackIdField from the fields shown on the task, so it
        // must run before the null check below.
        setAliquotingFieldNames(dataTypeName, taskToGetFieldsFrom.getDataFieldNameList(user));
        if (destinationMatrixRackIdField == null) {
            String taskKey = TagUtilities.getTaskOptionKey(PromptforPlateorMatrixIDTag.PROMPT_FOR_MATRIX_RACK_ID, taskOptions);
            // Only the first permutation of the tag is taken, and only to build the error message.
            String expectedFieldTag = PromptforPlateorMatrixIDTag.ALIQUOT_DESTINATION_MATRIX_RACK_ID.getPermutations().iterator().next();
            throw new AliquotingException(taskKey + " requires a field tagged with "+ expectedFieldTag +" to be shown on the task");
        }
        
        List<DataRecord> aliquotingRecs = activeTask.getAttachedDataRecords(user);
        if (aliquotingRecs.isEmpty()) {
            throw new WorkflowException("No " + aliquotingPluralDisplayName + " found attached to the task");
        }
        
        // Because aliquotingRecs is non-empty, the map has at least one key, and a null rack value
        // counts as a key. For example, records with values A, A, B give {A=2, B=1}; the size is
        // 2, so the multi-rack path runs.
        Map<String, Long> matrixRackIdToFillSize = getMatrixRackIdToFillSize(destinationMatrixRackIdField, aliquotingRecs);
        if (matrixRackIdToFillSize.size() > 1) {
            return setMatrixRackIdOnMultipleMatrixRacks(aliquotingRecs, previousMatrixRackId, matrixRackIdToFillSize);
        } else {
            return setMatrixRackIdOnOneMatrixRack(aliquotingRecs, previousMatrixRackId);
        }
    }
    
    /**
     * Gives every attached record the same rack ID. The user may reuse the earlier ID or must type
     * a non-blank one.
     */
    private PluginResult setMatrixRackIdOnOneMatrixRack(
            List<DataRecord> aliquotingRecs, String previousMatrixRackId) throws Exception {
        
        String matrixRackId = null;
        if (!StringUtils.isBlank(previousMatrixRackId)) {
            String title =  "Change " + matrixRackType + " ID?";
            String message = "Enter a new " + matrixRackType + " ID or keep the previously entered one?";
            String[] buttonList = {"Keep \"" + previousMatrixRackId + "\"", "Enter new " + matrixRackType + " ID"};
            // Index 0 is the Keep button. Any other returned index leaves matrixRackId null, so
            // the input dialog follows.
            int keepSelectionIndex = 0;
            int selection = clientCallback.showOptionDialog(title, message, buttonList, keepSelectionIndex);
            if (keepSelectionIndex == selection) {
                matrixRackId = previousMatrixRackId;
            }
        }
        
        if (matrixRackId == null) {
            // A null from the input dialog is treated as cancel and ends the plugin with
            // CancelException. A blank entry only re-prompts.
            do {
                matrixRackId = clientCallback.showInputDialog("Enter " + matrixRackType + " ID");
                if (matrixRackId == null) {
                    throw new CancelException();
                }
            } while(StringUtils.isBlank(matrixRackId));
        }
        
        // The ID is escaped before it goes inside the quoted literal of the where clause.
        String whereClause = "STORAGEUNIT.STORAGEUNITID = '" + ReportTerm.escapeValue(matrixRackId) + "'";
        List<DataRecord> matchingMatrixRacksIfAny = dataRecordManager.queryDataRecords(
                "StorageUnit", whereClause, user);
        // Any StorageUnit already carrying this ID stops the plugin before any record field has
        // been written.
        if (!matchingMatrixRacksIfAny.isEmpty()) {
            throw new Exception(matrixRackType + " ID already exists on another Storage Unit and cannot be used " +
                    "when uniqueness is enforced.");
        }

        // Builds one copy of the ID per attached record, aligned with aliquotingRecs for
        // setValuesForRecords.
        List<Object> matrixRackIdList = Collections.nCopies(aliquotingRecs.size(), matrixRackId);
        new DataRecordUtilManager(managerContext).setValuesForRecords(
                aliquotingRecs, destinationMatrixRackIdField, matrixRackIdList);
        
        checkAborted();
        // Saved so that the next run shows the "Keep" option with this ID.
        task.setTaskOption(ENTERED_MATRIX_RACK_ID, matrixRackId);
        return new PluginResult();
    }
    
    /**
     * Shows one table row per current rack ID and maps each current ID to a new ID. It returns
     * PluginResult(false) when the user cancels and PluginResult(true) once the values are
     * written.
     */
    private PluginResult setMatrixRackIdOnMultipleMatrixRacks(
            List<DataRecord> aliquotingRecs, String previousMatrixRackId, Map<String, Long> matrixRackIdToFillSize) 
                    throws RemoteException, ServerException, NotFound, IoError {
        
        // The reentry flag chooses the column labels and message text. It also decides whether a
        // blank new ID means "keep the current one" or is an error.
        boolean matrixRackIdReentry = StringUtils.isNotBlank(previousMatrixRackId);
        DataFieldDefinitions formLayout = getMatrixRackIdPromptLayout(matrixRackIdReentry);
                
        List<Map<String, Object>> matrixRackIdInfoList = new ArrayList<>();
        // HashMap iteration order is unspecified, so the rows appear in no fixed order. Each row
        // carries the current ID and its record count.
        for (String currentMatrixRackId : matrixRackIdToFillSize.keySet()) {
            Map<String, Object> matrixRackIdInfo = new HashMap<>();
            matrixRackIdInfoList.add(matrixRackIdInfo);
            
            matrixRackIdInfo.put(PROMPT_CURRENT_MATRIX_RACK_ID, currentMatrixRackId);
            matrixRackIdInfo.put(PROMPT_MATRIX_RACK_FILL_SIZE, matrixRackIdToFillSize.get(currentMatrixRackId));
        }
        
        String messageForExistingMatrixRacks = "Enter new " + matrixRackType + " IDs or keep existing ones. "
                + "To keep existing ones, you may keep the \"New " + matrixRackType + " ID\" field blank.";
        String messageForNewMatrixRacks = "Please enter " + matrixRackType + " IDs for the below listed " + matrixRackType + "s.";
        List<Map<String, Object>> userResponseMapList = null;
        boolean passed = false;
        Map<String, String> currentMatrixRackIdToEnteredId = new HashMap<>();
        
        // Repeats until every check passes. Each failure shows an OK/Cancel dialog: Cancel returns
        // PluginResult(false), and OK shows the table again seeded with the user's last rows, so
        // their entries stay filled in.
        while(!passed) {
            userResponseMapList = clientCallback.showTableEntryDialog(
                    "Enter " + matrixRackType + " IDs",
                    matrixRackIdReentry ? messageForExistingMatrixRacks : messageForNewMatrixRacks, 
                    formLayout, 
                    matrixRackIdInfoList);
            
            // A null or empty response from the table dialog is treated as cancel.
            if (userResponseMapList == null || userResponseMapList.isEmpty()) {
                return new PluginResult(false);
            }
            
            passed = true;
            for (Map<String, Object> userResponseMap : userResponseMapList) {
                // A non-blank new ID maps the current ID to the new one. A blank entry on reentry
                // maps the current ID to itself, and a blank entry on first entry is an error.
                if (!StringUtils.isBlank((String) userResponseMap.get(PROMPT_SPECIFIED_MATRIX_RACK_ID))) {
                    currentMatrixRackIdToEnteredId.put(
                            (String) userResponseMap.get(PROMPT_CURRENT_MATRIX_RACK_ID), 
                            (String) userResponseMap.get(PROMPT_SPECIFIED_MATRIX_RACK_ID));
                } else if (matrixRackIdReentry) {
                    currentMatrixRackIdToEnteredId.put(
                            (String) userResponseMap.get(PROMPT_CURRENT_MATRIX_RACK_ID),
                            (String) userResponseMap.get(PROMPT_CURRENT_MATRIX_RACK_ID));
                } else {
                    boolean shouldContinue = displayErrorToUser("Please enter all " + matrixRackType + " IDs prior to continuing.");
                    if (!shouldContinue) {
                        return new PluginResult(false);
                    }
                    
                    passed = false;
                    matrixRackIdInfoList = userResponseMapList;
                    
                    break;
                }
            }
            
            // Collects the entered IDs, one per mapped current ID, for the duplicate and existence
            // checks.
            List<Object> matrixRackIdList = new ArrayList<>();
            for (String currentMatrixRackId : currentMatrixRackIdToEnteredId.keySet()) {
                matrixRackIdList.add(currentMatrixRackIdToEnteredId.get(currentMatrixRackId));
            }
            // Two different racks may not be given the same ID.
            if (passed && new HashSet<>(matrixRackIdList).size() < matrixRackIdList.size()) {
                boolean shouldContinue = displayErrorToUser("Each " + matrixRackType + " must be given a different "
                        + matrixRackType + " ID.");
                if (!shouldContinue) {
                    return new PluginResult(false);
                }
                
                passed = false;
                matrixRackIdInfoList = userResponseMapList;
                
                continue;
            }
            // Looks up StorageUnit records whose StorageUnitId is in the entered list. Only the
            // first match is named in the message.
            List<DataRecord> existingMatrixRacks = dataRecordManager.queryDataRecords(
                    "StorageUnit", "StorageUnitId", new ArrayList(matrixRackIdList), user);
            if (!existingMatrixRacks.isEmpty()) {
                boolean shouldContinue = displayErrorToUser(matrixRackType + " ID \"" 
                        + existingMatrixRacks.get(0).getValue("StorageUnitId", user) 
                        + "\" already exists and cannot be used.");
                if (!shouldContinue) {
                    return new PluginResult(false);
                }
                
                passed = false;
                matrixRackIdInfoList = userResponseMapList;
                
                continue;
            }
        }
        
        // Looks up each record's current rack value in the map, so records that share a rack get
        // the same new ID. The resulting list stays aligned with aliquotingRecs.
        List<Object> matrixRackIdsToSet = new ArrayList<>();
        List<Object> currentMatrixRackIds = dataRecordManager.getValueList(aliquotingRecs, destinationMatrixRackIdField, user);
        for (Object currentMatrixRackId : currentMatrixRackIds) {
            matrixRackIdsToSet.add(currentMatrixRackIdToEnteredId.get(currentMatrixRackId));
        }
        
        new DataRecordUtilManager(managerContext).setValuesForRecords(
                aliquotingRecs, destinationMatrixRackIdField, matrixRackIdsToSet);
        
        // Duplicates are removed before joining with commas. For example, per-record IDs X, X, Y
        // save X and Y once each.
        task.setTaskOption(ENTERED_MATRIX_RACK_ID, 
                StringUtils.join(ListUtils.removeDuplicates(matrixRackIdsToSet), ","));
        return new PluginResult(true);
    }
    
    /**
     * Returns true only when the dialog yields Boolean.TRUE; a null or false result both mean
     * stop.
     */
    private boolean displayErrorToUser(String message) throws ServerException, RemoteException {
        return Boolean.TRUE.equals(clientCallback.showOkCancelDialog("Error!", message));
    }
        
    /**
     * Counts the records under each rack ID value read from the given field.
     */
    private Map<String, Long> getMatrixRackIdToFillSize(
            String matrixRackIdField, List<DataRecord> aliquotingRecs) throws RemoteException, ServerException {
        
        List<Object> matrixRackIdList = dataRecordManager.getValueList(aliquotingRecs, matrixRackIdField, user);
        Map<String, Long> matrixRackIdToFillSize = new HashMap<>();
        for (Object matrixRackId : matrixRackIdList) {
            // The first occurrence of a value stores 1, and each later occurrence replaces the
            // count with the stored count plus 1.
            matrixRackIdToFillSize.put((String)matrixRackId, 
                    matrixRackIdToFillSize.containsKey(matrixRackId) ?
                            matrixRackIdToFillSize.get(matrixRackId) + 1 : 1);
        }
        
        return matrixRackIdToFillSize;
    }
    
    /**
     * Builds the table layout with three columns: current ID (read-only), new ID (editable) and
     * sample count (read-only, Long). Labels and descriptions depend on whether this is a reentry.
     */
    private DataFieldDefinitions getMatrixRackIdPromptLayout(
            boolean matrixRackIdReentry) throws RemoteException, ServerException {
        
        FormBuilder formBuilder = new FormBuilder(managerContext);
        
        // A field showing the current matrix rack ID.
        Map<String, FormBuilder.FieldDefinitionValues> fieldInfoMap = new HashMap<>();
        // The label's wording changes with the reentry flag, and it is stored under the key the
        // row maps use for the current ID.
        FormBuilder.FieldDefinitionValues existingMatrixRackIdField = formBuilder.new FieldDefinitionValues(
                matrixRackIdReentry ? "Current " + matrixRackType + " ID          " : "System Defined " + matrixRackType + " ID    ");
        existingMatrixRackIdField.setDescription(matrixRackIdReentry ? 
                        "Previously defined " + matrixRackType + " ID." : 
                        "This is a system defined " + matrixRackType + " ID which should be set to an appropriate value.");
        existingMatrixRackIdField.setEditable(false);
        existingMatrixRackIdField.setFieldType("String");
        existingMatrixRackIdField.setFormOrder(1);
        fieldInfoMap.put(PROMPT_CURRENT_MATRIX_RACK_ID, existingMatrixRackIdField);
        
        // A field where the user specifies a new matrix rack ID.
        FormBuilder.FieldDefinitionValues newMatrixRackIdField = formBuilder.new FieldDefinitionValues(
                "New " + matrixRackType + " ID              ");
        newMatrixRackIdField.setDescription("A new " + matrixRackType + " ID used to take place of the " + 
                        (matrixRackIdReentry ? "previously defined" : "system defined") + " " + matrixRackType + " ID.");
        // The new-ID column is the only editable one, so it is the only value the user can change
        // in each row.
        newMatrixRackIdField.setEditable(true);
        newMatrixRackIdField.setFieldType("String");
        newMatrixRackIdField.setFormOrder(2);
        fieldInfoMap.put(PROMPT_SPECIFIED_MATRIX_RACK_ID, newMatrixRackIdField);

        // A field showing the fill size.
        FormBuilder.FieldDefinitionValues matrixRackFillSizeField = formBuilder.new FieldDefinitionValues(
                "Sample Count   ");
        matrixRackFillSizeField.setDescription("Number of samples contained within this " + matrixRackType + ".");
        matrixRackFillSizeField.setEditable(false);
        // Typed Long to match the Long counts that getMatrixRackIdToFillSize puts in the rows.
        matrixRackFillSizeField.setFieldType("Long");
        matrixRackFillSizeField.setFormOrder(3);
        fieldInfoMap.put(PROMPT_MATRIX_RACK_FILL_SIZE, matrixRackFillSizeField);
        
        // Now we can finally add these fields to the form builder.
        formBuilder.addFieldDefinitions(fieldInfoMap, matrixRackType + " ID Specification");
        return formBuilder.getDataFieldDefinitions();
    }
    
    /**
     * Turns row values into display values by the type code of each field's definition, found
     * through a lookup by field name. Booleans become "true" or "false", with null giving "false".
     * The numeric codes labelled double, long, int and short become strings, with null kept as
     * null. Any other code passes the value through unchanged.
     */
    private List<Map<String, Object>> formatValuesForDisplayWithTableViewer(
            List<Map<String, Object>> valuesMapList, DataFieldDefinitions fieldDefinitions) {
        
        Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<>();
        for (DataFieldDefinition fieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
            fieldNameToDefinitionMap.put(fieldDef.dataFieldName, fieldDef);
        }
        
        List<Map<String, Object>> mapToReturnList = new ArrayList<>();
        for (Map<String, Object> valuesMap : valuesMapList) {
            Map<String, Object> mapToReturn = new HashMap<>();
            mapToReturnList.add(mapToReturn);
            
            for (String fieldName : valuesMap.keySet()) {
                switch (fieldNameToDefinitionMap.get(fieldName).dataFieldType) {
                case 0: // boolean
                    // Boolean.TRUE.equals means that both null and false produce "false".
                    mapToReturn.put(fieldName, Boolean.toString(Boolean.TRUE.equals(valuesMap.get(fieldName))));
                    break;
                case 1: // double
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? 
                            Double.toString((double)valuesMap.get(fieldName)) : null);
                    break;
                case 3: // long
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? 
                            Long.toString((long)valuesMap.get(fieldName)) : null);
                    break;
                case 4: // int
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? 
                            Integer.toString((int)valuesMap.get(fieldName)) : null);
                    break;
                case 5: // short
                    mapToReturn.put(fieldName, valuesMap.get(fieldName) != null ? 
                            Short.toString((short)valuesMap.get(fieldName)) : null);
                    break;
                // Any type code without its own case, including code 2, keeps the original object.
                default:
                    mapToReturn.put(fieldName, valuesMap.get(fieldName));
                    break;
                }                
            }
        }
        
        return mapToReturnList;
    }
}
