/*
 * Copies field values from records attached to the active workflow task onto records of other data
 * types. Each task option key names source data type patterns, destination types and optional
 * match fields, and its value carries flags and an invocation point. isNextTagExists walks the
 * option keys and leaves the current key, its matcher and its value in shared fields; run then
 * calls getDataTypesAndFields to load source and destination record models, and
 * mapValuesBetweenRecords pairs sources with destinations, creating missing destinations or
 * updating existing ones field by field. A source pattern can follow child, parent, descendant or
 * ancestor links, so each source record carries a list of pointed records, and those pointed
 * records are what the values are copied from. getMatchingFields picks which source field feeds
 * which destination field from field tags and option flags, and model edits are stored once at the
 * end of run.
 */
package com.renlavex.plugin.workflows.maprectorec;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.tags.fieldsetting.MapFieldValuesfromRectoRecTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class to map or copy data field values from one record to another.
 */
public abstract class MapFieldValuesFromRecToRecBase extends DefaultGenericPlugin {
	
	/**
	 * Regex used to match a single parent/child datatype expression.
	 */
	public static final Pattern DATATYPE_PATTERN = Pattern.compile("(?:(?:(\\w++)?\\s*((?:->)|(?:<-)|(?:<=)|(?:=>)))?\\s*(\\w+))+?");
	
	/**
	 * Task Options
	 */
	protected Map<String, String> taskOptions;
	/**
	 * Matcher for the key to the task option.
	 */
	protected Matcher taskOptionKeyMatcher;	
	/**
	 * String of task option key.
	 */
	protected String taskOptionKey;
	/**
	 * String of the task option value.
	 */
	protected String taskOptionValue;
	
	/**
	 * List of DataRecord Data Fields to which to match, when mapping from one dataRecord type to another
	 */
	private List<String> matchOnFieldList;
	/**
	 * Starting records of the current option's source patterns; each one gets an entry in
	 * sourceRecIdToPointedRecords under its record id.
	 */
	private List<RecordModel> sourceRecs = null;
	/**
	 * Destination records attached to the task for the destination types of the current option,
	 * filled by getDataTypesAndFields.
	 */
	private List<RecordModel> destRecs = null;
	/**
	 * Destination type names from the option key, in the order given; mapValuesBetweenRecords
	 * pairs each of them with every source type, including types with no attached records.
	 */
	private List<String> destDatatypes = null;
	/**
	 * Keyed by the record ids of sourceRecs
	 */
	private Map<Long, List<RecordModel>> sourceRecIdToPointedRecords = new HashMap<Long, List<RecordModel>>();
	/**
	 * Keyed by the record ids of destRecs
	 */
	private Map<Long, List<RecordModel>> destRecIdToPointedRecords = new HashMap<Long, List<RecordModel>>();
	/**
	 * Flags parsed from the current option value at the start of each pass in run; when both
	 * relationship flags are set, createInheritingRecords checks addRecordsAsChildren first, so it
	 * wins.
	 */
	private boolean createMissingRecords, addRecordsAsChildren, addRecordsAsParent, setOrderOneToOne;
	/**
	 * Record model manager fetched in run; model edits made during every pass are saved through it
	 * once, after the loop.
	 */
	private RecordModelManager recMan;
	/**
	 * Instance manager of recMan, used by getAttachedRecordsFromDTPattern to turn loaded
	 * DataRecords into RecordModels.
	 */
	private RecordModelInstanceManager instMan;
	
	/**
	 * Perform the mapping from one record to another.
	 * 
	 * @return PluginResult Result from plugin execution.
	 * @exception Throwable
	 *                Generic exception from the execution of the plugin.
	 */
	@Override
	protected PluginResult run() throws Throwable {	
		
		// Each pass handles the option held in taskOptionKeyMatcher and taskOptionValue, which
		// only isNextTagExists assigns in this class; shouldInvoke decides whether another pass
		// runs.
		do{
			recMan = exemplarContext.getInstance(RecordModelManager.class);
			instMan = recMan.getInstanceManager();
			
			logInfo("Running Plugin: MapFieldValuesFromRecToRecBase");
			
			//Read the data types and match fields from the task option key and load the attached records.
			getDataTypesAndFields();
			
			//Read the record creation and ordering options from the task option value, then map the values between the records.
			taskOptionValue = taskOptionValue == null ? "" : taskOptionValue;
			// matches() has to succeed before group(1) and group(2) may be read; the &&
			// short-circuit keeps both relationship flags false and the groups unread when the
			// value has no create-records part.
			final Matcher createRecsMatcher = MapFieldValuesfromRectoRecTag.CREATE_DESTINATION_RECORDS.getRegex().matcher(taskOptionValue);
			createMissingRecords = createRecsMatcher.matches();
			addRecordsAsChildren = createMissingRecords && StringUtils.isNotBlank(createRecsMatcher.group(1));
			addRecordsAsParent = createMissingRecords && StringUtils.isNotBlank(createRecsMatcher.group(2));
			setOrderOneToOne = MapFieldValuesfromRectoRecTag.SET_ORDER_AS_ONE_TO_ONE.matches(taskOptionValue);
			
			mapValuesBetweenRecords();
		
		}while(shouldInvoke());
		
		// Model edits from updateInheritingRecords are only saved here, after every option has
		// been processed; an exception in any pass skips this call.
		recMan.storeChanges();
		return new PluginResult(true);
	}

