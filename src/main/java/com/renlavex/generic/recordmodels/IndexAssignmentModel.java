package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * RecordModel Generated from DataType : "IndexAssignment"
 */
 
@ExemplarDataTypeModel(dataTypeName="IndexAssignment")
public class IndexAssignmentModel extends AbstractRecordModelWrapper {

	/**
	 * Must match the annotation's dataTypeName so the constant and the wrapper name the same type.
	 */
	public static final String DATA_TYPE_NAME = "IndexAssignment";

	/**
	 * Protected, so the wrapper is not built directly by callers; every accessor forwards to this
	 * backing model.
	 */
	protected IndexAssignmentModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * Each value is the stored field name that the accessors pass to getField and setField.
	 */
	public static final String INDEX_ID = "IndexId";
	public static final String INDEX_TAG = "IndexTag";
	public static final String INDEX_TYPE = "IndexType";
	public static final String ROW_POSITION = "RowPosition";
	public static final String COL_POSITION = "ColPosition";
	public static final String MULTIPLEX_INSTRUCTIONS = "MultiplexInstructions";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";
	/**
	 * RelatedRecord119 has no accessor here; MultiParentLink133 and MultiParentLink150 have
	 * getters only.
	 */
	public static final String RELATED_RECORD_119 = "RelatedRecord119";
	public static final String MULTI_PARENT_LINK_133 = "MultiParentLink133";
	public static final String MULTI_PARENT_LINK_150 = "MultiParentLink150";

	
	//Begin Field: Index ID

	/**
	 * Index ID
	 */
	public String getIndexId() {
		return getField(INDEX_ID);
	}

	/**
	 * Index ID
	 */
	public void setIndexId(String value) {
		setField(INDEX_ID,value);
	}

	//End Field: Index ID
					
	//Begin Field: Index Tag

	/**
	 * Index Tag
	 */
	public String getIndexTag() {
		return getField(INDEX_TAG);
	}

	/**
	 * Index Tag
	 */
	public void setIndexTag(String value) {
		setField(INDEX_TAG,value);
	}

	//End Field: Index Tag
					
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
					
	//Begin Field: Row Position

	/**
	 * Row Position
	 */
	public String getRowPosition() {
		// Row and column positions are stored as text, not numbers, so ordering them as strings is
		// not numeric.
		return getField(ROW_POSITION);
	}

	/**
	 * Row Position
	 */
	public void setRowPosition(String value) {
		setField(ROW_POSITION,value);
	}

	//End Field: Row Position
					
	//Begin Field: Col Position

	/**
	 * Col Position
	 */
	public String getColPosition() {
		return getField(COL_POSITION);
	}

	/**
	 * Col Position
	 */
	public void setColPosition(String value) {
		setField(COL_POSITION,value);
	}

	//End Field: Col Position
					
	//Begin Field: Multiplex Instructions

	/**
	 * Multiplex Instructions
	 */
	public String getMultiplexInstructions() {
		// Same field name as on IndexAssignmentBatch and IlluminaNextGenConfig, but each record
		// holds its own value; nothing here copies it between them.
		return getField(MULTIPLEX_INSTRUCTIONS);
	}

	/**
	 * Multiplex Instructions
	 */
	public void setMultiplexInstructions(String value) {
		setField(MULTIPLEX_INSTRUCTIONS,value);
	}

	//End Field: Multiplex Instructions
					
	//Begin Field: Data Record Name

	/**
	 * Data Record Name
	 */
	public String getDataRecordName() {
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
					
	//Begin Field: Relationship

	/**
	 * Relationship
	 */
	public String getMultiParentLink133() {
		// Read as a String and read-only on this wrapper; the label Relationship does not appear
		// in the field name.
		return getField(MULTI_PARENT_LINK_133);
	}

	//End Field: Relationship
					
	//Begin Field: Relationship Two

	/**
	 * Relationship Two
	 */
	public String getMultiParentLink150() {
		// Read-only like MultiParentLink133, with its own separate field.
		return getField(MULTI_PARENT_LINK_150);
	}

	//End Field: Relationship Two
				}
