/*
 * Runs on submit of the "Define Well Mappings" step and, when the attached template's
 * custom-prefix flag is true, lets the user rename source plate names and destination plate
 * prefixes on the attached well mappings before storing the changes. run sets up the record-model
 * managers, drops deleted attached records and calls promptAndSetPlateIDField once per field to
 * rename. That helper builds one table row per distinct non-blank value of the field and reopens
 * the dialog until the names are unique. It then writes the entered names back onto every well
 * mapping that held the old value. Pooling methods skip the prompt and put a fixed target value on
 * each mapping instead.
 */
package com.renlavex.aliquot.platetemplate;

import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.FormBuilder.FieldDefinitionValues;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs late in task submit. The manager fields are assigned in run and read by
 * promptAndSetPlateIDField, so that helper only works after run has set them.
 */
public class PromptForPrefixRenamingOnSubmit extends DefaultGenericPlugin {

	public static final String WORKFLOW_NAME = "Plate Mapping Template Setup";
	public static final String TASK_NAME = "Define Well Mappings";
	/**
	 * Also used as a selector: promptAndSetPlateIDField shows the prefix layout only when its
	 * title equals this string.
	 */
	public static final String destinationPlateTitle = "Name Destination Plates";

	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected RecordModelTransactionManager transMan;
	protected RecordModelRelationshipManager relationshipMan;
	protected DataFieldDefinitionManager defMan;

	/**
	 * Used only to order rows by current plate ID in formatValuesForDisplayWithTableViewer.
	 */
	public static final Comparator<? super String> nasc = AlphaIntegerStringComparator.ALPHA_INTEGER;
	/**
	 * Each of these keys is both a key in every row map and the field name in the form layouts, so
	 * dialog columns bind to row values through them.
	 */
	static final String PROMPT_CURRENT_PLATE_ID = "CurrentPlateId";
	static final String PROMPT_SPECIFIED_PLATE_ID = "UserSpecifiedPlateId";
	static final String PROMPT_PLATE_FILL_SIZE = "PlateFillSize";

	public PromptForPrefixRenamingOnSubmit() {
		setTaskSubmit(true);
		setOrder(PluginOrder.LATE.getOrder());
	}

