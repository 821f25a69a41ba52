/* Stand-in for the LIMS server's logger (not the real one): writes through java.util.logging under the given name. */
package com.renlavex.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogWriter {
	private final Logger logger;

	public LogWriter(String name) {
		logger = Logger.getLogger(name);
	}

	public LogWriter(Class<?> source) {
		this(source.getName());
	}

	public void logInfo(String message) {
		logger.info(message);
	}

	public void logDebug(String message) {
		logger.fine(message);
	}

	public void logError(String message) {
		logger.severe(message);
	}

	public void logError(Throwable e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
	}

	public void logError(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}
}
