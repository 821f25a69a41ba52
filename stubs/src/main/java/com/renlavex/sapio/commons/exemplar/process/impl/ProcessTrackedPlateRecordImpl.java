/* Stand-in for the maker's exemplar library (not the real one): a Plate followed through processes; its samples are worked on with it. */
package com.renlavex.sapio.commons.exemplar.process.impl;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProcessTrackedPlateRecordImpl extends AbstractProcessTrackedRecord {
	public ProcessTrackedPlateRecordImpl(RecordModel record, ExemplarContext context) {
		super(record, context, "ExemplarPlateStatus");
	}

	/** The plate's samples. */
	@Override
	public Collection<ProcessTrackedRecord> getActivelyProcessedRecords() {
		context.getInstance(RecordModelManager.class).getRelationshipManager().loadChildren(List.of(record), "Sample");
		return new ArrayList<>(ProcessTrackedRecord.SAMPLE.get(record.get(Children.ofType("Sample")), context));
	}
}
