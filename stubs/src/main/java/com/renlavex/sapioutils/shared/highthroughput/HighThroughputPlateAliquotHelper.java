/*
 * Stand-in for the maker's plugin utilities (not the real library): makes daughter plates of
 * plates. A daughter plate is a new Plate (a child of its source, with the source's size fields and the
 * id "<source id>-<n>", the first n not taken) holding a copy of each PlateWell of the source (the
 * PlateWell records with the source's PlateId), at the same row and column, as a child of the
 * daughter plate and of the source well. The new records are kept until the changes are stored.
 */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HighThroughputPlateAliquotHelper {
	/** Source plate fields a daughter plate takes on. */
	private static final String[] PLATE_FIELDS = { "PlateRows", "PlateColumns", "PlateWellCnt", "PlateSampleType" };
	/** Fields of a record that are its own, not copied to a new one. */
	private static final Set<String> OWN_FIELDS = Set.of("recordid", "datecreated", "createdby", "datarecordname");

	private final ExemplarContext exemplarContext;

	public HighThroughputPlateAliquotHelper(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
	}

	/** One daughter plate for each source plate, in order. */
	public Collection<HighThroughputPlate> createDaughterPlates(List<PlateModel> sourcePlates) throws RemoteException {
		RecordModelInstanceManager instMan = exemplarContext.getInstance(RecordModelManager.class).getInstanceManager();
		DataRecordManager dataRecordManager = exemplarContext.getDataRecordManager();
		User user = exemplarContext.getUser();
		Set<String> takenIds = new HashSet<>();
		List<HighThroughputPlate> daughters = new ArrayList<>();
		for (PlateModel source : sourcePlates) {
			String sourceId = source.getPlateId();
			PlateModel daughter = instMan.addNewRecord(PlateModel.class);
			Map<String, Object> sourceFields = source.getFields();
			for (String field : PLATE_FIELDS) {
				if (sourceFields.containsKey(field)) {
					daughter.setField(field, sourceFields.get(field));
				}
			}
			String daughterId = null;
			for (int n = 1; daughterId == null; n++) {
				String id = sourceId + "-" + n;
				if (!takenIds.contains(id) && dataRecordManager.queryDataRecords("Plate", "PlateId", List.of(id), user).isEmpty()) {
					daughterId = id;
				}
			}
			takenIds.add(daughterId);
			daughter.setField("PlateId", daughterId);
			source.add(Child.ref(daughter));
			HighThroughputPlate plate = new HighThroughputPlate(List.of(source), daughter);
			List<PlateWellModel> sourceWells = instMan.addExistingRecordsOfType(
					dataRecordManager.queryDataRecords("PlateWell", "PlateId", List.of(sourceId), user), PlateWellModel.class);
			for (PlateWellModel sourceWell : sourceWells) {
				Map<String, Object> fields = new HashMap<>();
				for (Map.Entry<String, Object> e : sourceWell.getFields().entrySet()) {
					if (!OWN_FIELDS.contains(e.getKey().toLowerCase())) {
						fields.put(e.getKey(), e.getValue());
					}
				}
				fields.put("PlateId", daughterId);
				PlateWellModel well = instMan.addNewRecord(PlateWellModel.class, fields);
				daughter.add(Child.ref(well));
				sourceWell.add(Child.ref(well));
				plate.addWell(new HighThroughputPlateWell(well, HighThroughputWellLocation.from(
						String.valueOf(fields.get("RowPosition")), String.valueOf(fields.get("ColPosition")))));
			}
			daughters.add(plate);
		}
		return daughters;
	}
}
