/* Stand-in for the LIMS server API (not the real server): what a plugin asks the client to do next. */
package com.renlavex.api.plugin;

public class PluginDirective {
}
