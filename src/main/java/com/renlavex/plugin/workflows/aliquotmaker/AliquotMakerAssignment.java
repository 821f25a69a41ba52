/*
 * Holds one aliquot placement (sample record, well, plate and two related record ids), built
 * either from values or from a map keyed by the field-name constants. toMap writes those same five
 * keys, so its output can be passed back to the map constructor. Setters are private, so the
 * fields change only during construction.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import java.util.HashMap;
import java.util.Map;

public class AliquotMakerAssignment {
	/**
	 * Substituted by setPlateId when the given plate id is empty or only whitespace.
	 */
	public final String BLANK_PLATE_ID_VALUE = "New Plate 1";
	private final String SAMPLE_RECORD_ID_FIELD_NAME 						= "SampleRecordId";
	private final String WELL_LOCATION_FIELD_NAME 							= "WellLocation";
	private final String PLATE_ID_FIELD_NAME 								= "PlateId";
	private final String EXISTING_PLATE_RECORD_ID_FIELD_NAME 				= "ExistingPlateRecordId";
	private final String CORRESPONDING_OUTPUT_DATA_TYPE_RECORD_ID_FIELD_NAME = "CorrespondingOutputDataTypeRecordId";

	private Long sampleRecord;
	private String wellLocation;
	private String plateId;
	private Long existingPlateRecordId;
	private Long correspondingOutputDataTypeRecordId;

	public AliquotMakerAssignment(Long sampleRecordId, String wellLocation, String plateId,
			Long existingPlateRecordId, Long correspondingOutputDataTypeRecordId) {
		setSampleRecordId(sampleRecordId);
		setWellLocation(wellLocation);
		setPlateId(plateId);
		setExistingPlateRecordId(existingPlateRecordId);
		setCorrespondingOutputDataTypeRecordId(correspondingOutputDataTypeRecordId);
	}

	/**
	 * Each value is cast, so a key holding another type throws ClassCastException. A missing key
	 * gives null, which for PlateId fails at the trim call.
	 */
	public AliquotMakerAssignment(Map<String, Object> assignmentMap) {
		setSampleRecordId((Long) assignmentMap.get(SAMPLE_RECORD_ID_FIELD_NAME));
		setWellLocation((String) assignmentMap.get(WELL_LOCATION_FIELD_NAME));
		setPlateId((String) assignmentMap.get(PLATE_ID_FIELD_NAME));
		setExistingPlateRecordId((Long) assignmentMap.get(EXISTING_PLATE_RECORD_ID_FIELD_NAME));
		setCorrespondingOutputDataTypeRecordId(
				(Long) assignmentMap.get(CORRESPONDING_OUTPUT_DATA_TYPE_RECORD_ID_FIELD_NAME));
	}

	public Long getSampleRecordId() {
		return sampleRecord;
	}

	public String getWellLocation() {
		return wellLocation;
	}

	public String getPlateId() {
		return plateId;
	}

	public Long getExistingPlateRecordId() {
		return existingPlateRecordId;
	}

	public Long getCorrespondingOutputDataTypeRecordId() {
		return correspondingOutputDataTypeRecordId;
	}

	private void setSampleRecordId(Long newVal) {
		sampleRecord = newVal;
	}

	private void setWellLocation(String newVal) {
		wellLocation = newVal;
	}

	/**
	 * newVal must be non-null because trim is called on it. For example, "  " becomes "New Plate
	 * 1", while " P1 " is non-blank and is stored untrimmed.
	 */
	private void setPlateId(String newVal) {
		if (newVal.trim().equals("")) {
			newVal = BLANK_PLATE_ID_VALUE;
		}
		plateId = newVal;
	}

	private void setExistingPlateRecordId(Long newVal) {
		existingPlateRecordId = newVal;
	}

	private void setCorrespondingOutputDataTypeRecordId(Long newVal) {
		correspondingOutputDataTypeRecordId = newVal;

	}

	/**
	 * Builds a new HashMap on each call. Null fields are still written under their keys, so all
	 * five keys are always present.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> assignmentMap = new HashMap<String, Object>();
		assignmentMap.put(SAMPLE_RECORD_ID_FIELD_NAME, sampleRecord);
		assignmentMap.put(WELL_LOCATION_FIELD_NAME, wellLocation);
		assignmentMap.put(PLATE_ID_FIELD_NAME, plateId);
		assignmentMap.put(EXISTING_PLATE_RECORD_ID_FIELD_NAME, existingPlateRecordId);
		assignmentMap.put(CORRESPONDING_OUTPUT_DATA_TYPE_RECORD_ID_FIELD_NAME, correspondingOutputDataTypeRecordId);
		return assignmentMap;
	}
}
