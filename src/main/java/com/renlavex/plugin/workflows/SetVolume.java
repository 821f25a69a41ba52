package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.SetVolumeTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Task-entry plugin for the SET VOLUME tag: sets the Volume field of the attached Sample and
 * PlateWell records, and of the wells of attached Plate records, to the tag's value.
 */
public class SetVolume extends DefaultGenericPlugin {
	private static final String VOLUME_FIELD = "Volume";

	/**
	 * Filled by shouldRun and read by run, so run depends on shouldRun having been called first on
	 * the same instance.
	 */
	private Double volume;

	/**
	 * Runs on task entry, placed in the middle of the plugin order.
	 */
	public SetVolume() {
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	public boolean shouldRun() throws Exception {
		// status 2 is a completed task
		if (activeTask == null || activeTask.getStatus() == 2) {
			return false;
		}
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		if (!TagUtilities.isTaskKeyInTask(SetVolumeTag.SAMPLE_VOLUME, taskOptions)) {
			return false;
		}
		// A blank value, or one that is not a plain number, sets nothing.
		String value = StringUtils.trim(TagUtilities.getTaskOptionValue(SetVolumeTag.SAMPLE_VOLUME, taskOptions));
		if (StringUtils.isBlank(value) || !SetVolumeTag.VOLUME.matches(value)) {
			logInfo("Task option SET VOLUME has no volume value ('" + value + "'); no volumes are set.");
			return false;
		}
		// Parsed only after the trimmed text has matched the VOLUME pattern.
		volume = Double.valueOf(value);
		return true;
	}

	@Override
	public PluginResult run() throws Exception {
		List<DataRecord> recordsToUpdate = new ArrayList<DataRecord>();
		// Only Sample, PlateWell and Plate records are used; other attached types are left
		// untouched.
		for (DataRecord record : activeTask.getAttachedDataRecords(user)) {
			String type = record.getDataTypeName();
			if ("Sample".equalsIgnoreCase(type) || "PlateWell".equalsIgnoreCase(type)) {
				recordsToUpdate.add(record);
			} else if ("Plate".equalsIgnoreCase(type)) {
				for (DataRecord well : record.getChildrenOfType("PlateWell", user)) {
					// Keeps a well in the list once when more than one attached plate leads to it,
					// as far as DataRecord equality tells wells apart.
					if (!recordsToUpdate.contains(well)) {
						recordsToUpdate.add(well);
					}
				}
			}
		}

		// Nothing to set, so the plugin passes without a store and commit.
		if (recordsToUpdate.isEmpty()) {
			return new PluginResult(true);
		}

		for (DataRecord record : recordsToUpdate) {
			record.setDataField(VOLUME_FIELD, volume, user);
		}
		// One commit covers every record set above.
		dataRecordManager.storeAndCommit("Set Volume to " + volume + " on task entry", user);
		return new PluginResult(true);
	}
}
