/*
 * Assigns generated plate IDs to the fields tagged with the plate ID tag on records attached to
 * either a workflow task or a notebook experiment entry. shouldRun decides from the task or entry
 * options whether to act. run then picks the prefix and data type from those options and groups
 * the records by each tagged field's current value. It gives one new ID to each group and only
 * acts when the first record's TargetPlate contains "New Plate". IDs come from the accession
 * service when the tag is present (always in task mode), or from AccessionConfig records when
 * checkSystemForAccessionConfig finds a matching config. experimentEntry and dataTypeName are
 * shared fields that run sets and later methods read.
 */
package com.renlavex.aliquot;

import com.google.common.collect.Multimap;
import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.accessionservice.configmanager.AccessioningWithConfigManager;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AccessionPlateIDTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Accessions plate IDs into the fields tagged for them on the attached records.
 *
 */
public class AccessionPlateIdOnEntry extends DefaultGenericPlugin {

	public AccessionPlateIdOnEntry() {
		super();
		this.setTaskEntry(true);
		setExperimentEntryInitialization(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}
	
	
	/**
	 * Points the plugin at a given entry; in notebook mode shouldRun and run read experimentEntry
	 * for its options and attached records.
	 */
	public void setAliquotDetailsEntry(ExperimentEntry aliquotDetailsEntry) {
		this.experimentEntry = aliquotDetailsEntry;
	}
	
	/**
	 * In notebook mode, plugin entries are skipped and the entry must carry the sample-details
	 * option key; that key only gates running, while run looks separately for the plate ID tag. In
	 * task mode, the plugin runs only when the active task's options carry the plate ID tag.
	 */
	@Override
	protected boolean shouldRun() throws Throwable {
		if (isELN()) {
			
			if (experimentEntry != null && experimentEntry instanceof ExperimentPluginEntry) {
				return false;
			}
			
			Map<String, String> options = this.notebookExperiment.getEntryOptions(experimentEntry, user);
			
			if (options.containsKey("GENERATE SAMPLE DETAILS RECORDS FOR ALIQUOTED SAMPLES")) {
				return true;
			}
			
			return false;
		}
		
		if (activeTask == null) {return false;}
		// action tasks of action type 1 are skipped
		if (1 == activeTask.getType() && 1 == activeTask.getActionTaskType()) {return false;}
		return TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.class, activeTask.getTask().getTaskOptions());
	}

	@Override
	protected PluginResult run() throws Throwable {
		String prefix = "";
		List<DataRecord> attachedDataRecords = null;
		boolean hasAccessioningOverrideTag = true;
		if (isELN()) {
			// In notebook mode the tag is optional: without it, only the AccessionConfig path
			// below can assign IDs.
			hasAccessioningOverrideTag = TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.class, this.notebookExperiment.getEntryOptions(experimentEntry, user));
			prefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.class, this.notebookExperiment.getEntryOptions(experimentEntry, user));
			// Records come back as one list per entry; flattening merges them, and the first
			// record's type is then taken as the type of all of them.
			attachedDataRecords = (List<DataRecord>) notebookExperiment.getDataRecordsForExperimentEntry(Arrays.asList(experimentEntry),user)
					.stream().flatMap(l -> l.stream()).collect(Collectors.toList());
			
			if (attachedDataRecords.isEmpty()) {
				return new PluginResult(true);
			}
			
