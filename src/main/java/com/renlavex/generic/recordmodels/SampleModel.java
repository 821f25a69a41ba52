/*
 * Gives typed access to one Sample record by wrapping a RecordModel. Each field is read with
 * getField plus a cast and written with setField under the same constant name. The class declares
 * no instance fields, so every setter writes straight into the backing model. Position, quantity
 * and flag fields each map one-to-one to a stored field, with no checks or conversions between
 * them. The record name, creation date and creator are read-only here.
 */
package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The annotation's data type name and DATA_TYPE_NAME must stay the same string.
 */
@ExemplarDataTypeModel(dataTypeName = "Sample")
public class SampleModel extends AbstractRecordModelWrapper {

	public static final String DATA_TYPE_NAME = "Sample";

	/**
	 * These constants are the keys passed to getField and setField, so changing a value here
	 * changes which stored field the matching accessors use.
	 */
	public static final String SAMPLE_ID = "SampleId";

	public static final String OTHER_SAMPLE_ID = "OtherSampleId";

	public static final String TUBE_BARCODE = "TubeBarcode";

	public static final String CONTAINER_TYPE = "ContainerType";

	public static final String EXEMPLAR_SAMPLE_TYPE = "ExemplarSampleType";

	public static final String ORGANISM = "Organism";

	public static final String EXEMPLAR_SAMPLE_STATUS = "ExemplarSampleStatus";

	public static final String VOLUME = "Volume";

	public static final String TOTAL_MASS = "TotalMass";

	public static final String CONCENTRATION = "Concentration";

	public static final String CONCENTRATION_UNITS = "ConcentrationUnits";

	public static final String STORAGE_LOCATION_BARCODE = "StorageLocationBarcode";

	/**
	 * RowPosition and ColPosition are Strings, so any ordering or comparison of positions follows
	 * String rules, not numeric ones.
	 */
	public static final String ROW_POSITION = "RowPosition";

	public static final String COL_POSITION = "ColPosition";

	public static final String STORAGE_UNIT_PATH = "StorageUnitPath";

	public static final String IS_CONTROL = "IsControl";

	public static final String IS_POOLED = "IsPooled";

	public static final String DATA_RECORD_NAME = "DataRecordName";

	public static final String RECORD_ID = "RecordId";

	public static final String ACTIVE_WORKFLOW_ID = "ActiveWorkflowId";

	public static final String DATE_CREATED = "DateCreated";
	
	public static final String CREATED_BY = "CreatedBy";
	

	/**
	 * Protected, so only subclasses and classes in this package can wrap a RecordModel directly.
	 * All field access then goes through the superclass.
	 */
	protected SampleModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * Getters cast whatever getField returns. A null passes through as null, while a value of
	 * another type throws ClassCastException.
	 */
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

	public String getTubeBarcode() {
		return (String) getField(TUBE_BARCODE);
	}

	public void setTubeBarcode(String value) {
		setField(TUBE_BARCODE, value);
	}

	public String getContainerType() {
		return (String) getField(CONTAINER_TYPE);
	}

	public void setContainerType(String value) {
		setField(CONTAINER_TYPE, value);
	}

	public String getExemplarSampleType() {
		return (String) getField(EXEMPLAR_SAMPLE_TYPE);
	}

	public void setExemplarSampleType(String value) {
		setField(EXEMPLAR_SAMPLE_TYPE, value);
	}

	public String getOrganism() {
		return (String) getField(ORGANISM);
	}

	public void setOrganism(String value) {
		setField(ORGANISM, value);
	}

	public String getExemplarSampleStatus() {
		return (String) getField(EXEMPLAR_SAMPLE_STATUS);
	}

	public void setExemplarSampleStatus(String value) {
		setField(EXEMPLAR_SAMPLE_STATUS, value);
	}

	/**
	 * Volume, TotalMass and Concentration are stored independently. Setting one does not recompute
	 * the others.
	 */
	public Double getVolume() {
		return (Double) getField(VOLUME);
	}

	public void setVolume(Double value) {
		setField(VOLUME, value);
	}

	public Double getTotalMass() {
		return (Double) getField(TOTAL_MASS);
	}

	public void setTotalMass(Double value) {
		setField(TOTAL_MASS, value);
	}

	public Double getConcentration() {
		return (Double) getField(CONCENTRATION);
	}

	/**
	 * ConcentrationUnits is a separate String field that this setter leaves unchanged.
	 */
	public void setConcentration(Double value) {
		setField(CONCENTRATION, value);
	}

	public String getConcentrationUnits() {
		return (String) getField(CONCENTRATION_UNITS);
	}

	public void setConcentrationUnits(String value) {
		setField(CONCENTRATION_UNITS, value);
	}

	public String getStorageLocationBarcode() {
		return (String) getField(STORAGE_LOCATION_BARCODE);
	}

	public void setStorageLocationBarcode(String value) {
		setField(STORAGE_LOCATION_BARCODE, value);
	}

	public String getRowPosition() {
		return (String) getField(ROW_POSITION);
	}

	public void setRowPosition(String value) {
		setField(ROW_POSITION, value);
	}

	public String getColPosition() {
		return (String) getField(COL_POSITION);
	}

	public void setColPosition(String value) {
		setField(COL_POSITION, value);
	}

	public String getStorageUnitPath() {
		return (String) getField(STORAGE_UNIT_PATH);
	}

	public void setStorageUnitPath(String value) {
		setField(STORAGE_UNIT_PATH, value);
	}

	/**
	 * The result is a boxed Boolean, so using it directly in a condition throws
	 * NullPointerException when it is null.
	 */
	public Boolean getIsControl() {
		return (Boolean) getField(IS_CONTROL);
	}

	public void setIsControl(Boolean value) {
		setField(IS_CONTROL, value);
	}

	public Boolean getIsPooled() {
		return (Boolean) getField(IS_POOLED);
	}

	public void setIsPooled(Boolean value) {
		setField(IS_POOLED, value);
	}

	/**
	 * No setter is declared for DataRecordName, DateCreated or CreatedBy, so these can only be
	 * read through this class.
	 */
	public String getDataRecordName() {
		return (String) getField(DATA_RECORD_NAME);
	}

	/**
	 * ActiveWorkflowId has the same name and Long type as the field on
	 * ProcessWorkflowTrackingModel, and is settable here.
	 */
	public Long getActiveWorkflowId() {
		return (Long) getField(ACTIVE_WORKFLOW_ID);
	}

	public void setActiveWorkflowId(Long value) {
		setField(ACTIVE_WORKFLOW_ID, value);
	}

	public Long getDateCreated() {
		return (Long) getField(DATE_CREATED);
	}
	
	public String getCreatedBy() {
		return (String) getField(CREATED_BY);
	}


}
