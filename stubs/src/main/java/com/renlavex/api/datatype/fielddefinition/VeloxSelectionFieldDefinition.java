/* Stand-in for the LIMS server API (not the real one): a selection (or pick list) field's definition. */
package com.renlavex.api.datatype.fielddefinition;

import java.util.ArrayList;
import java.util.List;

public class VeloxSelectionFieldDefinition extends VeloxFieldDefinition<String> {
	private final List<String> values = new ArrayList<>();
	private boolean directEdit;
	private boolean multiSelect;
	private String listMode;

	public VeloxSelectionFieldDefinition() {
		super(FieldType.SELECTION);
	}

	VeloxSelectionFieldDefinition(FieldType fieldType, List<String> values) {
		super(fieldType);
		if (values != null) {
			this.values.addAll(values);
		}
	}

	/** The values the list offers. */
	public List<String> getValues() {
		return values;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public static class Builder extends VeloxFieldDefinition.Builder<Builder, VeloxSelectionFieldDefinition, String> {
		Builder() {
			super(new VeloxSelectionFieldDefinition());
		}

		public Builder directEdit(boolean directEdit) {
			def.directEdit = directEdit;
			return this;
		}

		public Builder multiSelect(boolean multiSelect) {
			def.multiSelect = multiSelect;
			return this;
		}

		public Builder listMode(String listMode) {
			def.listMode = listMode;
			return this;
		}
	}
}
