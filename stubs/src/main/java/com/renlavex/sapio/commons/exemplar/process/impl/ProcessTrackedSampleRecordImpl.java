/* Stand-in for the maker's exemplar library (not the real one): a Sample followed through processes. */
package com.renlavex.sapio.commons.exemplar.process.impl;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public class ProcessTrackedSampleRecordImpl extends AbstractProcessTrackedRecord {
	public ProcessTrackedSampleRecordImpl(RecordModel record, ExemplarContext context) {
		super(record, context, "ExemplarSampleStatus");
	}
}
