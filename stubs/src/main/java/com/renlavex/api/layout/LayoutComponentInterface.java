/* Stand-in for the LIMS server API (not the real one): a named, ordered part of a layout. */
package com.renlavex.api.layout;

public interface LayoutComponentInterface {
	String getComponentName();

	int getOrder();
}
