package com.renlavex.plugin.workflows.setexp;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.experimentsandprotocols.SetWorkflowExperimentTag;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Toolbar button that lets the user edit the experiment's "Active Workflow Name" field.
 *
 * This plugin is configured in the workflow just like SetWorkflowExperiment plugins.
 *
 * The task option specifies which experiment data field holds the active workflow name.
 */
public class SetWorkflowExperimentButton extends SetWorkflowExperimentBase {

    public SetWorkflowExperimentButton() {

        super();
        // Shown on the task form toolbar rather than run on submit.
        setTaskFormToolbar(true);
        setOrder(PluginOrder.MIDDLE.getOrder());

        setLine1Text("Set Active");
        setLine2Text("Workflow Name");
        setDescription("Change the Active Workflow's name");
        setIcon("com/renlavex/resources/organigram_write_24.gif");
    }

    /**
     * Sets the button to show up if the task is configured to use this button.
     * @param activeWorkflow ActiveWorkflow
     * @param activeTask ActiveTask
     * @return boolean
     */
    @Override
    public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {

        // Stored on the instance so later plugin methods see the workflow and task this toolbar
        // check was made for.
        this.activeTask = activeTask;
        this.activeWorkflow = activeWorkflow;

        try{

            Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();

            if (!TagUtilities.isTaskKeyInTask(SetWorkflowExperimentTag.SET_WORKFLOW_EXPERIMENT, taskOptions)) {
                return false;
            }

            String taskOptionValue = TagUtilities.getTaskOptionValue(SetWorkflowExperimentTag.SET_WORKFLOW_EXPERIMENT, taskOptions);

            // A blank option value hides the button even though the base plugin would still run
            // with it.
            if(!StringUtils.isNotBlank(taskOptionValue)){
                return false;
            }

            Matcher activeWorkflowNameMatcher = SetWorkflowExperimentTag.SET_EXPERIMENT_USE_FOR_ACTIVE_WORKFLOW_NAME_VALUE.getRegex().matcher(taskOptionValue);

            // The button appears only when the option names the active workflow name field, which
            // is what run edits.
            if (!activeWorkflowNameMatcher.matches()) {
                return false;
            }

        }
        catch(Exception e){
            // Any error while reading options hides the button instead of breaking the toolbar.
            logError(e);
            return false;
        }

        return true;
    }

    /**
     * Calls shouldRun which will retrieve the attached experiment record and the task option parameters
     * and then displays the Active Workflow Name field of the experiment for editing.
     *
     * The value the user enters is stored on the experiment record.
     *
     * @return PluginResult
     */
    @Override
    protected PluginResult run() throws Exception {

        // Called for its side effects: it sets experiment and activeWorkflowNameField; its return
        // value is ignored.
        shouldRun();

        //obtain the attached experiment's field values
        Map<String, Object> experimentFields = experiment.getFields(user);
        // Cast to String, so the named field must be a string field or this throws
        // ClassCastException.
        String activeWorkflowName = (String)experimentFields.get(activeWorkflowNameField);

        // clone the definitions of the experiment record.
        DataFieldDefinitions experimentDefinitions = (DataFieldDefinitions)SerializationUtils.clone(this.dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(experiment.getDataTypeName()));

        //just grab the ActiveWorkflowName data field definitions. the rest are not needed
        for (DataFieldDefinition experimentDefinition : new ArrayList<>(experimentDefinitions.getDataFieldDefinitionList())) {
            // Case-insensitive match keeps the field even if the option spells it in another case.
            if (! experimentDefinition.dataFieldName.equalsIgnoreCase(activeWorkflowNameField)) {
                experimentDefinitions.remove(experimentDefinition.dataFieldName);
            }
        }

        // set the default value of the definition to the current real value
        ((StringFieldDefinition)experimentDefinitions.get(activeWorkflowNameField)).defaultValue = activeWorkflowName;
        // The field is forced editable so the dialog accepts input even if the type defines it
        // read-only.
        experimentDefinitions.get(activeWorkflowNameField).editable = true;

        // Allow editing outside of workflows as well
        experimentDefinitions.get(activeWorkflowNameField).workflowOnlyEditing = false;

        // show a dialog to the user with the default value already present.
        experimentFields = clientCallback.showFieldEntryDialog("Active Workflow Name", "Edit the Active Workflow Name", experimentDefinitions);

        if (experimentFields == null) {
             // A null result means the dialog was dismissed; nothing is written to the experiment.
             throw new CancelException(); // user canceled.
        }

        // set the experiment's fields to what the user entered.
        experiment.setFields(experimentFields, this.user);

        return new PluginResult(true);
    }
}
