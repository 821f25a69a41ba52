/*
 * Holds the record-creation steps for control samples used by workflow plugins. Each public method
 * first finds the field on a task's data type whose control tag group 1 is Control Type, and logs
 * and stops when there is none. addControlsWithProtocols creates Sample controls with protocol
 * records under the experiment. addDesignatedDataTypeRecords creates records of the task's own
 * type. createControls adds at most one positive and one negative Sample under the experiment's
 * single Batch. The new records are attached to the task.
 */
package com.renlavex.plugin.workflows.controls;

import com.renlavex.accessionservice.aliquoting.ControlType;
import com.renlavex.accessionservice.aliquoting.ControlTypeManager;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.tags.recordcreation.AddControlsTag;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ControlUtils extends ManagerBase {
    /**
     * CONTROL_TYPE is compared with tag groups, while CONTROL_TYPE_NEG and CONTROL_TYPE_POS are
     * the values written into, and read back from, the Control Type field.
     */
    public static final String CONTROL_TYPE = "Control Type";
    public static final String CONTROL_POS = "Positive";
    public static final String CONTROL_NEG = "Negative";
    public static final String CONTROL_TYPE_NEG = "Negative " + "Control";
    public static final String CONTROL_TYPE_POS = "Positive " + "Control";
    /**
     * Built once from the context given to the constructor; createControls builds its own local
     * instance instead.
     */
    private DataRecordUtilManager drum;

    public ControlUtils(ManagerContext managerContext) {
        setManagerContext(managerContext);
        drum = new DataRecordUtilManager(managerContext);
    }

    /**
     * Negatives are added before positives, and protocolMapList and controlTypesToAccession grow
     * together, so entry i of each describes the same control; for example, 2 negatives and 1
     * positive give maps [Negative Control, Negative Control, Positive Control].
     */
    public void addControlsWithProtocols(ActiveTask task, Long numOfNegControls, Long numOfPosControls)
            throws IOException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue, FilterException,
            WorkflowException, URISyntaxException {
        Matcher m = null;
        String dataTypeName = task.getDataTypeName();
        String controlTypeField = null;
        FieldDefinitions fieldDefinitions = new FieldDefinitions(dataTypeName, managerContext);
        List<DataFieldDefinition> dataFieldDefinitionList = fieldDefinitions.getDefinitions().getDataFieldDefinitionList();
        for (DataFieldDefinition fieldDef : dataFieldDefinitionList) {
            m = AddControlsTag.CONTROL_TAG.getRegex().matcher(fieldDef.tag);
            if (m.matches() && CONTROL_TYPE.equalsIgnoreCase(m.group(1).trim())) {
                controlTypeField = fieldDef.dataFieldName;
                break;
            }
        }
        if (controlTypeField == null) {
            logError("Failed to add controls to task " + task.getTaskName() + " because the task is missing a " +
                    "Control Type field tag.");
            return;
        }
        List<Map<String, Object>> protocolMapList = new ArrayList<>();
        Map<String, Object> protocolMap;
        List<ControlType> controlTypesToAccession = new ArrayList<>();
        // The int counter is compared against the unboxed Long: a null count throws
        // NullPointerException, and a zero or negative count adds nothing.
        for (int i = 0; i < numOfNegControls; i ++) {
            protocolMap = new HashMap<>();
            protocolMap.put(controlTypeField, CONTROL_TYPE_NEG);
            protocolMapList.add(protocolMap);
            controlTypesToAccession.add(ControlType.NEGATIVE_CONTROL);
        }
        for (int i = 0; i < numOfPosControls; i ++) {
            protocolMap = new HashMap<>();
            protocolMap.put(controlTypeField, CONTROL_TYPE_POS);
            protocolMapList.add(protocolMap);
            controlTypesToAccession.add(ControlType.POSITIVE_CONTROL);
        }
        // get control samples and put them into protocols
        ControlTypeManager controlTypeMan = (ControlTypeManager) getManager(ControlTypeManager.class);
        // create control records
        List<Map<String, Object>> fieldMapList = controlTypeMan.createControlFieldMapList(controlTypesToAccession,
                "Sample", "Control", null, null);
        List<DataRecord> controlRecordList = dataRecordManager.addDataRecords("Sample", fieldMapList, user);
        // The new Samples get protocols under the experiment. The protocol maps are written only
        // when the returned protocols share the task's data type, so a task of another type gets
        // the Samples and protocols but no Control Type values.
        List<DataRecord> protocolRecordList = drum.createProtocols(drum.getExperiment(), controlRecordList, true);
        // get(0) throws on an empty list; addControls only calls this method when at least one
        // count is non-zero.
        String protocolDataTypeName = protocolRecordList.get(0).getDataTypeName();
        if (protocolDataTypeName.equals(dataTypeName)) {
            // set protocol fields
            dataRecordManager.setFieldsForRecords(protocolRecordList, protocolMapList, user);
        }
        // attach created records to active task
        task.addTaskAttachments(DataRecordUtilManager.getRecordIds(protocolRecordList));
        // Both the protocols and the control Samples are attached, and then the Samples are made
        // children of the experiment.
        task.addTaskAttachments(DataRecordUtilManager.getRecordIds(controlRecordList));
        DataRecord experiment = drum.getExperiment();
        experiment.addChildren(controlRecordList, user);
    }

    /**
     * Creates records of the task's own data type, negatives first, whose only set field is the
     * Control Type value; no Samples or protocols are made.
     */
    public void addDesignatedDataTypeRecords(ActiveTask task, Long numOfNegControls, Long numOfPosControls)
            throws RemoteException, ServerException {
        Matcher m = null;
        String dataTypeName = task.getDataTypeName();
        String controlTypeField = null;
        FieldDefinitions fieldDefinitions = new FieldDefinitions(dataTypeName, managerContext);
        List<DataFieldDefinition> dataFieldDefinitionList = fieldDefinitions.getDefinitions().getDataFieldDefinitionList();
        for (DataFieldDefinition fieldDef : dataFieldDefinitionList) {
            m = AddControlsTag.CONTROL_TAG.getRegex().matcher(fieldDef.tag);
            if (m.matches() && CONTROL_TYPE.equalsIgnoreCase(m.group(1).trim())) {
                controlTypeField = fieldDef.dataFieldName;
                break;
            }
        }
        if (controlTypeField == null) {
            logError("Failed to add controls to task " + task.getTaskName() + " because the task is missing a " +
                    "Control Type field tag.");
            return;
        }
        List<Map<String, Object>> controlMapList = new ArrayList<>();
        Map<String, Object> controlMap = null;
        for (int i = 0; i < numOfNegControls; i ++) {
            controlMap = new HashMap<>();
            controlMap.put(controlTypeField, CONTROL_TYPE_NEG);
            controlMapList.add(controlMap);
        }
        for (int i = 0; i < numOfPosControls; i ++) {
            controlMap = new HashMap<>();
            controlMap.put(controlTypeField, CONTROL_TYPE_POS);
            controlMapList.add(controlMap);
        }
        // With both counts zero, no records are created and nothing is attached.
        if (controlMapList == null || controlMapList.isEmpty()) {
            return;
        }
        List<DataRecord> newControlRecordList = dataRecordManager.addDataRecords(dataTypeName, controlMapList, user);
        // attach created records to active task
        task.addTaskAttachments(DataRecordUtilManager.getRecordIds(newControlRecordList));
    }

    /**
     * Creates at most one positive and one negative control Sample under the experiment's Batch,
     * each with a fresh control number used as both SampleId and OtherSampleId. It then creates
     * protocols for them and writes the control type onto each protocol.
     */
    public boolean createControls(String taskOptionValue) throws IOException, ServerException, NotFound, IoError,
            WorkflowException, AlreadyExists, InvalidValue, FilterException, URISyntaxException {
        Matcher m = null;
        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
        DataRecord experiment = drum.getExperiment();
        String controlTypeField = null;
        FieldDefinitions fieldDefinitions = new FieldDefinitions(activeTask.getTask().getDataTypeName(), managerContext);
        List<DataFieldDefinition> dataFieldDefinitionList = fieldDefinitions.getDefinitions().getDataFieldDefinitionList();
        for (DataFieldDefinition fieldDef : dataFieldDefinitionList) {
            m = AddControlsTag.CONTROL_TAG.getRegex().matcher(fieldDef.tag);
            if (m.matches() && CONTROL_TYPE.equalsIgnoreCase(m.group(1).trim())) {
                controlTypeField = fieldDef.dataFieldName;
                break;
            }
        }
        if (controlTypeField == null) {
            logError("Failed to add controls to task " + activeTask.getTask().getTaskName() + " because the task is missing a " +
                    "Control Type field tag.");
            return false;
        }
        Map<String, Integer> controlTypeToIndex = new HashMap<>();
        Integer index = 0;
        DataRecord[] theBatch = experiment.getChildrenOfType("Batch",
                user);
        List<DataRecord> newSamples = new ArrayList<>();
        // Zero or several Batch children abort with WorkflowException before any record is made.
        if (theBatch.length != 1) {
            throw new WorkflowException("Exactly one Batch should be attached to the experiment.");
        }
        ControlTypeManager controlTypeMan = (ControlTypeManager) getManager(ControlTypeManager.class);
        // The option value is searched for the first permutation of each tag as a substring, so
        // one value can request both controls.
        if (taskOptionValue.contains(AddControlsTag.POSITIVE.getPermutations().iterator().next())) {
            DataRecord newControl = theBatch[0].addChild("Sample", user);
            String sampleId = controlTypeMan.getControlNumbersForNewControls(Collections.singletonList(ControlType.POSITIVE_CONTROL), null).iterator().next();
            newControl.setDataField("SampleId", sampleId, user);
            newControl.setDataField("OtherSampleId", sampleId, user);
            newControl.setDataField("IsControl", true, user);
            newSamples.add(newControl);
            // index stores each control's position in newSamples: with both requested, positive is
            // 0 and negative is 1; with only negative, negative is 0. The loop below uses it to
            // pick the matching protocol, which relies on createProtocols returning protocols in
            // sample order.
            controlTypeToIndex.put(AddControlsTag.POSITIVE.getPermutations().iterator().next(), index++);
        }
        if (taskOptionValue.contains(AddControlsTag.NEGATIVE.getPermutations().iterator().next())) {
            DataRecord newControl = theBatch[0].addChild("Sample", user);
            String sampleId = controlTypeMan.getControlNumbersForNewControls(Collections.singletonList(ControlType.NEGATIVE_CONTROL), null).iterator().next();
            newControl.setDataField("SampleId", sampleId, user);
            newControl.setDataField("OtherSampleId", sampleId, user);
            newControl.setDataField("IsControl", true, user);
            newSamples.add(newControl);
            controlTypeToIndex.put(AddControlsTag.NEGATIVE.getPermutations().iterator().next(), index++);
        }
        List<DataRecord> protocols = drum.createProtocols(experiment, newSamples, true);
        TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
        taskUtils.attachRecordsToTask(protocols);
        taskUtils.attachRecordsToTask(newSamples);
        // Any key other than the positive one is treated as negative, since only those two keys
        // are ever stored.
        for (String controlType : controlTypeToIndex.keySet()) {
            String typeToSet = null;
            if (controlType.equals(AddControlsTag.POSITIVE.getPermutations().iterator().next())) {
                typeToSet = CONTROL_TYPE_POS;
            } else {
                typeToSet = CONTROL_TYPE_NEG;
            }
            protocols.get(controlTypeToIndex.get(controlType)).setDataField(controlTypeField,
                    typeToSet, user);
        }
        return true;
    }
}
