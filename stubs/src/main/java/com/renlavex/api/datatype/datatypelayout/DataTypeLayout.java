/* Stand-in for the LIMS server API (not the real one): the layout of a data type: tabs of forms of field positions, and a table view. */
package com.renlavex.api.datatype.datatypelayout;

import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DataTypeLayout {
	private final String dataTypeName;
	private final String layoutName;
	private final String displayName;
	private final String description;
	private boolean defaultLayout;
	private final List<DataTypeTabDefinition> tabs = new ArrayList<>();
	private final TableLayout tableLayout = new TableLayout();

	public DataTypeLayout(String dataTypeName, String layoutName, String displayName, String description) {
		this.dataTypeName = dataTypeName;
		this.layoutName = layoutName;
		this.displayName = displayName;
		this.description = description;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getLayoutName() {
		return layoutName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDefaultLayout() {
		return defaultLayout;
	}

	public void setDefaultLayout(boolean defaultLayout) {
		this.defaultLayout = defaultLayout;
	}

	public List<DataTypeTabDefinition> getDataTypeTabDefinitionList() {
		return new ArrayList<>(tabs);
	}

	/** Puts a tab in the layout, in place of one of the same name. */
	public void setDataTypeTabDefinition(DataTypeTabDefinition tab) {
		tabs.removeIf(t -> t.getTabName().equals(tab.getTabName()));
		tabs.add(tab);
	}

	/** The components of every tab, in order. */
	public List<DataTypeLayoutComponent> getDataTypeLayoutComponentList() {
		List<DataTypeLayoutComponent> list = new ArrayList<>();
		for (DataTypeTabDefinition tab : tabs) {
			List<DataTypeLayoutComponent> components = tab.getDataTypeLayoutComponentList();
			components.sort(Comparator.comparingInt(DataTypeLayoutComponent::getOrder));
			list.addAll(components);
		}
		return list;
	}

	public DataTypeLayoutComponent getDataTypeLayoutComponent(String componentName) {
		return getDataTypeLayoutComponentList().stream().filter(c -> c.getComponentName().equals(componentName)).findFirst()
				.orElse(null);
	}

	public DataFormComponent getDataFormComponent(String componentName) {
		return getDataTypeLayoutComponent(componentName) instanceof DataFormComponent f ? f : null;
	}

	/** The positions of the fields on every form. */
	public List<FieldDefinitionPosition> getFieldDefinitionPositionList() {
		List<FieldDefinitionPosition> list = new ArrayList<>();
		for (DataTypeLayoutComponent c : getDataTypeLayoutComponentList()) {
			if (c instanceof DataFormComponent form) {
				list.addAll(form.getFieldDefinitionPositionList());
			}
		}
		return list;
	}

	public FieldDefinitionPosition getFieldDefinitionPosition(String dataFieldName) {
		return getFieldDefinitionPositionList().stream().filter(p -> p.getDataFieldName().equalsIgnoreCase(dataFieldName))
				.findFirst().orElse(null);
	}

	/** The form the field is on, or null. */
	public DataFormComponent findFormForField(VeloxFieldDefinition<?> field) {
		FieldDefinitionPosition position = getFieldDefinitionPosition(field.getDataFieldName());
		return position == null ? null : getDataFormComponent(position.getFormName());
	}

	public TableLayout getTableLayout() {
		return tableLayout;
	}
}
