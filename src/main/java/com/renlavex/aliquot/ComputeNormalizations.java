package com.renlavex.aliquot;

import com.renlavex.api.datafielddefinition.EnbFieldSetInfo;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.plugin.workflows.formula.FormulaCalculator;
import com.renlavex.sapioelnutils.shared.helpers.ExperimentEntryHelper;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.ComputeAliquotValuesTag;
import com.renlavex.tags.fieldsetting.FormulaOptionKeyTag;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugin that fills the aliquot calculation fields (target mass, concentration and volume, source
 * and dilutant volumes) from the compute-aliquot-values task option. It runs either on a workflow
 * task or on an ELN experiment entry.
 */
public class ComputeNormalizations extends AliquotTasksBase
{
	/**
	 * Options map read in run() from the entry options in ELN mode and from the task options
	 * otherwise.
	 */
	private Map taskOptions;
	/**
	 * Each pattern must match a whole captured option word, so "MASS" and "TARGET MASS" both
	 * count, but "SOURCE MASS" does not.
	 */
	private static final String TARGET_MASS = "(?:TARGET )?MASS";
	private static final String TARGET_CONCENTRATION = "(?:TARGET )?CONCENTRATION";
	/**
	 * Applied to the whole option value rather than a captured word, so any option text containing
	 * "TARGET CONCENTRATION" switches on the concentration path.
	 */
	private static final String STRICT_TARGET_CONCENTRATION = ".*TARGET\\s*CONCENTRATION.*";
	private static final String TARGET_VOLUME = "(?:TARGET )?VOLUME";
	private static final String SOURCE_MASS = "SOURCE MASS";
	private static final String SOURCE_VOLUME = "SOURCE VOLUME";

	/**
	 * Options that are accepted as they stand, without matching any of the combination rules in
	 * run().
	 */
	private static final List<TagValue> SUPPORTED_TASK_OPTIONS = Arrays.asList(
			ComputeAliquotValuesTag.FROM_STARTING_CONCENTRATION,
			ComputeAliquotValuesTag.FROM_SOURCE_VOLUME_TO_REMOVE_AND_TARGET_CONCENTRATION);

	private ExperimentEntry aliquotDetailsEntry = null;

	public void setSamplesEntry(ExperimentEntry sampleEntry)
	{
		samplesEntry = sampleEntry;

	}

	public void setAliquotDetailsEntry(ExperimentEntry aliquotEntry)
	{
		aliquotDetailsEntry = aliquotEntry;
	}

	public ComputeNormalizations()
	{
		// these attributes identify the plugin
		setTaskSubmit(true);
		// run this plugin first
		setOrder(PluginOrder.FIRST.getOrder());
		// show the button on the task toolbar
		setTaskToolbar(true);
		// show the button on the ELN experiment entry toolbar
		setExperimentEntryToolbar(true);
		// show the button on the ELN experiment entry save verification
		setExperimentEntryValidation(true);
		// the text of the button on the task toolbar line 1
		setLine1Text("Compute Aliquot");
		// the text of the button on the task toolbar line 2
		setLine2Text("Values");
		// the text in the description column on the "Pending Tasks" tab
		setDescription("Compute Aliquot Values");
		// the icon shown on the task toolbar button
		setIcon("com/renlavex/resources/calculator.svg");
	}

	@Override
	protected boolean isELN()
	{
		return (notebookExperiment != null);
	}

	// task-specific code to determine if the plugin should run
	protected boolean shouldRun(ActiveTask activeTask) throws Exception
	{
		// This local map hides the taskOptions field; only the chosen value is kept, in
		// taskOptionValue.
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		String taskOptionKey = TagUtilities.getTaskOptionKey(ComputeAliquotValuesTag.class, taskOptions);
		if (taskOptionKey != null)
		{
			taskOptionValue = taskOptions.get(taskOptionKey);
			return true;
		}

		return false;
	}

