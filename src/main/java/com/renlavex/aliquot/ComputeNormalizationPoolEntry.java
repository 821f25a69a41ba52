/*
 * Turns on pool editing for one record per destination pool among the records attached to the
 * active task. shouldRun loads the pool and enable-edit field names from the base class when the
 * compute-aliquot-values tag is set. run then marks the first record of each pool and saves the
 * flags in one batch.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.ComputeAliquotValuesTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComputeNormalizationPoolEntry extends AliquotTasksBase {
	public ComputeNormalizationPoolEntry() {
		super();
		this.setTaskEntry(true);
		this.setOrder(PluginOrder.LATE.getOrder());
	}
	
	/**
	 * run reads both field names, so they are resolved here; a missing name stops the plugin.
	 */
	@Override
	public boolean shouldRun() throws Throwable {
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		if (TagUtilities.isTaskKeyInTask(ComputeAliquotValuesTag.class, taskOptions)) {
			setAliquotingFieldNames();
			if (destinationPoolField == null || enablePoolEditField == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public PluginResult run() throws Throwable {
		List<DataRecord> aliquotingRecords = activeTask.getAttachedDataRecords(dataTypeName, user);
		List<DataRecordMapPair> aliquotingPairs = DataRecordMapPair.toDataRecordMapPairList(aliquotingRecords, managerContext);
		List<Map<String, Object>> aliquotingFieldsList = new ArrayList<>();
		
		Set<String> knownPoolIds = new HashSet<>();
		for (DataRecordMapPair aliquotingPair : aliquotingPairs) {
			Map<String, Object> aliquotingFields = new HashMap<>();
			aliquotingFieldsList.add(aliquotingFields);
			String poolId = (String) aliquotingPair.get(destinationPoolField);
			// The first record seen for each pool ID, null included, gets true, and later ones
			// that were true are switched off: pools X, X, Y give true, off, true.
			if (!knownPoolIds.contains(poolId)) {
				aliquotingFields.put(enablePoolEditField, true);
				knownPoolIds.add(poolId);
			} else if (Boolean.TRUE.equals(aliquotingPair.get(enablePoolEditField))) {
				aliquotingFields.put(enablePoolEditField, false);
			}
		}
		
		// The maps line up with the records by index, and an empty map leaves its record
		// unchanged.
		dataRecordManager.setFieldsForRecords(aliquotingRecords, aliquotingFieldsList, user);
    	
        return new PluginResult(true);
	}
}
