/*
 * Turns sample pools into new pooled Sample records. createPooledSamples first requests one
 * accessioned ID per pool in a single batch. It then loads, once, the Plate records, source
 * Samples and PlateWell records for every plate any pool touches, each keyed by plate ID. For each
 * pool it creates a sample, links it as a child of its plates and their source samples, and writes
 * final volumes and masses onto the matching wells. All of these changes are persisted by one
 * storeChanges call at the end. A missing plate, well or source sample raises
 * HTPoolingWarningException before that call is reached.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.exception.HTPoolingWarningException;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.PooledPlate;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.PooledWell;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.SamplePool;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;
import com.renlavex.generic.recordmodels.SampleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** Helper class that contains methods for creating the pooled sample records correctly. */
public class HTPoolCreationHelper extends ManagerBase {

  /**
   * Record-model managers resolved once in the constructor: instMan creates the pooled samples and
   * transMan persists everything in createPooledSamples.
   */
  private RecordModelManager recMan;
  private RecordModelInstanceManager instMan;
  private RecordModelTransactionManager transMan;

  protected HTPoolCreationHelper(ExemplarContext exemplarContext) {
    setExemplarContext(exemplarContext);
    recMan =
        (RecordModelManager)
            exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
    instMan = recMan.getInstanceManager();
    transMan = recMan.getTransactionManager();
  }

  /**
   * Create new Sample records for the given pools. Add the newly created pooled samples as child
   * records to the source samples and plates. Update the final plate well volumes and masses for
   * plate wells.
   */
  protected Collection<SampleModel> createPooledSamples(Collection<SamplePool> pools)
      throws Exception {

    List<SampleModel> pooledSamples = new ArrayList<>(pools.size());
    // Exactly pools.size() IDs are requested, matching the one next() call per pool in the loop
    // below.
    Iterator<String> poolIdIterator = getPoolSampleIdIterator(pools.size());
    // Plates from all pools are gathered up front so each of the three lookups below runs one
    // query instead of one per pool.
    Collection<PooledPlate> allPlates = SamplePool.getAllPlatesFromPools(pools);
    Map<String, PlateModel> platesRecordsByPlateId = getPlateRecordsFromPooledPlates(allPlates);
    Map<String, Collection<SampleModel>> sourceSamplesByPlateId =
        getSourceSamplesFromPlates(allPlates);
    Map<String, Collection<PlateWellModel>> plateWellsByPlateId =
        getPlateWellsForPlates(allPlates);

    for (SamplePool pool : pools) {
      // Create pool sample record
      SampleModel pooledSample = instMan.addNewRecord(SampleModel.class, pool.getPooledSampleFields());
      // The accessioned ID is set after the record is created from the pool's field map, so it
      // replaces any SampleId that map carried.
      pooledSample.setSampleId(poolIdIterator.next());
      pooledSamples.add(pooledSample);

      // Add as child to plate and source sample records
      addPoolRecordAsChildToParentPlatesAndSourceSamples(
          platesRecordsByPlateId, sourceSamplesByPlateId, pool, pooledSample);

      // Update associated plate well records
      updatePlateWellVolumes(plateWellsByPlateId, pool);
    }

    // Commits the new samples, child links and well updates together; an exception thrown inside
    // the loop skips this call.
    transMan.storeChanges();
    return pooledSamples;
  }

  /**
   * Requests idCount new SampleId values for the Sample type from the accession service, affixed
   * with "Pool-".
   */
  private Iterator<String> getPoolSampleIdIterator(int idCount) throws Exception {
    return ((AccessionServiceBasicManager)
            getInstance(AccessionServiceBasicManager.class))
        .getAffixedIDsInBatch("Sample", "SampleId", idCount, "Pool-", "", null, 1000)
        .iterator();
  }

