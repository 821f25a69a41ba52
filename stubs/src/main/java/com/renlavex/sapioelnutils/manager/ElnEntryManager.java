/*
 * Stand-in for the maker's ELN utilities (not the real library): entries linked to an entry, entry
 * places, and new entries put into a notebook experiment.
 */
package com.renlavex.sapioelnutils.manager;

import com.renlavex.api.eln.experimententry.ExperimentAttachmentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ElnEntryManager {
	private final ManagerContext managerContext;

	public ElnEntryManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	private Server server() {
		return managerContext.getDataMgmtServer().getServer();
	}

	private User runUser() {
		return managerContext.getUser();
	}

	/** The experiment the entry belongs to. */
	protected NotebookExperiment experimentOf(ExperimentEntry entry) {
		return server().notebookExperiments.get(entry.getNotebookExperimentId());
	}

	/** The entries that name this one among their related entries, in their place. */
	public List<ExperimentEntry> getLinkedEntries(ExperimentEntry entry) throws RemoteException {
		List<ExperimentEntry> linked = new ArrayList<>();
		NotebookExperiment experiment = experimentOf(entry);
		if (experiment == null) {
			return linked;
		}
		for (ExperimentEntry e : experiment.getExperimentEntryList(runUser())) {
			if (e != entry && e.getRelatedEntryIdList().contains(entry.getExperimentEntryId())) {
				linked.add(e);
			}
		}
		return linked;
	}

	public ExperimentEntryPosition getEntryPosition(ExperimentEntry entry) {
		return new ExperimentEntryPosition(entry.getNotebookExperimentTabId(), entry.getOrder(), entry.getColumnSpan(), entry.getColumnOrder());
	}

	/** Adds an entry of the kind at the place in the entry's experiment (the position's tab). */
	@SuppressWarnings("unchecked")
	public <T extends ExperimentEntry> T insertNewExperimentEntryOfType(Class<T> entryClass, String entryName, ExperimentEntryPosition position,
			String dataTypeName) throws RemoteException {
		NotebookExperiment experiment = null;
		for (NotebookExperiment e : server().notebookExperiments.values()) {
			if (e.getNotebookExperimentTabList(runUser()).stream()
					.anyMatch(t -> t.getNotebookExperimentTabId().equals(position.getNotebookExperimentTabId()))) {
				experiment = e;
			}
		}
		if (experiment == null) {
			throw new IllegalArgumentException("No notebook experiment has the tab " + position.getNotebookExperimentTabId());
		}
		ExperimentEntryCriteria criteria = ExperimentEntryCriteria.builder().experimentEntryName(entryName).dataTypeName(dataTypeName)
				.notebookExperimentTabId(position.getNotebookExperimentTabId()).order(position.getOrder())
				.columnOrder(position.getColumnOrder()).columnSpan(position.getColumnSpan()).build();
		if (entryClass == ExperimentFormEntry.class) {
			return (T) experiment.addExperimentFormEntry(criteria, runUser());
		}
		if (entryClass == ExperimentPluginEntry.class) {
			return (T) experiment.addExperimentPluginEntry(criteria, runUser());
		}
		if (entryClass == ExperimentAttachmentEntry.class) {
			return (T) experiment.addExperimentAttachmentEntry(entryName, position.getOrder(), dataTypeName, runUser());
		}
		return (T) experiment.addExperimentTableEntry(criteria, runUser());
	}

	/**
	 * Puts the ELN's predefined fields of the names on the entry: a field the entry's data type
	 * lacks is added to it, defined as in the entry's ELN base type, else as in Sample (a name
	 * neither has is left out); a table shows the fields in the given order.
	 */
	public <T extends ExperimentEntry> T setPredefinedFieldsOnEntry(T entry, List<String> predefinedFieldNames) throws RemoteException {
		Server server = server();
		com.renlavex.api.datatype.DataTypeDefinition definition = new com.renlavex.api.datatype.DataTypeDefinition(server, entry.getDataTypeName());
		com.renlavex.sapioelnutils.enums.ElnBaseDataType base = com.renlavex.sapioelnutils.enums.ElnBaseDataType.getBaseDataTypeEnum(entry.getDataTypeName());
		List<String> sources = new ArrayList<>();
		if (base != null) {
			sources.add(base.getDataType());
		}
		sources.add("Sample");
		boolean changed = false;
		for (String name : predefinedFieldNames) {
			if (definition.getVeloxFieldDefinition(name, runUser()) == null) {
				for (String source : sources) {
					if (server.getDataType(source) != null && server.getDataType(source).getField(name) != null) {
						definition.setVeloxFieldDefinition(new com.renlavex.api.datatype.DataTypeDefinition(server, source)
								.getVeloxFieldDefinition(name, runUser()), runUser());
						changed = true;
						break;
					}
				}
			}
			if (entry instanceof com.renlavex.api.eln.experimententry.ExperimentTableEntry table
					&& definition.getVeloxFieldDefinition(name, runUser()) != null) {
				table.addDataFieldName(name);
			}
		}
		if (changed) {
			definition.store();
		}
		return entry;
	}

	/** The linked entries (see getLinkedEntries) that come after the entry. */
	public List<ExperimentEntry> getNextLinkedEntries(ExperimentEntry entry) throws RemoteException {
		List<ExperimentEntry> next = new ArrayList<>();
		NotebookExperiment experiment = experimentOf(entry);
		if (experiment == null) {
			return next;
		}
		List<ExperimentEntry> all = experiment.getExperimentEntryList(runUser());
		for (ExperimentEntry e : getLinkedEntries(entry)) {
			if (all.indexOf(e) > all.indexOf(entry)) {
				next.add(e);
			}
		}
		return next;
	}
}
