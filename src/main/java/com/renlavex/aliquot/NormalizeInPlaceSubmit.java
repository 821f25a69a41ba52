/*
 * Copies target concentration and volume from the attached aliquoting records onto the attached
 * samples with the same Sample ID. Aliquoting records are grouped by SampleId, and the IDs are
 * walked in sorted order, each matched to exactly one input sample. Every problem found is
 * displayed before the task is cancelled, so nothing is written unless all IDs match. Matched
 * samples are then updated in a single batch write.
 */
package com.renlavex.aliquot;

import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.NormalizeInPlaceTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fill target concentration and volume into fields of the attached samples
 */
public class NormalizeInPlaceSubmit extends AliquotTasksBase
{
	// constructor that sets the basic attributes
	public NormalizeInPlaceSubmit()
	{
		// these attributes identify the plugin
		this.setTaskEntry(false);
		this.setTaskSubmit(true);
		this.setOrder(PluginOrder.MIDDLE.getOrder());
	}

	// custom code to determine if the plugin should run
	protected boolean shouldRun() throws Exception
	{
		return TagUtilities.isTaskKeyInTask(NormalizeInPlaceTag.NORMALIZE_IN_PLACE, activeTask.getTask().getTaskOptions());
	}

	// method to implement the plugin logic
	protected PluginResult run() throws Throwable
	{
		// Field names such as targetConcField are resolved here, so this must run before any
		// aliquoting value is read.
		setAliquotingFieldNames(dataTypeName, activeTask.getDataFieldNameList(user));

		List<DataRecord> aliquotingRecs = activeTask.getAttachedDataRecords(user);
		if (aliquotingRecs.isEmpty())
		{
			throw new WorkflowException("No " + aliquotingPluralDisplayName + " found attached to the task");
		}

		SampleUtilManager sampleUtils = new SampleUtilManager(managerContext);
		List<DataRecord> inputSamples = sampleUtils.getAttachedSamples();
		if (inputSamples.isEmpty())
		{
			throw new WorkflowException("No samples found attached to the task");
		}

		List<DataRecordMapPair> aliquotingPairs = DataRecordMapPair.toDataRecordMapPairList(aliquotingRecs, managerContext);
		Map<String, DataRecordMapPair> inputSamplePairsById = sampleUtils.getSamplesByStartingSampleId(inputSamples);

		Multimap<String, DataRecordMapPair> aliquotingPairsById = DataRecordMapPair.toMultimapFieldAndPair(aliquotingPairs, "SampleId");
		// Sorting makes the displayed errors follow Sample ID order.
		List<String> sampleIds = new ArrayList<String>(aliquotingPairsById.keySet());
		Collections.sort(sampleIds);
		// sampleMaps and mappedSamples stay parallel: the batch write pairs them by index.
		List<Map<String, Object>> sampleMaps = new ArrayList<Map<String, Object>>(inputSamples.size());
		List<DataRecord> mappedSamples = new ArrayList<DataRecord>(inputSamples.size());

		boolean error = false;
		for (String sampleId : sampleIds)
		{
			boolean idError = false;
			Collection<DataRecordMapPair> sampleAliqPairs = aliquotingPairsById.get(sampleId);
			// A duplicate does not stop the sample lookup below, so both errors for one ID can be
			// shown.
			if (sampleAliqPairs.size() > 1)
			{
				displayError("There are multiple attached " + aliquotingPluralDisplayName + " for Sample ID " + "\"" +
							sampleId + "\"");
				idError = true;
			}

			// Removing the entry means each input sample can be matched at most once.
			RecMapPair samplePair = inputSamplePairsById.remove(sampleId);
			if (samplePair == null)
			{
				displayError("No attached sample found with Sample ID " + "\"" + sampleId + "\"");
				idError = true;
			}

			if (idError)
			{
				error = true;
				// The loop keeps going after an error so that every bad ID is reported in one
				// pass.
				continue;
			}

			Map<String, Object> sampleFields = new HashMap<String, Object>();
			// The map is added only for matched ids, with its sample at the same index.
			sampleMaps.add(sampleFields);
			mappedSamples.add(samplePair.getDataRecord());

			RecMapPair aliquotingPair = sampleAliqPairs.iterator().next();
			// retrieve the data stored in the aliquoting record
			Double targetConcentration = (Double)aliquotingPair.get(targetConcField);
			Double targetMass = (Double)aliquotingPair.get(targetMassField);
			Double targetVolume = (Double)aliquotingPair.get(targetVolField);

			// Missing volume is derived as mass / concentration, for example 10 / 2 = 5; the zero
			// check avoids dividing by zero.
			if (targetVolume == null && targetConcentration != null && targetConcentration != 0 && targetMass != null)
			{
				targetVolume = (targetMass / targetConcentration);
			}
			// This can use a volume derived just above; when both concentration and volume are
			// missing, neither is derived.
			if (targetConcentration == null && targetMass != null && targetVolume != null && targetVolume != 0)
			{
				targetConcentration = ((targetMass / targetVolume));
			}

			// Values that could not be derived are written as null.
			sampleFields.put("Concentration", targetConcentration);
			sampleFields.put("Volume", targetVolume);

		}

		if (error)
		{
			// Thrown before the write, so no sample is changed when any ID fails.
			throw new CancelException();
		}

		// write the field values to the input samples
		dataRecordManager.setFieldsForRecords(mappedSamples, sampleMaps, user);

		checkAborted();

		return new PluginResult();
	}
}
