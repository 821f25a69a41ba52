/*
 * Fills the MultiplexInstructions field of each record attached to the task when the task carries
 * the multiplex-instructions tag. Attached samples lead to their tracked requests, then to those
 * requests' IlluminaNextGenConfig children and the children's instruction values, all held in
 * nested lists indexed by the sample's position. Task records are grouped by SampleId and
 * reordered by sorted ID, and the instruction strings are built in that same order, so the final
 * bulk write pairs each record with its own value. An ID with no matching sample is reported and
 * cancels the plugin before anything is written.
 */
package com.renlavex.plugin.indexing;

import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.multiplexing.SetMultiplexInstructionsTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SetMultiplexInstructionsEntry extends
		DefaultGenericPlugin {
	
	public SetMultiplexInstructionsEntry() {
		super();
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		return TagUtilities.isTaskKeyInTask(SetMultiplexInstructionsTag.class,
				activeTask.getTask().getTaskOptions());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected PluginResult run() throws Exception {
		TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
		SampleUtilManager sampleUtils = new SampleUtilManager(managerContext);
		TrackerManager trackerManager = new TrackerManager(managerContext);
		
		// Get task data, validate attached records
		List<DataRecord> samples = taskUtils.getSamplesFromTask(activeTask);
		List<DataRecord> taskRecords = activeTask.getAttachedDataRecords(user);
		if (taskRecords.isEmpty()) {
			String pluralDisplay = dataMgmtServer.getDataTypeManager(user)
					.getPluralDisplayName(dataTypeName);
			throw new WorkflowException("No " + pluralDisplay
					+ " found attached to the task");
		}
		
		// Map attached samples for each sample ID
		Map<String, DataRecordMapPair> sampleMapsBySampleId = sampleUtils
				.getSamplesByStartingSampleId(samples);
		
		// Map attached samples to index
		Map<DataRecord, Integer> sampleIndicesMap = new HashMap<>();
		// Positions let a sample record be looked up in the nested lists built from samples below.
		for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
			sampleIndicesMap.put(samples.get(sampleIndex), sampleIndex);
		}
		
		// Get the requests and nextgen configs for each sample attached
		List<List<DataRecord>> sampleRequestLists = trackerManager
				.getRequestsForSamples(samples);
		List<List<List<DataRecord>>> sampleRequestListConfigLists = dataRecordUtils
				.getChildrenOfType(sampleRequestLists,
						"IlluminaNextGenConfig");

		// Get a list of multiplex instructions for each config
		List<List<List<Object>>> sampleRequestListMultiInstructLists = dataRecordUtils
				.getValueListsForRecordsLists(sampleRequestListConfigLists,
						"MultiplexInstructions");
		
		// Associate each task record with its fields via sample ID
		List<Map<String, Object>> taskRecordMaps = dataRecordManager
				.getFieldsForRecords(taskRecords, user);
		Multimap<Object, Map<String, Object>> taskRecordMapsById = dataRecordUtils
				.multimapValueToFields("SampleId", taskRecordMaps);

		// Apply multiplex instructions to each pool
		List<Object> multiplexInstructionsList = new ArrayList<Object>(
				taskRecords.size());
		boolean error = false;
		// Keys are cast to String through a raw list and sorted ascending; this order drives both
		// loops below.
		List<String> sampleIds = new ArrayList(taskRecordMapsById.keySet());
		Collections.sort(sampleIds);
		
		// Reorder taskRecords in same order as sampleIds
		List<DataRecord> reorderedTaskList = new ArrayList<>();
		// For each ID, all records with that ID are appended in their original order, matching the
		// number of values the later loop adds for that ID.
		for (String sampleId : sampleIds) {
			int taskRecordIdx = 0;
			for (Map<String, Object> taskRecord : taskRecordMaps) {
				if (sampleId.equals(taskRecord.get("SampleId"))) {
					reorderedTaskList.add(taskRecords.get(taskRecordIdx));
				}
				taskRecordIdx++;
			}
		}
		
		taskRecords = reorderedTaskList;
		
		for (String sampleId : sampleIds) {
			// Removing the entry means each sample pair is taken only once.
			DataRecordMapPair samplePair = sampleMapsBySampleId.remove(sampleId);
			
			if (samplePair == null) {
				displayError("No attached sample found with Sample ID \""
						+ sampleId + "\"");
				error = true;
				continue;
			}
			
			for (Map<String, Object> taskRecordFields : taskRecordMapsById.get(sampleId)) {
				// Values from all requests and configs of the sample are flattened, stripped of
				// duplicates, sorted and joined with commas; for example, "Not Multiplexed", "A",
				// "Not Multiplexed" gives "A,Not Multiplexed".
				List<Object> multiplexInstructions = ListUtils.flattenListRemoveDuplicates(sampleRequestListMultiInstructLists.get(sampleIndicesMap.get(samplePair.getDataRecord())));
				
				Collections.sort((List) multiplexInstructions);
				
				multiplexInstructionsList.add(StringUtils.join(multiplexInstructions, ','));
			}
		}
		
		// All unmatched IDs are reported before cancelling, and at this point no values have been
		// written.
		if (error) {
			throw new CancelException();
		}
		
		dataRecordUtils.setValuesForRecords(taskRecords,
				"MultiplexInstructions", multiplexInstructionsList);

		checkAborted();
		
		return new PluginResult();
	}
}