	/**
	 * Main function to map between records
	 * 
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws WorkflowException
	 * @throws InvalidValue 
	 * @throws AlreadyExists 
	 * @throws NotFound 
	 * @throws IoError 
	 */
	private void mapValuesBetweenRecords() throws RemoteException, ServerException, WorkflowException, IoError, NotFound, AlreadyExists, InvalidValue
	{		
		// These flags come from the current option value; copyFieldsOnCreateOnly stops updates to
		// existing destinations but does not stop creation of missing ones.
		final boolean copyFieldsOnCreateOnly = MapFieldValuesfromRectoRecTag.COPY_FIELDS_ON_CREATE_ONLY.matches(taskOptionValue);
		final boolean skipIfSourceValueIsEmpty = MapFieldValuesfromRectoRecTag.SKIP_IF_SOURCE_VALUE_IS_EMPTY.matches(taskOptionValue);
		final boolean skipIfTargetValueIsNotEmpty = MapFieldValuesfromRectoRecTag.SKIP_IF_TARGET_VALUE_IS_NOT_EMPTY.matches(taskOptionValue);
		
		// Grouping by type name maps each source type separately to each destination type; with
		// two source types and two destination types the inner body runs four times.
		final Multimap<String, RecordModel> sourceRecsByType = RecordModelUtil.multimapByDataTypeName(sourceRecs);
		final Multimap<String, RecordModel> destRecsByType = RecordModelUtil.multimapByDataTypeName(destRecs);
		for (final String sourceDataType : sourceRecsByType.keySet()){
			for (final String inheritingDataType : destDatatypes){
				final Collection<RecordModel> sources = sourceRecsByType.get(sourceDataType);
				final Collection<RecordModel> destExisted = destRecsByType.get(inheritingDataType);
				// Copied into a list because matchSourceMapsToInheritingRecords reads destinations
				// by index.
				List<RecordModel> dests = new ArrayList<RecordModel>(destExisted);
				
				// With no destination of this type at all, every source of the type goes straight
				// to creation; without createMissingRecords the code falls through, and when match
				// fields are set no source then finds a destination.
				if (dests.isEmpty() && createMissingRecords) {
					createInheritingRecords(sources, inheritingDataType);
					continue;
				}
				
				final List<RecordModel> sourceListForNonExistingRecs = new ArrayList<RecordModel>();
				final Map<RecordModel, List<RecordModel>> sourceToExistingInheritanceRecs = new HashMap<RecordModel, List<RecordModel>>();
				// A null value marks a source whose identifier matched no destination, a non-null
				// list a source with destinations; the loop below splits the map on that.
				final Map<RecordModel, List<RecordModel>> sourceToInheritanceRecs = matchSourceMapsToInheritingRecords(sources, dests);
				for (final RecordModel source : sourceToInheritanceRecs.keySet()){
					if (sourceToInheritanceRecs.get(source) == null) {
						sourceListForNonExistingRecs.add(source);
						continue;
					}
					sourceToExistingInheritanceRecs.put(source, sourceToInheritanceRecs.get(source));
				}
				
				// create the inheriting records if they don't exist
				if (!sourceListForNonExistingRecs.isEmpty()){ 
					if (createMissingRecords) {
						createInheritingRecords(sourceListForNonExistingRecs, inheritingDataType);
					}
					else {
						// Unmatched sources are only logged when creation is off; nothing is
						// written for them.
						logInfo("Unable to update " + sourceListForNonExistingRecs.size() + " records of type \""+ inheritingDataType + "\" because they are not attached to the current task.");
					}
				}
				
				// update existing inheriting Records
				if(!sourceToExistingInheritanceRecs.isEmpty() && !copyFieldsOnCreateOnly){ 
					// Newly created destinations already received their values in
					// createInheritingRecords; only matched existing ones are updated here.
					updateInheritingRecords(sourceToExistingInheritanceRecs, skipIfSourceValueIsEmpty, skipIfTargetValueIsNotEmpty);
				}
			}
		}
	}
	
	/** 
	 * Transform from parents with multiple children each to children with multiple parents each. Must be 1-to-1 in order.
	 * @param childrenSrc
	 * @param parentsSrc
	 * @param parentsDest
	 * @param childrenDest
	 */
	public static <P,C> void reverseParentChild(List<C> childrenSrc, List<List<P>> parentsSrc, List<P> parentsDest, List<List<C>> childrenDest)
	{
		// HashMultimap keeps each parent-child pair once, and equal parents share a single key;
		// output order follows the multimap, not the input order.
		final Multimap<P, C> parentChildRelationship = HashMultimap.create();
		// childrenSrc and parentsSrc are read by the same index, so parentsSrc.get(i) must be the
		// parent list of childrenSrc.get(i).
		for (int i = 0; i < childrenSrc.size(); i++) {
			final C child = childrenSrc.get(i);
			for (P parent : parentsSrc.get(i)) {
				parentChildRelationship.put(parent, child);
			}
		}
		
		// Example: child A with parents P and Q and child B with parent P give P with children A
		// and B, and Q with child A, appended as same-index entries of parentsDest and
		// childrenDest; the output lists are appended to, not cleared.
		for (Map.Entry<P, Collection<C>> parentChildren : parentChildRelationship.asMap().entrySet()) {
			parentsDest.add(parentChildren.getKey());
			childrenDest.add(new ArrayList<C>(parentChildren.getValue()));
		}
	}
	
