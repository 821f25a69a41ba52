/* Stand-in for the maker's exemplar library (not the real one): told before and after a protocol begins for tracked records. */
package com.renlavex.sapio.commons.exemplar.process.eventbus;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;

import java.util.Collection;

public interface BeginProtocolEventListener {
	/** Listeners are told in this order, lowest first. */
	int getPluginOrder();

	void preBeginProtocol(Protocol activeProtocol, Collection<? extends ProcessTrackedRecord> trackedRecords, ExemplarContext exemplarContext)
			throws Exception;

	void postBeginProtocol(Protocol activeProtocol, Collection<? extends ProcessTrackedRecord> trackedRecords, ExemplarContext exemplarContext)
			throws Exception;
}
