/*
 * On task submit, blocks the submit when a changed plate id field on an attached record names an
 * existing Plate or repeats another new id. The plugin runs only when the task options contain the
 * enforce key, and it checks only fields whose tag contains the marker comment. Each conflict is
 * reported to the user, and any conflict ends the submit with a CancelException.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class EnforceUniquePlateIdSubmit extends DefaultGenericPlugin {
	final private static String ENFORCE_TAG = "<!-- ENFORCE UNIQUE PLATE ID -->";
	/**
	 * Ids already checked, used to catch the same new id on two records or fields.
	 */
	private List<String> newPlateIds = new ArrayList<>();

	public EnforceUniquePlateIdSubmit() {
		super();
		this.setTaskSubmit(true);
		this.setOrder(PluginOrder.FIRST.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		if (activeTask.getTask().getTaskOptions().containsKey("ENFORCE UNIQUE PLATE ID")) {
			return true;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Exception {
		int duplicates = 0;
		List<DataFieldDefinition> taskDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(activeTask.getDataTypeName()).getDataFieldDefinitionList();
		// Definitions whose tag lacks the marker are removed, which leaves only the fields to
		// check.
		for (Iterator<DataFieldDefinition> iterator = taskDefs.iterator(); iterator.hasNext();) {
			DataFieldDefinition dataFieldDefinition = iterator.next();
			if(!dataFieldDefinition.tag.contains(ENFORCE_TAG)) {
				iterator.remove();
			}
		}
		
		if (taskDefs.size() > 0) {
			List<DataRecord> attachedTaskRecords = activeTask.getAttachedDataRecords(user);

			// A task with tagged fields but nothing attached fails the submit.
			if(attachedTaskRecords.isEmpty()) {
				throw new WorkflowException("No records were found attached to the task");
			}
			
			for (DataRecord record : attachedTaskRecords) {
				for (DataFieldDefinition def : taskDefs) {
					// The change check and the value both use each
					// tagged field.
					if (record.isChanged(def.dataFieldName)) {
						String plateId = record.getStringVal(def.dataFieldName, user);
						if (plateId != null) {
							List<DataRecord> duplicatePlateIdQuery = dataRecordManager.queryDataRecords("Plate", "PlateId", Arrays.asList(new Object[] { plateId }), user);
							// An id already on a Plate record counts as a duplicate; otherwise,
							// one already in newPlateIds does. For example, two records both
							// changed to "P1" count once, for the second record. Unchanged fields
							// and null values are skipped.
							if (duplicatePlateIdQuery.size() != 0) {
								clientCallback.displayInfo("There already exists a Plate with Plate ID \"" + plateId + "\".");
								++duplicates;
							} else if (newPlateIds.contains(plateId)) {
								clientCallback.displayError("Two or more Plates are attempting to update to Plate ID \"" + plateId + "\".");
								++duplicates;
							}
							newPlateIds.add(plateId);
						}

					}
				}
			}
			if (duplicates > 0) {
				throw new CancelException("The Plate IDs were not all unique");
			}

		}

		return new PluginResult(true);
	}
}