	/**
	 * Returns true only when both a task and a workflow are active and both names match exactly;
	 * every other case returns false.
	 */
	@Override
	protected boolean shouldRun() throws Throwable {
		if (activeTask != null && activeWorkflow != null) {
			if (activeWorkflow.getWorkflow().getWorkflowName().equals(WORKFLOW_NAME)
					&& activeTask.getTask().getTaskName().equals(TASK_NAME)) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Throwable {
		recMan = (RecordModelManager) exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		transMan = recMan.getTransactionManager();
		relationshipMan = recMan.getRelationshipManager();
		defMan = (DataFieldDefinitionManager) managerContext.getSingletonManager()
				.getInstance(DataFieldDefinitionManager.class);

		// Attached records can include deleted ones, so those are filtered out before a template
		// is chosen.
		List<DataRecord> mappingRecs = activeTask.getAttachedDataRecords("PlateMappingTemplateExp", user);
		List<DataRecord> removed = new ArrayList<>();
		for (DataRecord r : mappingRecs) {
			if (r.isDeleted()) {
				removed.add(r);
			}
		}
		mappingRecs.removeAll(removed);

		if (mappingRecs.isEmpty()) {
			clientCallback.displayError("Unable to locate any template mappings for this template name.");
			return new PluginResult(false);
		}
		// Only the first live template is used; any further attached templates are ignored.
		PlateMappingTemplateExpModel mapping = instMan.addExistingRecordOfType(mappingRecs.iterator().next(), PlateMappingTemplateExpModel.class);

		// A null or false flag ends the plugin with success, without prompting or storing
		// anything.
		if (mapping.getUseCustomPlatePrefix() == null || !mapping.getUseCustomPlatePrefix()) {
			return new PluginResult(true);
		}

		List<DataRecord> wellMapRecs = activeTask.getAttachedDataRecords("PlateWellMapping", user);
		removed = new ArrayList<>();
		for (DataRecord r : wellMapRecs) {
			if (r.isDeleted()) {
				removed.add(r);
			}
		}
		wellMapRecs.removeAll(removed);
		List<PlateWellMappingModel> wellMaps = instMan.addExistingRecordsOfType(wellMapRecs, PlateWellMappingModel.class);


		// A null getSamplesHaveSourcePosition counts as false, like the prefix flag.
		if (Boolean.TRUE.equals(mapping.getSamplesHaveSourcePosition())) {

			final String message = "Please provide a short name/description of each template source. It will be shown to the the user during plating when they are selecting the available sources to use. It must be unique on the system.";
			// The returned map goes from each old source name to the entered name, or back to
			// itself when the entry was left blank.
			Map<String, String> srcRenameMap = promptAndSetPlateIDField(wellMaps, "SrcPlateIdAliq1", "Name/Describe Sources", message);

			// The child plates must be loaded before mapping.get(Children...) can return them.
			relationshipMan.loadChildren(Arrays.asList(mapping), "Plate");
			Relationships<PlateModel> srcPlates = mapping.get(Children.ofType(PlateModel.class));

			for (PlateModel srcPlate : srcPlates) {
				String newName = srcRenameMap.get(srcPlate.getPlateId());
				// Plates whose ID is not among the prompted names get no entry, so they keep their
				// ID.
				if (!StringUtils.isEmpty(newName)) {
					srcPlate.setPlateId(newName);
				}
			}
		}


		// Methods other than these three leave the target field as it is.
		if ("Aliquot to Plate(s)".equals(mapping.getPlatingMethod())) {
			final String message = "Please enter in a prefix (\"Example_\") used for the resulting Plate IDs "
					+ "that will be accessioned in workflows when the templates are applied. "
					+ "The prefix will be added directly to a number generated by the system (\"Example_12345\") "
					+ "and will always be unique. "
					+ "You may want to add an underscore or space to the end of your prefix so the resulting name looks better.";

			promptAndSetPlateIDField(wellMaps, "TargetPlateIdAliq1",
					destinationPlateTitle, message);
		} else if ("Pool to Plate(s)".equals(mapping.getPlatingMethod())
				|| "Pool to Tube(s)".equals(mapping.getPlatingMethod())) {

			wellMaps.stream().forEach(wellMap -> {
				wellMap.setTargetPlateIdAliq1("Pooling Plate");
			});


		}


		// Commits the well-mapping field changes and plate ID changes made above in a single call.
		recMan.storeChanges();
		return new PluginResult(true);
	}

	/**
	 * Prompt the user for affixes for our plate names.
	 * 
	 * @param wellMappings
	 * @param fieldName
	 * @param titleMsg
	 * @param message
	 * @return - the map of generated ID to what the user entered in
	 * @throws ServerException
	 * @throws CancelException
	 * @throws RemoteException
	 * @throws NotFound
	 * @throws IoError
	 */
	private Map<String, String> promptAndSetPlateIDField(List<PlateWellMappingModel> wellMappings, String fieldName, String titleMsg,
			String message) throws ServerException, CancelException, RemoteException, NotFound, IoError {

		// Every Plate in the system is read so that a new name can be checked against IDs already
		// in use; plates with null IDs are ignored.
		List<DataRecord> existingPlateRecs = dataRecordManager.queryDataRecords("Plate", null, user);
		List<PlateModel> existingPlates = instMan.addExistingRecordsOfType(existingPlateRecs, PlateModel.class);
		Set<String> existingPlateIds = existingPlates.stream().map(plate -> plate.getPlateId()).filter(Objects::nonNull)
				.collect(Collectors.toSet());


		List<Map<String, Object>> plateIdInfoList = new ArrayList<Map<String, Object>>();
		// Well mappings are grouped by the field's value, and each non-null, non-blank key becomes
		// one row whose current and specified IDs both start as the key. The fill size is the
		// count of mappings in that group. Example: three mappings with "P1" and two with "P2"
		// give two rows with sample counts 3 and 2.
		Multimap<Object, PlateWellMappingModel> wellDestPlateIdMap = RecordModelUtils.multimapRecordsByFieldValue(wellMappings,
				fieldName);
		List<Object> currPlateIdList = wellDestPlateIdMap.keySet().stream().filter(Objects::nonNull)
				.filter(plateId -> !StringUtils.isBlank(plateId.toString())).collect(Collectors.toList());
		for (Object plateId : currPlateIdList) {
			Map<String, Object> plateIdInfo = new HashMap<String, Object>();
			plateIdInfoList.add(plateIdInfo);

			plateIdInfo.put(PROMPT_CURRENT_PLATE_ID, plateId);
			plateIdInfo.put(PROMPT_SPECIFIED_PLATE_ID, plateId);
			plateIdInfo.put(PROMPT_PLATE_FILL_SIZE, Long.valueOf(wellDestPlateIdMap.get(plateId).size()));			
		}


		List<Map<String, Object>> userResponseMapList = null;
		boolean passed = false;
		Map<String,String> currentPlateIdToEnteredId = new HashMap<>();
		DataFieldDefinitions formLayout = null;

		if(destinationPlateTitle.equals(titleMsg)){
			formLayout = getDestinationPlateIdPromptLayout();
		}else{
			formLayout = getPlateIdPromptLayout(managerContext);
		}

		// The loop repeats until one full pass over the response finds no clash. A null or empty
		// response is treated as cancel and throws CancelException.
		while (!passed) {
			userResponseMapList = clientCallback.showTableEntryDialog(titleMsg, message, formLayout,
					plateIdInfoList);
			if (userResponseMapList == null || userResponseMapList.isEmpty()) {
				throw new CancelException();
			}
			passed = true;

			// duplicate check
			boolean duplicateSpecifiedIdFound = false;
			Set<String> userSpecifiedIds = new HashSet<String>();
			// A name equal to one of this template's own current IDs is allowed even though a
			// Plate with that ID exists, so unchanged or swapped names do not count as collisions.
			List<Object> currentPlateIds = ListUtils.getValueList(userResponseMapList, PROMPT_CURRENT_PLATE_ID);


			for (Map<String, Object> userResponseMap : userResponseMapList) {

				// A blank entry maps the current ID to itself. It is checked for duplicates
				// like any other entry.
				if(StringUtils.isBlank((String)userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID))){
					userResponseMap.put(PROMPT_SPECIFIED_PLATE_ID, userResponseMap.get(PROMPT_CURRENT_PLATE_ID));
				}
				String userSpecifiedId = (String) userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID);
				// Example: rows P1 and P2 both given "X": the second row finds "X" already in
				// userSpecifiedIds, the scan stops, a popup is shown and the dialog opens again.
				if (userSpecifiedIds.contains(userSpecifiedId)
						|| (existingPlateIds.contains(userSpecifiedId) && !currentPlateIds.contains(userSpecifiedId))) {
					duplicateSpecifiedIdFound = true;
					break;
				}

				currentPlateIdToEnteredId.put((String) userResponseMap.get(PROMPT_CURRENT_PLATE_ID), userSpecifiedId);
				userSpecifiedIds.add(userSpecifiedId);

			}

			if (duplicateSpecifiedIdFound) {
				clientCallback.displayPopupInfo("Invalid Names: Duplicate source name found.");
				passed = false;
			}
		}


		// Rewrites the field on each mapping whose current value was prompted. Mappings with a
		// null or blank value were never keys, so they are left untouched.
		for (PlateWellMappingModel wellMap : wellMappings) {
			String curPlateId = (String) wellMap.getField(fieldName);
			if (currentPlateIdToEnteredId.containsKey(curPlateId)) {
				String specifiedPlateId = currentPlateIdToEnteredId.get(curPlateId);
				wellMap.setField(fieldName, specifiedPlateId);
			}

		}
		return currentPlateIdToEnteredId;
	}

