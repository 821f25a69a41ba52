/*
 * Shows one existing record's fields in a dialog the user cannot edit. The lookup works as in the
 * edit flow: three entries match an escaped string against a field name resolved
 * case-insensitively, any other count parses a RecordId as a long, and exactly one record must
 * match. Every copied definition is marked uneditable, types 12 and 2 are removed, and the form is
 * prefilled with the record's values. The dialog's result is ignored, nothing is stored, and run
 * returns true once the dialog has been shown.
 */
package com.renlavex.plugin.clientside.core;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;

import java.util.ArrayList;
import java.util.List;

public class ViewDataRecordForm extends DefaultGenericPlugin{

    protected PluginResult run() throws Throwable {

        List<Object> inputSet = null;
        // Unchecked cast; a userObject that is not a List fails here with ClassCastException.
        inputSet = (List<Object>)userObject;

        if (inputSet == null) {
            resultList.add("The input data was null.");
            throw new Exception("The input data was null.");
        }

        String dataTypeName = String.valueOf(inputSet.get(0));
        String queryItem = String.valueOf(inputSet.get(1));
        String queryField = "RecordId";
        

        //If this is true, we want to modify the queryField away from query by recordId.
        if(inputSet.size() == 3) {
            queryField = String.valueOf(inputSet.get(2));
            // Text values are escaped with ReportTerm.escapeValue and quoted for the where clause.
            queryItem = "'" + ReportTerm.escapeValue(queryItem) + "'";
        } else {
            // For any entry count other than three, the value must parse as a long, so " 17 "
            // becomes 17 and a non-numeric value throws.
            queryItem = String.valueOf(Long.parseLong(queryItem.trim()));
        }

        DataFieldDefinitions dataFieldDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);
        if (dataFieldDefs == null) {
            resultList.add("Unknown data type " + dataTypeName + ".");
            throw new Exception("Unknown data type " + dataTypeName + ".");
        }
        // The caller's field name is replaced by the definition's own spelling, found ignoring
        // case; an unknown field throws.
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

        logInfo("Attempting to show data record form for data type: " + dataTypeName + " and " + queryField + ": " + queryItem + "...");
        List<DataRecord> query = dataMgmtServer.getDataRecordManager(user).queryDataRecords(dataTypeName, 
                dataTypeName.toUpperCase() + "." + queryField.toUpperCase() + " = " + queryItem, user);
        // Zero matches and several matches are both rejected with a message in resultList.
        if(query.size() != 1) {
            resultList.add("Could not find " + dataTypeName + " with " + queryField + " of "+ queryItem + ".");
            throw new Exception("Could not find " + dataTypeName + " with " + queryField + " of "+ queryItem + ".");
        }

        //First copy and remove system specific fields.
        DataFieldDefinitions copiedDataFieldDefs = FormBuilder.copyAndRemoveSystemFields(dataFieldDefs);
        
        //Then make all fields uneditable, with field types 12 and 2 removed.
        List<String> itemsToRemove = new ArrayList<>();
        for(DataFieldDefinition def : copiedDataFieldDefs.getDataFieldDefinitionList()) {
            // Clears the edit flag on every definition that will reach the form, including those
            // about to be removed, so the dialog is read-only.
            def.editable = false;
            if(def.dataFieldType == 12 || def.dataFieldType == 2) {
                itemsToRemove.add(def.dataFieldName);
            }
        }
        
        for(String fieldToRemove: itemsToRemove) {
            copiedDataFieldDefs.remove(fieldToRemove);
        }
        
        FormBuilder formBuilder = new FormBuilder(managerContext);
        // Fills the read-only fields with the matched record's current values.
        DataFieldDefinitions modifiedDataFieldDefs = formBuilder.getFieldsWithValues(copiedDataFieldDefs, query.get(0).getFields(this.user));
        
        //Show the read-only form with the record's values to the user.
        clientCallback.showFieldEntryDialog("View " + dataMgmtServer.getDataTypeManager(user).getDisplayName(dataTypeName) + " Data Record",
                null, modifiedDataFieldDefs);

        logInfo("Showing Record. Returning...");
        // The dialog's returned map is discarded, so no record changes or commits follow the view.
        return new PluginResult(true);
    }

}
