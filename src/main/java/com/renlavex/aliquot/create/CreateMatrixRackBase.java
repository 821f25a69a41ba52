/*
 * Creates Matrix Rack storage units and the tube samples placed in them as part of aliquoting,
 * when the aliquot type is "Matrix Rack". createAliquots first gathers rack IDs from the
 * destination field and, if configured, from racks referenced by record ID. It creates any rack
 * not found, attaches each rack to the task, and records each rack's free-position iterator and
 * occupied positions. addReplicateMapsToList writes into those per-rack maps and into the child
 * and control ID lists, so they must be set up before it runs. After populateAliquotFieldMaps,
 * createAliquots reads them back to add the tubes as children of their source samples and the
 * controls as standalone samples.
 */
package com.renlavex.aliquot.create;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.managers.StorageUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.Location;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Aliquoting Plugin base to create the Matrix Rack and tubes via the Aliquoting Plugin framework.
 * Matrix Racks are taken from a destination rack ID or from the record ID of an existing rack.
 */
public class CreateMatrixRackBase extends CreateAliquotsBase {
	/**
	 * Replicate field maps per rack ID; addReplicateMapsToList appends to them and createAliquots
	 * gathers them across racks to create the tubes.
	 */
	private Map<String, List<Map<String, Object>>> tubeMapsByMatrixRackId;
	/**
	 * One free-position iterator per rack, shared across aliquoting rows, so each automatically
	 * placed replicate takes the position after the previous one.
	 */
	private Map<String, Iterator<Location>> nextTubeByMatrixRackId;
	/**
	 * Positions used per rack, seeded with existing tubes, so that two samples at one explicit
	 * position are rejected.
	 */
	private Map<String, Set<Location>> occupiedPositionsPerMatrixRack;
	/**
	 * Existing racks keyed by record ID; set only when a rack record ID field is configured.
	 */
	private Map<Object, DataRecordMapPair> recordIdtoExistingMatrixRack;
	private Map<Object, DataRecordMapPair> matrixRackIdToMatrixRackPair;
	/**
	 * One list of child sample IDs per parent group, in the order the groups were started; rebuilt
	 * into field lists for addChildren.
	 */
	private List<List<String>> childSampleIdLists;
	private List<String> tubeControlIds;
	/**
	 * SampleId of the parent whose explicit-position child list is open; consecutive rows with the
	 * same parent append to lastSampleIdChildList.
	 */
	private String lastSampleId;
	private List<String> lastSampleIdChildList;
	StorageUtilManager storageUtilManager;

	
	public CreateMatrixRackBase(){
	}
	@Override
	protected boolean shouldRun() throws Exception {
		// Requires the inherited checks to pass and an aliquot type of "Matrix Rack", ignoring
		// case.
		if(super.shouldRun())
			return "Matrix Rack".equalsIgnoreCase(aliquotType);
		return false;
	}