			dataTypeName = attachedDataRecords.get(0).getDataTypeName();
		} else {
			// The prefix starts as the whole option value, including any data type part that is
			// removed below.
			prefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.class, activeTask.getTask().getTaskOptions());
			attachedDataRecords = activeTask.getAttachedDataRecords(user);
			
			String taskOptionValue = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.class, activeTask.getTask().getTaskOptions());
			// A blank option is matched as an empty string so the matcher never receives null.
			Matcher dataTypeMatcher = AccessionPlateIDTag.DATA_TYPE_NAME.getRegex()
					.matcher(StringUtils.isBlank(taskOptionValue) ? "" : taskOptionValue);
			dataTypeName = activeTask.getDataTypeName();
			
			// When the option matches the data type pattern, the DATA TYPE [...] part is stripped
			// from the prefix and the captured group selects which attached data type to accession.
			if (dataTypeMatcher.matches()) {
				// Cuts from the last "DATA" before the captured group through one character past
				// the group's end, so the text on either side joins as the prefix; without a match
				// the prefix stays the full option value and the task's own data type is used.
				prefix = (prefix.substring(0, prefix.lastIndexOf("DATA", dataTypeMatcher.start(1)))
						+ prefix.substring(dataTypeMatcher.end(1) + 1)).trim();
				dataTypeName = dataTypeMatcher.group(1);
			}
			
			// Records are fetched again, limited to the chosen type, replacing the unfiltered list
			// fetched above.
			attachedDataRecords = activeTask.getAttachedDataRecords(dataTypeName, user);
		}
		
		// Turns a null or whitespace prefix into an empty one before it reaches the ID calls.
		if (StringUtils.isBlank(prefix)) {
			prefix = "";
		}
		
		// In task mode the flag stays true, so a task with no records of the chosen type fails
		// with a workflow error instead of succeeding.
		if (hasAccessioningOverrideTag && attachedDataRecords.isEmpty() ) {
			throw new WorkflowException("No data records were found attached to this task");
		}
		
		if (attachedDataRecords.isEmpty()) {
			return new PluginResult(true);
		}
		
		// Only fields whose definition tag matches the plate ID field marker are filled; if none
		// match, the loop below does nothing and the records are saved unchanged.
		DataFieldDefinitions dataFieldDefinitions = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);
		List<String> dataFieldsToSet = new ArrayList<>();
		for (DataFieldDefinition dataFieldDefinition : dataFieldDefinitions.getDataFieldDefinitionList()) {
			if (AccessionPlateIDTag.ACCESSION_PLATE_ID_FIELD.matches(dataFieldDefinition.tag)) {
				dataFieldsToSet.add(dataFieldDefinition.dataFieldName);
			}
		}
		
		boolean hasAccessioningConfigs = checkSystemForAccessionConfig("Plate", "PlateId");
		
		// Whether Plate.PlateId is a unique field decides between type-scoped batch IDs and global
		// IDs below.
		boolean isPlateIdUnique = dataMgmtServer.getDataTypeManager(user)
				.getDataTypeDefinition("Plate")
				.getVeloxFieldDefinition("PlateId", user)
				.isUniqueValue();
		
		AccessionServiceBasicManager accessionMan = getManager(AccessionServiceBasicManager.class);
		ArrayList<Object> ids = null;
		
		// Every tagged field edits this same pair list, which is saved once after the loop.
		List<DataRecordMapPair> pairs = DataRecordMapPair.toDataRecordMapPairList (attachedDataRecords, managerContext);
		
		for (String dataField : dataFieldsToSet) {
			// Groups records by their current value of the field, so records sharing a value share
			// one new ID: values A, A, B give two keys and two requested IDs, and both A records
			// get the first ID.
			Multimap<String, DataRecordMapPair> pairsMapped = DataRecordMapPair.toMultimapFieldAndPair(pairs, dataField);
			
			// Only the first record's TargetPlate is checked, and it decides for all records; it
			// must hold a String. When neither branch applies, the field keeps its current values.
			if (hasAccessioningOverrideTag && ((String) pairs.get(0).getFields().get("TargetPlate")).contains("New Plate")) {
				if (isPlateIdUnique) {
					ids = new ArrayList<>(accessionMan.getAffixedIDsInBatch("Plate", "PlateId", pairsMapped.keySet().size(), prefix, "", 4));
				} else {
					ids = new ArrayList<>(accessionMan.getGlobalAffixedIDsInBatch(pairsMapped.keySet().size(), prefix, "", 4, 1000));
				}
			}
			else if (hasAccessioningConfigs && ((String) pairs.get(0).getFields().get("TargetPlate")).contains("New Plate")) {
				ids = new ArrayList<>(AccessioningWithConfigManager.getAccessionList(
						exemplarContext, "Plate", "PlateId", pairsMapped.asMap().keySet().size()));
			}
			else  {continue;}
			
			// Keys are sorted with the alpha-integer comparator, so the i-th returned ID goes to
			// the i-th sorted key; the loop expects as many IDs as keys.
			List<String> keys = new ArrayList<String>(pairsMapped.keySet());
			keys.sort(AlphaIntegerStringComparator.ALPHA_INTEGER);
			
			int i = 0;
			while (i < ids.size()) {
				
				String currentId = keys.get(i);
				String id = "" + ids.get(i++);
				
				List<DataRecordMapPair> thesePairs = new ArrayList<>(pairsMapped.get(currentId));
				DataRecordMapPair.setValue(thesePairs, dataField, id);
			}
		}
		
		// Writes the edits from all tagged fields in one call; in notebook mode the entry is also
		// listed in the result.
		DataRecordMapPair.setChangesToRecords(pairs, managerContext);
		if (isELN()) {
			EnbPluginResult result = new EnbPluginResult(true);
			result.addExperimentEntryList(Collections.singletonList(experimentEntry));
			return result;
		} else {
			return new PluginResult(true);
		}
	}

	/**
	 * Notebook mode applies when a notebook experiment is set or no task is active, so a null
	 * active task always takes the notebook path.
	 */
	protected boolean isELN() {
		return (notebookExperiment != null || activeTask == null);
	}
	
	/**
	 * @param dataTypeFieldData string name for the data type 
	 * @param dataFieldNameData string name of the data field number we're looking to accession 
	 * @return boolean of whether the system is set up correctly or not
	 * @throws Exception 
	 */
	private boolean checkSystemForAccessionConfig(String dataTypeFieldData, String dataFieldNameData) throws Exception{
		
		// Each check logs an error and returns false at the first failure: the data type must
		// exist, the field must exist on it, and AccessionConfig must exist with all six required
		// fields.
		ExemplarContext context = this.exemplarContext;	
		DataTypeManager dtm = context.getInstance(DataTypeManager.class);		
		if(!dtm.getDataTypeNameList().contains(dataTypeFieldData)) {
			context.getLogger().error("The Data Type: " + dataTypeFieldData + " in the Accession Configuration is an invalid data type.");
			return false;
		}
		
		if(!context.getDataMgmtServer()
				.getDataFieldDefManager(context.getUser())
				.getDataFieldDefinitions(dataTypeFieldData)
				.getDataFieldNameList().contains(dataFieldNameData)) {
			context.getLogger().error("The Data Type " + dataFieldNameData + " does not exist in the LIMS");
			return false;
		}
		
		if(!dtm.getDataTypeNameList().contains("AccessionConfig")) {
			context.getLogger().error("The data type AccessionConfig does not exist in the system.");
			return false;
		}
		
		DataFieldDefinitions configDataFieldDefinitions = context.getDataMgmtServer()
				.getDataFieldDefManager(context.getUser()).getDataFieldDefinitions("AccessionConfig");
		List<DataFieldDefinition> dfds = configDataFieldDefinitions.getDataFieldDefinitionList();
		List<String> fields = new ArrayList<String>();
		
		for(DataFieldDefinition dfd : dfds) {
			fields.add(dfd.dataFieldName);
		}
		List<String> properFieldSet = Arrays.asList("DataTypeField", "DataFieldName", "PrefixField", 
				"SuffixField", "StartNumber", "NumberOfDigits");
		
		if(!fields.containsAll(properFieldSet)) {
			context.getLogger().error("The fields for the AccessionConfig does not contain the needed fields: ");
			context.getLogger().error("Make sure that AccessionConfig contains these fields: " + properFieldSet.toString());
			return false;
		}
			
		// Queries AccessionConfig records through two terms, one on DataFieldName and one on
		// DataTypeField, each against the given name and combined into one condition.
		CustomReport report = new CustomReport();
		ReportColumn column = new ReportColumn();
		column.setDataTypeName("AccessionConfig");
		report.addColumn(column);

		ReportTerm term1 = report.addTerm("AccessionConfig", "DataFieldName", 2, dataFieldNameData);
		ReportTerm term2 = report.addTerm("AccessionConfig", "DataTypeField", 2, dataTypeFieldData);
		report.combineTerms(term1, 4, term2);
		
		CustomReportManager reportManager = context.getDataMgmtServer().getCustomReportManager(context.getUser());
		List<DataRecord> configDataRecords = reportManager.runCustomReportForRecords(report, context.getUser());

		RecordModelManager recMan = context.getInstance(RecordModelManager.class);	
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		List<RecordModel> configs = instMan.addExistingRecords(configDataRecords);

		// Any matching config record, once loaded as a model, means accessioning by config is
		// available.
		if(!ListUtil.isBlank(configs))  {
			return true;
		}
		return false;
	}
	

	/**
	 * Attempts to accession the field of a data record, set by a data field and data type name
	 * @param dataTypeName
	 * @param attachedDataRecords
	 * @throws Exception
	 */
	public void tryToAccessionPlateIdsUsingConfigs(String dataTypeName, List<DataRecord> attachedDataRecords)throws Exception {
		// Collects the tagged fields, including extension fields. Only when a Plate.PlateId config
		// exists does it fill them with config-generated IDs.
		RecordModelManager recMan = getManager(RecordModelManager.class);	
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		
		List<String> dataFieldNames = new ArrayList<>();
		List<String> dataFields = new ArrayList<>();
		
		for (DataFieldDefinition dataFieldDefinition : dataMgmtServer.getDataFieldDefManager(user)
				.getDataFieldDefinitionsWithExtensionFields(dataTypeName, user).getDataFieldDefinitionList()) {
			if (AccessionPlateIDTag.ACCESSION_PLATE_ID_FIELD.matches(dataFieldDefinition.tag)) {
				dataFieldNames.add(dataFieldDefinition.dataFieldName);
			}
		}
	
		
		if(checkSystemForAccessionConfig("Plate", "PlateId")) {
			List<DataRecordMapPair> pairs = DataRecordMapPair.toDataRecordMapPairList(attachedDataRecords, managerContext);
			// Records are grouped by their PlateId value, and only those whose PlateId is the
			// literal text "PlateId" are selected for new IDs.
			Multimap<String, DataRecordMapPair> pairsMapped = DataRecordMapPair.toMultimapFieldAndPair(pairs, "PlateId");
			List<DataRecord> recordsToAccession = DataRecordMapPair.getDataRecordList(new ArrayList<>(pairsMapped.get("PlateId")));
			
			if(!ListUtil.isBlank(recordsToAccession)) {
				// One config ID is requested per selected record; the i-th record model gets the
				// i-th ID in each tagged field it actually has.
				List<String> ids = AccessioningWithConfigManager.getAccessionList(
						exemplarContext, "Plate", "PlateId", recordsToAccession.size());
				
				List<RecordModel> records = instMan.addExistingRecords(recordsToAccession);
				for (String dataField : dataFieldNames) {
					for (int i = 0; i < ids.size(); i++) {
						if (records.get(i).getFields().containsKey(dataField) ) {
							records.get(i).setField(dataField, ids.get(i));
						}
					}	
				}
			}
			// Changes are stored whenever the config check passes, even when no record was
			// selected.
			recMan.storeChanges();
		}
	}
	
	/**
	 * check the data fields definitions for this data type for the ACCESSION_PLATE_ID tag
	 * @return true if there is a data field with the ACCESSION_PLATE_ID tag
	 * @throws Exception
	 */
	boolean hasAccessionPlateIdTagInDataDefinitions() throws Exception{
		// Reads the shared dataTypeName, so after run it checks the type run chose, which in task
		// mode can differ from the task's own type.
		DataFieldDefinitions dataFieldDefinitions = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);
		for (DataFieldDefinition dataFieldDefinition : dataFieldDefinitions.getDataFieldDefinitionList()) {
			if (AccessionPlateIDTag.ACCESSION_PLATE_ID_FIELD.matches(dataFieldDefinition.tag)) {
				return true;
			}
		}		
		return false;
	}
}
