/*
 * Adds a task toolbar button that creates one control record, attaches it to the active task and
 * refreshes the task. The task option value supplies the selectable control types and, optionally,
 * a data type name; getDataType reads that name with the same regex whose match run strips from
 * the type list. run asks for a type, fills in the sample ID, the experiment and workflow links
 * and the configured control fields, commits the change and returns a directive for the active
 * task.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveTaskDirective;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.AliquotHelper;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class SetUpControlsButton extends AliquotTasksBase {

    public SetUpControlsButton() {
        this.setTaskToolbar(true);
        this.setLine1Text("Add");
        this.setLine2Text("Control");
        this.setIcon("com/renlavex/resources/allergy_vials_down_24.gif");
    }

    /**
     * The button shows only when the task status is not 2 and the task options contain the
     * add-control key; a RemoteException is logged and hides the button.
     */
    @Override
    public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
        try {
            return (activeTask.getStatus() != 2)
                    && TagUtilities.isTaskKeyInTask(CreateAliquotsTag.ADD_CONTROL_SETUP_BUTTON,
                    activeTask.getTask().getTaskOptions());
        } catch (RemoteException e) {
            new LogWriter(this.getClass()).logError(e);
            return false;
        }
    }

    @Override
    protected PluginResult run() throws Throwable {
        String taskOptionValue =
            TagUtilities.getTaskOptionValue(CreateAliquotsTag.ADD_CONTROL_SETUP_BUTTON, activeTask.getTask().getTaskOptions());
        String controlTypesRaw = taskOptionValue;
        if (StringUtils.isNotBlank(taskOptionValue)) {
            // The option value may carry a data type part; the DATA TYPE [...] part is removed, and
            // the rest is read as a "|"-separated list of control types.
            Matcher dataTypeMatcher = CreateAliquotsTag.DATA_TYPE_NAME.getRegex().matcher(taskOptionValue);
            // On a match, the text from the last "DATA" before the captured type name through one
            // character past that name is cut out, and the rest is trimmed.
            if (dataTypeMatcher.matches()) {
                controlTypesRaw = (controlTypesRaw.substring(0, controlTypesRaw.lastIndexOf("DATA", dataTypeMatcher.start(1)))
                        + controlTypesRaw.substring(dataTypeMatcher.end(1) + 1)).trim();
            }
        }
        List<String> controlTypes;
        // With no types given, the two defaults are offered; otherwise the split trims whitespace
        // around each bar, so "Blank | Standard" gives Blank and Standard.
        if (StringUtils.isBlank(controlTypesRaw)) {
            controlTypes = Arrays.asList("Positive", "Negative");
        } else {
            controlTypes = Arrays.asList(controlTypesRaw.split("\\s*\\|\\s*"));
        }

        List<?> choice;
        // Repeats while nothing is selected, and a null result cancels; only the first selected
        // entry is used.
        do {
            choice = clientCallback.showListDialog("Select control type", controlTypes, false, user);
            if (choice == null) {
                throw new CancelException();
            }
        } while (choice.isEmpty());

        String controlType = (String) choice.get(0);

        AliquotHelper aliquotHelper = new AliquotHelper(managerContext);

        // Joins the control type and the next sequence number with a hyphen, e.g. type Positive
        // with sequence number 15 gives Positive-15.
        String sampleId = controlType + "-" + aliquotHelper.getSampleIdSequenceNumber();

        DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
        DataRecord experiment = dataRecordUtils.getExperiment();

        DataRecord aliquotingRec = dataRecordManager.addDataRecord(dataTypeName, user);

        Map<String, Object> newAliquotingFields = new HashMap<String, Object>();
        newAliquotingFields.put("SampleId", sampleId);
        newAliquotingFields.put("ExperimentId", experiment.getStringVal("ExperimentId", user));
        newAliquotingFields.put("ExperimentType", experiment.getDataTypeName());
        newAliquotingFields.put("ExperimentRecordId", experiment.getRecordId());
        newAliquotingFields.put("ActiveWorkflowId", activeWorkflow.getActiveWorkflowId());

        // newControlField and controlTypeField are read only after this call; when either is null,
        // that value is not written.
        setAliquotingFieldNames();

        if (newControlField != null) {
            newAliquotingFields.put(newControlField, true);
        }
        if (controlTypeField != null) {
            newAliquotingFields.put(controlTypeField, controlType);
        }

        aliquotingRec.setFields(newAliquotingFields, user);

        // Checked after the fields are set and before the record is attached to the task.
        checkAborted();

        activeTask.addAttachedDataRecord(aliquotingRec);

        if (dataTypeName.endsWith("Protocol")) {
            dataRecordUtils.attachProtocolsToTasks(dataTypeName, Collections.singletonList(aliquotingRec));
        }

        // The commit goes through the client callback, and the returned ActiveTaskDirective points
        // at the same active task.
        dataRecordManager.storeAndCommit("Refreshing SET UP CONTROLS task after adding control",
                clientCallback.getClientCallbackRMI(), user);

        return new PluginResult(true, new ActiveTaskDirective(activeTask));
    }

    @Override
    protected String getDataType() throws Throwable {
        // A blank option is matched as an empty string; when the regex does not match, the task's
        // own data type is used.
        String taskOptionValue =
                TagUtilities.getTaskOptionValue(CreateAliquotsTag.ADD_CONTROL_SETUP_BUTTON, activeTask.getTask().getTaskOptions());
        Matcher dataTypeMatcher = CreateAliquotsTag.DATA_TYPE_NAME.getRegex().matcher(
                StringUtils.isBlank(taskOptionValue) ? "" : taskOptionValue);
        if (dataTypeMatcher.matches()) {
            return dataTypeMatcher.group(1);
        }
        return activeTask.getDataTypeName();
    }

    @Override
    protected Collection<String> getFieldsToScan() throws Throwable {
        String dataType = getDataType();
        // Prefers the fields the task displays for that type; when there are none, all field names
        // defined for the type are scanned.
        List<String> displayFields = (List<String>) activeTask.getDataFieldNameListMap(user).get(dataType);
        if (displayFields == null || displayFields.isEmpty()) {
            return dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataType).getDataFieldNameList();
        } else {
            return displayFields;
        }
    }
}