	@Override
	protected List<DataRecord> createAliquots() throws Exception {
		storageUtilManager = new StorageUtilManager(managerContext);
		//1. collect the Matrix Rack IDs
		List<Object> matrixRackIds = new ArrayList<>(new HashSet<Object>(DataRecordMapPair.getValueList(aliquotingPairs, destinationMatrixRackIdField)));
		// The rack IDs come from a HashSet, so null and "" each appear at most once and a single
		// remove clears each.
		matrixRackIds.remove(null);
		matrixRackIds.remove("");
		
		nextTubeByMatrixRackId = new HashMap<>();
		List<Object> existingMatrixRackIds = new ArrayList<>();
		matrixRackIdToMatrixRackPair = new HashMap<>();
		// Racks referenced by record ID are loaded from StorageUnit, keyed both by StorageUnitId
		// and by RecordId, and their IDs join the rack ID list.
		if(matrixRackRecordIdField != null){//existing racks referenced by record ID
			List<Object> matrixRackRecordIds = new ArrayList<>(new HashSet<Object>(DataRecordMapPair.getValueList(aliquotingPairs, matrixRackRecordIdField)));
			List<DataRecord> matrixRackList = dataRecordManager.queryDataRecords("StorageUnit", "RecordId", matrixRackRecordIds, user);//existing
			List<DataRecordMapPair> matrixRackMapPairList = DataRecordMapPair.toDataRecordMapPairList(matrixRackList, managerContext);
			
			matrixRackIdToMatrixRackPair = DataRecordMapPair.toMapFieldAndPair(matrixRackMapPairList, "StorageUnitId");
			existingMatrixRackIds = new ArrayList<>(matrixRackIdToMatrixRackPair.keySet());
			matrixRackIds.addAll(existingMatrixRackIds);
			recordIdtoExistingMatrixRack = DataRecordMapPair.toMapFieldAndPair(matrixRackMapPairList, "RecordId");
		}
		
		tubeMapsByMatrixRackId = new HashMap<>(matrixRackIds.size());
		occupiedPositionsPerMatrixRack = new HashMap<>();
		tubeControlIds = new ArrayList<>();
		StorageUtilManager storageUtils = new StorageUtilManager(managerContext);
		List<Map<String, Object>> storageConfigurationFields = storageUtils.getStorageConfigurationFields();
		List<String> storableItemTypeList = new ArrayList<>();
		// Collects the storable item data types whose storage-units text contains the rack type,
		// ignoring case; a configuration lacking either key is skipped. These types are queried
		// below for tubes already in each rack.
		for(Map<String, Object> fields : storageConfigurationFields) {
			if(!fields.containsKey("StorableItemStorageUnits") || !fields.containsKey("StorableItemDataType"))
				continue;
			String storableItemStorageUnits = (String)fields.get("StorableItemStorageUnits");
			if(StringUtils.containsIgnoreCase(storableItemStorageUnits, matrixRackType)){
				storableItemTypeList.add((String) fields.get("StorableItemDataType"));
			}
		}
		
		List<DataRecord>matrixRackList = new ArrayList<>();
		for(Object matrixRackIdObject : matrixRackIds){
			String matrixRackId = (String) matrixRackIdObject;
			
			DataRecord matrixRack = null;
			// A rack ID with a loaded pair reuses that record; any other ID gets a new
			// StorageUnit.
			if(matrixRackIdToMatrixRackPair.get(matrixRackId) != null){//existing
				matrixRack = matrixRackIdToMatrixRackPair.get(matrixRackId).getDataRecord();
			} else {
				//in ELN the rack is a standalone record, otherwise it is added to the experiment
				Map<String, Object> matrixRackFields = new HashMap<>(2);
				matrixRackFields.put("StorageUnitId", matrixRackId);
				matrixRackFields.put("StorageUnitType", matrixRackType);
				// A new rack is 8 rows by 12 columns, which gives its capacity of 96.
				matrixRackFields.put("UnitRows", 8);
				matrixRackFields.put("UnitColumns", 12);
				matrixRackFields.put("StorageUnitCapacity", 96);
				if(isELN()){
					matrixRack = dataRecordManager.addDataRecord("StorageUnit", user);
					matrixRack.setFields(matrixRackFields, user);
				}else {
					matrixRack = experiment.addChild("StorageUnit", matrixRackFields, user);
				}
				DataRecordMapPair matrixRackPair = new DataRecordMapPair(matrixRack, matrixRackFields);
				// Registering the new rack lets later lookups by this ID find it.
				matrixRackIdToMatrixRackPair.put(matrixRackId, matrixRackPair); 
			}
			matrixRackList.add(matrixRack);

			activeTask.addTaskAttachment(matrixRack.getRecordId());
			
			// Order.COLUMN fills one column before moving on to the next.
			Iterator<Location> emptyTubeIterator = StorageUtilManager.getNextAvailablePositions(matrixRack, Order.COLUMN, managerContext);
			nextTubeByMatrixRackId.put(matrixRackId, emptyTubeIterator);
			// Each rack starts with no occupied positions; the block below replaces this with the
			// positions of tubes already stored.
			occupiedPositionsPerMatrixRack.put(matrixRackId, new HashSet<Location>());
			
			List<Map<String, Object>> tubeMaps = new ArrayList<>();
			tubeMapsByMatrixRackId.put(matrixRackId, tubeMaps);
			
			//the rack may already hold tubes, mark their positions as occupied
			if(matrixRackIdToMatrixRackPair.get(matrixRackId) != null){
				List<Map<String, Object>> nonEmptyTubesFields = new ArrayList<>();
				for(String storableItemType : storableItemTypeList){
					nonEmptyTubesFields.addAll(storageUtils.getStorageUnitChildFields( matrixRackId, storableItemType, Long.valueOf(matrixRack.getRecordId())));
				}
				
				HashSet<Location> occupiedLocationsForThisMatrixRack = new HashSet<>();
				for (Map<String, Object> nonEmptyWell : nonEmptyTubesFields){
					// Each existing tube's field map becomes a Location, so an explicit position
					// that clashes with that tube is rejected in addReplicateMapsToList.
					Location occupiedTubeLocation = new Location(nonEmptyWell);
					occupiedLocationsForThisMatrixRack.add(occupiedTubeLocation);
				}
				occupiedPositionsPerMatrixRack.put(matrixRackId, occupiedLocationsForThisMatrixRack);
			}
		}
		
		//2. create tube samples
		childSampleIdLists = new ArrayList<>(sourceSamples.size());
		// childSampleIdLists is sized from the old source sample count before sourceSamples is
		// emptied; sourceSamples is later passed to addChildren next to sampleChildLists.
		sourceSamples.clear();
		
		// The rack maps and ID lists set up above must exist before this call, because the
		// placement of each row writes into them.
		populateAliquotFieldMaps();
		
		//new test samples not attached to a plate but attached to a MatrixRack
		List<Map<String, Object>> matrixRackChildrenFields = new ArrayList<>();
		// Fields of every tube across all racks, indexed by SampleId so that child and control ID
		// lists can be turned back into field maps.
		for(Object matrixRackId : matrixRackIds) {
			matrixRackChildrenFields.addAll(tubeMapsByMatrixRackId.get(matrixRackId));
		}
		Map<Object, Map<String, Object>> mapSampleIdToFields = dataRecordUtils.mapValueToFields("SampleId", matrixRackChildrenFields);
		
		List<List<Map<String, Object>>> sampleChildLists = new ArrayList<>();
		// Rebuilds the field maps in the order of childSampleIdLists, one inner list per parent
		// group.
		for(List<String> tubeChildren : childSampleIdLists) {
			List<Map<String, Object>> sampleChildren = new ArrayList<>();
			for(String tubeId : tubeChildren) {
				sampleChildren.add(mapSampleIdToFields.get(tubeId));
			}
			sampleChildLists.add(sampleChildren);
		}
		
		//create the tube samples as children of their source samples
		List<List<DataRecord>> createdSampleChildren = dataRecordManager.addChildren("Sample", 
				sourceSamples,
				sampleChildLists, user);

		List<Map<String, Object>> tubeControlFields = new ArrayList<>();
		for(String controlId : tubeControlIds) {
			tubeControlFields.add(mapSampleIdToFields.get(controlId));
		}
		// Controls have no parent sample and are created as standalone Sample records.
		List<DataRecord> tubeControlList = dataRecordManager.addDataRecords("Sample", tubeControlFields, user);
		
		// Children are flattened with duplicates dropped, and the controls follow them in the
		// returned list.
		List<DataRecord> combinedReturnList = ListUtils.flattenListRemoveDuplicates(createdSampleChildren);
		combinedReturnList.addAll(tubeControlList);
		return combinedReturnList; 
	}

