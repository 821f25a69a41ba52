/*
 * Runs when records are saved. It sorts the saved records by data type, keeping only those that
 * are new or have a watched field changed, then handles each type: it recomputes sample total
 * mass, carries renamed process names to assigned processes, rolls assigned-process statuses up to
 * their requests, and checks process workflows and weights their completion. It also renames plate
 * mapping template items and checks tagged single-selection and IP address fields on every saved
 * record. run fetches the record-model managers into fields before any helper uses them, and one
 * storeChanges call at the end commits the model edits. Failures go to resultList and set the
 * error flag, which decides the plugin result.
 */
package com.renlavex.plugin;

import com.google.common.collect.Multimap;
import com.google.common.net.InetAddresses;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.plugin.workflows.process.ProcessWorkflowTATTracker;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.generic.recordmodels.PlateMappingSrcItemModel;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfigDefs;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.HtmlUtilities;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.NumberUtil;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.reportiterable.CustomReportException;
import com.renlavex.sapioutils.shared.utilities.reportiterable.CustomReportRow;
import com.renlavex.sapioutils.shared.utilities.reportiterable.IterableCustomReport;
import com.renlavex.tags.fieldvalidation.IPAddressTag;
import com.renlavex.tags.fieldvalidation.SingleSelectionTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class GeneralOnSave extends DefaultGenericPlugin implements ExemplarConfigDefs {

	/**
	 * Registers the plugin for the save event and places it at the middle position of the plugin
	 * ordering.
	 */
	public GeneralOnSave() {
		setOnSave(true); // We declare here that this plugin operates onSave
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	/**
	 * Data type name of each entry in dataRecordList, in the same index order, filled by
	 * recordLists on each run.
	 */
	private ArrayList<String> recordDataTypes;
	/**
	 * Fetched in run only when dataRecordList is non-empty, just before the tag checks that need
	 * field definitions.
	 */
	private DataFieldDefinitionManager dataFieldDefManager;
	/**
	 * Built fresh on each run from managerContext; used to write WorkflowDescription values in
	 * bulk.
	 */
	private DataRecordUtilManager drum;
	/**
	 * Cleared at the start of run and only ever set to true afterwards; run reports success only
	 * when it is still false.
	 */
	private boolean error;
	/**
	 * Record-model managers, set at the start of each run; model edits made through them are saved
	 * only by the storeChanges call at the end of run.
	 */
	private RecordModelManager recMan;
	private RecordModelInstanceManager instMan;
	private RecordModelRelationshipManager relationshipMan;
	private RecordModelExemplarAncestorManager ancestorMan;

	/**
	 * Builds a map from each watched data type to the fields whose change makes a record eligible,
	 * splits the saved records by it, then runs the per-type handlers in a fixed order: samples,
	 * processes, assigned processes, process workflows, tag checks on all saved records, and plate
	 * renaming. The order comes from these statements, not from the map. Model changes are
	 * committed last, and the result carries every message collected in resultList.
	 */
	@SuppressWarnings("unchecked")
	protected PluginResult run() throws Exception {

		// These managers must be set before setCompletionWeightsForProcessWorkflows and
		// renamePlateItems run, since both read them from the fields.
		recMan = getManager(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		relationshipMan = recMan.getRelationshipManager();
		ancestorMan = recMan.getModelManager(RecordModelExemplarAncestorManager.class);
		// Reset here because the flag is an instance field, and the steps below can only set it to
		// true.
		error = false;
		drum = new DataRecordUtilManager(managerContext);
		@SuppressWarnings("rawtypes")
		Map<String, List<String>> dataTypeAndFields = new HashMap();


		// Instrument DataType
		List<String> instrumentFields = new ArrayList<String>();
		// Each list names the fields whose change makes a record of that type eligible for
		// processing; a new record is eligible whatever changed.
		instrumentFields.add("InstrumentName");
		dataTypeAndFields.put("Instrument", instrumentFields);
		
		// Sample DataType
		List<String> sampleFields = new ArrayList<String>();
		sampleFields.add("SampleId");
		sampleFields.add("Volume");
		sampleFields.add("Concentration");
		sampleFields.add("ConcentrationUnits");
		sampleFields.add("TotalMass");
		dataTypeAndFields.put("Sample", sampleFields);

		// Process DataType
		List<String> processFields = new ArrayList<String>();
		processFields.add("ProcessName");
		dataTypeAndFields.put("Process", processFields);

		// AssignedProcess DataType
		List<String> assignedProcessFields = new ArrayList<String>();
		assignedProcessFields.add("Status");
		dataTypeAndFields.put("AssignedProcess", assignedProcessFields);

		// ProcessWorkflow DataType
		List<String> processWorkflowFields = new ArrayList<String>();
		// WorkflowName must stay first, because processProcessWorkflowsOnSave reads the workflow
		// name as fieldNames.get(0).
		processWorkflowFields.add("WorkflowName");
		processWorkflowFields.add("WorkflowExpectedTAT");
		dataTypeAndFields.put("ProcessWorkflow", processWorkflowFields);

		List<String> plateMappingTemplateFields = new ArrayList<String>();
		plateMappingTemplateFields.add("MappingName");
		dataTypeAndFields.put("PlateMappingTemplateExp", plateMappingTemplateFields);
		
		// recordLists puts a list, possibly empty, under every key of the map, so the get calls
		// below do not return null for these types.
		Map<String, List<DataRecord>> recordsLists = recordLists(dataTypeAndFields);
		List<DataRecord> samplesList = recordsLists.get("Sample");
		// processSampleOnSave returns true on every path it reaches; its exceptions propagate out
		// of run instead of producing this message.
		if (!samplesList.isEmpty()) {
			boolean processSampleOnSave = processSampleOnSave(samplesList);
			if (!processSampleOnSave) {
				resultList.add("Sample Processing failed.\n");
				error = true;
			}
		}

		List<DataRecord> processList = recordsLists.get("Process");
		if (!processList.isEmpty()) {
			// The boolean result is not used here; any exception propagates.
			processProcessesOnSave(processList, dataTypeAndFields.get("Process"));
		}

		List<DataRecord> assignedProcessList = recordsLists.get("AssignedProcess");
		if (!assignedProcessList.isEmpty()) {
			// The tracker's exceptions are logged inside the handler rather than reported, and the
			// handler returns true whenever it finishes.
			boolean processAssignedProcessOnSave = processAssignedProcessOnSave(assignedProcessList,
					dataTypeAndFields.get("AssignedProcess"));
			if (!processAssignedProcessOnSave) {
				resultList.add("Failed to process Assign Process status changes.\n");
				error = true;
			}
		}

		List<DataRecord> processWorkflowsList = recordsLists.get("ProcessWorkflow");
		if (!processWorkflowsList.isEmpty()) {
			// A non-null return is a message meant for the user; null means the workflows passed
			// the name check.
			String processWorkflowsOnSave = processProcessWorkflowsOnSave(processWorkflowsList,
					dataTypeAndFields.get("ProcessWorkflow"));
			if (processWorkflowsOnSave != null) {
				resultList.add(processWorkflowsOnSave);
				error = true;
			}
		}

		// Check for specific tags before save
		if (!dataRecordList.isEmpty()) {

			// The tag checks cover every saved record, not only the filtered lists above, but each
			// check looks only at fields changed in this save.
			dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);

			// Field maps and type names come back in the same index order as dataRecordList, which
			// the loop below relies on to pair them.
			List<Map<String, Object>> dataRecordListFields = dataRecordManager.getFieldsForRecords(dataRecordList,
					user);
			List<String> dataTypes = dataRecordManager.getDataTypeNameList(dataRecordList, user);
			Map<DataRecordMapPair, String> dataRecordToDataTypeMap = new HashMap<DataRecordMapPair, String>();

			for (int i = 0; i < dataRecordList.size(); i++) {
				// The pair keeps each record together with its field map, so the checks can read
				// values without further server calls.
				DataRecordMapPair mapPair = new DataRecordMapPair(dataRecordList.get(i), dataRecordListFields.get(i));
				dataRecordToDataTypeMap.put(mapPair, dataTypes.get(i));
			}

			Map<String, List<DataFieldDefinition>> fieldDefListToDataTypeNameToCheck = new HashMap<String, List<DataFieldDefinition>>();
			// The HashSet removes duplicate type names, so field definitions are fetched once per
			// data type.
			for (String dataType : new HashSet<String>(dataTypes)) {
				DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitions(dataType);
				fieldDefListToDataTypeNameToCheck.put(dataType, dataFieldDefs.getDataFieldDefinitionList());
			}

			// Checking Single Selection Tags
			List<String> singleSelectionFieldThatDidNotPass = processSingleSelectionFieldOnSave(
					dataRecordToDataTypeMap, fieldDefListToDataTypeNameToCheck);
			if (singleSelectionFieldThatDidNotPass.size() > 0) {
				// All failing display names are joined into one message, so the user sees every
				// bad field at once.
				String commaDelimitedListOfFieldsThatDidNotPass = StringUtil.buildString(singleSelectionFieldThatDidNotPass);
				resultList.add("The field(s) '" + commaDelimitedListOfFieldsThatDidNotPass
						+ "' requires a single selected value.\n");
				error = true;
			}

			// Checking Ip Address Tags
			List<String> ipAddressFieldThatDidNotPass = processIpAddressFieldOnSave(dataRecordToDataTypeMap,
					fieldDefListToDataTypeNameToCheck);
			if (ipAddressFieldThatDidNotPass.size() > 0) {
				String commaDelimitedListOfFieldsThatDidNotPass = StringUtil.buildString(ipAddressFieldThatDidNotPass);
				resultList.add("The field(s) '" + commaDelimitedListOfFieldsThatDidNotPass
						+ "' requires a valid IP address value.\n");
				error = true;
			}
		}

		// ----------------------------------------------------------------------------------------
		List<DataRecord> platemappingTemplateRecs = recordsLists.get("PlateMappingTemplateExp");
		// Plate renaming runs only when some template was new or had its MappingName changed.
		if(!ListUtils.isBlank(platemappingTemplateRecs)) {
			renamePlateItems(platemappingTemplateRecs);
		}
		// end rename plate items on save
		// ----------------------------------------------------------------------------------------
		
		recMan.storeChanges();
		// Success is the inverse of the error flag; resultList is returned either way.
		return new PluginResult(!error, resultList);
	}

	/**
	 * Group 1 captures "Source", a number, "of" and any trailing whitespace; group 2 captures the
	 * rest. With mapping name "NewMap", "Source 2 of OldMap" becomes "Source 2 of NewMap".
	 */
	public static final Pattern PLATEMAPPINGTEMPLATE_PLATE_ID_PATTERN = Pattern.compile("(Source\\s+[0-9]+\\s+of\\s*)(.*)");
	/**
	 * The greedy first group leaves only the last "-digits" run for group 2. "OldMap-12" becomes
	 * "NewMap-12", and "A-1-3" splits into "A-1" and "-3".
	 */
	public static final Pattern PLATEMAPPINGTEMPLATE_SOURCE_ITEM_ID_PATTERN = Pattern.compile("(.*)(\\-[0-9]+)");
	@SuppressWarnings("unchecked")
	private void renamePlateItems(List<DataRecord> platemappingTemplateRecs) throws RemoteException, ServerException {
		// Wraps the template records as models, then bulk-loads their plate children and both
		// kinds of descendant, so the template.get calls below read relationships that are already
		// loaded.
		List<PlateMappingTemplateExpModel> templates = instMan.addExistingRecordsOfType(platemappingTemplateRecs, PlateMappingTemplateExpModel.class);
		relationshipMan.loadChildren(templates, PlateModel.class);
		ancestorMan.loadDescendants(templates, PlateWellMappingModel.class);
		ancestorMan.loadDescendants(templates, PlateMappingSrcItemModel.class);

		for(PlateMappingTemplateExpModel template : templates) {
			Relationships<PlateModel> plates = template.get(Children.ofType(PlateModel.class));
			// Plates whose ID does not match the pattern are left as they are without a warning,
			// unlike source item IDs below.
			for(PlateModel plate : plates) {
				String plateId = plate.getPlateId();
				Matcher matcher = PLATEMAPPINGTEMPLATE_PLATE_ID_PATTERN.matcher(plateId);
				if(!matcher.matches()) {
					continue;
				}
				// matches() has already matched the whole ID, so replaceFirst swaps the entire
				// string for the "Source n of" prefix plus the current mapping name.
				String newPlateId = matcher.replaceFirst("$1" + template.getMappingName());
				plate.setPlateId(newPlateId);
			}

			for(PlateWellMappingModel wellMapping : template.get(ExemplarDescendants.ofType(PlateWellMappingModel.class))) {
				String srcItemId = wellMapping.getSourceItemId();
				Matcher matcher = PLATEMAPPINGTEMPLATE_SOURCE_ITEM_ID_PATTERN.matcher(srcItemId);
				if(!matcher.matches()) {
					// One warning is shown for each ID that does not match, and the loop goes on
					// with the next mapping.
					displayWarning("Cannot rename source item ID " + srcItemId + " automatically since the syntax does not match the expected pattern. Please manually rename this ID.");
					continue;
				}
				// Keeps the numeric suffix and replaces only the prefix with the template's
				// mapping name.
				String newSrcItemId = matcher.replaceFirst(template.getMappingName() + "$2");
				wellMapping.setSourceItemId(newSrcItemId);
			}

			// Source items use the same pattern and warning as the well mappings above.
			for(PlateMappingSrcItemModel srcItem : template.get(ExemplarDescendants.ofType(PlateMappingSrcItemModel.class))) {
				String srcItemId = srcItem.getSourceItemId();
				Matcher matcher = PLATEMAPPINGTEMPLATE_SOURCE_ITEM_ID_PATTERN.matcher(srcItemId);
				if(!matcher.matches()) {
					displayWarning("Cannot rename source item ID " + srcItemId + " automatically since the syntax does not match the expected pattern. Please manually rename this ID.");
					continue;
				}
				String newSrcItemId = matcher.replaceFirst(template.getMappingName() + "$2");
				srcItem.setSourceItemId(newSrcItemId);
			}
		}
		
		

	}

	// Strips html from workflow description.
	// Checks for existence of multiple workflow names.
	@SuppressWarnings("unchecked")
	private String processProcessWorkflowsOnSave(List<DataRecord> processWorkflowsList, List<String> fieldNames)
			throws Exception {

		// Values come back in the same order as processWorkflowsList, which lets descriptionList
		// line up with it later.
		List<Object> workflowNameList = dataRecordManager.getValueList(processWorkflowsList, fieldNames.get(0), user);

		for (Object workflowName : workflowNameList) {
			// Rejects a name with a comma or with the word "and" between single spaces, in any
			// letter case. "Extract and Quant" fails, while "Sandbox" and "Extract AND" (no
			// trailing space) pass. The first bad name ends the method, so no record in this save
			// gets a description or completion weights.
			if (workflowName != null && (workflowName.toString().contains(",") || workflowName.toString().matches(".* [aA][nN][dD] .*"))) {
				logDebug("General On Save- Process Workflow" + workflowName
						+ " contains invalid characters (Process Workflow cannot have ',' or 'and'");
				return "Failed to process Process Workflow Workflow Name.  Cannot contain 'and' or ','.\n";
			}
		}

		// If WorkflowDescription field exist
		if (new FieldDefinitions("ProcessWorkflow", managerContext).isFieldExist("WorkflowDescription")) {

			// get Workflow Descriptions by Workflow Names

			Map<String, String> wfNameToDescription = new HashMap<String, String>();
			Map<String, Long> wfNameToVersion = new HashMap<String, Long>();

			// Keeps, for each workflow name, the long description of its highest version. With
			// versions 1 and 3, the description of version 3 is kept; on equal versions the one
			// seen first stays.
			for (Workflow wf : dataMgmtServer.getWorkflowManager(user).getWorkflowList(user)) {
				if (wfNameToVersion.containsKey(wf.getWorkflowName())) {
					if (wf.getVersion() > wfNameToVersion.get(wf.getWorkflowName())) {
						wfNameToVersion.put(wf.getWorkflowName(), wf.getVersion());
						wfNameToDescription.put(wf.getWorkflowName(), wf.getLongDesc());
					}
				} else {
					wfNameToVersion.put(wf.getWorkflowName(), wf.getVersion());
					wfNameToDescription.put(wf.getWorkflowName(), wf.getLongDesc());
				}
			}

			// One entry per saved workflow, in the same order. A name with no matching workflow
			// gets null, which is only logged.
			List<Object> descriptionList = new ArrayList<Object>();
			for (int index = 0; index < workflowNameList.size(); index++) {
				// WorkflowName values are cast to String; a null name finds no key and gets a null
				// description.
				String workflowName = (String) workflowNameList.get(index);
				String parsedDescrption = null;

				if (!wfNameToDescription.containsKey(workflowName)) {
					String error = "Workflow with the name \"" + workflowName + "\" does not exist in the system!";
					logDebug(error);
				} else {
					// Stored descriptions may contain HTML, which is reduced to a plain string
					// before it is written to the record.
					parsedDescrption = HtmlUtilities.convertHtmlToSimpleString(wfNameToDescription.get(workflowName));
				}
				descriptionList.add(parsedDescrption);
			}

			// get fields and set WorkflowDescription
			drum.setValuesForRecords(processWorkflowsList, "WorkflowDescription", descriptionList);
		}

		// Initialize the completion weight for child workflows of a process
		setCompletionWeightsForProcessWorkflows(processWorkflowsList);

		// Null tells run that the workflows passed.
		return null;
	}

	/**
	 * For every Process that is the parent of a saved workflow, gives each child ProcessWorkflow a
	 * CompletionContribution equal to its share of the siblings' total expected TAT, as a whole
	 * percent rounded up. A TAT of "H:M" counts as H + M/60 hours. Siblings "2:30" and "7:30" give
	 * 2.5 and 7.5, out of 10, so 25 and 75. Siblings "1" and "2" give 34 and 67 after rounding up.
	 */
	private void setCompletionWeightsForProcessWorkflows(List<DataRecord> processWorkflowsList) throws Exception {
		List<RecordModel> processWorkflows = instMan.addExistingRecords(processWorkflowsList);
		// Loads each workflow's parent Process and that parent's ProcessWorkflow children, so
		// siblings that are not part of this save are recomputed too.
		relationshipMan.loadPath(processWorkflows, RelationshipPath.parent("Process").child("ProcessWorkflow"));

		// The set removes processes shared by several saved workflows; a workflow without a parent
		// adds null, which the loop skips.
		Set<RecordModel> processes = processWorkflows.stream() // get the unique set of parent process records
				.map(processWF -> processWF.get(Parent.ofType("Process"))).collect(Collectors.toSet());

		for (RecordModel process : processes) {
			if (Objects.isNull(process))
				continue; // skip if process instance is null
			Relationships<RecordModel> processChildWFs = process.get(Children.ofType("ProcessWorkflow"));
			Map<RecordModel, Double> processWFToTat = new HashMap<RecordModel, Double>();
			double totalProcessWFTat = 0;
			for (RecordModel processChildWF : processChildWFs) {
				String processChildWFTatStr = (String) processChildWF.getField("WorkflowExpectedTAT");
				if (StringUtils.isNotBlank(processChildWFTatStr)) {
					// Only the first two parts are used: "3" counts as 3 hours, and "3:45" counts
					// as 3.75 hours.
					String[] hoursAndMins = processChildWFTatStr.split(":");
					double processChildWFTat = 0;
					processChildWFTat += NumberUtil.parse(hoursAndMins[0]).doubleValue(); // set hours
					if (hoursAndMins.length > 1)
						processChildWFTat += NumberUtil.parse(hoursAndMins[1]).doubleValue() / 60; // if minutes not
																									// blank
					processWFToTat.put(processChildWF, processChildWFTat);
					totalProcessWFTat += processChildWFTat;
				} else
					processWFToTat.put(processChildWF, 0d);
			}
			for (RecordModel processChildWF : processChildWFs) {
				// Every child got an entry in the first loop, blank TAT as 0, so this lookup
				// always finds a value.
				double processChildWFTat = processWFToTat.get(processChildWF);
				// When every sibling's TAT is blank or zero, each contribution is 0 rather than a
				// division by zero.
				double processWFContribution = totalProcessWFTat == 0 ? 0
						: (processChildWFTat / totalProcessWFTat) * 100;
				processChildWF.setField("CompletionContribution",
						Double.valueOf(Math.ceil(processWFContribution)).intValue()); // round up
			}
		}
	}

	/**
	 * Builds, but does not run, a report of assigned processes for the given request IDs. Its one
	 * term matches RequestRecordId against the set "{id1,id2,...}". For IDs 5 and 9 the value is
	 * "{5,9}". Columns 1 to 4 are RequestRecordId, RecordId, Status and ProcessStepNumber, which
	 * processAssignedProcessOnSave reads back by table and field name. The passed list is changed:
	 * empty strings and nulls are removed from it.
	 */
	@SuppressWarnings({ "deprecation" })
	public CustomReport createAssignedProcessReport(List<Object> requestRecordIds) {

		// Creating the report
		requestRecordIds.removeAll(Collections.singleton(""));
		// removeAll needs a modifiable list; the caller in this class passes a fresh ArrayList.
		requestRecordIds.removeAll(Collections.singleton(null));
		CustomReport assignedProcessReport = new CustomReport();

		String requestRecordIdsJoined = StringUtils.join(requestRecordIds, ",");
		assignedProcessReport.addTerm("AssignedProcess", "RequestRecordId", 2,
				"{" + requestRecordIdsJoined + "}");

		ReportColumn requestRecordId = assignedProcessReport.addColumn("AssignedProcess", "RequestRecordId");
		requestRecordId.setColumnNumber(1);

		ReportColumn recordId = assignedProcessReport.addColumn("AssignedProcess", "RecordId");
		recordId.setColumnNumber(2);

		ReportColumn status = assignedProcessReport.addColumn("AssignedProcess", "Status");
		status.setColumnNumber(3);

		ReportColumn processStepNumber = assignedProcessReport.addColumn("AssignedProcess", "ProcessStepNumber");
		processStepNumber.setColumnNumber(4);

		return assignedProcessReport;
	}

	// Updates the status of each request from the statuses of its assigned processes
	private boolean processAssignedProcessOnSave(List<DataRecord> assignedProcessList, List<String> fieldNames)
			throws RemoteException, ServerException, NotFound, IoError, InvalidValue, CustomReportException {

		// Initiate assigned process tracker
		try {
			// The TAT tracker sees the saved assigned processes first. Any exception from it is
			// logged and swallowed, so the request status rollup below still runs.
			ProcessWorkflowTATTracker processWorkflowTracker = new ProcessWorkflowTATTracker(managerContext);
			processWorkflowTracker.processAssignedProcesses(assignedProcessList);

		} catch (Exception e) {
			logError(e);
		}

		// Without a RequestRecordId field nothing links assigned processes to requests, so there
		// is nothing to roll up and the method reports success.
		if (!dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("AssignedProcess")
				.getDataFieldNameList().contains("RequestRecordId")) {
			logDebug("General On Save- Assigned Process: No field RequestRecordId.\n");
			return true;
		} else {

			// The set removes duplicate request IDs before the empty and null entries are dropped.
			Set<Object> assignedProcessRequestIds = new HashSet<Object>(
					dataRecordManager.getValueList(assignedProcessList, "RequestRecordId", user));
			// Removing null and empty values from the list
			assignedProcessRequestIds.removeAll(Collections.singleton(""));
			assignedProcessRequestIds.removeAll(Collections.singleton(null));

			// The report fetches every assigned process of these requests, including those that
			// are not part of this save.
			CustomReport report = createAssignedProcessReport(new ArrayList<Object>(assignedProcessRequestIds));

			LinkedHashSet<DataRecord> requestSet = new LinkedHashSet<DataRecord>();
			ArrayList<DataRecord> requestArray = new ArrayList<DataRecord>();

			// Groups the saved assigned processes by request ID. For each request they are laid
			// over the report's rows below, so the values being saved win over the report's values
			// for the same record ID.
			Multimap<Long, DataRecordMapPair> assignedProcessByRequestId = DataRecordMapPair
					.toMultimapFieldAndPair("RequestRecordId", assignedProcessList, managerContext);
			// If the Request data type is not defined, requestSet stays empty and the method
			// returns early.
			boolean requestDatatypeExists = (dataMgmtServer.getDataTypeManager(user)
					.getDataTypeDefinition("Request") != null);

			if (assignedProcessRequestIds != null && !assignedProcessRequestIds.isEmpty() && requestDatatypeExists) {

				List<DataRecord> requests = dataRecordManager.queryDataRecords("Request", "RecordId",
						new ArrayList(assignedProcessRequestIds), user);
				// LinkedHashSet removes duplicate requests and keeps query order; requestArray
				// copies that order, so requestStatuses lines up with the iteration over
				// requestSet.
				requestSet = new LinkedHashSet<DataRecord>(requests);
				requestArray = new ArrayList<DataRecord>(requestSet);
			}

			// No requests were found.
			if (requestSet.isEmpty()) {
				logDebug("General On Save- Assigned Process: Failed to find any requests.\n");
				return true;

			}

			// Only the first request's fields are checked for Status, so all Request records are
			// treated as having the same fields.
			if (!requestArray.get(0).getFields(user).containsKey("Status")) {
				logDebug(
						"General On Save- Assigned Process:Failed to find field 'Status' on the sapio primary data type.\n");
				return true;
			}

			// Statuses are read before any setDataField call below, so the branch test sees each
			// request's status as it was before this rollup.
			List<Object> requestStatuses = dataRecordManager.getValueList(requestArray, "Status", user);

			// Create data strucutres for assigned process information
			Map<Long, Map<Object, Object[]>> requestIdListWithAssignedProcessIdAndStatusMap = new HashMap<Long, Map<Object, Object[]>>();

			// run report and add assigned process status list to request
			// id list with the status map

			CustomReportManager reportManager = dataMgmtServer.getCustomReportManager(user);
			CustomReport results = reportManager.runCustomReport(user, report);
			IterableCustomReport iterableReport = new IterableCustomReport(results);

			// Process the result and fill the data structures
			for (CustomReportRow row : iterableReport) {
				// Builds request ID → (assigned process record ID → [status, step number]) from
				// the report rows.
				Long requestRecordId = (Long) row.get("AssignedProcess", "RequestRecordId");
				Object assignedProcessRecordId = row.get("AssignedProcess", "RecordId");
				Object status = row.get("AssignedProcess", "Status");
				Object processStepNumber = row.get("AssignedProcess", "ProcessStepNumber");

				Map<Object, Object[]> assignedProcessMapForThatRequest = requestIdListWithAssignedProcessIdAndStatusMap
						.get(requestRecordId);
				// The inner map is created on the first row seen for a request.
				if (assignedProcessMapForThatRequest == null)
					assignedProcessMapForThatRequest = new HashMap<Object, Object[]>();
				Object[] assignedProcesFields = { status, processStepNumber };
				assignedProcessMapForThatRequest.put(assignedProcessRecordId, assignedProcesFields);

				requestIdListWithAssignedProcessIdAndStatusMap.put(requestRecordId, assignedProcessMapForThatRequest);
			}

			int index = 0;
			for (DataRecord request : requestSet) {

				// requestStatuses is in the same order as requestSet
				int requestIndex = index++;

				// One timestamp per request is used for every date and TAT value set for it.
				Long currentTime = System.currentTimeMillis();

				Map<String, Object> requestFields = request.getFields(user);
				Set<Object> uniqueProcessStatuses = new HashSet<Object>();
				Set<Object> uniqueProcessStepNumbers = new HashSet<Object>();

				// Get the map for existing assigned process id/ statuses for assigned process
				Map<Object, Object[]> assignedProcessMapForThatRequest = requestIdListWithAssignedProcessIdAndStatusMap
						.get(request.getRecordId());
				if (assignedProcessMapForThatRequest == null)
					assignedProcessMapForThatRequest = new HashMap<Object, Object[]>();

				// Get the list of passed-in assigned processes for that request and add to the
				// assigned process map for that request
				List<DataRecordMapPair> passedInAssignedProcesses = new ArrayList<DataRecordMapPair>(
						assignedProcessByRequestId.get(request.getRecordId()));

				for (DataRecordMapPair assignedProcess : passedInAssignedProcesses) {

					Object recordId = assignedProcess.getDataRecord().getRecordId();
					Object status = assignedProcess.get("Status");
					Object processStepNumber = assignedProcess.get("ProcessStepNumber");
					Object[] passedInInfo = { status, processStepNumber };
					assignedProcessMapForThatRequest.put(recordId, passedInInfo);

				}

				// Unpack the assignedProcess map and add values to unique sets.
				for (Object assignedProcess : assignedProcessMapForThatRequest.keySet()) {
					Object[] assignedProcessValues = assignedProcessMapForThatRequest.get(assignedProcess);
					uniqueProcessStatuses.add(assignedProcessValues[0]);
					uniqueProcessStepNumbers.add(assignedProcessValues[1]);
				}

				// if there are no assigned processes for that request.
				// don't change the status of the request
				if (uniqueProcessStatuses.isEmpty()) {
					continue;
				} else {

					Set<String> parsedStatuses = new HashSet<String>();

					// Parse the status names
					for (Object status : uniqueProcessStatuses) {
						String stringStatus = status == null ? "" : (String) status;

						if (stringStatus.startsWith("Completed")) {
							parsedStatuses.add("Completed");
						} else if (stringStatus.startsWith("In Process")) {
							parsedStatuses.add("In Process");
						} else if (stringStatus.startsWith("Ready for")) {
							parsedStatuses.add("Ready for");
						} else if (stringStatus.startsWith("Failed")) {
							parsedStatuses.add("Failed");
						} else if (stringStatus.startsWith("Did Not Finish")) {
							parsedStatuses.add("Did Not Finish");
						} else if (stringStatus.startsWith("On Hold")) {
							parsedStatuses.add("On Hold");
						} else if (stringStatus.startsWith("Received")) {
							parsedStatuses.add("Received");
						} else if (stringStatus.startsWith("Rejected")) {
							parsedStatuses.add("Rejected");
						} else {
							parsedStatuses.add("SOMETHINGELSE");
						}

					}

					// Test for conditions
					String requestStatus = (String) requestStatuses.get(requestIndex);

					// Each date or TAT field is read only when the Request type has it; otherwise
					// the local stays null.
					Long receivedDate = requestFields.containsKey("ReceivedDate")
							? (Long) requestFields.get("ReceivedDate")
							: null;
					Long completedDate = requestFields.containsKey("CompletedDate")
							? (Long) requestFields.get("CompletedDate")
							: null;
					Long inProcessDate = requestFields.containsKey("InProcessDate")
							? (Long) requestFields.get("InProcessDate")
							: null;
					Long partiallyReceivedDate = requestFields.containsKey("PartiallyReceivedDate")
							? (Long) requestFields.get("PartiallyReceivedDate")
							: null;

					String TATFromReceiving = requestFields.containsKey("TATFromReceiving")
							? (String) requestFields.get("TATFromReceiving")
							: null;
					String TATFromInProcessing = requestFields.containsKey("TATFromInProcessing")
							? (String) requestFields.get("TATFromInProcessing")
							: null;

					// Completed when the categories are only Completed, only Rejected, or exactly
					// those two. {Rejected} and {Completed, Rejected} both qualify.
					if ((parsedStatuses.size() == 1
							&& (parsedStatuses.contains("Completed") || parsedStatuses.contains("Rejected")))
							|| (parsedStatuses.size() == 2 && parsedStatuses.contains("Completed")
									&& parsedStatuses.contains("Rejected"))) {

						request.setDataField("Status", "Completed", user);

						// CompletedDate is set only when it is still empty, and each TAT is filled
						// only when it is blank and the current time is after the start date.
						if (requestFields.containsKey("CompletedDate") && completedDate == null) {
							request.setDataField("CompletedDate", currentTime, user);
							
							if (receivedDate != null && StringUtils.isBlank(TATFromReceiving)
									&& requestFields.containsKey("TATFromReceiving") && currentTime > receivedDate) {
								long duration = currentTime - receivedDate;
								// Formats the elapsed time with zero padding: 2 days, 3 hours and
								// 5 minutes gives "02 days 03 hours and 05 min.".
								String TAT = DurationFormatUtils.formatDuration(duration,
										"dd' days 'HH' hours and 'mm' min.'", true); 
								request.setDataField("TATFromReceiving", TAT, user);
							}
							
							if (inProcessDate != null && StringUtils.isBlank(TATFromInProcessing)
									&& requestFields.containsKey("TATFromInProcessing") && currentTime > inProcessDate) {
								long duration = currentTime - inProcessDate;
								String TAT = DurationFormatUtils.formatDuration(duration,
										"dd' days 'HH' hours and 'mm' min.'", true);
								request.setDataField("TATFromInProcessing", TAT, user);
							}
							
						}

						// if 2 unique statuses and the two unique values are completed and failed
						// or if 3 unique values including completed and failed, and none of them
						// is in process, ready for or received
					} else if ((parsedStatuses.size() == 2 && parsedStatuses.contains("Completed")
							&& parsedStatuses.contains("Failed"))) {

						// Exactly {Completed, Failed} gives "Completed with Failures", with the
						// same one-time CompletedDate and TAT handling as above.
						request.setDataField("Status", "Completed with Failures", user);
						if (requestFields.containsKey("CompletedDate") && completedDate == null) {
							request.setDataField("CompletedDate", currentTime, user);
							
							if (completedDate == null) {
								request.setDataField("CompletedDate", currentTime, user);
								
								if (receivedDate != null && StringUtils.isBlank(TATFromReceiving)
										&& requestFields.containsKey("TATFromReceiving") && currentTime > receivedDate) {
									long duration = currentTime - receivedDate;
									String TAT = DurationFormatUtils.formatDuration(duration, "dd' days 'HH' hours and 'mm' min.'", true);
									request.setDataField("TATFromReceiving", TAT, user);
								}
								
								if (inProcessDate != null && StringUtils.isBlank(TATFromInProcessing)
										&& requestFields.containsKey("TATFromInProcessing") && currentTime > inProcessDate) {
									long duration = currentTime - inProcessDate;
									String TAT = DurationFormatUtils.formatDuration(duration, "dd' days 'HH' hours and 'mm' min.'", true);
									request.setDataField("TATFromInProcessing", TAT, user);
								}
								
							}
							
						}

					} else if (parsedStatuses.size() == 3 && parsedStatuses.contains("Completed")
							&& parsedStatuses.contains("Failed") && !parsedStatuses.contains("In Process")
							&& !parsedStatuses.contains("Ready for") && !parsedStatuses.contains("Received")) {

						// Three categories that include Completed and Failed, where the third is
						// Rejected, Did Not Finish, On Hold or SOMETHINGELSE. {Completed, Failed,
						// On Hold} qualifies.
						request.setDataField("Status", "Completed with Failures", user);
						if (requestFields.containsKey("CompletedDate") && completedDate == null) {
							request.setDataField("CompletedDate", currentTime, user);
							
							if (completedDate == null) {
								request.setDataField("CompletedDate", currentTime, user);
								
								if (receivedDate != null && StringUtils.isBlank(TATFromReceiving)
										&& requestFields.containsKey("TATFromReceiving") && currentTime > receivedDate) {
									long duration = currentTime - receivedDate;
									String TAT = DurationFormatUtils.formatDuration(duration,
											"dd' days 'HH' hours and 'mm' min.'", true); 
									request.setDataField("TATFromReceiving", TAT, user);
								}
								
								
								if (inProcessDate != null && StringUtils.isBlank(TATFromInProcessing)
										&& requestFields.containsKey("TATFromInProcessing") && currentTime > inProcessDate) {
									long duration = currentTime - inProcessDate;
									String TAT = DurationFormatUtils.formatDuration(duration,
											"dd' days 'HH' hours and 'mm' min.'", true); 
									request.setDataField("TATFromInProcessing", TAT, user);
								}
							
							}
							
						}

					} else if (requestStatus != null && requestStatus.contains("In Process")) {

						// Once the stored status contains "In Process" and no completion case
						// applies, the request stays In Process. For example, categories of just
						// {Ready for} do not move it back to Received.
						request.setDataField("Status", "In Process", user);

						if (requestFields.containsKey("InProcessDate") && inProcessDate == null) {
							request.setDataField("InProcessDate", currentTime, user);
						}

					} else if (!parsedStatuses.contains("Completed") && !parsedStatuses.contains("Failed")
							&& !parsedStatuses.contains("Did Not Finish") && !parsedStatuses.contains("In Process")
							&& !parsedStatuses.contains("On Hold")) {

						// Reached only when every category is Ready for, Received, Rejected or
						// SOMETHINGELSE. If Ready for is present and there are more than two
						// distinct step numbers, or none equals the Long value 1, work is taken as
						// under way. Steps {2} give In Process, while steps {1, 2} fall through.
						if (parsedStatuses.contains("Ready for")
								&& (uniqueProcessStepNumbers.size() > 2 || !uniqueProcessStepNumbers.contains(1L))) {

							request.setDataField("Status", "In Process", user);
							if (requestFields.containsKey("InProcessDate") && inProcessDate == null) {
								request.setDataField("InProcessDate", currentTime, user);
							}

						} else if (parsedStatuses.size() == 1 && parsedStatuses.contains("Ready for")
								|| (parsedStatuses.size() == 1 && parsedStatuses.contains("Received"))
								|| (parsedStatuses.size() == 2 && parsedStatuses.contains("Ready for")
										&& parsedStatuses.contains("Received"))) {
							request.setDataField("Status", "Received", user);
							if (requestFields.containsKey("ReceivedDate") && receivedDate == null) {
								request.setDataField("ReceivedDate", currentTime, user);
							}
						} else if (parsedStatuses.contains("Ready for") || parsedStatuses.contains("Received")) {
							request.setDataField("Status", "Partially Received", user);
							if (requestFields.containsKey("PartiallyReceivedDate") && partiallyReceivedDate == null) {
								request.setDataField("PartiallyReceivedDate", currentTime, user);
							}
						}

					} else {
						// Every other mix of categories, such as {Completed, In Process}, {Failed}
						// or {On Hold}, sets In Process, with InProcessDate set once.
						request.setDataField("Status", "In Process", user);
						if (requestFields.containsKey("InProcessDate") && inProcessDate == null) {
							request.setDataField("InProcessDate", currentTime, user);
						}
					}
				}
			}
		}
		// Requests that were skipped or left unchanged do not count as failures; the method
		// returns true whenever it gets here.
		return true;
	}

	// Update assignedProcess field with new process name
	@SuppressWarnings("unchecked")
	private boolean processProcessesOnSave(List<DataRecord> recs, List<String> fieldsToCheck)
			throws RemoteException, NotFound, IoError, ServerException {

		// New process names, in the same order as recs.
		List<Object> processNames = dataRecordManager.getValueList(recs, "ProcessName", user);
		List<DataRecord> allAssignedProcesses = new ArrayList<DataRecord>();
		List<Map<String, Object>> assignedProcessMaps = new ArrayList<Map<String, Object>>();
		for (int processIndex = 0; processIndex < recs.size(); processIndex++) {
			DataRecord process = recs.get(processIndex);
			// The name as last saved finds the assigned processes that still carry the old name.
			String oldProcessName = process.getLastSavedStringVal("ProcessName");

			// The old name is escaped with ReportTerm.escapeValue before it goes into the quoted
			// where clause.
			String whereClause = "ASSIGNEDPROCESS.PROCESSNAME = '" + ReportTerm.escapeValue(oldProcessName) + "'";
			List<DataRecord> assignedProcesses = dataRecordManager.queryDataRecords("AssignedProcess", whereClause,
					user);
			allAssignedProcesses.addAll(assignedProcesses);
			// One map per process, shared by all of its assigned processes. setFieldsForRecords
			// pairs records and maps by index, so both lists must grow by the same count.
			Map<String, Object> changedField = new HashMap<String, Object>();
			changedField.put("ProcessName", processNames.get(processIndex));
			for (int count = 0; count < assignedProcesses.size(); count++) {
				assignedProcessMaps.add(changedField);
			}

		}
		// Every matched assigned process is updated in one batch call.
		dataRecordManager.setFieldsForRecords(allAssignedProcesses, assignedProcessMaps, user);

		return true;

	}

	// Make lists by dataType
	private Map<String, List<DataRecord>> recordLists(Map<String, List<String>> fields)
			throws RemoteException, ServerException {
		// Every requested type gets an empty list first, so callers can look up any of them
		// without a null check.
		Map<String, List<DataRecord>> lists = new HashMap<String, List<DataRecord>>();

		for (String type : fields.keySet()) {
			List<DataRecord> recList = new ArrayList<DataRecord>();
			lists.put(type, recList);
		}

		// Type names come back in the same index order as dataRecordList, which the index loop
		// below relies on.
		recordDataTypes = new ArrayList<String>(dataRecordManager.getDataTypeNameList(dataRecordList, user));

		// A record goes into its type's list when it is new or has any listed field changed, and
		// is not deleted; lists keep the order of dataRecordList.
		for (String dataType : fields.keySet()) {
			for (int recIndex = 0; recIndex < dataRecordList.size(); recIndex++) {
				if (recordDataTypes.get(recIndex).equals(dataType)) {
					DataRecord rec = dataRecordList.get(recIndex);
					if (checkChangedFields(rec, fields.get(dataType))) {
						if (!rec.isDeleted()) {
							lists.get(dataType).add(rec);
						}
					}
				}
			}
		}

		return lists;
	}

	// Check if changed fields
	private boolean checkChangedFields(DataRecord rec, List<String> fields) throws RemoteException, ServerException {
		// A new record counts as changed whatever its fields hold.
		if (rec.isNew()) {
			return true;
		}
		for (String field : fields) {
			if (rec.isChanged(field)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean processSampleOnSave(List<DataRecord> samples) throws Exception {
	
		// A null or empty list needs no work and counts as success.
		if(IterableUtil.isBlank(samples)) return true;

		// Calculate TotalMass
		List<List<String>> isChangedList = dataRecordManager.isChanged(samples);
		List<Map<String, Object>> sampleFieldsList = dataRecordManager.getFieldsForRecords(samples, user);
		for(int i = 0; i < samples.size(); i++) {
			DataRecord sample = samples.get(i);
			List<String> isChanged = isChangedList.get(i);
			Map<String, Object> sampleFields = sampleFieldsList.get(i);
			
			// nM concentrations are scaled by 1e-6 and pM by 1e-9 before the mass is computed.
			// Volume 10 at 5 nM gives 10 × 5e-6 = 5e-5.
			Double volume = (Double) sampleFields.get("Volume");
			Double concentration = (Double) sampleFields.get("Concentration");
			Double mass = (Double) sampleFields.get("TotalMass");
			// Units other than nM or pM, including null units, leave the concentration unscaled,
			// since StringUtils.startsWithAny returns false for a null string.
			if(!Objects.isNull(concentration)) {
				String concentrationUnits = (String) sampleFields.get("ConcentrationUnits");
				if(StringUtils.startsWithAny(concentrationUnits, "nM", "pM")) {
					concentration = concentration * Math.pow(10, concentrationUnits.startsWith("pM") ? -9 : -6);
				}
			}
			Double newMass = mass;
			// When TotalMass itself was edited: it is recomputed if volume and concentration are
			// both set, cleared if only one is set, and left as entered if neither is set.
			// Entering mass 3 with both empty keeps 3.
			if(isChanged.contains("TotalMass")) {
				if(!Objects.isNull(volume) && !Objects.isNull(concentration)) {
					newMass = volume * concentration;
				}else if(!Objects.isNull(volume) || !Objects.isNull(concentration)) {
					newMass = null;
				}
			}else if(isChanged.contains("Volume") || isChanged.contains("Concentration")) {
				if(!Objects.isNull(volume) && !Objects.isNull(concentration)) {
					newMass = volume * concentration;
				}else {
					newMass = null;
				}
			}else {
				// Samples with none of these three fields changed are not touched.
				continue;
			}
			// The field is written only when the value actually changes, so unchanged samples get
			// no extra update.
			if(!Objects.equals(mass, newMass)) {
				sample.setDataField("TotalMass", newMass, user);
			}
		}
		return true;
	}

	/**
	 * Finds, per data type, the fields tagged for single selection. Then, for each saved record of
	 * such a type, it checks the tagged fields changed in this save: a non-null value whose text
	 * contains a comma fails. It returns the failing fields' display names, each listed once; an
	 * empty list means everything passed. For example, "A,B" fails and "A" passes.
	 */
	private List<String> processSingleSelectionFieldOnSave(Map<DataRecordMapPair, String> dataRecordToDataTypeMap,
			Map<String, List<DataFieldDefinition>> fieldDefListToDataTypeNameToCheck)
			throws RemoteException, ServerException, InstantiationException, IllegalAccessException {

		Map<String, List<DataFieldDefinition>> dataTypeToDataFields_withSingleSelectionTag = new HashMap<String, List<DataFieldDefinition>>();
		boolean continueOnSave = false;

		for (String dataType : fieldDefListToDataTypeNameToCheck.keySet()) {

			List<DataFieldDefinition> fieldDefList = fieldDefListToDataTypeNameToCheck.get(dataType);
			for (DataFieldDefinition fieldDef : fieldDefList) {

				if (SingleSelectionTag.SINGLE_SELECTION_LIST_DATA_FIELD.matches(fieldDef.tag)) {
					List<DataFieldDefinition> fieldsToPutInMap;

					// For a type already in the map the definition joins its list, so the put
					// below stores the same list again.
					if (dataTypeToDataFields_withSingleSelectionTag.containsKey(dataType)) {
						fieldsToPutInMap = dataTypeToDataFields_withSingleSelectionTag.get(dataType);
						fieldsToPutInMap.add(fieldDef);
					} else {
						fieldsToPutInMap = new ArrayList<DataFieldDefinition>();
						fieldsToPutInMap.add(fieldDef);
					}

					dataTypeToDataFields_withSingleSelectionTag.put(dataType, fieldsToPutInMap);
					continueOnSave = true;
				}
			}
		}

		List<String> fieldsThatDidNotPassCheck = new ArrayList<String>();

		// With no tagged field on any saved type, the record scan is skipped and an empty list is
		// returned.
		if (!continueOnSave) { // this plugin is not required to run.
			return fieldsThatDidNotPassCheck;
		}

		for (DataRecordMapPair recToCheck : dataRecordToDataTypeMap.keySet()) {

			List<DataFieldDefinition> fieldsToCheck = dataTypeToDataFields_withSingleSelectionTag
					.get(dataRecordToDataTypeMap.get(recToCheck));

			if (fieldsToCheck == null)// record does not have any of the special fields.
				continue;

			for (DataFieldDefinition field : fieldsToCheck) {

				// Only fields changed in this save are checked, so older multi-value data in
				// unchanged fields passes.
				if (recToCheck.getDataRecord().isChanged(field.dataFieldName)) {
					Object fieldValue = recToCheck.getFields().get(field.dataFieldName);

					if (fieldValue != null) {
						String fieldValue_string = String.valueOf(fieldValue);
						if (fieldValue_string.contains(",") && !fieldsThatDidNotPassCheck.contains(field.displayName)) {
							fieldsThatDidNotPassCheck.add(field.displayName);
						}
					}

				}
			}

		}
		return fieldsThatDidNotPassCheck;
	}

	private List<String> processIpAddressFieldOnSave(Map<DataRecordMapPair, String> dataRecordToDataTypeMap,
			Map<String, List<DataFieldDefinition>> fieldDefListToDataTypeNameToCheck)
			throws RemoteException, ServerException, InstantiationException, IllegalAccessException {

		Map<String, List<DataFieldDefinition>> dataTypeToDataFields_withIpAddressTag = new HashMap<String, List<DataFieldDefinition>>();
		boolean continueOnSave = false;

		for (String dataType : fieldDefListToDataTypeNameToCheck.keySet()) {

			List<DataFieldDefinition> fieldDefList = fieldDefListToDataTypeNameToCheck.get(dataType);
			for (DataFieldDefinition fieldDef : fieldDefList) {

				if (IPAddressTag.IP_ADDRESS_DATA_FIELD.matches(fieldDef.tag)) {
					List<DataFieldDefinition> fieldsToPutInMap;

					if (dataTypeToDataFields_withIpAddressTag.containsKey(dataType)) {
						fieldsToPutInMap = dataTypeToDataFields_withIpAddressTag.get(dataType);
						fieldsToPutInMap.add(fieldDef);
					} else {
						fieldsToPutInMap = new ArrayList<DataFieldDefinition>();
						fieldsToPutInMap.add(fieldDef);
					}

					dataTypeToDataFields_withIpAddressTag.put(dataType, fieldsToPutInMap);
					continueOnSave = true;
				}
			}
		}

		List<String> fieldsThatDidNotPassCheck = new ArrayList<String>();

		// With no IP-tagged field on any saved type, an empty list is returned at once.
		if (!continueOnSave) // this plugin is not required to run.
			return fieldsThatDidNotPassCheck;

		for (DataRecordMapPair recToCheck : dataRecordToDataTypeMap.keySet()) {

			List<DataFieldDefinition> fieldsToCheck = dataTypeToDataFields_withIpAddressTag
					.get(dataRecordToDataTypeMap.get(recToCheck));

			if (fieldsToCheck == null)// record does not have any of the special fields.
				continue;

			for (DataFieldDefinition field : fieldsToCheck) {

				if (recToCheck.getDataRecord().isChanged(field.dataFieldName)) {
					Object fieldValue = recToCheck.getFields().get(field.dataFieldName);

					if (fieldValue != null) {
						String fieldValue_string = String.valueOf(fieldValue);
						// String.valueOf turns non-string values into text before the literal
						// check.
						if (!InetAddresses.isInetAddress(fieldValue_string)
								&& !fieldsThatDidNotPassCheck.contains(field.displayName)) {
							fieldsThatDidNotPassCheck.add(field.displayName);
						}
					}

				}
			}

		}
		return fieldsThatDidNotPassCheck;
	}

	/**
	 * Returns true when the session manager lists at most one session for this user, and false
	 * when it lists more.
	 */
	@SuppressWarnings("unused")
	private boolean singleUserCheck() throws RemoteException, WorkflowException {

		int count = dataMgmtServer.getSessionManager().getSessionInfoList(user).size();

		if (count > 1) {
			return false;
		}
		return true;
	}

}
