/* Stand-in for the LIMS server API (not the real one): the table view of a layout: its columns. */
package com.renlavex.api.datatype.datatypelayout;

import com.renlavex.api.datatype.pojo.TableColumn;

import java.util.ArrayList;
import java.util.List;

public class TableLayout {
	private final List<TableColumn> columns = new ArrayList<>();

	public List<TableColumn> getTableColumnDefinitionList() {
		return columns;
	}
}
