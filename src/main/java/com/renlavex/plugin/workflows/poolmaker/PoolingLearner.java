/*
 * Automatically groups indexed samples into pools and assigns each pool a well of a 96-well plate.
 * run first calls populateIndexMaps, which reads the samples from the task or from a Sample entry,
 * groups their IndexBarcode tags by the plex level parsed from MultiplexInstructions, and loads
 * the index batches of the index types in use, keyed by batch size. For each plex level,
 * createFirstGeneration draws random candidate pools, evaluateGeneration scores them by their
 * overlap with one batch of the same size, and cleanseModelIndexPool trims the best candidate to
 * that batch. The samples of each kept pool are taken out of the shared multiplexToSampleMap,
 * which populateIndexMaps must fill before run reads it. buildPoolingSpecMap then lays the pools
 * out on the plate.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.eln.EntryStepImpl;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PoolingLearner extends ManagerBase {
	/**
	 * Number of candidate pools per generation; createFirstGeneration builds this many and
	 * evaluateGeneration reads exactly this many, so both rely on the same value.
	 */
	private int numParents = 500;
	/**
	 * Plex level key to a multimap of index tag to sample records; filled in populateIndexMaps and
	 * drained in run as samples are pooled, so what is left at a level are the samples not yet
	 * pooled.
	 */
	private Map<String, Multimap<String, DataRecord>> multiplexToSampleMap;
	/**
	 * Set to 1 to log the extra test messages in run and createFirstGeneration.
	 */
	private static int LOGGINGLEVEL = 0; // debug logging switch for
											// automated
											// pooling evaluation
	private PluginLogger pluginLogger;

	public PoolingLearner(ManagerContext managerContext) {
		// The context has to be set first, because the logger is read from this.managerContext on
		// the next line.
		setManagerContext(managerContext);
		pluginLogger = this.managerContext.getPluginLogger();
	}

	/**
	 * Groups the attached samples into pools of matching index batches and assigns
	 * each pool a well position.
	 *
	 * @return record ids of the pooled samples keyed by well position
	 */
	public Map<String, List<Long>> run() throws Throwable {
		if (LOGGINGLEVEL == 1)
			logInfo("Testing Schooler 1");
		// Holds the tag of each sample barcode with duplicates kept, so one tag can stand for
		// several samples.
		Map<String, List<String>> multiplexSampleIndexMap = new HashMap<String, List<String>>(); // MultiplexSampleIndexMap
		// <<5, <AATTGG, CAATGG>>,
		// <4, <BAATTC, CCAATC . . .>>>
		List<String> listOfSampleMessagesThatCouldNotBePooled = new ArrayList<String>();
		List<String> listOfSampleMessagesWithNoProperPlexing = new ArrayList<String>();
		// Batch size key to one single-entry map of batch name to index tags for each index batch.
		Multimap<String, Map<String, List<String>>> multiplexBatchIndexMap = ArrayListMultimap.create();
		populateIndexMaps(multiplexSampleIndexMap, multiplexBatchIndexMap, listOfSampleMessagesWithNoProperPlexing);
		List<List<Long>> samplesGroupedByPool = new ArrayList<List<Long>>(); // Samples
																				// in
																				// pools
		List<String> sortedKeys = new ArrayList<String>(multiplexSampleIndexMap.keySet());
		// Keys are sorted as strings and then reversed, so keys 12, 24, 4 and 8 are visited as 8,
		// 4, 24, 12.
		java.util.Collections.sort(sortedKeys);
		java.util.Collections.reverse(sortedKeys);
		int lastMessagePlexLevel = 0;

		// Do all the plex sizes of matched index batch pools
		for (int mapKeyIndex = 0; mapKeyIndex < sortedKeys.size(); mapKeyIndex++) {
			List<String> allIndexesForSamplesInThisMultiPlexGroup = multiplexSampleIndexMap
					.get(sortedKeys.get(mapKeyIndex));
			// Candidates are drawn from distinct tags so a pool never holds one tag twice; the
			// list with duplicates is kept to count how many samples each tag still has.
			Set<String> noDups = new HashSet<String>();
			noDups.addAll(allIndexesForSamplesInThisMultiPlexGroup);
			List<String> allIndexesForSamplesInThisMultiPlexGroupDeDuped = new ArrayList<String>(noDups);
			int numberOfIndexesInSet = allIndexesForSamplesInThisMultiPlexGroupDeDuped.size();
			// The key was captured as a run of digits in populateIndexMaps, so it parses as an
			// int.
			int plexSize = Integer.parseInt(sortedKeys.get(mapKeyIndex).toString());

			/// Do first generation - random
			if (lastMessagePlexLevel != plexSize)
				clientCallback.displayInfo("Building model index pools for plexing level of: " + plexSize);
			List<List<String>> parentsIndexPoolModels = createFirstGeneration(
					allIndexesForSamplesInThisMultiPlexGroupDeDuped, plexSize);
			List<String> matchingIndexBatchNamesThatEachModelScoredWellAgainst = new ArrayList<String>();
			// Only batches whose size key equals this plex key are scored; if there are none,
			// every score is 0 and the level falls to the unpooled branch.
			List<Integer> scores = evaluateGeneration(parentsIndexPoolModels,
					matchingIndexBatchNamesThatEachModelScoredWellAgainst, multiplexBatchIndexMap.get(sortedKeys.get(mapKeyIndex).toString()));
			if (lastMessagePlexLevel != plexSize) {
				clientCallback.displayInfo("Evaluating and Scoring model index pools for plexing level of: " + plexSize);
				lastMessagePlexLevel = plexSize;
			}

			// scores always holds numParents entries, so max is never taken over an empty list.
			int maxScore = Collections.max(scores);
			logInfo("Plex size for: " + plexSize + " indexes in set: " + numberOfIndexesInSet + " max score: " + maxScore);

			// Any overlap with a batch counts; the pool does not need to reach the plex size.
			if (maxScore > 0) {
				logInfo("Found perfect set for: " + plexSize + " indexes in set: " + numberOfIndexesInSet);
				int perfectScoreIndex = 0;
				// indexOf returns the first model with the top score, so ties go to the earliest
				// candidate.
				perfectScoreIndex = scores.indexOf(maxScore);
				List<String> perfectIndexSet = parentsIndexPoolModels.get(perfectScoreIndex);
				// Drops the model tags that are not in its best batch; because the score was above
				// 0, at least one tag stays, so each pass consumes at least one sample and the
				// repeat below ends.
				perfectIndexSet = cleanseModelIndexPool(perfectIndexSet,
						matchingIndexBatchNamesThatEachModelScoredWellAgainst.get(perfectScoreIndex),
						multiplexBatchIndexMap.get(sortedKeys.get(mapKeyIndex).toString()));
				for (String s : perfectIndexSet)
					logInfo("Testing perfectIndexSet: " + s);
				logInfo("Testing perfectIndexSet: DONE");

				Multimap<String, DataRecord> indexToSampleRecordCopy = multiplexToSampleMap
						.get(sortedKeys.get(mapKeyIndex));
				List<Long> thisPoolOfSamples = new ArrayList<Long>();
				for (String index : perfectIndexSet) {
					List<DataRecord> temp = new ArrayList<DataRecord>(indexToSampleRecordCopy.get(index));
					// The copy holds the samples still free for this tag; the first one is pooled
					// and removed from the shared map so a later pass cannot pick it again.
					thisPoolOfSamples.add(temp.get(0).getRecordId());
					multiplexToSampleMap.get(sortedKeys.get(mapKeyIndex)).remove(index, temp.get(0));
				}
				samplesGroupedByPool.add(thisPoolOfSamples);

				List<String> removedItems = new ArrayList<String>();
				List<String> remainingItems = new ArrayList<String>();
				// Removes one occurrence per pooled tag, matching the one sample taken per tag;
				// for example, tags [A, A, B] with pool [A] leave [A, B].
				for (int indexGroupIdx = 0; indexGroupIdx < allIndexesForSamplesInThisMultiPlexGroup
						.size(); indexGroupIdx++) {
					int foundIdx = perfectIndexSet
							.indexOf(allIndexesForSamplesInThisMultiPlexGroup.get(indexGroupIdx));
					if (foundIdx > -1 && removedItems
							.indexOf(allIndexesForSamplesInThisMultiPlexGroup.get(indexGroupIdx)) < 0) {
						removedItems.add(allIndexesForSamplesInThisMultiPlexGroup.get(indexGroupIdx));
					} else
						remainingItems.add(allIndexesForSamplesInThisMultiPlexGroup.get(indexGroupIdx));

				}
				allIndexesForSamplesInThisMultiPlexGroup.clear();
				allIndexesForSamplesInThisMultiPlexGroup.addAll(remainingItems);
				// keep the remaining indexes of this plex level for another pooling pass
				if (allIndexesForSamplesInThisMultiPlexGroup.size() > 0) {
					multiplexSampleIndexMap.put(sortedKeys.get(mapKeyIndex).toString(),
							allIndexesForSamplesInThisMultiPlexGroup);
					// The decrement cancels the loop increment, so the same plex level is drawn
					// and scored again with its remaining tags.
					mapKeyIndex--; // force rescore of all these matches
				} else
					multiplexSampleIndexMap.remove(sortedKeys.get(mapKeyIndex));
			} else
			// Entire sample batch available cant be compatibly pooled at this level
			{
				// The header lines are added only once, before the first unpooled sample.
				if (listOfSampleMessagesThatCouldNotBePooled.isEmpty()) {
					listOfSampleMessagesThatCouldNotBePooled.add("\n\nPlease note that the following samples must be manually pooled ");
					listOfSampleMessagesThatCouldNotBePooled.add("due to plex/index incompatibility: ");
				}
				Multimap<String, DataRecord> samplesNotPooledMultimaps = multiplexToSampleMap
						.get(sortedKeys.get(mapKeyIndex));
				// Sample ids are read for the values in one call and paired with the entries by
				// position in the loop below.
				List<DataRecord> allSamplesNotPooled = new ArrayList<DataRecord>(samplesNotPooledMultimaps.values());
				List<Map<String, Object>> samplesNotPooledMaps = dataRecordManager.getFieldsForRecords(allSamplesNotPooled,user);
				int samplesNotPooledIdx = 0;
				for (Map.Entry<String, DataRecord> test : samplesNotPooledMultimaps.entries()) {
					listOfSampleMessagesThatCouldNotBePooled.add(StringUtil.getSpaces(5) + "Sample ID: " + samplesNotPooledMaps.get(samplesNotPooledIdx).get("SampleId") + StringUtil.getSpaces(4) + "Plex size: " + sortedKeys.get(mapKeyIndex) + StringUtil.getSpaces(4) + "Index: " + test.getKey());
					samplesNotPooledIdx++;
				}
			}

		}

		clientCallback.displayInfo("Calibrating pools with calculated model.");

		// false fills the plate column by column.
		Map<String, List<Long>> poolingRecordIdsByPosition = buildPoolingSpecMap(samplesGroupedByPool, false);

		// Unpooled and unplexed messages are shown only after the pools are built.
		if (!listOfSampleMessagesThatCouldNotBePooled.isEmpty()) {
			for (String message : listOfSampleMessagesThatCouldNotBePooled)
				clientCallback.displayInfo(message);
		}
		if (!listOfSampleMessagesWithNoProperPlexing.isEmpty()) {
			for (String message : listOfSampleMessagesWithNoProperPlexing)
				clientCallback.displayInfo(message);
		}
		clientCallback.displayInfo("Automatic pooling complete.");
		return poolingRecordIdsByPosition; // done pooling exit.
	}

	/**
	 * Populates the pooling spec with the given pools, one pool per well of a 96
	 * well plate.
	 *
	 * @param samplesGroupedByPool
	 *            pool to well location required to fill the plate.
	 * @param fillByRow
	 *            Fill order for 96 well plate, set true, if fill order is row by row,
	 *            otherwise column by column
	 * @throws WorkflowException
	 *             if there are more pools than wells
	 */

	private Map<String, List<Long>> buildPoolingSpecMap(final List<List<Long>> samplesGroupedByPool, boolean fillByRow)
			throws WorkflowException {

		// The insertion order of this LinkedHashMap fixes the order in which wells receive pools,
		// and all 96 wells appear in the result, unused ones with empty lists.
		Map<String, List<Long>> poolingRecordIdsByPosition = new LinkedHashMap<>();
		// Checked before filling, because the loop below indexes wellPositions by pool number.
		if (samplesGroupedByPool.size() > 96)
			throw new WorkflowException("The number of pools (" + samplesGroupedByPool.size()
					+ ") exceeds the max allotment of 96.");

		String plateRows = "ABCDEFGH";

		// Column order gives A1, B1 ... H1, A2, so the tenth pool (index 9) lands in B2; row order
		// gives A1 ... A12, B1, where index 9 is A10.
		if (!fillByRow) {
			for (int i = 1; i <= 12; i++)
				for (char c : plateRows.toCharArray()) {
					String position = String.valueOf(c) + String.valueOf(i);
					poolingRecordIdsByPosition.put(position, new ArrayList<>());
				}
		} else
			for (char c : plateRows.toCharArray())
				for (int i = 1; i <= 12; i++) {
					String position = String.valueOf(c) + String.valueOf(i);
					poolingRecordIdsByPosition.put(position, new ArrayList<>());
				}
		int index = 0;
		List<String> wellPositions = new ArrayList<>(poolingRecordIdsByPosition.keySet());
		for (List<Long> record : samplesGroupedByPool) {
			// Pools keep their list order, with pool k going to the k-th well.
			poolingRecordIdsByPosition.get(wellPositions.get(index)).addAll(record);
			index++;
		}
		return poolingRecordIdsByPosition;
	}

	/**
	 * Populates the multiplex sample maps so pooling calculations can run.
	 * 
	 * @param multiplexSampleIndexMap
	 *            index tags of the attached samples keyed by plex level
	 * @param multiplexBatchIndexMap
	 *            index tags of each index batch, keyed by batch size
	 * @param samplesNotPooledMessageList
	 *            receives messages for samples without recognized plexing
	 */
	private void populateIndexMaps(Map<String, List<String>> multiplexSampleIndexMap,
			Multimap<String, Map<String, List<String>>> multiplexBatchIndexMap,
			List<String> samplesNotPooledMessageList) throws Throwable {

		SampleUtilManager sum = new SampleUtilManager(managerContext);
		DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);

		List<DataRecord> allAttachedSamples = null;
		if (activeTask != null) // task context: samples are attached to the task
		{
			allAttachedSamples = sum.getAttachedSamples();
		} else {
			// Outside a task, the samples come from the Sample entry related to the active step,
			// or else from the previous Sample step.
			Step activeStep = (Step) managerContext.getExemplarContext().get(Step.ACTIVE_STEP);
			Step prevSep = retrieveSampleEntry(activeStep);
			allAttachedSamples = prevSep.getRecords(SampleModel.class).stream().map(sample -> sample.getDataRecord())
					.collect(Collectors.toList());
		}
		// These field maps are parallel by position to allAttachedSamples.
		List<Map<String, Object>> attachedSampleFieldMaps = dataRecordManager.getFieldsForRecords(allAttachedSamples, user);

		multiplexToSampleMap = new HashMap<>();

		// Index barcode records are matched to samples by position, so the sample lists are
		// rebuilt to hold the parent sample of each IndexBarcode child at the same position.
		List<List<DataRecord>> indexBarcodesPerSample = dataRecordManager.getChildrenOfType(allAttachedSamples,
				"IndexBarcode", user);
		List<DataRecord> sampleIndexBarcodes = ListUtils.flattenListKeepDuplicates(indexBarcodesPerSample);
		List<DataRecord> barcodeSamples = new ArrayList<>();
		List<Map<String, Object>> barcodeSampleFieldMaps = new ArrayList<>();
		// For example, sample S1 with barcodes b1 and b2 and sample S2 with none give [S1, S1]
		// next to [b1, b2], and S2 is not considered further.
		for (int i = 0; i < indexBarcodesPerSample.size(); i++)
			for (DataRecord barcode : indexBarcodesPerSample.get(i)) {
				barcodeSamples.add(allAttachedSamples.get(i));
				barcodeSampleFieldMaps.add(attachedSampleFieldMaps.get(i));
			}
		allAttachedSamples = barcodeSamples;
		attachedSampleFieldMaps = barcodeSampleFieldMaps;
		List<Map<String, Object>> indexBarcodeMaps = dataRecordManager.getFieldsForRecords(sampleIndexBarcodes, user);

		// get attachments to index assignment recs so we don't grab every index for
		// very loose queries
		List<Object> relatedAssignmentIds = new ArrayList<>();
		for (Map<String, Object> fieldMap : indexBarcodeMaps) {
			Object recordId = fieldMap.get("InputAssignmentRecordId");
			if (recordId != null)
				relatedAssignmentIds.add(recordId);
		}

		List<DataRecord> indexAssignmentTypes = dataRecordManager.queryDataRecords("IndexAssignment", "RecordId",
				relatedAssignmentIds, user);
		// The distinct IndexType values of the referenced assignments select which batches are
		// loaded below.
		List<Object> indexTypesUsed = ListUtils
				.removeDuplicates(dataRecordManager.getValueList(indexAssignmentTypes, "IndexType", user));
		
		List<DataRecord> indexBatches = dataRecordManager.queryDataRecords("IndexAssignmentBatch", "IndexType",
				indexTypesUsed, user);
		List<Map<String, Object>> indexBatchMaps = dataRecordManager.getFieldsForRecords(indexBatches, user);
		List<List<DataRecord>> indexBatchesIndexChildren = dataRecordManager.getChildrenOfType(indexBatches,
				"IndexAssignment", user);
		// Gives one list of IndexAssignment field maps per batch, at the same position as
		// indexBatchMaps, which the batch loop relies on.
		List<List<Map<String, Object>>> indexAssignmentFieldsPerBatch = drum
				.getFieldsForRecords(indexBatchesIndexChildren);

		// Advanced in every branch below so it stays aligned with the rebuilt sample lists.
		int sampleIdx = 0;
		for (Map<String, Object> recFields : indexBarcodeMaps) // index barcode
																// records of
																// the samples
		{
			Pattern mplexPattern = Pattern.compile("[^\\d]*(\\d+)[^\\d]*"); // extracts
																			// the
																			// numeric
																			// plex
																			// level
			String mplexInstruction = (String) recFields.get("MultiplexInstructions");
			// Blank values are reported like unmatched ones; this check also keeps a null value
			// away from the matcher.
			if(StringUtils.isBlank(mplexInstruction)) {
				if (samplesNotPooledMessageList.isEmpty()) {
					samplesNotPooledMessageList.add("\n\nPlease note the following samples do not have recognized plexing, ");
					samplesNotPooledMessageList.add("and must be manually pooled: ");
				}
				samplesNotPooledMessageList.add(StringUtil.getSpaces(5) + "Sample ID: " + attachedSampleFieldMaps.get(sampleIdx).get("SampleId") + StringUtil.getSpaces(4) + "Plex: " + recFields.get("MultiplexInstructions"));
				sampleIdx++;
				continue;
			}
			// With matches(), the whole value must contain exactly one run of digits: "8-plex"
			// gives 8 and "Plex 12x" gives 12, while "4 or 8" and "none" fail.
			Matcher matcher = mplexPattern.matcher((String) recFields.get("MultiplexInstructions"));

			if (!matcher.matches()) // wrong/not numeric plex info
			{
				if (samplesNotPooledMessageList.isEmpty()) {
					samplesNotPooledMessageList.add("\n\nPlease note the following samples do not have recognized plexing, ");
					samplesNotPooledMessageList.add("and must be manually pooled: ");
				}
				samplesNotPooledMessageList.add(StringUtil.getSpaces(5) + "Sample ID: " + attachedSampleFieldMaps.get(sampleIdx).get("SampleId") + StringUtil.getSpaces(4) + "Plex: " + recFields.get("MultiplexInstructions"));
				sampleIdx++;
				continue;
			} else {
				String multiplexInstrKey = matcher.group(1);
				if (!multiplexSampleIndexMap.containsKey(multiplexInstrKey)) // multiplex/index
																				// value
																				// for
																				// key
																				// not
																				// found,
																				// add
																				// to
																				// listing
					{
					multiplexSampleIndexMap.put(multiplexInstrKey, new ArrayList<String>());
				}
				// Tags are added per barcode, so a tag used by two samples appears twice here.
				multiplexSampleIndexMap.get(multiplexInstrKey).add((String) recFields.get("IndexTag"));
				if (!multiplexToSampleMap.containsKey(multiplexInstrKey)) // multiplex/index
																			// value
																			// for
																			// key
																			// not
																			// found,
																			// add
																			// to
																			// listing
					{
					// A HashMultimap keeps one entry per distinct pair of tag and sample.
					Multimap<String, DataRecord> temp = HashMultimap.create();
					multiplexToSampleMap.put(multiplexInstrKey, temp);
				}
				multiplexToSampleMap.get(multiplexInstrKey).put((String) recFields.get("IndexTag"),
						allAttachedSamples.get(sampleIdx));
				sampleIdx++;
			}
		}

		int batchIdx = 0;
		for (Map<String, Object> batch : indexBatchMaps) {
			// The key is the batch size as Long.toString writes it, and it is compared as text
			// with the digits taken from the sample plex instructions.
			String multiplexKey = Long.toString((Long) batch.get("BatchSize"));
			String batchName = (String) batch.get("IndexSetName");
			// Custom batches are skipped, but batchIdx still advances to stay aligned with
			// indexAssignmentFieldsPerBatch.
			if(batchName.contains("Custom")) {
				batchIdx++;
				continue;
			}
			List<String> currentListOfIndexes = new ArrayList<String>();
			Map<String, List<String>> batchNameToIndexList = new HashMap<String, List<String>>();
			for (Map<String, Object> indexAssignment : indexAssignmentFieldsPerBatch.get(batchIdx))
				currentListOfIndexes.add((String) indexAssignment.get("IndexTag"));
			batchNameToIndexList.put(batchName, currentListOfIndexes);
			// Several batches of one size are stored as separate entries under the same key.
			multiplexBatchIndexMap.put(multiplexKey, batchNameToIndexList);
			batchIdx++;
		}

	}

	/**
	 * Finds the step holding the samples: the first related entry of data type Sample that is not
	 * a plugin entry, or else the previous Sample step of the active protocol; returns null when
	 * the active step has no source entry.
	 */
	private Step retrieveSampleEntry(Step activeStep) throws Throwable {
		ExperimentEntry thisEntry = (ExperimentEntry) activeStep.getSource();
		if (thisEntry == null)
			return null;
		List<Long> relatedEntries = thisEntry.getRelatedEntryIdList();
		ExperimentEntry potentialSampleEntry;
		for (Long relatedEntry : relatedEntries) {
			potentialSampleEntry = notebookExperiment.getExperimentEntry(relatedEntry, user);
			if ("Sample".equals(potentialSampleEntry.getDataTypeName())
					&& !(potentialSampleEntry instanceof ExperimentPluginEntry)) {
				return new EntryStepImpl(notebookExperiment, potentialSampleEntry, getExemplarContext());
			}
		}
		return ((Protocol) managerContext.getExemplarContext().get(Protocol.ACTIVE_PROTOCOL)).getPreviousStep(activeStep,
				"Sample");
	}

	/**
	 * Builds randomly picked index pools of the given plex size, using indexes of
	 * equal length within a pool.
	 * 
	 * @return the candidate index pools
	 */
	private List<List<String>> createFirstGeneration(List<String> allIndexesForSamplesInThisMultiPlexGroupDeDuped,
			int plexSize) {
		// Seeding from the clock in milliseconds gives a different set of candidates on each run.
		Date date = new Date();
		Long seed = date.getTime(); // milliseconds
		Random generator = new Random(seed);
		// Keeps the requested plex size for logging, because plexSize may be lowered below.
		int passedPlex = plexSize;

		List<List<String>> parents = new ArrayList<List<String>>(numParents);
		for (int parentNum = 1; parentNum <= numParents; parentNum++) // 500
																		// parents
																		// for
																		// a
																		// generation.
		{
			
			List<String> indexBatch = new ArrayList<String>();
			int numberOfIndexesInSet = allIndexesForSamplesInThisMultiPlexGroupDeDuped.size();
			// With fewer distinct tags than the plex size, each pool is capped at the tag count,
			// and plexSize stays lowered for the remaining parents.
			if (numberOfIndexesInSet < plexSize)
				plexSize = numberOfIndexesInSet;
			for (int indexNum = 1; indexNum <= plexSize; indexNum++) // fill
																		// out
																		// the
																		// list
			{

				List<String> reducedIndexSetByIndexLength = new ArrayList<String>();
				// Tags after the first must have the same length as the first, and already picked
				// tags are removed; from AATT, CCGG and TTAACC with plex 3, picking CCGG first
				// leaves only AATT, after which nothing remains and the pool ends at two tags.
				if (indexNum > 1) {
					int indexSize = indexBatch.get(0).length();
					for (String index : allIndexesForSamplesInThisMultiPlexGroupDeDuped)
						if (index.length() == indexSize)
							reducedIndexSetByIndexLength.add(index);

				} else if (indexNum == 1)
					reducedIndexSetByIndexLength.addAll(allIndexesForSamplesInThisMultiPlexGroupDeDuped);

				reducedIndexSetByIndexLength.removeAll(indexBatch);
				numberOfIndexesInSet = reducedIndexSetByIndexLength.size();
				if (LOGGINGLEVEL == 1) {
					pluginLogger.logInfo("indexes to pick from for plex: " + passedPlex);
					for (String reducedIndex : reducedIndexSetByIndexLength)
						pluginLogger.logInfo("index pool: " + reducedIndex);
				}

				// An empty candidate list ends this pool early, so pools can be shorter than
				// plexSize.
				if (numberOfIndexesInSet == 0)
					break;
				int i = generator.nextInt(numberOfIndexesInSet);
				while (indexBatch.contains(reducedIndexSetByIndexLength.get(i)))
					i = generator.nextInt(numberOfIndexesInSet);
				indexBatch.add(reducedIndexSetByIndexLength.get(i));
			}
			parents.add(indexBatch);
			if (LOGGINGLEVEL == 1) {
				pluginLogger.logInfo("result model for plex: " + passedPlex);
				for (String indexItem : indexBatch)
					pluginLogger.logInfo("Model index: " + indexItem);
			}
		}
		return parents;
	}

	/**
	 * Removes the indexes of a model index pool that are not in the matching index
	 * batch.
	 * 
	 * @param modeIndexPool
	 * @param matchingIndexBatchName
	 * @param batchIndexMap
	 * @return the cleansed copy of the model index pool
	 */
	private List<String> cleanseModelIndexPool(List<String> modeIndexPool, String matchingIndexBatchName,
			Collection<Map<String, List<String>>> batchIndexMap) {
		// Works on a copy so the caller's model list is not changed.
		List<String> modelIndexPoolCopy = new ArrayList<String>(modeIndexPool);
		// remove the values that were not found in the matching batch
		for (Map<String, List<String>> batch : batchIndexMap) {
			for (Map.Entry<String, List<String>> indexes : batch.entrySet()) {
				// Only the batch named by evaluateGeneration is used; for example, model [A, B, C]
				// against batch [A, C, D] gives [A, C].
				if (indexes.getKey().equals(matchingIndexBatchName)) {
					for (String indexItem : modeIndexPool)
						if (!indexes.getValue().contains(indexItem))
							modelIndexPoolCopy.remove(indexItem);
				}
			}
		}
		return modelIndexPoolCopy;
	}

	/**
	 * Scores each model by its highest count of indexes found in one index batch.
	 * 
	 * @return the score of each model
	 */
	private List<Integer> evaluateGeneration(List<List<String>> modeIndexPool,
			List<String> matchingIndexBatchNamesThatEachModelScoredWellAgainst,
			Collection<Map<String, List<String>>> batchIndexMap) {
		// evaluate each of the 500
		// parents for a generation
		List<Integer> scores = new ArrayList<Integer>();
		// Loops over numParents models, so modeIndexPool must hold at least that many.
		for (int modelNum = 0; modelNum < numParents; modelNum++) // 500
																	// parents
																	// for
																	// a
																	// generation.
		{
			// Starts at 0 with an empty name, so a model that shares no tag with any batch keeps
			// score 0.
			int highModelScore = 0;
			String highModelMatchingBatchName = "";
			List<String> parentIndexes = modeIndexPool.get(modelNum);
			for (Map<String, List<String>> batch : batchIndexMap) {
				// Reset for each batch map; each map built in populateIndexMaps holds one entry,
				// so this is a count per batch.
				int modelScore = 0;
				for (Map.Entry<String, List<String>> indexes : batch.entrySet()) {
					for (String indexItem : indexes.getValue())
						if (parentIndexes.contains(indexItem))
							modelScore++;
					// Uses strictly greater, so on a tie the earlier batch keeps the name.
					if (modelScore > highModelScore) {
						highModelScore = modelScore;
						highModelMatchingBatchName = indexes.getKey();
					}
				}
			}
			scores.add(highModelScore);
			matchingIndexBatchNamesThatEachModelScoredWellAgainst.add(highModelMatchingBatchName);
		}
		return scores;
	}
}
