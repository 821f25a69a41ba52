/*
 * Builds numbered sample pools from plate wells and works out each pool's normalized volume, mass
 * and concentration. A step gives a plate-id-to-pool-number mapping. The PlateWell records for
 * those plates are queried and grouped into PooledPlate objects by PlateId, and the plates are
 * then grouped into pools by number. As each plate joins a pool, the pool gathers its wells' other
 * sample ids and sample types. Later, normalizePoolToTargetVolume splits a target volume evenly
 * across the wells, and getPooledSampleFields exports the results as a field map for a pooled
 * tube.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo;

import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.exception.HTPoolingWarningException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field below, and the
 * methods here read and write state through those accessors.
 */
@Data
public class SamplePool {

    private int poolNumber;

    /**
     * Being a set, repeated ids across wells collapse to one entry; getOtherSampleId joins them
     * with commas in the set's iteration order.
     */
    private Set<String> otherSampleIds;

    /**
     * Must end up with at most one entry; addSampleTypes throws as soon as a second distinct type
     * arrives.
     */
    private Set<String> sampleTypes;

    private Collection<PooledPlate> plates;

    /**
     * This and the other pool measurement fields stay null until normalizePoolToTargetVolume sets
     * them.
     */
    private Double poolVolume;

    private String volumeUnits;

    private Double poolConcentration;

    private String concentrationUnits;

    private Double poolMass;


    /**
     * Private, so pools come only from generatePoolsFromPlateToPoolNumberMappings, which starts
     * each one with empty id, type and plate collections.
     */
    private SamplePool(Integer poolNumber) {
        otherSampleIds = new HashSet<>();
        sampleTypes = new HashSet<>();
        plates = new ArrayList<>();
        setPoolNumber(poolNumber);
    }

    public static Collection<SamplePool> buildPoolsFromPoolDefinitionStep(Step step, ExemplarContext exemplarContext) throws Exception {
        Map<String, Integer> plateIdToPoolNumber = HTPoolingUtility.getPlateIdToPoolNumberMapping(step, exemplarContext);
        return generatePoolsFromPlateToPoolNumberMappings(plateIdToPoolNumber, exemplarContext);
    }

