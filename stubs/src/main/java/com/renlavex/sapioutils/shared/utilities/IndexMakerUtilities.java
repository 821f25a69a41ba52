/*
 * Stand-in for the maker's plugin utilities (not the real library): assigns index batches to
 * samples and makes the index records for them. An IndexAssignmentBatch (MultiplexInstructions,
 * IndexType, LastUsed) holds IndexAssignment children (IndexId, IndexTag); the batches of a
 * sample are those whose MultiplexInstructions a config record above it (through its requests)
 * names. Samples take the assignments of the batches in turn, each batch's by IndexId, starting
 * with the batch after the one used last; the batch that gives the last assignment is marked
 * LastUsed.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class IndexMakerUtilities {
	private static final String BATCH = "IndexAssignmentBatch";
	private static final String ASSIGNMENT = "IndexAssignment";

	private final ManagerContext managerContext;
	private final User user;
	private final Set<DataRecord> usedBatches = new LinkedHashSet<>();

	public IndexMakerUtilities(ManagerContext managerContext) {
		this.managerContext = managerContext;
		this.user = managerContext.getUser();
	}

	/** The samples grouped by the batches their configs of the type name, of any index type. */
	public Map<Set<DataRecord>, List<DataRecord>> getIndexBatchesByConfig(String configDataType, List<DataRecord> samples)
			throws RemoteException {
		return getIndexBatchesByConfig(configDataType, samples, null);
	}

	/**
	 * The samples grouped by the batches (of the index type, when one is given) that the
	 * MultiplexInstructions of their config records of the type name; samples with no such batch are
	 * left out.
	 */
	public Map<Set<DataRecord>, List<DataRecord>> getIndexBatchesByConfig(String configDataType, List<DataRecord> samples, String indexType)
			throws RemoteException {
		TrackerManager tracker = new TrackerManager(managerContext);
		Map<Set<DataRecord>, List<DataRecord>> groups = new LinkedHashMap<>();
		for (DataRecord sample : samples) {
			Set<String> instructions = new LinkedHashSet<>();
			for (DataRecord config : configs(sample, configDataType, tracker)) {
				Object value = config.getDataField("MultiplexInstructions", user);
				if (value != null && !value.toString().isBlank()) {
					instructions.add(value.toString());
				}
			}
			Set<DataRecord> batches = new LinkedHashSet<>();
			for (String instruction : instructions) {
				batches.addAll(batches(instruction, indexType));
			}
			if (!batches.isEmpty()) {
				groups.computeIfAbsent(batches, b -> new ArrayList<>()).add(sample);
			}
		}
		return groups;
	}

	/** The sample's own config records of the type, else those of its requests. */
	private List<DataRecord> configs(DataRecord sample, String configDataType, TrackerManager tracker) throws RemoteException {
		List<DataRecord> configs = new ArrayList<>(List.of(sample.getChildrenOfType(configDataType, user)));
		if (configs.isEmpty()) {
			for (DataRecord request : tracker.getRequestsForSample(sample)) {
				configs.addAll(List.of(request.getChildrenOfType(configDataType, user)));
			}
		}
		return configs;
	}

	/** The batches of the multiplex instructions (and index type, when one is given), by id. */
	private List<DataRecord> batches(String multiplexName, String indexType) throws RemoteException {
		List<DataRecord> batches = new ArrayList<>();
		for (DataRecord batch : managerContext.getDataRecordManager().queryDataRecords(BATCH, "MultiplexInstructions",
				List.of(multiplexName), user)) {
			if (indexType == null || indexType.isEmpty() || indexType.equals(batch.getStringVal("IndexType", user))) {
				batches.add(batch);
			}
		}
		return batches;
	}

	/** Index records for the samples from the batches the multiplex instructions (and index type) name. */
	public List<DataRecord> getPresetOutputDataTypeRecords(List<DataRecord> samples, String outputDataType, String multiplexName,
			String indexType) throws RemoteException {
		List<DataRecord> batches = batches(multiplexName, indexType);
		if (batches.isEmpty()) {
			throw new WorkflowException("Failed to locate Multiplex Instructions named " + multiplexName
					+ (indexType == null || indexType.isEmpty() ? "!" : " and Index Type of " + indexType + "!"));
		}
		return assign(samples, outputDataType, batches);
	}

	/** Index records for the samples from the batches. */
	public List<DataRecord> getPresetOutputDataTypeRecords(List<DataRecord> samples, String outputDataType, Set<DataRecord> batches,
			String indexType) throws RemoteException {
		return assign(samples, outputDataType, new ArrayList<>(batches));
	}

	/**
	 * Gives each sample the next assignment: the batches' assignments in turn (each batch's by
	 * IndexId), from the batch after the one used last, wrapping around. A record of the output
	 * type is made under each sample for its assignment (or, when the output type is the sample's
	 * own, the sample takes the index fields).
	 */
	private List<DataRecord> assign(List<DataRecord> samples, String outputDataType, List<DataRecord> batches) throws RemoteException {
		List<DataRecord> ordered = updateLastUsedBatchInList(batches);
		List<List<DataRecord>> assignments = new ArrayList<>();
		int total = 0;
		for (DataRecord batch : ordered) {
			List<DataRecord> list = new ArrayList<>(List.of(batch.getChildrenOfType(ASSIGNMENT, user)));
			Map<DataRecord, String> indexIds = new HashMap<>();
			for (DataRecord a : list) {
				indexIds.put(a, Objects.toString(value(a, "IndexId"), ""));
			}
			list.sort(Comparator.comparing(indexIds::get));
			assignments.add(list);
			total += list.size();
		}
		if (total == 0) {
			throw new WorkflowException("The index assignment batches hold no index assignments.");
		}
		List<DataRecord> output = new ArrayList<>();
		int batchIndex = 0;
		int assignmentIndex = 0;
		for (DataRecord sample : samples) {
			while (assignmentIndex >= assignments.get(batchIndex).size()) {
				batchIndex = (batchIndex + 1) % assignments.size();
				assignmentIndex = 0;
			}
			DataRecord batch = ordered.get(batchIndex);
			DataRecord assignment = assignments.get(batchIndex).get(assignmentIndex++);
			usedBatches.add(batch);
			Map<String, Object> fields = new HashMap<>();
			fields.put("IndexId", value(assignment, "IndexId"));
			fields.put("IndexTag", value(assignment, "IndexTag"));
			DataRecord record;
			if (outputDataType.equalsIgnoreCase(sample.getDataTypeName())) {
				record = sample;
			} else {
				record = sample.addChild(outputDataType, user);
				fields.put("SampleId", value(sample, "SampleId"));
				fields.put("OtherSampleId", value(sample, "OtherSampleId"));
				fields.put("InputAssignmentRecordId", assignment.getRecordId());
			}
			setKnownFields(record, fields);
			output.add(record);
		}
		if (!samples.isEmpty()) {
			ordered.get(batchIndex).setDataField("LastUsed", true, user);
		}
		return output;
	}

	/** The IndexAssignment records of the batches that gave assignments. */
	public List<DataRecord> getIndexAssignmentsFromUsedIndexBatches() throws RemoteException {
		List<DataRecord> list = new ArrayList<>();
		for (DataRecord batch : usedBatches) {
			list.addAll(List.of(batch.getChildrenOfType(ASSIGNMENT, user)));
		}
		return list;
	}

	/**
	 * The batches in the order they are to be used: from the one after the batch marked LastUsed,
	 * wrapping around; the mark is taken off (the next use sets it again).
	 */
	public List<DataRecord> updateLastUsedBatchInList(List<DataRecord> batches) throws RemoteException {
		int last = -1;
		for (int i = 0; i < batches.size(); i++) {
			if (Boolean.TRUE.equals(value(batches.get(i), "LastUsed"))) {
				last = i;
				batches.get(i).setDataField("LastUsed", false, user);
			}
		}
		List<DataRecord> ordered = new ArrayList<>();
		for (int i = 1; i <= batches.size(); i++) {
			ordered.add(batches.get((last + i) % batches.size()));
		}
		return ordered;
	}

	/** The field's value, or null when the record's type has no such field. */
	private Object value(DataRecord record, String fieldName) throws RemoteException {
		Map<String, Object> fields = record.getFields(user);
		return fields.get(fieldName);
	}

	/** Sets the values of the fields the record's type has. */
	private void setKnownFields(DataRecord record, Map<String, Object> fields) throws RemoteException {
		Set<String> known = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		known.addAll(record.getFields(user).keySet());
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			if (known.contains(e.getKey())) {
				record.setDataField(e.getKey(), e.getValue(), user);
			}
		}
	}
}
