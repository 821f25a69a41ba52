/* Stand-in for the LIMS server API (not the real server): what a plugin run gives back: passed or not, and a directive or a list. */
package com.renlavex.api.plugin;

import java.util.ArrayList;
import java.util.List;

public class PluginResult {
	private final boolean passed;
	private final PluginDirective directive;
	private final List<Object> resultList;

	public PluginResult() {
		this(true);
	}

	public PluginResult(boolean passed) {
		this(passed, (PluginDirective) null);
	}

	public PluginResult(boolean passed, PluginDirective directive) {
		this.passed = passed;
		this.directive = directive;
		this.resultList = null;
	}

	public PluginResult(boolean passed, List<?> resultList) {
		this.passed = passed;
		this.directive = null;
		this.resultList = resultList == null ? null : new ArrayList<>(resultList);
	}

	public PluginResult(List<?> resultList) {
		this(true, resultList);
	}

	public boolean isPassed() {
		return passed;
	}

	public PluginDirective getDirective() {
		return directive;
	}

	public List<Object> getResultList() {
		return resultList;
	}

	/** The same as getDirective(). */
	public PluginDirective getPluginDirective() {
		return getDirective();
	}
}
