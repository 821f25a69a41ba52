/*
 * Adds index-assignment entries to a notebook experiment, building on the nearest earlier Sample
 * or Plate entry. run sets up the record-model managers, finds that entry, and chooses a mode.
 * Plate entries whose plates are all flagged high-throughput get an "Index Plates" detail table
 * followed by a dependent "Resulting Library Plates" entry. Otherwise a client setup dialog is fed
 * the index types, request child types, batch multiplex instructions and sample types; its task
 * options configure an embedded index-assignment plugin entry. Before that entry is stored, the
 * samples' existing index barcodes are checked against the configured index types, and samples
 * with an already-indexed ancestor sample are dropped. The manager fields are filled only by
 * initializeManagers, so run must call it before any helper that reads them.
 */
package com.renlavex.plugin.workflows.indexmaker;

import com.google.common.collect.Sets;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.servermanager.PickListManager;
import com.renlavex.api.util.ClientPluginTransferObject;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.eln.ElnEntryManager;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryTypeImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.NotebookProtocolImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.IndexAssignmentModel;
import com.renlavex.generic.recordmodels.IndexBarcodeModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioelnutils.exception.ELNException;
import com.renlavex.sapioelnutils.shared.constants.HelpKeys;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.collections.CollectionUtils;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.multiplexing.AttachIndexAssignmentsTag;
import com.renlavex.tags.multiplexing.HTIndexingTag;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Grabber plugin on the experiment toolbar; notebookExperiment, experimentEntryPosition, user,
 * dataRecordManager and the other fields used here but not declared come from
 * DefaultGenericPlugin.
 */
public class IndexMakerGrabberPlugin extends DefaultGenericPlugin {
	/**
	 * Used both to gather the distinct index types offered in the setup dialog and to query the
	 * assignments allowed by the configured types.
	 */
	private static final String	INDEX_ASSIGNMENT__DATA_TYPE_NAME	= "IndexAssignment";
	private static final String	INDEX_ASSIGNMENT__INDEX_TYPE__FIELD_NAME	= "IndexType";
	
	/**
	 * Filled by initializeManagers; run reads it only to build the display names in its
	 * missing-entry warning.
	 */
	private DataTypeManager					dtMan;
	/**
	 * The next three managers are taken from this one in initializeManagers and stay null until
	 * that call.
	 */
	private RecordModelManager				recordModelManager;
	private RecordModelInstanceManager		recordModelInstanceManager;
	private RecordModelRelationshipManager	recordModelRelationshipManager;
	private RecordModelExemplarAncestorManager recordModelExemplarAncestorManager;
	
	public IndexMakerGrabberPlugin () {
		setNotebookExperimentGrabber(true);
		setGrabberCategory("@DATATYPEDISPLAYNAME(Sample) & @DATATYPEDISPLAYNAME(Plate) Related");
		setLine1Text("Index @DATATYPEPLURALDISPLAYNAME(Sample)");
		setDescription("Assign indexes to @DATATYPEPLURALDISPLAYNAME(Sample) in the experiment.");
		// Places the button three slots after the middle ordering position.
		setOrder(PluginOrder.MIDDLE.getOrder() + 3);
		// Ties the plugin to the IndexBarcode license feature.
		setPluginFeatureId(SapioFoundationsLicense.IndexBarcode.getLicenseName());
		setIcon("com/renlavex/resources/tag-multiple-outline.svg");
	}
	
	@SuppressWarnings("hiding") // Overriding a default plugin method.
	@Override
	public boolean onGrabberToolbar() {
		// The button is hidden when there is no experiment, or when the experiment cannot be
		// edited or cannot take new entries.
		try {
			if (notebookExperiment == null) {
				return false;
			}
			else if (!notebookExperiment.isModifiable()) {
				return false;
			}
			else if (!notebookExperiment.isEntryAddable()) {
				return false;
			}
		}
		catch (Exception e) {
			// If one of the checks throws, the error is logged and the button is still shown.
			logError(e);
			return true;
		}
		
		return true;
	}
	
