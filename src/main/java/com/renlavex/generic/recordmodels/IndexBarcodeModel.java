/*
 * Typed wrapper over a record of the IndexBarcode data type, reading and writing each named field
 * through the inherited getField and setField of the backing RecordModel. Getters cast the stored
 * value to their declared type, so a value of another type raises ClassCastException where the
 * getter is called.
 */
package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

@ExemplarDataTypeModel(dataTypeName = IndexBarcodeModel.DATA_TYPE_NAME)
public class IndexBarcodeModel extends AbstractRecordModelWrapper {

	/**
	 * Only code in this package or a subclass can call this constructor directly; the class
	 * declares no instance fields of its own beyond the backing model it passes up.
	 */
	protected IndexBarcodeModel(RecordModel backingModel) {
		super(backingModel);
	}

	public static final String DATA_TYPE_NAME = "IndexBarcode";
	public static final String INDEX_ID = "IndexId";
	public static final String INDEX_TAG = "IndexTag";
	public static final String SAMPLE_ID = "SampleId";
	public static final String OTHER_SAMPLE_ID = "OtherSampleId";
	/**
	 * Row and column positions are typed as String, not as a number, in both the getter and the
	 * setter.
	 */
	public static final String ROW_POSITION = "RowPosition";
	public static final String COL_POSITION = "ColPosition";
	public static final String MULTIPLEX_INSTRUCTIONS = "MultiplexInstructions";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";
	/**
	 * InputAssignmentRecordId is a Long with both a getter and a setter, unlike RecordId, which
	 * this wrapper names but never reads.
	 */
	public static final String INPUT_ASSIGNMENT_RECORD_ID = "InputAssignmentRecordId";
	
	public String getIndexId() { 
		return (String) getField(INDEX_ID);
	}
	public void setIndexId(String value) { 
		setField(INDEX_ID, value);
	}
	public String getIndexTag() { 
		return (String) getField(INDEX_TAG);
	}
	public void setIndexTag(String value) { 
		setField(INDEX_TAG, value);
	}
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
	public String getMultiplexInstructions() { 
		return (String) getField(MULTIPLEX_INSTRUCTIONS);
	}
	public void setMultiplexInstructions(String value) { 
		setField(MULTIPLEX_INSTRUCTIONS, value);
	}
	/**
	 * The record name, creation date and creator are exposed read-only, with no setters for them
	 * here.
	 */
	public String getDataRecordName() { 
		return (String) getField(DATA_RECORD_NAME);
	}
	public Long getDateCreated() { 
		return (Long) getField(DATE_CREATED);
	}
	public String getCreatedBy() { 
		return (String) getField(CREATED_BY);
	}
	public Long getInputAssignmentRecordId() { 
		return (Long) getField(INPUT_ASSIGNMENT_RECORD_ID);
	}
	public void setInputAssignmentRecordId(Long value) { 
		setField(INPUT_ASSIGNMENT_RECORD_ID, value);
	}
}
