/*
 * Creates one Batch holding a step's samples when the step options carry the
 * CREATE_BATCH_WITH_SAMPLES key, on task submit or entry validation. Samples come from the step
 * directly and as children of its plates. They are de-duplicated and filtered, then counted and
 * added under a new batch. The batch gets a unique id and the protocol's template name. It is
 * linked to the experiment only when no notebook experiment is present.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.BatchingManager;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterableList;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FailedRecMapPairFilter;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FullDataRecordMapPairFilter;
import com.renlavex.tags.processtracking.CreateBatchWithSamplesTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateBatchWithSamples extends ExemplarGenericPlugin {

	/**
	 * Set in run; getSamplesFromStep needs it whenever removeFailures is true.
	 */
	ManagerContext managerContext;

	public CreateBatchWithSamples() {
		setTaskSubmit(true);
		setExperimentEntryValidation(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		return TagUtilities.isTaskKeyInTask(CreateBatchWithSamplesTag.CREATE_BATCH_WITH_SAMPLES, activeStep.getOptions());
	}

	@Override
	protected PluginResult run() throws Exception {
		managerContext = ServerManagerContext.from(exemplarContext);
		List<DataRecord> samples = getSamplesFromStep(activeStep, true);
		// Zero samples leaves no Batch record behind; the step still succeeds.
		if (samples.isEmpty()) { // don't create batch if there are no samples
			logInfo("Could not create batch because there were no samples attached.");
			return new PluginResult();
		}

		Map<String, Object> newBatchFields = new HashMap<String, Object>();
		newBatchFields.put("BatchId", new BatchingManager(managerContext).createUniqueBatchId());
		newBatchFields.put("WorkflowName", activeProtocol.getTemplateName());
		newBatchFields.put("NumberOfSamples", samples.size());

		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
		DataRecord batch = dataRecordManager.addDataRecord("Batch", user);
		batch.setFields(newBatchFields, user);
		// Outside a notebook experiment the batch is parented under the experiment record from
		// DataRecordUtilManager.
		if (notebookExperiment == null) {
			DataRecord experiment = dataRecordUtils.getExperiment();
			experiment.addChild(batch, user);
		}
		batch.addChildren(samples, user);
		return new PluginResult();
	}

	/**
	 * The parameter shadows the inherited activeStep; the merged list is de-duplicated, and with
	 * removeFailures it passes through both filters before being unwrapped.
	 */
	public List<DataRecord> getSamplesFromStep(Step activeStep, boolean removeFailures) throws Exception {
		List<DataRecord> samples = new ArrayList<>();
		List<DataRecord> plates = RecordModelUtil.getDataRecordList(activeStep.getRecords("Plate"));
		if (activeStep != null) {
			samples.addAll(RecordModelUtil.getDataRecordList(activeStep.getRecords("Sample")));
		}

		if (plates != null && !plates.isEmpty()) {
			samples.addAll(ListUtils.flattenListRemoveDuplicates(
					dataRecordManager.getChildrenOfType(plates, "Sample", user)));
		}
		// Repeated on the merged list because a sample may be attached directly and also sit on an
		// attached plate.
		samples = ListUtils.removeDuplicates(samples);
		if (removeFailures) {
			FilterableList<DataRecordMapPair> samplePairs = new FilterableList<>(DataRecordMapPair
					.toDataRecordMapPairList(samples, managerContext));

			// Records are wrapped as map pairs for the filters, which run in turn on the same list
			// before it is unwrapped.
			samplePairs.filter((Filter) new FullDataRecordMapPairFilter());
			samplePairs.filter((Filter) new FailedRecMapPairFilter());
			samples = DataRecordMapPair.getDataRecordList(samplePairs);
		}
		return samples;
	}

}