	/**
	 * Method is to match source records to correct inheriting records.
	 * 
	 * @param sources
	 * @param dests
	 * @return
	 * @throws RemoteException
	 * @throws WorkflowException
	 */
	private Map<RecordModel, List<RecordModel>> matchSourceMapsToInheritingRecords(Collection<RecordModel> sources, List<RecordModel> dests) throws RemoteException, WorkflowException
	{
		final Map<RecordModel, List<RecordModel>> sourceMapsToInheritingRecords = new HashMap<RecordModel, List<RecordModel>>();
		
		// With no match fields there is nothing to compare, so one source at most is allowed and
		// it is paired with every destination; sources is not empty here because it comes from a
		// multimap key that has values.
		if(matchOnFieldList.isEmpty()){
			if (sources.size() > 1){
				throw new WorkflowException(
						StringUtil.formatDisplayMessage("Encountered an error mapping fields from one set of data types to another! "
								+ "The field for matching records is not specified, and there are more than one (1) source data records. "
								+ "\n\nTask Option Key: " + taskOptionKey, 70));
			}
			// dests may be empty here, and an empty list leaves updateInheritingRecords with
			// nothing to update for this source.
			sourceMapsToInheritingRecords.put(sources.iterator().next(), dests);
			return sourceMapsToInheritingRecords;
		}
		
		// The value maps are read by the same index as dests, so this relies on getFieldsList
		// keeping the order of dests.
		final List<Map<String, Object>> inheritingValueMapList = RecordModelUtil.getFieldsList(dests);
		final Map<String, List<RecordModel>> inheritingIdentifierToRecList = new HashMap<String, List<RecordModel>>();
		for (int index = 0; index < inheritingValueMapList.size(); ++index){
			final Map<String, Object> inheritingValueMap = inheritingValueMapList.get(index);
			// The identifier joins the match field values with ':' in matchOnFieldList order by
			// string concatenation, so a null value becomes the text null; for fields Name and Lot
			// with values S1 and 7 the key is S1:7.
			String identifier = "";
			for(final String matchOnField : matchOnFieldList){
				if (!identifier.isEmpty()) identifier += ":";
				identifier += inheritingValueMap.get(matchOnField);
			}
			// Several destinations may share an identifier, and all of them then receive the same
			// source's values; setOrderOneToOne forbids that and throws on the second destination
			// with an identifier already seen.
			if (!inheritingIdentifierToRecList.containsKey(identifier)){
				inheritingIdentifierToRecList.put(identifier, new ArrayList<RecordModel>());
			} else if (setOrderOneToOne){
                throw new WorkflowException(StringUtil.formatDisplayMessage("Encountered an error mapping fields from one set of data types to another! " 
                             + "Following data fields produce ambiguous results:\n\n" + StringUtil.getListWithBullets(matchOnFieldList) + "\n\nTask Option Key: " 
                             + taskOptionKey, 70));
			}
			inheritingIdentifierToRecList.get(identifier).add(dests.get(index));
		}
		
		// Source identifiers are built the same way from the source model's own fields, not from
		// its pointed records.
		for (final RecordModel source : sources){
			String identifier = "";
			for(final String matchOnField : matchOnFieldList){
				if (!identifier.isEmpty()) identifier += ":";
				identifier += source.getField(matchOnField);
			}
			if (inheritingIdentifierToRecList.containsKey(identifier)){
				sourceMapsToInheritingRecords.put(source, inheritingIdentifierToRecList.get(identifier));
				continue;
			}
			// null marks that no destination has this identifier; the caller uses it to decide on
			// creation.
			sourceMapsToInheritingRecords.put(source, null);
		}
		return sourceMapsToInheritingRecords;
	}
	
	/**
	 * This method is called if we need to create a destination record (as parent or child) if it doesn't already exist.
	 * @param sources
	 * @param inheritingDataType
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws IoError
	 * @throws NotFound
	 * @throws AlreadyExists
	 * @throws InvalidValue
	 */
	private void createInheritingRecords(Collection<RecordModel> sources, String inheritingDataType) throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue
	{
		// Taken from the per-type cache in getDefinitions, so repeated calls for the same type
		// reuse one object.
		final FieldDefinitions inheritingDefs = getDefinitions(inheritingDataType);
		final List<RecordModel> sourcesInOrder = new ArrayList<>(sources);
		// Sources whose pattern path reached no records are dropped because there is nothing to
		// copy from them; a pattern with no arrow maps each record to itself, so its sources are
		// never dropped.
		sourcesInOrder.removeIf(s -> sourceRecIdToPointedRecords.get(s.getRecordId()).isEmpty());
		final List<List<Map<String,Object>>> inheritingValueMapList = new ArrayList<>();
		for (RecordModel source : sourcesInOrder)
		{
			final Map<String, Object> inheritingValueMap = new HashMap<String, Object>();
			// Each source gets a one-element list holding its value map, the per-parent shape that
			// addChildren and reverseParentChild take; the map is filled below through the same
			// reference after it is added.
			inheritingValueMapList.add(new ArrayList<Map<String,Object>>(Arrays.asList(inheritingValueMap)));
			
			final List<RecordModel> pointedSources = sourceRecIdToPointedRecords.get(source.getRecordId());
			// Sources with an empty pointed list were dropped above; the
			// datatype of the first pointed record is taken as the type of all of them.
			final String pointedSourceDataType = pointedSources.get(0).getDataTypeName();
			final FieldDefinitions pointedSourceDefs = getDefinitions(pointedSourceDataType);
			
			// Field pairs are computed per source, from the pointed records' type to the
			// destination type.
			final Map<String, String> matchingFieldsMap = getMatchingFields(pointedSourceDataType, inheritingDataType);
			for (final String sourceFieldName : matchingFieldsMap.keySet()){
				// Values of the field across all pointed records lose duplicates and nulls; one
				// value is copied as it is, several values of a string field are joined with
				// commas (A and B give A,B), and several values of any other field are skipped as
				// ambiguous.
				List<Object> values = RecordModelUtil.getValueList(pointedSources, sourceFieldName);
				values = ListUtils.removeNullValues(ListUtils.removeDuplicates(values));

				// value stays null when every pointed value was null, and that null is stored for
				// a field that is not required.
				Object value = null;
				if (!values.isEmpty()){
					if (values.size() == 1) {
						value = values.get(0);
					}
					else {
						if (pointedSourceDefs.isStringField(sourceFieldName)){
							value = StringUtils.join(values, ",");
						}
						else {
							logInfo("Skip setting value on [" + inheritingDataType + "." + matchingFieldsMap.get(sourceFieldName) //destination field name
							+ "] due to ambiguity! Found multiple unique values under [" + pointedSourceDataType + "." + sourceFieldName + "].");
							continue;
						}
					}
				}
				
				//if field required and value is blank we need to skip it because we can not assign null values to required fields
				if (inheritingDefs.getDefinition(matchingFieldsMap.get(sourceFieldName)).required //destination field name
						&& (value == null || (inheritingDefs.isStringField(matchingFieldsMap.get(sourceFieldName))
						&& StringUtils.isBlank(String.valueOf(value))))){
					logInfo("Skip setting value on [" + inheritingDataType + "." + matchingFieldsMap.get(sourceFieldName)  //destination field name
							+ "] because the field is required and the obtained value from [" + pointedSourceDataType + "." + sourceFieldName //source field name
							+ "] record(s) is blank.");
					continue;
				}
				// Keys are destination field names; the map is the one already held in
				// inheritingValueMapList.
				inheritingValueMap.put(matchingFieldsMap.get(sourceFieldName), value);
			}
		}
		
		final List<DataRecord> toAttach;
		//create the records as children of the sources, as parents of the sources, or unlinked
		if (addRecordsAsChildren) {
			// Children mode: each source becomes the parent of the records built from its own
			// list; the per-parent results are flattened and distinct drops repeated records
			// before they are attached.
			toAttach = dataRecordManager.addChildren(inheritingDataType, RecordModelUtil.getDataRecordList(sourcesInOrder), inheritingValueMapList, user).stream()
												 .flatMap(l -> l.stream())
												 .distinct()
												 .collect(Collectors.toList());
		}
		else if (addRecordsAsParent) {
			// Parent mode: reverseParentChild groups sources by equal value maps, because HashMap
			// equality compares contents, so two sources that yield the same values share one new
			// parent; parentList and childrenLists stay index-aligned, and that alignment links
			// each new parent to its sources.
			final List<Map<String, Object>> parentList = new ArrayList<>();
			final List<List<DataRecord>> childrenLists = new ArrayList<>();
			reverseParentChild(RecordModelUtil.getDataRecordList(sourcesInOrder), inheritingValueMapList, parentList, childrenLists);
			toAttach = dataRecordManager.addDataRecords(inheritingDataType, parentList, user);
			dataRecordManager.addChildren(toAttach, childrenLists, user);
		}
		else {
			// Unlinked mode: records are created from the flattened value maps with no link to the
			// sources.
			toAttach = dataRecordManager.addDataRecords(inheritingDataType, ListUtils.flattenListRemoveDuplicates(inheritingValueMapList), user);
		}
		// Records created in every mode are attached to the active task by record id.
		activeTask.addTaskAttachments(DataRecordUtilManager.getRecordIds(toAttach));
	}
	
