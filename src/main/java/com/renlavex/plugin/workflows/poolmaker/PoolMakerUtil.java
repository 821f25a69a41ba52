/*
 * Builds one pool assignment per sample already placed on the given plates, carrying the sample's
 * well, its index and its current plate as destination. Sample children of all plates, then
 * index-assignment children of all those samples, are loaded in two batched calls before the loops
 * read the relationships.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.generic.recordmodels.IndexAssignmentModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class PoolMakerUtil
{

	static List<PoolMakerAssignment> getPlatePoolMakerAssignments(List<PlateModel> plates, ExemplarContext exemplarContext)
		throws RemoteException, ServerException
	{
		RecordModelManager recMan = exemplarContext.getInstance(RecordModelManager.class);
		RecordModelRelationshipManager relationshipMan = recMan.getRelationshipManager();
		relationshipMan.loadChildren(plates, SampleModel.class);

		List<SampleModel> allSamples = new ArrayList<>();
		for (PlateModel plate : plates)
		{
			allSamples.addAll((Collection) plate.get(Children.ofType(SampleModel.class)));
		}
		// This load needs the full sample list gathered above, so it must follow the plate-level
		// load and precede the loop reading index assignments.
		relationshipMan.loadChildren(allSamples, IndexAssignmentModel.class);

		List<PoolMakerAssignment> assignments = new ArrayList<>();

		for (PlateModel plate : plates)
		{
			Relationships<SampleModel> samplesOnPlate = plate.get(Children.ofType(SampleModel.class));
			String plateId = plate.getPlateId();

			for (SampleModel sample : samplesOnPlate)
			{
				Relationships<IndexAssignmentModel> indexAssignmentModels = sample.get(
					Children.ofType(IndexAssignmentModel.class));
				// Only the first index assignment is used; a sample without one gets an empty
				// index ID and tag.
				IndexAssignmentModel index = indexAssignmentModels.stream().findFirst().orElse(null);
				String indexId = "";
				String indexTag = "";
				if (index != null)
				{
					indexId = index.getIndexId();
					indexTag = index.getIndexTag();
				}
				// Figure out the correct destination for the samples
				Long sampleRecordId = sample.getRecordId();
				String rowPosition = sample.getRowPosition();
				String colPosition = sample.getColPosition();
				// The well is row followed by column, so row "B" and column "3" give "B3"; the
				// sample record ID fills both the first and third constructor arguments.
				PoolMakerAssignment poolMakerAssignment = new PoolMakerAssignment(sampleRecordId, rowPosition + colPosition, sampleRecordId,
					indexId, indexTag);
				// The destination is the plate the sample already sits on.
				poolMakerAssignment.setDestinationPlateId(plateId);
				assignments.add(poolMakerAssignment);
			}
		}
		return assignments;
	}
}
