/*
 * Notebook-entry validation plugin for steps tagged for high-throughput pooling. run first checks
 * for index barcode collisions among plates assigned to the same tube, and on any collision it
 * shows a warning popup and cancels. Otherwise, if a dependent normalization step exists, it
 * writes the step's default target volume into that step's form record. With no such step, it
 * builds pools from the active step and adds the created pooled samples to the dependent Sample
 * step. The work relies on inherited state: activeStep, exemplarContext, ancestorMan, recMan and
 * clientCallback.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryValidationPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryValidationContext;
import com.renlavex.api.util.PopupType;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.exception.HTPoolingWarningException;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.pojo.SamplePool;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.tags.aliquoting.HTPoolingTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class HTPoolingValidation
        extends ExemplarVeloxServerPlugin<NotebookExperimentEntryValidationContext>
        implements NotebookExperimentEntryValidationPlugin {

    @Override
    protected boolean shouldRun(NotebookExperimentEntryValidationContext ctx) throws Throwable {
        // The plugin is skipped entirely unless the active step carries the high-throughput
        // pooling option key.
        return activeStep.hasOptionKey(HTPoolingTag.HIGH_THROUGHPUT_POOLING);
    }

    @Override
    protected PluginResult run(NotebookExperimentEntryValidationContext ctx) throws Throwable {
        // Collisions are checked before any pooling or normalization, so a cancel leaves no pooled
        // samples or volume changes behind.
        checkIndexCollisions();

        Step normalizationStep = getNormalizationStep();

        // The two outcomes are exclusive: without a normalization step pools are created, and with
        // one only the target volume is set.
        if (normalizationStep == null) {
            return createSamplePools();
        }

        // A blank or placeholder option yields 0, and that 0 is still written to the normalization
        // step.
        double targetVolume = getDefaultTargetVolumeFromStep(normalizationStep);

        setTargetVolumeForNormalization(normalizationStep, targetVolume);

        return new PluginResult();
    }

    /************************
     * Collision Checking
     ************************/

    private void checkIndexCollisions() throws Exception {
        // The duplicate-index check can be switched off per step through this option key.
        if (activeStep.hasOptionKey(PoolMakerTag.DISABLE_DUPLICATE_INDEX_CHECK.toStepKey())) {
            return;
        }

        // get plate names and pool numbers from activeStep
        Map<String, Integer> plateIdToPoolNumberMapping = HTPoolingUtility.getPlateIdToPoolNumberMapping(activeStep, exemplarContext);
        // get platemodels matching those plate name/barcodes
        Collection<PlateModel> pooledPlates = getPlatesForPlateIds(plateIdToPoolNumberMapping.keySet());
        // load ancestor plates and sample's index barcodes to find dups
        Map<String, Collection<String>> indexBarcodesByPooledPlateId = findIndexBarcodesForPlates(pooledPlates);
        // map plate ids/barcodes to pools
        Collection<IndexedTube> indexedTubes = buildIndexedTubes(plateIdToPoolNumberMapping, indexBarcodesByPooledPlateId);
        // find tubes that have any collisions
        List<IndexedTube> indexedTubesWithCollisions =
                indexedTubes.stream().filter(indexedTube -> !indexedTube.getCollisions().isEmpty()).collect(Collectors.toList());

        // With no collisions the method returns quietly and validation continues.
        if (indexedTubesWithCollisions.isEmpty()) {
            return;
        }

        String msgHeader;
        String message;
        // One affected tube gives a message with its collision count, such as "Detected 2 index
        // barcode collisions in tube 3". Several tubes give a list of tube numbers, such as "1,
        // 4", in the order the map yields them.
        if (indexedTubesWithCollisions.size() == 1) {
            // if only one, then warn which tube it is
            IndexedTube tubeWithCollisions = indexedTubesWithCollisions.iterator().next();
            msgHeader = "Index collisions in tube " + tubeWithCollisions.getTubeNumber();
            message = "Detected " + tubeWithCollisions.getCollisions().size() + " index barcode collisions in tube "
                    + tubeWithCollisions.getTubeNumber();
        } else {
            // show tubes that have collisions
            msgHeader = "Index collisions in " + indexedTubesWithCollisions.size() + " tubes";
            message = "Detected collisions in tubes: " + indexedTubesWithCollisions.stream().
                                                map(tube -> Integer.toString(tube.getTubeNumber())).
                                                collect(Collectors.joining(", "));
        }

        clientCallback.displayPopup(msgHeader, message, PopupType.Warning);
        // Throwing after the popup aborts validation, so the user must resolve the collisions or
        // disable the check.
        throw new UserRequestedCancelServerException();
    }

    private Collection<PlateModel> getPlatesForPlateIds(Set<String> plateIds)
            throws Exception {
        // A single query loads every plate whose PlateId is among the pooled ids. Ids with no
        // matching plate simply contribute nothing.
        return DataRecordQuery
                    .selectAll()
                    .from("Plate")
                    .where("PlateId")
                    .equalsTo(plateIds)
                .runForRecords(PlateModel.class, exemplarContext);
    }

    private Map<String, Collection<String>> findIndexBarcodesForPlates(Collection<PlateModel> pooledPlates)
            throws Exception {
        // Ancestors are loaded for all pooled plates in one call, before the loop asks each plate
        // for its known Plate ancestors.
        ancestorMan.loadAncestors(pooledPlates, PlateModel.class);
        List<String> pooledPlateIds = pooledPlates.stream()
                                        .map(plate -> plate.getPlateId())
                                        .collect(Collectors.toList());

        Set<String> allPlateIds = new HashSet<>(pooledPlateIds);

        // don't assume user names plate ids same as plate barcodes
        Map<String, String> ancestorPlateIdToPooledPlateId = new HashMap<>();
        // Each pooled plate maps to itself, so indexes found directly on a pooled plate are filed
        // under its own id.
        ancestorPlateIdToPooledPlateId.putAll(pooledPlateIds.stream().collect(Collectors.toMap(id -> id, id -> id)));

        for (PlateModel pooledPlate : pooledPlates) {
            Collection<RecordModel> ancestorPlates = ancestorMan.getKnownAncestors(pooledPlate, "Plate");
            List<String> ancestorPlateIds = ancestorPlates.stream()
                    .map(plate -> (String) plate.getField("PlateId")).collect(Collectors.toList());
            allPlateIds.addAll(ancestorPlateIds);
            // An ancestor shared by two pooled plates keeps only the last mapping written. For
            // example, if plates P1 and P2 both descend from A, A's indexes count only toward
            // whichever of P1 or P2 the loop handled last.
            ancestorPlateIds.forEach(id -> ancestorPlateIdToPooledPlateId.put(id, pooledPlate.getPlateId()));
        }

        List<IndexBarcodeAndPlate> plateIdsWithIndexes = queryForIndexBarcodesMatchingPlateIds(allPlateIds);

        Map<String, Collection<String>> indexesByPooledPlateIds = new HashMap<>(pooledPlates.size());
        for (IndexBarcodeAndPlate plateIdsWithIndex : plateIdsWithIndexes) {
            String pooledPlateId = ancestorPlateIdToPooledPlateId.get(plateIdsWithIndex.getPlateId());

            // Barcodes are grouped under the pooled plate, not the ancestor that carries them. The
            // list keeps repeats, so a barcode repeated within one plate also counts as a
            // collision later.
            if (!indexesByPooledPlateIds.containsKey(pooledPlateId)) {
                indexesByPooledPlateIds.put(pooledPlateId, new ArrayList<>());
            }

            indexesByPooledPlateIds.get(pooledPlateId).add(plateIdsWithIndex.getIndexBarcode());
        }
        return indexesByPooledPlateIds;
    }

    /**
     * Pairs one query row's index tag with the plate id it was found on.
     */
    private class IndexBarcodeAndPlate {
        private String indexBarcode;
        private String plateId;

        public String getIndexBarcode() {
            return indexBarcode;
        }

        public String getPlateId() {
            return plateId;
        }

        public IndexBarcodeAndPlate(String indexBarcode, String plateId) {
            this.indexBarcode = indexBarcode;
            this.plateId = plateId;
        }
    }

    @NotNull
    private List<IndexBarcodeAndPlate> queryForIndexBarcodesMatchingPlateIds(Set<String> allPlateIds)
            throws Exception {
        // PlateWellIndex rows are joined with Plate and restricted to the pooled plates and their
        // ancestors. Each row comes back as a map keyed by field name.
        Collection<Map<String, Object>> queryResults = DataRecordQuery
                .select("IndexTag", "SampleId", "PlateId")
                .from("PlateWellIndex", "Plate")
                .where("PlateId").equalsTo(allPlateIds)
                .run(exemplarContext);

        Set<String> addedSampleIds = new HashSet<>(queryResults.size());
        List<IndexBarcodeAndPlate> indexAndPlates = new ArrayList<>(queryResults.size());
        for (Map<String, Object> row : queryResults) {
            String sampleId = (String) row.get("SampleId");
            String indexTag = (String) row.get("IndexTag");
            String plateId = (String) row.get("PlateId");

            // dedupe sample records
            if (!addedSampleIds.add(sampleId)) {
                continue;
            }

            indexAndPlates.add(
                    new IndexBarcodeAndPlate(indexTag, plateId)
            );
        }
        return indexAndPlates;
    }

    private Collection<IndexedTube> buildIndexedTubes(Map<String, Integer> plateIdToPoolNumberMapping,
                                                      Map<String, Collection<String>> indexBarcodesByPooledPlateId) {
        // Tubes are keyed by number because several plates can be pooled into the same tube.
        Map<Integer, IndexedTube> indexedTubesByTubeNumber = new HashMap<>();

        for (Map.Entry<String, Integer> plateIdAndTubeNumber : plateIdToPoolNumberMapping.entrySet()) {
            String plateId = plateIdAndTubeNumber.getKey();
            Integer tubeNumber = plateIdAndTubeNumber.getValue();

            if (!indexedTubesByTubeNumber.containsKey(tubeNumber)) {
                indexedTubesByTubeNumber.put(tubeNumber, new IndexedTube(tubeNumber));
            }

            indexedTubesByTubeNumber.get(tubeNumber).addPlateId(plateId);
        }

        // This second pass pours each pooled plate's barcodes into its tube, so barcodes from
        // different plates in one tube meet in a single set.
        for (Map.Entry<String, Collection<String>> plateIdAndIndexBarcodes : indexBarcodesByPooledPlateId.entrySet()) {
            String plateId = plateIdAndIndexBarcodes.getKey();
            Integer tubeNumber = plateIdToPoolNumberMapping.get(plateId);
            IndexedTube indexedTube = indexedTubesByTubeNumber.get(tubeNumber);
            indexedTube.addIndexBarcodes(plateIdAndIndexBarcodes.getValue());
        }

        return indexedTubesByTubeNumber.values();
    }

    /**
     * Accumulates the index barcodes pooled into one tube and records any barcode seen more than
     * once. For example, adding [A, B] and then [B, C] leaves indexBarcodes {A, B, C} and
     * collisions {B}.
     */
    private class IndexedTube {
        private int tubeNumber;
        private Collection<String> plateIds = new ArrayList<>();
        private Set<String> indexBarcodes = new HashSet<>();
        private Set<String> collisions = new HashSet<>();

        IndexedTube(int tubeNumber) {
            this.tubeNumber = tubeNumber;
        }

        void addPlateId(String plateId) {
            this.plateIds.add(plateId);
        }

        void addIndexBarcodes(Collection<String> indexesToAdd) {
            for (String index : indexesToAdd) {
                // A barcode already present is recorded as a collision. Because collisions is a
                // set, a barcode seen three times still counts once.
                if (indexBarcodes.contains(index)) {
                    collisions.add(index);
                } else {
                    indexBarcodes.add(index);
                }
            }
        }

        public int getTubeNumber() {
            return tubeNumber;
        }

        public Collection<String> getPlateIds() {
            return plateIds;
        }

        public Set<String> getIndexBarcodes() {
            return indexBarcodes;
        }

        public Set<String> getCollisions() {
            return collisions;
        }
    }

    /**********************
     * Sample Pool Creation
     **********************/

    private PluginResult createSamplePools() throws Exception {
        // Pools are built from the active step itself here, whereas the normalization path looks
        // them up through HTPoolingUtility.
        Collection<SamplePool> pools = SamplePool.buildPoolsFromPoolDefinitionStep(activeStep, exemplarContext);

        Collection<SampleModel> pooledSamples =
                new HTPoolCreationHelper(exemplarContext).createPooledSamples(pools);

        Step stepForPooledSamples = getStepForPooledSamples();

        // The raw Iterable cast lets the SampleModel collection be passed to addRecords.
        stepForPooledSamples.addRecords((Iterable) pooledSamples);
        return new PluginResult();
    }

    private Step getStepForPooledSamples() throws Exception {
        Collection<Step> dependentSteps = activeStep.getDependentSteps();

        // The first dependent step holding the Sample data type receives the pooled samples.
        Step resultingPoolStep = dependentSteps.stream()
                .filter(step -> step.hasDataType("Sample"))
                .findFirst()
                .orElse(null);

        if (resultingPoolStep == null) {
            throw new HTPoolingWarningException("Missing a workflow entry for the pooled sample records!");
        }

        return resultingPoolStep;
    }

    /*******************
     * Normalization
     *******************/

    private Step getNormalizationStep() throws Exception {
        // Returns null when no dependent step is tagged for normalization, which sends run down
        // the pool-creation path.
        return activeStep.getDependentSteps().stream()
                .filter(step -> step.hasOptionKey(HTPoolingTag.HIGH_THROUGHPUT_NORMALIZATION))
                .findFirst()
                .orElse(null);
    }

    private void setTargetVolumeForNormalization(Step normalizationStep, double targetVolume) throws Exception {
        VeloxFieldDefinition targetVolumeField =
                PoolMakerTag.ALIQUOT_TARGET_VOLUME.findInStep(normalizationStep, true, exemplarContext);
        // The first record is treated as the form that holds the target volume.
        RecordModel normalizationFormViewRecord = (RecordModel) normalizationStep.getRecords().iterator().next();
        normalizationFormViewRecord.setField(targetVolumeField.getDataFieldName(), targetVolume);

        // Changes are stored immediately so the volume set on the form record is saved.
        recMan.storeChanges();
    }

    private double getDefaultTargetVolumeFromStep(Step step) throws Exception {
        String targetVolumeText =
                step.getOptionValue(HTPoolingTag.DEFAULT_TARGET_VOLUME);

        // A blank value or one starting with "<", such as "<volume>", is treated as unset and
        // gives 0.
        if (StringUtils.isBlank(targetVolumeText) || targetVolumeText.startsWith("<")) {
            return 0;
        }

        // For example, "25.5" parses to 25.5. Text such as "abc" is replaced by an exception
        // carrying a descriptive message.
        try {
            return Double.parseDouble(targetVolumeText);
        } catch (Exception err) {
            throw new Exception("Default target volume for the high throughput pooling normalization is not numeric!");
        }

    }
}
