/*
 * Stand-in for the maker's plugin utilities (not the real library): a table dialog of temporary
 * rows. show() puts the columns and rows in a table entry dialog until the user cancels or submits
 * rows that submitted() accepts.
 */
package com.renlavex.sapioutils.shared.utilities.datadefinitions;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public abstract class DataEntryTable {
	protected final ManagerContext managerContext;
	private final String tableName;
	private List<Map<String, Object>> currentRows;

	protected DataEntryTable(ManagerContext managerContext, String tableName) {
		this.managerContext = managerContext;
		this.tableName = tableName;
	}

	public abstract String getTitle();

	public abstract String getMessage();

	public abstract List<DataFieldDefinition> getInitialColumns();

	public abstract List<Map<String, Object>> getInitialRows();

	/** What cancelling gives show(). */
	protected abstract boolean cancelled();

	/** Whether the submitted rows are accepted; when not, the table shows again. */
	protected abstract boolean submitted(List<Map<String, Object>> rows);

	/** The errors of the submitted rows as HTML to put after the message: each on a line of its own, in red; "" for none. */
	protected String getErrorsFormattedAsHTML(List<String> errors) {
		StringBuilder html = new StringBuilder();
		for (String error : errors) {
			html.append("<br><font color=\"red\">").append(error).append("</font>");
		}
		return html.toString();
	}

	/** The rows as last shown or submitted. */
	public List<Map<String, Object>> getCurrentRows() {
		return currentRows;
	}

	public DataFieldDefinitions getDefinitions() {
		DataFieldDefinitions defs = new DataFieldDefinitions(tableName);
		defs.addDataForm(new DataForm(tableName, tableName, 0));
		int order = 0;
		for (DataFieldDefinition def : getInitialColumns()) {
			def.dataTypeName = tableName;
			def.formName = tableName;
			def.order = order++;
			defs.set(def);
		}
		return defs;
	}

	/** Shows the table: the result of cancelled() on cancel, else true once submitted() accepts the rows. */
	public boolean show() throws RemoteException {
		DataFieldDefinitions defs = getDefinitions();
		currentRows = getInitialRows();
		while (true) {
			List<Map<String, Object>> rows = managerContext.getClientCallback().showTableEntryDialog(getTitle(), getMessage(), defs, currentRows);
			if (rows == null) {
				return cancelled();
			}
			currentRows = rows;
			if (submitted(rows)) {
				return true;
			}
		}
	}
}