	@Override
	protected void addReplicateMapsToList(RecMapPair aliquotingPair,
			List<Map<String, Object>> replicateMaps, boolean newControl)
			throws AliquotingException, ServerException {
		// The rack ID comes from the destination field; when that is blank and a record ID field
		// is set, it is taken from the existing rack that the row references.
		String matrixRackId = (String) aliquotingPair.get(destinationMatrixRackIdField);
		if(StringUtils.isBlank(matrixRackId) && (!StringUtils.isBlank(matrixRackRecordIdField))){
			DataRecordMapPair matrixRackRecordPair = recordIdtoExistingMatrixRack.get(aliquotingPair.get(matrixRackRecordIdField));
			matrixRackId = (String) matrixRackRecordPair.get("StorageUnitId");
			if(StringUtils.isBlank(matrixRackId))
				throw new AliquotingException(matrixRackType + " ID is not set on " + aliquotingDisplayName + " \"" + aliquotingPair + "\"");
		}

		Location tubePosition = null;
		// An explicit well position takes precedence over separate row and column fields; when
		// neither is configured, positions are assigned automatically.
		if(destinationWellPositionField != null) {
			tubePosition = new Location((String) aliquotingPair.get(destinationWellPositionField));
			if(tubePosition.left == null || tubePosition.right == null)
				throw new AliquotingException("Tube position is not set on " + aliquotingDisplayName + " \"" + aliquotingPair + "\"");
		} else if(destinationWellRowField != null && destinationWellColumnField != null) {
			String row = (String) aliquotingPair.get(destinationWellRowField);
			String column = (String) aliquotingPair.get(destinationWellColumnField);
			if(row == null || column == null)
				throw new AliquotingException("Row and column positions are not both set on " + aliquotingDisplayName + " \"" + aliquotingPair + "\"");
			// Row and column are joined before parsing; for example, row "B" and column "7" give
			// "B7".
			tubePosition = new Location(row + column);
		}
		
		if(tubePosition != null) {
			// An explicit position holds one tube, so a row with two or more replicates is
			// rejected.
			if(replicateMaps.size() > 1)
				throw new AliquotingException("There cannot be multiple replicates assigned to one well position");
			Map<String, Object> replicateMap = replicateMaps.get(0);
			replicateMap.put("RowPosition", tubePosition.left);
			replicateMap.put("ColPosition", tubePosition.right);
			replicateMap.put("ContainerType", "Tube");
			replicateMap.put("StorageLocationBarcode", matrixRackId);
			// The tube barcode is copied only when the configured field holds non-blank text.
			if(destinationTubeBarcode != null) {
				String tubeBarcode = (String) aliquotingPair.get(destinationTubeBarcode);
				if((StringUtils.isNotBlank(tubeBarcode)))
					replicateMap.put(tubeBarcodeField, tubeBarcode);
			}
			
			Set<Location> occupiedPositions = occupiedPositionsPerMatrixRack.get(matrixRackId);
			// Set.add returns false for a position already taken by an existing tube or by an
			// earlier row, and that is reported as a clash.
			if(!occupiedPositions.add(tubePosition))
				throw new AliquotingException("Multiple samples were assigned to position \"" + tubePosition + "\" on " + matrixRackType + " \"" + matrixRackId + "\"");
			
			tubeMapsByMatrixRackId.get(matrixRackId).add(replicateMap);//collect up fields, new tubes will be created in createAliquots()
			String sampleId = (String) replicateMap.get("SampleId");//may belong to same Parent sample if > 1 replicate
			if(!newControl) {
				String aliquotingSampleId = (String) aliquotingPair.get("SampleId");//the Parent sample ID
				// Only a change of parent opens a new child list; for example, parents P, P, Q
				// give two lists, P's two tubes and Q's tube, while P, Q, P give three.
				if(!aliquotingSampleId.equals(lastSampleId)) {
					lastSampleId = aliquotingSampleId;
					childSampleIdLists.add(lastSampleIdChildList = new ArrayList<String>());
				}
				lastSampleIdChildList.add(sampleId);
			} else {
				tubeControlIds.add(sampleId);
			}
		} else {
			// Assign tubes to the next available positions, column by column
			List<String> tubes = null;
			// In automatic placement each non-control row gets its own child list, even when its
			// parent repeats.
			if(!newControl) {
				tubes = new ArrayList<String>(replicateMaps.size());
				childSampleIdLists.add(tubes);
			}
			for(Map<String, Object> replicateFields : replicateMaps) {
				Iterator<Location> nextAvailableLocationItr = nextTubeByMatrixRackId.get(matrixRackId);
				// An exhausted iterator means the rack has no free position left for this
				// replicate.
				if(!nextAvailableLocationItr.hasNext())
					throw new AliquotingException(matrixRackType + " \"" + matrixRackId + "\" has more than 96 samples assigned to it");
				// Taking a position from the shared iterator advances it, so the next replicate or
				// row gets the following free position.
				Location nextAvailableLocation = nextAvailableLocationItr.next();
				replicateFields.put("RowPosition", nextAvailableLocation.getLeft());
				replicateFields.put("ColPosition", nextAvailableLocation.getRight());
				replicateFields.put("ContainerType", "Tube");
				replicateFields.put("StorageLocationBarcode", matrixRackId);
				if(destinationTubeBarcode != null) {//tube barcode taken from the configured field
					String tubeBarcode = (String) aliquotingPair.get(destinationTubeBarcode);
					if((StringUtils.isNotBlank(tubeBarcode)))
						replicateFields.put(tubeBarcodeField, tubeBarcode);
				}
				tubeMapsByMatrixRackId.get(matrixRackId).add(replicateFields);//collect up fields, new tubes will be created in createAliquots()
				String sampleId = (String) replicateFields.get("SampleId");//may belong to same Parent sample if > 1 replicate
				if(!newControl)
					tubes.add(sampleId);
				else
					tubeControlIds.add(sampleId);
			}
		}
	}
	
}
