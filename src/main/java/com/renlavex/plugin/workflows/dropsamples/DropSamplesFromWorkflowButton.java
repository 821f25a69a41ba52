/*
 * Task-form toolbar button that lets a user pick samples to drop from the current workflow; it
 * appears only on experiment-type tasks carrying the drop-selected-samples option. On click it
 * stops if the task record has uncommitted changes. Otherwise it builds a one-off SampleSelection
 * table, a checkbox plus read-only copies of six Sample fields, and fills it with the samples of
 * the earlier task that has the attach-from-workqueue option. The ticked samples, with the full
 * list, go to DropSamplesFromWorkflowManager, and changes are committed only when that step
 * passes.
 */
package com.renlavex.plugin.workflows.dropsamples;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioclientpluginutils.tags.workqueue.AttachToTaskFromWorkqueueTag;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.DropSamplesFromThisWorkflowTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class DropSamplesFromWorkflowButton extends DefaultGenericPlugin
{
    public DropSamplesFromWorkflowButton()
    {
        this.setTaskFormToolbar(true);
        this.setLine1Text("Drop Samples");
        this.setLine2Text("From Workflow");
        this.setOrder(PluginOrder.MIDDLE.getOrder());
        this.setIcon(ResourceLoader.getIcon(this.getClass(), "com/renlavex/resources/trash.gif"));
    }

    /**
     * The data type name must end in "experiment" or "exp", ignoring case. For example,
     * "SequencingExperiment" or "QCExp" shows the button and "Sample" does not. Any throwable is
     * printed and hides the button.
     */
    @Override
    public boolean onTaskFormToolbar(ActiveWorkflow workflowContext, ActiveTask taskContext)
    {
        try
        {
            Map<String, String> taskOptions = taskContext.getTask().getTaskOptions();
            // Assigns the inherited dataTypeName field; run later declares a local of the same
            // name that shadows it.
            dataTypeName = taskContext.getDataTypeName();

            return (dataTypeName.toLowerCase().endsWith("experiment") || dataTypeName.toLowerCase().endsWith("exp")) && TagUtilities.isTaskKeyInTask(DropSamplesFromThisWorkflowTag.DROP_SELECTED_SAMPLE_FROM_THIS_WORKFLOW, taskOptions);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected PluginResult run() throws Throwable
    {
        // Only the fields listed on this task are compared. Any pending edit makes the plugin fail
        // before anything is changed or shown.
        if (this.dataRecord.isChanged(this.activeTask.getDataFieldNameList(this.user).toArray(new String[0])))
        {
            displayError("There are uncommitted changes in the current task.\nPlease submit the task prior to using this feature.");

            return new PluginResult(false);
        }

        TaskUtilManager taskUtils = new TaskUtilManager(this.managerContext);

        DataFieldDefinitionManager dataFieldDefManager = this.dataMgmtServer.getDataFieldDefManager(this.user);

        // Create a new sample selection def with a boolean check box plus read only copies of some sample fields
        String dataFormName = "Sample Selection";
        // This local shadows the inherited field and names only the temporary selection type.
        String dataTypeName = "SampleSelection";
        DataFieldDefinitions sampleSelectionDefs = new DataFieldDefinitions(dataTypeName);
        sampleSelectionDefs.equals(new DataForm(dataTypeName, dataFormName, 0));

        // The checkbox is the only editable column and comes first, at order 0.
        BooleanFieldDefinition checkBoxField = new BooleanFieldDefinition();
        checkBoxField.dataFieldName = "Select";
        checkBoxField.dataTypeName = dataTypeName;
        checkBoxField.displayName = "Select";
        checkBoxField.order = 0;
        checkBoxField.editable = true;
        checkBoxField.formName = dataFormName;

        sampleSelectionDefs.set(checkBoxField);

        DataFieldDefinitions sampleDefs = dataFieldDefManager.getDataFieldDefinitions("Sample");
        // Each Sample definition is deep-copied through serialization, so the order, editable,
        // type and form changes below alter only the copies, not the objects in sampleDefs.
        DataFieldDefinition sampleIdField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("SampleId"));
        sampleIdField.order = 1;

        DataFieldDefinition sampleNameField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("OtherSampleId"));
        sampleNameField.order = 2;

        DataFieldDefinition volumeField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("Volume"));
        volumeField.order = 3;

        DataFieldDefinition concentrationField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("Concentration"));
        concentrationField.order = 4;

        DataFieldDefinition sampleStatusField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("ExemplarSampleStatus"));
        sampleStatusField.order = 5;

        DataFieldDefinition sampleTypeField = (DataFieldDefinition)SerializationUtils.clone(sampleDefs.get("ExemplarSampleType"));
        sampleTypeField.order = 6;

        // Orders 1 to 6 place these columns after the checkbox. Each is made read-only and moved
        // onto the selection type and form.
        DataFieldDefinition[] fields = new DataFieldDefinition[]{sampleIdField,sampleNameField,volumeField,concentrationField,sampleStatusField,sampleTypeField};
        for (DataFieldDefinition field : fields)
        {
            field.editable = false;
            field.dataTypeName = dataTypeName;
            field.formName = dataFormName;
            sampleSelectionDefs.set(field);
        }

        // Samples come from the earlier task whose options match the attach-from-workqueue
        // pattern, not from the current experiment task.
        ActiveTask originalSampleTask = taskUtils.getPreviousTaskWithOption(AttachToTaskFromWorkqueueTag.ATTACH_TO_TASK_FROM_WORKQUEUE.getRegex());

        if (originalSampleTask == null)
        {
            displayError("There are no task with option ATTACH TO THIS TASK!");
            return new PluginResult(false);
        }

        List<DataRecordMapPair> samplePairs = DataRecordMapPair.toDataRecordMapPairList(taskUtils.getSamplesFromTask(originalSampleTask), this.managerContext);

        // No samples gives only a warning with a passing result; no dialog is shown and nothing is
        // committed.
        if (samplePairs.isEmpty())
        {
            displayWarning("No samples are attached to the task.");
            return new PluginResult(true);
        }

        List<Map<String,Object>> fieldMapsList = new ArrayList<Map<String,Object>>();
        // The SampleId lookup maps ticked rows back to their records; if two samples share an id,
        // the later one wins.
        Map<String,DataRecordMapPair> samplePairsBySampleId = new HashMap<String,DataRecordMapPair>();
        for (DataRecordMapPair samplePair : samplePairs)
        {
            samplePairsBySampleId.put(samplePair.getSampleId(), samplePair);

            Map<String, Object> fieldMap = new HashMap<String,Object>();
            // Every row starts unticked. The other columns copy the sample's values under the same
            // field names, so each row carries the SampleId used for the lookup.
            fieldMap.put("Select", false);

            for (DataFieldDefinition field : fields)
            {
                fieldMap.put(field.dataFieldName, samplePair.get(field.dataFieldName));
            }

            fieldMapsList.add(fieldMap);
        }

        List<Map<String,Object>> userSelections = this.clientCallback.showTableEntryDialog("Select Samples To Remove", "", sampleSelectionDefs, fieldMapsList);

        // A null result ends the plugin as failed, with nothing dropped or committed.
        if (userSelections == null)
        {
            return new PluginResult(false);
        }

        List<DataRecordMapPair> selectedSamplePairs = new ArrayList<DataRecordMapPair>();

        for (Map<String, Object> fieldMap : userSelections)
        {
            if ((Boolean)fieldMap.get("Select"))
            {
                selectedSamplePairs.add(samplePairsBySampleId.get((String)fieldMap.get("SampleId")));
            }
        }

        // Defaults to passing, so an empty selection skips the manager but still reaches the
        // commit below.
        PluginResult pluginResult = new PluginResult(true);

        if (!selectedSamplePairs.isEmpty())
        {
            pluginResult = new DropSamplesFromWorkflowManager(this.managerContext).processDroppedSamples(samplePairs, selectedSamplePairs);
        }

        // The commit happens only after a passing result; a failed result from the manager skips
        // it.
        if (pluginResult.isPassed())
        {
            this.dataRecordManager.storeAndCommit("Removed selected samples from workflow.", this.user);
        }

        return pluginResult;
    }

    /**
     * Errors raised during run are handled by calling rollback instead of committing.
     */
    @Override
    protected void handleError() throws ServerException
    {
        this.rollback();
    }
}
