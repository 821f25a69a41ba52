/* Stand-in for the LIMS server API (not the real server): a table entry of a notebook experiment. */
package com.renlavex.api.eln.experimententry;

import com.renlavex.api.datatype.pojo.TableColumn;

import java.util.ArrayList;
import java.util.List;

public class ExperimentTableEntry extends ExperimentEntry {

	public ExperimentTableEntry(Long experimentEntryId, Long notebookExperimentId, String experimentEntryName, String dataTypeName) {
		super(experimentEntryId, notebookExperimentId, experimentEntryName, dataTypeName);
	}

	@Override
	public EnbEntryType getEnbEntryType() {
		return EnbEntryType.Table;
	}

	private final List<String> dataFieldNames = new ArrayList<>();
	private List<TableColumn> tableColumnList = new ArrayList<>();
	private List<String> extensionTypeList = new ArrayList<>();

	/** The fields the table shows; empty means all of the data type's fields. */
	public List<String> getDataFieldNameList() {
		return dataFieldNames;
	}

	public void addDataFieldName(String dataFieldName) {
		if (!dataFieldNames.contains(dataFieldName)) {
			dataFieldNames.add(dataFieldName);
		}
	}

	public void setTableColumnList(List<TableColumn> tableColumnList) {
		this.tableColumnList = new ArrayList<>(tableColumnList);
	}

	public void setExtensionTypeList(List<String> extensionTypeList) {
		this.extensionTypeList = new ArrayList<>(extensionTypeList);
	}
}
