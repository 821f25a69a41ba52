/*
 * Creates a record of a caller-named data type from a form the user fills in. It can link the new
 * record under an existing parent and over an existing child, then returns the new record's
 * fields. userObject must be a list of the type name, parent type, parent record id, child type
 * and child record id. The field definitions are copied, stripped of system fields and of types 12
 * and 2, and shown empty in a dialog; cancelling returns false before any record is added. After
 * the links are made, one storeAndCommit saves everything, and types whose name contains QCConfig
 * get their relations processed after the save.
 */
package com.renlavex.plugin.clientside.core;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.plugin.processdefinitionmanager.core.QCConfigRelationUtils;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDataRecordFromForm  extends DefaultGenericPlugin{



    @Override
    protected PluginResult run() throws Throwable {

        List<Object> inputSet = null;
        // Unchecked cast; a userObject that is not a List fails here with ClassCastException.
        inputSet = (List<Object>)userObject;

        // A null input puts a message in resultList for the caller and then aborts with an
        // exception.
        if (inputSet == null) {
            resultList.add("The input data was null.");
            throw new Exception("The input data was null.");
        }

        // The list needs at least five entries, or get throws IndexOutOfBoundsException. The type
        // name goes through String.valueOf, while the other four entries are cast and so must be
        // String or null.
        String dataTypeName = String.valueOf(inputSet.get(0));
        String dataTypeToAttachNewRecordUnder = (String) inputSet.get(1);
        String recordIdToAttachNewRecordUnder = (String) inputSet.get(2);
        String dataTypeToAttachUnderNewRecord = (String) inputSet.get(3);
        String recordIdToAttachUnderNewRecord = (String) inputSet.get(4);

        logInfo("Attempting to show " + dataTypeName + " form to add record...");
        DataFieldDefinitions dataFieldDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);

        //First copy and remove system specific fields.
        DataFieldDefinitions copiedDataFieldDefs = FormBuilder.copyAndRemoveSystemFields(dataFieldDefs);

        //Then remove field types 12 and 2, which are not shown on the form.
        List<String> itemsToRemove = new ArrayList<>();
        // Names are gathered first and removed in a second loop, so the definition list is not
        // changed while it is being iterated.
        for(DataFieldDefinition def : copiedDataFieldDefs.getDataFieldDefinitionList()) {
            if(def.dataFieldType == 12 || 
                    def.dataFieldType == 2) {
                itemsToRemove.add(def.dataFieldName);
            }
        }
        
        
        for(String fieldToRemove: itemsToRemove) {
            copiedDataFieldDefs.remove(fieldToRemove);
        }
        
        FormBuilder formBuilder = new FormBuilder(managerContext);
        // The empty map means no field starts with a prefilled value.
        DataFieldDefinitions modifiedDataFieldDefs = formBuilder.getFieldsWithValues(copiedDataFieldDefs, new HashMap<String, Object>());
        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);

        //Show the form to the user to enter the new record's fields.
        String dataTypeDisplayName = dataMgmtServer.getDataTypeManager(user).getDisplayName(dataTypeName);
        // Returns the entered values keyed by field name, or null when the user cancels.
        Map<String, Object> dataRecordFieldsToSet = clientCallback.showFieldEntryDialog("Add " + dataTypeDisplayName + " Data Record", null,
                modifiedDataFieldDefs);

        //If the user cancels out of the dialog, the result is returned with a boolean marked unsuccessful.
        if (dataRecordFieldsToSet == null)
            return new PluginResult(false);

        //Add the record and commit to the database.
        DataRecord newlyCreatedRecord = drum.addDataRecord(dataTypeName, dataRecordFieldsToSet);
        // Parent linking happens only when a parent id is given, and the parent type must exist.
        // The id is trimmed and parsed as a long, so type "Project" with id " 42 " queries
        // "PROJECT.RECORDID = 42", while a non-numeric id throws NumberFormatException. If no
        // record matches, the link is skipped without error.
        if(recordIdToAttachNewRecordUnder != null) {
            if (dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeToAttachNewRecordUnder) == null) {
                resultList.add("Unknown data type " + dataTypeToAttachNewRecordUnder + ".");
                throw new Exception("Unknown data type " + dataTypeToAttachNewRecordUnder + ".");
            }
            List<DataRecord> query = dataRecordManager.queryDataRecords(dataTypeToAttachNewRecordUnder, 
                    dataTypeToAttachNewRecordUnder.toUpperCase() + ".RECORDID = " + Long.parseLong(recordIdToAttachNewRecordUnder.trim()), this.user);
            if(query.size() > 0) {
                query.get(0).addChild(newlyCreatedRecord, this.user);
            }
        }
        
        // The reverse direction: the record found here becomes a child of the new record, under
        // the same id parsing and existence rules.
        if(recordIdToAttachUnderNewRecord != null) {
            if (dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeToAttachUnderNewRecord) == null) {
                resultList.add("Unknown data type " + dataTypeToAttachUnderNewRecord + ".");
                throw new Exception("Unknown data type " + dataTypeToAttachUnderNewRecord + ".");
            }
            List<DataRecord> query = dataRecordManager.queryDataRecords(dataTypeToAttachUnderNewRecord, 
                    dataTypeToAttachUnderNewRecord.toUpperCase() + ".RECORDID = " + Long.parseLong(recordIdToAttachUnderNewRecord.trim()), this.user);
            if(query.size() > 0) {
                newlyCreatedRecord.addChild(query.get(0), this.user);
            }
        }

        Map<String, Object> newlyCreatedRecordFields = newlyCreatedRecord.getFields(this.user);
        // One commit saves the new record together with both links.
        dataRecordManager.storeAndCommit("Added " + dataTypeDisplayName + " record", this.user);

        //QC config records need their relations processed after saving.
        if(dataTypeName.contains("QCConfig")) {
            // The check is a substring match, so any type name containing QCConfig, such as
            // "QCConfigItem", is processed; this runs after the commit.
            QCConfigRelationUtils.processQCConfigsOnSave(managerContext, newlyCreatedRecord);
        }

        // The returned list holds a single element, the map of the new record's fields.
        List<Object> returnSet = new ArrayList<>();
        returnSet.add(newlyCreatedRecordFields);
        logInfo("Added Record. Returning...");
        return new PluginResult(true, returnSet);
    }

}
