/*
 * A task-submit plugin that links the attached well mapping records to the attached plate mapping
 * template. It fills each mapping's source fields from its source item. shouldRun limits it to one
 * named task in one named workflow. run obtains the record model managers and then calls execute,
 * which skips deleted attachments, walks each well mapping up to its source item and that item's
 * plate, and stores all changes in one call.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RelationshipPath;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.generic.recordmodels.PlateMappingSrcItemModel;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

import java.util.ArrayList;
import java.util.List;

public class CopySampleDataOnSubmit extends DefaultGenericPlugin {
	public static final String WORKFLOW_NAME = "Plate Mapping Template Setup";
	public static final String TASK_NAME = "Define Well Mappings";

	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected RecordModelTransactionManager transMan;
	protected RecordModelRelationshipManager relationshipMan;
	protected DataFieldDefinitionManager defMan;

	@Override
	protected PluginResult run() throws Throwable {
		recMan = exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		transMan = recMan.getTransactionManager();
		relationshipMan = recMan.getRelationshipManager();
		defMan = managerContext.getSingletonManager().getInstance(DataFieldDefinitionManager.class);
		return execute();
	}

	/**
	 * Registers the plugin to fire on task submit at the middle plugin order.
	 */
	public CopySampleDataOnSubmit() {
		setTaskSubmit(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		// Outside an active workflow task the plugin does nothing.
		if (activeTask == null || activeWorkflow == null) {
			return false;
		}

		if (activeWorkflow.getWorkflow().getWorkflowName().equals(WORKFLOW_NAME)
				&& activeTask.getTask().getTaskName().equals(TASK_NAME)) {
			return true;
		}
		return false;
	}

	protected PluginResult execute() throws Throwable {
		// Deleted attachments are filtered out. Only the first remaining template is used, and
		// with none the user sees an error and the result is a failure.
		List<DataRecord> mappingRecs = activeTask.getAttachedDataRecords("PlateMappingTemplateExp",
				user);
		List<DataRecord> removed = new ArrayList<>();
		for (DataRecord r : mappingRecs) {
			if (r.isDeleted()) removed.add(r);
		}
		mappingRecs.removeAll(removed);

		if (mappingRecs.isEmpty()) {
			clientCallback.displayError("No plate mapping definition attached. Stop.");
			return new PluginResult(false);
		}
		PlateMappingTemplateExpModel mapping = instMan.addExistingRecordOfType(mappingRecs.iterator().next(),
				PlateMappingTemplateExpModel.class);

		List<DataRecord> wellMapRecs = activeTask.getAttachedDataRecords("PlateWellMapping", user);
		removed = new ArrayList<>();
		for (DataRecord r : wellMapRecs) {
			if (r.isDeleted()) removed.add(r);
		}
		wellMapRecs.removeAll(removed);
		List<PlateWellMappingModel>
				wellMaps = instMan.addExistingRecordsOfType(wellMapRecs, PlateWellMappingModel.class);
		// Attaches every non-deleted well mapping as a child of the chosen template.
		mapping.add(Children.refs(wellMaps));

		// Loads source items and their parent plates along one path so the loop's parent reads
		// find them.
		relationshipMan.loadPath(wellMaps, RelationshipPath.parent(PlateMappingSrcItemModel.class)
				.parent(PlateModel.class));
		for (PlateWellMappingModel wellMap : wellMaps) {
			Relationships<PlateMappingSrcItemModel> srcItems = wellMap.get(Parents.ofType(PlateMappingSrcItemModel
					.class));
			if (srcItems.isEmpty()) continue;

			// Only the first source item is used. The source well position is row then column, for
			// example row "B" and column "7" give "B7".
			PlateMappingSrcItemModel srcItem = srcItems.iterator().next();
			wellMap.setSrcWellPosAliq1(srcItem.getRowPosition() + srcItem.getColPosition());
			Relationships<PlateModel> parPlates = srcItem.get(Parents.ofType(PlateModel.class));
			// When the source item has no plate, the well mapping keeps the well position but gets
			// no plate id, item id, description or control flag.
			if (parPlates.isEmpty()) continue;

			PlateModel plate = parPlates.iterator().next();
			wellMap.setSrcPlateIdAliq1(plate.getPlateId());
			wellMap.setSourceItemId(srcItem.getSourceItemId());
			wellMap.setDescription(srcItem.getDescription());
			wellMap.setNewControl(srcItem.getIsControl());
		}

		// All relationship and field changes from the loop are saved together here.
		transMan.storeChanges();
		return new PluginResult(true);
	}

}
