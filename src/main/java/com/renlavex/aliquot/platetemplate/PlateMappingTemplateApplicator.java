/*
 * Fills the destination fields of per-sample protocol records from a plate mapping template's well
 * mappings. It then optionally compacts the filled wells. One entry point pairs samples with
 * mappings by source container and source well. The other walks destination wells in plating order
 * and hands mapping groups to samples in sorted order. Both first run setupPlateSettings, which
 * stores the template, resolves protocol field names from field tags and reads the template
 * settings. Both then run setUpFinalDestination, create any missing sample and control protocols,
 * copy mapping values through mapTemplateFieldsToProtocolFields, and end with processCompaction.
 */
package com.renlavex.aliquot.platetemplate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.Location;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AliquotingDataFormTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PlateMappingTemplateApplicator {

	/**
	 * Source of the record model managers, user, client callback, logger and plate mapping
	 * manager; set once by the constructor.
	 */
	private ManagerContext context;
	
	/**
	 * Samples that have no Plate parent, keyed by their storage location barcode or by
	 * UNSTORED_SAMPLE; rebuilt by setUpStoredSamples and read by setupPlatingOrder.
	 */
	protected Multimap<String, RecordModel> storageUnitIdandSamplesInStorage;
	
	/**
	 * Protocols created for samples in the non-positioned path.
	 */
	protected List<RecordModel> createdProtocolModels = new ArrayList<>();
	/**
	 * Every protocol passed through mapTemplateFieldsToProtocolFields is appended here, so a
	 * protocol mapped twice appears twice.
	 */
	protected List<RecordModel> modifiedProtocolsModels = new ArrayList<>();
	/**
	 * Pool of protocols that compaction rearranges; both entry points add to it and nothing in
	 * this class clears it.
	 */
	protected List<RecordModel> allSampleProtocols = new ArrayList<>();
	
	/**
	 * Template destination plate ids that received at least one non-control mapping. Control
	 * creation reads this set, so sample mappings must be applied before controls are created.
	 */
	protected Set<String> destinationPlateIdsWithSamples = new HashSet<>();

	/**
	 * Gates debugInfo output and the field dump in assignProtocolDataBasedOnTemplate.
	 */
	protected boolean debug = false;
	
	protected boolean hasSourcePositions = true;
	
	/**
	 * Protocol field names found by setAliquotingFieldNames from field tags; each stays null when
	 * no tagged field fills that role.
	 */
	protected String newControlField;
	protected String controlTypeField;
	protected String sourcePlateIdField;
	protected String sourceWellPositionField;
	protected String sourceWellRowField;
	protected String sourceWellColumnField;
	protected String targetConcField;
	protected String targetMassField;
	protected String targetVolField;
	protected String destinationPlateIdField;
	protected String destinationWellPositionField;
	protected String destinationWellRowField;
 	protected String destinationWellColumnField;
	protected String destinationPlateRow;
	protected String destinationPlateCol;
	
	/**
	 * Template mapping field name to protocol field name; a value is null when the protocol type
	 * has no field for that role.
	 */
	protected Map<String, String> templateFieldNameToProtocolFieldName;
	/**
	 * Template destination plate id to the final plate name built from an accession barcode;
	 * rebuilt by setUpFinalDestination.
	 */
	protected Map<String, String> destinationPlateNameAndFinalName;
	
	/**
	 * Template-wide targets used when a single mapping carries no value of its own.
	 */
	protected Double targetConcentration = null;
	protected Double targetVolume = null;
	protected Double targetMass = null;
	
	/**
	 * Compaction mode from the template's WellCompaction field. Blank or "None" skips compaction,
	 * and text containing "Row" selects row order.
	 */
	protected String compactPlateType = null;
	/**
	 * Destination plate dimensions; compaction walks rows times columns wells.
	 */
	protected Integer targetNumberOfRows = null;
	protected Integer targetNumberOfCols = null;

	/**
	 * Cleared by setAliquotingFieldNames when no destination well position field is tagged. Row
	 * and column fields are then written instead, and nothing here sets it back to true.
	 */
	protected boolean usingPosition = true;

	protected RecordModelManager recMan;
	
	protected RecordModelInstanceManager                     instMan;
	protected RecordModelTransactionManager                  transMan;
	protected RecordModelRelationshipManager                 relationshipMan;
	
	protected boolean userBroughtSamplesWithPositions = false;
	protected boolean userBroughtTubes = false;
	
	/**
	 * Source id shared by samples that have neither a Plate parent nor a storage location barcode.
	 */
	private static final String UNSTORED_SAMPLE = "Non Plated/Stored Samples";
	private static final String SORT_ON_FIELD = "SortOnField";
	private static final String REVERSE_SORTING_ORDER = "ReverseSortingOrder";
	/**
	 * Template field read by processCompaction; a null value is treated as false.
	 */
	private static final String ALLOW_CONTROLS_TO_SHIFT = "AllowControlsToShift";
	/**
	 * The selected template, set by setupPlateSettings; most methods read it, so that call must
	 * come first.
	 */
	RecordModel                         plateTemplate;

	private DataMgmtServer dataMgmtServer;

	private User user;

	private String dataTypeName;

	private ClientCallbackOperations clientCallback;
	
	private PlateMappingTemplateManager plateMappingMan;
	
	/**
	 * Caches the record model managers and context services; it also assigns the logger, so log
	 * helpers are silent until this has run.
	 */
	protected void setupManagers() throws RemoteException, ServerException, WorkflowException {
		recMan = (RecordModelManager) context.getExemplarContext().getSingletonManager().getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		transMan = recMan.getTransactionManager();
		relationshipMan = recMan.getRelationshipManager();
		dataMgmtServer = context.getDataMgmtServer();
		user = context.getUser();
		clientCallback = context.getClientCallback();
		logger = context.getPluginLogger();
		plateMappingMan = (PlateMappingTemplateManager) context.getManager(PlateMappingTemplateManager.class);
		dataTypeName = plateMappingMan.getProtocolDataTypeName();
	}
	
	
	public PlateMappingTemplateApplicator( ManagerContext context, boolean hasSourcePositions) throws RemoteException, ServerException, WorkflowException {
		this.hasSourcePositions = hasSourcePositions;
		this.context = context;
		this.setupManagers();
	}
	
	/**
	 * Source-position path. Each source container id is looked up in
	 * sourceCollectionIdToTemplateId to find the template's source plate id, and samples are
	 * matched to mappings well by well. Throws when there are no samples.
	 */
	public void applyPlateMappingTemplateHasSourcePos( List<SampleModel> samples, Map<String,String> sourceCollectionIdToTemplateId, PlateMappingTemplateExpModel selectedTemplate ) 
 throws  WorkflowException, ServerException, NotFound, IoError, URISyntaxException, IOException, IllegalCollectionException, CancelException, FilterException, AlreadyExists, InvalidValue, UnsupportedAudioFileException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if(samples == null || samples.isEmpty()) {
			throw new WorkflowException("No samples have been found attached to the task.");
		}
		// Must run first: it stores plateTemplate and resolves the protocol field names that every
		// later step writes through.
		List<String> destPlateIds = setupPlateSettings( selectedTemplate );
		
		// Groups mappings by template source plate and source well. The count per well is the
		// number of protocols each sample at that well needs; for example, three mappings at A1
		// means three protocols.
		Map<String, Multimap<Location, RecordModel>> templatePlateIdToMappings = setupTemplate(plateTemplate);
		Map<String, Map<Location, Integer>> templateIdAndNumberOfReplicatesPerSourceLocation = determineNumberOfReplicatesPerSourcePosition(templatePlateIdToMappings);
				
		//------ at this point the template and destinations are set up, now do the source assignments
		
		setUpFinalDestination(destPlateIds, plateTemplate);
		
		// Tops up each sample's protocols to its well's replicate count and returns samples
		// grouped by source id and location.
		Map<String, Multimap<Location, RecordModel>> sourcePlateIdAndLocationToSample = setupSourceSamples(samples, templateIdAndNumberOfReplicatesPerSourceLocation, sourceCollectionIdToTemplateId, dataTypeName);
		// Sample mappings are applied before the blank-source control mappings, which depend on
		// destinationPlateIdsWithSamples.
		allSampleProtocols.addAll( assignProtocolDataBasedOnTemplate(templatePlateIdToMappings, sourceCollectionIdToTemplateId, sourcePlateIdAndLocationToSample) );
		
		processCompaction();
	}	
	/**
	 * Non-positioned path. Samples are ordered by the template's sort field, then handed out to
	 * destination wells in the template's plating order. Throws when there are no samples.
	 */
	public void applyPlateMappingTemplateNoSourcePos( List<SampleModel> samples, PlateMappingTemplateExpModel selectedTemplate ) 
	throws ServerException, NotFound, IoError, WorkflowException, URISyntaxException, IOException, IllegalCollectionException, CancelException, FilterException, AlreadyExists, InvalidValue, UnsupportedAudioFileException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if(samples == null || samples.isEmpty()) {
			throw new WorkflowException("No samples have been found attached to the task.");
		}
				
		List<String> destPlateIds = setupPlateSettings(selectedTemplate);
		// The sorted order decides which sample gets the first free mapping group.
		samples = PlateMappingTemplateManager.sortBySortField(samples, plateTemplate);
		
		// Left table: destination plate by mapping Description to the mappings in that group.
		// Right table: destination plate by destination well to a single mapping.
		Pair<Table<String, String, List<RecordModel>>, Table<String,Location,RecordModel>> result = setupTemplateThatLacksSourcePositions(plateTemplate);
		Table<String, String, List<RecordModel>> templatePlateIdToSampleMappingAndLocation = result.getLeft();
		setUpFinalDestination(destPlateIds, plateTemplate);
		Table<String,Location,RecordModel> templatePlateIdToLocationAndSampleMapping =  result.getRight();
		// Plain string order, so "P10" sorts before "P2"; this is the order in which plates are
		// filled with samples.
		List<String> destinationPlateIdOrder = getDestinationPlateIdOrder(plateTemplate);
				
		Map<RecordModel, List<RecordModel>> sampleInstancetoModel = setUpNonPositionedSamples(templatePlateIdToSampleMappingAndLocation, templatePlateIdToLocationAndSampleMapping, destinationPlateIdOrder, samples);
		aliquotNonPositionedToPlateLayout(sampleInstancetoModel);
		processCompaction();
	}
	/**
	 * Skips compaction unless a compaction mode other than "None" is set. When controls may not
	 * shift, stationaryControls is true, and that is the default when the template leaves the flag
	 * empty.
	 */
	private void processCompaction() throws ServerException, RemoteException {
		if (!StringUtils.isBlank(compactPlateType) && !"None".equals(compactPlateType)) {
			Boolean shiftControls = (Boolean) plateTemplate.getField(ALLOW_CONTROLS_TO_SHIFT);
			if (shiftControls == null) {
				shiftControls = false;
			}
			compactPlates(this.allSampleProtocols, !shiftControls);
		}
	}
	/**
	 * Gives each distinct template destination plate id a final name built from a fresh accession
	 * barcode. An empty id list leaves the map empty, so later lookups of final names yield null.
	 */
	private void setUpFinalDestination(List<String> destPlateIds, RecordModel plateTemplate) throws ServerException, URISyntaxException, IOException {
		destinationPlateNameAndFinalName = new HashMap<String, String>();
		if (destPlateIds.isEmpty()) {
			return;
		}
		// Duplicates are removed so one barcode is requested per plate. Sorting with
		// AlphaIntegerStringComparator fixes which barcode each plate id receives.
		destPlateIds = new ArrayList<String>(new HashSet<String>(destPlateIds));
		Collections.sort(destPlateIds, new Comparator<String>(){
			@Override
			public int compare(String o1, String o2) {
				return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(o1, o2);
			}});
		// Defaults to true when unset. With the prefix, plate "Dest1" becomes "Dest1" followed by
		// its barcode; without it, the barcode alone is the name.
		Boolean usePrefix = (Boolean) plateTemplate.getField("UseCustomPlatePrefix");
		if(usePrefix == null) {
			usePrefix = true;
		}
		AccessionServiceBasicManager accessionManager = (AccessionServiceBasicManager)context.getManager(AccessionServiceBasicManager.class); ;
		List<String> barcodes = accessionManager.getBarcodes(destPlateIds.size());
		for(String currName : destPlateIds) {
			String name = new String(currName);
			// Barcodes are taken front to back, one per sorted plate id, so the list size matches
			// the id count exactly.
			String barcode = barcodes.remove(0);
			if(usePrefix) {
				name = currName + barcode;
			} else {
				name = barcode;
			}
			destinationPlateNameAndFinalName.put(currName, name);
		}
	}
	/**
	 * Distinct destination plate ids from the template's mappings, in natural string order.
	 */
	private List<String> getDestinationPlateIdOrder(RecordModel plateTemplate) {
		Collection<PlateWellMappingModel> childPlates = plateTemplate.get(Children.ofType(PlateWellMappingModel.class));
		List<String> destPlateIds =  ListUtils.removeDuplicates(RecordModelUtil.getValueList(childPlates, "TargetPlateIdAliq1"));
		Collections.sort(destPlateIds);
		return destPlateIds;
	}
	/**
	 * For each sample, pairs its mappings one-to-one with its protocols in iteration order and
	 * copies the mapping values onto each protocol. setUpNonPositionedSamples has already checked
	 * and topped up the protocol count so it equals the mapping count.
	 */
	private void aliquotNonPositionedToPlateLayout( Map<RecordModel, List<RecordModel>> sampleAndMappings) throws ServerException, RemoteException {

		relationshipMan.loadChildren(sampleAndMappings.keySet(), dataTypeName);
		
		for(RecordModel sampleRecord : sampleAndMappings.keySet()) {
			List<RecordModel> mappingRecs = sampleAndMappings.get(sampleRecord);
			Collection<RecordModel> sampleProtocols = sampleRecord.get(Children.ofType(dataTypeName));
			ArrayList<RecordModel> validProtocols = new ArrayList<>();
			// While a task is active, only protocols whose ActiveWorkflowId belongs to the active
			// workflow count; otherwise every child protocol counts.
			for(RecordModel child : sampleProtocols) {
				if(context.getActiveTask() != null) {
					Long activeWorkflowID = (Long)child.getField("ActiveWorkflowId");
					if(activeWorkflowID == context.getActiveWorkflow().getActiveWorkflowId()) {
						validProtocols.add(child);
					}
				} else {
					validProtocols.add(child);
				}
			}
			Iterator<RecordModel> mappingItr = mappingRecs.iterator();
			Iterator<RecordModel> sampleProtocolItr = validProtocols.iterator();
			
			while(mappingItr.hasNext()) {
				RecordModel mapping = mappingItr.next();
				RecordModel sampleProtocol = sampleProtocolItr.next();
				mapTemplateFieldsToProtocolFields(mapping, sampleProtocol);
			}
		}
	}
	/**
	 * Builds both lookup tables from the template's PlateWellMapping children. A mapping's
	 * Description acts as a group id, so mappings with the same Description on several destination
	 * plates become replicates for one sample.
	 */
	private Pair<Table<String, String, List<RecordModel>>, Table<String,Location,RecordModel>> setupTemplateThatLacksSourcePositions(
			RecordModel plateTemplate) throws RemoteException, ServerException {
		Table<String, String, List<RecordModel>> table = HashBasedTable.create();
		Table<String, Location, RecordModel> table1 = HashBasedTable.create();
		// Single-element list because loadChildren takes a collection.
		ArrayList<RecordModel> stupidList = new ArrayList<>();
		stupidList.add(plateTemplate);
		relationshipMan.loadChildren(stupidList, "PlateWellMapping");
		Collection<RecordModel> templateMappings = plateTemplate.get(Children.ofType("PlateWellMapping"));
		for(RecordModel sampleMapping : templateMappings) {
			String destinationPlateId = (String) sampleMapping.getField("TargetPlateIdAliq1");
			String mappingId = (String) sampleMapping.getField("Description");
			Location destinationLocation = new Location((String) sampleMapping.getField("TargetWellPosAliq1"));
			List<RecordModel> listOfSampleMappings = null;
			// Gets or creates the group list for this plate and Description.
			if (table.get(destinationPlateId, mappingId) == null) {
				listOfSampleMappings = new ArrayList<>();
			}else {
				listOfSampleMappings = table.get(destinationPlateId, mappingId);
				
			}
			listOfSampleMappings.add(sampleMapping);
			table.put(destinationPlateId, mappingId, listOfSampleMappings);
			
			// One mapping per plate and well; a second mapping at the same well replaces the first
			// in this table.
			table1.put(destinationPlateId, destinationLocation, sampleMapping);
			
		}
		return Pair.of(table, table1);
	} 
	/**
	 * Walks each destination plate in order and each of its wells in plating order. For example,
	 * an 8 by 12 plate gives indices 0 to 95. Each well whose mapping is not a control and whose
	 * Description has not yet been used goes to the next sample. That sample receives every
	 * mapping in the group, across all plates. Controls are collected, missing protocols are
	 * created, and controls are then made for plates that received samples.
	 */
	private Map<RecordModel,List<RecordModel>> setUpNonPositionedSamples(Table<String, String, List<RecordModel>> destinationPlateToSampleInstanceToDestinationLocations, Table<String,Location,RecordModel> templatePlateIdToLocationAndSampleInstance, List<String> destinationPlateOrder, List<SampleModel> samples) throws WorkflowException, ServerException, NotFound, IoError, FilterException, AlreadyExists, InvalidValue, URISyntaxException, IOException, UnsupportedAudioFileException {
		Order order = getDestinationPlatingOrder(this.plateTemplate);
		HashSet<String> plateIdsWithSamples = new HashSet<>();
		List<RecordModel> controlMappings = new ArrayList<>();
		Set<String> consumedMappingIds = new HashSet<String>();
		Iterator<SampleModel> sampleItr = samples.iterator();
		Map<RecordModel, List<RecordModel>> sampleAndMappings = new HashMap<>();
		Integer destinationRows = (Integer)plateTemplate.getField("DstPlateSizeRow");
		Integer destinationCols = (Integer)plateTemplate.getField("DstPlateSizeCol");
		for(String destPlate : destinationPlateOrder) {
			for(int i = 0 ; i< destinationRows * destinationCols; i++) {
				Location loc = new Location(i, Pair.of(destinationRows, destinationCols), order);
				RecordModel mappingProtocol = templatePlateIdToLocationAndSampleInstance.get(destPlate, loc);
				if(mappingProtocol == null) {
					debugInfo("Skipping " + loc + " no mapping protocol.");
					continue;
				}
				String mappingId = (String) mappingProtocol.getField("Description");
				Boolean isControl = (Boolean) mappingProtocol.getField("NewControl");
				// Control wells are set aside for createControls and never take a sample.
				if(isControl) {
					controlMappings.add(mappingProtocol);
					debugInfo("Skipping " + loc + " assigned to control.");
					continue;
				}
				// A Description already handed out, from any well or plate, is skipped so each
				// group goes to one sample only.
				if(!consumedMappingIds.add(mappingId)) {
					debugInfo("Skipping " + loc + " already assigned protocol id.");
					continue;
				}
				
				if(sampleItr.hasNext()) {
					RecordModel sample = sampleItr.next();
					debugInfo("Assigning (" + loc + ") to " + sample.getField("SampleId") + " on Plate(" + destPlate + ")");	
					// The column for this Description spans every destination plate, so all of
					// those plates are recorded as holding samples.
					Map<String, List<RecordModel>> destinationTemplateIdsAndMappingsForThisSample = destinationPlateToSampleInstanceToDestinationLocations.column(mappingId);
					List<RecordModel> allMappingsForThisSample = new ArrayList<>();
					for(String destTemplateId : destinationTemplateIdsAndMappingsForThisSample.keySet()) {
						allMappingsForThisSample.addAll(destinationTemplateIdsAndMappingsForThisSample.get(destTemplateId));
						plateIdsWithSamples.add(destTemplateId);
					}
					sampleAndMappings.put(sample, allMappingsForThisSample);
				}else {
					debugInfo("Skipping " + loc + " no sample remaining to assign.");
				}
				
			}
		}
		// Reconciles protocol counts. More active-workflow protocols than mappings is an error, an
		// equal count reuses them, and a smaller count queues the sample once per missing
		// protocol. For example, one existing protocol with three mappings queues the sample
		// twice.
		List<RecordModel> samplesMissingProtocols = new ArrayList<>();
		relationshipMan.loadChildren(sampleAndMappings.keySet(), dataTypeName);
		for(RecordModel sample : sampleAndMappings.keySet()) {
			int numberOfReplicates = sampleAndMappings.get(sample).size();
			Collection<RecordModel> childProtocols = sample.get(Children.ofType(this.dataTypeName));
			ArrayList<RecordModel> validProtocols = new ArrayList<>();
			for(RecordModel child : childProtocols) {
				if(context.getActiveTask() != null) {
					Long activeWorkflowID = (Long)child.getField("ActiveWorkflowId");
					if(activeWorkflowID == context.getActiveWorkflow().getActiveWorkflowId()) {
						validProtocols.add(child);
					}
				} else {
					validProtocols.add(child);
				}
			}
			if( validProtocols.size() > numberOfReplicates) {
				throw new WorkflowException("Found (" + childProtocols.size() + ") expected (" + numberOfReplicates + ") extra protocols of type(" + dataTypeName+ ") for sample(" + sample.getField("SampleId") +")");
			}
			else if (validProtocols.size() == numberOfReplicates) {
				allSampleProtocols.addAll(validProtocols);
				continue;
			}
			for(int i = validProtocols.size(); i < numberOfReplicates; i++) {
				samplesMissingProtocols.add(sample);
			}	
			allSampleProtocols.addAll(validProtocols);
		}
		// New protocols are paired with samples by index, so this relies on the returned list
		// being in the same order as samplesMissingProtocols.
		List<RecordModel> newlyCreatedProtocolModels = this.plateMappingMan.createProtocolsOrSampleDetails(instMan.wrapList(samplesMissingProtocols, SampleModel.class));
		createdProtocolModels.addAll(newlyCreatedProtocolModels);
		allSampleProtocols.addAll(newlyCreatedProtocolModels);
		relationshipMan.loadParents(newlyCreatedProtocolModels, "Sample");
		for(int i = 0; i < samplesMissingProtocols.size(); i++) {
			RecordModel sample = samplesMissingProtocols.get(i);
			RecordModel newlyCreatedProtocolModel = newlyCreatedProtocolModels.get(i);
			// New sample protocols are marked as non-controls when the protocol type has a control
			// flag field.
			if(newControlField != null) {
				newlyCreatedProtocolModel.setField(newControlField, false);//TODO: perhaps make this set values based on what the assignMappingsToSampleProtocols looks like
			}
			sample.add(Child.ref(newlyCreatedProtocolModel));
		}
		// Runs after the sample loop because it needs the full set of plates that received
		// samples.
		createControls(controlMappings, plateIdsWithSamples);
		return sampleAndMappings;
	}

	/**
	 * Creates a control protocol for each control mapping whose destination plate received a
	 * sample. Controls for empty plates are dropped. One barcode is requested per control and
	 * consumed in list order.
	 */
	private void createControls(List<RecordModel> controlMappings, HashSet<String> plateIdsWithSamples) throws NotFound, IoError, ServerException, WorkflowException, URISyntaxException, IOException, UnsupportedAudioFileException {
		ArrayList<RecordModel> toCreate = new ArrayList<>();
		for(RecordModel controlMapping : controlMappings) {
			String destPlate = (String)controlMapping.getField("TargetPlateIdAliq1");
			if(!plateIdsWithSamples.contains(destPlate)) {
				continue;
			}
			toCreate.add(controlMapping);
		}
		
		if(toCreate.isEmpty()) {
			return;
		}
		
		AccessionServiceBasicManager accessionManager = (AccessionServiceBasicManager)context.getManager(AccessionServiceBasicManager.class); ;
		List<String> barcodes = accessionManager.getBarcodes(toCreate.size());
		for(RecordModel controlMapping : toCreate) { 
			String barcode = barcodes.remove(0);
			plateMappingMan.createControlProtocolOrSampleDetails(controlMapping, barcode, this);
		}
	}

	/**
	 * Only "row", in any letter case, selects row order; every other value falls back to column
	 * order.
	 */
	private Order getDestinationPlatingOrder( RecordModel plateTemplate ) {
		String stringOrder = (String)plateTemplate.getField("DestinationPlatingOrder");
		if(stringOrder.equalsIgnoreCase("row")) {
			return Order.ROW;
		}
		return Order.COLUMN;
	}
	/**
	 * Stores the template and resolves protocol field names from tags. It then reads compaction
	 * mode, plate size and targets, and records the plate size as an entry or task option. It
	 * returns one destination plate id per well mapping, duplicates included. A template without
	 * mappings only produces a warning.
	 */
	protected List<String> setupPlateSettings(PlateMappingTemplateExpModel selectedTemplate) throws RemoteException, ServerException, NotFound, IoError, WorkflowException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		
		this.plateTemplate = selectedTemplate;
		setAliquotingFieldNames(dataTypeName, plateMappingMan.getProtocolFieldNames());
		
		//----- Handle some various settings up front for dialogs etc.
		
		Collection<PlateWellMappingModel> plateWellMappingChildren = selectedTemplate.get(Children.ofType(PlateWellMappingModel.class));
		if(plateWellMappingChildren.isEmpty()) {
			displayWarning("No plate well mapping exists. Treating the template as manual placement.");
		}
		List<String> destPlateIds = RecordModelUtil.getValueList(plateWellMappingChildren, "TargetPlateIdAliq1");
		
		if("Directory".equals( dataTypeName )) {
			throw new WorkflowException(dataTypeName +  " is not a valid protocol type.");
		}
		//get compaction direction from the template
		this.compactPlateType = (String) selectedTemplate.getField("WellCompaction");

		//destination plate size
		this.targetNumberOfRows = (Integer) selectedTemplate.getField("DstPlateSizeRow");
		this.targetNumberOfCols = (Integer) selectedTemplate.getField("DstPlateSizeCol");
		this.targetConcentration = (Double) selectedTemplate.getField("TargetConcentration");
		this.targetVolume = (Double) selectedTemplate.getField("TargetVol");
		// Target mass is reset on every call rather than read from the template.
		this.targetMass = null;
		// Stored as text such as "ROWS(8), COLUMNS(12)".
		plateMappingMan.setEntryOrTaskOption("ALIQUOT MAKER PLATE SIZE", "ROWS("+targetNumberOfRows+"), COLUMNS("+targetNumberOfCols+")");
		plateMappingMan.commitEntryOrTaskOption();
		return destPlateIds;
	}
	/**
	 * Moves protocols into the lowest wells of their destination plate in the chosen order without
	 * changing their plate ids. The first plate is compacted from its first well; once its
	 * protocols run out, the walk moves to the next plate. For example, in column order, protocols
	 * at A1, C1 and E1 end up at A1, B1 and C1.
	 */
	protected void compactPlates(List<RecordModel> allResultingProtocols, boolean stationaryControls) throws ServerException, RemoteException {
		Order order;
		if ( this.compactPlateType.contains( "Row" ) ) {
			order = Order.ROW;
		} else {
			order = Order.COLUMN;
		}
	
		Map<String,Map<Location,RecordModel>> destinationPlateAndDestinationLocationToProtocol = new HashMap<String,Map<Location,RecordModel>>();
	
		// Indexes protocols by destination plate and current well; protocols with no plate id or
		// no well are left out of compaction.
		for(RecordModel protocol : allResultingProtocols) {
			String plateId = (String) protocol.getField( this.destinationPlateIdField );
			if(plateId == null) {
				continue;
			}
			Map<Location, RecordModel> mappingsForDestinationPlate = destinationPlateAndDestinationLocationToProtocol.get(plateId);
			if(mappingsForDestinationPlate == null) {
				mappingsForDestinationPlate = new HashMap<Location,RecordModel>();
				destinationPlateAndDestinationLocationToProtocol.put(plateId, mappingsForDestinationPlate);
			}
			Location destLoc;
			if(this.usingPosition) {
				String position = (String)protocol.getField(destinationWellPositionField);
				if(StringUtils.isEmpty(position)) {
					debugInfo("No destination position for " + protocol.getField("SampleId"));
					continue;
				}
				destLoc = new Location(position);
			} else {
				// Without a position field the well text is the row value followed by the column
				// value.
				String position = (String) protocol.getField(destinationWellRowField) + protocol.getField(destinationWellColumnField);
				if(StringUtils.isEmpty(position)) {
					debugInfo("No destination position for " + protocol.getField("SampleId"));
					continue;
				}
				destLoc =  new Location( position );
			}
			
			mappingsForDestinationPlate.put(destLoc, protocol);
		}
	
		List<String> destPlateIds = new ArrayList<String>(destinationPlateAndDestinationLocationToProtocol.keySet());
		destPlateIds.remove( null );
		destPlateIds.remove( "" );
		Collections.sort( destPlateIds );
		if ( destPlateIds.isEmpty() ) {
			return;
		}
	
		// Each plate's occupied wells, sorted in compaction order, are the source queue from which
		// wells are refilled.
		Map<String, Iterator<Location>> finalListOfCurrentlyOccupiedLocations = new HashMap<String, Iterator<Location>>();
		for ( String destPlateId : destPlateIds ) {
			List<Location> existingOccupiedLocations = new ArrayList<Location>( destinationPlateAndDestinationLocationToProtocol.get( destPlateId ).keySet() );
			Location.sort( existingOccupiedLocations, order );
			finalListOfCurrentlyOccupiedLocations.put( destPlateId, existingOccupiedLocations.iterator() );
		}
	
		Iterator<String> plateIdsInOrder = destPlateIds.iterator();
		String destPlate = plateIdsInOrder.next();
		Iterator<Location> occupiedLocations = finalListOfCurrentlyOccupiedLocations.get( destPlate );
		//so we start with plates first, we start at the first location of each plate (depends on the direction given in
		//the compaction direction combo box
		for ( int i = 0; i < this.targetNumberOfRows * this.targetNumberOfCols; i++ ) {
			Location loc = new Location( i, Pair.of( this.targetNumberOfRows, this.targetNumberOfCols ), order );
			//check to see if the current position is occupied by a control
			if ( stationaryControls ) {
				RecordModel currentlyAtLocation = destinationPlateAndDestinationLocationToProtocol.get(destPlate).get(loc);
				this.debugInfo(loc + ": has " + ((currentlyAtLocation==null)? "Nothing" : currentlyAtLocation.getField("SampleId") ));
				if(currentlyAtLocation != null) {
					Boolean isCurrentlyOccupiedbyControl = (Boolean)currentlyAtLocation.getField(this.newControlField);
					if ( ( isCurrentlyOccupiedbyControl != null ) && isCurrentlyOccupiedbyControl ) {
						this.debugInfo(loc + ": has a control, skipping compaction. ");
						continue;
					}
				}
			}
			//loop through positions
			if ( occupiedLocations.hasNext() ) {
				// we need to get the least available occupied location and map it to the first available space on the destination plate
				Boolean isControl = null;
				RecordModel sample = null;
				Location occupiedLocation = null;
				// With stationary controls, controls in the queue are passed over. If the last
				// remaining entry is a control, the loop stops on it and the check below declines
				// the assignment.
				while ( occupiedLocations.hasNext() ) { // looping through, moving occupied local to the next available location
					occupiedLocation = occupiedLocations.next();
					sample = destinationPlateAndDestinationLocationToProtocol.get(destPlate).get(occupiedLocation);
					isControl = (Boolean) sample.getField(this.newControlField);
					if ( !stationaryControls ) {
						break;
					}
					if ( isControl == null || isControl == false || !occupiedLocations.hasNext() ){
						break;
					}
				}
	
				if ( sample != null && ( !stationaryControls || isControl == null || isControl == false ) ) {
	
					this.debugInfo(loc + ": is being assigned to " + sample.getField("SampleId") + "which was at " + occupiedLocation);
	
					// Only the well fields are rewritten; the destination plate id stays as it
					// was.
					if(usingPosition) {
						sample.setField(destinationWellPositionField, loc.getAsString());
					}else {
						sample.setField(destinationWellRowField,loc.left);
						sample.setField(destinationWellColumnField, loc.right);
					}
				} else {
					this.debugInfo(loc + ": is being skipped, no sample to assign.");
				}
			} else {
				//we ran out of samples on this plate, move on to the next plate if there is one
				if ( !plateIdsInOrder.hasNext() ) {
					//then we are done since there arent anymore plates
					break;
				} else {
					destPlate = plateIdsInOrder.next();
					this.debugInfo( "Moving to next plate: " + destPlate );
					occupiedLocations = finalListOfCurrentlyOccupiedLocations.get( destPlate );
					// Set to -1 so the loop increment restarts the walk at the first well of the
					// next plate.
					i=-1;
					//start over at the first location of the next plate
				}
			}
		}
	
	}
	/**
	 * Maps each source container id to a template source plate id. Source ids are the samples'
	 * Plate parents plus storage units from setUpStoredSamples. A single source takes the first
	 * sorted template id. With several sources, the user picks them one at a time, and the i-th
	 * pick receives the i-th sorted template id.
	 */
	protected HashMap<String, String> setupPlatingOrder( List<RecordModel> samples, Set<String> templateIds ) throws IllegalCollectionException, WorkflowException, ServerException, RemoteException, CancelException {
		
		ArrayList<String> templateIdsInOrder = new ArrayList<String>( templateIds );
		// Null and empty ids are removed before sorting, because the sort cannot compare a null
		// id.
		templateIdsInOrder.remove( null );
		templateIdsInOrder.remove( "" );
		Collections.sort( templateIdsInOrder );
		
		HashMap<String,String> sourceCollectionIdToTemplateId = new HashMap<String,String>();
		Set<RecordModel> parentPlates = new HashSet<RecordModel>();
		for(RecordModel sample: samples) {
			parentPlates.addAll( sample.get(Parents.ofType("Plate")) );
		}
		setUpStoredSamples( samples );
		Set<String> storageUnitIds = this.storageUnitIdandSamplesInStorage.keySet();
		List<String> parentPlateIds = new ArrayList<String>();
		for(RecordModel parentPlate : parentPlates) {
			parentPlateIds.add( (String)parentPlate.getField("PlateId") );
			// A plate id equal to a storage unit id would make the two sources indistinguishable
			// in the returned map, so this is rejected.
			if(storageUnitIds.contains((String)parentPlate.getField("PlateId"))) {
				throw new WorkflowException(" The Apply Plate Mapping Template is not compatable with plates and storage units that share the " +
						"same identifier. Please change the name of one of the records: " + parentPlate.getField("PlateId") );
			}
		}
		Integer expectedNumberOfSources = (Integer) plateTemplate.getField("NumberOfPlates");
		
		parentPlateIds.addAll(storageUnitIds);
		if ( parentPlateIds.size() == 1 ) {
			sourceCollectionIdToTemplateId.put( parentPlateIds.get(0), templateIdsInOrder.get(0) );
		} else {
			// Captured before the loop because each pick removes the chosen id from the list shown
			// in the next dialog, so a source cannot be picked twice.
			int parentPlateSize = parentPlateIds.size();
			int templateIdNum = 0;
			for(int i = 0; i < parentPlateSize; i++) {
				List result = context.getClientCallback().showListDialog( "Please select source #" + (i+1) + " to apply the template to.", parentPlateIds, false, context.getUser() );
				if ( result == null ) {
					throw new CancelException();
				}
				Object plateId = ListUtils.getOne( result, true );
				parentPlateIds.remove( plateId );
				// Picks are compared against the template's NumberOfPlates. For example, with two
				// template ids and NumberOfPlates 2, a third pick throws. With NumberOfPlates 3,
				// the third pick is accepted but left without a template id.
				if(templateIdNum >= expectedNumberOfSources) { //more plates selected than the template allows for
					templateIdNum = 0;
					throw new WorkflowException("The selected mapping template expected " + templateIdsInOrder.size() + " source containers, "
							+ "but there are # containers attached.\u00a0 Please use a template appropriate for " + templateIdsInOrder.size() + " containers or less.");
				} else if(templateIdNum >= templateIdsInOrder.size() ) {
					templateIdNum++;
				} else {
					sourceCollectionIdToTemplateId.put( (String)plateId, templateIdsInOrder.get(templateIdNum) );
					templateIdNum++;
				}
			}
		}
		return sourceCollectionIdToTemplateId;
	}
	/**
	 * Groups samples without a Plate parent by storage location barcode. A sample with no barcode,
	 * or whose location string is null, goes under UNSTORED_SAMPLE; samples on plates are not
	 * recorded here.
	 */
	void setUpStoredSamples( List<RecordModel> samples ) throws ServerException, RemoteException {
		this.storageUnitIdandSamplesInStorage = HashMultimap.create();
		for(RecordModel sample : samples) {
			Collection<RecordModel> plateParents = sample.get(Parents.ofType("Plate"));
			if(plateParents.isEmpty()) {
				if(StringUtils.isBlank((String) sample.getField("StorageLocationBarcode"))){
					storageUnitIdandSamplesInStorage.put(UNSTORED_SAMPLE, sample );
					continue;
				}
				Location samplesLocation = new Location( sample.getFields() );
				if(samplesLocation.toString() == null) {
					storageUnitIdandSamplesInStorage.put(UNSTORED_SAMPLE, sample );
				}else {
					storageUnitIdandSamplesInStorage.put((String) sample.getField("StorageLocationBarcode"), sample);
				}
			}
		}
	}
	/**
	 * Counts mappings per source location for each template plate id. For example, two mappings at
	 * B3 give B3 the value 2. Mappings without a source well are counted under the null location.
	 */
	protected Map<String, Map<Location, Integer>> determineNumberOfReplicatesPerSourcePosition(Map<String, Multimap<Location, RecordModel>> plateIdToPlateMappings) {
		Map<String, Map<Location, Integer>> result = new HashMap<String, Map<Location, Integer>>();

		for (String templateId : plateIdToPlateMappings.keySet()) {
			Multimap<Location, RecordModel> locationsToProtocols = plateIdToPlateMappings.get(templateId);
			Map<Location, Integer> resultForPlate = new HashMap<>();
			for (Location loc : locationsToProtocols.keySet()) {
				resultForPlate.put(loc, locationsToProtocols.get(loc).size());
			}
			result.put(templateId, resultForPlate);
		}
		return result;
	}

	/**
	 * Returns 0 when the template plate id has no entry, including a source that was never given a
	 * template id, so such samples are left untouched. A known template with no mapping at the
	 * well yields 1.
	 */
	protected int getNumberOfReplicatesForSourceWellOnPlate(Location position, String templatePlateId, Map<String, Map<Location, Integer>> numberOfReplicatesMap) {
		if (numberOfReplicatesMap.get(templatePlateId) == null) {
			return 0;
		}
		Integer amount = numberOfReplicatesMap.get(templatePlateId).get(position);
		if (amount == null) {
			return 1;
		}
		return amount.intValue();
	}
	/**
	 * For each source container, applies its template plate's mappings to the samples at matching
	 * wells. The mappings grouped under the blank template plate id are then turned into new
	 * control protocols. This order matters because control creation reads the plates that samples
	 * were sent to.
	 */
	protected List<RecordModel> assignProtocolDataBasedOnTemplate(Map<String,Multimap<Location, RecordModel>> plateIdsToProtocolMappings, Map<String, String> sourceCollectionIdToTemplateId, Map<String,Multimap<Location,RecordModel>> sourcePlateIdToLocationAndSample) throws WorkflowException, ServerException, NotFound, IoError, IllegalCollectionException, URISyntaxException, IOException, UnsupportedAudioFileException {
		//now do the assignment
		List<RecordModel> finalProtocolsBeforeCompaction = new ArrayList<>();
		for(String sourcePlateId : sourceCollectionIdToTemplateId.keySet()) {
			String templateId = sourceCollectionIdToTemplateId.get(sourcePlateId);
			Multimap<Location, RecordModel> protocolMappings = plateIdsToProtocolMappings.get(templateId);//get all mappings on this template
			Multimap<Location, RecordModel> sourceLocationAndSample = sourcePlateIdToLocationAndSample.get(sourcePlateId);
			finalProtocolsBeforeCompaction.addAll(assignMappingsToSampleProtocols(protocolMappings, sourceLocationAndSample));//assign the mappings to the sample protocols

		}
		if(plateIdsToProtocolMappings.get("") != null){
			Multimap<Location, RecordModel> protocolMappings = plateIdsToProtocolMappings.get("");
			finalProtocolsBeforeCompaction.addAll(assignMappingsToNewControlProtocols(protocolMappings));
		}
		// Debug only: shows every field of each resulting protocol as a {name=value,...} string.
		if(debug) {
			for(RecordModel protocol : finalProtocolsBeforeCompaction) {
				StringBuffer sb = new StringBuffer("{");
				Map<String, Object> fields = protocol.getFields();
				for(String fieldName : protocol.getFields().keySet()) {
					sb.append(fieldName + "=" + fields.get(fieldName) + ",");
				}
				sb.append("}");
				displayInfo(sb.toString());
			}
		}
		return finalProtocolsBeforeCompaction;
	}
	/**
	 * Reads NewControl from the first mapping only, so all mappings at one location are treated as
	 * agreeing.
	 */
	protected boolean isControl(Collection<RecordModel> templateProtocolsForCurrentLocation) {
		return (Boolean)templateProtocolsForCurrentLocation.iterator().next().getField("NewControl");
	}
	/**
	 * Visits source locations in sorted order. For each one, it pairs the template mappings with
	 * the active-workflow protocols of the sample found there. The two counts must match or the
	 * method throws. A location with no sample but a control mapping gets newly created control
	 * protocols, one per mapping, each with its own barcode.
	 */
	protected List<RecordModel> assignMappingsToSampleProtocols( Multimap<Location, RecordModel> protocolMappings, Multimap<Location,RecordModel> sourceLocationAndSample) throws NotFound, IoError, ServerException, WorkflowException, IllegalCollectionException, URISyntaxException, IOException, UnsupportedAudioFileException {
		List<RecordModel> finalProtocolsBeforeCompaction = new ArrayList<>();
		if (protocolMappings == null || protocolMappings.isEmpty()) {
			return new ArrayList<>();
		}

		ArrayList<Location> allLocationsforProtocols = new ArrayList<Location>(protocolMappings.keySet());
		relationshipMan.loadChildren(sourceLocationAndSample.values(), dataTypeName);
		Collections.sort( allLocationsforProtocols );
		for (Location currentLocation : allLocationsforProtocols) {
			Collection<RecordModel> templateProtocolsForCurrentLocation = protocolMappings.get(currentLocation);
			boolean isControl = isControl(templateProtocolsForCurrentLocation);
			if(templateProtocolsForCurrentLocation == null) {
				this.debugInfo("No template protocol for location " + currentLocation + " skipping mapping.");
				continue;
			}
			Collection<RecordModel> samplesAtThatSourceLocation = sourceLocationAndSample.get(currentLocation);
			// More than one sample at a source well is reported but not rejected; only one of them
			// is used.
			if (samplesAtThatSourceLocation != null && samplesAtThatSourceLocation.size() > 1) {
				displayWarning("Unusual behavior: " + samplesAtThatSourceLocation.size() + " samples are located at " + currentLocation + " on source object");
			}
			
			RecordModel sample = (RecordModel) ListUtils.getOne(samplesAtThatSourceLocation, false);
			if(sample != null) {
				Collection<RecordModel> protocolsForSample= sample.get(Children.ofType(this.dataTypeName));
				ArrayList<RecordModel> validProtocols = new ArrayList<>();
				for(RecordModel child : protocolsForSample) {
					if(context.getActiveTask() != null) {
						Long activeWorkflowID = (Long)child.getField("ActiveWorkflowId");
						if(activeWorkflowID == context.getActiveWorkflow().getActiveWorkflowId()) {
							validProtocols.add(child);
						}
					} else {
						validProtocols.add(child);
					}
				}
				if(templateProtocolsForCurrentLocation.size() != validProtocols.size()) {
					throw new WorkflowException("Size mismatch between expected template protocol (" + templateProtocolsForCurrentLocation.size() + ") and sample protocols (" + protocolsForSample.size() + ") at the location " + currentLocation );
				}
				// Pairing follows the collections' iteration order, so which protocol receives
				// which replicate mapping is not fixed.
				Iterator<RecordModel> templateProtocolItr = templateProtocolsForCurrentLocation.iterator();
				Iterator<RecordModel> sampleProtocolItr = validProtocols.iterator();
				while(templateProtocolItr.hasNext() && sampleProtocolItr.hasNext()) {
					RecordModel templateProtocol = templateProtocolItr.next();
					RecordModel sampleProtocol = sampleProtocolItr.next();
					mapTemplateFieldsToProtocolFields(templateProtocol, sampleProtocol);
					finalProtocolsBeforeCompaction.add(sampleProtocol);
				}
			} else { //created new control protocol
				if(isControl) {
					AccessionServiceBasicManager accessionMan = (AccessionServiceBasicManager) this.context.getManager(AccessionServiceBasicManager.class);
					List<String> barcodes = accessionMan.getBarcodes(templateProtocolsForCurrentLocation.size());
					for(RecordModel templateModel: templateProtocolsForCurrentLocation) {
						String barcode = barcodes.remove(0);
						RecordModel newControl = plateMappingMan.createControlProtocolOrSampleDetails(templateModel, barcode, this);
						mapTemplateFieldsToProtocolFields(templateModel, newControl);
						finalProtocolsBeforeCompaction.add(newControl);
					}
				}
			}
		}
		return finalProtocolsBeforeCompaction;
	}
	/**
	 * Mappings stored under the null location are those with no source well. A control protocol is
	 * created only for the ones whose destination plate already holds a sample, and each receives
	 * one barcode and the template values.
	 */
	protected List<RecordModel> assignMappingsToNewControlProtocols( Multimap<Location, RecordModel> protocolMappings)throws NotFound, IoError, ServerException, WorkflowException, URISyntaxException, IOException, UnsupportedAudioFileException {
		List<RecordModel> finalProtocolsBeforeCompaction = new ArrayList<>();
		Collection<RecordModel>templateProtocolsForControls = protocolMappings.get(null);
		//null should be all of the control protocols that need to be created
		//so we wll create all the control protocols with this loop
		ArrayList<RecordModel> toCreate = new ArrayList<>();
		for (RecordModel templateModel: templateProtocolsForControls  ){
			if(destinationPlateIdsWithSamples.contains((String) templateModel.getField("TargetPlateIdAliq1"))) {
				toCreate.add(templateModel);
			}
		}
		AccessionServiceBasicManager accessionMan = (AccessionServiceBasicManager) this.context.getManager(AccessionServiceBasicManager.class);
		List<String> barcodes = accessionMan.getBarcodes(toCreate.size());
		
		for ( RecordModel templateModel: toCreate ) {
			String barcode = barcodes.remove(0);
			 RecordModel newControl = plateMappingMan.createControlProtocolOrSampleDetails(templateModel, barcode, this);
			 mapTemplateFieldsToProtocolFields(templateModel, newControl); 
			 finalProtocolsBeforeCompaction.add(newControl);
		}
		return finalProtocolsBeforeCompaction;
	}

	/**
	 * Copies one mapping's values onto one protocol. The tagged fields come first, then the
	 * destination well, then the final plate name, then the targets and plate size. It also
	 * records destination plates that received a sample and logs the protocol as modified.
	 */
	void mapTemplateFieldsToProtocolFields(RecordModel templateProtocol, RecordModel sampleProtocol) throws ServerException, RemoteException {
		for(String templateField : templateFieldNameToProtocolFieldName.keySet() ) {
			Object value = templateProtocol.getField(templateField);
			String exemplarFieldName = templateFieldNameToProtocolFieldName.get(templateField);
			// An entry whose protocol field is named IsControl is never written by this loop.
			if("IsControl".equals(exemplarFieldName)) {
				if(templateProtocol.getField("IsControl") != null && (Boolean) templateProtocol.getField("IsControl")) {
					value = Boolean.TRUE;
				}else {
					value = false;
				}
				continue;
			}
			if(exemplarFieldName == null) { 
				continue;
			}
			sampleProtocol.setField(exemplarFieldName, value);
		}
		// With a position field the mapping's destination well is copied as text.
		if(usingPosition) {
			Object value = templateProtocol.getField("TargetWellPosAliq1");
			String exemplarFieldName = templateFieldNameToProtocolFieldName.get("TargetWellPosAliq1");
			if(exemplarFieldName == null) {//field doesn't exist on protocol
				displayInfoOnce(destinationWellPositionField + " position field not found on protocol type " + dataTypeName + ".");
			}
			sampleProtocol.setField(exemplarFieldName, value);
			debugInfo(sampleProtocol.getField("SampleId") + " SAMPLE ASSIGNED TO " + value);
		}else {
			// Without a position field the row and column are taken from the destination well
			// position of the mapping.
			Location position = new Location((String) templateProtocol.getField("TargetWellPosAliq1"));
			debugInfo(sampleProtocol.getField("SampleId") + " SAMPLE ASSIGNED TO " + position);
			sampleProtocol.setField(destinationWellRowField, position.left);
			sampleProtocol.setField(destinationWellColumnField, position.right);
		}
		// Outside "Pool to Tube(s)" plating, the template plate id written by the loop above is
		// replaced with its final barcode name. This must come after the loop, because it reads
		// the value the loop wrote.
		PlateMappingTemplateExpModel mapping = instMan.wrap(plateTemplate, PlateMappingTemplateExpModel.class);
		if(!"Pool to Tube(s)".equals(mapping.getPlatingMethod())) {//not pool to tubes
			debugInfo("Fetching " + this.destinationPlateIdField + " from sample Protocol");
			String currPlateId = (String) sampleProtocol.getField(this.destinationPlateIdField);
			debugInfo("Current dest:" + currPlateId);
			String finalPlateId = this.destinationPlateNameAndFinalName.get(currPlateId);
			debugInfo("Setting final destination: " + finalPlateId);
			sampleProtocol.setField(destinationPlateIdField, finalPlateId);
		}
		// Only non-control mappings mark their template destination plate as holding samples; the
		// template id, not the final name, is recorded.
		if(!(Boolean) templateProtocol.getField("NewControl")) {
			destinationPlateIdsWithSamples.add((String) templateProtocol.getField("TargetPlateIdAliq1"));
		}
		if(this.targetMassField != null && this.targetMass != null) {
			sampleProtocol.setField(targetMassField, targetMass);
		}
		
		// A volume on the mapping itself wins over the template-wide volume.
		if(this.targetVolField != null) {
			if(templateProtocol.getField( "TargetVol" ) != null) {
				Double targetVolVal = (Double) templateProtocol.getField( "TargetVol" );
				if(targetVolVal != null) {
					sampleProtocol.setField(targetVolField, targetVolVal);
				}
			}else if(this.targetVolume != null) {
				sampleProtocol.setField(targetVolField, targetVolume);
			}
		}
		if(this.targetConcField != null) {
			if(templateProtocol.getField("TargetConcentration") != null) {//if the template has a target concentration value specified, it is used
				Double targetConcentrationVal = (Double) templateProtocol.getField("TargetConcentration");
				if(targetConcentrationVal != null) {
					sampleProtocol.setField(targetConcField, targetConcentrationVal);
				}
			} else if(this.targetConcentration != null) {
				//otherwise it uses the value from the template instead
				sampleProtocol.setField(targetConcField, targetConcentration);
			}
		}
		// Destination plate dimensions are copied only when the protocol type tags fields for
		// them.
		if(this.destinationPlateRow!=null) {
			Integer destRows = (Integer)plateTemplate.getField("DstPlateSizeRow");
			sampleProtocol.setField(this.destinationPlateRow, destRows);
		}
		if(this.destinationPlateCol!=null) {
			Integer destCols = (Integer)plateTemplate.getField("DstPlateSizeCol");
			sampleProtocol.setField(this.destinationPlateCol, destCols);
		}
		modifiedProtocolsModels.add(sampleProtocol);
		
	}
	/**
	 * Groups samples by source id and well. The source id is the parent plate's PlateId, else the
	 * storage barcode, else UNSTORED_SAMPLE. Missing protocols are then created so each sample has
	 * one per mapping at its well. Only newly created protocols are added to allSampleProtocols
	 * here.
	 */
	protected Map<String, Multimap<Location,RecordModel>> setupSourceSamples(List<SampleModel> samples, Map<String,Map<Location,Integer>> templateIdAndNumberOfReplicatesPerSourceLocation, Map<String,String> sourceCollectionIdToTemplateId, String protocolName) throws RemoteException, ServerException, FilterException, IoError, NotFound, AlreadyExists, InvalidValue, WorkflowException, UnsupportedAudioFileException {
		Map<String, Multimap<Location,RecordModel>> sourceIdAndLocationToSampleModelMap = new HashMap<String, Multimap<Location,RecordModel>>();
		List<RecordModel>samplesMissingProtocols = new ArrayList<>();
		Integer sourceRows = (Integer) plateTemplate.getField("SrcPlateSizeRow");
		Integer sourceCols = (Integer) plateTemplate.getField("SrcPlateSizeCol");
		// Source wells in row order, handed out to unstored samples that have no position.
		List<Location> availableLocs = availableLocations(Pair.of(sourceRows, sourceCols), Order.ROW);
		Iterator<Location> nextAvailableLoc = availableLocs.iterator();
		relationshipMan.loadChildren(samples, protocolName);
	 	for(RecordModel sample : samples) {
	 		Collection<RecordModel> parentPlate = sample.get(Parents.ofType("Plate"));
	 		String storedId = null;
	 		if(parentPlate.isEmpty()) {
	 			String storageLocationBarcode = (String) sample.getField("StorageLocationBarcode");
				if(StringUtils.isBlank(storageLocationBarcode)) {
					storageLocationBarcode = UNSTORED_SAMPLE;
				}
				storedId = storageLocationBarcode;
	 		} else {
	 			storedId = (String) ((RecordModel) sample.get(Parent.ofType("Plate"))).getField("PlateId");
	 		}
	 		
	 		Multimap<Location, RecordModel> locationToSampleModel = sourceIdAndLocationToSampleModelMap.get(storedId);
	 		if(locationToSampleModel == null){
	 			locationToSampleModel = HashMultimap.create();
	 			sourceIdAndLocationToSampleModelMap.put(storedId, locationToSampleModel);
	 		}
	 		Location sampleLoc = new Location( sample.getFields() );
	 		// A sample without a readable position is allowed only when unstored. It takes the
	 		// next location from the shared iterator, so successive such samples get successive
	 		// wells.
	 		if("null".equals(sampleLoc.toString())) {
	 			if(!UNSTORED_SAMPLE.equals(storedId)) {
	 				throw new WorkflowException("Sample " + sample.getField("SampleId") + " has an invalid position.");
	 			}
	 			sampleLoc = nextAvailableLoc.next();
	 			displayInfo("Sample(" + sample.getField("SampleId") + ") assigned to SOURCE position(" + sampleLoc + ").");
	 		}
	 		locationToSampleModel.put(sampleLoc, sample);
	 		
	 		String templateId = sourceCollectionIdToTemplateId.get(storedId);
	 		int numberOfReplicates = getNumberOfReplicatesForSourceWellOnPlate( sampleLoc, templateId, templateIdAndNumberOfReplicatesPerSourceLocation );
	 		if ( numberOfReplicates==0 ) {
	 			continue; //dont mess with this
	 		}
	 		Collection<RecordModel> childProtocols = sample.get(Children.ofType( protocolName ));
			List<RecordModel> validProtocols = new ArrayList<>();
			for(RecordModel child : childProtocols) {
				if(context.getActiveTask() != null) {
					Long activeWorkflowID = (Long)child.getField("ActiveWorkflowId");
					if(activeWorkflowID == context.getActiveWorkflow().getActiveWorkflowId()) {
						validProtocols.add(child);
					}
				} else {
					validProtocols.add(child);
				}
			}
		
			// Same count rule as the non-positioned path. For example, a well with two mappings
			// and a sample with no active protocols queues the sample twice.
			if( validProtocols.size() > numberOfReplicates) {
				throw new WorkflowException("Found (" + childProtocols.size() + ") expected (" + numberOfReplicates + ") extra protocols of type(" + protocolName+ ") for sample(" + sample.getField("SampleId") +")");
			} else if ( validProtocols.size() == numberOfReplicates ) { // if the size of the child data matches what we need we do nothing
				continue;//this sample was already accessioned, we don't need to do anything here
			}
			//the sample has fewer protocols than needed, so queue up the missing ones
			for(int i = validProtocols.size(); i < numberOfReplicates; i++) {
				samplesMissingProtocols.add(sample);
			}
		}
		// Created protocols are attached to samples by index, so the returned list must follow
		// samplesMissingProtocols order.
		List<RecordModel> newlyCreatedProtocolModels =  plateMappingMan.createProtocolsOrSampleDetails(instMan.wrapList(samplesMissingProtocols, SampleModel.class));
		relationshipMan.loadParents(newlyCreatedProtocolModels, "Sample");
		for(int i = 0; i < samplesMissingProtocols.size(); i++) {
	 		RecordModel sample = samplesMissingProtocols.get(i);
	 		RecordModel newlyCreatedProtocolModel = newlyCreatedProtocolModels.get(i);
			sample.add(Child.ref(newlyCreatedProtocolModel));
		}
		allSampleProtocols.addAll(newlyCreatedProtocolModels);
		return sourceIdAndLocationToSampleModelMap;
	}
	/**
	 * Lists every well of a plate by index in the given order; a 2 by 3 plate in row order yields
	 * six locations.
	 */
	protected List<Location> availableLocations(Pair<Integer,Integer> dimensions, Order orderOfPlating){
		ArrayList<Location> locationsInOrder = new ArrayList<>();
		for(int i = 0 ; i < dimensions.getLeft() * dimensions.getRight(); i++) {
			Location loc = new Location(i, dimensions, orderOfPlating);
			locationsInOrder.add(loc);
		}
		return locationsInOrder;
	}
	/**
	 * Re-resolves field names, then clears the protocol's destination well fields, using the row
	 * and column pair when no position field is tagged, and its destination plate id.
	 */
	void resetProtocol(RecordModel moddedProtocol) throws ServerException, RemoteException, NotFound, IoError, WorkflowException {
		setAliquotingFieldNames(dataTypeName, plateMappingMan.getProtocolFieldNames());
		if(usingPosition) {
			moddedProtocol.setField(destinationWellPositionField, null);
		}else {
			moddedProtocol.setField(this.destinationWellRowField, null);
			moddedProtocol.setField(this.destinationWellColumnField, null);
		}
		moddedProtocol.setField(this.destinationPlateIdField, null);			
		debugInfo(moddedProtocol.getField("SampleId") + " DESTINATION RESET TO NULL");
	}
	
	/**
	 * Groups the template's well mappings by source plate id and then by source well. Mappings
	 * with a blank source well go under the null location, which the control path reads.
	 */
	protected Map<String, Multimap<Location, RecordModel>> setupTemplate(RecordModel plateTemplate) throws RemoteException, ServerException{
		Map<String, Multimap<Location, RecordModel>> setupTemplate = new HashMap<>();
		Collection<PlateWellMappingModel> wellMapping = plateTemplate.get(Children.ofType(PlateWellMappingModel.class));		
		Iterator<PlateWellMappingModel> wellMappingItr = wellMapping.iterator();
		while(wellMappingItr.hasNext()) {
			PlateWellMappingModel mapping = wellMappingItr.next();//this is a mapping model
			String plateId = mapping.getSrcPlateIdAliq1();
			Multimap<Location, RecordModel> sourcePlateMappings = setupTemplate.get(plateId);
			if(sourcePlateMappings == null) {
				sourcePlateMappings = HashMultimap.create();
				setupTemplate.put(plateId, sourcePlateMappings);
			}
			if(StringUtils.isBlank((String) mapping.getField("SrcWellPosAliq1"))) {
				sourcePlateMappings.put(null, mapping);
				continue;
			}
			Location loc = new Location("" + mapping.getField("SrcWellPosAliq1"));
			sourcePlateMappings.put(loc, mapping);
		}
		return setupTemplate;
	}
	
	/**
	 * Scans the protocol data type's tagged fields whose names are in fieldNamesToScan and assigns
	 * each field to at most one role through the first matching tag. If several fields match one
	 * role, the last one scanned wins. Role fields are not cleared first, so a role not found
	 * again keeps its earlier value.
	 */
	protected void setAliquotingFieldNames(String aliquotingDataType, List<String> fieldNamesToScan) throws RemoteException, ServerException, NotFound, IoError {
		boolean useSpecificDataFormToFindFields = TagUtilities.isTaskKeyInTask( AliquotingDataFormTag.ALIQUOTING_DATA_FORM, plateMappingMan.getEntryOrTaskOption());
		
		ArrayList<String> formNames = new ArrayList<String>();
		if ( useSpecificDataFormToFindFields ) {
			String optionValue = TagUtilities.getTaskOptionValue( AliquotingDataFormTag.ALIQUOTING_DATA_FORM, plateMappingMan.getEntryOrTaskOption() );
			optionValue =  StringUtils.isBlank( optionValue ) ? null : optionValue.trim();
			if ( optionValue != null ) {
				// A form list such as "Form A ; Form B" becomes two names, with the spaces around
				// the semicolon dropped.
				for ( String token : optionValue.split( "\\s*;\\s*" ) ) {
					formNames.add( token  );
				}
			}
		}
		DataTypeDefinition aliquotingDefs = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition( aliquotingDataType );
		DataTypeLayout     aliquotingTypeLayout = aliquotingDefs.getDefaultDataTypeLayout(user);
	
		List<VeloxFieldDefinition<?>> outputDataTypeDataFieldList = new ArrayList<VeloxFieldDefinition<?>>(  aliquotingDefs.getVeloxFieldDefinitionMap(user).values());
		for(VeloxFieldDefinition<?> outputDataTypeFieldDef : outputDataTypeDataFieldList) {
	
			String tag = outputDataTypeFieldDef.getTag();
			String fieldName = outputDataTypeFieldDef.getDataFieldName();
			if(!fieldNamesToScan.contains(fieldName)) {
				continue;
			}
			FieldDefinitionPosition fieldPos = aliquotingTypeLayout.getFieldDefinitionPosition(outputDataTypeFieldDef.getDataFieldName() );
			// When a form list is set, a field without a layout position is compared as an empty
			// form name.
			if (tag == null || (useSpecificDataFormToFindFields && (!formNames.contains( fieldPos == null ? "" : fieldPos.getFormName() )))) {
				continue;
			}
	
			if ( CreateAliquotsTag.ALIQUOT_DESTINATION_PLATE_ID.matches(tag) || tag.contains("<!-- ALIQUOT PLATE ID -->")) {
				destinationPlateIdField = fieldName;
			}
			else if (CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_ROW.matches(tag)) {
				destinationWellRowField = fieldName;
			} else if(CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_COLUMN.matches(tag)) {
				destinationWellColumnField = fieldName;
			}else if( CreateAliquotsTag.ALIQUOT_DESTINATION_WELL_POSITION.matches(tag) ||
					tag.contains("<!-- ALIQUOT WELL POSITION -->")) {
				destinationWellPositionField = fieldName;
			}else if(PoolMakerTag.ALIQUOT_DESTINATION_POOL.matches(tag)) {
				destinationWellPositionField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_SOURCE_WELL_POSITION.matches(tag)) {

				sourceWellPositionField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_SOURCE_PLATE_ID.matches(tag)) {

				sourcePlateIdField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_NEW_CONTROL.matches(tag)) {

				this.newControlField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_CONTROL_TYPE.matches(tag)) {

				this.controlTypeField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_TARGET_CONCENTRATION.matches(tag)) {

				this.targetConcField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_TARGET_VOLUME.matches(tag)) {

				this.targetVolField = fieldName;
			}else if(CreateAliquotsTag.ALIQUOT_TARGET_MASS.matches(tag)) {

				this.targetMassField = fieldName;
			}else if(tag.contains("<!-- ALIQUOT DESTINATION PLATE ROWS -->")) {//destination plate rows
				this.destinationPlateRow = fieldName;
			}else if(tag.contains("<!-- ALIQUOT DESTINATION PLATE COLUMNS -->")) {//destination plate columns
				this.destinationPlateCol = fieldName;
			}	
		}
		if(destinationWellPositionField == null ) {
			this.usingPosition=false;
		}

		// Only these three template fields are copied by the generic loop in
		// mapTemplateFieldsToProtocolFields; targets and plate size are handled there separately.
		templateFieldNameToProtocolFieldName = new HashMap<>();
		templateFieldNameToProtocolFieldName.put("ExemplarSampleType", controlTypeField );
		templateFieldNameToProtocolFieldName.put("TargetPlateIdAliq1", destinationPlateIdField );
		templateFieldNameToProtocolFieldName.put("TargetWellPosAliq1", destinationWellPositionField);
	}		
	
	/**
	 * Messages already shown through displayInfoOnce.
	 */
	HashSet<String> info = new HashSet<String>();
	private PluginLogger logger;
	
	/**
	 * Shows a message only the first time it is seen by this instance.
	 */
	void displayInfoOnce(String message) throws ServerException, RemoteException {
		if(info.add(message)) {
			displayInfo(message);
		}
	}
	private void debugInfo(String msg) throws ServerException, RemoteException {
		if(debug) {
			displayInfo(msg);
		}
	}
	/**
	 * The message is always logged when a logger exists, and shown to the user only when a client
	 * callback is available.
	 */
	protected void displayError(String error, Throwable t) throws ServerException, RemoteException {
		logError( error, t);
		if ( clientCallback != null ) {
			clientCallback.displayError( error );
		}
	}
	protected void displayWarning(String warning) throws ServerException, RemoteException {
		logInfo( warning );
		if ( clientCallback != null ) {
			clientCallback.displayWarning( warning );
		}
	}
	protected void displayInfo(String message) throws ServerException, RemoteException {
		logInfo( message );
		if ( clientCallback != null ) {
			clientCallback.displayInfo( message );
		}
	}
	protected void logError( String error) throws ServerException {
		if ( logger != null ) {
			logger.logError( error );
		}
	}
	protected void logError( Throwable t) throws ServerException {
		if ( logger != null ) {
			logger.logError( "", t );
		}
	}
	protected void logError(String error, Throwable t) throws ServerException {
		if ( logger != null ) {
			logger.logError( error, t );
		}
	}
	protected void logInfo( String message ) throws ServerException {
		if ( logger != null ) {
			logger.logInfo( message );
		}
	}

}
