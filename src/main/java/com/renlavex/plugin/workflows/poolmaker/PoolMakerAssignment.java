/*
 * Holds one pooling assignment: a sample record id, its destination location and plate, the
 * matching output record id, and the index id and tag. It converts to and from a map keyed by
 * fixed field names. Both constructors start with the match flag false. The positional constructor
 * leaves the destination plate id null, and only the match flag and plate id have public setters.
 */
package com.renlavex.plugin.workflows.poolmaker;

import java.util.HashMap;
import java.util.Map;

public class PoolMakerAssignment
{
    /**
     * These keys are shared by the map constructor and toMap, so changing one changes the map
     * format in both directions.
     */
    private static final String SAMPLE_RECORD_ID_FIELD_NAME = "SampleRecordId";
    private static final String DESTINATION_LOCATION_FIELD_NAME = "DestinationLocation";
    private static final String DESTINATION_PLATE_FIELD_NAME = "DestinationPlateId";
    private static final String CORRESPONDING_OUTPUT_DATA_TYPE_RECORD_ID_FIELD_NAME =
            "CorrespondingOutputDataTypeRecordId";
    private Long sampleRecord;
    private String destinationLocation;
    private String destinationPlateId;
    private Long correspondingOutputDataTypeRecordId;
    private static final String SAMPLE_INDEX_ID_FIELD_NAME = "SampleIndexId";
    private static final String SAMPLE_INDEX_TAG_FIELD_NAME = "SampleIndexTag";
    private String indexId;
    private String indexTag;
    
    /**
     * This is a boxed Boolean; both constructors set it to false, so hasMatch returns a value
     * unless setHasMatch is called with null.
     */
    private Boolean hasMatch;
    
    /**
     * The destination plate id is not a parameter here and stays null until setDestinationPlateId
     * is called.
     */
    public PoolMakerAssignment(Long sampleRecordId, String destinationLocation,
            Long correspondingOutputDataTypeRecordId, String indexId, String indexTag)
    {
        setSampleRecordId(sampleRecordId);
        setDestinationLocation(destinationLocation);
        setCorrespondingOutputDataTypeRecordId(correspondingOutputDataTypeRecordId);
        setIndexId(indexId);
        setIndexTag(indexTag);
        setHasMatch(false);
    }
    
    public PoolMakerAssignment(Map<String, Object> assignmentMap)
    {
        // The casts require Long values for the record-id keys and String values for the others,
        // or a ClassCastException is thrown. A missing key leaves that field null.
        setSampleRecordId((Long) assignmentMap.get(SAMPLE_RECORD_ID_FIELD_NAME));
        setDestinationLocation((String) assignmentMap.get(DESTINATION_LOCATION_FIELD_NAME));
        setDestinationPlateId((String) assignmentMap.get(DESTINATION_PLATE_FIELD_NAME));
        setCorrespondingOutputDataTypeRecordId(
                (Long) assignmentMap.get(CORRESPONDING_OUTPUT_DATA_TYPE_RECORD_ID_FIELD_NAME));
        setIndexId((String) assignmentMap.get(SAMPLE_INDEX_ID_FIELD_NAME));
        setIndexTag((String) assignmentMap.get(SAMPLE_INDEX_TAG_FIELD_NAME));
        setHasMatch(false);
    }
    
    public Long getSampleRecordId()
    {
        return sampleRecord;
    }
    
    public String getDestinationLocation()
    {
        return destinationLocation;
    }
    
    public Long getCorrespondingOutputDataTypeRecordId()
    {
        return correspondingOutputDataTypeRecordId;
    }
    
    public Boolean hasMatch()
    {
        return hasMatch;
    }
    
    private void setSampleRecordId(Long newVal)
    {
        sampleRecord = newVal;
    }
    
    private void setDestinationLocation(String newVal)
    {
        destinationLocation = newVal;
    }
    
    private void setCorrespondingOutputDataTypeRecordId(Long newVal)
    {
        correspondingOutputDataTypeRecordId = newVal;
    }

    public void setDestinationPlateId(String destinationPlateId)
    {
        this.destinationPlateId = destinationPlateId;
    }

    public String getDestinationPlateId()
    {
        return destinationPlateId;
    }

    public String getIndexId()
    {
        return indexId;
    }

    private void setIndexId(String indexId)
    {
        this.indexId = indexId;
    }

    public String getIndexTag()
    {
        return indexTag;
    }

    private void setIndexTag(String indexTag)
    {
        this.indexTag = indexTag;
    }

    public void setHasMatch(Boolean hasMatch)
    {
        this.hasMatch = hasMatch;
    }

    /**
     * The match flag is left out, so a map made here and read back by the map constructor resets
     * it.
     */
    public Map<String, Object> toMap()
    {
        // The keys match the map constructor's, so toMap and that constructor round-trip every
        // field except the match flag.
        Map<String, Object> assignmentMap = new HashMap<>();
        assignmentMap.put(SAMPLE_RECORD_ID_FIELD_NAME, sampleRecord);
        assignmentMap.put(DESTINATION_LOCATION_FIELD_NAME, destinationLocation);
        assignmentMap.put(CORRESPONDING_OUTPUT_DATA_TYPE_RECORD_ID_FIELD_NAME, correspondingOutputDataTypeRecordId);
        assignmentMap.put(DESTINATION_PLATE_FIELD_NAME, destinationPlateId);
        assignmentMap.put(SAMPLE_INDEX_ID_FIELD_NAME, indexId);
        assignmentMap.put(SAMPLE_INDEX_TAG_FIELD_NAME, indexTag);
        return assignmentMap;
    }
}
