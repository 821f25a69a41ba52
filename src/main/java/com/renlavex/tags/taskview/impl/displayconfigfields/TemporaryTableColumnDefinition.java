package com.renlavex.tags.taskview.impl.displayconfigfields;

/**
 * Class to hold column display properties of a column in a table.
 *
 */
public class TemporaryTableColumnDefinition {
	/**
	 * Describes one column in a temporary table. The counter tells apart several instances of the
	 * same data type.
	 */
	public String dataType;
	public String dataField;
	public String displayName;
	public int dataTypeCounter;
	public boolean editable = true;
	public boolean required = false;
	public boolean visible = true;
	public boolean sortBy = false;

	public TemporaryTableColumnDefinition(String dataType, int dataTypeCounter, String dataField) {
		this.dataField = dataField;
		this.dataType = dataType;
		this.dataTypeCounter = dataTypeCounter;
	}

	/** Set column editable attribute. Set null as false. */
	public void setEditable(Boolean editable) {
		this.editable = Boolean.TRUE.equals(editable);
	}

	/** Set column required attribute. Set null as false. */
	public void setRequired(Boolean required) {
		this.required = Boolean.TRUE.equals(required);
	}

	/** Set column visible attribute. Set null as false. */
	public void setVisible(Boolean visible) {
		this.visible = Boolean.TRUE.equals(visible);
	}

	/** Set column sort by attribute. Set null as false. */
	public void setSortBy(Boolean sortBy) {
		this.sortBy = Boolean.TRUE.equals(sortBy);
	}

	/** Set column display name attribute. */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/** Get the compounded field name. */
	public String getCompoundedFieldName() {
		return this.dataType + ":" + this.dataTypeCounter + ":" + this.dataField;
	}
}
