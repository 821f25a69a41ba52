/* Stand-in for the maker's record models (not the real library): the index of a plate well (PlateWellIndex, a child of the well). */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

@ExemplarDataTypeModel(dataTypeName = PlateWellIndexModel.DATA_TYPE_NAME)
public class PlateWellIndexModel extends AbstractRecordModelWrapper {

	protected PlateWellIndexModel(RecordModel backingModel) {
		super(backingModel);
	}

	public static final String DATA_TYPE_NAME = "PlateWellIndex";
	public static final String INDEX_ID = "IndexId";
	public static final String INDEX_TAG = "IndexTag";
	public static final String ROW_POSITION = "RowPosition";
	public static final String COL_POSITION = "ColPosition";

	public void setIndexId(String value) {
		setField(INDEX_ID, value);
	}
	public void setIndexTag(String value) {
		setField(INDEX_TAG, value);
	}
	public void setRowPosition(String value) {
		setField(ROW_POSITION, value);
	}
	public void setColPosition(String value) {
		setField(COL_POSITION, value);
	}
}
