/*
 * Gives typed access to one record of the ProcessWorkflowTracking data type by wrapping a
 * RecordModel passed to the constructor. Every getter reads a named field through getField and
 * casts the result, and every setter passes its value to setField under the same name. The class
 * declares no instance fields, so all data lives in the backing model. The string constants are
 * the field names shared by both directions, and other code can use them to address the same
 * fields. The record name, creator and creation date are read-only here.
 */
package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The data type name here and DATA_TYPE_NAME spell the same string, so a change to one must be
 * made to the other.
 */
@ExemplarDataTypeModel(dataTypeName = "ProcessWorkflowTracking")
public class ProcessWorkflowTrackingModel extends AbstractRecordModelWrapper {

	public static final String DATA_TYPE_NAME = "ProcessWorkflowTracking";

	/**
	 * Each constant below is the key that getField and setField use, so changing a constant's
	 * value changes which stored field its accessors read and write.
	 */
	public static final String WORKFLOW_NAME = "WorkflowName";

	public static final String PROCESS_STEP_NUMBER = "ProcessStepNumber";

	public static final String WORKFLOW_VERSION = "WorkflowVersion";

	public static final String WORKFLOW_ID_NUMBER = "WorkflowIdNumber";

	public static final String STATUS = "Status";

	/**
	 * ExpectedTAT and ExpectedQueueTime are Double, while WORKFLOW_EXPECTED_TAT and
	 * WORKFLOW_EXPECTED_QUEUE_TIME below are read and written as String, so the step and workflow
	 * values of each pair can't be handled the same way.
	 */
	public static final String EXPECTED_TAT = "ExpectedTAT";

	public static final String EXPECTED_QUEUE_TIME = "ExpectedQueueTime";

	public static final String WORKFLOW_EXPECTED_TAT = "WorkflowExpectedTAT";

	public static final String WORKFLOW_EXPECTED_TOTAL_TAT = "WorkflowExpectedTotalTAT";

	public static final String WORKFLOW_EXPECTED_QUEUE_TIME = "WorkflowExpectedQueueTime";

	/**
	 * Queue start, start and end are each split into three Long fields: a date, an hour and a
	 * minute time. No accessor here keeps the three consistent with each other.
	 */
	public static final String QUEUE_START_DATE = "QueueStartDate";

	public static final String QUEUE_START_HOUR = "QueueStartHour";

	public static final String QUEUE_START_MINUTE_TIME = "QueueStartMinuteTime";

	/**
	 * QueuedMinutes and QueuedHours are Long, but QueuedTime is Double, and each is set on its
	 * own, so nothing here derives one from another.
	 */
	public static final String QUEUED_MINUTES = "QueuedMinutes";

	public static final String QUEUED_TIME = "QueuedTime";

	public static final String QUEUED_HOURS = "QueuedHours";

	public static final String WORKFLOW_START_USER_ID = "WorkflowStartUserId";

	public static final String START_DATE = "StartDate";

	public static final String START_HOUR = "StartHour";

	public static final String START_MINUTE_TIME = "StartMinuteTime";

	public static final String WORKFLOW_END_USER_ID = "WorkflowEndUserId";

	public static final String END_DATE = "EndDate";

	public static final String END_HOUR = "EndHour";

	public static final String END_MINUTE_TIME = "EndMinuteTime";

	public static final String TURN_AROUND_HOURS = "TurnAroundHours";

	public static final String TURN_AROUND_MINUTES = "TurnAroundMinutes";

	public static final String WORKFLOW_PROCESS_TAT = "WorkflowProcessTAT";

	public static final String WORKFLOW_TAT = "WorkflowTAT";

	public static final String BRANCH_LONG_ID = "BranchLongId";

	public static final String ACTIVE_WORKFLOW_ID = "ActiveWorkflowId";

	public static final String DATA_RECORD_NAME = "DataRecordName";

	public static final String CREATED_BY = "CreatedBy";

	public static final String RECORD_ID = "RecordId";

	public static final String DATE_CREATED = "DateCreated";

