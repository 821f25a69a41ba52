/* Stand-in for the LIMS server API (not the real server): a directive to open a report on the client after the plugin. */
package com.renlavex.api.plugin.directive;

import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.report.CustomReport;

public class CustomReportDirective extends PluginDirective {
	private final CustomReport customReport;

	public CustomReportDirective(CustomReport customReport) {
		this.customReport = customReport;
	}

	public CustomReport getCustomReport() {
		return customReport;
	}
}