	/** cache inheriting field definitions */
	private Map<String, FieldDefinitions> dataTypeToFieldDefs = new HashMap<>();
	/**
	 * Option keys still waiting to be examined by isNextTagExists; it stays null until the first
	 * call, and a key removed from it is not examined again by this instance.
	 */
	private Queue<String> taskOptionQueue;
	/**
	 * Returns the FieldDefinitions for a data type, building them at most once per type for this
	 * plugin instance through dataTypeToFieldDefs.
	 */
	private FieldDefinitions getDefinitions(final String dataType) throws RemoteException, ServerException
	{
		if (!dataTypeToFieldDefs.containsKey(dataType)) {
			dataTypeToFieldDefs.put(dataType, new FieldDefinitions(dataType, managerContext));
		}
		return dataTypeToFieldDefs.get(dataType);
	}
	
	/**
	 * This method is called if there are existing inherited records to keep in sync with their associated source records.
	 * @param sourceToExistingInheritanceRecs
	 * @param skipIfSourceValueIsEmpty
	 * @param skipIfTargetValueIsNotEmpty
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws NotFound 
	 */
	private void updateInheritingRecords(Map<RecordModel, List<RecordModel>> sourceToExistingInheritanceRecs, boolean skipIfSourceValueIsEmpty, boolean skipIfTargetValueIsNotEmpty) throws RemoteException, ServerException, NotFound 
	{
		// Sources without pointed records have nothing to copy and are skipped; the type of the
		// first pointed record is used as the source type for all of them.
		for (final RecordModel source : sourceToExistingInheritanceRecs.keySet())
		{
			final List<RecordModel> pointedSources = sourceRecIdToPointedRecords.get(source.getRecordId());
			if (pointedSources == null || pointedSources.isEmpty()) continue;
			final String pointedSourceDataType = pointedSources.get(0).getDataTypeName();
			final FieldDefinitions pointedSourceDefs = getDefinitions(pointedSourceDataType);

			final List<RecordModel> inheritingList = sourceToExistingInheritanceRecs.get(source);
			for (final RecordModel inheriting : inheritingList)
			{
				final String inheritingDataType = inheriting.getDataTypeName();
				// Field pairs are computed again for every destination record, from the pointed
				// source type to that record's type.
				final Map<String, String> matchingFieldsMap = getMatchingFields(pointedSourceDataType, inheritingDataType);
				final FieldDefinitions inheritingDefs = getDefinitions(inheritingDataType);
				
				// msg collects the assignments made on one destination for a single log entry,
				// which is written even when no field changed.
				String msg = "";
				for(final String sourceFieldName : matchingFieldsMap.keySet()){
					final String matchingFieldName = matchingFieldsMap.get(sourceFieldName);
					List<Object> values = RecordModelUtil.getValueList(pointedSources, sourceFieldName);
					values = ListUtils.removeNullValues(ListUtils.removeDuplicates(values));

					Object fieldValue = null;
					// Same value rule as createInheritingRecords: one distinct non-null value is
					// copied, several are joined for string fields, and for other fields they are
					// skipped.
					if (!values.isEmpty()){
						if (values.size() == 1) {
							fieldValue = values.get(0);
						} else {
							if (pointedSourceDefs.isStringField(sourceFieldName)){
								fieldValue = StringUtils.join(values, ",");
							}
							else {
								logInfo("Skip setting value on [" + inheritingDataType + "." + matchingFieldsMap.get(sourceFieldName) //inheriting field
								+ "] due to ambiguity! Found multiple unique values under [" + pointedSourceDataType + "." + sourceFieldName + "].");  //source field name
								continue;
							}
						}
					}
					
					//if field required and value is blank we need to skip it because can not assign null values to required fields
					if (inheritingDefs.getDefinition(matchingFieldsMap.get(sourceFieldName)).required //destination field name
							&& (fieldValue == null || (inheritingDefs.isStringField(matchingFieldsMap.get(sourceFieldName))
							&& StringUtils.isBlank(String.valueOf(fieldValue))))){
						logInfo("Skip setting value on [" + inheritingDataType + "." + matchingFieldsMap.get(sourceFieldName)  //destination field name
								+ "] because the field is required and the obtained value from [" + pointedSourceDataType + "." + sourceFieldName //source field name
								+ "] record(s) is blank.");
						continue;
					}
					
					// This check comes after the required-field check, so it mainly affects fields
					// that are not required, where a null or blank value would otherwise overwrite
					// the destination.
					if(skipIfSourceValueIsEmpty){
						if (fieldValue instanceof String && StringUtils.isBlank((String) fieldValue)){
							logInfo("Skip setting value of [" + matchingFieldName + "] to " + inheriting.getField("DataRecordName") + " since the source has empty value.");
							continue;
						}else if (fieldValue == null){
							logInfo("Skip setting value of [" + matchingFieldName + "] to " + inheriting.getField("DataRecordName") + " since the source has empty value.");
							continue;
						}
					}
					
					if (skipIfTargetValueIsNotEmpty){ //We only want to set value to inheritance records whose fields are empty
						// A non-string value counts as filled whenever it is not null; the number
						// 0 renders as "0", which is not blank, so a destination holding 0 keeps
						// it.
						Object inheritingValue = inheriting.getField(matchingFieldName);
						if (inheritingValue != null && !StringUtils.isBlank(String.valueOf(inheritingValue))){
							continue;
						}
					}
					
					// The change is made on the record model and is saved by recMan.storeChanges
					// at the end of run.
					inheriting.setField(matchingFieldName, fieldValue);
					msg += "\t" + matchingFieldName + " = " + fieldValue + "\n";
				}
				logInfo("Updated \"" + inheriting.getRecordId() + "\"" + "\n" + msg);
			}
		}
	}
	
