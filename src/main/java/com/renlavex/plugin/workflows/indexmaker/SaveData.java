package com.renlavex.plugin.workflows.indexmaker;

import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.generic.recordmodels.IndexBarcodeModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.comparator.FieldMapComparator;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import com.renlavex.sapioutils.tags.NotebookExperimentEntryKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SaveData extends DefaultGenericPlugin {
	private DataRecordUtilManager drum;
	private DataRecord experimentRecord;
	private Map<String, Object> experimentFieldMap;
	ElnEntryManager entryMan = null;
	
	public SaveData() {}
	
	@Override
	protected PluginResult run() throws Throwable {
		// Check the Aliquot license before saving data.
		((SapioFoundationsLicenseManager) getManager(SapioFoundationsLicenseManager.class)).checkLicense(SapioFoundationsLicense.Aliquot);

		RecordModelManager recMan = getManager(RecordModelManager.class);
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		RecordModelRelationshipManager relationshipMan = recMan.getRelationshipManager();
		
		logInfo("Saving data for indexing maker...");
		// The plugin runs in one of two contexts: a workflow task when activeTask is set, or a
		// notebook entry otherwise. Every later branch on isELN depends on this flag.
		boolean isELN = activeTask == null;

		// userObject holds a Map<Long, List<Long>>.
		// Each map entry corresponds to a Sample record. The key is the RecordId of
		// the Sample record, and the value is a list of RecordIds corresponding to
		// the RecordIds of the attached record of the input data type.
		Map<Long, List<Long>> sampleRecordIdsToIndexingItemRecordIds = null;
		// This is an unchecked cast. A userObject of any other shape fails later, when its keys or
		// values are used, and not here.
		sampleRecordIdsToIndexingItemRecordIds = (Map<Long, List<Long>>) this.userObject;
		if (sampleRecordIdsToIndexingItemRecordIds == null) {
			resultList.add("The input data was null.");
			throw new Exception("The input data was null.");
		}
		
		
		
		drum = new DataRecordUtilManager(this.managerContext);
		experimentFieldMap = new HashMap<>();
		
		Step outputEntry = null;
		
		String inputDataType;
		String outputDataType;
		boolean isProtocolOutputDataType;
		FieldDefinitions protocolFieldDefinitions;

		if (!isELN) {
			inputDataType = activeTask.getTask().getInputDataTypeName();
			outputDataType = activeTask.getTask().getDataTypeName();
			isProtocolOutputDataType = isOutputDataTypeAProtocol(outputDataType);
			protocolFieldDefinitions = new FieldDefinitions(outputDataType, this.managerContext);
			
			experimentRecord = drum.getExperiment();
			if(experimentRecord != null) {
				experimentFieldMap = experimentRecord.getFields(this.user);
			}
		}
		else {
			if( experimentEntry != null ) {
				entryMan = getManager( ElnEntryManager.class );
				List<ExperimentEntry> relatedEntryList = entryMan.getLinkedEntries(experimentEntry);
				if (relatedEntryList.size() == 0) {
					// With no linked entry yet, a review entry is created and linked. With exactly
					// one, that entry is reused. More than one is rejected, because there would be
					// no way to choose which entry receives the records.
					outputEntry = new EntryStepImpl(notebookExperiment, createRelatedEntry(experimentEntry), exemplarContext);
				} else if (relatedEntryList.size() > 1) {
					throw new IllegalStateException(experimentEntry.getExperimentEntryName() + " has more than one related entry.");
				} else {
				ExperimentEntry relatedEntry = relatedEntryList.get(0);
				// Update hidden bit before saving below
				relatedEntry = hideAndSubmitRelatedEntry(experimentEntry, relatedEntry, true);
				
				outputEntry = new EntryStepImpl(notebookExperiment, relatedEntry, exemplarContext);
				}	
				// The output data type comes from the first data type name of the output step.
				// This step is created with the IndexBarcode type in createRelatedEntry.
				outputDataType = outputEntry.getDataTypeNames().iterator().next();
			} else {
				throw new IllegalStateException("No workflow context or ELN context is available.");
			}
			
			// In the notebook context the input type is fixed, and protocol linking is turned off.
			// This keeps protocolFieldDefinitions, experimentRecord and activeWorkflow from being
			// read in this branch.
			inputDataType = "IndexAssignment";
			isProtocolOutputDataType = false;
			protocolFieldDefinitions = null;
		}

		// Get DataFieldDefinitions for the DataRecords in the output DataType
		DataFieldDefinitionManager dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions outputDataTypesDataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(outputDataType);
		List<DataFieldDefinition> outputDataTypesDataFieldDefList = outputDataTypesDataFieldDefs.getDataFieldDefinitionList();
		List<String> outputDataTypeFieldNames = new ArrayList<>();
		for (DataFieldDefinition dataFieldDef : outputDataTypesDataFieldDefList) {
			outputDataTypeFieldNames.add(dataFieldDef.dataFieldName);
		}	
		
		// Both lookups return an empty string when no field carries the matching tag. The run
		// stops only when neither field exists. When just one is blank, the empty name gets
		// filtered out before the record is saved.
		String fieldThatCorrespondsToInputDataTypeRecordId = getFieldThatCorrespondsToInputDataTypeRecordId(outputDataType);
		String fieldThatCorrespondsToInputDataTypeMultiRecordId = getFieldThatCorrespondsToInputDataTypeMultiRecordId(outputDataType);
		if (StringUtils.isBlank(fieldThatCorrespondsToInputDataTypeRecordId)
				&& StringUtils.isBlank(fieldThatCorrespondsToInputDataTypeMultiRecordId)) {
			resultList.add("No field found on the " + outputDataType + " data type to save associated input data type record id to.");
			throw new Exception("No field found on the " + outputDataType + " data type to save associated input data type record id to.");
		}
		
		// Keep track of the records to attach to the task or entry
				List<RecordModel> modelsToAttach = new ArrayList<>();
				// Also link protocol in modelsToAlsoAttachProtocols
				List<RecordModel> modelsToAlsoAttachProtocols = new ArrayList<>();
		
		// Get all existing records of input data type and fill the map of input data type records (key: RecordId, value: fields)
		List<DataRecord> attachedInputDataTypes;
		List<DataRecord> attachedOutputDataTypes;
		List<DataRecord> attachedSamples;
		if(!isELN) {
			attachedInputDataTypes = activeTask.getAttachedDataRecords(inputDataType, user);

			// Get all records of output type.
			// This is mostly needed for getting the SampleId of each output Data Type record
			attachedOutputDataTypes = activeTask.getAttachedDataRecords(outputDataType, user);
			
			// Get all existing samples attached to the task
			attachedSamples = activeTask.getAttachedDataRecords("Sample", user);
		}
		else {
			// In the notebook context, input records are not attached to anything. They are
			// fetched by the union of all RecordIds in userObject, with duplicates removed, so a
			// record shared by two samples is loaded once.
			List<Object> recordIds = ListUtils.flattenCollectionRemoveDuplicates(sampleRecordIdsToIndexingItemRecordIds.values());
			attachedInputDataTypes = dataRecordManager.queryDataRecords(inputDataType, "RecordId", recordIds, user);
			// Get all existing samples attached to the entry - Convert from RecordModel to DataRecord
			attachedSamples = RecordModelUtil.getDataRecordList(RetrieveData.retrieveSamplesFromRelatedEntry(this.experimentEntry, this.notebookExperiment, this.exemplarContext));
			
			// Load the IndexBarcode children of the samples
			List<RecordModel> attachedSampleModels = instMan.addExistingRecordsOfType(attachedSamples, "Sample");
			// Children must be loaded before Child.ofType is read below. Without loading, every
			// sample would look like it has no barcode, and existing barcodes would be treated as
			// missing.
			relationshipMan.loadChildren(attachedSampleModels, IndexBarcodeModel.class);
			
			// Create DataRecords list for IndexBarcode from their record model form by getting the Barcode object in the Children facet
			// Filter for barcode records that exist
			attachedOutputDataTypes = attachedSampleModels.stream().map(sample -> sample.get(Child.ofType(IndexBarcodeModel.class)))
			                                                .filter(barcode -> barcode != null).map(barcode -> barcode.getDataRecord())
			                                                .collect(Collectors.toList());
			
			// Create list of RecordModels to attach to the step before adding samples
			modelsToAttach = instMan.addExistingRecords(attachedOutputDataTypes);
			// To avoid duplicates, remove each record model of type sample
			modelsToAttach.removeAll(outputEntry.getRecords(SampleModel.class));
		}
		
		// Get fields for all existing input data record
		List<Map<String, Object>> attachedInputDataTypes_fields = dataRecordManager.getFieldsForRecords(attachedInputDataTypes, user);
		// Get fields for all attached samples
		List<Map<String, Object>> attachedSamples_fields = dataRecordManager.getFieldsForRecords(attachedSamples, user);
		
		// Fill a map (key: sample record Id, value: (sample DataRecord, fields)) for all existing samples attached to the task
		Map<Long, DataRecordMapPair> attachedSamplesByRecordId = new HashMap<>(); 
		// getFieldsForRecords returns field maps in the same order as the records passed in. Index
		// i pairs a record with its own fields. RecordId goes through String.valueOf so that
		// either a Long or a numeric string parses.
		for (int i = 0; i < attachedSamples.size(); i ++) {
			Long sampleRecordId = Long.parseLong(String.valueOf(attachedSamples_fields.get(i).get("RecordId"))); 
			attachedSamplesByRecordId.put(sampleRecordId, new DataRecordMapPair(attachedSamples.get(i), attachedSamples_fields.get(i)));
		}
		
		
		// Fill a map (key: input data type record Id, value: (input data type DataRecord, fields)) for all existing input data type attached to the task
		Map<Long, DataRecordMapPair> attachedInputDataTypesByRecordId = new HashMap<>(); 
		for (int i = 0; i < attachedInputDataTypes.size(); i ++) {
			Long inputDataTypeRecordId = Long.parseLong(String.valueOf(attachedInputDataTypes_fields.get(i).get("RecordId"))); 
			attachedInputDataTypesByRecordId.put(inputDataTypeRecordId, new DataRecordMapPair(attachedInputDataTypes.get(i), attachedInputDataTypes_fields.get(i)));
		}
		
		DataRecordUtilManager dataRecordUtilManager = new DataRecordUtilManager(this.managerContext);
		
		// Sample models are keyed by RecordId as a string, because mapRecordsByFieldValue keys by
		// field value. New output records are attached as children through this map.
		List<SampleModel> sampleModels = instMan.addExistingRecordsOfType(attachedSamples, SampleModel.class);
		
		Map<String, SampleModel> sampleModelsByRecordId = RecordModelUtils.mapRecordsByFieldValue(
				sampleModels,
				"RecordId");
		
		// There is an existing output data type records
		if (attachedOutputDataTypes != null && attachedOutputDataTypes.size() > 0) {
			
			// Get fields for all existing output data type records
			List<Map<String, Object>> attachedOutputDataTypes_fields = dataRecordManager.getFieldsForRecords(attachedOutputDataTypes, user);
			
			// Fill a map (key: output data type record Id, value: output data type DataRecord) for all existing output data type attached to the task 
			// We need only DataRecord in the end since we get fields from a different structure
			Map<Long, DataRecord> attachedOutputDataTypesByRecordId = new HashMap<>(); 
			// g walks the field list in step with attachedOutputDataTypes. This must run before
			// the sort below, which reorders only the field list.
			int g = 0;
			for (DataRecord rec : attachedOutputDataTypes) {				
				Long outputDataTypeRecordId = Long.parseLong(String.valueOf(attachedOutputDataTypes_fields.get(g).get("RecordId"))); 
				attachedOutputDataTypesByRecordId.put(outputDataTypeRecordId, rec);
				g ++;
			}
			
			// Sorting by SampleId sets the order in which existing output records are updated. The
			// DataRecord is found again through RecordId, so the sort does not break the pairing.
			Collections.sort(attachedOutputDataTypes_fields, new FieldMapComparator("SampleId")); 
			
	
			// Get all samples
			SampleUtilManager sampleUtilManager = new SampleUtilManager(this.managerContext);
			// Entries are removed from this map as they are matched. What remains after the loop
			// is the set of samples that have no output record yet.
			Map<String, DataRecordMapPair> samplesByStartingSampleId = sampleUtilManager.getSamplesByStartingSampleId(attachedSamples);
			for (Map<String, Object> outputDataTypeFields : attachedOutputDataTypes_fields) {
				Long outputDataTypeRecordId = Long.parseLong( String.valueOf(outputDataTypeFields.get("RecordId")));
				Object sampleIdObj = outputDataTypeFields.get("SampleId");
				if (sampleIdObj != null) {
					String sampleId = (String) sampleIdObj; // This is supposed to be exactly one key
					// We will not map twice the same sample
					DataRecordMapPair  sampleDataRecordMapPair = samplesByStartingSampleId.remove(sampleId);
					if(sampleDataRecordMapPair != null) { 
						Long sampleRecordId = Long.parseLong( String.valueOf(sampleDataRecordMapPair.getFields().get("RecordId")));
						
						
						// Retrieve all input data type records corresponding to the output data type
						// Retrieve all sample fields from the map
						// Retrieve all input fields from the map
						List<Long> correspondingInputDataTypeRecordIds = sampleRecordIdsToIndexingItemRecordIds.get(sampleRecordId);
						// Retrieve all field names of sample data type
						Map<String, Object> sampleFields = attachedSamplesByRecordId.get(sampleRecordId).getFields();
						List<String> sampleDataTypeFieldNames = new ArrayList<>();
						sampleDataTypeFieldNames.addAll(sampleFields.keySet());
						// mapping to the right source fields and overwrite if needed the fields from the input data type
						Map<String, Object> emptyOutputDataTypeFieldMap = new HashMap<>();
						
						// Apply the samples fields mapping - Transfer to the output data type from samples
						dataRecordUtilManager.mapFieldsToFields(
								sampleFields, 
								emptyOutputDataTypeFieldMap, 
								sampleDataTypeFieldNames, 
								outputDataTypeFieldNames);
						
						// Indexing items are handled like multi-assignments
						
						//Apply the multi-assignment mapping
						
						//get a map of assignment to all of its records
						Map<String, Object> mergedValues = mergeMultiAssignments(attachedInputDataTypesByRecordId, correspondingInputDataTypeRecordIds);
						List<String> inputDataTypeFieldNames = new ArrayList<>();
						inputDataTypeFieldNames.addAll(mergedValues.keySet());
						
						// Then set the new fields
						dataRecordUtilManager.mapFieldsToFields(
								mergedValues, 
								emptyOutputDataTypeFieldMap, 
								inputDataTypeFieldNames, 
								outputDataTypeFieldNames);
						
						// Save the ids of the linked aliquots
						// If there is only one aliquot or no field to link to a multi-aliquot field,
						// put the id in the single-aliquot field instead 
						if (correspondingInputDataTypeRecordIds.size() != 1 
								&& !StringUtils.isBlank(fieldThatCorrespondsToInputDataTypeMultiRecordId)) {
							String joinedRecIds = StringUtils.join(correspondingInputDataTypeRecordIds, ",");
							emptyOutputDataTypeFieldMap.put(fieldThatCorrespondsToInputDataTypeMultiRecordId, joinedRecIds);
							// Set the single-aliquot field to null
							emptyOutputDataTypeFieldMap.put(fieldThatCorrespondsToInputDataTypeRecordId, null);
						} else {
							// Put the first id in the single-aliquot field.
							emptyOutputDataTypeFieldMap.put(fieldThatCorrespondsToInputDataTypeRecordId, correspondingInputDataTypeRecordIds.get(0));
							// Likewise blank out the multiple-aliquot field
							emptyOutputDataTypeFieldMap.put(fieldThatCorrespondsToInputDataTypeMultiRecordId, null);
						}
						// A missing tagged field leaves its name as "". That key was just put into
						// the map, and it is dropped here so setFields does not receive a blank
						// field name.
						emptyOutputDataTypeFieldMap.keySet().removeIf(StringUtils::isBlank);
						
						// Update Output DataType Record with the new filled fields
						attachedOutputDataTypesByRecordId.get(outputDataTypeRecordId).setFields(emptyOutputDataTypeFieldMap, this.user);
					}	
				}
			}
			
			
			// In case there are new samples from the multiplexing step:
			if(samplesByStartingSampleId.keySet().size() > 0){
				// These samples were not matched to any existing output record, for example new
				// samples from a multiplexing step. Each one gets a new output record.
				for (String sampleId :samplesByStartingSampleId.keySet()) {
					Long sampleRecordId = Long.parseLong(String.valueOf(samplesByStartingSampleId.get(sampleId).getFields().get("RecordId")));
					
					// We retrieve all input data type records corresponding to the created output data type record
					List<Long> correspondingInputDataTypeRecordIds = sampleRecordIdsToIndexingItemRecordIds.get(sampleRecordId);
					// We have to check that samples without indexing items aren't mapped
					Map<String, Object> sampleFields = attachedSamplesByRecordId.get(sampleRecordId).getFields();
					List<String> sampleDataTypeFieldNames = new ArrayList<>();
					sampleDataTypeFieldNames.addAll(sampleFields.keySet());
					
					List<DataRecordMapPair> correspondingInputDataRecord = new ArrayList<>();
					for (Long recId : correspondingInputDataTypeRecordIds) {
						correspondingInputDataRecord.add(attachedInputDataTypesByRecordId.get(recId));
					}
					
					// Verify there are indexing items to be mapped
					if(correspondingInputDataRecord.isEmpty()) {
						continue;
					}
					
					// We need a new empty map to save the fields for the new output DataRecord
					Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<>();
					
					// Apply the samples fields mapping - Transfer to the output data type from samples
					dataRecordUtilManager.mapFieldsToFields(
							sampleFields, 
							newlyCreatedOutputDataTypeRecord_fields, 
							sampleDataTypeFieldNames, 
							outputDataTypeFieldNames);
					
					
					//Apply the multi-assignment mapping

					//get a map of assignment to all of its records
					Map<String, Object> mergedValues = mergeMultiAssignments(attachedInputDataTypesByRecordId, correspondingInputDataTypeRecordIds);
					List<String> inputDataTypeFieldNames = new ArrayList<>();
					inputDataTypeFieldNames.addAll(mergedValues.keySet());

					// Then set the new fields
					dataRecordUtilManager.mapFieldsToFields(
							mergedValues, 
							newlyCreatedOutputDataTypeRecord_fields, 
							inputDataTypeFieldNames, 
							outputDataTypeFieldNames);

					
					// Save the ids of the linked aliquots
					// If there is only one DataRecord being stored or no field to link to a multi-aliquot field,
					// put the id in the single-aliquot field instead
					if (correspondingInputDataTypeRecordIds.size() != 1 
							&& !StringUtils.isBlank(fieldThatCorrespondsToInputDataTypeMultiRecordId)) {
						String joinedRecIds = StringUtils.join(correspondingInputDataTypeRecordIds, ",");
						newlyCreatedOutputDataTypeRecord_fields.put(fieldThatCorrespondsToInputDataTypeMultiRecordId, joinedRecIds);
					} else {
						// Put the first id in the single-aliquot field.
						newlyCreatedOutputDataTypeRecord_fields.put(fieldThatCorrespondsToInputDataTypeRecordId, correspondingInputDataTypeRecordIds.get(0));
					}
					newlyCreatedOutputDataTypeRecord_fields.keySet().removeIf(StringUtils::isBlank);
					
					// Linked protocol fields
					if(isProtocolOutputDataType) {
						// Store link to protocol - ExperimentRecordId
						if(protocolFieldDefinitions.isFieldExist("ExperimentRecordId")) {
							newlyCreatedOutputDataTypeRecord_fields.put(
									"ExperimentRecordId", experimentFieldMap.get("RecordId"));	
						}
						
						// Store link to protocol - ExperimentType
						if(protocolFieldDefinitions.isFieldExist("ExperimentType")) {
							newlyCreatedOutputDataTypeRecord_fields.put(
									"ExperimentType", experimentRecord.getDataTypeName());	
						}
						
						// Store link to protocol - ExperimentId
						if(protocolFieldDefinitions.isFieldExist("ExperimentId")) {
							newlyCreatedOutputDataTypeRecord_fields.put(
									"ExperimentId", experimentFieldMap.get("ExperimentId"));
						}
						
						// Store link to activeWorkflow for later
						if(protocolFieldDefinitions.isFieldExist("ActiveWorkflowId")) {
							newlyCreatedOutputDataTypeRecord_fields.put(
									"ActiveWorkflowId", activeWorkflow.getActiveWorkflowId());
						}
					}
					
						List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();
						newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
					
						// Then save the output data type record filled with the mapped fields
						List<RecordModel> newlyCreatedOutputDataTypeRecords = instMan.addNewRecords(
								outputDataType, newlyCreatedOutputDataTypeRecords_fields);
						if (isProtocolOutputDataType) {
							modelsToAlsoAttachProtocols.addAll(newlyCreatedOutputDataTypeRecords);
						}
						
						// Add new record to list of models to attach
						modelsToAttach.add(newlyCreatedOutputDataTypeRecords.get(0));
						// The new record becomes a child of its sample. The link is written with
						// the other changes in storeChanges.
						sampleModelsByRecordId.get(sampleRecordId).add(Child.ref(newlyCreatedOutputDataTypeRecords.get(0)));
				}
			}
		} else {
		// There is no previous output data type record
			for (Long sampleRecordId : sampleRecordIdsToIndexingItemRecordIds.keySet()) {
				// Retrieve all input data type records corresponding to the output data type
				// Retrieve all sample fields from the map
				// Retrieve all input fields from the map
				List<Long> correspondingInputDataTypeRecordIds = sampleRecordIdsToIndexingItemRecordIds.get(sampleRecordId);
				// Retrieve all field names of sample data type
				Map<String, Object> sampleFields = attachedSamplesByRecordId.get(sampleRecordId).getFields();
				List<String> sampleDataTypeFieldNames = new ArrayList<>();
				sampleDataTypeFieldNames.addAll(sampleFields.keySet());
				
				// We need a new empty map to save the fields for the new output DataRecord
				Map<String, Object> newlyCreatedOutputDataTypeRecord_fields = new HashMap<>();
				
				// Apply the samples fields mapping - Transfer to the output data type from samples
				dataRecordUtilManager.mapFieldsToFields(
						sampleFields, 
						newlyCreatedOutputDataTypeRecord_fields, 
						sampleDataTypeFieldNames, 
						outputDataTypeFieldNames);

				//Apply the multi-assignment mapping

				//get a map of assignment to all of its records
				Map<String, Object> mergedValues = mergeMultiAssignments(attachedInputDataTypesByRecordId, correspondingInputDataTypeRecordIds);
				List<String> inputDataTypeFieldNames = new ArrayList<>();
				inputDataTypeFieldNames.addAll(mergedValues.keySet());

				// Then set the new fields
				dataRecordUtilManager.mapFieldsToFields(
						mergedValues, 
						newlyCreatedOutputDataTypeRecord_fields, 
						inputDataTypeFieldNames, 
						outputDataTypeFieldNames);

				
				// Save the ids of the linked aliquots
				// If there is only one DataRecord being stored or no field to link to a multi-aliquot field,
				// put the id in the single-aliquot field instead
				if (correspondingInputDataTypeRecordIds.size() != 1 
						&& !StringUtils.isBlank(fieldThatCorrespondsToInputDataTypeMultiRecordId)) {
					String joinedRecIds = StringUtils.join(correspondingInputDataTypeRecordIds, ",");
					newlyCreatedOutputDataTypeRecord_fields.put(fieldThatCorrespondsToInputDataTypeMultiRecordId, joinedRecIds);
				} else {
					newlyCreatedOutputDataTypeRecord_fields.put(fieldThatCorrespondsToInputDataTypeRecordId, correspondingInputDataTypeRecordIds.get(0));
				}
				newlyCreatedOutputDataTypeRecord_fields.keySet().removeIf(StringUtils::isBlank);
				
				// Linked protocol fields
				if(isProtocolOutputDataType) {
					// Store link to protocol - ExperimentRecordId
					if(protocolFieldDefinitions.isFieldExist("ExperimentRecordId")) {
						newlyCreatedOutputDataTypeRecord_fields.put(
								"ExperimentRecordId", experimentFieldMap.get("RecordId"));	
					}
					
					// Store link to protocol - ExperimentType
					if(protocolFieldDefinitions.isFieldExist("ExperimentType")) {
						newlyCreatedOutputDataTypeRecord_fields.put(
								"ExperimentType", experimentRecord.getDataTypeName());	
					}
					
					// Store link to protocol - ExperimentId
					if(protocolFieldDefinitions.isFieldExist("ExperimentId")) {
						newlyCreatedOutputDataTypeRecord_fields.put(
								"ExperimentId", experimentFieldMap.get("ExperimentId"));
					}
					
					// Store link to activeWorkflow for later
					if(protocolFieldDefinitions.isFieldExist("ActiveWorkflowId")) {
						newlyCreatedOutputDataTypeRecord_fields.put(
								"ActiveWorkflowId", activeWorkflow.getActiveWorkflowId());
					}
				}
				
					List<Map<String, Object>> newlyCreatedOutputDataTypeRecords_fields = new ArrayList<>();
					newlyCreatedOutputDataTypeRecords_fields.add(newlyCreatedOutputDataTypeRecord_fields);
				
					// Then save the output data type record filled with the mapped fields
					List<RecordModel> newlyCreatedOutputDataTypeRecords = instMan.addNewRecords(
							outputDataType, newlyCreatedOutputDataTypeRecords_fields);
					if (isProtocolOutputDataType) {
						modelsToAlsoAttachProtocols.addAll(newlyCreatedOutputDataTypeRecords);
					}
					
					// Add new record to list of models to attach
					modelsToAttach.add(newlyCreatedOutputDataTypeRecords.get(0));
					sampleModelsByRecordId.get(sampleRecordId).add(Child.ref(newlyCreatedOutputDataTypeRecords.get(0)));
			}
		}
		logInfo("Returning...");
		// Changes must be stored before attaching. New models get their DataRecords only once they
		// are stored, and the attach calls below work on DataRecords.
		recMan.storeChanges();
		if (!isELN) {
			TaskUtilManager.attachRecordsToTask(activeTask, RecordModelUtils.getDataRecordList(modelsToAttach));
			drum.attachProtocolsToTasks(outputDataType, RecordModelUtils.getDataRecordList(modelsToAlsoAttachProtocols));
			return new PluginResult(true);
		} else {
			outputEntry.addRecords(modelsToAttach);
			// A set is used so that records that are both attached and already existing are only
			// counted once when the multiplex instructions are written.
			Set<DataRecord> recordsToSetMultiplex = new HashSet<DataRecord>(RecordModelUtil.getDataRecordList(modelsToAttach));
			recordsToSetMultiplex.addAll(attachedOutputDataTypes);
			// The sample type is applied before commit so that the same storeAndCommit writes it.
			boolean refreshSampleEntry = setSampleType(attachedSamples);
			setMultiplexInstructions(outputDataType, new ArrayList<>(recordsToSetMultiplex), attachedSamples);
			// One commit covers the sample type, multiplex instructions and entry record changes,
			// under a single description.
			dataRecordManager.storeAndCommit("Index Maker Submit", clientCallback.getClientCallbackRMI(), user);
			
			// Now check to see if the sample entry needs to be refreshed.
			EnbPluginResult result = null;
			// The sample entry is returned for refresh only when sample fields were changed.
			// Otherwise only the output entry is refreshed.
			if (refreshSampleEntry == true) {
				ExperimentEntry sampleEntryToRefresh = null;
				List<Long> relatedEntries = experimentEntry.getRelatedEntryIdList();
				for (Long relatedEntry : relatedEntries) {
					ExperimentEntry potentialSampleEntry = notebookExperiment.getExperimentEntry(relatedEntry, this.user);
					// If several related entries hold samples, the last one found is the one
					// refreshed.
					if ("Sample".equalsIgnoreCase(potentialSampleEntry.getDataTypeName()) == true) {
						sampleEntryToRefresh = potentialSampleEntry;
					}
				}
				if (sampleEntryToRefresh == null) {
					result = new EnbPluginResult(true, new ExperimentEntry[] { ((EntryStepImpl)outputEntry).getSource() });
				} else {
					result = new EnbPluginResult(true, new ExperimentEntry[] { ((EntryStepImpl)outputEntry).getSource(), sampleEntryToRefresh });
				}
			
			} else {
				result = new EnbPluginResult(true, new ExperimentEntry[] { ((EntryStepImpl)outputEntry).getSource() });
			}
			return result;
		}
	}

	private boolean setSampleType(List<DataRecord> samples) throws RemoteException, ServerException {
		// Now get the sample type
		Pattern sampleTypePattern = Pattern.compile(".*SET\\s+OUTPUT\\s*SAMPLE\\s*TYPE.*");
		String entryOption = TagUtilities.getExperimentEntryOptionValue(
				new NotebookExperimentEntryKey(sampleTypePattern),
				this.notebookExperiment.getEntryOptions(this.experimentEntry, user));
		if (StringUtils.isNotBlank(entryOption)) {
			String sampleTypes[] = entryOption.split(",");
			// Only a single non-blank type is applied. A list such as "A,B" leaves the samples
			// unchanged and returns false.
			if (sampleTypes.length == 1 && StringUtils.isNotBlank(sampleTypes[0].trim())) {
				String outputSampleType = sampleTypes[0].trim();
				//  Set the ExemplarSampleType field to outputSampleType
				Map<String, Object> sampleUpdateFields = new HashMap<>();
				sampleUpdateFields.put("ExemplarSampleType", outputSampleType);
				// The same map instance is reused for every sample, because every sample receives
				// the same value.
				dataRecordManager.setFieldsForRecords(samples, Collections.nCopies(samples.size(), sampleUpdateFields), user);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches up the output data type records with the multiplex instructions stored for their samples.
	 * The requests of each sample are looked up through the tracker and their IlluminaNextGenConfig
	 * children are read. The values of the MultiplexInstructions field of those configuration records are
	 * assigned to the MultiplexInstructions field of the output data type records as a comma-delimited string.
	 * @param dataTypeName the output data type, used in the error message when no records are given
	 * @param taskRecords the output data type records to update
	 * @param samples the attached samples
	 * @throws Throwable 
	 */
	private void setMultiplexInstructions(String dataTypeName, List<DataRecord> taskRecords, List<DataRecord> samples) throws Throwable {
		new TaskUtilManager(this.managerContext);
		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager( this.managerContext );
		SampleUtilManager sampleUtils = new SampleUtilManager(this.managerContext);
		TrackerManager trackerManager = new TrackerManager(this.managerContext);
		
		// An empty list means nothing was attached, so the run stops with a message using the
		// type's plural display name.
		if (taskRecords.isEmpty()) {
			String dataTypeNameForException = dataTypeName;
			String pluralDisplay = dataMgmtServer.getDataTypeManager(user)
					.getPluralDisplayName(dataTypeNameForException);
			String wfExceptionMsg = "No " + pluralDisplay + " found attached to the entry.";
			throw new WorkflowException( wfExceptionMsg );
		}
		
		// Create maps to associate data record Maps and Samples with their associated
		// sample IDs.
		// <sample id, DataRecordMapPair>, e.g., <PT0101-2-3-1-1-1, <DataRecord, Map<String, Object>>>
		Map<String, DataRecordMapPair> sampleMapsBySampleId = sampleUtils.getSamplesByStartingSampleId(samples);
		// Tracker results come back in the order of samples. This map finds a sample's position in
		// those lists.
		Map<DataRecord, Integer> sampleIndicesMap = new HashMap<>();
		for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
			sampleIndicesMap.put(samples.get(sampleIndex), sampleIndex);
		}
		
		// Get configuration records using the tracker utility.

		// <sample, list of <data record>>
		List<List<DataRecord>> sampleRequestLists = trackerManager.getRequestsForSamples(samples);
		// <sample, list of <list of <data record>
		List<List<List<DataRecord>>> sampleRequestListConfigLists = dataRecordUtils.getChildrenOfType(
				sampleRequestLists,
				"IlluminaNextGenConfig");
		// <sample, list of <list of <multiplex instructions>
		List<List<List<Object>>> sampleRequestListMultiInstructLists = dataRecordUtils.getValueListsForRecordsLists(
				sampleRequestListConfigLists, "MultiplexInstructions");
		
		// <task, Map<String, Object>>
		List<Map<String, Object>> taskRecordMaps = dataRecordManager.getFieldsForRecords(taskRecords, user);
		// map using the field name "SampleId"
		// <sample id, taskRecordMaps for the sample>
		Multimap<Object, Map<String, Object>> taskRecordMapsById = dataRecordUtils.multimapValueToFields("SampleId", taskRecordMaps);
		
		// Construct the list of multiplex instructions objects (which are Strings) in the same order
		// as taskRecords, which are reordered by sample ID below.
		List<Object> multiplexInstructionsList = new ArrayList<Object>(taskRecords.size());
		boolean error = false;
		// Sample ids are sorted, and records are gathered in that order. This makes taskRecords
		// line up index-for-index with multiplexInstructionsList, which is filled in the same
		// order below.
		List<String> sampleIds = new ArrayList(taskRecordMapsById.keySet());
		Collections.sort(sampleIds);
		List<DataRecord> reorderedTaskList = new ArrayList<>();
		for (String sampleId : sampleIds) {
			int taskRecordIdx = 0;
			// Records whose SampleId is not a String or is missing never match, and are left out
			// of both the reordered list and the values list.
			for (Map<String, Object> taskRecord : taskRecordMaps) {
				if (sampleId.equals(taskRecord.get("SampleId"))) {
					reorderedTaskList.add(taskRecords.get(taskRecordIdx));
				}
				taskRecordIdx++;
			}
		}
		taskRecords = reorderedTaskList;
		for (String sampleId : sampleIds) {
			// Each sample id is used once. A sample id with no attached sample is reported, and
			// all its records are skipped. Any such error cancels the whole run before values are
			// written.
			DataRecordMapPair samplePair = sampleMapsBySampleId.remove(sampleId);
			if (samplePair == null) {
				displayError("No attached sample found with Sample ID \"" + sampleId + "\"");
				error = true;
				continue;
			}
			for (Map<String, Object> taskRecordFields : taskRecordMapsById.get(sampleId)) {
		        // Sort the multiplex instructions so their order does not depend on the input data type.
				List<Object> multiplexInstructions = ListUtils.flattenListRemoveDuplicates(
						sampleRequestListMultiInstructLists.get(sampleIndicesMap.get(samplePair.getDataRecord())));
				// Sorting after removing duplicates gives a stable value. For example,
				// instructions ["B","A","B"] become "A,B".
				Collections.sort((List) multiplexInstructions);
				multiplexInstructionsList.add(StringUtils.join(multiplexInstructions, ','));
			}
		}
		
		if (error) {
			throw new CancelException();
		}
		
		// This call depends on taskRecords and multiplexInstructionsList having the same length
		// and order.
		dataRecordUtils.setValuesForRecords(taskRecords, "MultiplexInstructions", multiplexInstructionsList);
		
		checkAborted();
	}
	
	private ExperimentEntry createRelatedEntry(ExperimentEntry experimentEntry) throws Exception { 
		
		// The new entry is placed directly after the source entry, on the same tab and in the same
		// column.
		ExperimentEntryPosition pos = new ExperimentEntryPosition(experimentEntry.getNotebookExperimentTabId(), experimentEntry.getOrder() + 1, experimentEntry.getColumnSpan(), experimentEntry.getColumnOrder());
		
		// Create new entry and set options
		ExperimentTableEntry outputEntry = (ExperimentTableEntry) entryMan.insertNewExperimentEntryOfType(ExperimentTableEntry.class, "Review Index Assignments", pos, "IndexBarcode");
		outputEntry.addRelatedEntryId(experimentEntry.getExperimentEntryId());
		Map<String, String> entryOptionsMap = new HashMap<String, String>();
		// With this option, submitting the review entry locks the source entry as well.
		entryOptionsMap.put("LOCK ALL RELATED ENTRIES ON SUBMIT","");
		notebookExperiment.addEntryOptions(outputEntry, entryOptionsMap, user);
		
		// Update hidden bit before saving below
		hideAndSubmitRelatedEntry(experimentEntry, outputEntry, false);
		
		// Now save these added entries accumulated in previous steps
		notebookExperiment.setExperimentEntry(experimentEntry, user);
		notebookExperiment.setExperimentEntry(outputEntry, user);

		return outputEntry;
	}
	
	private ExperimentEntry hideAndSubmitRelatedEntry(ExperimentEntry experimentEntry, ExperimentEntry relatedEntry, boolean setChanges) throws Exception { 
		
		// Now get options to determine if we need to hide the newly created entry
		Map<String, String> entryOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
		// The review entry is hidden and auto-submitted unless the source entry has the option to
		// show it.
		boolean isHidden = true;
		if (entryOptions.containsKey("SHOW INDEX ASSIGNMENT REVIEW TABLE")) {
			isHidden = false;
		}
		relatedEntry.setHidden(isHidden);
		
		// If hidden, submit the entry
		if (isHidden) {
			// When hidden, the entry is marked fulfilled, submitted by the current user, and
			// completed, so that it does not wait for a submission that cannot happen.
			relatedEntry.setTemplateItemFulfilledTimestamp(Calendar.getInstance().getTimeInMillis());
			relatedEntry.setSubmittedDate(Calendar.getInstance().getTime());
			relatedEntry.setSubmittedBy(user.getUsername());
			relatedEntry.setEntryStatus(ExperimentEntryStatus.Completed);
		}
		
		if (setChanges) {
			// Now persist these changes
			notebookExperiment.setExperimentEntry(relatedEntry, this.user);
			// Getting it again so that its fields are updated
			relatedEntry = notebookExperiment.getExperimentEntry(relatedEntry.getExperimentEntryId(), this.user);
		}

		return relatedEntry;
	}
	

	
	
	/**
	 * <b>isOutputDataTypeAProtocol</b><br />
	 * <b>Description:</b> Returns true if the output data type is a Protocol data type.<br />
	 * 				   Protocol data types are defined to be one whose name, ignoring case,<br />
	 * 				   ends with <i>Protocol</i> or with Protocol0-9.
	 * @return true if the output data type is a Protocol data type
	 */
	private boolean isOutputDataTypeAProtocol(String outputDataType) {

		// A name matches if it ends, ignoring case, with "protocol" or with "protocol" followed by
		// one digit. For example, "SeqProtocol3" matches but "SeqProtocol12" does not.
		boolean iProtocolDataType = false;
		if(outputDataType.toLowerCase().endsWith("protocol")) {
			iProtocolDataType = true;
		}
		
		for(int i = 0; i < 10; i ++) {
			String ending = "protocol" + i;
			if(outputDataType.toLowerCase().endsWith(ending)) {
				iProtocolDataType = true;
			}
		}
		
		return iProtocolDataType;
	}
	
	
	
	private String getFieldThatCorrespondsToInputDataTypeRecordId(String outputDataType) 
			throws RemoteException, ServerException {
		
		DataFieldDefinitionManager dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions outputDataTypeDataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(outputDataType);
		String fieldThatCorrespondsToInputDataTypeRecordId = "";
		List<DataFieldDefinition> outputDataTypeDataFieldList = outputDataTypeDataFieldDefs.getDataFieldDefinitionList();
		for (DataFieldDefinition outputDataTypeFieldDef : outputDataTypeDataFieldList) {
			// Spaces are removed before the check, so a tag written as "<!-- INPUTDATATYPERECORDID
			// -->" still matches. The first field with the tag wins, and "" means no field has it.
			String fieldTag = outputDataTypeFieldDef.tag.replaceAll(" ", "");
			if (fieldTag.contains("<!--INPUTDATATYPERECORDID-->")) {
				fieldThatCorrespondsToInputDataTypeRecordId = outputDataTypeFieldDef.dataFieldName;
				break;
			}
		}
		
		return fieldThatCorrespondsToInputDataTypeRecordId;
	}
	
	
	private String getFieldThatCorrespondsToInputDataTypeMultiRecordId(String outputDataType) 
			throws RemoteException, ServerException {
		
		DataFieldDefinitionManager dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions outputDataTypeDataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(outputDataType);
		String fieldThatCorrespondsToInputDataTypeRecordId = "";
		List<DataFieldDefinition> outputDataTypeDataFieldList = outputDataTypeDataFieldDefs.getDataFieldDefinitionList();
		for (DataFieldDefinition outputDataTypeFieldDef : outputDataTypeDataFieldList) {
			String fieldTag = outputDataTypeFieldDef.tag.replaceAll(" ", "");
			// The first field tagged for the multi-record id wins. "" means no field has the tag.
			if (fieldTag.contains("<!--INPUTDATATYPEMULTIRECORDID-->")) {
				fieldThatCorrespondsToInputDataTypeRecordId = outputDataTypeFieldDef.dataFieldName;
				break;
			}
		}
		
		return fieldThatCorrespondsToInputDataTypeRecordId;
	}

	
	//Create a map of each field to the joined values of that field over all given records
	Map<String, Object> mergeMultiAssignments(Map<Long, DataRecordMapPair> idsToRecs, List<Long> recIds) throws RemoteException, ServerException {
		
		Map<String, Object> resultingFieldMap = new HashMap<>();
		
		//get the actual records, provided the recIds
		List<DataRecord> recs = new ArrayList<>();
		// Every id must be present in idsToRecs. A list with no ids fails at get(0) below.
		for(Long recId : recIds) {
			DataRecord rec = idsToRecs.get(recId).getDataRecord();
			recs.add(rec);
		}

		//look at the first record and obtain all the fields names
		Set<String> fields = recs.get(0).getFields(user).keySet();
		
		//iterate over the names and obtain all the values for each field
		for(String field : fields) {
			List<Object> fieldValues = dataRecordManager.getValueList(recs, field, user);
			
			//ignore/remove null and empty values
			fieldValues.removeIf(value -> value == null || "".equals(value));
			
			String result = StringUtils.join(fieldValues, "-");
			
			resultingFieldMap.put(field, result);	
		}
		
		return resultingFieldMap;
	}
}