	/**
	 * Protected, so only subclasses and classes in this package can construct it directly. The
	 * backing model goes to the superclass, and getField and setField read and write through it.
	 */
	protected ProcessWorkflowTrackingModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * A null stored value comes back as null, because casting null never fails. A stored value of
	 * another type would throw ClassCastException at this cast.
	 */
	public String getWorkflowName() {
		return (String) getField(WORKFLOW_NAME);
	}

	public void setWorkflowName(String value) {
		setField(WORKFLOW_NAME, value);
	}

	/**
	 * The result is a boxed Long, so unboxing a null result into a long throws
	 * NullPointerException.
	 */
	public Long getProcessStepNumber() {
		return (Long) getField(PROCESS_STEP_NUMBER);
	}

	public void setProcessStepNumber(Long value) {
		setField(PROCESS_STEP_NUMBER, value);
	}

	public Long getWorkflowVersion() {
		return (Long) getField(WORKFLOW_VERSION);
	}

	public void setWorkflowVersion(Long value) {
		setField(WORKFLOW_VERSION, value);
	}

	public Long getWorkflowIdNumber() {
		return (Long) getField(WORKFLOW_ID_NUMBER);
	}

	public void setWorkflowIdNumber(Long value) {
		setField(WORKFLOW_ID_NUMBER, value);
	}

	public String getStatus() {
		return (String) getField(STATUS);
	}

	public void setStatus(String value) {
		setField(STATUS, value);
	}

	public Double getExpectedTAT() {
		return (Double) getField(EXPECTED_TAT);
	}

	public void setExpectedTAT(Double value) {
		setField(EXPECTED_TAT, value);
	}

	public Double getExpectedQueueTime() {
		return (Double) getField(EXPECTED_QUEUE_TIME);
	}

	public void setExpectedQueueTime(Double value) {
		setField(EXPECTED_QUEUE_TIME, value);
	}

	/**
	 * The value is cast to String, so a numeric value stored under this field would throw
	 * ClassCastException here.
	 */
	public String getWorkflowExpectedTAT() {
		return (String) getField(WORKFLOW_EXPECTED_TAT);
	}

	public void setWorkflowExpectedTAT(String value) {
		setField(WORKFLOW_EXPECTED_TAT, value);
	}

	/**
	 * Unlike the String WorkflowExpectedTAT above, this total is a Double.
	 */
	public Double getWorkflowExpectedTotalTAT() {
		return (Double) getField(WORKFLOW_EXPECTED_TOTAL_TAT);
	}

	public void setWorkflowExpectedTotalTAT(Double value) {
		setField(WORKFLOW_EXPECTED_TOTAL_TAT, value);
	}

	public String getWorkflowExpectedQueueTime() {
		return (String) getField(WORKFLOW_EXPECTED_QUEUE_TIME);
	}

	public void setWorkflowExpectedQueueTime(String value) {
		setField(WORKFLOW_EXPECTED_QUEUE_TIME, value);
	}

	/**
	 * Setting the date leaves QueueStartHour and QueueStartMinuteTime as they were. A caller that
	 * moves the queue start must set all three.
	 */
	public Long getQueueStartDate() {
		return (Long) getField(QUEUE_START_DATE);
	}

	public void setQueueStartDate(Long value) {
		setField(QUEUE_START_DATE, value);
	}

	public Long getQueueStartHour() {
		return (Long) getField(QUEUE_START_HOUR);
	}

	public void setQueueStartHour(Long value) {
		setField(QUEUE_START_HOUR, value);
	}

	public Long getQueueStartMinuteTime() {
		return (Long) getField(QUEUE_START_MINUTE_TIME);
	}

	public void setQueueStartMinuteTime(Long value) {
		setField(QUEUE_START_MINUTE_TIME, value);
	}

	public Long getQueuedMinutes() {
		return (Long) getField(QUEUED_MINUTES);
	}

	public void setQueuedMinutes(Long value) {
		setField(QUEUED_MINUTES, value);
	}

