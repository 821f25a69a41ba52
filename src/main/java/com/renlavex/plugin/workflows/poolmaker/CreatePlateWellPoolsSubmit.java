/*
 * Builds the destination plates and well samples for pooling into plate wells, and returns the new
 * sample records keyed first by plate id and then by well, such as "A1". It loads any plates whose
 * record ids a dependent step lists in its use-existing-plate option. It then creates a plate for
 * each destination plate id not yet present, sized from a dependent step's plate-size option. Each
 * distinct well in the pooling pairs becomes one child sample of its plate. After the changes are
 * stored, the plate record ids are written back into the option of each dependent pool-maker step.
 * Outside ELN, the plates are also attached to the active task.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.regex.RegularExpressions;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CreatePlateWellPoolsSubmit extends CreatePoolsBase
{
    
    public CreatePlateWellPoolsSubmit()
    {
        this.poolDataType = "PlateWell";
    }
    
    @Override
    protected Map<String, Map<Object, DataRecord>> getDestSamplesByLocation(List<DataRecordMapPair> allPoolingPairs,
            PoolingFieldNames poolingFieldNames) throws Exception
    {
        
        // Stays null when there is no protocol or step context, or when no dependent step carries
        // a parsable list of plate record ids; in those cases no existing plate is loaded.
        List<Object> existingPlateRecId = null;
        try
        {
            existingPlateRecId = getExistingPlateRecId();
        }
        catch (Exception e)
        {
            // Names the option by its first permutation so the message matches the option text
            // that users set on the step.
            throw new IllegalStateException("Error retrieving tag "
                    + CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next(), e);
        }
        Map<String, PlateModel> pooledPlate = new HashMap<>();
        if (existingPlateRecId != null)
        {
            List<DataRecord> plateRecords =
                    dataRecordManager.queryDataRecords("Plate", "RecordId", existingPlateRecId, user);
            if (plateRecords.isEmpty())
            {
                // This fails only when none of the listed ids is found; the lookup below finds
                // plates by their PlateId, not by record id.
                throw new IllegalStateException(
                        "Existing plate supplied in the previous step could not be found in the system.");
            }
            // Found our plate record, let's format it.
            pooledPlate = RecordModelUtil
                    .mapRecordsByFieldValue(instMan.addExistingRecordsOfType(plateRecords, PlateModel.class), "PlateId");
        }
        
        Set<String> plateId = new HashSet<>();
        // Without a destination plate field, the set stays empty, and the branch below gives it
        // exactly one generated barcode.
        if (poolingFieldNames.destinationPlateIdField != null)
        {
            plateId = allPoolingPairs.stream()
                    .map(poolingPair -> (String) poolingPair.get(poolingFieldNames.destinationPlateIdField))
                    .collect(Collectors.toSet());
        }
        // This also covers an empty list of pooling pairs; in that case one barcode plate id is
        // used.
        if (plateId.isEmpty())
        {
            plateId.add(Long.toString(dataMgmtServer.getSystemManager(user).getNextBarcode(user)));
        }
        
        // Only the plate ids not already loaded get new plates; for example, with existing {P1}
        // and requested {P1, P2}, one plate P2 is created.
        if (!pooledPlate.keySet().containsAll(plateId))
        {
            
            Map<String, Integer> plateDimensions = getPlateDimensions();
            List<String> missingPlateIds = new ArrayList<>(plateId);
            missingPlateIds.removeAll(pooledPlate.keySet());
            // One new plate is made per missing id, and the loop pairs them by position, so the
            // i-th plate gets the i-th missing id.
            List<PlateModel> missingPlates =
                    instMan.addNewRecords(PlateModel.class, missingPlateIds.size());
            int idx = 0;
            for (PlateModel plate : missingPlates)
            {
                plate.setPlateId(missingPlateIds.get(idx));
                // This adds the PlateRows and PlateColumns values, which default to 8 and 12
                // unless a plate-size option overrides them.
                plate.getFields().putAll(plateDimensions);
                pooledPlate.put(missingPlateIds.get(idx), plate);
                idx++;
            } 
        }
        
        Map<String, Map<Object, DataRecord>> wellMapPooled = new HashMap<>();
        Multimap<String, Map<String, Object>> destinationValues = HashMultimap.create();
        Map<String, Set<String>> differentDestinations = new HashMap<>();
        // Group 1 of this pattern is read as the row and group 2 as the column; a destination that
        // does not fully match stops the submit with a WorkflowException.
        Pattern locationPattern = RegularExpressions.PLATE384_WELL_REGEX;
        for (DataRecordMapPair pool : allPoolingPairs)
        {
            // Without a plate field, every pool goes to the single generated plate id added above.
            String destPlateId = poolingFieldNames.destinationPlateIdField != null
                    ? (String) pool.get(poolingFieldNames.destinationPlateIdField) : plateId.iterator().next();
            Matcher matcher = locationPattern.matcher((String) pool.get(poolingFieldNames.destinationPoolField));
            if (!matcher.matches())
            {
                throw new WorkflowException(
                        "The location defined in the pooling spec does not match an expected plate location format!\n\nExpected format is: RowCol ie A1\nDefined location: "
                                + pool.get(poolingFieldNames.destinationPoolField));
            }
            String row = matcher.group(1);
            String col = matcher.group(2);
            // Pools that share a plate and well are skipped after the first, so each well yields
            // one sample; for example, three pairs to A1 on P1 give one sample. This also keeps
            // the toMap below from meeting duplicate keys.
            if (differentDestinations.containsKey(destPlateId)
                    && differentDestinations.get(destPlateId).contains(row + col))
            {
                continue;
            }
            if (!differentDestinations.containsKey(destPlateId))
            {
                differentDestinations.put(destPlateId, new HashSet<>());
            }
            differentDestinations.get(destPlateId).add(row + col);
            Map<String, Object> sampleMap = new HashMap<>();
            sampleMap.put("RowPosition", row);
            sampleMap.put("ColPosition", col);
            destinationValues.put(destPlateId, sampleMap);
        }
        
        Map<String, List<SampleModel>> plateSamples = new HashMap<>();
        // This runs over every plate, loaded or new; a plate with no destinations gets Guava's
        // empty collection from get, so no wells are listed for it.
        for (Map.Entry<String, PlateModel> plate : pooledPlate.entrySet())
        {
            // Each field map sets RowPosition and ColPosition on one new sample, which is made a
            // child of its plate on the next line.
            List<SampleModel> childSamples =
                    instMan.addNewRecords(SampleModel.class, destinationValues.get(plate.getKey()));
            plate.getValue().add(Children.refs(childSamples));
            plateSamples.put(plate.getKey(), childSamples);
        }
        // Changes are stored before the plate record ids are read for the step option, so the ids
        // written are those of stored records.
        transMan.storeChanges();
        for (Map.Entry<String, List<SampleModel>> childSamples : plateSamples.entrySet())
        {
            // The key is the row and column joined, for example "B" and "7" give "B7", which
            // matches how wells were deduplicated above.
            Map<Object, DataRecord> childRecsByDestination = childSamples.getValue().stream().collect(Collectors.toMap(
                    samp -> samp.getRowPosition() + samp.getColPosition(), samp -> samp.getDataRecord()));
            wellMapPooled.put(childSamples.getKey(), childRecsByDestination);
        }
        // This must run after the store so the dependent pool-maker steps receive the record ids
        // of persisted plates.
        updateExistingPlateTag(pooledPlate.values());
        if (!isELN())
        {
            activeTask.addAttachedDataRecords(RecordModelUtil.getDataRecordList(pooledPlate.values()));
        }
        
        return wellMapPooled;
    }
    
    /**
     * Returns the comma-separated record ids from the first dependent step whose
     * use-existing-plate option parses fully as longs. For example, "101,102" gives [101, 102],
     * while "101, 102" fails on the space and moves on to the next step. It returns null when
     * there is no protocol or step context, or when no step's option parses.
     */
    private List<Object> getExistingPlateRecId() throws Exception
    {
        List<Object> existingPlateRecIds = null;
        Protocol activeProtocol = exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
        Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
        if (activeProtocol != null && activeStep != null)
        {
            Collection<Step> dependentSteps = activeProtocol.getStepDependencies(activeStep);
            TaskKey useExistingPlateRecordId = CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID;
            for (Step dependentStep : dependentSteps)
            {
                boolean taskKeyInTask =
                        TagUtilities.isTaskKeyInTask(useExistingPlateRecordId, dependentStep.getOptions());
                
                if (taskKeyInTask)
                {
                    String existingPlateRecIdString =
                            TagUtilities.getOptionValueFromStep(useExistingPlateRecordId, dependentStep);
                    List<String> existingPlateRecIdList =
                            new ArrayList<>(Arrays.asList(existingPlateRecIdString.split(",")));
                    try
                    {
                        existingPlateRecIds = existingPlateRecIdList.stream()
                                .map(existingPlateRecId -> Long.valueOf(existingPlateRecId)).collect(Collectors.toList());
                    }
                    catch (NumberFormatException e)
                    {
                        logError("Couldn't read existing plate option to add pooled samples to. New plate used.");
                        // On a parse failure, the list from this step is dropped and the search
                        // goes on with the next dependent step; break is reached only after a
                        // successful parse.
                        continue;
                    }
                    break;
                }
                
            }
            return existingPlateRecIds;
        }
        return null;
    }
    
    
    /**
     * Writes the comma-joined record ids of all the given plates into the use-existing-plate
     * option of every dependent step that carries the pool-maker option. Unlike the reader above,
     * it does not stop at the first match, and nothing happens without protocol and step context.
     */
    private void updateExistingPlateTag(Collection<PlateModel> plates) throws Exception
    {
        List<Object> existingPlateRecIds = null;
        Protocol activeProtocol = exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
        Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
        if (activeProtocol != null && activeStep != null)
        {
            Collection<Step> dependentSteps = activeProtocol.getStepDependencies(activeStep);
            TaskKey useExistingPlateRecordId = PoolMakerTag.POOL_MAKER;
            for (Step dependentStep : dependentSteps)
            {
                boolean taskKeyInTask =
                        TagUtilities.isTaskKeyInTask(useExistingPlateRecordId, dependentStep.getOptions());
                
                if (taskKeyInTask)
                {
                    List<String> plateRecIdStringList = plates.stream().map(plate -> String.valueOf(plate.getRecordId()))
                            .collect(Collectors.toList());
                    dependentStep.setOption(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator()
                            .next(), String.join(",",plateRecIdStringList));
                }
                
            }
            return;
        }
    }

    /**
     * Returns PlateRows and PlateColumns, which default to 8 by 12. They are overridden by each
     * dependent step whose plate-size option fully matches both the row and the column pattern, so
     * the last such step wins. An option that matches only one of the two patterns leaves the
     * current values unchanged.
     */
    private Map<String, Integer> getPlateDimensions() throws Exception
    {
        Protocol activeProtocol = exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
        Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
        Map<String, Integer> plateDimensions = new HashMap<>();
        plateDimensions.put("PlateRows", 8);
        plateDimensions.put("PlateColumns", 12);
        if (activeProtocol != null && activeStep != null)
        {
            Collection<Step> dependentSteps = activeProtocol.getStepDependencies(activeStep);
            TaskKey plateDimensionsKey = AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE;
            for (Step dependentStep : dependentSteps)
            {
                boolean taskKeyInTask = TagUtilities.isTaskKeyInTask(plateDimensionsKey, dependentStep.getOptions());
               
                if (taskKeyInTask)
                {
                    String dimensions = TagUtilities.getOptionValueFromStep(plateDimensionsKey, dependentStep);
                    Matcher rowMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(dimensions);
                    Matcher colMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(dimensions);
                    if (rowMatcher.matches() && colMatcher.matches())
                    {
                        plateDimensions.put("PlateRows", Integer.parseInt(rowMatcher.group(1)));
                        plateDimensions.put("PlateColumns", Integer.parseInt(colMatcher.group(1)));
                    }
                }
            }
            return plateDimensions;
        }
        return plateDimensions;
    }
}
