/*
 * Creates one new Sample record for each distinct destination value in the pooling pairs, and
 * returns them keyed by that value under the single key "Tube".
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *         Creates the destination samples for sample pooling.
 */
public class CreateSamplePoolsSubmit extends CreatePoolsBase
{

    @Override
    protected Map<String, Map<Object, DataRecord>> getDestSamplesByLocation(List<DataRecordMapPair> allPoolingPairs,
            PoolingFieldNames poolingFieldNames)
			throws ServerException, RemoteException
    {
        // Locations are deduplicated before sorting, so pairs that share a destination share one
        // pooled sample; the sort fixes the order in which new records are handed out.
        List<String> destLocations =
                DataRecordMapPair.getValueList(allPoolingPairs, poolingFieldNames.destinationPoolField).stream()
                .distinct().map(thing -> (String)thing)
                .sorted(AlphaIntegerStringComparator.ALPHA_INTEGER).collect(Collectors.toList());
        List<DataRecord> destSamples = dataRecordManager.addDataRecords("Sample", destLocations.size(), user);

        Map<Object, DataRecord> destSamplesByLocation = new HashMap<>(destLocations.size());
        int poolIndex = 0;
        for (Object location : destLocations)
        {
            // The i-th sorted location receives the i-th new record, so the counts of locations
            // and records line up.
            destSamplesByLocation.put(location, destSamples.get(poolIndex++));
        }
        Map<String, Map<Object, DataRecord>> samplesByLocation = new HashMap<>();
        samplesByLocation.put("Tube", destSamplesByLocation);
        return samplesByLocation;
    }

    /**
     * Constructor method.
     */
    public CreateSamplePoolsSubmit()
    {
        // Sets poolDataType, the pool type the shared base class works with for this tube variant.
        this.poolDataType = "Sample";
    }

}
