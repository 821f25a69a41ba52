/*
 * Static helpers for the high-throughput pooling workflow. They fetch plate wells under plates,
 * find the pooling step among a step's dependencies, and read the target volume from the
 * normalization step's first record. buildAndNormalizePools chains these helpers: it validates the
 * volume, finds the pooling step, builds pools from it and scales each pool to the volume.
 * getPlateIdToPoolNumberMapping reads the plate-to-tube assignment from the pooling step's
 * records. Missing steps or volumes surface as HTPoolingWarningException.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.exception.HTPoolingWarningException;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.SamplePool;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.tags.aliquoting.HTPoolingTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HTPoolingUtility {

    public static Collection<DataRecord> getPlateWellsFromPlates(ExemplarContext exemplarContext,
                                                                 Collection<DataRecord> sampleOrPlateRecords)
            throws ServerException, RemoteException {

        // A null or empty input yields null rather than an empty collection, so callers must
        // handle null.
        if (ListUtil.isBlank(sampleOrPlateRecords)) {
            return null;
        }

        // Only the first record's data type is checked, case-insensitively, so the whole input is
        // treated as plates or as not plates. Sample records, for example, give null here.
        if (!"Plate".equalsIgnoreCase(sampleOrPlateRecords.iterator().next().getDataTypeName())) {
            return null;
        }

        // Children of type PlateWell are fetched for all plates in a single manager call.
        return ListUtil.concatUniqueCopy(exemplarContext.getDataRecordManager()
                .getChildrenOfType(new SortedImmutableList<>(sampleOrPlateRecords), "PlateWell",
                        exemplarContext.getUser()));
    }

    public static Step getPoolingStep(Step dependentStep) throws Exception {
        // When several dependencies carry the pooling option key, the first one in
        // getStepDependencies order is used.
        Step poolingStep = dependentStep.getStepDependencies()
                .stream()
                .filter(step -> step.hasOptionKey(HTPoolingTag.HIGH_THROUGHPUT_POOLING))
                .findFirst()
                .orElse(null);

        if (poolingStep == null) {
            throw new HTPoolingWarningException("A pooling step with tag " + HTPoolingTag.HIGH_THROUGHPUT_POOLING +
                    " cannot be found in the list of dependent entries.");
        }

        return poolingStep;
    }

    public static Double getUserSelectedTargetVolume(Step normalizationStep, ExemplarContext exemplarContext)
            throws Exception {
        VeloxFieldDefinition targetVolumeField =
                                SetUpAliquotsTag.ALIQUOT_TARGET_VOLUME.findInStep(normalizationStep, true, exemplarContext);
        // The value is read from the step's first record only, so the normalization step must hold
        // at least one record.
        Object targetVolume = ((RecordModel) normalizationStep.getRecords().iterator().next()).getField(targetVolumeField.getDataFieldName());

        // Both a missing volume and a zero or negative volume are rejected. For example, 0.0
        // raises the warning instead of normalizing pools to nothing.
        if (targetVolume == null || (double) targetVolume <= 0) {
            throw new HTPoolingWarningException("Target volume is not specified");
        }

        return (double) targetVolume;
    }

    public static Collection<SamplePool> buildAndNormalizePools(Step normalizationStep,
                                                                ExemplarContext exemplarContext) throws Exception {
        // The volume is validated before the pooling step is looked up, so a missing volume is
        // reported first and no pools are built.
        Double targetVolume = getUserSelectedTargetVolume(normalizationStep, exemplarContext);
        Step poolingStep = getPoolingStep(normalizationStep);

        Collection<SamplePool> pools = SamplePool.buildPoolsFromPoolDefinitionStep(poolingStep, exemplarContext);

        for (SamplePool pool : pools) {
            pool.normalizePoolToTargetVolume(targetVolume);
        }
        return pools;
    }

    public static Map<String, Integer> getPlateIdToPoolNumberMapping(Step poolingStep,
                                                                     ExemplarContext exemplarContext) throws Exception {
        String plateIdField =
                HTPoolingTag.HT_POOLING_PLATE_ID.findInStep(poolingStep, true, exemplarContext).getDataFieldName();
        String tubeNumberField =
                HTPoolingTag.HT_POOLING_TUBE_NUMBER.findInStep(poolingStep, true, exemplarContext).getDataFieldName();
        Collection<RecordModel> poolingDetails = poolingStep.getRecords();

        // For a duplicate plate id across records, the later record's tube number overwrites the
        // earlier one.
        Map<String, Integer> plateIdToPoolNumber = new HashMap<>(poolingDetails.size());

        for (RecordModel poolingDetail : poolingDetails) {
            String plateId = (String) poolingDetail.getField(plateIdField);
            // A blank tube number becomes 0 instead of failing.
            Integer tubeNumber = getIntFromNumber((Number) poolingDetail.getField(tubeNumberField));

            plateIdToPoolNumber.put(plateId, tubeNumber);
        }
        return plateIdToPoolNumber;
    }

    /**
     * A null becomes 0, and fractional values are truncated by intValue, so 2.7 becomes 2.
     */
    private static int getIntFromNumber(Number number) {
        return number == null ? 0 : number.intValue();
    }
}
