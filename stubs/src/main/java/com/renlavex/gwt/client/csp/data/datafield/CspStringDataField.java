/* Stand-in for the LIMS client library (not the real one): a text field as a client page gets it. */
package com.renlavex.gwt.client.csp.data.datafield;

public class CspStringDataField extends CspDataField<String> {

	public CspStringDataField() {
		setDataFieldType("STRING");
	}
}
