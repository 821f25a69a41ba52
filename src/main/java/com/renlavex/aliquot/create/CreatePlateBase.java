/*
 * Creates plate aliquots when the aliquot type is "Plate". It works out the plate dimensions from
 * task options, then reuses or creates each destination plate and places every replicate sample in
 * a well. createAliquots builds per-plate state: empty-well iterators, occupied positions and the
 * lists of well field maps. addReplicateMapsToList fills that state, and createAliquots reads it
 * back once populateAliquotFieldMaps returns, so it must exist before that call. The new samples
 * are then added as children of their plates and linked, list by list, as children of the entries
 * in sourceSamples. Well controls are returned alongside them.
 */
package com.renlavex.aliquot.create;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.managers.PlateUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.Location;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.Aliquotto384PlateTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class CreatePlateBase extends CreateAliquotsBase {

    /**
     * Rows times columns. It is used only in the message raised when a plate runs out of empty
     * wells.
     */
    private int plateSize;

    /**
     * Codes written to PlateWellCnt for 8x12, 16x24 and 32x48 plates; any other size gets the code
     * for other.
     */
    private static final short PLATE_WELL_COUNT_96 = 0;
    private static final short PLATE_WELL_COUNT_384 = 1;
    private static final short PLATE_WELL_COUNT_1536 = 2;
    private static final short PLATE_WELL_COUNT_OTHER = 3;

    /**
     * For each PlateId, the field maps of the samples to create on that plate, in the order their
     * wells were assigned.
     */
    private Map<String, List<Map<String, Object>>> wellMapsByPlateId;
    /**
     * For each PlateId, an iterator over that plate's empty wells in column order, consumed when a
     * row gives no explicit position.
     */
    private Map<String, Iterator<Location>> nextWellByPlateId;
    /**
     * For each PlateId, the positions of the plate's non-empty wells plus every explicit position
     * assigned so far; it is used to reject a second sample in the same well.
     */
    private Map<String, Set<Location>> occupiedPositionsPerPlate;
    /**
     * Existing plates keyed by RecordId; it is set only when plateRecordIdField is non-null.
     */
    private Map<Object, DataRecordMapPair> recordIdtoExistingPlate;
    /**
     * Plate pairs keyed by PlateId, holding both queried and newly created plates.
     */
    private Map<Object, DataRecordMapPair> plateIdToPlatePair;
    /**
     * Lists of new sample ids, one per run of source rows; the lists must line up by position with
     * sourceSamples.
     */
    private List<List<String>> childSampleIdLists;
    /**
     * Ids of control samples placed in wells, returned after the aliquots.
     */
    private List<String> wellControlIds;

    /**
     * With explicit positions, the SampleId of the last non-control row and its child list, so
     * that consecutive rows for one source join one list.
     */
    private String lastSampleId;
    private List<String> lastSampleIdChildList;

    /*
    Destination plate can be an ID or a RecordID.

    If well positions are given, multiple replicates assigned to one well is invalid.
    */
    PlateUtilManager pum;

    /**
     * Adds to the parent's check that the aliquot type is "Plate", ignoring case.
     */
    @Override
    protected boolean shouldRun() throws Exception {
        if (super.shouldRun()) {
            return "Plate".equalsIgnoreCase(aliquotType);
        } else {
            return false;
        }
    }

    @Override
    protected List<DataRecord> createAliquots() throws Exception {
        // The default size is 8 rows by 12 columns, and the 384-well tag switches it to 16 by 24.
        // A plate-size tag value overrides both only when both regexes match and both numbers
        // parse; a parse failure warns and keeps the earlier size.
        pum = (PlateUtilManager) getManager(PlateUtilManager.class);
        //look for plate size nuggets
        String plateSizeTagValue = getPlateSizeTagValueToUse();
        Integer numPlateCols = 12;
        Integer numPlateRows = 8;
        if (is384Well()) {
            numPlateCols = 24;
            numPlateRows = 16;
        }
        if (!StringUtils.isBlank(plateSizeTagValue)) {
            Matcher numColsMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(plateSizeTagValue);
            Matcher numRowsMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(plateSizeTagValue);
            if (numColsMatcher.find() && numRowsMatcher.find()) {
                String numColsString = numColsMatcher.group(1);
                String numRowsString = numRowsMatcher.group(1);
                try {
                    int numPlateColsRaw = Integer.parseInt(numColsString);
                    int numPlateRowsRaw = Integer.parseInt(numRowsString);
                    numPlateCols = numPlateColsRaw;
                    numPlateRows = numPlateRowsRaw;
                } catch (Throwable t) {
                    displayWarning("Failed to parse number of rows & cols to determine size for plate");
                    logError("Failed to parse number of rows & cols to determine size for plate", t);
                }

            }
        }
        // For example, 8 rows by 12 columns gives 96.
        plateSize = numPlateRows * numPlateCols;

        // The Plate type's field names, checked later before writing PlateRows and PlateColumns.
        Set<String> plateFieldNames = new HashSet<>(dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Plate").getVeloxFieldDefinitionMap(user).keySet());

        // Plate ids taken from the aliquoting rows' destination field; null and empty entries are
        // then dropped.
        List<Object> plateIds = new ArrayList<>(DataRecordMapPair.getValueList(aliquotingPairs, destinationPlateIdField));

        //remove any null values
        plateIds.removeAll(Collections.singleton(null));
        // Every occurrence of null or "" is dropped, not only the first.
        plateIds.removeAll(Collections.singleton(""));
        nextWellByPlateId = new HashMap<>();

        //query existing datarecords by RecordId if plateRecordIdField != null
        List<Object> existingPlateIds = new ArrayList<>();
        plateIdToPlatePair = new HashMap<>();
        // When rows point at existing plates by RecordId, those plates are queried once per
        // distinct id and their PlateIds are merged into plateIds.
        if (plateRecordIdField != null) {
            List<Object> plateRecordIds = new ArrayList<>(new HashSet(DataRecordMapPair.getValueList(aliquotingPairs, plateRecordIdField)));
            List<DataRecord> plates = dataRecordManager.queryDataRecords("Plate", "RecordId", plateRecordIds, user);
            plateIdToPlatePair = DataRecordMapPair.toMapFieldAndPair("PlateId", plates, managerContext);
            existingPlateIds = new ArrayList<>(dataRecordManager.getValueList(plates, "PlateId", user));
            plateIds.addAll(existingPlateIds);
            recordIdtoExistingPlate = DataRecordMapPair.toMapFieldAndPair("RecordId", plates, managerContext);
        }
        //remove any duplicates
        plateIds = ListUtils.removeDuplicates(plateIds);

        // These are rebuilt on each call, so nothing carries over from an earlier run.
        wellMapsByPlateId = new HashMap<>(plateIds.size());
        occupiedPositionsPerPlate = new HashMap<>();
        wellControlIds = new ArrayList<>();
        List<DataRecord> plateList = new ArrayList<>();
        //create new plate if not existing and generate a well iterator for it
        for (Object plateId : plateIds) {
            DataRecord plate = null;
            // A known plate is reused; otherwise a new plate is created with the well-count code
            // matching the size.
            if (plateIdToPlatePair.get(plateId) != null) {
                plate = plateIdToPlatePair.get(plateId).getDataRecord();
            } else {
                Map<String, Object> plateFields = new HashMap<>(4);
                plateFields.put("PlateId", plateId);
                // For example, 12 columns by 8 rows gives code 0, while 10 by 10 falls through to
                // code 3.
                if (numPlateCols == 12 && numPlateRows == 8) {
                    plateFields.put("PlateWellCnt", PLATE_WELL_COUNT_96);
                } else if (numPlateCols == 24 && numPlateRows == 16) {
                    plateFields.put("PlateWellCnt", PLATE_WELL_COUNT_384);
                } else if (numPlateCols == 48 && numPlateRows == 32) {
                    plateFields.put("PlateWellCnt", PLATE_WELL_COUNT_1536);
                } else {
                    plateFields.put("PlateWellCnt", PLATE_WELL_COUNT_OTHER);
                }
                // Rows and columns are written only if the Plate type defines both fields.
                if (plateFieldNames.contains("PlateRows") && plateFieldNames.contains("PlateColumns")) {
                    plateFields.put("PlateRows", numPlateRows);
                    plateFields.put("PlateColumns", numPlateCols);
                }
                // Outside ELN the plate becomes a child of the experiment; in ELN it is created as
                // a standalone record.
                if (!isELN()) {
                    plate = experiment.addChild("Plate", plateFields, user);
                } else {
                    plate = dataRecordUtils.addDataRecord("Plate", plateFields);
                }
                //cache the plate pair for later
                DataRecordMapPair platePair = new DataRecordMapPair(plate, plateFields);
                // Once cached, every plate, new or existing, is found by the lookup below, so the
                // occupied-well scan runs for each plate.
                plateIdToPlatePair.put(plateId, platePair);
            }
            plateList.add(plate);
            if (!isELN()) {
                // Attaches the plate to the active task, but only outside ELN.
                activeTask.addTaskAttachment(plate.getRecordId());
            }

            //register next available plate position
            Iterator<Location> emptyWellIterator = pum.getEmptyLocationIterator(plate, Order.COLUMN);
            // Plate ids are cast to String here and later, so ids of another type fail with a
            // ClassCastException.
            nextWellByPlateId.put((String) plateId, emptyWellIterator);
            occupiedPositionsPerPlate.put((String) plateId, new HashSet<Location>());
            List<Map<String, Object>> wellMaps = new ArrayList<>();
            wellMapsByPlateId.put((String) plateId, wellMaps);
            if (plateIdToPlatePair.get(plateId) != null) {
                //collect the positions already occupied on the plate
                List<DataRecordMapPair> nonEmptyWells = pum.getNonEmptyWellPairs(plate);
                HashSet<Location> occupiedLocationsForThisPlate = new HashSet<>();
                for (DataRecordMapPair nonEmptyWell : nonEmptyWells) {
                    Location occupiedPlateWellLocation = new Location(nonEmptyWell);
                    occupiedLocationsForThisPlate.add(occupiedPlateWellLocation);
                }
                occupiedPositionsPerPlate.put((String) plateId, occupiedLocationsForThisPlate);
            }
        }
        //set up child samples
        childSampleIdLists = new ArrayList<>(sourceSamples.size());
        //clear the parent list since we will be adding the new PLATES as the parents
        sourceSamples.clear();
        // sourceSamples was just emptied; after this call it is used as the parent list for
        // childSampleIdLists, position by position.
        populateAliquotFieldMaps();

        // Built in plateIds order, like plateList, so index i pairs each plate with its well maps;
        // a plate with no assignments gets an empty list.
        List<List<Map<String, Object>>> allWellMaps = new ArrayList<>();
        for (Object plateId : plateIds) {
            allWellMaps.add(wellMapsByPlateId.get(plateId));
        }

        // Returns one list of created samples per plate, matched back to allWellMaps by the
        // running index i.
        List<List<DataRecord>> plateChildrenList = dataRecordManager.addChildren("Sample", plateList, allWellMaps, user);
        List<DataRecordMapPair> plateChildrenPairs = new ArrayList<>();
        int i = 0;
        for (List<DataRecord> plateChildren : plateChildrenList) {
            List<Map<String, Object>> fieldMaps = allWellMaps.get(i++);
            List<DataRecordMapPair> childPairs = DataRecordMapPair.toDataRecordMapPairList(plateChildren, fieldMaps);
            plateChildrenPairs.addAll(childPairs);
        }
        // SampleIds resolve the ids collected in childSampleIdLists and wellControlIds to their
        // records, so they need to be unique.
        Map<Object, DataRecordMapPair> mapSampleIdToRecord = DataRecordMapPair.toMapFieldAndPair(plateChildrenPairs, "SampleId");
        List<List<DataRecord>> sampleChildLists = new ArrayList<>();
        for (List<String> wellChildren : childSampleIdLists) {
            List<DataRecord> sampleChildren = new ArrayList<>();
            for (String wellId : wellChildren) {
                sampleChildren.add(mapSampleIdToRecord.get(wellId).getDataRecord());
            }
            sampleChildLists.add(sampleChildren);
        }
        //source samples and child lists are matched by position
        dataRecordManager.addChildren(sourceSamples, sampleChildLists, user);
        List<DataRecord> wellControls = new ArrayList<>();
        for (String controlId : wellControlIds) {
            wellControls.add(mapSampleIdToRecord.get(controlId).getDataRecord());
        }
        // Aliquots are flattened with duplicates removed, and the well controls are appended at
        // the end.
        List<DataRecord> combinedReturnList = ListUtils.flattenListRemoveDuplicates(sampleChildLists);
        combinedReturnList.addAll(wellControls);

        return combinedReturnList;
    }

    /**
     * Places one aliquoting row's replicates on its plate. The plate comes from the destination
     * field, or from the existing plate looked up by record id. With an explicit position, given
     * either as one field or as row plus column, only a single replicate is allowed and the well
     * must be free. Otherwise each replicate takes the plate's next empty well. Non-control sample
     * ids are recorded for parent linking, and control ids are recorded separately.
     */
    @Override
    protected void addReplicateMapsToList(RecMapPair aliquotingPair,
                                          List<Map<String, Object>> replicateMaps,
                                          boolean newControl)
            throws AliquotingException, ServerException {

        String plateId = (String) aliquotingPair.get(destinationPlateIdField);
        //fall back to the existing plate looked up by its record id
        if (StringUtils.isBlank(plateId) && !StringUtils.isBlank(plateRecordIdField)) {
            DataRecordMapPair plateRecordPair = recordIdtoExistingPlate.get(aliquotingPair.get(plateRecordIdField));
            plateId = (String) plateRecordPair.get("PlateId");
        }
        Location wellPosition = null;
        if (destinationWellPositionField != null) {
            wellPosition = new Location((String) aliquotingPair.get(destinationWellPositionField));
            // left becomes RowPosition and right becomes ColPosition, so both must parse from the
            // text.
            if (wellPosition.left == null || wellPosition.right == null) {
                throw new AliquotingException("Well position is not set on " + aliquotingDisplayName + " \""
                        + aliquotingPair + "\"");
            }
        } else if (destinationWellRowField != null && destinationWellColumnField != null) {
            //add well position to the replicate fields
            String row = (String) aliquotingPair.get(destinationWellRowField);
            String column = (String) aliquotingPair.get(destinationWellColumnField);
            if (row == null || column == null) {
                throw new AliquotingException("Row and column positions are not both set on " + aliquotingDisplayName
                        + " \"" + aliquotingPair + "\"");
            }
            // For example, row "B" and column "3" become the position "B3".
            wellPosition = new Location(row + column);
        }
        if (wellPosition != null) {
            // An explicit position names a single well, so two or more replicates for the row
            // cannot be placed.
            if (replicateMaps.size() > 1) {
                throw new AliquotingException("There cannot be multiple replicates assigned to one well position");
            }
            Map<String, Object> replicateMap = replicateMaps.get(0);
            replicateMap.put("RowPosition", wellPosition.left);
            replicateMap.put("ColPosition", wellPosition.right);
            replicateMap.put("ContainerType", "Plate");
            Set<Location> occupiedPositions = occupiedPositionsPerPlate.get(plateId);
            // add returns false when the well already held a sample on the plate or was claimed by
            // an earlier row.
            if (!occupiedPositions.add(wellPosition)) {
                throw new AliquotingException("Multiple samples were assigned to " +
                        "position \"" + wellPosition + "\" on plate \"" + plateId + "\"");
            }
            wellMapsByPlateId.get(plateId).add(replicateMap);
            //Add control to control list and add children to the list in childSampleIdLists.
            String sampleId = (String) replicateMap.get("SampleId");
            // Consecutive rows with the same SampleId share one child list. Rows S1, S1, S2 give
            // [[a, b], [c]], but S1, S2, S1 gives three lists.
            if (!newControl) {
                String aliquotingSampleId = (String) aliquotingPair.get("SampleId");
                if (!aliquotingSampleId.equals(lastSampleId)) {
                    lastSampleId = aliquotingSampleId;
                    childSampleIdLists.add(lastSampleIdChildList = new ArrayList<String>());
                }
                //assume that if the ids are not equal and its not a control then we must create a new list
                lastSampleIdChildList.add(sampleId);
            } else {
                wellControlIds.add(sampleId);
            }
        } else {
            // Without explicit positions, every non-control row starts its own child list, even
            // when it repeats the previous SampleId.
            List<String> plateWells = null;
            if (!newControl) {
                plateWells = new ArrayList<>(replicateMaps.size());
                childSampleIdLists.add(plateWells);
            }
            for (Map<String, Object> replicateFields : replicateMaps) {

                //Obtain the next Available location from the iterator
                Iterator<Location> nextAvailableLocationItr = nextWellByPlateId.get(plateId);
                // An exhausted iterator means the plate has no empty well left; on a 96-well plate
                // the message reads "more than 96 samples".
                if (!nextAvailableLocationItr.hasNext()) {
                    throw new AliquotingException("Plate \"" + plateId + "\" has more than " + plateSize
                            + " samples assigned to it");
                }

                Location nextAvailableLocation = nextAvailableLocationItr.next();
                replicateFields.put("RowPosition", nextAvailableLocation.getLeft());
                replicateFields.put("ColPosition", nextAvailableLocation.getRight());
                replicateFields.put("ContainerType", "Plate");

                wellMapsByPlateId.get(plateId).add(replicateFields);
                String sampleId = (String) replicateFields.get("SampleId");
                if (!newControl) {
                    plateWells.add(sampleId);
                } else {
                    wellControlIds.add(sampleId);
                }
            }
        }
    }

    /**
     * True when the 384-well task key is present in this task's options.
     */
    private boolean is384Well() throws RemoteException {
        return TagUtilities.isTaskKeyInTask(Aliquotto384PlateTag.ALIQUOTING_384_WELL, taskOptions);
    }

    /**
     * Reads the plate-size option from this task. If it is blank and the previous workflow task's
     * custom action is the aliquot maker plugin, that task's option is used instead. Otherwise the
     * blank value is returned and the default size applies.
     */
    private String getPlateSizeTagValueToUse() throws RemoteException, ServerException {
        String tagValue = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, taskOptions);
        if (StringUtils.isBlank(tagValue)) {
            ActiveTask prevTask = activeWorkflow.getPrev(activeTask);
            if (prevTask != null && "com.renlavex.gwt.client.plugins.aliquotmaker.core.AliquotMakerPlugin".equals(StringUtils.trim(prevTask.getCustomAction()))) {
                return TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE, prevTask.getTask().getTaskOptions());
            }
        }
        return tagValue;
    }
}
