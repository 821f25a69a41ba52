/* Stand-in for the LIMS server API (not the real one): where a field sits on a form. */
package com.renlavex.api.datatype.fielddefinition;

public class FieldDefinitionPosition {
	private final String dataFieldName;
	private String formName;
	private int order;
	private int formColumn;
	private int formColumnSpan = 4;

	public FieldDefinitionPosition(String dataFieldName, String formName, int order) {
		this.dataFieldName = dataFieldName;
		this.formName = formName;
		this.order = order;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public int getOrder() {
		return order;
	}

	public static class Builder {
		private final FieldDefinitionPosition position;

		Builder(String dataFieldName) {
			position = new FieldDefinitionPosition(dataFieldName, null, 0);
		}

		public Builder formColumn(int formColumn) {
			position.formColumn = formColumn;
			return this;
		}

		public Builder formColumnSpan(int formColumnSpan) {
			position.formColumnSpan = formColumnSpan;
			return this;
		}

		public Builder order(int order) {
			position.order = order;
			return this;
		}

		public FieldDefinitionPosition build() {
			return position;
		}
	}
}
