/* Stand-in for the maker's exemplar library (not the real one): an exemplar context seen as the context of a plugin run, with the record it runs on. The run's manager context makes its exemplar context of this kind. */
package com.renlavex.sapio.commons.exemplar.context.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

public class ExemplarVeloxPluginContext extends ExemplarPluginContext {

	public ExemplarVeloxPluginContext(ManagerContext managerContext) {
		super(managerContext);
	}

	protected ExemplarVeloxPluginContext(ExemplarContext run) {
		super(run);
	}

	/** The record the plugin runs on, or null. */
	public DataRecord getDataRecord() {
		return server().getDataRecord();
	}
}
