package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * RecordModel Generated from DataType : "IlluminaNextGenConfig"
 */
 
@ExemplarDataTypeModel(dataTypeName="IlluminaNextGenConfig")
public class IlluminaNextGenConfigModel extends AbstractRecordModelWrapper {

	/**
	 * Must equal the dataTypeName in the annotation above so the constant and the wrapper refer to
	 * one type.
	 */
	public static final String DATA_TYPE_NAME = "IlluminaNextGenConfig";

	/**
	 * Protected, so the wrapper is not built directly by callers; it holds no state beyond the
	 * backing model.
	 */
	protected IlluminaNextGenConfigModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * Each value is the exact stored field name; getter and setter pairs depend on it matching.
	 */
	public static final String ASSOCIATED_PROCESS_NAME = "AssociatedProcessName";
	public static final String RUN_TYPE = "RunType";
	public static final String MULTIPLEX_INSTRUCTIONS = "MultiplexInstructions";
	public static final String DESCRIPTION = "Description";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";
	/**
	 * RelatedRecord136 is reachable only by this field name, since no accessor wraps it.
	 */
	public static final String RELATED_RECORD_136 = "RelatedRecord136";

	
	//Begin Field: Associated Process Name

	/**
	 * Associated Process Name
	 */
	public String getAssociatedProcessName() {
		return getField(ASSOCIATED_PROCESS_NAME);
	}

	/**
	 * Associated Process Name
	 */
	public void setAssociatedProcessName(String value) {
		setField(ASSOCIATED_PROCESS_NAME,value);
	}

	//End Field: Associated Process Name
					
	//Begin Field: Run Type

	/**
	 * Run Type
	 */
	public String getRunType() {
		return getField(RUN_TYPE);
	}

	/**
	 * Run Type
	 */
	public void setRunType(String value) {
		setField(RUN_TYPE,value);
	}

	//End Field: Run Type
					
	//Begin Field: Multiplex Instructions

	/**
	 * Multiplex Instructions
	 */
	public String getMultiplexInstructions() {
		// Plain text with no format checked here; any string, including null, is stored as given.
		return getField(MULTIPLEX_INSTRUCTIONS);
	}

	/**
	 * Multiplex Instructions
	 */
	public void setMultiplexInstructions(String value) {
		setField(MULTIPLEX_INSTRUCTIONS,value);
	}

	//End Field: Multiplex Instructions
					
	//Begin Field: Description

	/**
	 * Description
	 */
	public String getDescription() {
		return getField(DESCRIPTION);
	}

	/**
	 * Description
	 */
	public void setDescription(String value) {
		setField(DESCRIPTION,value);
	}

	//End Field: Description
					
	//Begin Field: Data Record Name

	/**
	 * Data Record Name
	 */
	public String getDataRecordName() {
		// Read-only on this wrapper, as are DateCreated and CreatedBy below.
		return getField(DATA_RECORD_NAME);
	}

	//End Field: Data Record Name
					
	//Begin Field: Date Created

	/**
	 * Date Created
	 */
	public Long getDateCreated() {
		return getField(DATE_CREATED);
	}

	//End Field: Date Created
					
	//Begin Field: Created By

	/**
	 * Created By
	 */
	public String getCreatedBy() {
		return getField(CREATED_BY);
	}

	//End Field: Created By
				}
