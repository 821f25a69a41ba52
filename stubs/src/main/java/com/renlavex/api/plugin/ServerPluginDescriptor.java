/* Stand-in for the LIMS server API (not the real server): a plugin class the server loaded, and the points it runs at. */
package com.renlavex.api.plugin;

public class ServerPluginDescriptor {
	private final Class<? extends DefaultServerPlugin> pluginClass;
	private final DefaultServerPlugin prototype;

	public ServerPluginDescriptor(Class<? extends DefaultServerPlugin> pluginClass, DefaultServerPlugin prototype) {
		this.pluginClass = pluginClass;
		this.prototype = prototype;
	}

	public Class<? extends DefaultServerPlugin> getPluginClass() {
		return pluginClass;
	}

	/** The instance the server made when it loaded the class: it tells the flags, order and buttons. */
	public DefaultServerPlugin getPrototype() {
		return prototype;
	}

	private Object userObject;

	/** The data the next run of the plugin through the plugin manager is given (as a client page gives it). */
	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}

	public boolean supportsPluginPoint(PluginPoint point) {
		return prototype.supportsPluginPoint(point);
	}
}
