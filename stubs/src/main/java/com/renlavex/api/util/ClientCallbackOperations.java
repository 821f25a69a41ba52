/*
 * Stand-in for the LIMS server API (not the real server): the client a plugin talks to. What it
 * shows is recorded on the stand-in server; its answers come from the server's answer queue, and an
 * empty queue answers as a user who cancels.
 */
package com.renlavex.api.util;

import com.renlavex.api.user.ESignAuthentication;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;

public class ClientCallbackOperations {
	private final Server server;
	private final ClientCallbackRMI rmi = new ClientCallbackRMI() {
	};

	public ClientCallbackOperations(Server server) {
		this.server = server;
	}

	public ClientCallbackRMI getClientCallbackRMI() {
		return rmi;
	}

	public String getClientRootURL() throws RemoteException {
		return "http://localhost/lims/";
	}

	public void displayError(String message) throws RemoteException {
		server.show("error", null, message);
	}

	public void displayWarning(String message) throws RemoteException {
		server.show("warning", null, message);
	}

	public void displayInfo(String message) throws RemoteException {
		server.show("info", null, message);
	}

	public void displayPopup(String title, String message, PopupType type) throws RemoteException {
		server.show("popup " + type, title, message);
	}

	/** Yes is true; No, or no answer (the user closes the dialog), is false. */
	public boolean showYesNoDialog(String title, String message) throws RemoteException {
		server.show("yesno", title, message);
		return Boolean.TRUE.equals(server.answers.poll());
	}

	/** The queued signature, or null when the user cancels. */
	public ESignAuthentication showESignDialog(String title, String message, boolean showComment, Object unused, User user)
			throws RemoteException {
		server.show("esign", title, message);
		Object answer = server.answers.poll();
		return answer instanceof ESignAuthentication a ? a : null;
	}

	// ---- messages ----

	public void displayMessage(String message) throws RemoteException {
		server.show("message", null, message);
	}

	public void displayPopupInfo(String message) throws RemoteException {
		server.show("popup Info", null, message);
	}

	/** A progress message; the stand-in records it. */
	public void updateMessage(String message) throws RemoteException {
		server.show("progress", null, message);
	}

	/** A progress bar's value; the stand-in has no bar to move. */
	public void updatePercentComplete(int percent) throws RemoteException {
	}

	// ---- dialogs: each records what it shows and takes the next queued answer ----

	/** The queued text, or null when the user cancels. */
	public String showInputDialog(String title) throws RemoteException {
		server.show("input", title, null);
		Object answer = server.answers.poll();
		return answer == null ? null : answer.toString();
	}

	/** OK is true; Cancel, or no answer, is false. */
	public boolean showOkCancelDialog(String title, String message) throws RemoteException {
		server.show("okcancel", title, message);
		return Boolean.TRUE.equals(server.answers.poll());
	}

	/**
	 * The index of the chosen button: the queued answer is the index or the button's text. A user
	 * who closes the dialog gives -1.
	 */
	public int showOptionDialog(String title, String message, String[] options, int defaultOption) throws RemoteException {
		server.show("option", title, message + " " + java.util.Arrays.toString(options));
		Object answer = server.answers.poll();
		if (answer instanceof Number n) {
			return n.intValue();
		}
		return answer == null ? -1 : java.util.Arrays.asList(options).indexOf(answer.toString());
	}

