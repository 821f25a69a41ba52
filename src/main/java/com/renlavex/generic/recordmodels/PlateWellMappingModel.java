package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * The annotation binds this wrapper to the data type named by DATA_TYPE_NAME; changing that
 * constant changes which stored records this class wraps.
 */
@ExemplarDataTypeModel(dataTypeName = PlateWellMappingModel.DATA_TYPE_NAME)
public class PlateWellMappingModel extends AbstractRecordModelWrapper {
    /**
     * Must match the stored data type name exactly for field lookups to work.
     */
    public static final String DATA_TYPE_NAME = "PlateWellMapping";
    /**
     * The unique identifier of the source sample the aliquot was sourced from.
     */
    public static final String SOURCE_ITEM_ID = "SourceItemId";
    /**
     * A description of the aliquot.
     */
    public static final String DESCRIPTION = "Description";
    /**
     * The target volume of the aliquot.
     */
    public static final String TARGET_VOL = "TargetVol";
    /**
     * The target concentration of the aliquot.
     */
    public static final String TARGET_CONCENTRATION = "TargetConcentration";
    /**
     * The position within the source plate of the aliquot.
     */
    public static final String SRC_WELL_POS_ALIQ_1 = "SrcWellPosAliq1";
    /**
     * The unique identifier of the source plate the aliquot belongs to.
     */
    public static final String SRC_PLATE_ID_ALIQ_1 = "SrcPlateIdAliq1";
    /**
     * The target position of the aliquot within the target/destination plate.
     */
    public static final String TARGET_WELL_POS_ALIQ_1 = "TargetWellPosAliq1";
    /**
     * The unique identifier of the target destination plate the aliquot is mapped to.
     */
    public static final String TARGET_PLATE_ID_ALIQ_1 = "TargetPlateIdAliq1";
    /**
     * Indicates whether the aliquot is a new control.
     */
    public static final String NEW_CONTROL = "NewControl";
    /**
     * The type of sample that this should be mapped to.
     */
    public static final String EXEMPLAR_SAMPLE_TYPE = "ExemplarSampleType";
    /**
     * The name of the data record the aliquot is saved to.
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
     * Protected so wrappers are created by the record model framework around an existing backing
     * model.
     */
    protected PlateWellMappingModel(RecordModel backingModel) {
        super(backingModel);
    }

    /**
     * Gets The unique identifier of the source sample the aliquot was sourced from.
     */
    public String getSourceItemId() {
        return (String) getField(SOURCE_ITEM_ID);
    }

    /**
     * Sets The unique identifier of the source sample the aliquot was sourced from.
     */
    public void setSourceItemId(String value) {
        setField(SOURCE_ITEM_ID, value);
    }

    /**
     * Gets A description of the aliquot.
     */
    public String getDescription() {
        return (String) getField(DESCRIPTION);
    }

    /**
     * Sets A description of the aliquot.
     */
    public void setDescription(String value) {
        setField(DESCRIPTION, value);
    }

    /**
     * Gets The target volume of the aliquot.
     */
    public Double getTargetVol() {
        return (Double) getField(TARGET_VOL);
    }

    /**
     * Sets The target volume of the aliquot.
     */
    public void setTargetVol(Double value) {
        setField(TARGET_VOL, value);
    }

    /**
     * Gets The target concentration of the aliquot.
     */
    public Double getTargetConcentration() {
        return (Double) getField(TARGET_CONCENTRATION);
    }

    /**
     * Sets The target concentration of the aliquot.
     */
    public void setTargetConcentration(Double value) {
        setField(TARGET_CONCENTRATION, value);
    }

    /**
     * Gets The position within the source plate of the aliquot.
     */
    public String getSrcWellPosAliq1() {
        // Source and target well positions are plain Strings with no format check here; whatever
        // is set is stored as given.
        return (String) getField(SRC_WELL_POS_ALIQ_1);
    }

    /**
     * Sets The position within the source plate of the aliquot.
     */
    public void setSrcWellPosAliq1(String value) {
        setField(SRC_WELL_POS_ALIQ_1, value);
    }

    /**
     * Gets The unique identifier of the source plate the aliquot belongs to.
     */
    public String getSrcPlateIdAliq1() {
        // The source plate is held by its identifier string, not as a link to a plate record, so
        // it stays valid only while that identifier matches a plate.
        return (String) getField(SRC_PLATE_ID_ALIQ_1);
    }

    /**
     * Sets The unique identifier of the source plate the aliquot belongs to.
     */
    public void setSrcPlateIdAliq1(String value) {
        setField(SRC_PLATE_ID_ALIQ_1, value);
    }

    /**
     * Gets The target position of the aliquot within the target/destination plate.
     */
    public String getTargetWellPosAliq1() {
        return (String) getField(TARGET_WELL_POS_ALIQ_1);
    }

    /**
     * Sets The target position of the aliquot within the target/destination plate.
     */
    public void setTargetWellPosAliq1(String value) {
        setField(TARGET_WELL_POS_ALIQ_1, value);
    }

    /**
     * Gets The unique identifier of the target destination plate the aliquot is mapped to.
     */
    public String getTargetPlateIdAliq1() {
        // The target plate is likewise held by identifier string only; nothing here checks that
        // such a plate exists.
        return (String) getField(TARGET_PLATE_ID_ALIQ_1);
    }

    /**
     * Sets The unique identifier of the target destination plate the aliquot is mapped to.
     */
    public void setTargetPlateIdAliq1(String value) {
        setField(TARGET_PLATE_ID_ALIQ_1, value);
    }

    /**
     * Gets Indicates whether the aliquot is a new control.
     */
    public Boolean getNewControl() {
        // Returns null rather than false when the control flag was never set.
        return (Boolean) getField(NEW_CONTROL);
    }

    /**
     * Sets Indicates whether the aliquot is a new control.
     */
    public void setNewControl(Boolean value) {
        setField(NEW_CONTROL, value);
    }

    /**
     * Gets The type of sample that this should be mapped to.
     */
    public String getExemplarSampleType() {
        return (String) getField(EXEMPLAR_SAMPLE_TYPE);
    }

    /**
     * Sets The type of sample that this should be mapped to.
     */
    public void setExemplarSampleType(String value) {
        setField(EXEMPLAR_SAMPLE_TYPE, value);
    }

    /**
     * Gets The name of the data record the aliquot is saved to.
     */
    public String getDataRecordName() {
        // Read only here; this class provides no setter for the record name.
        return (String) getField(DATA_RECORD_NAME);
    }

    /**
     * Gets the creation date of this record.
     */
    public Long getDateCreated() {
        // Creation metadata has getters only in this wrapper.
        return (Long) getField(DATE_CREATED);
    }

    /**
     * Gets the user who created this record.
     */
    public String getCreatedBy() {
        return (String) getField(CREATED_BY);
    }
}
