/*
 * Removes rejected samples from the workflow when a task is submitted. On submit, it runs only if
 * the task's options carry the remove-rejected-samples tag key. Then it loads the task's attached
 * SampleReceipt records and batch-loads each one's parent Sample. For every receipt whose
 * received/rejected field maps to the rejected status, it detaches that parent Sample from the
 * current task and from each later task the active workflow returns.
 */
package com.renlavex.plugin.workflows.receiving;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.receiving.taskattachments.RemoveRejectedSamplesTag;

import java.util.List;

/**
 * Tags: {@link com.renlavex.tags.receiving.taskattachments.RemoveRejectedSamplesTag}
 */
public class RemoveRejectedSamplesOnSubmit extends DefaultGenericPlugin {
	
	public RemoveRejectedSamplesOnSubmit() {
		setOrder(PluginOrder.MIDDLE.getOrder());
		// Registers the plugin to fire on task submit at the middle order, under the Sample
		// Creation license feature.
		setTaskSubmit(true);
		setPluginFeatureId(SapioFoundationsLicense.SampleCreation.getLicenseName());
	}

	@Override
	protected boolean shouldRun() throws Exception {
		// The tag key is looked up in the task's own options, so only tasks configured with this
		// tag are affected.
		if (TagUtilities.isTaskKeyInTask(RemoveRejectedSamplesTag.REMOVE_REJECTED_SAMPLES, activeTask.getTask().getTaskOptions())) {
			return true;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Exception {
		RecordModelManager recMan = getManager(RecordModelManager.class);
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		RecordModelRelationshipManager relationMan = recMan.getRelationshipManager();
		
		List<RecordModel> sampleReceiptList = instMan.addExistingRecords(
				activeTask.getAttachedDataRecords(
						"SampleReceipt",
						user)
		);
		
		// Preloads every receipt's parent Sample in one call, so the per-receipt parent lookup
		// inside the loop reads from loaded relationships.
		relationMan.loadParents(sampleReceiptList, SampleModel.class);
		
		for (RecordModel sampleReceipt : sampleReceiptList) {
			Object statusObj = sampleReceipt.getField("SampleReceivedRejected");
			ReceiptStatus status = ReceiptStatus.getReceiptStatus(statusObj);
			
			// Receipts with any other status, including values that map to something other than
			// rejected, keep their sample attached.
			if (status == ReceiptStatus.SAMPLE_REJECTED) {
				// Detach the rejected sample from this task and every following task in the workflow
				ActiveTask taskActive = activeTask;
				// Walks forward through the workflow via getNext until it returns null. With three
				// tasks from the current one, the sample's record id is removed from all three.
				while (taskActive != null) {
					taskActive.removeTaskAttachment(sampleReceipt.get(Parent.ofType(SampleModel.class)).getRecordId());
					taskActive = activeWorkflow.getNext(taskActive);
				}
			}
		}
		
		return new PluginResult(true);
	}
}
