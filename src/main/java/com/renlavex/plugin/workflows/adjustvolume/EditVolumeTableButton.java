/*
 * Shows an Edit Volume button on task tables and forms when the task options carry the
 * show-edit-volume-table key. Clicking it builds a temporary two-column form from copies of the
 * Sample definitions for SampleId and Volume, and shows every sample on the task in a table
 * dialog. The edited rows are then written back to the same samples.
 */
package com.renlavex.plugin.workflows.adjustvolume;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.ShowEditVolumeTableButtonTag;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * If the specified task option tag is defined, will display a button allowing the user to edit a table in which
 * the sample ids and their volumes are shown. The values in the table can then be edited.
 */
public class EditVolumeTableButton extends DefaultGenericPlugin
{

    public EditVolumeTableButton()
    {
        setTaskTableToolbar(true);
        setTaskFormToolbar(true);
        setLine1Text("Edit");
        setLine2Text("Volume");
    }

    @Override
    public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)
    {
        try
        {
            Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
            return TagUtilities.isTaskKeyInTask(ShowEditVolumeTableButtonTag.SHOW_EDIT_VOLUME_TABLE_BUTTON, taskOptions);
        }
        catch(Exception exception)
        {
            logError(exception);
            return false;
        }
    }

    @Override
    public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)
    {
        // The form toolbar uses the same task option test as the table toolbar, so the button
        // appears on both or on neither.
        return onTaskTableToolbar(activeWorkflow, activeTask);
    }

    @Override
    public PluginResult run() throws Exception
    {

        DataFieldDefinitionManager dfdm = dataMgmtServer.getDataFieldDefManager(user);
        String dataFormName = "Adjust Volume";
        String formDataTypeName = "AdjustVolume";
        // Field definitions for a temporary form, not stored under any real data type. The
        // SampleId and Volume columns are added to it below.
        DataFieldDefinitions adjustVolumeDefs = new DataFieldDefinitions("<!-- ADJUST VOLUME TEMP -->");
        adjustVolumeDefs.addDataForm(new DataForm(formDataTypeName, dataFormName, 0));
        DataFieldDefinitions sampleDefs = dfdm.getDataFieldDefinitions("Sample");
        // SerializationUtils.clone makes deep copies, so changing order, editable, type and form
        // below touches only the copies and not the definitions returned for Sample.
        DataFieldDefinition sampleIdField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("SampleId"));
        // The order values make SampleId the first column and Volume the second.
        sampleIdField.order = 1;
        DataFieldDefinition volumeField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("Volume"));
        volumeField.order = 2;
        // Only Volume is explicitly made editable. SampleId keeps whatever editability its Sample
        // definition has.
        volumeField.editable = true;
        for (DataFieldDefinition field : new DataFieldDefinition[] {sampleIdField, volumeField})
        {
            // Both copies are moved onto the temporary data type and the "Adjust Volume" form so
            // they share the one form added above.
            field.dataTypeName = formDataTypeName;
            field.formName = dataFormName;
            adjustVolumeDefs.set(field);
        }
        List<DataRecord> allSamples = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask);
        // An empty sample list stops the run with a message rather than opening an empty table.
        if (allSamples.isEmpty()) throw new WorkflowException("No samples found attached to this task");
        List<Map<String, Object>> allSampleFields = dataRecordManager.getFieldsForRecords(allSamples, user);
        // Each row is seeded with all of a sample's fields, but the dialog's definitions expose
        // only SampleId and Volume.
        List<Map<String, Object>> updatedVolumes = clientCallback.showTableEntryDialog("Adjust Volume", "", adjustVolumeDefs, allSampleFields);
        // A null result means the user closed the dialog, which becomes a CancelException and
        // nothing is written.
        if (updatedVolumes == null) throw new CancelException();
        // Returned rows are paired with allSamples by position, so their order must match the
        // order of the rows sent to the dialog.
        dataRecordManager.setFieldsForRecords(allSamples, updatedVolumes, user);
        return new PluginResult(true);
    }

}
