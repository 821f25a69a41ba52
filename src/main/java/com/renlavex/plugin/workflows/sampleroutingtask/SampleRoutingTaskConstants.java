/*
 * Collects the data type names and field names used for sample routing, grouped by data type:
 * Process, ProcessWorkflow, Request, Plate, PlateWell, Sample and AssignedProcess, plus the list
 * fields on Sample. Some constants hold the same string value: two sample-type constants share one
 * value and two step-number constants share another, so changing one constant leaves the other
 * unchanged.
 */
package com.renlavex.plugin.workflows.sampleroutingtask;

/**
 * Interface fields are implicitly public, static and final, so any class implementing this
 * interface can use the names unqualified.
 */
public interface SampleRoutingTaskConstants
{
	// - - - - - Core Fields
	public static final String RECORD_ID__FIELD_NAME = "RecordId";
	
	
	// - - - - - Data Type: Process
	public static final String PROCESS__DATA_TYPE_NAME = "Process";
	// - - - Fields: Process
	public static final String PROCESS__PROCESS_NAME__FIELD_NAME = "ProcessName";
	/**
	 * Same value as the Sample sample-type field below. The Request sample-type field instead uses
	 * "SampleType".
	 */
	public static final String PROCESS__SAMPLE_TYPE__FIELD_NAME = "ExemplarSampleType";
	
	
	// - - - - - Data Type: ProcessWorkflow
	public static final String PROCESS_WORKFLOW__DATA_TYPE_NAME = "ProcessWorkflow";
	// - - - Fields: ProcessWorkflow
	public static final String PROCESS_WORKFLOW__WORKFLOW_NAME__FIELD_NAME = "WorkflowName";
	/**
	 * Shares the value "ProcessStepNumber" with the AssignedProcess step field.
	 */
	public static final String PROCESS_WORKFLOW__STEP_NUMBER__FIELD_NAME = "ProcessStepNumber";
	public static final String PROCESS_WORKFLOW__INPUT_SAMPLE_TYPE__FIELD_NAME = "InputSampleType";
	/**
	 * These two ProcessWorkflow names carry FAKE in their constant names, unlike the other field
	 * constants here.
	 */
	public static final String PROCESS_WORKFLOW__FAKE__LINEAGE__FIELD_NAME = "LineageList";
	public static final String PROCESS_WORKFLOW__FAKE__NEXT_PROCESS_WORKFLOW_REC_ID__FIELD_NAME = "NextProcessWorkflowRecordId";
	
	
	// - - - - - Data Type: Request
	public static final String REQUEST__DATA_TYPE_NAME = "Request";
	// - - Fields: Request
	public static final String REQUEST__REQUEST_ID__FIELD_NAME = "RequestId";
	public static final String REQUEST__REQUEST_NAME__FIELD_NAME = "RequestName";
	public static final String REQUEST__SERVICES_REQUESTED__FIELD_NAME = "ServicesRequested";
	public static final String REQUEST__NUMBER_OF_SAMPLES__FIELD_NAME = "NumberOfSamples";
	public static final String REQUEST__SAMPLE_TYPE__FIELD_NAME = "SampleType";
	
	
	// - - - - - Data Type: Plate
	public static final String PLATE__DATA_TYPE_NAME = "Plate";
	// - - - Fields: Plate
	public static final String PLATE__PLATE_STATUS__FIELD_NAME = "ExemplarPlateStatus";
	public static final String PLATE__PLATE_ID__FIELD_NAME = "PlateId";
	
	
	// - - - - - Data Type: PlateWell
	public static final String PLATE_WELL__DATA_TYPE_NAME = "PlateWell";
	
	
	// - - - - - Data Type: Sample
	public static final String SAMPLE__DATA_TYPE_NAME = "Sample";
	// - - Fields: Sample
	public static final String SAMPLE__SAMPLE_STATUS__FIELD_NAME = "ExemplarSampleStatus";
	public static final String SAMPLE__SAMPLE_ID__FIELD_NAME = "SampleId";
	public static final String SAMPLE__SAMPLE_TYPE__FIELD_NAME = "ExemplarSampleType";
	
	
	// - - - - - Data Type: AssignedProcess
	public static final String ASSIGNED_PROCESS__DATA_TYPE_NAME = "AssignedProcess";
	// - - Fields: AssignedProcess
	public static final String ASSIGNED_PROCESS__STATUS__FIELD_NAME = "Status";
	/**
	 * Same value as the Process name field, "ProcessName", though defined under a different data
	 * type.
	 */
	public static final String ASSIGNED_PROCESS__PROCESS_NAME__FIELD_NAME = "ProcessName";
	public static final String ASSIGNED_PROCESS__PROCESS_STEP__FIELD_NAME = "ProcessStepNumber";
	/**
	 * Holds a record id of a Request, as opposed to the RequestId field defined under Request.
	 */
	public static final String ASSIGNED_PROCESS__REQUEST_RECORD_ID__FIELD_NAME = "RequestRecordId";
	public static final String ASSIGNED_PROCESS__REPROCESSING__FIELD_NAME = "Reprocessing";
	
	
	// - - - - - List Fields: Sample
	public static final String SAMPLE__REQUEST_ID_LIST__FIELD_NAME = "RequestIdList";
	/**
	 * Grouped as list fields on Sample, separate from the plain Sample fields above.
	 */
	public static final String SAMPLE__ASSIGNED_PROCESS_LIST__FIELD_NAME = "AssignedProcessesList";
	

}