	/**
	 * Get pairs of matching fields between the source and inheriting record datatype field names
	 * 
	 * @param sourceDataType
	 * @param destinationDataType
	 * @return
	 * @throws RemoteException
	 * @throws ServerException
	 */
	private Map<String, String> getMatchingFields(String sourceDataType, String destinationDataType) 
			throws RemoteException, ServerException
	{
		// Both flags come from the current taskOptionValue, so the same type pair can map
		// differently under different options.
		final boolean copySpecifiedFieldsOnly = MapFieldValuesfromRectoRecTag.COPY_SPECIFIED_FIELDS_ONLY.matches(taskOptionValue);
		final boolean copyDisplayedFieldsOnly = MapFieldValuesfromRectoRecTag.COPY_DISPLAYED_FIELDS_ONLY.matches(taskOptionValue);
		// Names of the fields shown on the active task, used by the displayed-only filters on
		// whichever side has the task's data type.
		final Set<String> dataFieldNameSet = new HashSet<>(activeTask.getDataFieldNameList(user));
		final Map<String, String> sourceToDestination = new HashMap<String, String>();
		final FieldDefinitions sourceFieldDefs = new FieldDefinitions(sourceDataType, managerContext);
		final List<DataFieldDefinition> sourceFieldDefinitionList = FieldDefinitions.getNonSystemFieldDefinitions(sourceFieldDefs.getDefinitions()).getDataFieldDefinitionList();
		final FieldDefinitions destinationFieldDefs = new FieldDefinitions(destinationDataType, managerContext);
		final List<DataFieldDefinition> destinationFieldDefinitionList = FieldDefinitions.getNonSystemFieldDefinitions(destinationFieldDefs.getDefinitions()).getDataFieldDefinitionList();

		// Parses one Type.Field entry of a tag, allowing letters, digits, '-' and '_' in each part
		// and spaces around the entry; an entry that does not fit is ignored.
		final Pattern dataTypeToFieldPattern = Pattern.compile("\\s*([A-Za-z0-9\\-\\_]+)\\.([A-Za-z0-9\\_\\-]+)\\s*");
		//take source to destination mappings first; destination tag mappings below override them
		for(DataFieldDefinition sourceField : sourceFieldDefinitionList){
			//only displayed fields of source type task
			if(StringUtils.equals(activeTask.getDataTypeName(), sourceDataType) && copyDisplayedFieldsOnly && !dataFieldNameSet.contains(sourceField.dataFieldName)) continue;
			final String sourceFieldName = sourceField.dataFieldName;
			// By default a source field maps to the destination field of the same name.
			String destinationFieldName = sourceFieldName;
			
			final Matcher fieldTagMatcher = MapFieldValuesfromRectoRecTag.MAP_FIELD_VALUE_TO_DATATYPEDATAFIELD.getRegex().matcher(sourceField.tag != null ? sourceField.tag : "");
			// When the source field's tag matches, its first group is split on ':' into Type.Field
			// entries; for destination type Plate and entries Sample.Conc and Plate.Vol the field
			// maps to Vol. With copySpecifiedFieldsOnly, a field with no matching tag, or no entry
			// for this destination type, is skipped.
			if(fieldTagMatcher.matches()){
				final String dataTypesAndFields = fieldTagMatcher.group(1);
				final String[] datatypeAndFieldsArray  = dataTypesAndFields.split("\\s*:\\s*");
				Map<String, String> dataTypeToFieldMap  = new HashMap<String, String>(); 
				for (String dataTypeAndFieldString : datatypeAndFieldsArray){
					Matcher dataTypeToFieldMatcher = dataTypeToFieldPattern.matcher(dataTypeAndFieldString);
					if(dataTypeToFieldMatcher.matches()){
						dataTypeToFieldMap.put(dataTypeToFieldMatcher.group(1), 
								dataTypeToFieldMatcher.group(2));
					}
				}
				if(dataTypeToFieldMap.containsKey(destinationDataType)) {
					destinationFieldName = dataTypeToFieldMap.get(destinationDataType);
				} else if(copySpecifiedFieldsOnly){
					continue;
				}
			} else if(copySpecifiedFieldsOnly){
				continue;
			}
			
			//only displayed fields of destination type task
			if(StringUtils.equals(activeTask.getDataTypeName(), destinationDataType) && copyDisplayedFieldsOnly && !dataFieldNameSet.contains(destinationFieldName)) continue;
			
			// The pair is kept only when the destination type has a field of that name.
			if(!destinationFieldDefs.isFieldExist(destinationFieldName)) continue;
			sourceToDestination.put(sourceFieldName, destinationFieldName);
		}
		
		//destination fields whose tags name a source field to copy from
		for(DataFieldDefinition destinationField : destinationFieldDefinitionList){
			//only displayed fields of destination type task
			if(StringUtils.equals(activeTask.getDataTypeName(), destinationDataType) && copyDisplayedFieldsOnly  && !dataFieldNameSet.contains(destinationField.dataFieldName)) continue;
			// Second pass: a destination field whose tag names a Type.Field for this source type
			// receives that source field, replacing any first-pass pair for the same source field,
			// because the map is keyed by source field name; copySpecifiedFieldsOnly is not read
			// in this pass.
			final Matcher fieldTagMatcher = MapFieldValuesfromRectoRecTag.MAP_FIELD_VALUE_FROM_SOURCE.getRegex().matcher(destinationField.tag != null ? destinationField.tag : "");
			if(fieldTagMatcher.matches()){
				final String dataTypesAndFields = fieldTagMatcher.group(1);
				final String[] datatypeAndFieldsArray  = dataTypesAndFields.split("\\s*:\\s*");
				Map<String, String> dataTypeToFieldMap  = new HashMap<String, String>(); 
				for (String dataTypeAndFieldString : datatypeAndFieldsArray){
					Matcher dataTypeToFieldMatcher = dataTypeToFieldPattern.matcher(dataTypeAndFieldString);
					if(dataTypeToFieldMatcher.matches()){
						dataTypeToFieldMap.put(dataTypeToFieldMatcher.group(1), 
								dataTypeToFieldMatcher.group(2));
					}
				}
				if(dataTypeToFieldMap.containsKey(sourceDataType)) {
					// If several destination fields name the same source field, only the last one
					// reached is kept.
					sourceToDestination.put(dataTypeToFieldMap.get(sourceDataType), destinationField.dataFieldName);
				}
			}
		}
		return sourceToDestination;
	}
	
