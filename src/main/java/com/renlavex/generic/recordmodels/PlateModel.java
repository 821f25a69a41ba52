package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The type name is written as a literal here instead of the DATA_TYPE_NAME constant, so both must
 * be kept equal when either changes.
 */
@ExemplarDataTypeModel(dataTypeName = "Plate")
public class PlateModel extends AbstractRecordModelWrapper {
    /**
     * Must match the annotation value above; the two are not linked by the compiler.
     */
    public static final String DATA_TYPE_NAME = "Plate";
    /**
     * The unique identifier for the plate.
     */
    public static final String PLATE_ID = "PlateId";
    /**
     * The number of expected samples to exist within this plate.
     */
    public static final String PLATE_WELL_CNT = "PlateWellCnt";
    /**
     * The status of the plate.
     */
    public static final String EXEMPLAR_PLATE_STATUS = "ExemplarPlateStatus";
    /**
     * The type of sample stored within this plate.
     */
    public static final String PLATE_SAMPLE_TYPE = "PlateSampleType";
    /**
     * The number of rows in the plate.
     */
    public static final String PLATE_ROWS = "PlateRows";
    /**
     * The number of columns in the plate.
     */
    public static final String PLATE_COLUMNS = "PlateColumns";
    /**
     * The unique identifier of the storage location where the plate is saved.
     */
    public static final String STORAGE_LOCATION_BARCODE = "StorageLocationBarcode";
    /**
     * The row position within the storage location where the plate is saved.
     */
    public static final String ROW_POSITION = "RowPosition";
    /**
     * The column position within the storage location where the plate is saved.
     */
    public static final String COL_POSITION = "ColPosition";
    /**
     * The path to the storage location for this plate.
     */
    public static final String STORAGE_UNIT_PATH = "StorageUnitPath";
    /**
     * The name of the data record for the plate.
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
     * Protected so instances come from the record model framework wrapping an existing backing
     * model.
     */
    protected PlateModel(RecordModel backingModel) {
        super(backingModel);
    }

    /**
     * Gets the unique identifier for the plate.
     */
    public String getPlateId() {
        return (String) getField(PLATE_ID);
    }

    /**
     * Sets the unique identifier for the plate.
     */
    public void setPlateId(String value) {
        setField(PLATE_ID, value);
    }

    /**
     * Gets the number of expected samples to exist within this plate.
     */
    public Short getPlateWellCnt() {
        // The well count is a boxed Short, so the stored field must hold a Short; an Integer value
        // would fail this cast. Short also caps the count at 32767.
        return (Short) getField(PLATE_WELL_CNT);
    }

    /**
     * Sets the number of expected samples to exist within this plate.
     */
    public void setPlateWellCnt(Short value) {
        // Pass a Short here so that later reads through the getter cast cleanly.
        setField(PLATE_WELL_CNT, value);
    }

    /**
     * Gets the status of the plate.
     */
    public String getExemplarPlateStatus() {
        return (String) getField(EXEMPLAR_PLATE_STATUS);
    }

    /**
     * Sets the status of the plate.
     */
    public void setExemplarPlateStatus(String value) {
        setField(EXEMPLAR_PLATE_STATUS, value);
    }

    /**
     * Gets the type of sample stored within this plate.
     */
    public String getPlateSampleType() {
        return (String) getField(PLATE_SAMPLE_TYPE);
    }

    /**
     * Sets the type of sample stored within this plate.
     */
    public void setPlateSampleType(String value) {
        setField(PLATE_SAMPLE_TYPE, value);
    }

    /**
     * Gets the number of rows in the plate.
     */
    public Integer getPlateRows() {
        // Rows and columns are Integer while the well count is Short, so a product such as 16 by
        // 24 giving 384 must be narrowed before it is stored as a count.
        return (Integer) getField(PLATE_ROWS);
    }

    /**
     * Sets the number of rows in the plate.
     */
    public void setPlateRows(Integer value) {
        setField(PLATE_ROWS, value);
    }

    /**
     * Gets the number of columns in the plate.
     */
    public Integer getPlateColumns() {
        return (Integer) getField(PLATE_COLUMNS);
    }

    /**
     * Sets the number of columns in the plate.
     */
    public void setPlateColumns(Integer value) {
        setField(PLATE_COLUMNS, value);
    }

    /**
     * Gets the unique identifier of the storage location where the plate is saved.
     */
    public String getStorageLocationBarcode() {
        return (String) getField(STORAGE_LOCATION_BARCODE);
    }

    /**
     * Sets the unique identifier of the storage location where the plate is saved.
     */
    public void setStorageLocationBarcode(String value) {
        setField(STORAGE_LOCATION_BARCODE, value);
    }

    /**
     * Gets the row position within the storage location where the plate is saved.
     */
    public String getRowPosition() {
        // Storage row and column positions are held as Strings, not numbers, so compare them as
        // text.
        return (String) getField(ROW_POSITION);
    }

    /**
     * Sets the row position within the storage location where the plate is saved.
     */
    public void setRowPosition(String value) {
        setField(ROW_POSITION, value);
    }

    /**
     * Gets the column position within the storage location where the plate is saved.
     */
    public String getColPosition() {
        return (String) getField(COL_POSITION);
    }

    /**
     * Sets the column position within the storage location where the plate is saved.
     */
    public void setColPosition(String value) {
        setField(COL_POSITION, value);
    }

    /**
     * Gets the path to the storage location for this plate.
     */
    public String getStorageUnitPath() {
        return (String) getField(STORAGE_UNIT_PATH);
    }

    /**
     * Sets the path to the storage location for this plate.
     */
    public void setStorageUnitPath(String value) {
        setField(STORAGE_UNIT_PATH, value);
    }

    /**
     * Gets the name of the data record for the plate.
     */
    public String getDataRecordName() {
        // Read only here; this class provides no setter for the record name.
        return (String) getField(DATA_RECORD_NAME);
    }

    /**
     * Gets the creation date of this record.
     */
    public Long getDateCreated() {
        // Creation metadata is read only through this wrapper.
        return (Long) getField(DATE_CREATED);
    }

    /**
     * Gets the user who created this record.
     */
    public String getCreatedBy() {
        return (String) getField(CREATED_BY);
    }
}
