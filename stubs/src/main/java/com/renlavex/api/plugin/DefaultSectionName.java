/* Stand-in for the LIMS server API (not the real server): menu sections a button may sit in. */
package com.renlavex.api.plugin;

public enum DefaultSectionName {
	Workflows
}
