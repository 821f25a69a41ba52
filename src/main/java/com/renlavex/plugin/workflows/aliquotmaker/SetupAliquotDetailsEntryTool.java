/*
 * Builds and stores a notebook experiment table entry in which users give aliquoting or pooling
 * details, with columns chosen from the task options. It picks a predefined field set, collects
 * tag regexes into a whitelist from the option keys and the attached samples, and keeps the field
 * definitions whose tag matches one of them, in field-set order. The entry is then created after
 * its parent entry or at a given order, linked to its parent and source entries, disabled, and
 * given help text. The caller's options map is changed in place before being saved as the entry's
 * options, so it must be mutable.
 */
package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.api.datafielddefinition.EnbFieldSetInfo;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.util.SortedImmutableList;
import com.renlavex.plugin.workflows.poolmaker.highthroughput.HTPoolingUtility;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioelnutils.enums.ElnBaseDataType;
import com.renlavex.sapioelnutils.manager.ElnEntryManager;
import com.renlavex.tags.aliquoting.ApplyPlateMappingTemplateTag;
import com.renlavex.tags.aliquoting.ComputeAliquotValuesTag;
import com.renlavex.tags.aliquoting.ControlTypesTag;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class should handle building the setup aliquotDetails table that will be used.
 */
public class SetupAliquotDetailsEntryTool extends ManagerBase {

	/**
	 * The optional "TARGET " prefix lets both "MASS" and "TARGET MASS" keys match, because option
	 * keys are tested with matches(). "SOURCE MASS" does not match this pattern, since the whole
	 * key must match.
	 */
	private static final String TARGET_MASS = "(?:TARGET )?MASS";
	private static final String TARGET_CONCENTRATION = "(?:TARGET )?CONCENTRATION";
	private static final String TARGET_VOLUME = "(?:TARGET )?VOLUME";
	private static final String SOURCE_MASS = "SOURCE MASS";
	/**
	 * Matches only the exact key "SOURCE VOLUME TO REMOVE", with no optional prefix.
	 */
	private static final String SOURCE_VOLUME = "SOURCE VOLUME TO REMOVE";
	private static final String NUMBER_OF_REPLICATES = "NUMBER OF REPLICATES";
	private static final String ALIQUOT_FIELD_SET_NAME = "Aliquoting";
	private static final String HT_ALIQUOT_FIELD_SET_NAME = "HT Aliquoting";
	private static final String EXISTING_PLATE_RECORD_ID = (String) CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next();

	/**
	 * Put into the saved entry options with a null value by setUpAliquotEntry.
	 */
	public static final String GENERATE_SAMPLE_DETAILS_TAG = "GENERATE SAMPLE DETAILS RECORDS FOR ALIQUOTED SAMPLES";

	public static final Pattern TARGET_MASS_PATT = Pattern.compile(TARGET_MASS);

	public static final Pattern TARGET_CONCENTARTION_PATT = Pattern.compile(TARGET_CONCENTRATION);

	public static final Pattern TARGET_VOLUME_PATT = Pattern.compile(TARGET_VOLUME);

	public static final Pattern SOURCE_MASS_PATT = Pattern.compile(SOURCE_MASS);

	public static final Pattern SOURCE_VOLUME_PATT = Pattern.compile(SOURCE_VOLUME);

	public static final Pattern NUMBER_OF_REPLICATES_PATT = Pattern.compile(NUMBER_OF_REPLICATES);

	/**
	 * Recompiled from the tag's own regex text so option keys can be tested with hasOptionsMatch.
	 */
	public static final Pattern PLATE_RECORD_ID_PATT = Pattern.compile(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getRegex().pattern());

	/**
	 * The context is handed to ManagerBase, which supplies the inherited user, dataMgmtServer and
	 * dataRecordManager members that the methods below use.
	 */
	public SetupAliquotDetailsEntryTool(ExemplarContext managerContext) {
		super.setExemplarContext(managerContext);
	}