	/**
	 * Source-naming layout with three columns keyed by the prompt constants. Only the new-name
	 * column is editable, and the sample count column is typed Long to match the Long fill sizes
	 * put into each row.
	 */
	public static final DataFieldDefinitions getPlateIdPromptLayout(ManagerContext managerContext)
			throws RemoteException, ServerException {
		FormBuilder formBuilder = new FormBuilder(managerContext);
		Map<String, FieldDefinitionValues> fieldInfoMap = new HashMap<String, FieldDefinitionValues>();

		FieldDefinitionValues existingPlateIdField = formBuilder.new FieldDefinitionValues("Current Source Name/Description          ");
		existingPlateIdField.setDescription(
				"This value was being shown to the user during plating to describe this source plate.");

		existingPlateIdField.setEditable(false);
		existingPlateIdField.setFieldType("String");
		existingPlateIdField.setFormOrder(1);
		fieldInfoMap.put(PROMPT_CURRENT_PLATE_ID, existingPlateIdField);

		FieldDefinitionValues newPlateIdField = formBuilder.new FieldDefinitionValues("New Source Name/Description              ");
		newPlateIdField
				.setDescription("This value will be the new name/description shown to the user if this is not blank.");
		newPlateIdField.setEditable(true);
		newPlateIdField.setFieldType("String");
		newPlateIdField.setFormOrder(2);
		fieldInfoMap.put(PROMPT_SPECIFIED_PLATE_ID, newPlateIdField);

		FieldDefinitionValues plateFillSizeField = formBuilder.new FieldDefinitionValues("Sample Count   ");
		plateFillSizeField.setDescription("Number of samples contained within object.");
		plateFillSizeField.setEditable(false);
		plateFillSizeField.setFieldType("Long");
		plateFillSizeField.setFormOrder(3);
		fieldInfoMap.put(PROMPT_PLATE_FILL_SIZE, plateFillSizeField);

		formBuilder.addFieldDefinitions(fieldInfoMap, "Plate ID Specification");

		return formBuilder.getDataFieldDefinitions();
	}

