/* Stand-in for the LIMS server API (not the real one): a component of a layout tab, such as a form. */
package com.renlavex.api.datatype.datatypelayout;

import com.renlavex.api.layout.LayoutComponentInterface;

public abstract class DataTypeLayoutComponent implements LayoutComponentInterface {
	private final String componentName;
	private final String displayName;
	private int order;

	protected DataTypeLayoutComponent(String componentName, String displayName) {
		this.componentName = componentName;
		this.displayName = displayName;
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
