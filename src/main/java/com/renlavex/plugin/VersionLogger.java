package com.renlavex.plugin;

import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.util.LogWriter;

import java.net.URL;

/**
 * Logs the location and version of the plugin jar when it is loaded.
 */
public class VersionLogger extends DefaultServerPlugin {
	
	private static LogWriter logWriter = new LogWriter("SapioGeneric VersionLogger");
	
	public VersionLogger() {
		// The implementation version comes from the jar manifest and is logged as null when the
		// manifest does not declare one.
		Package p = this.getClass().getPackage();
		URL pluginRootLocation = this.getClass().getProtectionDomain().getCodeSource().getLocation();
		logWriter.logInfo("Plugin Jar: " +  pluginRootLocation.getFile() + " (Version " + p.getImplementationVersion() + ")");
	}
	
}
