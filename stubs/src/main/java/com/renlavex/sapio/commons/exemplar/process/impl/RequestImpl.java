/* Stand-in for the maker's exemplar library (not the real one): a Request record. */
package com.renlavex.sapio.commons.exemplar.process.impl;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.process.Request;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public class RequestImpl implements Request {
	private final RecordModel record;

	public RequestImpl(RecordModel record, ExemplarContext context) {
		this.record = record;
	}

	@Override
	public String getName() {
		Object name = ProcessStepImpl.field(record, "RequestName");
		return name != null ? name.toString() : (String) record.getField("RequestId");
	}

	@Override
	public RecordModel getRecord() {
		return record;
	}

	@Override
	public String toString() {
		return getName();
	}
}