  private void updatePlateWellVolumes(
      Map<String, Collection<PlateWellModel>> plateWellsByPlateId, SamplePool pool)
      throws Exception {
    // A pool can span several plates, and each plate's wells come from the prefetched map by plate
    // ID.
    for (PooledPlate plate : pool.getPlates()) {
      Collection<PlateWellModel> plateWells = plateWellsByPlateId.get(plate.getPlateId());
      // A plate with no wells has no map entry at all, because getPlateWellsForPlates only creates
      // entries for plates that returned wells.
      if (plateWells == null || plateWells.isEmpty()) {
        // Should not ever reach here but maybe plate wells fetch will fail.
        throw new HTPoolingWarningException(
            "Plate " + plate.getPlateId() + " does not have any plate wells!");
      }

      // toMap throws IllegalStateException if two wells on the same plate share a sample ID.
      Map<String, PlateWellModel> plateWellsBySampleId =
          plateWells.stream()
              .collect(Collectors.toMap(PlateWellModel::getSampleId, Function.identity()));
      // Every pooled well must have a matching PlateWell record: for sample S-1 on plate P1, the
      // P1 map must contain key S-1, or the warning is thrown.
      for (PooledWell well : plate.getWells()) {
        PlateWellModel plateWellRecord = plateWellsBySampleId.get(well.getSampleId());
        if (plateWellRecord == null) {
          throw new HTPoolingWarningException(
              "Missing a plate well for sample ID " + well.getSampleId() + "!");
        }
        // Final volume and mass overwrite the well's stored values, reflecting what remains after
        // pooling.
        plateWellRecord.setVolume(well.getFinalVolume());
        plateWellRecord.setTotalMass(well.getFinalMass());
      }
    }
  }

  private Map<String, Collection<PlateWellModel>> getPlateWellsForPlates(
      Collection<PooledPlate> allPlates) throws Exception {

    Map<String, Collection<PlateWellModel>> plateWellsByPlateId = new HashMap<>(allPlates.size());
    List<String> plateIds =
        allPlates.stream().map(PooledPlate::getPlateId).collect(Collectors.toList());
    Collection<PlateWellModel> plateWells =
        DataRecordQuery.selectAll()
            .from("PlateWell")
            .where("PlateId")
            .equalsTo(plateIds)
            .runForRecords(PlateWellModel.class, exemplarContext);

    // plateSize is the average well count per plate, used only as the initial list capacity: for
    // example, 192 wells over 2 plates gives 96. An empty result skips the division.
    int plateSize = plateWells.isEmpty() ? 0 : (plateWells.size() / allPlates.size());
    for (PlateWellModel plateWell : plateWells) {
      String plateId = plateWell.getPlateId();
      // Lists are created only on a plate's first well, so plates the query returned nothing for
      // are left out of the map.
      if (!plateWellsByPlateId.containsKey(plateId)) {
        plateWellsByPlateId.put(plateId, new ArrayList<>(plateSize));
      }
      plateWellsByPlateId.get(plateId).add(plateWell);
    }
    return plateWellsByPlateId;
  }

  private Map<String, PlateModel> getPlateRecordsFromPooledPlates(Collection<PooledPlate> plates)
      throws Exception {
    List<String> plateIds =
        plates.stream().map(PooledPlate::getPlateId).collect(Collectors.toList());
    Collection<PlateModel> plateRecords =
        DataRecordQuery.selectAll()
            .from("Plate")
            .where("PlateId")
            .equalsTo(plateIds)
            .runForRecords(PlateModel.class, exemplarContext);
    // toMap throws IllegalStateException if two Plate records share a PlateId; plates the query
    // did not find are absent and are reported later when linking.
    return plateRecords.stream()
        .collect(
            Collectors.toMap(
                PlateModel::getPlateId,
                Function.identity()));
  }

