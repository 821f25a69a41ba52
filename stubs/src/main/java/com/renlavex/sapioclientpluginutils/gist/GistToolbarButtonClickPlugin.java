/*
 * Stand-in for the maker's client plugin utilities (not the real library): a task toolbar button
 * of a grid ("gist") page. The client sends the rows highlighted in the grid; in the stand-in the
 * caller hands them in as the context's user object: a list of two lists of field maps, the
 * highlighted rows that are not selected and those that are.
 */
package com.renlavex.sapioclientpluginutils.gist;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GistToolbarButtonClickPlugin extends DefaultGenericPlugin {

	/** What the button does. */
	protected abstract PluginResult runGistToolbarPlugin() throws Throwable;

	@Override
	protected PluginResult run() throws Throwable {
		return runGistToolbarPlugin();
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> rows(int index) {
		if (userObject instanceof List<?> lists && lists.size() > index && lists.get(index) instanceof List<?> rows) {
			return new ArrayList<>((List<Map<String, Object>>) rows);
		}
		return new ArrayList<>();
	}

	/** The rows highlighted in the grid but not selected. */
	public List<Map<String, Object>> getHighlightedNonselectedFieldMapRsList() {
		return rows(0);
	}

	/** The rows highlighted and selected in the grid. */
	public List<Map<String, Object>> getHighlightedSelectedFieldMapsList() {
		return rows(1);
	}
}