	/**
	 * Same three-column layout as getPlateIdPromptLayout but worded for destination prefixes. It
	 * is an instance method because it reads the inherited managerContext.
	 */
	private DataFieldDefinitions getDestinationPlateIdPromptLayout() throws RemoteException, ServerException {
		FormBuilder formBuilder = new FormBuilder(managerContext);
		Map<String, FieldDefinitionValues> fieldInfoMap = new HashMap<String, FieldDefinitionValues>();

		FieldDefinitionValues existingPlateIdField = formBuilder.new FieldDefinitionValues("Current Prefix          ");
		existingPlateIdField.setDescription("This is the prefix that will be added to a number to form the final plate id.");

		existingPlateIdField.setEditable(false);
		existingPlateIdField.setFieldType("String");
		existingPlateIdField.setFormOrder(1);
		fieldInfoMap.put(PROMPT_CURRENT_PLATE_ID, existingPlateIdField);

		FieldDefinitionValues newPlateIdField = formBuilder.new FieldDefinitionValues("New Prefix              ");
		newPlateIdField
				.setDescription("This value will be the new prefix that will be added to a number to form the final plate id, if this is not blank.");
		newPlateIdField.setEditable(true);
		newPlateIdField.setFieldType("String");
		newPlateIdField.setFormOrder(2);
		fieldInfoMap.put(PROMPT_SPECIFIED_PLATE_ID, newPlateIdField);

		FieldDefinitionValues plateFillSizeField = formBuilder.new FieldDefinitionValues("Sample Count   ");
		plateFillSizeField.setDescription("Number of samples contained within object.");
		plateFillSizeField.setEditable(false);
		plateFillSizeField.setFieldType("Long");
		plateFillSizeField.setFormOrder(3);
		fieldInfoMap.put(PROMPT_PLATE_FILL_SIZE, plateFillSizeField);

		formBuilder.addFieldDefinitions(fieldInfoMap, "Plate ID Specification");

		return formBuilder.getDataFieldDefinitions();
	}


	/**
	 * Returns new row maps whose values are turned into strings according to each field's numeric
	 * type code, and leaves the input maps unchanged. Every key in a row must have a definition,
	 * or the lookup yields null and reading its type throws a NullPointerException. Each non-null
	 * value must be exactly the boxed type for its code, or the cast throws a ClassCastException.
	 */
	@SuppressWarnings("boxing")
	public static final List<Map<String, Object>> formatValuesForDisplayWithTableViewer(List<Map<String, Object>> valuesMapList,
			DataFieldDefinitions fieldDefinitions) {
		Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<String, DataFieldDefinition>();
		for (DataFieldDefinition fieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
			fieldNameToDefinitionMap.put(fieldDef.dataFieldName, fieldDef);
		}
		List<Map<String, Object>> mapToReturnList = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> valuesMap : valuesMapList) {
			Map<String, Object> mapToReturn = new HashMap<String, Object>();
			mapToReturnList.add(mapToReturn);
			for (String fieldName : valuesMap.keySet()) {
				// numeric field type codes of the data field definition
				switch (fieldNameToDefinitionMap.get(fieldName).dataFieldType) {
				case 0:
					// Both null and false become "false"; only Boolean.TRUE becomes "true".
					mapToReturn.put(fieldName, Boolean.toString(Boolean.TRUE.equals(valuesMap.get(fieldName))));
					break;
				case 1:
					mapToReturn.put(fieldName,
							(valuesMap.get(fieldName) != null ? Double.toString((Double) valuesMap.get(fieldName)) : null));
					break;
				case 3:
					mapToReturn.put(fieldName,
							(valuesMap.get(fieldName) != null ? Long.toString((Long) valuesMap.get(fieldName)) : null));
					break;
				case 4:
					mapToReturn.put(fieldName,
							(valuesMap.get(fieldName) != null ? Integer.toString((Integer) valuesMap.get(fieldName)) : null));
					break;
				case 5:
					mapToReturn.put(fieldName,
							(valuesMap.get(fieldName) != null ? Short.toString((Short) valuesMap.get(fieldName)) : null));
					break;

				// Strings and any other type codes are passed through unconverted, and null stays
				// null.
				default:
					mapToReturn.put(fieldName, valuesMap.get(fieldName));
				}
			}
		}
		// Rows are sorted by current plate ID using the alpha-integer comparator. A row without
		// that key sorts as the text "null" because of String.valueOf.
		mapToReturnList = mapToReturnList.stream().sorted(((map1, map2) -> {
			return nasc.compare(String.valueOf(map1.get(PROMPT_CURRENT_PLATE_ID)),
					String.valueOf(map2.get(PROMPT_CURRENT_PLATE_ID)));
		})).collect(Collectors.toList());

		return mapToReturnList;
	}
}