	/**
	 * Tests only the keys of the options map, and each key must match the whole pattern. An empty
	 * map gives false.
	 */
	private boolean hasOptionsMatch(Map<String, String> options, Pattern pattern) {
		return options.keySet().stream().anyMatch((key) -> pattern.matcher(key).matches());
	}

	/**
	 * Creates and adds the experiment entry for the set up aliquot table.
	 */
	public ExperimentEntry setUpAliquotEntry(NotebookExperiment notebookExperiment, Map<String, String> options,
											 int order, ExperimentEntry parentEntry,
											 ExperimentEntry sampleOrPlateEntry, Long tabIdForNewEntry) throws Throwable {

		// Assigned only once the entry is created, after every whitelist decision has been made.
		ExperimentEntry aliquotDetailsTable = null;
		//first build the field set id to be used.
		List<Pattern> whiteList = new ArrayList();

		Long fieldSetId = null;

		// Plate wells found under the records of the source entry. When this collection is
		// non-empty, it switches the table to the HT field set, to plate-well samples and to the
		// experiment detail data type.
		Collection<DataRecord> attachedPlateWellRecords = HTPoolingUtility.getPlateWellsFromPlates(exemplarContext,
				sampleOrPlateEntry == null ? null : notebookExperiment.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user));
		//get the field set id of the aliquoting field set.
		for (EnbFieldSetInfo enbFieldSetInfo : dataMgmtServer.getEnbPredefinedFieldManager(user).getEnbFieldSetInfoList(user)) {
			// The loop stops at the first name that qualifies in the server's list. The HT set can
			// only be chosen when plate wells are attached, and whichever qualifying name comes
			// first wins.
			if (!ListUtil.isBlank(attachedPlateWellRecords) && enbFieldSetInfo.getFieldSetName().equalsIgnoreCase(HT_ALIQUOT_FIELD_SET_NAME)) {
				fieldSetId = enbFieldSetInfo.getFieldSetId();
				break;
			} else if (enbFieldSetInfo.getFieldSetName().equalsIgnoreCase(ALIQUOT_FIELD_SET_NAME)) {
				fieldSetId = enbFieldSetInfo.getFieldSetId();
				break;
			}
		}
		// With neither field set present, no entry is created.
		if (fieldSetId == null) {
			throw new Exception("No field set found with name 'Aliquoting'. Unable to create aliquoting table.");
		}
		// The full ordered field list of the chosen set. The whitelist filters it, and it also
		// supplies the column order used later.
		List<VeloxFieldDefinition<?>> allPossibleFields = dataMgmtServer.getEnbPredefinedFieldManager(user).getEnbFieldSet(fieldSetId, user).getVeloxFieldDefinitionList();
		List<String> predefinedFieldNamesToAdd = new ArrayList<>();
		List<DataRecord> attachedSampleRecords = new ArrayList<>();
		// Without a source entry, no samples are wrapped, so the source-position check below finds
		// nothing.
		if (sampleOrPlateEntry != null) {
			// Build sample Records from Aliquoting Table
			List<DataRecord> sampleOrPlateRecords = notebookExperiment.getDataRecordsForExperimentEntry(sampleOrPlateEntry, user);
			// A case-insensitive Sample data type means the entry's records are the samples
			// themselves.
			if ("Sample".equalsIgnoreCase(sampleOrPlateEntry.getDataTypeName())) {
				attachedSampleRecords = sampleOrPlateRecords;
			} else if (!ListUtil.isBlank(attachedPlateWellRecords)) {
				// Otherwise the plate wells found above stand in as the sample records.
				attachedSampleRecords = (List) attachedPlateWellRecords;
			} else {
				// As a last resort, the Sample children of the entry's records are gathered into
				// one list.
				attachedSampleRecords = ListUtil.concatUniqueCopy(this.dataRecordManager.getChildrenOfType(new SortedImmutableList(sampleOrPlateRecords), "Sample", this.user));
			}
		}
		// wrap the attached records as record models
		Collection<RecordModel> samples = getExemplarContext().getInstance(RecordModelManager.class).getInstanceManager().addExistingRecords(attachedSampleRecords);

