/* Stand-in for the LIMS server API (not the real one): fields that another field's value switches. */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;

public class DependentDataFields implements Serializable {
	public String[] dataFieldNameList;

	public DependentDataFields(String[] dataFieldNameList) {
		this.dataFieldNameList = dataFieldNameList;
	}
}
