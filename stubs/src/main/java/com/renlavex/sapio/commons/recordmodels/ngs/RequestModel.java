/*
 * Stand-in for the maker's record models (not the real library): wraps a record of the "Request"
 * data type, in the style of the project's own models; each accessor reads or writes one field.
 */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

@ExemplarDataTypeModel(dataTypeName = "Request")
public class RequestModel extends AbstractRecordModelWrapper {
	public static final String DATA_TYPE_NAME = "Request";
	public static final String REQUEST_ID = "RequestId";
	public static final String REQUEST_NAME = "RequestName";
	public static final String REQUESTER_NAME = "RequesterName";
	public static final String REQUEST_DATE = "RequestDate";
	public static final String STATUS = "Status";
	public static final String DATA_RECORD_NAME = "DataRecordName";

	protected RequestModel(RecordModel backingModel) {
		super(backingModel);
	}

	public String getRequestId() {
		return getField(REQUEST_ID);
	}

	public String getRequestName() {
		return getField(REQUEST_NAME);
	}

	public void setRequestName(String value) {
		setField(REQUEST_NAME, value);
	}

	public void setRequesterName(String value) {
		setField(REQUESTER_NAME, value);
	}

	public void setRequestDate(Long value) {
		setField(REQUEST_DATE, value);
	}

	public String getStatus() {
		return getField(STATUS);
	}

	public String getDataRecordName() {
		return getField(DATA_RECORD_NAME);
	}
}
