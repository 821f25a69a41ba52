/* Stand-in for the maker's record models (not the real library): a well of a plate (PlateWell), with its sample and amounts. */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

@ExemplarDataTypeModel(dataTypeName = PlateWellModel.DATA_TYPE_NAME)
public class PlateWellModel extends AbstractRecordModelWrapper {

	protected PlateWellModel(RecordModel backingModel) {
		super(backingModel);
	}

	public static final String DATA_TYPE_NAME = "PlateWell";
	public static final String PLATE_ID = "PlateId";
	public static final String SAMPLE_ID = "SampleId";
	public static final String VOLUME = "Volume";
	public static final String TOTAL_MASS = "TotalMass";

	public String getPlateId() {
		return (String) getField(PLATE_ID);
	}
	public String getSampleId() {
		return (String) getField(SAMPLE_ID);
	}
	public void setVolume(Double value) {
		setField(VOLUME, value);
	}
	public void setTotalMass(Double value) {
		setField(TOTAL_MASS, value);
	}
}
