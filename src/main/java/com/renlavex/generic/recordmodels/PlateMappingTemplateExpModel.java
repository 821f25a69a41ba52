package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The annotation ties this wrapper to the data type named by DATA_TYPE_NAME, so renaming that
 * constant changes which stored records this class can wrap.
 */
@ExemplarDataTypeModel(dataTypeName = PlateMappingTemplateExpModel.DATA_TYPE_NAME)
public class PlateMappingTemplateExpModel extends AbstractRecordModelWrapper {
    /**
     * This name must match the data type definition exactly; every field constant below is looked
     * up against it.
     */
    public static final String DATA_TYPE_NAME = "PlateMappingTemplateExp";
    /**
     * The unique identifier for plate Mapping
     */
    public static final String MAPPING_NAME = "MappingName";
    /**
     * The target volume of each plate
     */
    public static final String TARGET_VOL = "TargetVol";
    /**
     * the target concentration of the plate
     */
    public static final String TARGET_CONCENTRATION = "TargetConcentration";
    /**
     * the type of control
     */
    public static final String CONTROL_TYPE = "ControlType";
    /**
     * Flag to mark if the source has position
     */
    public static final String SAMPLES_HAVE_SOURCE_POSITION = "SamplesHaveSourcePosition";
    /**
     * Use a custom Plate prefix
     */
    public static final String USE_CUSTOM_PLATE_PREFIX = "UseCustomPlatePrefix";
    /**
     * the row size of the source plate
     */
    public static final String SRC_PLATE_SIZE_ROW = "SrcPlateSizeRow";
    /**
     * the column size of the source plate
     */
    public static final String SRC_PLATE_SIZE_COL = "SrcPlateSizeCol";
    /**
     * the number of plates
     */
    public static final String NUMBER_OF_PLATES = "NumberOfPlates";
    /**
     * the method used when plating the samples
     */
    public static final String PLATING_METHOD = "PlatingMethod";
    /**
     * the row size of the destination plate
     */
    public static final String DST_PLATE_SIZE_ROW = "DstPlateSizeRow";
    /**
     * the column size of the destination plate
     */
    public static final String DST_PLATE_SIZE_COL = "DstPlateSizeCol";
    /**
     * an indicator of how the compaction should be performed
     */
    public static final String WELL_COMPACTION = "WellCompaction";
    /**
     * Flag to mark if the controls are allowed to shift
     */
    public static final String ALLOW_CONTROLS_TO_SHIFT = "AllowControlsToShift";
    /**
     * Flag to mark if the source plate does not matter.
     */
    public static final String SOURCE_PLATE_DOES_NOT_MATTER = "SourcePlateDoesNotMatter";
    /**
     * the order in which the samples are plated over.
     */
    public static final String DESTINATION_PLATING_ORDER = "DestinationPlatingOrder";
    /**
     * the number of samples
     */
    public static final String NUMBER_OF_SAMPLES = "NumberOfSamples";
    /**
     * the field the samples are sorted on.
     */
    public static final String SORT_ON_FIELD = "SortOnField";
    /**
     * flag to mark if sorting needs to be reversed
     */
    public static final String REVERSE_SORTING_ORDER = "ReverseSortingOrder";
    /**
     * the name of the data record
     */
    public static final String DATA_RECORD_NAME = "DataRecordName";
    /**
     * No Javadoc exists for this field; its getter and setter below are the only shown code that
     * touches it.
     */
    public static final String PLATE_MAPPING_EDIT_MODE = "PlateMappingEditMode";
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
     * Protected so that wrappers are obtained through the record model framework from an existing
     * backing model rather than built directly.
     */
    protected PlateMappingTemplateExpModel(RecordModel backingModel) {
        super(backingModel);
    }

    /**
     * Gets The unique identifier for plate Mapping
     */
    public String getMappingName() {
        // Each getter casts the raw field value; a stored value of another Java type throws
        // ClassCastException here, and an unset field returns null.
        return (String) getField(MAPPING_NAME);
    }

