/* Stand-in for the maker's exemplar library (not the real one): a Request record that records are tracked for. */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.sapio.commons.exemplar.process.impl.RequestImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public interface Request {
	ProcessTrackingLoader<RequestImpl> REQUEST = new ProcessTrackingLoader<>("Request", "RequestId", RequestImpl::new);

	/** The request's name: its RequestName, else its RequestId. */
	String getName();

	RecordModel getRecord();
}