	@SuppressWarnings("hiding") // Overriding a default plugin method.
	@Override
	public boolean shouldRun() {
		// Runs only when invoked at an insertion position rather than on an existing entry,
		// because every entry this plugin creates is placed at experimentEntryPosition.
		if ((experimentEntry == null) && (experimentEntryPosition != null)) {
			return true;
		}
		else {
			return false;
		}
	}
	

	@SuppressWarnings("hiding") // Overriding a default plugin method.
	@Override
    public PluginResult run() throws Throwable {
       
		// Must come first: isHighThroughput and setupIndexingCsp read the manager fields it sets.
		initializeManagers();
		
		// Searches backwards from the insertion position in the same tab for the nearest entry of
		// type Sample or Plate; that entry supplies the records to index.
		ExperimentEntry sampleOrPlateEntry = getManager(ElnEntryManager.class).getPreviousEntryForDataTypes(
				Sets.newHashSet("Sample", "Plate"),
				experimentEntryPosition.getNotebookExperimentTabId(),
				experimentEntryPosition.getOrder(), 
				notebookExperiment,
				true);
		
		// Without a source entry nothing is added; the user is told to add a step first and a
		// failed result is returned.
		if (sampleOrPlateEntry == null) {
			displayWarning("Please add a " + dtMan.getDisplayName("Plate")
					+ " or " + dtMan.getDisplayName("Sample")
					+ " step to this experiment"
					+ " before trying to index samples.");
			return new PluginResult(false);
		}
		// A Sample entry always takes the regular path, and so does a Plate entry whose plates are
		// not flagged high-throughput.
		boolean highThroughput = isHighThroughput(sampleOrPlateEntry);
		if (highThroughput) {
			setupHighThroughputIndexing(sampleOrPlateEntry);
		} else {
			setupIndexingCsp(sampleOrPlateEntry);
		}
		return new EnbPluginResult(true);
    }

	/**
	 * The indexing entry must exist first, because the resulting plates entry is ordered right
	 * after it and depends on it.
	 */
	private void setupHighThroughputIndexing(ExperimentEntry plateEntry) throws Exception {
		ExperimentEntry indexingEntry = createIndexingEntry(plateEntry);
		createResultingPlatesEntry(indexingEntry);
	}

	/**
	 * Builds an ELNExperimentDetail table at the insertion position with the three generated
	 * indexing fields, related to and dependent on the plate entry.
	 */
	private ExperimentEntry createIndexingEntry(ExperimentEntry plateEntry) throws Exception {
		List<VeloxFieldDefinition<?>> indexingFields = generateIndexingFields();
		ExperimentEntryCriteria.ExperimentEntryCriteriaBuilder builder = ExperimentEntryCriteria.builder()
				.isShownInTemplate(true)
				.dataTypeName("ELNExperimentDetail")
				.notebookExperimentTabId(experimentEntryPosition.getNotebookExperimentTabId())
				.order(experimentEntryPosition.getOrder())
				.columnOrder(experimentEntryPosition.getColumnOrder())
				.columnSpan(experimentEntryPosition.getColumnSpan())
				.experimentEntryName("Index Plates")
				.relatedEntryList(new ArrayList<>(Collections.singletonList(plateEntry)))
				.fieldDefinitionList(indexingFields);
		ExperimentTableEntry experimentTableEntry = notebookExperiment.addExperimentTableEntry(builder.build(), user);
		// Initialization is required so the table is filled when first used, after the plate entry
		// it depends on.
		experimentTableEntry.setInitializationRequired(true);
		experimentTableEntry.addDependency(plateEntry);
		notebookExperiment.setExperimentEntry(experimentTableEntry, user);
		Map<String, String> options = new HashMap<>();
		// The high-throughput tag is stored as an option key with a null value; together with the
		// hide option it is saved on the entry.
		options.put(HTIndexingTag.INDEX_HIGH_THROUGHPUT_PLATES.toString(), null);
		options.put("HIDE DEFAULT ELN FEATURE", "ELN Admin Unlock");
		notebookExperiment.setEntryOptions(experimentTableEntry, options, user);
		return experimentTableEntry;
	}

