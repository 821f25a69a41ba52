/*
 * Creates sample aliquots without plates when the aliquot type is "Sample". addReplicateMapsToList
 * groups non-control replicate maps into one list per run of rows sharing a SampleId and collects
 * control maps apart. createAliquots then adds those lists as children of sourceSamples by
 * position and creates the controls on their own.
 */
package com.renlavex.aliquot.create;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateSamplesBase extends CreateAliquotsBase {
    private List<List<Map<String, Object>>> sampleMapLists;
    private List<Map<String, Object>> controlMaps;
    private List<Map<String, Object>> previousMapListCache;
    private String previouSampleIdCache;

    @Override
    protected boolean shouldRun() throws Exception {
        if (super.shouldRun()) {
            return "Sample".equalsIgnoreCase(aliquotType);
        } else {
            return false;
        }
    }

    @Override
    protected List<DataRecord> createAliquots() throws Exception {
        sampleMapLists = new ArrayList<>(sourceSamples.size());
        // sourceSamples is emptied before populateAliquotFieldMaps and then used as the parents
        // for sampleMapLists, so each parent must line up with one map list.
        sourceSamples.clear();
        controlMaps = new ArrayList<>();
        populateAliquotFieldMaps();
        List<DataRecord> newSamples =
                ListUtils.flattenListRemoveDuplicates(dataRecordManager.addChildren("Sample", sourceSamples, sampleMapLists, user));
        List<DataRecord> controls;
        // In ELN, controls are standalone records; elsewhere they become children of the
        // experiment.
        if (isELN()) {
            controls = dataRecordManager.addDataRecords("Sample", controlMaps, user);
        } else {
            controls = experiment.addChildren("Sample", controlMaps, user);
        }
        newSamples.addAll(controls);
        return newSamples;
    }

    @Override
    protected void addReplicateMapsToList(RecMapPair aliquotingPair, List<Map<String, Object>> replicateMaps,
                                          boolean newControl) throws ServerException {
        if (newControl) {
            controlMaps.addAll(replicateMaps);
        } else {
            // A repeated SampleId extends the previous list only when the rows are consecutive:
            // rows S1, S1, S2 give two lists, while S1, S2, S1 give three.
            if (aliquotingPair.get("SampleId").equals(previouSampleIdCache)) {
                previousMapListCache.addAll(replicateMaps);
            } else {
                sampleMapLists.add(replicateMaps);
                previousMapListCache = replicateMaps;
                previouSampleIdCache = (String) aliquotingPair.get("SampleId");
            }
        }
    }
}