    public static Collection<PooledPlate> getAllPlatesFromPools(Collection<SamplePool> pools) {
        return pools.stream()
                .map(SamplePool::getPlates)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * A pool exists only if at least one queried well belongs to one of its plates, so a mapped
     * plate with no PlateWell records yields no plate and no pool. The result comes from a HashMap
     * and has no defined order.
     */
    private static Collection<SamplePool> generatePoolsFromPlateToPoolNumberMappings(Map<String, Integer> plateIdToPoolNumber, ExemplarContext exemplarContext)
            throws Exception {
        Collection<Map<String, Object>> plateWellFieldMaps = findAllPlateWellsForPlateIds(plateIdToPoolNumber.keySet(), exemplarContext);
        Collection<PooledPlate> plates = buildPlatesFromPlateWellFieldMaps(plateWellFieldMaps);
        Map<Integer, SamplePool> pools = new HashMap<>();
        for (PooledPlate plate : plates) {
            // Plates come from a query on the mapping's own keys, so each plate id here has a pool
            // number.
            Integer poolNumber = plateIdToPoolNumber.get(plate.getPlateId());
            if (!pools.containsKey(poolNumber)) {
                pools.put(poolNumber, new SamplePool(poolNumber));
            }
            SamplePool pool = pools.get(poolNumber);
            pool.addPlate(plate);
            // If the plate brings a second sample type, the warning exception ends the whole build
            // even though the plate was already added.
            pool.setWellIdsAndType(plate.getWells());
        }
        return pools.values();
    }

    /**
     * Groups the flat well rows by PlateId, creating each PooledPlate on first sight so that later
     * rows for the same plate add wells to it.
     */
    private static Collection<PooledPlate> buildPlatesFromPlateWellFieldMaps(Collection<Map<String, Object>> plateWellFieldMaps) {
        Map<String, PooledPlate> plateIdToPlate = new HashMap<>();
        for (Map<String, Object> plateWellFieldMap : plateWellFieldMaps) {
            String plateId = (String) plateWellFieldMap.get("PlateId");
            if (!plateIdToPlate.containsKey(plateId)) {
                plateIdToPlate.put(plateId, new PooledPlate(plateId));
            }
            plateIdToPlate.get(plateId).addWell(buildPooledWellFromFieldMap(plateWellFieldMap));
        }
        return plateIdToPlate.values();
    }

    /**
     * Copies each PlateWell field into a new well by name; a field whose value has another type
     * than the cast expects fails with ClassCastException, while missing fields become null.
     */
    @NotNull
    private static PooledWell buildPooledWellFromFieldMap(Map<String, Object> plateWellFieldMap) {
        PooledWell well = new PooledWell();
        well.setRow((String) plateWellFieldMap.get("RowPosition"));
        well.setColumn((String) plateWellFieldMap.get("ColPosition"));
        well.setSampleId((String) plateWellFieldMap.get("SampleId"));
        well.setSourceSampleRecIds((String) plateWellFieldMap.get("SourceSampleRecordId"));
        well.setOtherSampleId((String) plateWellFieldMap.get("OtherSampleId"));
        well.setSampleType((String) plateWellFieldMap.get("ExemplarSampleType"));
        well.setVolume((Double) plateWellFieldMap.get("Volume"));
        well.setVolumeUnits((String) plateWellFieldMap.get("VolumeUnits"));
        well.setConcentration((Double) plateWellFieldMap.get("Concentration"));
        well.setConcentrationUnits((String) plateWellFieldMap.get("ConcentrationUnits"));
        well.setMass((Double) plateWellFieldMap.get("TotalMass"));
        return well;
    }

    /**
     * Fetches every PlateWell record whose PlateId matches the given ids, each returned as a
     * field-name-to-value map.
     */
    private static Collection<Map<String, Object>> findAllPlateWellsForPlateIds(Collection<String> plateIds, ExemplarContext exemplarContext)
            throws Exception {
        Collection<Map<String, Object>> plateWellFieldMaps = DataRecordQuery
                .selectAll()
                .from(new String[]{"PlateWell"})
                .where("PlateId").equalsTo(plateIds)
                .run(exemplarContext);
        return plateWellFieldMaps;
    }


    private void addPlate(PooledPlate plate) {
        plates.add(plate);
    }

    /**
     * Null values are kept: a HashSet accepts null, so a well with no sample type counts as a
     * distinct type and clashes with any typed well.
     */
    private void setWellIdsAndType(Collection<PooledWell> plateWells) throws Exception {
        addOtherSampleIds(plateWells.stream()
                .map(PooledWell::getOtherSampleId)
                .collect(Collectors.toList()));

        addSampleTypes(plateWells.stream()
                .map(PooledWell::getSampleType)
                .collect(Collectors.toList()));

    }

    private void addOtherSampleIds(Collection<String> otherSampleIds) throws Exception {
        getOtherSampleIds().addAll(otherSampleIds);
    }

    private void addSampleTypes(Collection<String> sampleTypes) throws Exception {
        getSampleTypes().addAll(sampleTypes);
        // The check runs after addAll, so when it throws, the set still holds the conflicting
        // types.
        if (getSampleTypes().size() > 1) {
            throw new HTPoolingWarningException("Plate wells added to the same pool have different sample types!");
        }
    }

    public String getOtherSampleId() {
        // Returns null for an empty set instead of an empty string, so the exported field stays
        // unset.
        return getOtherSampleIds().isEmpty() ? null : StringUtils.join(getOtherSampleIds(), ",");
    }

    public String getSampleType() {
        // Safe to take the first element because addSampleTypes keeps the set to at most one type.
        return getSampleTypes().isEmpty() ? null : getSampleTypes().iterator().next();
    }

    /**
     * Splits the target evenly: with a target of 100 and four wells, each well gives 25;
     * concentrations 2, 4, 6 and 8 add masses 50, 100, 150 and 200, so the mass is 500 and the
     * concentration is 500 / 100 = 5.
     */
    public void normalizePoolToTargetVolume(double targetVolume) throws Exception {
        final Collection<PooledWell> pooledWells = getAllWellsInPool();
        final double sourceVolToUse = targetVolume / pooledWells.size();

        double finalPoolMass = 0d;
        Set<String> volumeUnits = new HashSet<>();
        Set<String> concentrationUnits = new HashSet<>();

        for (PooledWell well : pooledWells) {

            well.assignSourceVolumeToUse(sourceVolToUse);
            finalPoolMass += well.getConcentration() * sourceVolToUse;
            volumeUnits.add(well.getVolumeUnits());
            concentrationUnits.add(well.getConcentrationUnits());
        }
        // The unit checks come after the loop, so on a mismatch every well already has its source
        // volume assigned while the pool fields stay unchanged.
        if (volumeUnits.size() > 1) {
            throw new HTPoolingWarningException("Failed to calculate normalization values! Volume units are different between plate wells.");
        }
        if (concentrationUnits.size() > 1) {
            throw new HTPoolingWarningException("Failed to calculate normalization values! Concentration units are different between plate wells.");
        }

        setVolumeUnits(volumeUnits.isEmpty() ? null : volumeUnits.iterator().next());
        setConcentrationUnits(concentrationUnits.isEmpty() ? null : concentrationUnits.iterator().next());
        setPoolVolume(targetVolume);
        setPoolMass(finalPoolMass);

        // A zero mass gives a zero concentration without dividing.
        double finalConcentration = finalPoolMass == 0 ? 0 : finalPoolMass / targetVolume;
        setPoolConcentration(finalConcentration);

    }

    /**
     * Returns a new flat list of every plate's wells, in plate order and then each plate's well
     * order.
     */
    public Collection<PooledWell> getAllWellsInPool() {
        return getPlates().stream()
                .map(PooledPlate::getWells)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Returns a new list sorted by plate id with the ALPHA_INTEGER comparator; the pool's own
     * plate collection keeps its order.
     */
    public List<PooledPlate> getSortedPlates() {
        return getPlates().stream()
                .sorted((o1, o2) -> AlphaIntegerStringComparator.ALPHA_INTEGER.compare(o1.getPlateId(), o2.getPlateId()))
                .collect(Collectors.toList());
    }

    /**
     * Uses the same field names that buildPooledWellFromFieldMap reads from PlateWell records, and
     * adds a fixed Tube container type and the IsPooled flag. Values are null unless
     * normalizePoolToTargetVolume ran first.
     */
    public Map<String, Object> getPooledSampleFields() {
        Map<String, Object> fields = new HashMap<>(7);
        fields.put("Volume", getPoolVolume());
        fields.put("VolumeUnits", getVolumeUnits());
        fields.put("Concentration", getPoolConcentration());
        fields.put("ConcentrationUnits", getConcentrationUnits());
        fields.put("TotalMass", getPoolMass());
        fields.put("OtherSampleId", getOtherSampleId());
        fields.put("ExemplarSampleType", getSampleType());
        fields.put("ContainerType", "Tube");
        fields.put("IsPooled", true);
        return fields;
    }

}
