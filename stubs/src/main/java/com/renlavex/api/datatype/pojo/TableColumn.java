/* Stand-in for the LIMS server API (not the real one): a column of a table layout. */
package com.renlavex.api.datatype.pojo;

public class TableColumn {
	private String dataTypeName;
	private String dataFieldName;

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final TableColumn column = new TableColumn();

		public Builder dataTypeName(String dataTypeName) {
			column.dataTypeName = dataTypeName;
			return this;
		}

		public Builder dataFieldName(String dataFieldName) {
			column.dataFieldName = dataFieldName;
			return this;
		}

		public TableColumn build() {
			return column;
		}
	}
}
