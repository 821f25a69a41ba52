package com.renlavex.plugin.instruments;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.tags.fieldsetting.SetInstrumentTag;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets an instrument name on the active task's entry fields on task entry.
 *
 * For every task option key matching the set-instrument tag, a field tag is built from the
 * name in the key. The instrument name is read from the first field of the current record
 * carrying that tag and written to every blank field with the same tag on the records of
 * the active task.
 */
public class SetInstrumentOnEntry extends DefaultGenericPlugin {

    public SetInstrumentOnEntry() {
        // Runs last among the plugins for the same event.
        setOrder(PluginOrder.LAST.getOrder());
        setTaskEntry(true); // Run on task entry.
    }

    @Override
    protected PluginResult run() throws Exception {//NOPMD
        // For every field set the instrument if there is no value.
        Task taskTemplate = activeTask.getTask();
        Map<String, String> taskOptions = taskTemplate.getTaskOptions();
        Set<String> taskOptionKeys = taskOptions.keySet();
        // Each matching option key names one field tag. For example, a captured name of "Seq"
        // gives the tag "<!-- INST Seq -->".
        for (String taskKey : taskOptionKeys) {
            Matcher matcher = SetInstrumentTag.SET_INSTRUMENT.getRegex().matcher(taskKey);
            if (!matcher.matches()) {// is the tag?
                continue;
            }
            String tagName = matcher.group(1);// tag contains the name of the field to set
            String tag = "<!-- INST " + tagName.trim() + " -->"; // Make the field tag based on the entry field name
            String instrumentName = getInstrumentName(tag); // Get the value of the field with the tag we were passed
            // Tags with no instrument value on the current record are skipped, so no field gets a
            // blank value.
            if (StringUtils.isBlank(instrumentName)) {
                continue;
            }
            setActiveTaskField(tag, instrumentName); // Set our field with the value from the field passed in
        }
                        
        return new PluginResult();
    }

    @Override
    public boolean shouldRun() throws RemoteException {
        // Skips tasks whose status code is 2.
        if (activeTask.getStatus() == 2) {
            return false;
        }

        Task taskTemplate = activeTask.getTask();
        Map<String, String> taskOptions = taskTemplate.getTaskOptions();
        Set<String> taskOptionKeys = taskOptions.keySet();
        for (String taskKey : taskOptionKeys) {
            Matcher matcher = SetInstrumentTag.SET_INSTRUMENT.getRegex().matcher(taskKey);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields are checked in definition order, and the first non-empty selection value from a
     * tagged field on the current record wins. Returns null when none is found.
     */
    protected String getInstrumentName(String tag) throws RemoteException, ServerException, NotFound {
        // Get all the field definitions for the data type.
        DataFieldDefinitionManager dataFieldManager = dataMgmtServer.getDataFieldDefManager(user);
        DataFieldDefinitions defs = dataFieldManager.getDataFieldDefinitions(dataTypeName);//NOPMD CloseResource
        DataRecordUtilManager dataRecordUtilMan = new DataRecordUtilManager(managerContext);
        List<String> defNames = defs.getDataFieldNameList();
        // Return the first non-empty selection value of a field carrying the tag.
        for (String taskFieldName : defNames) {
            DataFieldDefinition def = defs.get(taskFieldName);
            if (def == null) {// Skip fields without a definition.
                continue;
            }
            if (!dataRecordUtilMan.fieldHasTag(def, tag)) {
                continue;
            }
            // The value is read from the current record only, not from every record of the task.
            String instrumentName = (String) dataRecord.getSelectionVal(taskFieldName, user);
            if (instrumentName != null && !instrumentName.isEmpty()) {
                return instrumentName;
            }
        }
        return null;
    }

    /**
     * Writes the value to every tagged field of the active task on each record where that field is
     * null or whitespace, so existing values are kept. Always returns null.
     */
    protected String setActiveTaskField(String tag, String value) throws RemoteException, ServerException, IoError, InvalidValue, NotFound {
        DataFieldDefinitionManager dfdManager = dataMgmtServer.getDataFieldDefManager(user);
        DataFieldDefinitions dataFieldDefinitions = dfdManager.getDataFieldDefinitions(dataTypeName);//NOPMD closeResource
        DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
        for (String fieldName : activeTask.getDataFieldNameList(user)) {
            if (!dataRecordUtils.fieldHasTag(dataFieldDefinitions.get(fieldName), tag)) {
                continue;
            }
            for (DataRecord record : dataRecordList) {
                String setVal = record.getSelectionVal(fieldName, user);
                if (setVal == null || setVal.trim().isEmpty()) {
                    record.setDataField(fieldName, value, user);
                }
            }

        }
        return null;
    }

}
