package com.renlavex.plugin.exemplarconfigurations;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.exemplarconfiguration.AbstractExemplarConfigurationOption;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class MultiplexAssignmentExemplarConfigurationOption extends AbstractExemplarConfigurationOption {
	public MultiplexAssignmentExemplarConfigurationOption(ExemplarContext exemplarContext) throws Throwable {
		super(exemplarContext);
		this.setConfigurationOrder(8);
		this.setConfigurationOptionName("Index Batching / Multiplexing");
		this.setConfigurationTaskName("Multiplexing Configurations");
		this.setConfigurationTaskDataTypeNames(Collections.singleton("IndexAssignmentBatch"));
	}

	/**
	 * Return records that need to be attached to the ExemplarConfigurationsRecord / ClientConfigurationsRecord
	 *
	 * @param exemplarConfigurationsModel model of ExemplarConfigurationsRecord
	 * @param clientConfigurationsModel model of ClientConfigurationsRecord
	 * @return map of data type names to a list of records (field values map) of that data type
	 */
	public Map<String, List<Map<String, Object>>> getRecordsToAttach(RecordModel exemplarConfigurationsModel, RecordModel clientConfigurationsModel)
			throws ServerException, RemoteException {
		Map<String, List<Map<String, Object>>> attachedRecords = new HashMap<>();

		//Attach all IndexAssignmentBatch children of the exemplar configurations record
		String configChildType = getConfigurationTaskDataTypeNames().get(0);
		// One parent record is passed in, so get(0) holds that record's IndexAssignmentBatch
		// children. The client configuration model is not used.
		List<Map<String, Object>> configChildFields = dataRecordManager
				.getFieldsForChildrenOfType(
						Arrays.asList(exemplarConfigurationsModel.getDataRecord()),
						configChildType, user)
				.get(0);

		//Copy each field map into a HashMap
		ArrayList<Map<String, Object>> serialList = new ArrayList<>();
		for(Map<String, Object> childFields : configChildFields) {
			// Copies each field map into a plain HashMap so the attached data does not hold the
			// manager's map instances.
			serialList.add(new HashMap<>(childFields));
		}
		//Now place back on the main map
		attachedRecords.put(configChildType, serialList);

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
		// Shares the Aliquot license with the index assignment option.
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