	// determines if the plugin should run for the ELN entry or the active task
	protected boolean shouldRun() throws Exception
	{
		if (isELN())
		{
			// When a details entry was set from outside, it replaces the current entry. The lock
			// and plugin-entry checks are then skipped for it.
			if (aliquotDetailsEntry != null)
			{
				experimentEntry = aliquotDetailsEntry;
			}
			else if (isEntryLocked(experimentEntry, user.getUsername()) ||
						experimentEntry instanceof ExperimentPluginEntry)
			{
				return false;
			}
			Map<String, String> taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
			String taskOptionValue = TagUtilities.getTaskOptionValue(ComputeAliquotValuesTag.class, taskOptions);
			// "FROM TARGET VOLUME" is turned away in ELN mode, so for that option the plugin never
			// runs on an entry.
			if (taskOptionValue != null && !"FROM TARGET VOLUME".equals(taskOptionValue))
			{
				return true;
			}
			return false;

		}
		else if (shouldRun(activeTask))
		{
			// determine if the task is at the correct status - no resubmit
			if (activeTask.getStatus() == 2)
			{
				throw new WorkflowException("This task should not be resubmitted once it is already complete");
			}

			return true;
		}
		return false;
	}

	// custom method to determine if this button should be enabled
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)
	{
		try
		{
			// A completed task keeps the button disabled, which matches the exception thrown in
			// shouldRun().
			return shouldRun(activeTask) && activeTask.getStatus() != 2;
		}
		catch (Exception e)
		{
			LogWriter l = new LogWriter(this.getClass());
			l.logError(e);
		}

		return false;
	}

	//Custom method to determine if this button should be enabled on the experiment entry toolbar
	public boolean onExperimentEntryToolbar(ExperimentEntry experimentEntry, List<EnbFieldSetInfo> fieldSetInfoList)
	{
		try
		{
			if (aliquotDetailsEntry != null)
			{
				experimentEntry = aliquotDetailsEntry;
			}
			// Uses the same rules as the ELN branch of shouldRun(), so the button shows only when
			// a submit would run.
			String entryValue = TagUtilities.getTaskOptionValue(ComputeAliquotValuesTag.class,
					notebookExperiment.getEntryOptions(experimentEntry, user));
			return (!(experimentEntry instanceof ExperimentPluginEntry) && entryValue != null &&
							!"FROM TARGET VOLUME".equals(entryValue) &&
							!isEntryLocked(experimentEntry, user.getUsername()));
		}
		catch (Exception e)
		{
			LogWriter l = new LogWriter(this.getClass());
			l.logError(e);
		}

		return false;
	}

	// executes the plugin logic
	protected PluginResult run() throws Throwable
	{
		if (isELN())
		{
			if (aliquotDetailsEntry != null)
			{
				experimentEntry = aliquotDetailsEntry;
			}
			taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
		}
		else
		{
			taskOptions = activeTask.getTask().getTaskOptions();
		}

		// get the selected value of the task option
		String taskOptionKey = TagUtilities.getTaskOptionKey(ComputeAliquotValuesTag.class, taskOptions);
		// If no key matches, this looks up a null key and the value may be null. The blank check
		// below then leaves tagValues empty.
		taskOptionValue = (String)taskOptions.get(taskOptionKey);

		setAliquotingFieldNames();

		// set up array lists and hash maps to hold sample/aliquot objects and the corresponding field-value maps
		setUpCollections();
		List<DataRecord> aliquotingRecs = super.aliquotingRecs;
		List<DataRecordMapPair> aliquotingPairs = DataRecordMapPair.toDataRecordMapPairList(aliquotingRecs, managerContext);
		List<Map<String, Object>> aliquotingMaps = new ArrayList<Map<String, Object>>(aliquotingRecs.size());

		// determine what the stored task option values mean and react accordingly
		Map<Integer, String> tagValues = new HashMap<Integer, String>();
		if (StringUtils.isNotBlank(taskOptionValue))
		{
			// Splits an option shaped as "FROM X AND Y" into its two words, stored as keys 0 and
			// 1. A second word of "null" means only one target was given.
			Matcher tagValueMatcher = ComputeAliquotValuesTag.FROM_BLANK_AND_BLANK.getRegex().matcher(taskOptionValue);
			if (tagValueMatcher.matches())
			{
				tagValues.put(Integer.valueOf(0), String.valueOf(tagValueMatcher.group(1)));
				tagValues.put(Integer.valueOf(1), String.valueOf(tagValueMatcher.group(2)));
			}
		}

		// tagValues.get(0) and get(1) are null when the option did not match the two-word form.
		fromTargetMass = Pattern.matches(TARGET_MASS, StringUtils.defaultString(tagValues.get(0))) ||
						Pattern.matches(TARGET_MASS, StringUtils.defaultString(tagValues.get(1)));
		fromTargetConcentration = Pattern.matches(TARGET_CONCENTRATION, StringUtils.defaultString(tagValues.get(0))) ||
						Pattern.matches(TARGET_CONCENTRATION, StringUtils.defaultString(tagValues.get(1))) ||
						Pattern.matches(STRICT_TARGET_CONCENTRATION, taskOptionValue);
		fromTargetVolume = Pattern.matches(TARGET_VOLUME, StringUtils.defaultString(tagValues.get(0))) ||
						Pattern.matches(TARGET_VOLUME, StringUtils.defaultString(tagValues.get(1)));
		fromSourceMassToUse = tagValues.containsValue(SOURCE_MASS);
		fromSourceVolumeToUse = tagValues.containsValue(SOURCE_VOLUME);
		fromSourceConcentration = ComputeAliquotValuesTag.FROM_STARTING_CONCENTRATION.matches(taskOptionValue);
		// Pooling is decided by whether the pool destination field was set during field-name
		// setup, not by the task option.
		boolean isPooling = (destinationPoolField != null);

		// Whitelist of supported option combinations; anything else stops the run before any
		// record is written. Some entries overlap; for example, a source-volume option passes on
		// its own.
		if (!(TagUtilities.containsMatchingTagComponent(SUPPORTED_TASK_OPTIONS, taskOptionValue) ||
				(fromTargetVolume && fromTargetMass) ||
				(fromTargetConcentration && "null".equalsIgnoreCase(tagValues.get(1)) && !isPooling) ||
				((fromTargetConcentration && fromTargetVolume) || (fromTargetConcentration && fromTargetMass)) ||
				(fromTargetMass && "null".equalsIgnoreCase(tagValues.get(1))) ||
				(fromTargetVolume && "null".equalsIgnoreCase(tagValues.get(1)) && isPooling) ||
				(fromSourceMassToUse && isPooling) ||
				(fromSourceMassToUse && fromTargetConcentration) ||
				(fromSourceVolumeToUse && isPooling) ||
				(fromSourceVolumeToUse && fromTargetConcentration) ||
				(fromSourceVolumeToUse)))
		{
			String taskKey = TagUtilities.getTaskOptionKey(ComputeAliquotValuesTag.COMPUTE_ALIQUOT_VALUES, taskOptions);
			throw new WorkflowException(
					"Task option value for " + taskKey + " of \"" + taskOptionValue + "\" is not supported");
		}

		// Pooled samples are grouped by their destination pool value. Plain aliquots are grouped
		// by SampleId.
		if (isPooling)
		{
			fillIdToNumOfSamplesBySampleIdMap(aliquotingPairs, destinationPoolField);
			fillTargetFieldsAndPoolingPairsMap(aliquotingPairs);
			fillRemainingVolumeBySampleIdMap(aliquotingPairs);
			setUpPoolingMaps(aliquotingPairs, aliquotingMaps);
		}
		else
		{
			fillIdToNumOfSamplesBySampleIdMap(aliquotingPairs, "SampleId");
			setUpAliquotingMaps(aliquotingPairs, aliquotingMaps, tagValues);
		}

		// write the field values to the aliquoting records
		dataRecordManager.setFieldsForRecords(aliquotingRecs, aliquotingMaps, user);

		checkAborted();

		// Formulas are recomputed only after the computed fields have been written, so they see
		// the new values.
		if (ComputeAliquotValuesTag.RECALCULATE_FORMULAS.matches(taskOptionValue))
		{
			FormulaCalculator fc = new FormulaCalculator(managerContext);
			return new PluginResult(fc.updateFormulaFields(activeTask, FormulaOptionKeyTag.class, isTaskEntry()));
		}
		else
		{
			if (isELN())
			{
				EnbPluginResult result = new EnbPluginResult(true);
				// The edited entry is returned so the ELN can refresh it.
				result.addExperimentEntryList(Collections.singletonList(experimentEntry));
				return result;
			}
			else
			{
				return new PluginResult();
			}
		}
	}

	/**
	 * Works out one field map per aliquoting record and appends it in the same order as
	 * aliquotingPairs, so the later bulk write can match maps to records by index. The map is
	 * added before any skip, which keeps that alignment.
	 */
	private void setUpAliquotingMaps(List<DataRecordMapPair> aliquotingPairs,
									 List<Map<String, Object>> aliquotingMaps,
									 Map<Integer, String> tagValues) throws Exception
	{
		// run the appropriate calculations for each aliquoting record
		for (DataRecordMapPair aliquotingPair : aliquotingPairs)
		{
			Map<String, Object> aliquotingFields = new HashMap<String, Object>();
			aliquotingMaps.add(aliquotingFields);

			// Rows marked to skip get an empty map and are left untouched.
			if (Boolean.TRUE.equals(aliquotingPair.get(skipSetupField)))
			{
				continue;
			}

			// retrieve the data stored in the aliquoting record
			String sampleId = aliquotingPair.getSampleId();
			// check if the starting Concentration was input manually
			Double startingConcentration = (Double)aliquotingPair.get(startConcField);

			// New controls never fall back to the input sample. A manually entered starting
			// concentration wins over the sample's own value.
			if (startingConcentration == null && !Boolean.TRUE.equals(aliquotingPair.get(newControlField)))
			{
				DataRecordMapPair inputSample = inputSamplePairsById.get(sampleId);
				if (inputSample != null)
				{
					startingConcentration = (Double)inputSamplePairsById.get(sampleId).get("Concentration");
				}
			}

			// check if the starting volume was input manually
			Double startingVolume = (Double)aliquotingPair.get(startVolField);

			if (startingVolume == null && !Boolean.TRUE.equals(aliquotingPair.get(newControlField)))
			{
				DataRecordMapPair inputSample = inputSamplePairsById.get(sampleId);
				if (inputSample != null)
				{
					startingVolume = (Double)inputSamplePairsById.get(sampleId).get("Volume");
				}
			}

			Double sourceVolumeToUse = (Double)aliquotingPair.get(sourceVolToUseField);
			Double dilutantVolumeToUse = (Double)aliquotingPair.get(dilutantVolToUseField);
			Double targetVolume = (Double)aliquotingPair.get(targetVolField);
			Double sourceMassToUse = (Double)aliquotingPair.get(sourceMassToUseField);
			Double sourceMass = (Double)aliquotingPair.get(startMassField);
			Double targetMass = (Double)aliquotingPair.get(targetMassField);
			Double targetConcentration = (Double)aliquotingPair.get(targetConcField);
			// Replicate count defaults to 1 when there is no replicates field or it is empty.
			Long numOfSamples = ((numReplicatesField != null && aliquotingPair.get(numReplicatesField) != null) ?
					(Long)aliquotingPair.get(numReplicatesField) :
					1L);

			// handle appropriate starting values if one or more are not specified
			if ((startingVolume != null) && (targetVolume == null)
					&& (sourceVolumeToUse == null))
			{
				sourceVolumeToUse = startingVolume;
			}

			// ==========================
			// check for cases where values can be calculated directly and take appropriate action; allow cases where some values are missing to "fall through" to later code
			// =========================
			if (fromTargetConcentration && fromTargetVolume)
			{
				if (targetConcentration != null && targetVolume != null)
				{
					targetMass = calculateTargetMass(targetConcentration, targetVolume);
					//calculate how much of the starting sample to pipette/remove
					sourceVolumeToUse = calculateSourceVolumeToUse(startingConcentration, targetMass);
					//calculate how much dilutant to add to the sample
					dilutantVolumeToUse = calculateDilutantVolumeToUse(sourceVolumeToUse, targetVolume);
				}
			}
			else if (fromTargetConcentration && "null".equalsIgnoreCase(tagValues.get(1)))
			{
				if (targetConcentration != null && targetVolume != null)
				{
					targetMass = calculateTargetMass(targetConcentration, targetVolume);
					//calculate how much of the starting sample to pipette/remove
					sourceVolumeToUse = calculateSourceVolumeToUse(startingConcentration, targetMass);
				}
				else
				{
					// Without both targets, the mass comes from the sample used. For example, 2
					// conc × 10 vol gives mass 20; at target conc 0.5 that makes volume 40 and
					// dilutant 30.
					targetMass = calculateTargetMass(startingConcentration, sourceVolumeToUse);
					targetVolume = calculateTargetVolume(targetMass, targetConcentration);
					dilutantVolumeToUse = calculateDilutantVolumeToUse(sourceVolumeToUse, targetVolume);
					targetConcentration = calculateTargetConcentration(targetMass, targetVolume);

				}
			}
			else if ((fromTargetMass && "null".equalsIgnoreCase(tagValues.get(1))) || (fromTargetMass && fromTargetVolume))
			{
				// Use Target Mass to fill the Target Concentration and Volume in sequence
				if (targetMass == null && targetVolume == null)
				{
					// Nothing to work from, so the row is skipped and its field map stays empty.
					continue;
				}
				else
				{
					if (fromTargetMass && fromTargetVolume)
					{
						// if mass and volume are specified use them
						if (targetMass != null && targetVolume != null)
						{
							targetConcentration = calculateTargetConcentration(targetMass, targetVolume);

							//calculate how much of the starting sample to pipette/remove
							sourceVolumeToUse = calculateSourceVolumeToUse(startingConcentration, targetMass);
						}
					}
					else
					{
						// first assume the starting concentration
						if (targetConcentration == null && targetVolume == null)
						{
							// Without a concentration or volume, the aliquot keeps the starting
							// concentration, and the volume is mass ÷ concentration.
							targetConcentration = startingConcentration;
							targetVolume = calculateTargetVolume(targetMass, startingConcentration);
						}
						// then assume volume
						else if (targetConcentration == null && targetVolume != null)
						{
							targetConcentration = calculateTargetConcentration(targetMass, targetVolume);
						}
						// then assume concentration
						else if (targetConcentration != null && targetVolume == null)
						{
							targetVolume = calculateTargetVolume(targetMass, targetConcentration);
						}
					}
				}
			}
			else if (fromTargetMass && fromTargetConcentration)
			{
				if (targetMass == null || targetConcentration == null)
				{
					continue;
				}
				else
				{
					targetVolume = calculateTargetVolume(targetMass, targetConcentration);
					//calculate how much of the starting sample to pipette/remove
					sourceVolumeToUse = calculateSourceVolumeToUse(startingConcentration, targetMass);
				}
			}
			else if (fromSourceVolumeToUse && fromTargetConcentration)
			{
				if (sourceVolumeToUse == null || targetConcentration == null)
				{
					continue;
				}
				else
				{
					targetMass = calculateTargetMass(startingConcentration, sourceVolumeToUse);
					targetVolume = calculateTargetVolume(targetMass, targetConcentration);
				}
			}
			else if (fromSourceConcentration)
			{
				Double[] targetValues = calculateTargets(targetVolume, targetConcentration, targetMass);
				targetVolume = targetValues[0];
				targetConcentration = targetValues[1];
				targetMass = targetValues[2];
				sourceVolumeToUse = calculateSourceVolumeToUse(startingConcentration, targetMass);
			}

			// check the target concentration against the starting concentration
			Double[] newValues = checkTargetConcentration(aliquotingPair, startingConcentration, targetConcentration, targetVolume);
			// Using doubleValue() and allowing for a small threshold to avoid rounding errors in double values. The threshold is ten-millionth.
			if (targetConcentration != null && targetMass != null
					&& ((Math.abs(targetConcentration.doubleValue() - newValues[0].doubleValue()) > 0.0000001) || (Math.abs(
							targetMass.doubleValue() - newValues[0].doubleValue()) > 0.0000001)))
			{
				targetConcentration = newValues[0];
				targetMass = newValues[1];
				targetVolume = calculateTargetVolume(targetMass, targetConcentration);
				//calculate how much of the starting sample to pipette/remove
				sourceVolumeToUse = calculateSourceVolumeToUse(startingConcentration, targetMass);
			}

			//calculate how much dilutant to add to the sample
			dilutantVolumeToUse = calculateDilutantVolumeToUse(sourceVolumeToUse, targetVolume);

			// check for starting values that would require removing more sample than present, and if so set remaining fields accordingly
			newValues = checkVolumeToUse(aliquotingPair,
										 startingVolume,
										 startingConcentration,
										 sourceVolumeToUse,
										 targetVolume,
										 targetConcentration,
										 targetMass,
										 dilutantVolumeToUse,
										 numOfSamples);
			sourceVolumeToUse = newValues[0];
			dilutantVolumeToUse = newValues[1];
			targetConcentration = newValues[2];
			targetMass = newValues[3];
			// add calculated values to field map
			setAliquotFields(startingConcentration,
									startingVolume,
									sourceVolumeToUse,
									dilutantVolumeToUse,
									targetConcentration,
									targetMass,
									targetVolume,
									aliquotingFields);
		}
	}

	@Override
	protected void setUpPoolingFlags(DataRecordMapPair poolingPair, String plateId, String pool)
	{
	}

	/**
	 * An entry counts as locked when the helper reports that the user cannot modify it.
	 */
	public boolean isEntryLocked(ExperimentEntry entry, String username) throws RemoteException, ServerException
	{
		ExperimentEntryHelper manager = (ExperimentEntryHelper)getManager(ExperimentEntryHelper.class);
		return !(manager.canModify(entry, username));
	}

}
