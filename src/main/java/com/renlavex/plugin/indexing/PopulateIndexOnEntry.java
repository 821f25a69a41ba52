/*
 * Creates and fills IndexBarcode records when a task is entered, driven by a task option whose key
 * matches the index-samples pattern. shouldRun must run first: it stores that key in actualKey and
 * clears autoPopulateIndexes for the WITHOUT AUTO ASSIGN form. It also deletes attached index
 * records whose sample has left the task, and allows a run only while no index records remain
 * attached. run then reads the option's pick lists and builds the well-to-tag map with
 * indexMapper. Each new index record gets its tag, its plate position and, through
 * setMultiplexField, its multiplex instructions, and the records are attached in SampleId order.
 */
package com.renlavex.plugin.indexing;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairComparator;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.tags.multiplexing.IndexSamplesTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates an IndexBarcode child for each sample attached to the task and assigns index tags from the pick lists named
 * in the task option. Plate wells are mapped to tags column by column (A1..H1, A2..H2, ...), wrapping around the tag
 * list. Samples with a RowPosition and ColPosition get the tag mapped to their well; other samples take the tags in
 * list order.
 */
public class PopulateIndexOnEntry extends DefaultGenericPlugin {
	/**
	 * Eight plate rows; together with the twelve columns in indexMapper they cover 96 wells.
	 */
	private static final String[] ROWS = { "A", "B", "C", "D", "E", "F", "G", "H" };
    private static final String WITHOUT_AUTO_ASSIGN = "WITHOUT AUTO ASSIGN";
    /**
     * Option key found by shouldRun and read by run; it stays null if shouldRun found no matching
     * key.
     */
    private String actualKey;
    /**
     * When false, records are still created with sample IDs and plate fields, but IndexId and
     * IndexTag are left unset.
     */
    boolean autoPopulateIndexes = true;
	public PopulateIndexOnEntry() {
		setOrder(PluginOrder.LATE.getOrder());
		setTaskEntry(true);
	}

	@Override
	protected PluginResult run() throws Exception {
		TaskUtilManager tum = new TaskUtilManager(managerContext);
        // Sample IDs of index records already attached, used below to skip samples that already
        // have one.
        List<DataRecord> existingIndices = activeTask.getAttachedDataRecords("IndexBarcode", user);
        List<Object> existingIndexIds = dataRecordManager.getValueList(existingIndices, "SampleId", user);
		List<DataRecord> samples = tum.getSamplesFromTask(activeTask);

        if (samples.isEmpty()) {
        	throw new WorkflowException("No samples found attached to the task.");
        }

		String taskOptions = activeTask.getTask().getTaskOptions().get(actualKey);
        // An empty option value names no lists, so the plugin succeeds without creating anything.
        if(taskOptions.isEmpty()){
        	return new PluginResult();
        }
		String[] splitOptions = taskOptions.split("\\|");
		ArrayList<PickListConfig> pickLists = new ArrayList<>();
		for(String splitOption: splitOptions){
			// Each pipe-separated name is trimmed and looked up; unknown names yield null and are
			// removed on the next line.
			pickLists.add(dataMgmtServer.getPickListManager(user).getPickListConfig(splitOption.trim()));
		}
        pickLists.removeAll(Collections.singleton(null));
        if (pickLists.isEmpty()) {
        	throw new WorkflowException("No index tag lists found for task option value '" + taskOptions + "'.");
        }
        ArrayList<String> tagList = new ArrayList<>();
        for(PickListConfig pickList: pickLists){
	        for (String entry : pickList.getEntryList()) {
	            // Only id:tag entries are kept; entries from all lists are appended in the order
	            // their names appear in the option.
	            if (entry == null || !entry.contains(":")) {
	                continue;
	            }
	            tagList.add(entry);
	        }
		}
		
		// The map is built once from the whole list; if no entry passed the filter, the list is
		// empty and fetching its first tag throws IndexOutOfBoundsException.
		Map<String, String> indexMap = indexMapper(tagList);

		// Cycles through tagList for samples without a position; for example, three tags and five
		// such samples give tags 0, 1, 2, 0, 1.
		int notPositionedCount = 0;

		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user); 
		DataFieldDefinitions indexDefs = dataFieldDefManager.getDataFieldDefinitions("IndexBarcode"); 

		TrackerManager tm = new TrackerManager(managerContext);