	/**
	 * Determines if task options contain a dataType-to-dataType mapping tag plus specified invocation point
	 * @param invocation
	 * @return
	 * @throws RemoteException
	 * @throws WorkflowException
	 */
	protected boolean isNextTagExists(InvocationPoints invocation) throws RemoteException, WorkflowException
	{
		// fill up queue
		if (taskOptionQueue == null) {
			// Options are read once per plugin instance; later calls go on from where the queue
			// stopped.
			taskOptions = activeTask.getTask().getTaskOptions();
			taskOptionQueue = new LinkedList<>(taskOptions.keySet());
		}
		
		//check an item for a match otherwise terminate
		while (!taskOptionQueue.isEmpty()) {
			// The removed key becomes taskOptionKey even if it does not match, and
			// taskOptionKeyMatcher is left on the last key examined; getDataTypesAndFields reads
			// the groups of that matcher.
			taskOptionKey = taskOptionQueue.remove();
			//check that option
			taskOptionKeyMatcher = MapFieldValuesfromRectoRecTag.MAP_FIELD_VALUES_FROM_RECORD_TO_RECORD.getRegex().matcher(taskOptionKey);
			//if it doesn't match the dataType-to-dataType mapping tag pattern, skip to next option
			if(taskOptionKeyMatcher.matches()) {
				//verify that invocation point matches
				this.taskOptionValue = taskOptions.get(taskOptionKey); 
				// A matching key whose value lacks the invocation pattern ends the search with a
				// WorkflowException instead of being skipped.
				Matcher invocationPointMatcher = MapFieldValuesfromRectoRecTag.DO_COPY_ON_INVOCATION.getRegex().matcher(taskOptionValue != null ? taskOptionValue : "");
				if(invocationPointMatcher.matches()){
					String invocationOption = invocationPointMatcher.group(1);
					// The invocation text is found by substring containment: a value containing ON
					// TASK ENTRY satisfies ON_ENTRY, but ON MIDDLE TASK ENTRY does not contain ON
					// TASK ENTRY, so the middle points are handled separately below.
					if (StringUtils.isNotBlank(invocationOption) && invocationOption.contains(invocation.getInvocation())){
						return true;
					} 
					// Middle points also accept the plain entry or submit text, so an option
					// marked ON TASK ENTRY is picked up by both ON_ENTRY and ON_ENTRY_MIDDLE;
					// early and last points accept only their own text.
					if (invocation == InvocationPoints.ON_ENTRY_MIDDLE){
						if (StringUtils.isNotBlank(invocationOption) && invocationOption.contains(InvocationPoints.ON_ENTRY.getInvocation())) return true;
					} else if (invocation == InvocationPoints.ON_SUBMIT_MIDDLE) {
						if (StringUtils.isNotBlank(invocationOption) && invocationOption.contains(InvocationPoints.ON_SUBMIT.getInvocation())) return true;
					}
					
				} else {
					throw new WorkflowException(StringUtil.formatDisplayMessage("Encountered an error mapping fields from one set of data types to another! "
							+ "The task option value is missing an invocation point specification."
							+ "\n\nTask Option Value: " + this.taskOptionValue, 70));
				}
			}
		}
		//returns false if it terminates the loop without finding the requested invocation point
		return false;
	}
	
