/*
 * Stand-in for the maker's record models (not the real library): wraps a record of the "Process"
 * data type, in the style of the project's own models; each accessor reads or writes one field.
 */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

@ExemplarDataTypeModel(dataTypeName = "Process")
public class ProcessModel extends AbstractRecordModelWrapper {
	public static final String DATA_TYPE_NAME = "Process";
	public static final String PROCESS_NAME = "ProcessName";
	public static final String IS_ACTIVE = "IsActive";

	protected ProcessModel(RecordModel backingModel) {
		super(backingModel);
	}

	public String getProcessName() {
		return getField(PROCESS_NAME);
	}

	public Boolean getIsActive() {
		return getField(IS_ACTIVE);
	}
}
