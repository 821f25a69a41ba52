package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The annotation binds this wrapper to the data type named by DATA_TYPE_NAME, so that constant
 * must match the stored type.
 */
@ExemplarDataTypeModel(dataTypeName = ProcessWorkflowModel.DATA_TYPE_NAME)
public class ProcessWorkflowModel extends AbstractRecordModelWrapper {
    /**
     * Must match the stored data type name exactly for field lookups to work.
     */
    public static final String DATA_TYPE_NAME = "ProcessWorkflow";
    /**
     * The unique identifier for the workflow.
     */
    public static final String WORKFLOW_NAME = "WorkflowName";
    /**
     * The number of the process step.
     */
    public static final String PROCESS_STEP_NUMBER = "ProcessStepNumber";
    /**
     * The sample types this workflow operates on.
     */
    public static final String INPUT_SAMPLE_TYPE = "InputSampleType";
    /**
     * The container types this workflow operates on.
     */
    public static final String INPUT_CONTAINER_TYPE = "InputContainerType";
    /**
     * The result types this workflow might produce.
     */
    public static final String RESULT_TYPES = "ResultTypes";
    /**
     * Determines how much this workflow contributes to the sample's overall completion percentage.
     */
    public static final String COMPLETION_CONTRIBUTION = "CompletionContribution";
    /**
     * The expected queue time for this workflow.
     */
    public static final String WORKFLOW_EXPECTED_QUEUE_TIME = "WorkflowExpectedQueueTime";
    /**
     * The expected TAT for this workflow.
     */
    public static final String WORKFLOW_EXPECTED_TAT = "WorkflowExpectedTAT";
    public static final String WORKFLOW_EXPECTED_QT_METRIC = "WorkflowExpectedQTMetric";
    public static final String WORKFLOW_EXPECTED_TAT_METRIC = "WorkflowExpectedTATMetric";
    public static final String WORKFLOW_DIFF_QUEUE_TIME = "WorkflowDiffQueueTime";
    public static final String WORKFLOW_DIFF_TAT = "WorkflowDiffTAT";
    /**
     * The description of this workflow.
     */
    public static final String WORKFLOW_DESCRIPTION = "WorkflowDescription";
    /**
     * The name of the data record for this workflow.
     */
    public static final String DATA_RECORD_NAME = "DataRecordName";
    /**
     * The record ID of this record.
     */
    public static final String RECORD_ID = "RecordId";
    /**
     * The creation date of this record.
     */
    public static final String DATE_CREATED = "DateCreated";
    /**
     * The user who created this record.
     */
    public static final String CREATED_BY = "CreatedBy";


    /**
     * Protected so instances are made by the record model framework around an existing backing
     * model.
     */
    protected ProcessWorkflowModel(RecordModel backingModel) {
        super(backingModel);
    }

    /**
     * Gets the unique identifier for the workflow.
     */
    public String getWorkflowName() {
        return (String) getField(WORKFLOW_NAME);
    }

    /**
     * Sets the unique identifier for the workflow.
     */
    public void setWorkflowName(String value) {
        setField(WORKFLOW_NAME, value);
    }

    /**
     * Gets the number of the process step.
     */
    public Long getProcessStepNumber() {
        // The step number is a boxed Long, unlike the Integer counts in the other models; set it
        // with a Long value or the getter cast fails.
        return (Long) getField(PROCESS_STEP_NUMBER);
    }

    /**
     * Sets the number of the process step.
     */
    public void setProcessStepNumber(Long value) {
        setField(PROCESS_STEP_NUMBER, value);
    }

    /**
     * Gets the sample types this workflow operates on.
     */
    public String getInputSampleType() {
        // Input sample and container types are each a single String even though they may name
        // several types; any separator is up to the callers.
        return (String) getField(INPUT_SAMPLE_TYPE);
    }

    /**
     * Sets the sample types this workflow operates on.
     */
    public void setInputSampleType(String value) {
        setField(INPUT_SAMPLE_TYPE, value);
    }

    /**
     * Gets the container types this workflow operates on.
     */
    public String getInputContainerType() {
        return (String) getField(INPUT_CONTAINER_TYPE);
    }

    /**
     * Sets the container types this workflow operates on.
     */
    public void setInputContainerType(String value) {
        setField(INPUT_CONTAINER_TYPE, value);
    }

    /**
     * Gets the result types this workflow might produce.
     */
    public String getResultTypes() {
        return (String) getField(RESULT_TYPES);
    }

    /**
     * Sets the result types this workflow might produce.
     */
    public void setResultTypes(String value) {
        setField(RESULT_TYPES, value);
    }

    /**
     * Gets how much this workflow contributes to the sample's overall completion percentage.
     */
    public Integer getCompletionContribution() {
        // The contribution is a boxed Integer and may be null; nothing here checks its range
        // against an overall percentage.
        return (Integer) getField(COMPLETION_CONTRIBUTION);
    }

    /**
     * Sets how much this workflow contributes to the sample's overall completion percentage.
     */
    public void setCompletionContribution(Integer value) {
        setField(COMPLETION_CONTRIBUTION, value);
    }

    /**
     * Gets the expected queue time for this workflow.
     */
    public String getWorkflowExpectedQueueTime() {
        // Queue time and turnaround are stored as free Strings, not durations, so no arithmetic
        // can be done on them without parsing.
        return (String) getField(WORKFLOW_EXPECTED_QUEUE_TIME);
    }

    /**
     * Sets the expected queue time for this workflow.
     */
    public void setWorkflowExpectedQueueTime(String value) {
        setField(WORKFLOW_EXPECTED_QUEUE_TIME, value);
    }

    /**
     * Gets the expected TAT for this workflow.
     */
    public String getWorkflowExpectedTAT() {
        return (String) getField(WORKFLOW_EXPECTED_TAT);
    }

    /**
     * Sets the expected TAT for this workflow.
     */
    public void setWorkflowExpectedTAT(String value) {
        setField(WORKFLOW_EXPECTED_TAT, value);
    }

    /**
     * Gets the description of this workflow.
     */
    public String getWorkflowDescription() {
        return (String) getField(WORKFLOW_DESCRIPTION);
    }

    /**
     * Sets the description of this workflow.
     */
    public void setWorkflowDescription(String value) {
        setField(WORKFLOW_DESCRIPTION, value);
    }

    /**
     * Gets the name of the data record for this workflow.
     */
    public String getDataRecordName() {
        // Read only here; this class provides no setter for the record name.
        return (String) getField(DATA_RECORD_NAME);
    }

    /**
     * Gets the creation date of this record.
     */
    public Long getDateCreated() {
        return (Long) getField(DATE_CREATED);
    }

    /**
     * Gets the user who created this record.
     */
    public String getCreatedBy() {
        return (String) getField(CREATED_BY);
    }

    public Double getWorkflowExpectedQTMetric() {
        return (Double) getField(WORKFLOW_EXPECTED_QT_METRIC);
    }

    public Double getWorkflowExpectedTATMetric() {
        return (Double) getField(WORKFLOW_EXPECTED_TAT_METRIC);
    }

    public void setWorkflowDiffQueueTime(Double value) {
        setField(WORKFLOW_DIFF_QUEUE_TIME, value);
    }

    public void setWorkflowDiffTAT(Double value) {
        setField(WORKFLOW_DIFF_TAT, value);
    }
}
