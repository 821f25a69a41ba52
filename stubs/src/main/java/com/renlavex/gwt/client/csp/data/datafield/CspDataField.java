/* Stand-in for the LIMS client library (not the real one): a field of a data type as a client page gets it. */
package com.renlavex.gwt.client.csp.data.datafield;

import com.renlavex.gwt.client.base.data.datafield.VeloxField;

public class CspDataField<T> extends VeloxField<T> {
	private String dataFieldType;

	public CspDataField() {
	}

	public CspDataField(String dataFieldName, String displayName, String dataFieldType) {
		setDataFieldName(dataFieldName);
		setDisplayName(displayName);
		this.dataFieldType = dataFieldType;
	}

	@Override
	public String getDataFieldType() {
		return dataFieldType;
	}

	public void setDataFieldType(String dataFieldType) {
		this.dataFieldType = dataFieldType;
	}
}