	/**
	 * Splits the three groups of the current key matcher on ':' into source patterns, destination
	 * types and match fields, then loads records for each pattern; taskOptionKeyMatcher must
	 * already have matched. A blank match-field group gives an empty list, which makes
	 * matchSourceMapsToInheritingRecords pair a single source with all destinations.
	 */
	protected void getDataTypesAndFields() throws RemoteException, ServerException, WorkflowException, NotFound, IoError 
	{
		final String sourceDataTypes = taskOptionKeyMatcher.group(1);
		final String inheritingDataTypes = taskOptionKeyMatcher.group(2);
		final String matchOnFields = taskOptionKeyMatcher.group(3);
		
		final List<String> sourceDataTypeList = Arrays.asList(sourceDataTypes.split("\\s*:\\s*"));
		final List<String> inheritingDataTypeList = Arrays.asList(inheritingDataTypes.split("\\s*:\\s*"));
		this.destDatatypes = inheritingDataTypeList;
		
		if(StringUtils.isBlank(matchOnFields)) {
			this.matchOnFieldList = new ArrayList<String>();
		} else {
			this.matchOnFieldList = Arrays.asList(matchOnFields.split("\\s*:\\s*"));
		}
		
		// sourceRecs and destRecs are rebuilt for each option, while the two pointed-record maps
		// are only added to, so entries from earlier options stay under their record ids.
		this.sourceRecs = new ArrayList<>();
		for (String sourceDT : sourceDataTypeList) {
			Map<RecordModel, List<RecordModel>> recs = getAttachedRecordsFromDTPattern(sourceDT, true);
			for (Map.Entry<RecordModel, List<RecordModel>> entry : recs.entrySet()) {
				this.sourceRecIdToPointedRecords.put(entry.getKey().getRecordId(), entry.getValue());
			}
			this.sourceRecs.addAll(recs.keySet());
		}
		
		this.destRecs = new ArrayList<>();
		for (String destDT : inheritingDataTypeList) {
			// Destination patterns are loaded with isSource false, which rejects any arrow, so
			// each destination record points only to itself.
			Map<RecordModel, List<RecordModel>> recs = getAttachedRecordsFromDTPattern(destDT, false);
			for (Map.Entry<RecordModel, List<RecordModel>> entry : recs.entrySet()) {
				this.destRecIdToPointedRecords.put(entry.getKey().getRecordId(), entry.getValue());
			}
			this.destRecs.addAll(recs.keySet());
		}
	}
	
