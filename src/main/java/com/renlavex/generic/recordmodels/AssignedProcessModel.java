/*
 * Typed wrapper over a record of the AssignedProcess data type. The annotation ties the class to
 * that type name, and the string constants give the field names. Each accessor reads or writes one
 * field through the inherited getField and setField of the backing RecordModel. Getters cast the
 * value to their declared Java type, so a value stored under another type fails with
 * ClassCastException at the call, while a null value passes through the cast unchanged.
 */
package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The annotation reuses DATA_TYPE_NAME, so the bound type name and the constant cannot drift
 * apart.
 */
@ExemplarDataTypeModel(dataTypeName = AssignedProcessModel.DATA_TYPE_NAME)
public class AssignedProcessModel extends AbstractRecordModelWrapper {

	/**
	 * Protected, so only code in this package or a subclass can construct the wrapper directly;
	 * all field access is delegated to the supplied backing model.
	 */
	protected AssignedProcessModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * These strings are the record's field names, and every accessor below passes one of them to
	 * getField or setField; RECORD_ID is declared but has no accessor here.
	 */
	public static final String DATA_TYPE_NAME = "AssignedProcess";
	public static final String SAMPLE_ID = "SampleId";
	public static final String OTHER_SAMPLE_ID = "OtherSampleId";
	public static final String PROCESS_NAME = "ProcessName";
	public static final String PROCESS_STEP_NUMBER = "ProcessStepNumber";
	public static final String STATUS = "Status";
	public static final String REPROCESSING = "Reprocessing";
	public static final String HAS_BEEN_REPROCESSED = "HasBeenReprocessed";
	public static final String SAMPLE_RECORD_ID = "SampleRecordId";
	public static final String REQUEST_RECORD_ID = "RequestRecordId";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";
	public static final String COMPLETED_DATE = "CompletedDate";
	public static final String PROCESS_TAT = "ProcessTAT";
	public static final String TURN_AROUND_HOURS = "TurnAroundHours";
	public static final String TURN_AROUND_MINUTES = "TurnAroundMinutes";
	public static final String BRANCH_LONG_ID = "BranchLongId";
	
	public String getSampleId() { 
		return (String) getField(SAMPLE_ID);
	}
	public void setSampleId(String value) { 
		setField(SAMPLE_ID, value);
	}
	public String getOtherSampleId() { 
		return (String) getField(OTHER_SAMPLE_ID);
	}
	public void setOtherSampleId(String value) { 
		setField(OTHER_SAMPLE_ID, value);
	}
	public String getProcessName() { 
		return (String) getField(PROCESS_NAME);
	}
	public void setProcessName(String value) { 
		setField(PROCESS_NAME, value);
	}
	/**
	 * Numeric getters return boxed Long or Double, so auto-unboxing a null result into a primitive
	 * throws NullPointerException.
	 */
	public Long getProcessStepNumber() { 
		return (Long) getField(PROCESS_STEP_NUMBER);
	}
	public void setProcessStepNumber(Long value) { 
		setField(PROCESS_STEP_NUMBER, value);
	}
	public String getStatus() { 
		return (String) getField(STATUS);
	}
	public void setStatus(String value) { 
		setField(STATUS, value);
	}
	public Boolean getReprocessing() { 
		return (Boolean) getField(REPROCESSING);
	}
	public void setReprocessing(Boolean value) { 
		setField(REPROCESSING, value);
	}
	public Boolean getHasBeenReprocessed() { 
		return (Boolean) getField(HAS_BEEN_REPROCESSED);
	}
	public void setHasBeenReprocessed(Boolean value) { 
		setField(HAS_BEEN_REPROCESSED, value);
	}
	public Long getSampleRecordId() { 
		return (Long) getField(SAMPLE_RECORD_ID);
	}
	public void setSampleRecordId(Long value) { 
		setField(SAMPLE_RECORD_ID, value);
	}
	public Long getRequestRecordId() { 
		return (Long) getField(REQUEST_RECORD_ID);
	}
	public void setRequestRecordId(Long value) { 
		setField(REQUEST_RECORD_ID, value);
	}
	/**
	 * DataRecordName, DateCreated and CreatedBy have getters only, so this wrapper offers no way
	 * to set them.
	 */
	public String getDataRecordName() { 
		return (String) getField(DATA_RECORD_NAME);
	}
	public Long getDateCreated() { 
		return (Long) getField(DATE_CREATED);
	}
	public String getCreatedBy() { 
		return (String) getField(CREATED_BY);
	}
	public Long getCompletedDate() { 
		return (Long) getField(COMPLETED_DATE);
	}
	public void setCompletedDate(Long value) { 
		setField(COMPLETED_DATE, value);
	}
	public Double getProcessTAT() { 
		return (Double) getField(PROCESS_TAT);
	}
	public void setProcessTAT(Double value) { 
		setField(PROCESS_TAT, value);
	}
	public Long getTurnAroundHours() { 
		return (Long) getField(TURN_AROUND_HOURS);
	}
	public void setTurnAroundHours(Long value) { 
		setField(TURN_AROUND_HOURS, value);
	}
	public Long getTurnAroundMinutes() { 
		return (Long) getField(TURN_AROUND_MINUTES);
	}
	public void setTurnAroundMinutes(Long value) { 
		setField(TURN_AROUND_MINUTES, value);
	}
	/**
	 * BranchLongId is likewise read-only through this wrapper.
	 */
	public Long getBranchLongId() { 
		return (Long) getField(BRANCH_LONG_ID);
	}
}