  /**
   * Works in two steps: record IDs are read from the pooled wells, then all matching Sample
   * records are fetched in one query and regrouped by plate.
   */
  private Map<String, Collection<SampleModel>> getSourceSamplesFromPlates(
      Collection<PooledPlate> plates) throws Exception {

    Map<String, Collection<SampleModel>> sourceSamplesByPlateId = new HashMap<>(plates.size());
    Map<String, Collection<String>> sourceSampleRecIdsByPlateId =
        getSourceSampleRecIdsFromPlates(plates);

    // The IDs are merged into one set, so a sample referenced from several plates is queried only
    // once.
    Set<String> allSourceSampleRecIds =
        sourceSampleRecIdsByPlateId.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    // Keys are the record ID as text, so they must exactly equal the strings split out of the
    // wells' source-sample field.
    Map<String, SampleModel> sourceSamplesByRecId =
        DataRecordQuery.selectAll()
            .from("Sample")
            .where("RecordId")
            .equalsTo(allSourceSampleRecIds)
            .runForRecords(SampleModel.class, exemplarContext).stream()
            .collect(Collectors.toMap(sample -> sample.getRecordId().toString(), Function.identity()));

    // Every plate passed in gets an entry, empty if its wells named no source samples.
    for (Map.Entry<String, Collection<String>> sampleRecIdsWithPlateId :
        sourceSampleRecIdsByPlateId.entrySet()) {
      String plateId = sampleRecIdsWithPlateId.getKey();
      ArrayList<SampleModel> sourceSamplesForPlate = new ArrayList<>();
      sourceSamplesByPlateId.put(plateId, sourceSamplesForPlate);
      for (String sampleRecId : sampleRecIdsWithPlateId.getValue()) {
        SampleModel sourceSample = sourceSamplesByRecId.get(sampleRecId);
        // A listed record ID with no matching Sample aborts the whole pooling run.
        if (sourceSample == null) {
          throw new HTPoolingWarningException(
              "Missing a source sample for record ID " + sampleRecId + "!");
        }
        sourceSamplesForPlate.add(sourceSample);
      }
    }
    return sourceSamplesByPlateId;
  }

  /** Collect the source sample record ids noted on the plate wells, grouped by plate ID. */
  private Map<String, Collection<String>> getSourceSampleRecIdsFromPlates(
      Collection<PooledPlate> plates) {

    // A Set per plate drops duplicate record IDs when several wells share a source sample.
    Map<String, Collection<String>> sourceSampleRecIdsByPlateId = new HashMap<>(plates.size());
    for (PooledPlate plate : plates) {
      Set<String> sampleRecIds = new HashSet<>(96);
      sourceSampleRecIdsByPlateId.put(plate.getPlateId(), sampleRecIds);
      for (PooledWell well : plate.getWells()) {
        String sourceSampleRecIdsForWell = well.getSourceSampleRecIds();
        // Blank values are skipped; "101,102" becomes "101" and "102", split on commas without
        // trimming.
        if (StringUtils.isNotBlank(sourceSampleRecIdsForWell)) {
          sampleRecIds.addAll(Arrays.asList(sourceSampleRecIdsForWell.split(",")));
        }
      }
    }
    return sourceSampleRecIdsByPlateId;
  }

  /**
   * Links one pooled sample to each of its plates and to every source sample gathered under those
   * plate IDs.
   */
  private void addPoolRecordAsChildToParentPlatesAndSourceSamples(
      Map<String, PlateModel> platesRecordsByPlateId,
      Map<String, Collection<SampleModel>> sourceSamplesByPlateId,
      SamplePool pool,
      SampleModel pooledSample)
      throws HTPoolingWarningException {

    for (PooledPlate plate : pool.getPlates()) {
      PlateModel plateRecord = platesRecordsByPlateId.get(plate.getPlateId());
      if (plateRecord == null) {
        throw new HTPoolingWarningException(
            "Missing plate record for plate ID " + plate.getPlateId());
      }
      // Child.ref adds the pooled sample as a child of the plate record; it is persisted by
      // storeChanges in createPooledSamples.
      plateRecord.add(Child.ref(pooledSample));

      // All source samples collected for this plate ID become parents of the pooled sample.
      for (SampleModel sourceSample : sourceSamplesByPlateId.get(plate.getPlateId())) {
        sourceSample.add(Child.ref(pooledSample));
      }
    }
  }
}
