/* Stand-in for the maker's plugin utilities (not the real library): the samples of a plugin run: attached samples, their indexes and ids. */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SampleUtilManager {
	private final ManagerContext managerContext;

	public SampleUtilManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The Sample records attached to the active task. */
	public List<DataRecord> getAttachedSamples() throws RemoteException {
		return managerContext.getActiveTask().getAttachedDataRecords("Sample", managerContext.getUser());
	}

	/** The samples paired with their fields, by SampleId. */
	public Map<String, DataRecordMapPair> getSamplesByStartingSampleId(List<DataRecord> samples) throws RemoteException {
		Map<String, DataRecordMapPair> map = new LinkedHashMap<>();
		for (DataRecordMapPair pair : DataRecordMapPair.toDataRecordMapPairList(samples, managerContext)) {
			map.put(pair.getSampleId(), pair);
		}
		return map;
	}

	/**
	 * The index (IndexBarcode) records of each sample, in the samples' order: its own, or when it has
	 * none those of the samples it came from (an aliquot has its source's index, a pool those of
	 * all its sources).
	 */
	public List<Set<DataRecord>> getIndices(List<DataRecord> samples) throws RemoteException {
		List<Set<DataRecord>> list = new ArrayList<>();
		for (DataRecord sample : samples) {
			Set<DataRecord> indices = new LinkedHashSet<>();
			collectIndices(sample, indices, new LinkedHashSet<>());
			list.add(indices);
		}
		return list;
	}

	private void collectIndices(DataRecord sample, Set<DataRecord> indices, Set<DataRecord> seen) throws RemoteException {
		if (!seen.add(sample)) {
			return;
		}
		User user = managerContext.getUser();
		DataRecord[] own = sample.getChildrenOfType("IndexBarcode", user);
		if (own.length > 0) {
			indices.addAll(List.of(own));
			return;
		}
		for (DataRecord parent : sample.getParentsOfType("Sample", user)) {
			collectIndices(parent, indices, seen);
		}
	}

	/** Puts each sample's index ids and tags in the field map at its place in the list. */
	public void setIndexFields(List<DataRecord> samples, List<Map<String, Object>> fieldMaps) throws RemoteException {
		List<Set<DataRecord>> indices = getIndices(samples);
		for (int i = 0; i < samples.size(); i++) {
			setIndexFields(fieldMaps.get(i), indices.get(i));
		}
	}

	/** Puts the indexes' ids and tags (IndexId, IndexTag; several joined with commas) in the field map. */
	public void setIndexFields(Map<String, Object> fields, Set<DataRecord> indices) throws RemoteException {
		if (indices == null || indices.isEmpty()) {
			return;
		}
		List<String> ids = new ArrayList<>();
		List<String> tags = new ArrayList<>();
		for (DataRecord index : indices) {
			ids.add(index.getStringVal("IndexId", managerContext.getUser()));
			tags.add(index.getStringVal("IndexTag", managerContext.getUser()));
		}
		fields.put("IndexId", String.join(",", ids));
		fields.put("IndexTag", String.join(",", tags));
	}

	/**
	 * Each sample with the records of the list that belong to it: its children, its parents, and
	 * records that carry its SampleId.
	 */
	public com.google.common.collect.Multimap<DataRecordMapPair, DataRecordMapPair> getSampleLevelPairsBySamplePairs(List<DataRecord> samples,
			List<DataRecord> records) throws RemoteException {
		User user = managerContext.getUser();
		com.google.common.collect.Multimap<DataRecordMapPair, DataRecordMapPair> map = com.google.common.collect.LinkedListMultimap.create();
		List<DataRecordMapPair> recordPairs = DataRecordMapPair.toDataRecordMapPairList(records, managerContext);
		for (DataRecordMapPair sample : DataRecordMapPair.toDataRecordMapPairList(samples, managerContext)) {
			List<DataRecord> related = new ArrayList<>(Arrays.asList(sample.getDataRecord().getChildren(user)));
			related.addAll(sample.getDataRecord().getParents(user));
			for (DataRecordMapPair pair : recordPairs) {
				Object sampleId = sample.get("SampleId");
				if (related.contains(pair.getDataRecord()) || sampleId != null && sampleId.equals(pair.get("SampleId"))) {
					map.put(sample, pair);
				}
			}
		}
		return map;
	}
}
