/*
 * Stand-in for the maker's exemplar library (not the real library): values a plugin keeps for a
 * step of a protocol between its runs (a user's earlier answer, ...). They are kept on the
 * stand-in server (Server.protocolCache), by the protocol's and step's active ids and the key.
 */
package com.renlavex.sapio.commons.exemplar.procedural.elements.protocol;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;

public class ProtocolCacheManager {
	private final ExemplarContext exemplarContext;

	public ProtocolCacheManager(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
	}

	/** The value kept under the key for the step of the protocol, or null. */
	public Object getObject(Protocol protocol, Step step, String key) {
		return exemplarContext.getDataMgmtServer().getServer().protocolCache.get(cacheKey(protocol, step, key));
	}

	public void setObject(Protocol protocol, Step step, String key, Object value) {
		exemplarContext.getDataMgmtServer().getServer().protocolCache.put(cacheKey(protocol, step, key), value);
	}

	private static String cacheKey(Protocol protocol, Step step, String key) {
		return protocol.getActiveId() + "/" + step.getActiveId() + "/" + key;
	}
}
