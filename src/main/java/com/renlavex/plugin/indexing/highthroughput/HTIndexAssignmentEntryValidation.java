/*
 * Turns a validated notebook entry's plate-to-index-set assignments into indexed library plates,
 * but only for steps that carry the high-throughput indexing option. run drives one chain: the
 * step's records are read into pairs of plate and index set, a helper makes daughter plates from
 * the source plates, each daughter well gets an index child record from its set, changes are
 * stored, and the resulting aliquot plates are added to the first dependent Plate step. Every
 * stage works through the inherited activeStep, exemplarContext and transMan. Index records are
 * created before storeChanges, so they are committed together.
 */
package com.renlavex.plugin.indexing.highthroughput;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryValidationPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryValidationContext;
import com.renlavex.api.util.PopupType;
import com.renlavex.plugin.indexing.highthroughput.pojo.Index;
import com.renlavex.plugin.indexing.highthroughput.pojo.IndexSet;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellIndexModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputPlate;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputPlateAliquotHelper;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputPlateWell;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputWellLocation;
import com.renlavex.tags.multiplexing.HTIndexingTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;

public class HTIndexAssignmentEntryValidation extends ExemplarVeloxServerPlugin<NotebookExperimentEntryValidationContext> implements
		NotebookExperimentEntryValidationPlugin {

	@Override
	protected boolean shouldRun(NotebookExperimentEntryValidationContext ctx) throws Throwable {
		// Entries whose step lacks this option key skip validation entirely.
		return activeStep.hasOptionKey(HTIndexingTag.INDEX_HIGH_THROUGHPUT_PLATES);
	}

	@Override
	protected PluginResult run(NotebookExperimentEntryValidationContext ctx) throws Throwable {
		// Each stage consumes the previous one's output, so an exception while reading
		// assignments, such as none made or an unknown set name, stops the run before any daughter
		// plate is created.
		Collection<PlateToIndexSetPair> plateToIndexSetPairs = getIndexSetsPairedToPlates();
		Collection<PlateModel> libraryPlates = createLibraryPlates(plateToIndexSetPairs);
		addLibraryPlatesToResultingPlateStep(libraryPlates);

		return new PluginResult();
	}

	private Collection<PlateModel> createLibraryPlates(Collection<PlateToIndexSetPair> plateToIndexSetPairs) throws Exception {
		Collection<HighThroughputPlate> daughterPlates = createDaughterPlates(plateToIndexSetPairs);
		// Keyed by the id of each daughter plate's first source plate, which lets the loop below
		// find the daughter made from each pair's plate; Collectors.toMap throws
		// IllegalStateException if two daughters report the same first source plate id.
		Map<String, HighThroughputPlate> daughterPlatesBySourcePlateId = mapHighThroughputPlatesBySourcePlateId(daughterPlates);

		for (PlateToIndexSetPair plateToIndexSetPair : plateToIndexSetPairs) {
			String sourcePlateId = plateToIndexSetPair.getPlate().getPlateId();
			HighThroughputPlate daughterPlate = daughterPlatesBySourcePlateId.get(sourcePlateId);
			IndexSet indexSet = plateToIndexSetPair.getIndexSet();

			assignIndexesToWellLocations(daughterPlate, indexSet);
		}

		// Commits the pending record changes, including every index child added in the loop,
		// before the aliquot plates are handed on.
		transMan.storeChanges();

		return daughterPlates.stream()
				.map(plate -> plate.getAliquotPlate())
				.collect(Collectors.toList());
	}

	private Map<String, HighThroughputPlate> mapHighThroughputPlatesBySourcePlateId(Collection<HighThroughputPlate> daughterPlates) {
		return daughterPlates.stream()
				.collect(Collectors.toMap(
						plate -> plate.getSourcePlates().iterator().next().getPlateId(),
						plate -> plate));
	}

	/**
	 * Looks up each daughter well's destination location in the set's location map. A well with no
	 * entry gets no index and is only collected, so gaps produce a warning rather than a failed
	 * validation. For example, a 96-well plate against a set covering 94 locations gets 94 index
	 * records and the popup "Missing index assignments for 2 well locations".
	 */
	private void assignIndexesToWellLocations(HighThroughputPlate daughterPlate, IndexSet indexSet) throws Exception {
		Map<HighThroughputWellLocation, Index> indexesByWellLocation = indexSet.getIndexesByWellLocation();
		Collection<HighThroughputWellLocation> missingIndexLocations = new ArrayList<>();

		for (HighThroughputPlateWell well : daughterPlate.getWells()) {
			Index index = indexesByWellLocation.get(well.getDestinationWellLocation());

			if (index == null) {
				missingIndexLocations.add(well.getDestinationWellLocation());
			} else {
				PlateWellModel aliquotPlateWell = well.getAliquotPlateWell();
				assignIndexBarcodeToPlateWell(aliquotPlateWell, index);
			}
		}

		if (!missingIndexLocations.isEmpty()) {
			String header = "Missing index assignments";
			String message;

			// A single gap names its well in the popup, while several give only a count; the log
			// line below lists every missing location in either case.
			if (missingIndexLocations.size() == 1) {
				message = "Missing an index assignment for well " + missingIndexLocations.iterator()
						.next()
						.toString();
			} else {
				message = "Missing index assignments for " + missingIndexLocations.size() + " well locations";
			}
			clientCallback.displayPopup(header, message, PopupType.Warning);

			logError("Missing index assignments for following well locations: " + StringUtils.join(missingIndexLocations, ", "));
		}
	}

	private Collection<HighThroughputPlate> createDaughterPlates(Collection<PlateToIndexSetPair> plateToIndexSetPairs) throws Exception {
		List<PlateModel> sourcePlates = plateToIndexSetPairs.stream()
				.map(pair -> pair.getPlate())
				.collect(Collectors.toList());
		HighThroughputPlateAliquotHelper helper = exemplarContext.getInstance(HighThroughputPlateAliquotHelper.class);
		Collection<HighThroughputPlate> daughterPlates = helper.createDaughterPlates(sourcePlates);
		return daughterPlates;
	}

	/**
	 * All assigned plates are fetched in one query on their plate ids, so an id with no Plate
	 * record simply yields no pair. An assigned set name that buildIndexSets did not return aborts
	 * the whole validation with an exception naming the plate and set.
	 */
	private Collection<PlateToIndexSetPair> getIndexSetsPairedToPlates() throws Exception {
		Map<String, String> plateIdsToIndexSetNames = getPlateToIndexSetAssignmentsFromStep();
		Map<String, IndexSet> indexSetsByName = IndexSet.buildIndexSets(plateIdsToIndexSetNames.values(), exemplarContext);
		Collection<PlateModel> plates = DataRecordQuery.selectAll()
				.from("Plate")
				.where("PlateId")
				.equalsTo(plateIdsToIndexSetNames.keySet())
				.runForRecords(PlateModel.class, exemplarContext);
		List<PlateToIndexSetPair> plateToIndexSetPairs = new ArrayList<>(plates.size());

		for (PlateModel plate : plates) {
			String indexSetName = plateIdsToIndexSetNames.get(plate.getPlateId());
			IndexSet indexSet = indexSetsByName.get(indexSetName);

			if (indexSet == null) {
				throw new Exception(
						"Failed to create an indexed plate for plate " + plate.getPlateId() + "! Index set named "
								+ indexSetName + " does not exist.");
			} else {
				plateToIndexSetPairs.add(new PlateToIndexSetPair(plate, indexSet));
			}
		}
		return plateToIndexSetPairs;
	}

	/**
	 * Finds which data fields hold the plate id and set name through their tags in the active
	 * step. Rows where either value is blank are skipped, and a later row with the same plate id
	 * replaces the earlier set name. If no usable row remains, the exception stops validation with
	 * a message.
	 */
	private Map<String, String> getPlateToIndexSetAssignmentsFromStep() throws Exception {
		String plateIdField = HTIndexingTag.HT_INDEXING_PLATE_ID.findInStep(activeStep, true, exemplarContext)
				.getDataFieldName();
		String indexSetNameField = HTIndexingTag.HT_INDEXING_SET_NAME.findInStep(activeStep, true, exemplarContext)
				.getDataFieldName();
		Collection<RecordModel> indexAssignmentDetails = activeStep.getRecords();
		Map<String, String> plateIdsToIndexSetNames = new HashMap<>(indexAssignmentDetails.size());

		for (RecordModel indexAssignmentDetail : indexAssignmentDetails) {
			String plateId = (String) indexAssignmentDetail.getField(plateIdField);
			String indexSetName = (String) indexAssignmentDetail.getField(indexSetNameField);

			if (StringUtils.isAnyBlank(plateId, indexSetName)) {
				continue;
			}
			plateIdsToIndexSetNames.put(plateId, indexSetName);
		}

		if (plateIdsToIndexSetNames.isEmpty()) {
			throw new Exception("No index assignments have been made!");
		}
		return plateIdsToIndexSetNames;
	}

	/**
	 * Creates an index child under the daughter well and copies every well field onto it first.
	 * The index id, tag and row/column position are set afterwards, so those values come from the
	 * index's own location rather than from the well.
	 */
	private void assignIndexBarcodeToPlateWell(PlateWellModel newPlateWell, Index index) throws Exception {
		PlateWellIndexModel plateWellIndex = newPlateWell.add(Child.create(PlateWellIndexModel.class));
		plateWellIndex.setFields(newPlateWell.getFields());
		plateWellIndex.setIndexId(index.getIndexId());
		plateWellIndex.setIndexTag(index.getIndexTag());
		plateWellIndex.setRowPosition(index.getWellLocation()
				.getRow());
		plateWellIndex.setColPosition(index.getWellLocation()
				.getColumn());
	}

	private void addLibraryPlatesToResultingPlateStep(Collection<PlateModel> libraryPlates) throws Exception {
		Step resultingPlateStep = getResultingPlateStep();
		resultingPlateStep.addRecords(libraryPlates);
	}

	/**
	 * Uses the first dependent step whose data type is Plate; with none, the exception aborts
	 * after the index records have already been stored.
	 */
	private Step getResultingPlateStep() throws Exception {
		return activeStep.getDependentSteps()
				.stream()
				.filter(step -> step.hasDataType("Plate"))
				.findFirst()
				.orElseThrow(() -> new Exception("Missing a plate step that's dependent on the index assignment step!"));
	}

	/**
	 * Binds one source plate to the index set chosen for it; Lombok supplies the constructor,
	 * getters, setters, equals and hashCode over both fields.
	 */
	@Data
	@AllArgsConstructor
	@EqualsAndHashCode
	private class PlateToIndexSetPair {

		private PlateModel plate;
		private IndexSet indexSet;
	}
}
