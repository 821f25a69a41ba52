/*
 * Finds the PRINT BARTENDER option on the current step, which is a workflow task or, when there is
 * no active task, a notebook entry. It parses that option into field lists, copy counts and
 * optional sort fields per data type, then writes sorted label CSV files to a label printer path.
 * After printing, it appends COMPLETE to the option value. run calls init first, and init fills
 * the maps and flags that run then reads; isShowButtonOrRun only checks that the option is
 * present. Subclasses can set isButton before calling run.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.sapio.commons.exemplar.procedural.elements.lims.TaskStepImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.LabelPrinterManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairComparator;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairSortKeyComparator;
import com.renlavex.tags.fileexport.PrintBartenderTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class PrintBartenderBase extends DefaultGenericPlugin {
	/**
	 * Keyed by data type name. It stays null until init finds a matching option; init creates it
	 * together with copiesToPrint and customSortBy.
	 */
	private Map<String, List<String>> typesToPrint = null;
	private Map<String, Integer> copiesToPrint = null;
	private Map<String, String> customSortBy = null;
	private boolean isPrevent = false;
	/**
	 * Set when the option key contains BUTTON, or by a subclass before run. It lets run print even
	 * when both isNoRePrinting and isCompleted are set.
	 */
	protected boolean isButton = false;
	private boolean isNoRePrinting = false;
	private boolean isCompleted = false;
	private String taskKey = null;
	private String instrumentType = "Label Printer";
	private Step activeStep = null;
	
	/**
	 * Rebuilds activeStep the same way init does. It returns true at the first option key in which
	 * the PRINT_BARTENDER regex finds a match, and throws if that option has a blank value.
	 */
	protected boolean isShowButtonOrRun() throws Exception{
		if (activeTask != null) {
			TaskStepImpl taskStep = new TaskStepImpl(activeTask, exemplarContext);
			activeStep = taskStep;
		} else {
			EntryStepImpl taskStep = new EntryStepImpl(notebookExperiment, experimentEntry, exemplarContext);
			activeStep = taskStep;
		}

		Map<String, String> options = activeStep.getOptions();
		for (Map.Entry<String, String>  option : options.entrySet()) {
			Matcher m = PrintBartenderTag.PRINT_BARTENDER.getRegex().matcher(option.getKey());
			if (m.find()) {
				taskKey = option.getKey();
				if (option.getKey().contains("BUTTON")) {
					isButton = true;
				}
				if (StringUtils.isBlank(option.getValue())) {
					throw new WorkflowException("PRINT BARTENDER task option must have a list of fields specified in the value");
				}
				return true;
			}
		}
		return false;
	}
	
	private void init() throws Exception {
		if (activeTask != null) {
			TaskStepImpl taskStep = new TaskStepImpl(activeTask, exemplarContext);
			activeStep = taskStep;
		} else {
			EntryStepImpl taskStep = new EntryStepImpl(notebookExperiment, experimentEntry, exemplarContext);
			activeStep = taskStep;
		}

		Map<String, String> options = activeStep.getOptions();
		for (Map.Entry<String, String>  option : options.entrySet()) {
			Matcher m = PrintBartenderTag.PRINT_BARTENDER.getRegex().matcher(option.getKey());
			if (m.find()) {
				taskKey = option.getKey();
				String optionValue = option.getValue();
				if (typesToPrint == null) {
					typesToPrint = new HashMap<String, List<String>>();
					copiesToPrint = new HashMap<String, Integer>();
					customSortBy = new HashMap<String, String>();
				}
				// Group 2 of the key names the data type. An entry step instead uses its first
				// data type, if it has one.
				String dataTypeName = m.group(2);
				if (activeStep instanceof EntryStepImpl) {
					Iterator<String> activeStepDataTypes = activeStep.getDataTypeNames().iterator();
					if (activeStepDataTypes.hasNext()) {
						dataTypeName = activeStepDataTypes.next();
					}
				}
				// A key without a copy count prints one copy; a count in group 3 is parsed as an
				// int.
				String copiesString = m.group(3);
				int copies;
				if (copiesString == null) {
					copies = 1;
				} else {
					copies = Integer.parseInt(copiesString);
				}
				copiesToPrint.put(dataTypeName, copies);
				Matcher fieldsToPrintMatcher = PrintBartenderTag.FIELDS_TO_PRINT.getRegex().matcher(optionValue);
				Matcher instrumentTypeMatcher = PrintBartenderTag.INSTRUMENT_TYPE.getRegex().matcher(optionValue);
				Matcher preventToUserMatcher = PrintBartenderTag.PREVENT_WRITING_TO_USER_WITH_VALID_FILE_PATH.getRegex().matcher(optionValue);
				// These flags require the whole option value to match each pattern, not just
				// contain the marker.
				isPrevent = (preventToUserMatcher.matches());
				Matcher completeMatcher = PrintBartenderTag.COMPLETE.getRegex().matcher(optionValue);
				isCompleted = completeMatcher.matches();
				Matcher noRePrintingMatcher = PrintBartenderTag.NO_REPRINTING_.getRegex().matcher(optionValue);
				isNoRePrinting = noRePrintingMatcher.matches();
				// Removes the COMPLETE and NO REPRINTING markers from optionValue so that the
				// plain comma split below does not treat them as field names. The matchers above
				// were built before this step.
				if (isNoRePrinting || isCompleted) {
					optionValue = optionValue.replaceAll("\\s*,\\s*COMPLETE\\s*", "");
					optionValue = optionValue.replaceAll("\\s*NO\\s*REPRINTING\\s*", "");
				}
				//Parse Out Data Field Names to Print!
				List<String> dataFieldNames = new ArrayList<String>();
				if (fieldsToPrintMatcher.matches()) {
					// Splits on a comma plus an optional space, so "SampleId, Volume" gives
					// SampleId and Volume.
					dataFieldNames = Arrays.asList(fieldsToPrintMatcher.group(1).split(", ?"));
					if (instrumentTypeMatcher.matches()) {
						instrumentType = instrumentTypeMatcher.group(1);
					}
				} else {
					dataFieldNames = Arrays.asList(optionValue.split(", ?"));
				}
				typesToPrint.put(dataTypeName, dataFieldNames);
				
				//Check if a sort field was specified
				Matcher sortByMatcher = PrintBartenderTag.SORT_BY_MODIFIER.getRegex().matcher(taskKey);
				if (sortByMatcher.matches()) {
					customSortBy.put(dataTypeName, sortByMatcher.group(1));
				}
				// Only the first matching option is used.
				break;
			}
		}
	}
	
	protected PluginResult run() throws Exception {
		init();
		LabelPrinterManager labelPrinterManager = new LabelPrinterManager(managerContext);
		String printerPath = labelPrinterManager.getPrinterPath(instrumentType);
		// With no printer path, nothing is printed and the option is not marked COMPLETE.
		if(printerPath == null) {
			displayWarning("Could not print labels because there are no active instruments of type \"Label Printer\" with a value for \"Network File Path\" in the system.");
			return new PluginResult();
		}
		
		// The step's active id forms the file name affix. With more than one copy, the copy number
		// is appended, so id 57 with 2 copies gives 57 and then 572 for the second copy after 571
		// for the first.
		String activeTaskId = Long.toString( activeStep.getActiveId());
		Map<String, List<DataRecordMapPair>> dataTypeToMapPairListMap = getDataTypeToRecordMapPairFromTypesToPrint();
		// A step that forbids reprinting and is already completed prints nothing unless it runs as
		// a button. The records have still been fetched at this point.
		if ( (isNoRePrinting) && (isCompleted) && !isButton) return new PluginResult(true);
		for (String dataTypeName : typesToPrint.keySet() ) {
			List<String> dataFieldNames = typesToPrint.get(dataTypeName);
			int copies = copiesToPrint.get(dataTypeName);
			for (int i = 1; i <= copies; i++) {
				String filenameAffix = activeTaskId;
				if (copies > 1) {
					filenameAffix += i;
				}
				
				List<DataRecordMapPair> mapPairList = dataTypeToMapPairListMap.get(dataTypeName);
				// A data type with no attached records is skipped for every copy.
				if (mapPairList == null) {
					continue;
				}
				//Use the custom sort if one was specified, otherwise the default sort key
				if (customSortBy.containsKey(dataTypeName)) {
					Collections.sort(mapPairList, new RecMapPairComparator(customSortBy.get(dataTypeName)));
				} else {
					Collections.sort(mapPairList, new RecMapPairSortKeyComparator(dataTypeName, managerContext));
				}
				labelPrinterManager.printSortedCSV(printerPath, filenameAffix, dataTypeName, dataFieldNames, mapPairList, isPrevent);
			}
		}
		// Only a step not yet completed gets ", COMPLETE" appended to its stored option value. An
		// entry step also stores the active protocol taken from exemplarContext.
		if (!isCompleted) {
			Map<String, String> taskOptions = activeStep.getOptions();
			String taskValues = taskOptions.get(taskKey);
			taskValues += ", COMPLETE";
			activeStep.setOption(taskKey, taskValues);
			activeStep.storeChanges();
			if (activeStep instanceof EntryStepImpl) {
				Protocol activeProtocol = (Protocol) exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
				activeProtocol.storeChanges();
			}
		}
		return new PluginResult();
	}
	
	/**
	 * Collects the step's records for every configured type and groups them by data type name. The
	 * name list from getDataTypeNameList is read at the same position as each map pair; indexOf
	 * returns the first equal element in the list.
	 */
	private Map<String, List<DataRecordMapPair>> getDataTypeToRecordMapPairFromTypesToPrint() throws Exception {
		List<DataRecord> attachedRecords = new ArrayList<DataRecord>();
		for (String dataType : typesToPrint.keySet()) {
			attachedRecords.addAll(RecordModelUtil.getDataRecordList(activeStep.getRecords(dataType)));
		}
		List<DataRecordMapPair> attachedMapPairs = DataRecordMapPair.toDataRecordMapPairList(attachedRecords, managerContext);
		List<String> dataTypeNameList = DataRecordMapPair.getDataTypeNameList(attachedMapPairs, managerContext);
		Map<String, List<DataRecordMapPair>> dataTypeToMapPairMap = new HashMap<String, List<DataRecordMapPair>>();
		for (DataRecordMapPair mapPair : attachedMapPairs) {
			String dataType = dataTypeNameList.get(attachedMapPairs.indexOf(mapPair));
			if (dataTypeToMapPairMap.containsKey(dataType)) {
				dataTypeToMapPairMap.get(dataType).add(mapPair);
			} else {
				List<DataRecordMapPair>	mapPairList = new ArrayList<DataRecordMapPair>();
				mapPairList.add(mapPair);
				dataTypeToMapPairMap.put(dataType, mapPairList);
			}
		}
		return dataTypeToMapPairMap;
	}
}
