/*
 * Looks up one existing record, lets the user change its fields in a prefilled form, then saves
 * the changes and returns the updated fields. userObject is a list of the type name, a lookup
 * value and an optional field name. With three entries, the value is an escaped, quoted string
 * matched against the named field, which is resolved case-insensitively to its defined spelling.
 * With any other count, the value is a RecordId parsed as a long. The lookup must find exactly one
 * record. The form is built the same way as in the add flow; cancelling returns false without
 * changes, and otherwise setFields, a single commit and the QCConfig post-processing follow.
 */
package com.renlavex.plugin.clientside.core;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.plugin.processdefinitionmanager.core.QCConfigRelationUtils;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditDataRecordFromForm  extends DefaultGenericPlugin{



    protected PluginResult run() throws Throwable {

        List<Object> inputSet = null;
        // Unchecked cast; a userObject that is not a List fails here with ClassCastException.
        inputSet = (List<Object>)userObject;

        if (inputSet == null) {
            resultList.add("The input data was null.");
            throw new Exception("The input data was null.");
        }

        // At least two entries are required; String.valueOf turns a null entry into the text
        // "null".
        String dataTypeName = String.valueOf(inputSet.get(0));
        String queryItem = String.valueOf(inputSet.get(1));
        String queryField = "RecordId";
        

        //If this is true, we want to modify the queryField away from query by recordId.
        if(inputSet.size() == 3) {
            queryField = String.valueOf(inputSet.get(2));
            // The value is passed through ReportTerm.escapeValue and wrapped in single quotes,
            // because it is compared as text.
            queryItem = "'" + ReportTerm.escapeValue(queryItem) + "'";
        } else {
            // Reached for any entry count other than three. The input ["Sample", " 17 "] yields
            // "17" and a query on RecordId, while a non-numeric value throws
            // NumberFormatException.
            queryItem = String.valueOf(Long.parseLong(queryItem.trim()));
        }

        DataFieldDefinitions dataFieldDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);
        if (dataFieldDefs == null) {
            resultList.add("Unknown data type " + dataTypeName + ".");
            throw new Exception("Unknown data type " + dataTypeName + ".");
        }
        // Resolves the caller's field name against the type's definitions ignoring case, so
        // "samplename" becomes "SampleName"; a name with no match throws.
        if (inputSet.size() == 3) {
            String matchedField = null;
            for (DataFieldDefinition def : dataFieldDefs.getDataFieldDefinitionList()) {
                if (def.dataFieldName != null && def.dataFieldName.equalsIgnoreCase(queryField)) {
                    matchedField = def.dataFieldName;
                    break;
                }
            }
            if (matchedField == null) {
                resultList.add("Unknown field " + queryField + " for data type " + dataTypeName + ".");
                throw new Exception("Unknown field " + queryField + " for data type " + dataTypeName + ".");
            }
            queryField = matchedField;
        }

        logInfo("Attempting to edit fields for data type: " + dataTypeName + " and " + queryField + ": " + queryItem + "...");
        // Builds the clause as TYPE.FIELD = value in upper case, for example "SAMPLE.SAMPLENAME =
        // 'A1'".
        List<DataRecord> query = dataMgmtServer.getDataRecordManager(user).queryDataRecords(dataTypeName, 
                dataTypeName.toUpperCase() + "." + queryField.toUpperCase() + " = " + queryItem, user);
        // Zero matches and several matches are both rejected, so a field value that is not unique
        // cannot select a record.
        if(query.size() != 1) {
            resultList.add("Could not find " + dataTypeName + " with " + queryField + " of "+ queryItem + ".");
            throw new Exception("Could not find " + dataTypeName + " with " + queryField + " of "+ queryItem + ".");
        }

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
        // Prefills the form with the matched record's current field values.
        DataFieldDefinitions modifiedDataFieldDefs = formBuilder.getFieldsWithValues(copiedDataFieldDefs, query.get(0).getFields(this.user));

        //Show the form, prefilled with the record's current values, to the user.
        String dataTypeDisplayName = dataMgmtServer.getDataTypeManager(user).getDisplayName(dataTypeName);
        Map<String, Object> modifiedRecordFields = clientCallback.showFieldEntryDialog("Edit " + dataTypeDisplayName + " Data Record", null,
                modifiedDataFieldDefs);

        //If the user cancels out of the dialog, the result is returned with a boolean marked unsuccessful.
        if (modifiedRecordFields == null)
            return new PluginResult(false);

        //Modify the record and commit to the database.
        query.get(0).setFields(modifiedRecordFields, this.user);
        // Fields are read again after setFields, so the returned map reflects the user's edits.
        Map<String, Object> newlyEditedRecordFields = query.get(0).getFields(this.user);
        dataRecordManager.storeAndCommit("Edited " + dataTypeDisplayName + " record", this.user);
        
        //QC config records need their relations processed after saving.
        if(dataTypeName.contains("QCConfig")) {
            // Same substring rule as in the add flow; this runs after the commit, on the edited
            // record.
            QCConfigRelationUtils.processQCConfigsOnSave(managerContext, query.get(0));
        }

        // The returned list holds one element, the edited record's field map.
        List<Object> returnSet = new ArrayList<>();
        returnSet.add(newlyEditedRecordFields);
        logInfo("Edited Record. Returning...");
        return new PluginResult(true, returnSet);
    }

}
