/* Stand-in for the LIMS server API (not the real one): a tab of a layout, holding forms. */
package com.renlavex.api.datatype.datatypelayout;

import java.util.ArrayList;
import java.util.List;

public class DataTypeTabDefinition {
	private final String tabName;
	private final String displayName;
	private final List<DataTypeLayoutComponent> components = new ArrayList<>();

	public DataTypeTabDefinition(String tabName, String displayName) {
		this.tabName = tabName;
		this.displayName = displayName;
	}

	public String getTabName() {
		return tabName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Puts a component on the tab, in place of one of the same name. */
	public void setDataTypeLayoutComponent(DataTypeLayoutComponent component) {
		components.removeIf(c -> c.getComponentName().equals(component.getComponentName()));
		components.add(component);
	}

	public void setDataTypeLayoutComponentList(List<DataTypeLayoutComponent> componentList) {
		components.clear();
		components.addAll(componentList);
	}

	public List<DataTypeLayoutComponent> getDataTypeLayoutComponentList() {
		return new ArrayList<>(components);
	}
}
