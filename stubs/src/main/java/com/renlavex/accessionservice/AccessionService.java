/* Stand-in for the maker's accession service (not the real one): hands out the IDs a descriptor asks for. */
package com.renlavex.accessionservice;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.List;

public class AccessionService {

	private AccessionService() {
	}

	/** The next IDs of the descriptor's data type field, made by its operator. */
	public static List<String> accessionInBatch(ExemplarContext exemplarContext, AccessionServiceDescriptor descriptor) {
		AccessionServiceBasicManager manager = new AccessionServiceBasicManager(exemplarContext.getDataMgmtServer().getServer());
		return manager.getAffixedIDsInBatch(descriptor.getDataTypeName(), descriptor.getDataFieldName(), descriptor.getNumberOfIds(),
				descriptor.getOperator().getPrefix(), descriptor.getOperator().getSuffix(), descriptor.getOperator().getNumberOfDigits(), null);
	}
}
