/* Stand-in for the maker's exemplar library (not the real one): facts about the samples of the store. */
package com.renlavex.sapio.commons.exemplar.sample;

import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;

import java.util.LinkedHashSet;
import java.util.Set;

public class SampleManager extends ManagerBase {
	private Server server() {
		return dataMgmtServer.getServer();
	}

	/** The sample types: the pick list of Sample.ExemplarSampleType, then the other types the samples hold. */
	public Set<String> getAllSampleTypes() {
		Set<String> types = new LinkedHashSet<>();
		DataTypeDef sample = server().getDataType("Sample");
		Field field = sample == null ? null : sample.getField("ExemplarSampleType");
		if (field == null) {
			return types;
		}
		if (field.pickList() != null) {
			types.addAll(field.pickList());
		}
		for (Object[] row : server().select("SELECT DISTINCT \"EXEMPLARSAMPLETYPE\" FROM \"SAMPLE\" WHERE \"EXEMPLARSAMPLETYPE\" IS NOT NULL")) {
			types.add(String.valueOf(row[0]));
		}
		return types;
	}
}
