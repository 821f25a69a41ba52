/* Stand-in for the maker's plugin utilities (not the real library): the orders plugins run in at one point, lowest first. */
package com.renlavex.sapioutils.shared.enums;

public enum PluginOrder {
	FIRST(100), EARLY(300), MIDDLE(500), LATE(700), LAST(900);

	private final int order;

	PluginOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}
}