		List<DataRecord> indices = new ArrayList<>();
		for (DataRecord sample : samples) {
			Map<String, Object> sampleFields = sample.getFields(user);
			Map<String, Object> indexFields = new HashMap<>();
			if (existingIndexIds.contains(sampleFields.get("SampleId"))) {
				continue;
			}
			DataRecord index = sample.addChild("IndexBarcode", user);

			String sampleRow = (String) sampleFields.get("RowPosition");
			String sampleCol = (String) sampleFields.get("ColPosition");

			// Plate row and column are copied only when the IndexBarcode type defines both fields.
			if (indexDefs.get("PlateRow") != null && indexDefs.get("PlateCol") != null) {
				indexFields.put("PlateRow", sampleRow);
				indexFields.put("PlateCol", sampleCol);
			}
			String tag;
			String sampleId = (String) sampleFields.get("SampleId");
			String otherSampleId = (String) sampleFields.get("OtherSampleId");

			// Multiplex instructions are set only when the type has the field and the sample has
			// tracked requests.
			if (indexDefs.get("MultiplexInstructions") != null) {
				List<DataRecord> requests = tm.getRequestsForSample(sample);
				if (!requests.isEmpty()) {
					setMultiplexField(indexFields, requests);
				}
			}
			
			if (StringUtils.isEmpty(sampleRow) || StringUtils.isEmpty(sampleCol)) {

				if (notPositionedCount >= tagList.size()) {
					notPositionedCount = 0;
				}

				tag = tagList.get(notPositionedCount++);
			} else {
				// Builds a key such as "B3" in indexMapper's form; a position missing from the
				// map, such as a row past H or a column past 12, ends the plugin with an error.
				String rowCol = sampleRow + sampleCol;

				tag = indexMap.get(rowCol);
				
				if (tag == null || tag.isEmpty()) {
					displayError("Tag not found on Row/Col: " + rowCol);
					return new PluginResult(false);
				}
			}
			// A tag must split into exactly two parts: "AG001:ATCACG" passes, while "a:b:c" gives
			// three parts and "a:" gives one, since split drops trailing empty strings.
			String[] splitTag = tag.split(":");
			if (splitTag.length != 2) {
				displayError("Improper Agilent Index Tag, too many (or few) parts. Example Format is:: AG001:ATCACG");
				return new PluginResult(false);
			}
			splitTag[0] = splitTag[0].trim();
			splitTag[1] = splitTag[1].trim();

			if(autoPopulateIndexes){
			    indexFields.put("IndexId", splitTag[0]);
	            indexFields.put("IndexTag", splitTag[1]);
			}
			indexFields.put("SampleId", sampleId);
			indexFields.put("OtherSampleId", otherSampleId);

			index.setFields(indexFields, user);
			indices.add(index);
		}

		// Sorting by SampleId before attaching makes the attachment order follow sample ID rather
		// than the order of samples on the task.
		List<DataRecordMapPair> indexPairs = DataRecordMapPair.toDataRecordMapPairList(indices, managerContext);
		Collections.sort(indexPairs, new RecMapPairComparator("SampleId"));
		indices = DataRecordMapPair.getDataRecordList(indexPairs);

		tum.attachRecordsToTask(indices);

