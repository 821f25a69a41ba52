/* Stand-in for the maker's exemplar library (not the real one): the log of an exemplar context. */
package com.renlavex.sapio.commons.exemplar.context;

import com.renlavex.util.LogWriter;

public class ExemplarLogger extends LogWriter {
	public ExemplarLogger(String name) {
		super(name);
	}

	public void error(String message) {
		logError(message);
	}

	public void warn(String message) {
		logInfo("WARNING: " + message);
	}

	public void info(String message) {
		logInfo(message);
	}
}
