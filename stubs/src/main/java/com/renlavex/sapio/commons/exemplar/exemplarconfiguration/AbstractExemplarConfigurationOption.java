/*
 * Stand-in for the maker's exemplar library (not the real library): the base of an option of the
 * server's configuration wizard. The wizard (in the stand-in, PluginHost.configurationOption) makes
 * the option with the run's context and, when isLicensed() lets it, asks it for the records to
 * attach to the configuration records. An option that names a feature licence is refused, as the
 * stand-in is licensed for nothing.
 */
package com.renlavex.sapio.commons.exemplar.exemplarconfiguration;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AbstractExemplarConfigurationOption {
	protected final ExemplarContext exemplarContext;
	protected final User user;
	protected final DataMgmtServer dataMgmtServer;
	protected final DataRecordManager dataRecordManager;

	private int configurationOrder;
	private String configurationOptionName;
	private String configurationTaskName;
	private String configurationPluginPath;
	private boolean checkDataTypes;
	private List<String> configurationTaskDataTypeNames = new ArrayList<>();

	protected AbstractExemplarConfigurationOption(ExemplarContext exemplarContext) throws Throwable {
		this.exemplarContext = exemplarContext;
		this.user = exemplarContext.getUser();
		this.dataMgmtServer = exemplarContext.getDataMgmtServer();
		this.dataRecordManager = exemplarContext.getDataRecordManager();
	}

	/** The records (field maps by data type) to attach to the exemplar and client configuration records. */
	public abstract Map<String, List<Map<String, Object>>> getRecordsToAttach(RecordModel exemplarConfigurationsModel,
			RecordModel clientConfigurationsModel) throws Throwable;

	/** The licence the option needs, or null. */
	public abstract SapioFoundationsLicense getFeatureLicense();

	/** Whether the option can complete empty records by itself. */
	public abstract boolean handleEmptyRecordsToAttach();

	/** Whether the wizard may offer the option: it needs no licence, or the licence holds its feature (never, in the stand-in). */
	public boolean isLicensed() {
		SapioFoundationsLicense license = getFeatureLicense();
		return license == null || exemplarContext.getInstance(SapioFoundationsLicenseManager.class).hasLicense(license);
	}

	public void setConfigurationOrder(int configurationOrder) {
		this.configurationOrder = configurationOrder;
	}

	public void setConfigurationOptionName(String configurationOptionName) {
		this.configurationOptionName = configurationOptionName;
	}

	public void setConfigurationTaskName(String configurationTaskName) {
		this.configurationTaskName = configurationTaskName;
	}

	/** The client page that edits the option's records, when it has one. */
	public void setConfigurationPluginPath(String configurationPluginPath) {
		this.configurationPluginPath = configurationPluginPath;
	}

	/** Whether the wizard checks that the option's data types exist. */
	public void setCheckDataTypes(boolean checkDataTypes) {
		this.checkDataTypes = checkDataTypes;
	}

	public List<String> getConfigurationTaskDataTypeNames() {
		return configurationTaskDataTypeNames;
	}

	public void setConfigurationTaskDataTypeNames(Collection<String> configurationTaskDataTypeNames) {
		this.configurationTaskDataTypeNames = new ArrayList<>(configurationTaskDataTypeNames);
	}
}
