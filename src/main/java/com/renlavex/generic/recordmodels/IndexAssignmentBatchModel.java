package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * RecordModel Generated from DataType : "IndexAssignmentBatch"
 */
 
@ExemplarDataTypeModel(dataTypeName="IndexAssignmentBatch")
public class IndexAssignmentBatchModel extends AbstractRecordModelWrapper {

	/**
	 * Has to match the dataTypeName in the annotation, or the constant and the wrapper name
	 * different types.
	 */
	public static final String DATA_TYPE_NAME = "IndexAssignmentBatch";

	/**
	 * Protected, so callers do not wrap a record directly; all field access goes to this backing
	 * model.
	 */
	protected IndexAssignmentBatchModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * The field name strings must stay as stored; the accessors below look fields up by these
	 * values.
	 */
	public static final String MULTIPLEX_INSTRUCTIONS = "MultiplexInstructions";
	public static final String INDEX_SET_NAME = "IndexSetName";
	public static final String BATCH_SIZE = "BatchSize";
	public static final String INDEX_TYPE = "IndexType";
	public static final String LAST_USED = "LastUsed";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String CREATED_BY = "CreatedBy";
	public static final String DATE_CREATED = "DateCreated";
	/**
	 * RelatedRecord119 has no accessor here and is used only by its field name.
	 */
	public static final String RELATED_RECORD_119 = "RelatedRecord119";

	
	//Begin Field: Multiplex Instructions

	/**
	 * Multiplex Instructions
	 */
	public String getMultiplexInstructions() {
		return getField(MULTIPLEX_INSTRUCTIONS);
	}

	/**
	 * Multiplex Instructions
	 */
	public void setMultiplexInstructions(String value) {
		setField(MULTIPLEX_INSTRUCTIONS,value);
	}

	//End Field: Multiplex Instructions
					
	//Begin Field: Index Set Name

	/**
	 * Index Set Name
	 */
	public String getIndexSetName() {
		return getField(INDEX_SET_NAME);
	}

	/**
	 * Index Set Name
	 */
	public void setIndexSetName(String value) {
		setField(INDEX_SET_NAME,value);
	}

	//End Field: Index Set Name
					
	//Begin Field: Batch Size

	/**
	 * Batch Size
	 */
	public Long getBatchSize() {
		// A Long field; no range or sign is checked before the value is stored.
		return getField(BATCH_SIZE);
	}

	/**
	 * Batch Size
	 */
	public void setBatchSize(Long value) {
		setField(BATCH_SIZE,value);
	}

	//End Field: Batch Size
					
	//Begin Field: Index Type

	/**
	 * Index Type
	 */
	public String getIndexType() {
		return getField(INDEX_TYPE);
	}

	/**
	 * Index Type
	 */
	public void setIndexType(String value) {
		setField(INDEX_TYPE,value);
	}

	//End Field: Index Type
					
	//Begin Field: Last Used

	/**
	 * Last Used
	 */
	public Boolean getLastUsed() {
		// Boxed Boolean, so an unset field can come back as null; unboxing it to boolean would
		// then throw.
		return getField(LAST_USED);
	}

	/**
	 * Last Used
	 */
	public void setLastUsed(Boolean value) {
		setField(LAST_USED,value);
	}

	//End Field: Last Used
					
	//Begin Field: Data Record Name

	/**
	 * Data Record Name
	 */
	public String getDataRecordName() {
		return getField(DATA_RECORD_NAME);
	}

	//End Field: Data Record Name
					
	//Begin Field: Created By

	/**
	 * Created By
	 */
	public String getCreatedBy() {
		// CreatedBy and DateCreated have no setters on this wrapper.
		return getField(CREATED_BY);
	}

	//End Field: Created By
					
	//Begin Field: Date Created

	/**
	 * Date Created
	 */
	public Long getDateCreated() {
		return getField(DATE_CREATED);
	}

	//End Field: Date Created
				}
