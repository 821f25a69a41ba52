package com.renlavex.plugin.exemplarconfigurations;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.exemplarconfiguration.AbstractExemplarConfigurationOption;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ProcessDefinitionExemplarConfigurationOption extends AbstractExemplarConfigurationOption {
	public ProcessDefinitionExemplarConfigurationOption(ExemplarContext exemplarContext) throws Throwable {
		super(exemplarContext);
		// Switches on the base class's data type check for this option.
		this.setCheckDataTypes(true);
		this.setConfigurationOrder(9);
		this.setConfigurationOptionName("Process Definitions");
		this.setConfigurationTaskName("Define or Alter Process Definitions");
		// Configuration is done through this client-side dialog, not through attached records.
		this.setConfigurationPluginPath("com.renlavex.gwt.client.plugins.processdefinitionmanager.core.ProcessDefinitionManagerDialog");
		this.setConfigurationTaskDataTypeNames(Collections.singleton("ExemplarConfig"));
	}

	/**
	 * Return records that need to be attached to the ExemplarConfigurationsRecord / ClientConfigurationsRecord
	 *
	 * @param exemplarConfigurationsModel model of ExemplarConfigurationsRecord
	 * @param clientConfigurationsModel model of ClientConfigurationsRecord
	 * @return null, this option attaches no records
	 */
	@Override public Map<String, List<Map<String, Object>>> getRecordsToAttach(RecordModel exemplarConfigurationsModel,
			RecordModel clientConfigurationsModel) {
		// Returns null rather than an empty map, so callers must treat null as nothing to attach.
		return null;
	}

	/**
	 * Get the license that is required by this configuration wizard option
	 *
	 * @return Sapio Foundations license
	 */
	@Nullable
	@Override
	public SapioFoundationsLicense getFeatureLicense() {
		return SapioFoundationsLicense.ProcessTracking;
	}

	/**
	 * Flag for if this configuration wizard option can automatically complete empty records by default
	 *
	 * @return false
	 */
	@Override
	public boolean handleEmptyRecordsToAttach() {
		return false;
	}
}