	/**
	 * The options the user picks: the queued answer is one option or a list of them (matched by
	 * their text); null when the user cancels.
	 */
	public <T> java.util.List<T> showListDialog(String title, java.util.List<T> options, boolean multiSelect, User user)
			throws RemoteException {
		server.show("list", title, String.valueOf(options));
		Object answer = server.answers.poll();
		if (answer == null) {
			return null;
		}
		java.util.List<?> picked = answer instanceof java.util.Collection<?> c ? new java.util.ArrayList<>(c) : java.util.List.of(answer);
		java.util.List<T> result = new java.util.ArrayList<>();
		for (Object p : picked) {
			for (T option : options) {
				if (java.util.Objects.equals(option, p) || String.valueOf(option).equals(String.valueOf(p))) {
					result.add(option);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The form's values: each field's default value, overwritten by the queued map of the user's
	 * entries (true leaves the defaults); null when the user cancels.
	 */
	public java.util.Map<String, Object> showFieldEntryDialog(String title, String message,
			com.renlavex.api.datafielddefinition.DataFieldDefinitions definitions) throws RemoteException {
		server.show("form", title, message);
		Object answer = server.answers.poll();
		if (answer == null || Boolean.FALSE.equals(answer)) {
			return null;
		}
		java.util.Map<String, Object> values = new java.util.HashMap<>();
		for (com.renlavex.api.datafielddefinition.DataFieldDefinition def : definitions.getDataFieldDefinitionList()) {
			values.put(def.dataFieldName, def.defaultValue == null ? null
					: com.renlavex.sapioutils.shared.utilities.FieldDefinitions.getConvertedValueForFieldType(def, def.defaultValue));
		}
		if (answer instanceof java.util.Map<?, ?> entered) {
			// Only the form's own fields can be entered.
			entered.forEach((k, v) -> {
				if (values.containsKey(k.toString())) {
					values.put(k.toString(), v);
				}
			});
		}
		return values;
	}

	/**
	 * The table's rows after the user's edits: the queued answer is a list of maps laid over the
	 * rows one by one (true leaves the rows as they were); null when the user cancels.
	 */
	public java.util.List<java.util.Map<String, Object>> showTableEntryDialog(String title, String message,
			com.renlavex.api.datafielddefinition.DataFieldDefinitions definitions, java.util.List<java.util.Map<String, Object>> rows)
			throws RemoteException {
		return tableEntry(title, message, rows);
	}

	public java.util.List<java.util.Map<String, Object>> showTableEntryDialog(String title, String message,
			com.renlavex.api.datatype.TemporaryDataType temporaryDataType, java.util.List<java.util.Map<String, Object>> rows)
			throws RemoteException {
		return tableEntry(title, message, rows);
	}

	private java.util.List<java.util.Map<String, Object>> tableEntry(String title, String message,
			java.util.List<java.util.Map<String, Object>> rows) {
		server.show("table", title, message);
		Object answer = server.answers.poll();
		if (answer == null || Boolean.FALSE.equals(answer)) {
			return null;
		}
		java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
		for (java.util.Map<String, Object> row : rows) {
			result.add(new java.util.HashMap<>(row));
		}
		if (answer instanceof java.util.List<?> edits) {
			for (int i = 0; i < edits.size(); i++) {
				if (i == result.size()) {
					result.add(new java.util.HashMap<>());
				}
				if (edits.get(i) instanceof java.util.Map<?, ?> edit) {
					java.util.Map<String, Object> target = result.get(i);
					edit.forEach((k, v) -> target.put(k.toString(), v));
				}
			}
		}
		return result;
	}

	/**
	 * The rows the user selects: the queued answer is a list of row indexes (or of the rows
	 * themselves); null when the user cancels.
	 */
	public java.util.List<java.util.Map<String, Object>> showDataRecordSelectionDialog(java.util.List<java.util.Map<String, Object>> rows,
			com.renlavex.api.datafielddefinition.DataFieldDefinitions definitions, String message, User user) throws RemoteException {
		return selectRows(rows, message);
	}

	public java.util.List<java.util.Map<String, Object>> showDataRecordSelectionDialog(java.util.List<java.util.Map<String, Object>> rows,
			com.renlavex.api.datatype.TemporaryDataType temporaryDataType, String message, User user) throws RemoteException {
		return selectRows(rows, message);
	}

	private java.util.List<java.util.Map<String, Object>> selectRows(java.util.List<java.util.Map<String, Object>> rows, String message) {
		server.show("selection", null, message);
		Object answer = server.answers.poll();
		if (!(answer instanceof java.util.List<?> picked)) {
			return null;
		}
		java.util.List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
		for (Object p : picked) {
			if (p instanceof Number n) {
				result.add(rows.get(n.intValue()));
			} else if (p instanceof java.util.Map<?, ?> && rows.contains(p)) {
				result.add(rows.get(rows.indexOf(p)));
			}
		}
		return result;
	}

	/** The records of the type the user finds and picks: the queued list of records; null when the user cancels. */
	@SuppressWarnings("unchecked")
	public java.util.List<com.renlavex.api.datarecord.DataRecord> showInputSelectionDialog(String dataTypeName, String message, User user)
			throws RemoteException {
		server.show("recordselection", dataTypeName, message);
		Object answer = server.answers.poll();
		return answer instanceof java.util.List<?> l ? new java.util.ArrayList<>((java.util.List<com.renlavex.api.datarecord.DataRecord>) l) : null;
	}

	// ---- files ----

	/** The path of the file the user picks (the queued answer); null when the user cancels. */
	public String showFileDialog(String title, String fileFilter) throws RemoteException {
		server.show("file dialog", title, fileFilter);
		Object answer = server.answers.poll();
		return answer == null ? null : answer.toString();
	}

	/** The paths of the files the user picks: the queued path or list of paths; null when the user cancels. */
	public java.util.List<String> showMultiFileDialog(String title, String fileFilter) throws RemoteException {
		server.show("file dialog", title, fileFilter);
		Object answer = server.answers.poll();
		if (answer == null) {
			return null;
		}
		java.util.List<String> paths = new java.util.ArrayList<>();
		if (answer instanceof java.util.Collection<?> c) {
			c.forEach(p -> paths.add(p.toString()));
		} else {
			paths.add(answer.toString());
		}
		return paths;
	}

	/** Sends a file to the client; it is kept in Server.files under its name. */
	public void writeBytes(byte[] data, String fileName) throws RemoteException {
		server.files.put(fileName, data);
		server.show("file", fileName, null);
	}

	/** Sends a file to the client, saving it at the given path there (kept in Server.files under the path). */
	public void writeBytes(byte[] data, String filePath, boolean toClientPath) throws RemoteException {
		writeBytes(data, filePath);
	}

	/** A stream to a new file on the client; what is written lands in Server.files when it closes. */
	public com.renlavex.api.io.RemoteOutputStream openFileOutputStream(String fileName) throws RemoteException {
		return new com.renlavex.api.io.RemoteOutputStream(server, fileName);
	}

	// ---- client-side plugins ----

	/**
	 * Opens a client-side plugin dialog with the data; its result is the queued PluginResult, or a
	 * failed result when the user closes it.
	 */
	public com.renlavex.api.plugin.PluginResult showClientPluginDialog(String pluginClassName, ClientPluginTransferObject data)
			throws RemoteException {
		server.show("clientplugin", pluginClassName, data == null ? null : data.toString());
		Object answer = server.answers.poll();
		return answer instanceof com.renlavex.api.plugin.PluginResult r ? r : new com.renlavex.api.plugin.PluginResult(false);
	}

	/** The items the user picks from the criteria's list; null when the user cancels. */
	public <T> java.util.List<T> showListDialog(String title, ShowListDialogCriteria<T> criteria, User user) throws RemoteException {
		return showListDialog(title, criteria.getItemList(), criteria.isMultiSelect(), user);
	}
}
