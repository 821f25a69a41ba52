/*
 * Writes a sample type string onto the samples attached to the active task, including the wells
 * under attached plates, and onto those plates. Subclasses set sampleType and sampleTypeOnly in
 * shouldRun, and run reads both. When sampleTypeOnly is true every type field is replaced;
 * otherwise sampleType is appended to each current value. Plates are written after the samples.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.FilterableList;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FailedRecMapPairFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class UpdateSampleTypeBase extends DefaultGenericPlugin
{

    /**
     * Chooses the branch in run: true overwrites the type fields, false appends to them.
     */
    protected boolean sampleTypeOnly;
    protected boolean sampleTypeAppend = false;
    protected String sampleType;

    @Deprecated
    protected static final Pattern SAMPLE_TYPE_TAG = Pattern.compile("(?s:.*<!-- SAMPLE TYPE( .+?(?= -->)) -->.*)");

    @SuppressWarnings("unchecked")
    @Override
    protected PluginResult run() throws Exception
    {
        List<DataRecord> samples = activeTask.getAttachedDataRecords("Sample",user);
        List<DataRecord> plates = activeTask.getAttachedDataRecords("Plate",user);
        // One child list per plate; each is merged into samples so wells get the same update as
        // directly attached samples.
        List<List<DataRecord>> plateWells = dataRecordManager.getChildrenOfType(plates, "Sample",user);
        for (List<DataRecord> wells : plateWells)
        {
            samples.addAll(wells);
        }

        FilterableList<DataRecordMapPair> samplePairs = new FilterableList<DataRecordMapPair>(DataRecordMapPair.toDataRecordMapPairList(samples, managerContext));
        samplePairs.filter(new FailedRecMapPairFilter());
        // samples is rebuilt from the filtered pairs, so the index-aligned value lists below match
        // this reduced list.
        samples = DataRecordMapPair.getDataRecordList(samplePairs);

        if(samples.isEmpty())
        {
            // Returning here skips the plates too, even when plates are attached.
            return new PluginResult();
        }

        if(sampleTypeOnly)
        {
            // setValuesForRecords pairs values with records by index, so one copy is added per
            // sample: 3 samples and type "Serum" give [Serum, Serum, Serum].
            List<Object> sampleTypeList = new ArrayList<Object>(samples.size());
            for(int sampleCount = 0; sampleCount < samples.size(); sampleCount++)
            {
                sampleTypeList.add(sampleType);
            }
            DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
            dataRecordUtils.setValuesForRecords(samples, "ExemplarSampleType", sampleTypeList);

            if(!plates.isEmpty())
            {
                List<Object> plateTypeList = new ArrayList<Object>(plates.size());
                for(int plateCount = 0; plateCount < plates.size(); plateCount++)
                {
                    plateTypeList.add(sampleType);
                }

                dataRecordUtils.setValuesForRecords(plates, "PlateSampleType", plateTypeList);
            }
        }
        else
        {
            // Values come back in the same order as samples, so each appended value returns to its
            // own record: "Blood" with sampleType "-QC" becomes "Blood-QC".
            List<Object> sampleTypeList = dataRecordManager.getValueList(samples, "ExemplarSampleType",user);
            for(int index = 0; index < sampleTypeList.size(); index++)
            {
                // Appends the type to the current value. A null current value is treated as empty,
                // so only the type is stored.
                sampleTypeList.set(index, (sampleTypeList.get(index) == null ? "" : sampleTypeList.get(index)) + sampleType);
            }
            DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
            dataRecordUtils.setValuesForRecords(samples, "ExemplarSampleType", sampleTypeList);

            if(!plates.isEmpty())
            {
                List<Object> plateTypeList = dataRecordManager.getValueList(plates, "PlateSampleType",user);
                for(int index = 0; index < plateTypeList.size(); index++)
                {
                    plateTypeList.set(index, (plateTypeList.get(index) == null ? "" : plateTypeList.get(index)) + sampleType);
                }

                dataRecordUtils.setValuesForRecords(plates, "PlateSampleType", plateTypeList);
            }
        }

        return new PluginResult();
    }

}