    /**
     * Sets The unique identifier for plate Mapping
     */
    public void setMappingName(String value) {
        setField(MAPPING_NAME, value);
    }

    /**
     * Gets The target volume of each plate
     */
    public Double getTargetVol() {
        // Volume and concentration come back as boxed Double, so callers must handle null before
        // unboxing.
        return (Double) getField(TARGET_VOL);
    }

    /**
     * Sets The target volume of each plate
     */
    public void setTargetVol(Double value) {
        setField(TARGET_VOL, value);
    }

    /**
     * Gets the target concentration of the plate
     */
    public Double getTargetConcentration() {
        return (Double) getField(TARGET_CONCENTRATION);
    }

    /**
     * Sets the target concentration of the plate
     */
    public void setTargetConcentration(Double value) {
        setField(TARGET_CONCENTRATION, value);
    }

    /**
     * Gets the type of control
     */
    public String getControlType() {
        return (String) getField(CONTROL_TYPE);
    }

    /**
     * Sets the type of control
     */
    public void setControlType(String value) {
        setField(CONTROL_TYPE, value);
    }

    /**
     * Gets Flag to mark if the source has position
     */
    public Boolean getSamplesHaveSourcePosition() {
        // Flags are boxed Boolean and may be null when unset; treat null separately from false
        // rather than unboxing.
        return (Boolean) getField(SAMPLES_HAVE_SOURCE_POSITION);
    }

    /**
     * Sets Flag to mark if the source has position
     */
    public void setSamplesHaveSourcePosition(Boolean value) {
        setField(SAMPLES_HAVE_SOURCE_POSITION, value);
    }

    /**
     * Gets Use a custom Plate prefix
     */
    public Boolean getUseCustomPlatePrefix() {
        return (Boolean) getField(USE_CUSTOM_PLATE_PREFIX);
    }

    /**
     * Sets Use a custom Plate prefix
     */
    public void setUseCustomPlatePrefix(Boolean value) {
        setField(USE_CUSTOM_PLATE_PREFIX, value);
    }

    /**
     * Gets the row size of the source plate
     */
    public Integer getSrcPlateSizeRow() {
        // Plate dimensions are boxed Integer; a null or zero row or column count gives no usable
        // well count when multiplied, e.g. 8 rows by 12 columns gives 96 wells.
        return (Integer) getField(SRC_PLATE_SIZE_ROW);
    }

    /**
     * Sets the row size of the source plate
     */
    public void setSrcPlateSizeRow(Integer value) {
        setField(SRC_PLATE_SIZE_ROW, value);
    }

    /**
     * Gets the column size of the source plate
     */
    public Integer getSrcPlateSizeCol() {
        return (Integer) getField(SRC_PLATE_SIZE_COL);
    }

    /**
     * Sets the column size of the source plate
     */
    public void setSrcPlateSizeCol(Integer value) {
        setField(SRC_PLATE_SIZE_COL, value);
    }

    /**
     * Gets the number of plates
     */
    public Integer getNumberOfPlates() {
        return (Integer) getField(NUMBER_OF_PLATES);
    }

    /**
     * Sets the number of plates
     */
    public void setNumberOfPlates(Integer value) {
        setField(NUMBER_OF_PLATES, value);
    }

    /**
     * Gets the method used when plating the samples
     */
    public String getPlatingMethod() {
        return (String) getField(PLATING_METHOD);
    }

    /**
     * Sets the method used when plating the samples
     */
    public void setPlatingMethod(String value) {
        setField(PLATING_METHOD, value);
    }

    /**
     * Gets the row size of the destination plate
     */
    public Integer getDstPlateSizeRow() {
        // Destination size is stored apart from source size, so the two plates may differ, e.g. an
        // 8 by 12 source mapped onto a 16 by 24 destination.
        return (Integer) getField(DST_PLATE_SIZE_ROW);
    }

    /**
     * Sets the row size of the destination plate
     */
    public void setDstPlateSizeRow(Integer value) {
        setField(DST_PLATE_SIZE_ROW, value);
    }