	/**
	 * Resolves one pattern such as Sample->Plate<=Project: records of the first type attached to
	 * the task, or the Experiment record, are followed one hop per arrow, and each starting record
	 * is returned with the records reached at the last hop, or with itself alone when the pattern
	 * has no arrow.
	 */
	private Map<RecordModel, List<RecordModel>> getAttachedRecordsFromDTPattern(final String dtPattern, final boolean isSource)
			throws WorkflowException, RemoteException, ServerException, NotFound, IoError 
	{
		final Matcher matcher=DATATYPE_PATTERN.matcher(dtPattern);
		boolean first =true;
		String type = null;
		List<DataRecord> initialRecords = null;
		Map<Long, Set<DataRecord>> recIdToAssociated = new HashMap<Long, Set<DataRecord>>();
		List<DataRecord> records = new ArrayList<DataRecord>();
		// Each find consumes an optional type, an optional arrow and a type:
		// Sample->Plate<=Project gives Sample, -> and Plate, then no type, <= and Project; a plain
		// Sample gives only the last group.
		while (matcher.find()) {
			final String firstType=matcher.group(1);
			final String arrow=StringUtils.isNotBlank(matcher.group(2))?matcher.group(2).trim():null;
			final String secondType = matcher.group(3);
			if (first) {
				first=false;
				type=firstType!=null ? firstType : secondType;
				// The type name Experiment, in any case, is not read from task attachments but
				// from getExperiment, and a null result is an error.
				if ("Experiment".equalsIgnoreCase(type)) {
					final DataRecord experimentRecord = new DataRecordUtilManager(managerContext).getExperiment();
					if (experimentRecord == null) {
						throw new WorkflowException(
							StringUtil.formatDisplayMessage("Encountered an error mapping fields from one set of data types to another! "
								+ "The current workflow does not have an associated Experiment record.", 70));
					}
					
					records = new ArrayList<DataRecord>();
					records.add(experimentRecord);
				}
				else {
					records = activeTask.getAttachedDataRecords(type, user);
				}
				// No starting records means this pattern has nothing to map, so an empty map is
				// returned and the pattern adds no records.
				if (records.isEmpty()) {
					logInfo("No attached records of type " + type + " for datatype " + type);
					return new HashMap<>();
				}
				initialRecords = records;
			}
			else if (arrow==null) {
				throw new WorkflowException("Datatype pattern '" + dtPattern + "' is not formatted correctly.");
			}
			
			if (!isSource && arrow != null) {
				throw new WorkflowException("Datatype pattern '" + dtPattern + "' is not supported for destination records!");
			}
			
			if (arrow!=null) {
				type=secondType;
				List<List<DataRecord>> nextRecs = null;
				switch (arrow) {
					// -> follows children, <- parents, => descendants and <= ancestors, each
					// restricted to the next type.
					case "->": nextRecs = dataRecordManager.getChildrenOfType(records, type, user); break;
					case "<-": nextRecs = dataRecordManager.getParentsOfType(records, type, user);  break;
					case "=>": nextRecs = dataRecordManager.getDescendantsOfType(records, type, user); break;
					case "<=": nextRecs = dataRecordManager.getAncestorsOfType(records, type, user); break;
					default: throw new WorkflowException("Datatype pattern '" + dtPattern + "' is not formatted correctly.");
				}
				
				// Every record at the current level gets an entry, even with nothing found, so an
				// empty set later means the path reached nothing while a missing entry means the
				// last level; nextRecs is read by the same index as records.
				for (int index = 0; index < records.size(); ++index) {
					DataRecord record = records.get(index);
					if (!recIdToAssociated.containsKey(record.getRecordId())) recIdToAssociated.put(record.getRecordId(), new HashSet<DataRecord>());
					
					if (nextRecs.get(index) == null || nextRecs.get(index).isEmpty()) continue;
					
					recIdToAssociated.get(record.getRecordId()).addAll(nextRecs.get(index));
				}
				
				// The next hop starts from the distinct non-null records reached by this one.
				records = ListUtils.removeNullValues(ListUtils.flattenListRemoveDuplicates(nextRecs));
				
			}
			
		}
		
		// A pattern that produced no match at all, such as an empty one, is an error.
		if (first) {
			throw new WorkflowException("Invalid Datatype Pattern: " + dtPattern +
					". Is source datatype: " + isSource);
		}
		
		final Map<DataRecord, List<DataRecord>> initRecIdToPointedRecords = new HashMap<DataRecord, List<DataRecord>>();
		for (final DataRecord initRec : initialRecords) {
			// A missing entry only happens when the pattern had no arrow, and null marks it so the
			// record later points to itself; an empty set means the first hop found nothing and
			// gives an empty list.
			if (!recIdToAssociated.containsKey(initRec.getRecordId())) { //initRec does not point to any records
				initRecIdToPointedRecords.put(initRec, null);
				continue;
			}
			
			if (recIdToAssociated.get(initRec.getRecordId()).isEmpty()) { //initial does not point to any record of that desired dataType
				initRecIdToPointedRecords.put(initRec, new ArrayList<DataRecord>());
				continue;
			}
			
			final List<DataRecord> associatedRecs = new ArrayList<DataRecord>();
			for (final DataRecord associatedRec : recIdToAssociated.get(initRec.getRecordId())) {
				// Example: S1 reaches plates P1 and P2, P1 reaches J1 and P2 reaches nothing; P1
				// resolves to J1 and P2 to nothing, so S1 points to J1 alone.
				associatedRecs.addAll(getAssociatedRecords(associatedRec, recIdToAssociated));
			}
			initRecIdToPointedRecords.put(initRec, ListUtils.removeDuplicates(associatedRecs));
		}
		
		// Starting and pointed records are loaded as models in one call, and recIdToModel then
		// gives one model per record id.
		List<DataRecord> allRecs = new ArrayList<>(initRecIdToPointedRecords.keySet());
		allRecs.addAll(ListUtils.removeNullValues(ListUtils.flattenListRemoveDuplicates(ListUtils.removeNullValues(initRecIdToPointedRecords.values()))));
		
		final List<RecordModel> allModels = instMan.addExistingRecords(allRecs);
		final Map<Long, RecordModel> recIdToModel = new HashMap<Long, RecordModel>();
		for (final RecordModel model : allModels) {
			recIdToModel.put(model.getRecordId(), model);
		}
		
		final Map<RecordModel, List<RecordModel>> resultMap = new HashMap<RecordModel, List<RecordModel>>();
		for (final Map.Entry<DataRecord, List<DataRecord>> entry : initRecIdToPointedRecords.entrySet()) {
			final RecordModel initRec = recIdToModel.get(entry.getKey().getRecordId());
			final List<RecordModel> associatedRecs = new ArrayList<RecordModel>();
			
			// null stands for a pattern with no arrow, so the record itself supplies the values.
			if (entry.getValue() == null) {
				associatedRecs.add(initRec);
			}
			else {
				for (final DataRecord associatedRec : entry.getValue()) {
					associatedRecs.add(recIdToModel.get(associatedRec.getRecordId()));
				}
			}
			
			resultMap.put(initRec, associatedRecs);
		}
		
		return resultMap;
	}
	
	/**
	 * Recursively follows the map from a record down to records that have no entry, which are
	 * those of the last level; a record with an empty set adds nothing, and duplicates across
	 * branches are removed by the caller.
	 */
	private List<DataRecord> getAssociatedRecords(DataRecord record, Map<Long, Set<DataRecord>> map) {
		List<DataRecord> records = new ArrayList<>();
		if (!map.containsKey(record.getRecordId())) return Arrays.asList(record); //this is a final point
		
		for (DataRecord thisRecord : map.get(record.getRecordId())) {
			records.addAll(getAssociatedRecords(thisRecord, map));
		}
		
		return records;
	}
	
	/**
	 * enum used by isNextTagExists
	 */
	protected enum InvocationPoints {
		/**
		 * These texts are looked for by substring in the invocation part of an option value.
		 */
		ON_ENTRY("ON TASK ENTRY"),
		ON_ENTRY_MIDDLE("ON MIDDLE TASK ENTRY"), 
		ON_SUBMIT("ON TASK SUBMIT"),
		ON_SUBMIT_MIDDLE("ON MIDDLE TASK SUBMIT"),
		ON_ENTRY_EARLY("ON EARLY TASK ENTRY"),
		ON_SUBMIT_EARLY("ON EARLY TASK SUBMIT"),
		ON_ENTRY_LAST("ON LAST TASK ENTRY"),
		ON_SUBMIT_LAST("ON LAST TASK SUBMIT");
		
		private String invocation;
		
		private InvocationPoints(String invocationPoint) {
			invocation = invocationPoint;
		}
		
		protected String getInvocation() {
			return invocation;
		}
	}
	
	/**
	 * Returns the same check that run uses as its loop condition.
	 */
	protected boolean shouldRun() throws Throwable {
		return shouldInvoke();
	}
	
	/**
	 * Implemented by each concrete plugin; it decides whether another option should be processed,
	 * and only isNextTagExists sets the option fields that run reads.
	 */
	public abstract boolean shouldInvoke() throws RemoteException, WorkflowException;
	
}