	/**
	 * This is the one queued value held as a Double, so fractional amounts survive here but not in
	 * QueuedMinutes or QueuedHours.
	 */
	public Double getQueuedTime() {
		return (Double) getField(QUEUED_TIME);
	}

	public void setQueuedTime(Double value) {
		setField(QUEUED_TIME, value);
	}

	public Long getQueuedHours() {
		return (Long) getField(QUEUED_HOURS);
	}

	public void setQueuedHours(Long value) {
		setField(QUEUED_HOURS, value);
	}

	public String getWorkflowStartUserId() {
		return (String) getField(WORKFLOW_START_USER_ID);
	}

	public void setWorkflowStartUserId(String value) {
		setField(WORKFLOW_START_USER_ID, value);
	}

	/**
	 * As with the queue start, StartHour and StartMinuteTime are separate fields that this setter
	 * does not touch.
	 */
	public Long getStartDate() {
		return (Long) getField(START_DATE);
	}

	public void setStartDate(Long value) {
		setField(START_DATE, value);
	}

	public Long getStartHour() {
		return (Long) getField(START_HOUR);
	}

	public void setStartHour(Long value) {
		setField(START_HOUR, value);
	}

	public Long getStartMinuteTime() {
		return (Long) getField(START_MINUTE_TIME);
	}

	public void setStartMinuteTime(Long value) {
		setField(START_MINUTE_TIME, value);
	}

	public String getWorkflowEndUserId() {
		return (String) getField(WORKFLOW_END_USER_ID);
	}

	public void setWorkflowEndUserId(String value) {
		setField(WORKFLOW_END_USER_ID, value);
	}

	/**
	 * EndHour and EndMinuteTime are likewise independent of EndDate and must be set alongside it.
	 */
	public Long getEndDate() {
		return (Long) getField(END_DATE);
	}

	public void setEndDate(Long value) {
		setField(END_DATE, value);
	}

	public Long getEndHour() {
		return (Long) getField(END_HOUR);
	}

	public void setEndHour(Long value) {
		setField(END_HOUR, value);
	}

	public Long getEndMinuteTime() {
		return (Long) getField(END_MINUTE_TIME);
	}

	public void setEndMinuteTime(Long value) {
		setField(END_MINUTE_TIME, value);
	}

	/**
	 * TurnAroundHours and TurnAroundMinutes are stored values, not computed from the start and end
	 * fields. A caller that changes StartDate or EndDate must set these too if they should agree.
	 */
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

	public Double getWorkflowProcessTAT() {
		return (Double) getField(WORKFLOW_PROCESS_TAT);
	}

	public void setWorkflowProcessTAT(Double value) {
		setField(WORKFLOW_PROCESS_TAT, value);
	}

	/**
	 * WorkflowTAT and WorkflowProcessTAT are separate Double fields, and setting one does not
	 * change the other.
	 */
	public Double getWorkflowTAT() {
		return (Double) getField(WORKFLOW_TAT);
	}

	public void setWorkflowTAT(Double value) {
		setField(WORKFLOW_TAT, value);
	}

	/**
	 * No setter is declared for this name, nor for CreatedBy or DateCreated, so these three can
	 * only be read through this class.
	 */
	public String getDataRecordName() {
		return (String) getField(DATA_RECORD_NAME);
	}

	public String getCreatedBy() {
		return (String) getField(CREATED_BY);
	}

	public Long getDateCreated() {
		return (Long) getField(DATE_CREATED);
	}

	


	/**
	 * BranchLongId is a Long with a normal getter and setter pair.
	 */
	public Long getBranchLongId() {
		return (Long) getField(BRANCH_LONG_ID);
	}

	public void setBranchLongId(Long value) {
		setField(BRANCH_LONG_ID, value);
	}

	/**
	 * ActiveWorkflowId is also declared on SampleModel under the same field name, with the same
	 * Long type.
	 */
	public Long getActiveWorkflowId() {
		return (Long) getField(ACTIVE_WORKFLOW_ID);
	}

	public void setActiveWorkflowId(Long value) {
		setField(ACTIVE_WORKFLOW_ID, value);
	}
}