    /**
     * Gets the column size of the destination plate
     */
    public Integer getDstPlateSizeCol() {
        return (Integer) getField(DST_PLATE_SIZE_COL);
    }

    /**
     * Sets the column size of the destination plate
     */
    public void setDstPlateSizeCol(Integer value) {
        setField(DST_PLATE_SIZE_COL, value);
    }

    /**
     * Gets an indicator of how the compaction should be performed
     */
    public String getWellCompaction() {
        return (String) getField(WELL_COMPACTION);
    }

    /**
     * Sets an indicator of how the compaction should be performed
     */
    public void setWellCompaction(String value) {
        setField(WELL_COMPACTION, value);
    }

    /**
     * Gets Flag to mark if the controls are allowed to shift
     */
    public Boolean getAllowControlsToShift() {
        return (Boolean) getField(ALLOW_CONTROLS_TO_SHIFT);
    }

    /**
     * Sets Flag to mark if the controls are allowed to shift
     */
    public void setAllowControlsToShift(Boolean value) {
        setField(ALLOW_CONTROLS_TO_SHIFT, value);
    }

    /**
     * Gets Flag to mark if the source plate does not matter.
     */
    public Boolean getSourcePlateDoesNotMatter() {
        return (Boolean) getField(SOURCE_PLATE_DOES_NOT_MATTER);
    }

    /**
     * Sets Flag to mark if the source plate does not matter.
     */
    public void setSourcePlateDoesNotMatter(Boolean value) {
        setField(SOURCE_PLATE_DOES_NOT_MATTER, value);
    }

    /**
     * Gets the order in which the samples are plated over.
     */
    public String getDestinationPlatingOrder() {
        return (String) getField(DESTINATION_PLATING_ORDER);
    }

    /**
     * Sets the order in which the samples are plated over.
     */
    public void setDestinationPlatingOrder(String value) {
        setField(DESTINATION_PLATING_ORDER, value);
    }

    /**
     * Gets the number of samples
     */
    public Integer getNumberOfSamples() {
        // The sample count is its own field and is not derived here from the plate sizes or number
        // of plates.
        return (Integer) getField(NUMBER_OF_SAMPLES);
    }

    /**
     * Sets the number of samples
     */
    public void setNumberOfSamples(Integer value) {
        setField(NUMBER_OF_SAMPLES, value);
    }

    /**
     * Gets the field the samples are sorted on.
     */
    public String getSortOnField() {
        return (String) getField(SORT_ON_FIELD);
    }

    /**
     * Sets the field the samples are sorted on.
     */
    public void setSortOnField(String value) {
        setField(SORT_ON_FIELD, value);
    }

    /**
     * Gets flag to mark if sorting needs to be reversed
     */
    public Boolean getReverseSortingOrder() {
        return (Boolean) getField(REVERSE_SORTING_ORDER);
    }

    /**
     * Sets flag to mark if sorting needs to be reversed
     */
    public void setReverseSortingOrder(Boolean value) {
        setField(REVERSE_SORTING_ORDER, value);
    }

    /**
     * Gets the name of the data record
     */
    public String getDataRecordName() {
        // Only a getter exists for the record name, so this class never writes it.
        return (String) getField(DATA_RECORD_NAME);
    }

    /**
     * Returns null when the edit mode flag has never been set.
     */
    public Boolean getPlateMappingEditMode() {
        return (Boolean) getField(PLATE_MAPPING_EDIT_MODE);
    }

    public void setPlateMappingEditMode(Boolean value) {
        setField(PLATE_MAPPING_EDIT_MODE, value);
    }

    /**
     * Gets the creation date of this record.
     */
    public Long getDateCreated() {
        // Creation date is a Long read only; no setter is provided for this or the creator field.
        return (Long) getField(DATE_CREATED);
    }

    /**
     * Gets the user who created this record.
     */
    public String getCreatedBy() {
        return (String) getField(CREATED_BY);
    }
}