	/**
	 * Adds an empty Plate table one order step after the indexing entry, in the same tab and
	 * column layout, depending on the indexing entry.
	 */
	private void createResultingPlatesEntry(ExperimentEntry indexingEntry) throws Exception {
		ExperimentEntryCriteria criteria = ExperimentEntryCriteria.builder()
				.isShownInTemplate(true)
				.dataTypeName("Plate")
				.notebookExperimentTabId(experimentEntryPosition.getNotebookExperimentTabId())
				.order(indexingEntry.getOrder() + 1)
				.columnOrder(experimentEntryPosition.getColumnOrder())
				.columnSpan(experimentEntryPosition.getColumnSpan())
				.experimentEntryName("Resulting Library Plates")
				.build();
		
		ExperimentTableEntry resultingLibrariesEntry = notebookExperiment.addExperimentTableEntry(criteria, user);
		resultingLibrariesEntry.addDependency(indexingEntry);
		notebookExperiment.setExperimentEntry(resultingLibrariesEntry, user);
	}

	/**
	 * Defines the indexing table columns: a read-only plate ID plus required index type and index
	 * set name selections, each tagged for the high-throughput indexing handling.
	 */
	private List<VeloxFieldDefinition<?>> generateIndexingFields() {
		List<VeloxFieldDefinition<?>> indexingFields = new ArrayList<>(3);
		indexingFields.add(VeloxFieldDefinition.stringFieldBuilder()
				.displayName("Plate ID")
				.dataFieldName("PlateWellIndexingPlateId")
				.editable(false)
				.tag(HTIndexingTag.HT_INDEXING_PLATE_ID.toString())
				.build());
		indexingFields.add(VeloxFieldDefinition.selectionFieldBuilder()
				.displayName("Index Type")
				.dataFieldName("PlateWellIndexingIndexType")
				.tag(HTIndexingTag.HT_INDEXING_INDEX_TYPE.toString())
				.required(true)
				.build());
		indexingFields.add(VeloxFieldDefinition.selectionFieldBuilder()
				.displayName("Index Set Name")
				.dataFieldName("PlateWellIndexingIndexSetName")
				.tag(HTIndexingTag.HT_INDEXING_SET_NAME.toString())
				.required(true)
				.build());
		return indexingFields;
	}

	/**
	 * Reads IsHighThroughput from every plate in the entry; for example, flags {true, true} give
	 * true, while {true, false} throws because the mode is ambiguous.
	 */
	private boolean isHighThroughput(
			ExperimentEntry sampleOrPlateEntry) throws Exception {
		if (!"Plate".equals(sampleOrPlateEntry.getDataTypeName())) {
			return false;
		}
		// Plates are wrapped as PlateModel through the shared instance manager so their fields can
		// be read.
		List<PlateModel> plates = recordModelInstanceManager.addExistingRecordsOfType(
				notebookExperiment.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user), PlateModel.class);
		Set<Boolean> highThroughputFlags = plates.stream()
				.map(plate -> (Boolean) plate.getField("IsHighThroughput"))
				.collect(Collectors.toSet());
		if (highThroughputFlags.size() > 1) {
			throw new ELNException(exemplarContext, "Cannot determine Indexing mode: "
					+ "normal and high-throughput plates are both present.");
		}
		
