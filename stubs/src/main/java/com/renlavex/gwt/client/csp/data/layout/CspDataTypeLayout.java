/* Stand-in for the LIMS client library (not the real one): a layout of a data type as a client page gets it: its field positions and table columns. */
package com.renlavex.gwt.client.csp.data.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CspDataTypeLayout implements Serializable {
	private final String layoutName;
	private final List<CspFieldDefinitionPosition> positions = new ArrayList<>();
	private List<Object> tableColumnDefinitionList = new ArrayList<>();

	public CspDataTypeLayout(String layoutName) {
		this.layoutName = layoutName;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public List<CspFieldDefinitionPosition> getFieldDefinitionPositionList() {
		return positions;
	}

	public CspFieldDefinitionPosition getFieldDefinitionPosition(String dataFieldName) {
		return positions.stream().filter(p -> p.getDataFieldName().equalsIgnoreCase(dataFieldName)).findFirst().orElse(null);
	}

	/** Adds the position, replacing one of the same field. */
	public void addFieldDefinitionPosition(CspFieldDefinitionPosition position) {
		positions.removeIf(p -> p.getDataFieldName().equalsIgnoreCase(position.getDataFieldName()));
		positions.add(position);
	}

	public List<Object> getTableColumnDefinitionList() {
		return tableColumnDefinitionList;
	}

	/** The table's columns; an empty list shows the layout's fields. */
	public void setTableColumnDefinitionList(List<?> columns) {
		tableColumnDefinitionList = new ArrayList<>(columns);
	}
}