		String entryName;
		//check if we are pooling or not.
		boolean pooling = TagUtilities.isTaskKeyInTask(PoolMakerTag.POOL_MAKER, options);

		// Kept as the entry name when pooling is on and neither pool tag branch below sets one.
		entryName = "Untitled";

		//add the starting volume
		whiteList.addAll(Arrays.asList(SetUpAliquotsTag.ALIQUOT_STARTING_VOLUME.getRegex()));

		//if we have any source positions add it

		for (RecordModel sample : samples) {
			// A sample needs both a row and a column position to count. The break adds the source
			// well regex at most once, however many samples qualify.
			if (StringUtils.isNotBlank((CharSequence) sample.getField("RowPosition")) &&
					StringUtils.isNotBlank((CharSequence) sample.getField("ColPosition"))) {
				//add the row and col position.
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_WELL_POSITION.getRegex());
				break;
			}

		}

		// The option key itself is tested against the existing-plate regex, whatever its value.
		boolean usingExistingPlates = this.hasOptionsMatch(options, PLATE_RECORD_ID_PATT);
		if (usingExistingPlates) {
			whiteList.addAll(Arrays.asList(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getRegex()));
		}

		// Not pooling: the plate-size key decides between plate and tube aliquots, and a matching
		// submit flag is written into options.
		if (!pooling) {

			// Plate aliquots also need destination well and destination plate columns.
			if (options.containsKey("ALIQUOT MAKER PLATE SIZE")) {
				entryName = "Aliquoting to Plates Details";
				options.put("CREATE Plate ALIQUOTS SUBMIT NO SET UP", "");
				//need to add the destination position regex
				whiteList.addAll(Arrays.asList(SetUpAliquotsTag.ALIQUOT_DESTINATION_WELL_POSITION.getRegex()));
				//add the new destination plate id;
				whiteList.addAll(Arrays.asList(SetUpAliquotsTag.ALIQUOT_DESTINATION_PLATE_ID.getRegex()));
			} else {
				entryName = "Aliquoting to Tubes Details";
				options.put("CREATE Sample ALIQUOTS SUBMIT NO SET UP", "");
			}
		} else {
			// The value of the pool maker task option decides between an explicit pool type and
			// auto-assigned pools.
			String taskOptionValue = TagUtilities.getTaskOptionValue(PoolMakerTag.POOL_MAKER, options);
			Matcher matcher = PoolMakerTag.CREATE_POOL_TYPE.getRegex().matcher(taskOptionValue);
			//add the destination pool
			whiteList.add(PoolMakerTag.ALIQUOT_DESTINATION_POOL.getRegex());
			// Group 1 of the pool-type regex holds the target type, which is compared with exact
			// case below.
			if (matcher.matches()) {
				String type = matcher.group(1);
				if ("Sample".equals(type)) {
					entryName = "Pool to Tubes Details";
				} else if ("PlateWell".equals(type)) {
					// Pooling to a plate adds plate id, pool edit, index and pool columns. The
					// pool regex is added a second time here, which changes nothing, since each
					// field is kept once no matter how many patterns match it.
					entryName = "Pool to Plate Details";
					//add the destination plate id
					//if this is a plate we need to add the new plate barcode.
					whiteList.add(PoolMakerTag.ALIQUOT_DESTINATION_PLATE_ID.getRegex());
					//add the pool edit flag.
					whiteList.add(PoolMakerTag.ALIQUOT_ENABLE_POOL_EDIT.getRegex());
					//add the index id / tag fields
					whiteList.add(PoolMakerTag.INDEX_ID.getRegex());
					whiteList.add(PoolMakerTag.INDEX_TAG.getRegex());
					//add pool id
					whiteList.add(PoolMakerTag.ALIQUOT_DESTINATION_POOL.getRegex());
				} else {
					// The name stays "Untitled" and only the destination pool column has been
					// added.
					displayWarning("Unknown pool maker pool type: " + type);
				}
			} else if (PoolMakerTag.AUTO_ASSIGN_POOLS.getRegex().matcher(taskOptionValue).matches()) {
				// Auto-assigned pools go to tubes only when a "POOL TO TUBES" key is present.
				// Either way no extra plate columns are added.
				if (options.containsKey("POOL TO TUBES")) {
					entryName = "Pool to Tubes Details";
				} else {
					entryName = "Pool to Plate Details";
				}
			} else {
				// The pool maker value matched neither regex, so the name stays "Untitled".
				displayWarning("Cannot find Create Pool Tag pool maker tag value. Sample Details may not be created " +
						"correctly. Check pooling UI tag options.");
			}
		}
		//determine if we have the control type / control tag.
		if (TagUtilities.isTaskKeyInTask(ControlTypesTag.CONTROL_TYPES, options) ||
				TagUtilities.isTaskKeyInTask(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options)) {
			//add the aliquot control type
			whiteList.add(SetUpAliquotsTag.ALIQUOT_CONTROL_TYPE.getRegex());
			//add the new control flag.
			whiteList.add(SetUpAliquotsTag.ALIQUOT_NEW_CONTROL.getRegex());
		}

		// A second existing-plate check, by task key, that adds the computed existing-plate
		// column.
		if (TagUtilities.isTaskKeyInTask(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID, options)) {
			whiteList.add(ComputeAliquotValuesTag.ALIQUOT_EXISTING_PLATE_RECORD_ID.getRegex());
		}

		//now the fun part... add the specific tags based on the target / source mass / volume / etc.
		if (pooling) {
			// Pooling with any mass key, for example "MASS", "TARGET MASS" or "SOURCE MASS", adds
			// the full set of volume, concentration and mass columns.
			if (hasOptionsMatch(options, SOURCE_MASS_PATT) ||
					hasOptionsMatch(options, TARGET_MASS_PATT)) {
				//add the source and target mass and related fields.
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_VOLUME.getRegex());
				// Some of these regexes are already in the whitelist. Repeats do no harm, because
				// the filter tests each definition once.
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_CONCENTRATION.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_MASS_TO_USE.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_VOLUME.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_MASS.getRegex());
			}
			// Pooling by volume adds a diluent column only when a concentration or mass target is
			// also given.
			if (hasOptionsMatch(options, TARGET_VOLUME_PATT) ||
					hasOptionsMatch(options, SOURCE_VOLUME_PATT)) {
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_CONCENTRATION.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_VOLUME.getRegex());
				if (hasOptionsMatch(options, TARGET_CONCENTARTION_PATT) ||
						hasOptionsMatch(options, TARGET_MASS_PATT)) {
					//we will be adding diluent
					whiteList.add(SetUpAliquotsTag.ALIQUOT_DILUTANT_VOLUME_TO_USE.getRegex());
				}
			}

		} else {
			// Not pooling: each kind of target key adds its own group of columns, and the groups
			// may overlap.
			if (hasOptionsMatch(options, TARGET_MASS_PATT)) {
				//add the source and target mass and related fields.
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_VOLUME.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_CONCENTRATION.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_MASS.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_MASS.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_VOLUME.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_CONCENTRATION.getRegex());
			}

			// A concentration target implies dilution, so diluent and starting concentration
			// columns are included.
			if (hasOptionsMatch(options, TARGET_CONCENTARTION_PATT)) {
				//add the fields for either target concentration / dilution etc.
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_CONCENTRATION.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_VOLUME.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_DILUTANT_VOLUME_TO_USE.getRegex());
				whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_CONCENTRATION.getRegex());
			}

			// The source volume key is checked only when no target volume key exists. For example,
			// options holding only "SOURCE VOLUME TO REMOVE" add just the source-volume-to-use
			// column.
			if (hasOptionsMatch(options, TARGET_VOLUME_PATT)) {
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.getRegex());
				//check to see if pooling
				if (pooling) {
					//add the starting concentration
					whiteList.add(SetUpAliquotsTag.ALIQUOT_STARTING_CONCENTRATION.getRegex());
				}

				whiteList.add(SetUpAliquotsTag.ALIQUOT_TARGET_VOLUME.getRegex());

				if (hasOptionsMatch(options, TARGET_CONCENTARTION_PATT) ||
						hasOptionsMatch(options, TARGET_MASS_PATT)) {
					//add the diluent.
					whiteList.add(SetUpAliquotsTag.ALIQUOT_DILUTANT_VOLUME_TO_USE.getRegex());
				}
			} else if (hasOptionsMatch(options, SOURCE_VOLUME_PATT)) {
				//add the source volume to use.
				whiteList.add(SetUpAliquotsTag.ALIQUOT_SOURCE_VOLUME_TO_USE.getRegex());
			}
		}

		// The replicates column is added in both the pooling and the non-pooling case.
		if (hasOptionsMatch(options, NUMBER_OF_REPLICATES_PATT)) {
			whiteList.add(SetUpAliquotsTag.ALIQUOT_NUMBER_OF_REPLICATES.getRegex());
		}

		// A definition without a tag never survives the filter, whatever the whitelist holds.
		predefinedFieldNamesToAdd.addAll(getDefFieldNamesForDefs(filterDefinitionListByFieldTagRegexes(whiteList, allPossibleFields)));

		//need to order the fields if possible... get a list of all the field names... then sort based on the index of the subset.

		List<String> allPossibleFieldNames = allPossibleFields.stream().map((def) -> def.getDataFieldName()).collect(Collectors.toList());

		// Sorts the chosen names by their position in the field set. For a set ordered [SampleId,
		// StartVol, TargetVol], the picks [TargetVol, StartVol] become [StartVol, TargetVol].
		predefinedFieldNamesToAdd = predefinedFieldNamesToAdd.stream().sorted(
				(a, b) -> {
					// Every name comes from allPossibleFields, so indexOf never returns -1 here.
					return new Integer(allPossibleFieldNames.indexOf(a)).compareTo(new Integer(allPossibleFieldNames.indexOf(b)));
				}
		).collect(Collectors.toList());

		//put the sample id and other sample id at the top, if they weren't already added.

		if (predefinedFieldNamesToAdd.stream().noneMatch((given) -> "SampleId".equalsIgnoreCase(given))) {
			// SampleId is forced to the front when the tag filter did not select it.
			predefinedFieldNamesToAdd.add(0, "SampleId");
		}
		if (predefinedFieldNamesToAdd.stream().noneMatch((given) -> "OtherSampleId".equalsIgnoreCase(given))) {
			// Index 1 is always in range, because the list holds at least SampleId at this point.
			// If SampleId was already present further down, OtherSampleId still goes to index 1.
			predefinedFieldNamesToAdd.add(1, "OtherSampleId");
		}

		// Applies the predefined columns to the new entry.
		ElnEntryManager elnEntryMngr = getInstance(ElnEntryManager.class);
		DataTypeDefinition dataTypedefs;
		//add the sample details table entry.

		if (!ListUtil.isBlank(attachedPlateWellRecords)) {
			// Plate-well sources get an experiment detail table; all other sources get a sample
			// detail table.
			dataTypedefs = notebookExperiment.createEnbDataTypeDefinition(ElnBaseDataType.EXPERIMENT_DETAIL.getDataType(), user);
		} else {
			dataTypedefs = notebookExperiment.createEnbDataTypeDefinition(ElnBaseDataType.SAMPLE_DETAIL.getDataType(), user);
		}
		String dataTypeToUse = dataTypedefs.getDataTypeName();

		ExperimentEntryCriteria criteria;
		if (parentEntry != null) {
			// With a parent, the entry goes right after it, at the parent's order plus one, in the
			// parent's tab. The order and tabIdForNewEntry arguments are then ignored.
			criteria = new ExperimentEntryCriteria(entryName, parentEntry.getOrder() + 1, dataTypeToUse);
			criteria.notebookExperimentTabId = parentEntry.getNotebookExperimentTabId();
		} else {
			criteria = new ExperimentEntryCriteria(entryName, order, dataTypeToUse);
			criteria.notebookExperimentTabId = tabIdForNewEntry;
		}
		// Creates the table entry first; the chosen columns are applied to it on the next line.
		aliquotDetailsTable = notebookExperiment.addExperimentTableEntry(criteria, user);
		// The returned entry replaces the reference so later changes act on the updated entry.
		aliquotDetailsTable = elnEntryMngr.setPredefinedFieldsOnEntry(aliquotDetailsTable, predefinedFieldNamesToAdd);

		//lets update the target volume field to only ask for volume
		Set<String> fields = new HashSet<>(predefinedFieldNamesToAdd);
		// Identity and position columns are set aside so the check below counts only the value
		// columns.
		fields.remove("SourcePosition");
		fields.remove("SampleId");
		fields.remove("OtherSampleId");

		// With two or fewer value columns left, the first DOUBLE field found is shown as "Target
		// Volume". HashSet order is unspecified, so if both remaining fields are DOUBLE, either
		// one may be renamed.
		if (fields.size() <= 2) {
			//now let's update the volume field because it's the only thing we need.
			DataTypeDefinition dtDef = notebookExperiment.getEditableEnbDataTypeDefinition(aliquotDetailsTable, user);

			for (String field : fields) {
				VeloxFieldDefinition<?> def = dtDef.getVeloxFieldDefinition(field, user);

				if (def != null && VeloxFieldDefinition.FieldType.DOUBLE.equals(def.getDataFieldType())) {
					//this should be the volume, lets set the display name and store it.
					def.setDisplayName("Target Volume");
					// Only a definition that passes the null and DOUBLE check is written back, and
					// the loop stops after one rename.
					dtDef.setVeloxFieldDefinition(def, user);
					break;
				}
			}

			// The definition is stored even when no field was renamed.
			notebookExperiment.storeEnbDataTypeDefinition(dtDef, user);

		}

		// The parent becomes both a dependency and a related entry.
		aliquotDetailsTable.setInitializationRequired(true);
		if (parentEntry != null) {
			aliquotDetailsTable.addDependency(parentEntry);

			//this is related to the parent entry.
			aliquotDetailsTable.addRelatedEntryId(parentEntry.getExperimentEntryId());
		}
		//this table is dependent on the aliquoting table (which is the sample or plate entry)
		if (sampleOrPlateEntry != null) {
			// The source sample or plate entry is linked the same way, so this table depends on
			// it.
			aliquotDetailsTable.addRelatedEntryId(sampleOrPlateEntry.getExperimentEntryId());
			aliquotDetailsTable.addDependency(sampleOrPlateEntry);
		}

		// The entry starts disabled. Like the rest of these changes, this is persisted by
		// setExperimentEntry at the end.
		aliquotDetailsTable.setEntryStatus(ExperimentEntryStatus.Disabled);

		setAliquotDetailsDescription(aliquotDetailsTable);
		//need to update the options esp. for this entry.
		options.put("MOVE PROCESS TRACKING TO CHILD SAMPLES", "");
		options.put("DISABLE AUTO CREATE BY WORK QUEUE", "");
		options.put("HIDE DEFAULT ELN FEATURE", "ELN Admin Unlock");
		options.put(GENERATE_SAMPLE_DETAILS_TAG, null);
		//remove the apply plate mapping template tag option if it exists.

		options.remove(TagUtilities.getTaskOptionKey(ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options));
		// The plate mapping template key is removed just before this call, so the saved options
		// never carry it.
		notebookExperiment.setEntryOptions(aliquotDetailsTable, options, user);
		// Persists the status, dependencies, related ids and description set above.
		notebookExperiment.setExperimentEntry(aliquotDetailsTable, user);
		return aliquotDetailsTable;
	}

	/**
	 * A definition is kept when its tag fully matches any pattern. Its original order is
	 * preserved, and it appears only once however many patterns match.
	 */
	private List<VeloxFieldDefinition<?>> filterDefinitionListByFieldTagRegexes(List<Pattern> patternsToMatch, List<VeloxFieldDefinition<?>> defs) {
		return defs.stream().filter((def) -> def.getTag() != null &&
				patternsToMatch.stream().anyMatch((pattern) -> pattern.matcher(def.getTag()).matches()))
				.collect(Collectors.toList());
	}

	/**
	 * Keeps the order of the given definitions.
	 */
	private List<String> getDefFieldNamesForDefs(List<VeloxFieldDefinition<?>> defs) {
		return defs.stream().map((def) -> def.getDataFieldName())
				.collect(Collectors.toList());
	}

	//sets the help text on the entry.
	void setAliquotDetailsDescription(ExperimentEntry sampleDetailsEntry) {
		// HTML help text describing every column the table can hold, whichever subset is actually
		// shown. It stresses that pooling targets apply to the whole pool.
		String helpText = "<h4>This task contains a variable set of fields depending on the type of aliquot being done.</h4>\r\n" +
				"IMPORTANT: FOR POOLING, THE TARGET VALUES ARE FOR THE ENTIRE POOL, AND NOT THE INDIVIDUAL SAMPLES.\n" +
				"IF YOU WANT TO MODIFY THE TARGET VALUES, YOU MUST MODIFY ALL TARGET VALUES FOR THE SAME POOL." +
				"<table border=\"1\" cellpadding=\"5\">\r\n" +
				"<tbody>\r\n" +
				"<tr>\r\n" +
				"<th>\r\n" +
				"<p>Field Display Name</p>\r\n" +
				"</th>\r\n" +
				"<th>Field Description / Function</th>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Source Volume</td>\r\n" +
				"<td>The original volume of the source sample prior to creating the aliquot.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Source Volume To Use</td>\r\n" +
				"<td>The amount of volume to use from the source sample to create the aliquot.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Source Concentration</td>\r\n" +
				"<td>The original concentration of the source sample prior to creating the aliquot.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Source Mass</td>\r\n" +
				"<td>The original mass of the source sample prior to creating the aliquot. This is a product of the source" +
				" volume and source concentration.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Target Volume</td>\r\n" +
				"<td>The resulting volume of the aliquot. This may be the sum of the diluent to use + source volume to use.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Target Concentration</td>\r\n" +
				"<td>The resulting concentration of the aliquot. The concentration may decrease based on added diluent.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Target Mass</td>\r\n" +
				"<td>The resulting mass of the aliquot. This is a product of target volume and target concentration.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Source Position</td>\r\n" +
				"<td>The location(A1,A2, etc) if any of the source sample. A1 is the top-left most location in an object.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Source Plate</td>\r\n" +
				"<td>The source plate of the samples.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Target Position</td>\r\n" +
				"<td>The target location (A1, A2, etc) of the resulting aliquot.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Target Plate</td>\r\n" +
				"<td>The Plate Id of that the resulting aliquot is on. May be accessioned automatically.</td>\r\n" +
				"</tr>\r\n" +
				"<tr>\r\n" +
				"<td>Target Pool</td>\r\n" +
				"<td>The Pool Id of the resulting aliquot.</td>\r\n" +
				"</tr>\r\n" +
				"</tbody>\r\n" +
				"</table>";
		// Overwrites any existing description on the entry.
		sampleDetailsEntry.setDescription(helpText);
	}
}
