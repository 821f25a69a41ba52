/* Stand-in for the maker's plugin utilities (not the real library): the orders plugins run in at one point, lowest first. */
package com.renlavex.sapioutils.shared.enums;

public enum PluginOrder {
	FIRST(5), EARLY(30), MIDDLE(50), LATE(80), LAST(100);

	private final int order;

	PluginOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}
}
