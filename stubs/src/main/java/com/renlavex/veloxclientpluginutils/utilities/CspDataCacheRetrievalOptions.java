/* Stand-in for the maker's client plugin utilities (not the real library): which data types a client page is told about, and whether with pick lists. */
package com.renlavex.veloxclientpluginutils.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CspDataCacheRetrievalOptions {
	private final List<String> dataTypeNames;
	private boolean shouldRetrievePickListsForDataFields;

	public CspDataCacheRetrievalOptions(Collection<String> dataTypeNames) {
		this.dataTypeNames = new ArrayList<>(dataTypeNames);
	}

	public List<String> getDataTypeNames() {
		return dataTypeNames;
	}

	public boolean isShouldRetrievePickListsForDataFields() {
		return shouldRetrievePickListsForDataFields;
	}

	public void setShouldRetrievePickListsForDataFields(boolean should) {
		this.shouldRetrievePickListsForDataFields = should;
	}
}
