/* Stand-in for the maker's exemplar library (not the real one): the orders plugins run in at one point, lowest first (the same numbers as the utilities' PluginOrder). */
package com.renlavex.sapio.commons.exemplar.plugin;

public enum PluginOrder {
	FIRST(com.renlavex.sapioutils.shared.enums.PluginOrder.FIRST), EARLY(com.renlavex.sapioutils.shared.enums.PluginOrder.EARLY),
	MIDDLE(com.renlavex.sapioutils.shared.enums.PluginOrder.MIDDLE), LATE(com.renlavex.sapioutils.shared.enums.PluginOrder.LATE),
	LAST(com.renlavex.sapioutils.shared.enums.PluginOrder.LAST);

	private final int order;

	PluginOrder(com.renlavex.sapioutils.shared.enums.PluginOrder order) {
		this.order = order.getOrder();
	}

	public int getOrder() {
		return order;
	}
}
