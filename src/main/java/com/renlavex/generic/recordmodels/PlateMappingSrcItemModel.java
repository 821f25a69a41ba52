/*
 * Typed wrapper over a record of the PlateMappingSrcItem data type. It exposes the description,
 * source item id, row and column position and control flag through casts over the inherited
 * getField and setField.
 */
package com.renlavex.generic.recordmodels;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

@ExemplarDataTypeModel(dataTypeName = PlateMappingSrcItemModel.DATA_TYPE_NAME)
public class PlateMappingSrcItemModel extends AbstractRecordModelWrapper {

	protected PlateMappingSrcItemModel(RecordModel backingModel) {
		super(backingModel);
	}

	/**
	 * The annotation above reads this constant, so changing it rebinds the wrapper to a different
	 * data type name.
	 */
	public static final String DATA_TYPE_NAME = "PlateMappingSrcItem";
	public static final String DESCRIPTION = "Description";
	public static final String SOURCE_ITEM_ID = "SourceItemId";
	public static final String ROW_POSITION = "RowPosition";
	public static final String COL_POSITION = "ColPosition";
	public static final String IS_CONTROL = "IsControl";
	public static final String DATA_RECORD_NAME = "DataRecordName";
	public static final String RECORD_ID = "RecordId";
	public static final String DATE_CREATED = "DateCreated";
	public static final String CREATED_BY = "CreatedBy";
	

	public String getDescription() { 
		return (String) getField(DESCRIPTION);
	}
	public void setDescription(String value) { 
		setField(DESCRIPTION, value);
	}
	public String getSourceItemId() { 
		return (String) getField(SOURCE_ITEM_ID);
	}
	public void setSourceItemId(String value) { 
		setField(SOURCE_ITEM_ID, value);
	}
	/**
	 * Positions are plain Strings, read and written as given with no validation in this wrapper.
	 */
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
	/**
	 * getIsControl returns a boxed Boolean, so using the result directly as an if condition throws
	 * NullPointerException when it is null.
	 */
	public Boolean getIsControl() { 
		return (Boolean) getField(IS_CONTROL);
	}
	public void setIsControl(Boolean value) { 
		setField(IS_CONTROL, value);
	}
	/**
	 * DataRecordName, DateCreated and CreatedBy have getters only, and RECORD_ID is declared
	 * without any accessor.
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
	
}