		// Every plate yields one flag, so at this point the set holds at most one value. If the
		// entry holds no plates the set is empty and the regular indexing entry is used. If a
		// plate's flag is null, unboxing it for the boolean return throws NullPointerException.
		if (highThroughputFlags.isEmpty()) {
			return false;
		}
		return highThroughputFlags.iterator().next();
	}

	/**
	 * Both the record-model managers and dtMan depend on the current user and context, so they are
	 * created per run rather than in the constructor.
	 */
	private void initializeManagers() throws ServerException, RemoteException {
		dtMan = dataMgmtServer.getDataTypeManager(user);
		recordModelManager = getManager(RecordModelManager.class);
		recordModelInstanceManager = recordModelManager.getInstanceManager();
		recordModelRelationshipManager = recordModelManager.getRelationshipManager();
		recordModelExemplarAncestorManager = recordModelManager.getModelManager(RecordModelExemplarAncestorManager.class);
	}


	/**
	 * Regular indexing: collects the dialog inputs, shows the setup dialog, creates the embedded
	 * index entry from its options, checks the existing indexes, filters the samples and stores
	 * the experiment.
	 */
	private void setupIndexingCsp(ExperimentEntry sampleOrPlateEntry) throws ServerException, NotFound, IoError, IOException, ClassNotFoundException, ELNException {
		List<DataRecord> attachedSampleRecords = new ArrayList<>();
		
		if (sampleOrPlateEntry != null) {
			List<DataRecord> sampleOrPlateRecords = 
					notebookExperiment.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user);
			// A Sample entry gives its records directly; for a Plate entry the Sample children of
			// all plates are fetched and merged into one list with ListUtil.concatUniqueCopy.
			if ("Sample".equalsIgnoreCase(sampleOrPlateEntry.getDataTypeName())) {
				attachedSampleRecords = sampleOrPlateRecords;
			} 
			else {
				attachedSampleRecords = ListUtil.concatUniqueCopy(dataRecordManager.getChildrenOfType(
						new SortedImmutableList(sampleOrPlateRecords), "Sample", user));
			}
		}

		// These four lists, in this order, form the dialog's input set.
		ArrayList<String> indexTypes = new ArrayList<>();
		ArrayList<String> configTypes = new ArrayList<>();
		ArrayList<String> batchMultiplexTypes = new ArrayList<>();
		@SuppressWarnings("unused")
		ArrayList<String> indexTypePrompts = new ArrayList<>();		
		
		DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
		
		// Index types come from the IndexAssignment records, trimmed, with blanks and repeats
		// skipped, in first-seen order; for example " A ", "A", "" and "B" give [A, B].
		if (dataTypeManager.getDataTypeDefinition(INDEX_ASSIGNMENT__DATA_TYPE_NAME) != null) {
			List<DataRecord> indexAssignments = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT__DATA_TYPE_NAME, null, user);
			List<Map<String, Object>> indexAssignmentFields = dataRecordManager.getFieldsForRecords(indexAssignments, user);
			
			for (Map<String, Object> fieldMap : indexAssignmentFields) {
				String indexType = (String) fieldMap.get(INDEX_ASSIGNMENT__INDEX_TYPE__FIELD_NAME);
				if (indexType != null) {
					indexType = indexType.trim();
					if (!indexType.equals("") && !indexTypes.contains(indexType)) {
						indexTypes.add(indexType);
					}
				}
			}
		}
		
		// With no index types the dialog would have nothing to offer, so the user is warned and
		// the run is cancelled.
		if (indexTypes.isEmpty()) {
			displayWarning("No index types are defined in the system.");
			throw new UserRequestedCancelServerException();
		}
		
		// Configuration types are the child types of Request other than Email, Attachment, Sample
		// and Plate.
		List<DataTypeDefinition> childList = dataMgmtServer.getDataTypeManager(user).getChildDefinitionList("Request");
		for (DataTypeDefinition child : childList) {
			String dataTypeName = child.getDataTypeName();
			if (!dataTypeName.equals("Email") && !dataTypeName.equals("Attachment") && !dataTypeName.equals("Sample")
					&& !dataTypeName.equals("Plate")) {
				configTypes.add(dataTypeName);
			}
		}
		
		// Batch multiplex instructions are gathered only when the user has access to
		// IndexAssignmentBatch; otherwise the list stays empty.
		if (user.hasAccess("IndexAssignmentBatch", 0)) {
			List<DataRecord> indexBatches = dataRecordManager.queryDataRecords("IndexAssignmentBatch", null, user);
			List<Map<String, Object>> indexBatchFields = dataRecordManager.getFieldsForRecords(indexBatches, user);
			batchMultiplexTypes.addAll(ListUtils.getValueList(indexBatchFields, "MultiplexInstructions"));
		}
		
		PickListManager listMan = dataMgmtServer.getPickListManager(user);
		List<String> sampleTypes = new ArrayList<>();
		// If the "Exemplar Sample Types" pick list is not configured, the dialog gets an empty
		// sample type list.
		if (listMan.getPickListConfig("Exemplar Sample Types") != null) {
			sampleTypes.addAll(listMan.getPickListConfig("Exemplar Sample Types").getEntryList());
		}
		
		ArrayList<Object> inputSet = new ArrayList<>();
		inputSet.add(indexTypes);
		inputSet.add(configTypes);
		inputSet.add(batchMultiplexTypes);
		inputSet.add(sampleTypes);
		ClientPluginTransferObject cpto = new ClientPluginTransferObject(inputSet);
		
		PluginResult pr = clientCallback.showClientPluginDialog("com.renlavex.gwt.client.plugins.indexmaker.setup.IndexMakerSetupDialog", cpto);
		// If the dialog is not passed, nothing is added and the method ends quietly.
		if (pr.isPassed()) {						
			List<Object> deserialList = new ArrayList<>();
			// Each result is deserialized by its recorded class name and its list items appended;
			// the first item is read as the index options map.
			for (Object result : pr.getResultList()) {
				ClientPluginTransferObject returnResult = (ClientPluginTransferObject) result;
				Object resultObject = returnResult.deserializeObject(Class.forName(returnResult.getObjectClassName()));
				deserialList.addAll((List<?>) resultObject);
			}
			
			if (!deserialList.isEmpty()) {
				Map<String,Object> indexOptions = (Map<String,Object>) deserialList.get(0);
				// The dialog's TaskOptions are copied into a new map so the help key can be added
				// before they are saved as entry options.
				Map<String, String> entryOptions = new HashMap<>((Map<String,String>) indexOptions.get("TaskOptions"));
				entryOptions.put("ENTRY DESCRIPTION KEY", HelpKeys.INDEX_ASSIGNMENT.toString());
				
				NotebookExperimentManager eNotebookManager = dataMgmtServer.getNotebookExperimentManager(user);
				
				// The embedded index-assignment entry is added at the insertion position on the
				// Sample type and saved once here; its related entry is set later.
				ExperimentPluginEntry indexMakerViewer = notebookExperiment.addExperimentPluginEntry(
						"Index Samples", experimentEntryPosition.getOrder().intValue(),
						"Sample", user);
				notebookExperiment.setEntryOptions(indexMakerViewer, entryOptions, user);
				indexMakerViewer.setRequiresGrabberPlugin(true);
				indexMakerViewer.setOrder(experimentEntryPosition.getOrder());
				indexMakerViewer.setNotebookExperimentTabId(experimentEntryPosition.getNotebookExperimentTabId());
				indexMakerViewer.setShownInTemplate(true);
				indexMakerViewer.setPluginName("com.renlavex.gwt.client.plugins.indexmaker.core.IndexMakerEmbeddedPlugin");
				indexMakerViewer.setEntryHeight(540);
				indexMakerViewer.setDescription(helpText);
				notebookExperiment.setExperimentEntry(indexMakerViewer, user);
				
				// The configured index types are parsed from the same task options the entry uses,
				// and copied into a list that can be joined into error messages.
				List<String> assignedIndexTypes = new ArrayList<>(Arrays.asList(getIndexTypes(entryOptions)));
				
				// Start Optional Index Verifications
				Set<String> errors = new LinkedHashSet<>();
				// Assignments of the configured types; an existing index whose assignment is not
				// in this list is reported as being of an unconfigured type.
				List<RecordModel> assignableIndexAssignments = recordModelInstanceManager.
						addExistingRecords(dataRecordManager.queryDataRecords(
								INDEX_ASSIGNMENT__DATA_TYPE_NAME, INDEX_ASSIGNMENT__INDEX_TYPE__FIELD_NAME, 
								new ArrayList<>(assignedIndexTypes), user));
				
				List<SampleModel> samples = recordModelInstanceManager.addExistingRecordsOfType(attachedSampleRecords, SampleModel.class);
				// The IndexBarcode children must be loaded before sample.get(Children...) can
				// return them.
				recordModelRelationshipManager.loadChildren(samples, IndexBarcodeModel.class);
				List<IndexBarcodeModel> sampleBarcodes = CollectionUtils.flattenCollectionRemoveDuplicates(RecordModelUtil
						.getFromAll(samples, Children.ofType(IndexBarcodeModel.class)));
				if (!sampleBarcodes.isEmpty()) {
					// Loads the IndexAssignment records that the barcodes reference by
					// InputAssignmentRecordId, so getKnownRecordWithId can find them in the checks
					// below.
					recordModelInstanceManager.addExistingRecordsOfType(
							dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT__DATA_TYPE_NAME,
									"RecordId", 
									RecordModelUtil.getValueList(sampleBarcodes, "InputAssignmentRecordId"), user),
							IndexAssignmentModel.class);
					
					
					for (SampleModel sample : samples) {
						Collection<IndexBarcodeModel> indexBarcodes = sample.get(Children.ofType(IndexBarcodeModel.class));
						if (indexBarcodes.isEmpty()) {
							continue;
						}
						
							for (IndexBarcodeModel indexBarcode : indexBarcodes) {
								// Finds the IndexBarcode field tagged as holding several record
								// IDs; the result is an empty string when no field carries that
								// tag.
								String multiAssignmentField = getFieldThatCorrespondsToInputDataTypeMultiRecordId("IndexBarcode");
								// A blank multi-ID field means the barcode references one
								// assignment through InputAssignmentRecordId; an ID that is null,
								// 0 or not among the loaded records is reported as matching no
								// registered index.
								if (StringUtils.isBlank((CharSequence) indexBarcode.getField(multiAssignmentField))) {
									if (indexBarcode.getInputAssignmentRecordId() == null || indexBarcode.getInputAssignmentRecordId() == 0
											|| recordModelInstanceManager.getKnownRecordWithId(indexBarcode.getInputAssignmentRecordId()) == null) {
										errors.add("Sample " + sample.getDataRecordName()
											+ " has an index applied that does not match to any Index registered in the system.");
									}
								
									IndexAssignmentModel indexAssignment = recordModelInstanceManager.wrap(
											recordModelInstanceManager.getKnownRecordWithId(
													indexBarcode.getInputAssignmentRecordId()),
											IndexAssignmentModel.class);
									// Errors go into a LinkedHashSet, so identical messages for
									// the same sample appear once and keep their order.
									if (!assignableIndexAssignments.contains(indexAssignment) && indexAssignment != null) {
										errors.add("Sample " + sample.getDataRecordName()
												+ " has index of type \"" + indexAssignment.getIndexType()
												+ "\" assigned to it. "
												+ "Only indexes of type [" + StringUtils.join(assignedIndexTypes, ",") + "] are configured to be used. "
												+ "Add \"" + indexAssignment.getIndexType() + "\" as a configured index type to continue.");
									}
								} 
								else {
									// The field holds comma-separated record IDs, for example
									// "101,102", and each is checked like a single reference; text
									// that is not a plain number, such as " 102", makes
									// Long.parseLong throw NumberFormatException.
									String[] assignmentStringSplit = ((String) indexBarcode.getField(multiAssignmentField)).split(",");
									for (String split : assignmentStringSplit) {
										Long parsed = Long.parseLong(split);
										if (parsed == null || parsed == 0
												|| recordModelInstanceManager.getKnownRecordWithId(parsed) == null) {
											errors.add("Sample " + sample.getDataRecordName()
												+ " has an index applied that does not match to any Index registered in the system.");
										}
									
										IndexAssignmentModel indexAssignment = recordModelInstanceManager.wrap(
												recordModelInstanceManager.getKnownRecordWithId(parsed),
												IndexAssignmentModel.class);
										if (!assignableIndexAssignments.contains(indexAssignment) && indexAssignment != null) {
											errors.add("Sample " + sample.getDataRecordName()
													+ " has index of type \"" + indexAssignment.getIndexType()
													+ "\" assigned to it. "
													+ "Only indexes of type [" + StringUtils.join(assignedIndexTypes, ",") + "] are configured to be used. "
													+ "Add \"" + indexAssignment.getIndexType() + "\" as a configured index type to continue.");
										}
									}
								}
						}
					}
				}
				// Every collected error is shown before the run is cancelled, so the user sees all
				// problems at once.
				if (!errors.isEmpty()) {
					for (String error : errors) {
						displayError(error);
					}
					throw new UserRequestedCancelServerException();
				}
				
				// Drop samples that have an ancestor sample with an index already applied.
				recordModelExemplarAncestorManager.loadAncestors(samples, "Sample");
				recordModelRelationshipManager.loadChildren(
						CollectionUtils.flattenCollectionRemoveDuplicates(RecordModelUtil.getFromAll(samples, 
						ExemplarAncestors.ofType("Sample"))), "IndexBarcode");
				// An explicit iterator lets samples be removed while iterating without a
				// ConcurrentModificationException.
				Iterator<SampleModel> iterator = samples.iterator();
				while (iterator.hasNext()) {
					RecordModel sample = iterator.next();
					Collection<RecordModel> ancestorSamples = sample.get(ExemplarAncestors.ofType("Sample"));
					if (!CollectionUtils.flattenCollectionRemoveDuplicates(RecordModelUtil.getFromAll(ancestorSamples, Children.ofType(IndexBarcodeModel.class))).isEmpty()) {
						iterator.remove();
					}
				}
				// If every sample was dropped there is nothing left to index, and the run fails
				// with an ELN error.
				if (samples.isEmpty()) {
					throw new ELNException(exemplarContext, "Cannot index: All samples have an ancestor sample with an index applied to it.");
				}
				
				// Relates the embedded entry to the source Sample or Plate entry, saves it again,
				// then stores the experiment; a null client callback is passed on as null.
				indexMakerViewer.setRelatedEntryIdList(Arrays.asList(new Long[]{sampleOrPlateEntry.getExperimentEntryId()}));
				notebookExperiment.setExperimentEntry(indexMakerViewer, user);
				eNotebookManager.storeNotebookExperimentAndRecords(
						this.notebookExperiment, 
						"Adding Aliquot Entry to Experiment", 
						clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
			}
		}
	}
	
	
	/**
	 * Wraps the entry and the experiment as a step and a protocol, and returns the source entry of
	 * the nearest earlier form or table step of the given data type, or null when there is none.
	 */
	public ExperimentEntry getPreviousEntryForDataType(String dataTypeName, ExperimentEntry entry) throws Exception {
		Step activeStep = new EntryStepImpl(notebookExperiment, entry, exemplarContext);
		Protocol activeProtocol = new NotebookProtocolImpl(notebookExperiment, exemplarContext);
		Step previousStep = activeProtocol.getPreviousStep(activeStep, dataTypeName,
				new StepType[]{EntryTypeImpl.FORM, EntryTypeImpl.TABLE});

		if (previousStep == null) {
			return null;
		}
		
		return (ExperimentEntry) previousStep.getSource();
	}
	
	/**
	 * Queries records of inputDataType whose IndexType is one of the types parsed from the task
	 * options and registers them with the given instance manager.
	 */
	public List<RecordModel> getIndiciesOfType(Map<String, String> taskOptions, String inputDataType, RecordModelInstanceManager recordModelInstanceManager) throws RemoteException, NotFound, IoError, ServerException {
		String[] indexTypes = getIndexTypes(taskOptions);
		List<RecordModel> indexes = recordModelInstanceManager.addExistingRecords(
				dataRecordManager.queryDataRecords(
						inputDataType,
						"IndexType",
						Arrays.asList(indexTypes),
						user));
		
		return indexes;
	}

	/**
	 * Reads the attach-index-assignments option, tries the fixed-type pattern and then the
	 * prompted-types pattern, and splits group 1 on pipes; for example "A | B" gives [A, B].
	 */
	private String[] getIndexTypes(Map<String, String> taskOptions) {
		String taskOptionValue = TagUtilities.getTaskOptionValue(AttachIndexAssignmentsTag.ATTACH_INDEX_ASSIGNMENTS, taskOptions);
		// A missing option is matched as an empty string so the matcher is never built on null.
		Matcher matcher = AttachIndexAssignmentsTag.INDEX_TYPE.getRegex().matcher(taskOptionValue != null ? taskOptionValue : "");
		String indexType = "";
		if (matcher.matches()) {
			indexType = matcher.group(1);
		}
		else {
			matcher = AttachIndexAssignmentsTag.PROMPT_INDEX_TYPES.getRegex().matcher(taskOptionValue != null ? taskOptionValue : "");
			if (matcher.matches()) {
				indexType = matcher.group(1);
			}
		}
		// When neither pattern matches, splitting the empty string gives a one-element array
		// holding an empty string.
		return indexType.split("\\s*\\|\\s*");
	}
	
	/**
	 * Returns the name of the first field of the given type whose tag contains the multi-record-ID
	 * marker, or an empty string if no field has it.
	 */
	private String getFieldThatCorrespondsToInputDataTypeMultiRecordId(String outputDataType) throws RemoteException, ServerException {
	    DataFieldDefinitionManager dataFieldDefinitionManager =  this.dataMgmtServer.getDataFieldDefManager(this.user);
	    DataFieldDefinitions outputDataTypeDataFieldDefs = dataFieldDefinitionManager.getDataFieldDefinitions(outputDataType);
	    String fieldThatCorrespondsToInputDataTypeRecordId = "";
	    List<DataFieldDefinition> outputDataTypeDataFieldList = outputDataTypeDataFieldDefs.getDataFieldDefinitionList();
	    for (DataFieldDefinition outputDataTypeFieldDef : outputDataTypeDataFieldList) {
	    	// Spaces are removed from the tag so the marker still matches when written with spaces
	    	// inside it.
	    	String fieldTag = outputDataTypeFieldDef.tag.replaceAll(" ", "");
	    	if (fieldTag.contains("<!--INPUTDATATYPEMULTIRECORDID-->")){
	        	fieldThatCorrespondsToInputDataTypeRecordId = outputDataTypeFieldDef.dataFieldName;
	        	break;
		    }
	    }
	    return fieldThatCorrespondsToInputDataTypeRecordId;
	}

	/**
	 * HTML help shown as the description of the embedded index-assignment entry; it explains the
	 * fill-by-column, fill-by-row and whole-row, column or container drag options.
	 */
	private static String helpText = "<p><strong><span style=\"color: #4169e1; font-size: x-large;\">Assign Indexes to Samples</span></strong></p>\r\n"
			+ "<div>&nbsp;</div>\r\n"
			+ "<div>This&nbsp;entry allows users to define the Index Barcode assignments for each sample. The index&nbsp;assignments are displayed on this entry&nbsp;in the top-right viewing pane. "
			+ "Below this is a list of the current samples to be assigned an index with their related index assignment ID (starting at \"None\").</div>\r\n"
			+ "<div>&nbsp;</div>\r\n"
			+ "<div>The left pane shows all available Index Assignment records that have an Index Assignment Type that matches that which is defined on the&nbsp;entry itself.</div>\r\n"
			+ "<div>&nbsp;</div>\r\n"
			+ "<div>This&nbsp;entry utilizes <strong>Click and Drag</strong>&nbsp;interaction to facilitate the assignment of indices to their respective samples. There are multiple ways to use this feature:</div>\r\n"
			+ "<div>&nbsp;</div>\r\n"
			+ "<div><strong><span style=\"color: #4169e1;\">Multiple Index Drag/Drop:&nbsp;</span></strong></div>\r\n"
			+ "<div>\r\n" + "<ul>\r\n"
			+ "<li><strong>Column Fill: </strong>The selected indices from the left pane will be auto assigned to all samples beginning with the selected sample and continuing to fill sequentially by column. "
			+ "When the end of the column is reached, the first row in the following column is filled and the process begins again.</li>\r\n"
			+ "<li><strong>Row Fill: </strong>The selected indices from the left pane will be auto assigned to all samples beginning with the selected sample and continuing to fill sequentially by row. "
			+ "When the end of the row is reached, the first column in the following row is filled and the process beings again.</li>\r\n"
			+ "</ul>\r\n<div><strong>Note: </strong>The Multiple Indices may be selected using the <div class=\"hint\" style=\"display: inline-block;\" title=\"Hold the [Shift] key with an index selected and "
			+ "select another index, all indices between will be selected\">[Shift+Click]</div> form of selection.</div>\r\n" + "<div>&nbsp;</div>\r\n"
			+ "<div><strong><span style=\"color: #4169e1;\">Single Index Drag/Drop:</span></strong></div>\r\n" + "<ul>\r\n"
			+ "<li><strong>Fill Entire Column: </strong>The selected index will be assigned to the entire column of the sample the index is dragged upon.</li>\r\n"
			+ "<li><strong>Fill Entire Row:&nbsp;</strong>The selected index will be assigned to the entire row of the sample the index is dragged upon.</li>\r\n"
			+ "<li><strong>Fill Entire Container: </strong>All samples in the plate will be filled with the same index.</li>\r\n" + "</ul>\r\n" + "</div>";
}
