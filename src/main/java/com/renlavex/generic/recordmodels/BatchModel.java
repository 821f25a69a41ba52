package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * RecordModel Generated from DataType : "Batch"
 */
 
@ExemplarDataTypeModel(dataTypeName="Batch")
public class BatchModel extends AbstractRecordModelWrapper {

	/**
	 * Must equal the dataTypeName in the class annotation, or code using this constant and the
	 * wrapper will name different types.
	 */
	public static final String DATA_TYPE_NAME = "Batch";

	/**
	 * Protected, so callers do not build the wrapper directly; it only forwards field access to
	 * this backing model.
	 */
	protected BatchModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * These strings are the stored field names; a change here changes which field each accessor
	 * reads and writes.
	 */
	public static final String BATCH_ID = "BatchId";
	public static final String BATCH_NAME = "BatchName";
	public static final String WORKFLOW_NAME = "WorkflowName";
	public static final String NUMBER_OF_SAMPLES = "NumberOfSamples";
	public static final String EXEMPLAR_BATCH_STATUS = "ExemplarBatchStatus";
	public static final String ASSIGNED_TO = "AssignedTo";
	public static final String PRIORITY_LEVEL = "PriorityLevel";
	public static final String START_DATE = "StartDate";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";

	
	//Begin Field: BatchID

	/**
	 * BatchID
	 */
	public String getBatchId() {
		return getField(BATCH_ID);
	}

	/**
	 * BatchID
	 */
	public void setBatchId(String value) {
		setField(BATCH_ID,value);
	}

	//End Field: BatchID
					
	//Begin Field: BatchName

	/**
	 * BatchName
	 */
	public String getBatchName() {
		return getField(BATCH_NAME);
	}

	/**
	 * BatchName
	 */
	public void setBatchName(String value) {
		setField(BATCH_NAME,value);
	}

	//End Field: BatchName
					
	//Begin Field: WorkflowName

	/**
	 * WorkflowName
	 */
	public String getWorkflowName() {
		return getField(WORKFLOW_NAME);
	}

	/**
	 * WorkflowName
	 */
	public void setWorkflowName(String value) {
		setField(WORKFLOW_NAME,value);
	}

	//End Field: WorkflowName
					
	//Begin Field: # Samples

	/**
	 * # Samples
	 */
	public Long getNumberOfSamples() {
		// Typed as Long to match the stored field; it is not kept in step with any count of sample
		// records.
		return getField(NUMBER_OF_SAMPLES);
	}

	/**
	 * # Samples
	 */
	public void setNumberOfSamples(Long value) {
		setField(NUMBER_OF_SAMPLES,value);
	}

	//End Field: # Samples
					
	//Begin Field: Status

	/**
	 * Status
	 */
	public String getExemplarBatchStatus() {
		// The accessor names follow the field name ExemplarBatchStatus, not the shorter label
		// Status.
		return getField(EXEMPLAR_BATCH_STATUS);
	}

	/**
	 * Status
	 */
	public void setExemplarBatchStatus(String value) {
		setField(EXEMPLAR_BATCH_STATUS,value);
	}

	//End Field: Status
					
	//Begin Field: Assigned To

	/**
	 * Assigned To
	 */
	public String getAssignedTo() {
		return getField(ASSIGNED_TO);
	}

	/**
	 * Assigned To
	 */
	public void setAssignedTo(String value) {
		setField(ASSIGNED_TO,value);
	}

	//End Field: Assigned To
					
	//Begin Field: Priority Level

	/**
	 * Priority Level
	 */
	public String getPriorityLevel() {
		return getField(PRIORITY_LEVEL);
	}

	/**
	 * Priority Level
	 */
	public void setPriorityLevel(String value) {
		setField(PRIORITY_LEVEL,value);
	}

	//End Field: Priority Level
					
	//Begin Field: Start Date

	/**
	 * Start Date
	 */
	public Long getStartDate() {
		// Held as a Long, like DateCreated; no conversion is done here.
		return getField(START_DATE);
	}

	/**
	 * Start Date
	 */
	public void setStartDate(Long value) {
		setField(START_DATE,value);
	}

	//End Field: Start Date
					
	//Begin Field: Data Record Name

	/**
	 * Data Record Name
	 */
	public String getDataRecordName() {
		// Record name, creation date and creator have no setters on this wrapper.
		return getField(DATA_RECORD_NAME);
	}

	//End Field: Data Record Name
					
	//Begin Field: Date Created

	/**
	 * Date Created
	 */
	public Long getDateCreated() {
		return getField(DATE_CREATED);
	}

	//End Field: Date Created
					
	//Begin Field: Created By

	/**
	 * Created By
	 */
	public String getCreatedBy() {
		return getField(CREATED_BY);
	}

	//End Field: Created By
				}