		return new PluginResult(true);
	}
	/**
	 * Every option key is checked, so if several match, the last one visited becomes actualKey; a
	 * WITHOUT AUTO ASSIGN group on any match turns auto-assignment off.
	 */
	@Override
	protected boolean shouldRun() throws RemoteException, ServerException, FilterException, WorkflowException, IoError, NotFound {
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
        boolean match = false;
        for (Map.Entry<String, String> task : taskOptions.entrySet()) {
            String key = task.getKey();
            Matcher matcher = IndexSamplesTag.INDEX_SAMPLES.getRegex().matcher(key);
            if (key != null && matcher.matches()) {
                String group1 = matcher.group(1);
                if(group1!= null && WITHOUT_AUTO_ASSIGN.equals(group1)) {
                    autoPopulateIndexes = false;
                }
                actualKey = key;
                match = true;
            }
        }
        if (match) {
        	TaskUtilManager tum = new TaskUtilManager(managerContext);
            List<DataRecord> existingIndices = activeTask.getAttachedDataRecords("IndexBarcode", user);
            List<DataRecord> wells = tum.getSamplesFromTask(activeTask);
        	// Cleanup runs before the decision, and the attachments are fetched again afterwards
        	// so that deleted records no longer count against a run.
        	cleanLeftoverIndexes(existingIndices, wells);
			if (activeTask.getStatus() != 2 && activeTask.getAttachedDataRecords("IndexBarcode", user).isEmpty()) {
				return true;
			}
        }
       
		return false;
	}

	/**
	 * Assigns tags to wells column by column, from A1 through H1 and then from A2 onward,
	 * restarting at the first tag when the list runs out; with ten tags, A1 to H1 get tags 0 to 7,
	 * A2 and B2 get 8 and 9, and C2 wraps to tag 0.
	 */
	public Map<String, String> indexMapper(List<String> indexes) throws RemoteException, ServerException {
		Map<String, String> indexMap = new HashMap<>();
		int indexItr = 0;
		for (short col = 1; col < 13; col++) {
			for (int rowNum = 0; rowNum < ROWS.length; rowNum++) {
	
				if (indexItr >= indexes.size()) {
					indexItr = 0;
				}
	
				String rowCol = ROWS[rowNum] + col;
				String value = indexes.get(indexItr);
	
				indexMap.put(rowCol, value);
	
				indexItr++;
			}
		}
		return indexMap;
	}

	/**
	 * Detaches and deletes each index record whose SampleId matches none of the task's samples; an
	 * empty index list returns at once.
	 */
	@SuppressWarnings("unchecked")
	private void cleanLeftoverIndexes(List<DataRecord> indices, List<DataRecord> samples) throws RemoteException, ServerException, IoError, NotFound {
		if (indices.isEmpty()) {
			return; 
		}
		Map<Object, DataRecordMapPair> indicesPairs = DataRecordMapPair.toMapFieldAndPair("SampleId", indices, managerContext);
		Map<Object, DataRecordMapPair> samplesPairs = DataRecordMapPair.toMapFieldAndPair("SampleId", samples, managerContext);

		List<DataRecord> toDelete = new ArrayList<>();
		for (Object sampleId : indicesPairs.keySet()) {
			if (samplesPairs.containsKey(sampleId)) {
				continue;
			}
			DataRecordMapPair item = indicesPairs.get(sampleId);
			DataRecord data = item.getDataRecord();
			toDelete.add(data);
		}

		Iterator<DataRecord> deleter = toDelete.iterator();
		while (deleter.hasNext()) {
			DataRecord next =  deleter.next();
			activeTask.removeTaskAttachment(next.getRecordId());
			next.delete(null, user, true);
		}
	}

	/**
	 * Collects one instruction for each IlluminaNextGenConfig child of each request: its
	 * MultiplexInstructions text if that is not blank, otherwise text derived from IsMultiplexed.
	 * For example, true with SamplesPerLane 4 gives "Multiplexed - 4 Samples per Lane". Configs
	 * with blank text and no IsMultiplexed value are skipped.
	 */
	public void setMultiplexField(Map<String, Object> fieldMapToSet, List<DataRecord> requests) throws IoError, RemoteException, ServerException {
	    List<String> multiplexInstructions = new ArrayList<>();
	    for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
	        DataRecord request = requests.get(requestIndex);
	        DataRecord[] nextGenConfigs = request.getChildrenOfType("IlluminaNextGenConfig", user);
	        for(DataRecord config: nextGenConfigs) {
	            Map<String, Object> configFields = config.getFields(user);
	            String instructions = (String) configFields.get("MultiplexInstructions");
	            if(StringUtils.isBlank(instructions)) {
	                Boolean isMultiplexed = (Boolean) configFields.get("IsMultiplexed");
	                if(isMultiplexed == null) {
	                    continue;
	                }
	                if(isMultiplexed) {
	                    instructions = "Multiplexed - " + configFields.get("SamplesPerLane") + " Samples per Lane";
	                }else {
	                    instructions = "Not Multiplexed";
	                }
	            }
	            if(!StringUtils.isBlank(instructions) ) {
	                multiplexInstructions.add(instructions);
	            }
	        }
	    }
	    // Results are joined with ", "; with no usable configs the field is set to an empty
	    // string.
	    fieldMapToSet.put("MultiplexInstructions", StringUtils.join(multiplexInstructions, ", "));
	}
}
