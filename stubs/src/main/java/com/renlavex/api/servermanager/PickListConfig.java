/* Stand-in for the LIMS server API (not the real one): a pick list of the stand-in server (Server.pickLists). */
package com.renlavex.api.servermanager;

import java.util.ArrayList;
import java.util.List;

public class PickListConfig {
	private final String pickListName;
	private final List<String> entries;

	PickListConfig(String pickListName, List<String> entries) {
		this.pickListName = pickListName;
		this.entries = entries;
	}

	public List<String> getEntryList() {
		return new ArrayList<>(entries);
	}

	/** Adds an entry to the server's list. */
	public void addEntry(String entry) {
		entries.add(entry);
	}
}
