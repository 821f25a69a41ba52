/* Stand-in for the LIMS server API (not the real one): a form of fields on a layout tab. */
package com.renlavex.api.datatype.datatypelayout;

import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;

import java.util.ArrayList;
import java.util.List;

public class DataFormComponent extends DataTypeLayoutComponent {
	private final List<FieldDefinitionPosition> positions = new ArrayList<>();

	public DataFormComponent(String componentName, String displayName) {
		super(componentName, displayName);
	}

	/** Places a field on this form (in place of the field's earlier position here). */
	public void setFieldDefinitionPosition(FieldDefinitionPosition position) {
		positions.removeIf(p -> p.getDataFieldName().equalsIgnoreCase(position.getDataFieldName()));
		position.setFormName(getComponentName());
		positions.add(position);
	}

	public void setFieldDefinitionPositionList(List<FieldDefinitionPosition> positionList) {
		positions.clear();
		positionList.forEach(this::setFieldDefinitionPosition);
	}

	public List<FieldDefinitionPosition> getFieldDefinitionPositionList() {
		return new ArrayList<>(positions);
	}
}
