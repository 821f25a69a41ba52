/* Stand-in for the maker's accession service (not the real one): a request for IDs of one data type field. */
package com.renlavex.accessionservice;

import com.renlavex.accessionservice.operators.definitions.AccessionOperator;

public class AccessionServiceDescriptor {
	private final String dataTypeName;
	private final String dataFieldName;
	private final int numberOfIds;
	private final AccessionOperator operator;

	public AccessionServiceDescriptor(String dataTypeName, String dataFieldName, String accessorName, int numberOfIds, String operatorClassName,
			AccessionOperator operator) {
		this.dataTypeName = dataTypeName;
		this.dataFieldName = dataFieldName;
		this.numberOfIds = numberOfIds;
		this.operator = operator;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public int getNumberOfIds() {
		return numberOfIds;
	}

	public AccessionOperator getOperator() {
		return operator;
	}
}
