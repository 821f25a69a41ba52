/* Stand-in for the LIMS client library (not the real one): where a field shows in a layout. */
package com.renlavex.gwt.client.csp.data.layout;

import java.io.Serializable;

public class CspFieldDefinitionPosition implements Serializable {
	private String dataFieldName;
	private String formName;
	private int order;

	public CspFieldDefinitionPosition(String dataFieldName, String formName, int order) {
		this.dataFieldName = dataFieldName;
		this.formName = formName;
		this.order = order;
	}

	/** A copy of the position. */
	public CspFieldDefinitionPosition(CspFieldDefinitionPosition other) {
		this(other.dataFieldName, other.formName, other.order);
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public String getFormName() {
		return formName;
	}

	public int getOrder() {
		return order;
	}
}
