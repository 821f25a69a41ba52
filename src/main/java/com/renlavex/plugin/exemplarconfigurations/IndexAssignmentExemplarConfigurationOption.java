package com.renlavex.plugin.exemplarconfigurations;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.exemplarconfiguration.AbstractExemplarConfigurationOption;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class IndexAssignmentExemplarConfigurationOption extends AbstractExemplarConfigurationOption {
	public IndexAssignmentExemplarConfigurationOption(ExemplarContext exemplarContext) throws Throwable {
		super(exemplarContext);
		// The order value sets this option's position among the configuration wizard options.
		this.setConfigurationOrder(7);
		this.setConfigurationOptionName("Index Barcode Details");
		this.setConfigurationTaskName("Index Assignment Configurations");
		this.setConfigurationTaskDataTypeNames(Collections.singleton("IndexAssignmentType"));
	}

	/**
	 * Return records that need to be attached to the ExemplarConfigurationsRecord / ClientConfigurationsRecord
	 *
	 * @param exemplarConfigurationsModel model of ExemplarConfigurationsRecord
	 * @param clientConfigurationsModel model of ClientConfigurationsRecord
	 * @return map of data type names to a list of records (field values map) of that data type
	 */
	public Map<String, List<Map<String, Object>>> getRecordsToAttach(RecordModel exemplarConfigurationsModel, RecordModel clientConfigurationsModel)
			throws IoError, RemoteException, NotFound, ServerException {
		Map<String, List<Map<String, Object>>> attachedRecords = new HashMap<>();

		//Attach all index assignment type records
		String dataType = getConfigurationTaskDataTypeNames().get(0);
		// A null condition fetches every IndexAssignmentType record, whichever exemplar or client
		// configuration is passed in.
		List<DataRecord> records = dataRecordManager.queryDataRecords(dataType,  null, user);
		List<Map<String, Object>> recordFieldsList = dataRecordManager.getFieldsForRecords(records, user);

		//Copy each field map into a HashMap
		ArrayList<Map<String, Object>> serialList = new ArrayList<>();
		for(Map<String, Object> recordFields : recordFieldsList) {
			// Each field map is copied so the result holds plain HashMaps and is not backed by the
			// manager's own maps.
			serialList.add(new HashMap<>(recordFields));
		}
		//Now place back on the main map
		attachedRecords.put(dataType, serialList);

		return attachedRecords;
	}

	/**
	 * Get the license that is required by this configuration wizard option
	 *
	 * @return Sapio Foundations license
	 */
	@Nullable
	@Override
	public SapioFoundationsLicense getFeatureLicense() {
		// Enabled by the Aliquot license, not by a license of its own.
		return SapioFoundationsLicense.Aliquot;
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
