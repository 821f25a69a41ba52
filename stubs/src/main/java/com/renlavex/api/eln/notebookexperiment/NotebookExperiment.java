/*
 * Stand-in for the LIMS server API (not the real server): a notebook (ELN) experiment. It keeps
 * its tabs, its entries in order with their options and records, its own options, its status and
 * who holds which role; its experiment record (of the ELNExperiment data type, when the store
 * defines it) lives in the store like any record. The stand-in server keeps the experiments.
 */
package com.renlavex.api.eln.notebookexperiment;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentAttachmentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryCriteria;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class NotebookExperiment {
	/** The data type of the experiment records. */
	public static final String EXPERIMENT_DATA_TYPE = "ELNExperiment";
	private static final AtomicLong IDS = new AtomicLong(1000);

	public enum NotebookExperimentStatus {
		New, Initialized, Completed, CompletedApproved, Canceled
	}

	private final Server server;
	private final Long notebookExperimentId;
	private String notebookExperimentName;
	private final User owner;
	private NotebookExperimentStatus status = NotebookExperimentStatus.New;
	private Long experimentRecordId;
	private final List<NotebookExperimentTab> tabs = new ArrayList<>();
	private final List<ExperimentEntry> entries = new ArrayList<>();
	private final Map<String, String> optionMap = new LinkedHashMap<>();
	private final NotebookExperimentRoleAssignment roleAssignment = new NotebookExperimentRoleAssignment();

	/** A new experiment with one tab; its owner is its author. */
	public NotebookExperiment(Server server, String notebookExperimentName, User owner) {
		this.server = server;
		this.notebookExperimentId = IDS.incrementAndGet();
		this.notebookExperimentName = notebookExperimentName;
		this.owner = owner;
		tabs.add(new NotebookExperimentTab(IDS.incrementAndGet(), "Tab 1"));
		if (owner != null) {
			roleAssignment.getUserRoleMap().put(owner.getUsername(), new NotebookExperimentRoleAssignment.NotebookExperimentRole(
					EnumSet.of(NotebookExperimentRoleAssignment.RoleType.Author)));
		}
	}

	public Server getServer() {
		return server;
	}

	public Long getNotebookExperimentId() {
		return notebookExperimentId;
	}

	public String getNotebookExperimentName(User user) throws RemoteException {
		return notebookExperimentName;
	}

	public String getNotebookExperimentName() {
		return notebookExperimentName;
	}

	public NotebookExperimentStatus getStatus() {
		return status;
	}

	public NotebookExperimentStatus getStatus(User user) throws java.rmi.RemoteException {
		return status;
	}

	public void setStatus(NotebookExperimentStatus status) {
		this.status = status;
	}

	/** Whether the experiment may still change: not completed nor cancelled. */
	public boolean isModifiable() {
		return status == NotebookExperimentStatus.New || status == NotebookExperimentStatus.Initialized;
	}

	public boolean isEntryAddable() {
		return isModifiable();
	}

	/** The experiment's record; made at the first call when the store defines the ELNExperiment type, else null. */
	public DataRecord getExperimentDataRecord(User user) throws RemoteException {
		if (experimentRecordId != null) {
			return server.getRecord(experimentRecordId);
		}
		if (server.getDataType(EXPERIMENT_DATA_TYPE) == null) {
			return null;
		}
		DataRecord record = server.newRecord(EXPERIMENT_DATA_TYPE, user);
		record.setDataField("DataRecordName", notebookExperimentName, user);
		experimentRecordId = record.getRecordId();
		return record;
	}

	public Long getExperimentRecordId() {
		return experimentRecordId;
	}

	// ---- options and roles ----

	public Map<String, String> getNotebookExperimentOptionMap(User user) throws RemoteException {
		return new LinkedHashMap<>(optionMap);
	}

	public void setNotebookExperimentOptionMap(Map<String, String> options, User user) throws RemoteException {
		optionMap.clear();
		optionMap.putAll(options);
	}

	public NotebookExperimentRoleAssignment getNotebookExperimentRoleAssignment(User user) throws RemoteException {
		return roleAssignment;
	}

	/** The users who may be given a role: every user of the server. */
	public List<String> getNotebookExperimentRoleCandidateList() throws RemoteException {
		return server.getUsers().stream().map(User::getUsername).toList();
	}

	// ---- tabs ----

	public List<NotebookExperimentTab> getNotebookExperimentTabList(User user) throws RemoteException {
		return new ArrayList<>(tabs);
	}

	// ---- entries ----

	/** The entries in their place: by tab, then order. */
	public List<ExperimentEntry> getExperimentEntryList(User user) throws RemoteException {
		List<ExperimentEntry> list = new ArrayList<>(entries);
		list.sort(Comparator.comparingInt((ExperimentEntry e) -> tabIndex(e.getNotebookExperimentTabId()))
				.thenComparingInt(e -> e.getOrder() == null ? 0 : e.getOrder()));
		return list;
	}

	/** The entries of the data type, in their place. */
	public List<ExperimentEntry> getExperimentEntryList(String dataTypeName, User user) throws RemoteException {
		List<ExperimentEntry> list = new ArrayList<>();
		for (ExperimentEntry e : getExperimentEntryList(user)) {
			if (dataTypeName != null && dataTypeName.equalsIgnoreCase(e.getDataTypeName())) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * Stores the changes of these entries, as setExperimentEntry does for each; the experiment's
	 * other entries stay (callers pass only the entries they changed and read the others after).
	 */
	public void setExperimentEntryList(List<? extends ExperimentEntry> entryList, User user) throws RemoteException {
		for (ExperimentEntry entry : new ArrayList<>(entryList)) {
			setExperimentEntry(entry, user);
		}
	}

	public ExperimentEntry getExperimentEntry(Long experimentEntryId, User user) throws RemoteException {
		for (ExperimentEntry e : entries) {
			if (e.getExperimentEntryId().equals(experimentEntryId)) {
				return e;
			}
		}
		return null;
	}

	/** Stores an entry's changes; an entry of another experiment is added to this one. */
	public void setExperimentEntry(ExperimentEntry entry, User user) throws RemoteException {
		if (!entries.contains(entry)) {
			entries.add(entry);
		}
	}

	public ExperimentTableEntry addExperimentTableEntry(String name, Integer order, String dataTypeName, User user) throws RemoteException {
		return addExperimentTableEntry(new ExperimentEntryCriteria(name, order, dataTypeName), user);
	}

	public ExperimentTableEntry addExperimentTableEntry(ExperimentEntryCriteria criteria, User user) throws RemoteException {
		return add(criteria, ExperimentTableEntry::new);
	}

	public ExperimentFormEntry addExperimentFormEntry(String name, Integer order, String dataTypeName, User user) throws RemoteException {
		return addExperimentFormEntry(new ExperimentEntryCriteria(name, order, dataTypeName), user);
	}

	public ExperimentFormEntry addExperimentFormEntry(ExperimentEntryCriteria criteria, User user) throws RemoteException {
		return add(criteria, ExperimentFormEntry::new);
	}

	public ExperimentPluginEntry addExperimentPluginEntry(String name, Integer order, String dataTypeName, User user) throws RemoteException {
		return addExperimentPluginEntry(new ExperimentEntryCriteria(name, order, dataTypeName), user);
	}

	public ExperimentPluginEntry addExperimentPluginEntry(ExperimentEntryCriteria criteria, User user) throws RemoteException {
		ExperimentPluginEntry entry = add(criteria, ExperimentPluginEntry::new);
		entry.setRequiresGrabberPlugin(criteria.requiresGrabberPlugin);
		entry.setShownInTemplate(criteria.isShownInTemplate);
		return entry;
	}

	public ExperimentAttachmentEntry addExperimentAttachmentEntry(String name, Integer order, String dataTypeName, User user) throws RemoteException {
		return add(new ExperimentEntryCriteria(name, order, dataTypeName), ExperimentAttachmentEntry::new);
	}

	/**
	 * Adds an entry at the criteria's place (the end of the first tab when none is given); the
	 * entries at that order and after it on the tab move one down.
	 */
	private <E extends ExperimentEntry> E add(ExperimentEntryCriteria criteria, EntryMaker<E> maker) {
		E entry = maker.make(IDS.incrementAndGet(), notebookExperimentId, criteria.experimentEntryName, criteria.dataTypeName);
		Long tabId = criteria.notebookExperimentTabId == null ? tabs.get(0).getNotebookExperimentTabId() : criteria.notebookExperimentTabId;
		int order = criteria.order != null ? criteria.order
				: entries.stream().filter(e -> tabId.equals(e.getNotebookExperimentTabId()))
						.mapToInt(e -> e.getOrder() == null ? 0 : e.getOrder()).max().orElse(0) + 1;
		for (ExperimentEntry e : entries) {
			if (tabId.equals(e.getNotebookExperimentTabId()) && e.getOrder() != null && e.getOrder() >= order) {
				e.setOrder(e.getOrder() + 1);
			}
		}
		entry.setNotebookExperimentTabId(tabId);
		entry.setOrder(order);
		entry.setColumnOrder(criteria.columnOrder);
		entry.setColumnSpan(criteria.columnSpan);
		for (ExperimentEntry related : criteria.relatedEntryList) {
			entry.addRelatedEntryId(related.getExperimentEntryId());
		}
		entries.add(entry);
		return entry;
	}

	/** Makes an entry of one kind. */
	private interface EntryMaker<E extends ExperimentEntry> {
		E make(Long id, Long experimentId, String name, String dataTypeName);
	}

	private int tabIndex(Long tabId) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getNotebookExperimentTabId().equals(tabId)) {
				return i;
			}
		}
		return tabs.size();
	}

	// ---- entry options ----

	public Map<String, String> getEntryOptions(ExperimentEntry entry, User user) throws RemoteException {
		return new LinkedHashMap<>(entry.options());
	}

	public void setEntryOptions(ExperimentEntry entry, Map<String, String> options, User user) throws RemoteException {
		Map<String, String> copy = new LinkedHashMap<>(options);
		entry.options().clear();
		entry.options().putAll(copy);
	}

	public void addEntryOptions(ExperimentEntry entry, Map<String, String> options, User user) throws RemoteException {
		entry.options().putAll(options);
	}

	// ---- entry records ----

	public List<DataRecord> getDataRecordsForExperimentEntry(ExperimentEntry entry, User user) throws RemoteException {
		return new ArrayList<>(entry.records());
	}

	/** The records of each entry, in the entries' order. */
	public List<List<DataRecord>> getDataRecordsForExperimentEntry(List<? extends ExperimentEntry> entryList, User user) throws RemoteException {
		List<List<DataRecord>> list = new ArrayList<>();
		for (ExperimentEntry entry : entryList) {
			list.add(getDataRecordsForExperimentEntry(entry, user));
		}
		return list;
	}

	public void addRecordsToTableEntry(ExperimentEntry entry, List<DataRecord> records, User user) throws RemoteException {
		for (DataRecord r : records) {
			if (!entry.records().contains(r)) {
				entry.records().add(r);
			}
		}
	}

	public void removeRecordsFromTableEntry(ExperimentEntry entry, List<DataRecord> records, User user) throws RemoteException {
		entry.records().removeAll(records);
	}

	@Override
	public String toString() {
		return notebookExperimentName + " (" + notebookExperimentId + ")";
	}

	// ---- the data types made for entries ----

	/**
	 * A new data type for an entry, named after its ELN base type (ELNSampleDetail_1, ...), with
	 * the base type's fields when the store defines the base type; it is in the store at once.
	 */
	public com.renlavex.api.datatype.DataTypeDefinition createEnbDataTypeDefinition(String baseDataTypeName, User user) throws RemoteException {
		String name;
		int n = 1;
		do {
			name = baseDataTypeName + "_" + n++;
		} while (server.getDataType(name) != null);
		com.renlavex.api.datatype.DataTypeDefinition definition = new com.renlavex.api.datatype.DataTypeDefinition(server, name);
		if (server.getDataType(baseDataTypeName) != null) {
			definition.setVeloxFieldDefinitionList(
					new com.renlavex.api.datatype.DataTypeDefinition(server, baseDataTypeName).getVeloxFieldDefinitionList(user), user);
		}
		definition.store();
		return new com.renlavex.api.datatype.DataTypeDefinition(server, name);
	}

	/** The definition of the entry's data type, to change and store again. */
	public com.renlavex.api.datatype.DataTypeDefinition getEditableEnbDataTypeDefinition(ExperimentEntry entry, User user) throws RemoteException {
		return new com.renlavex.api.datatype.DataTypeDefinition(server, entry.getDataTypeName());
	}

	public com.renlavex.api.datatype.DataTypeDefinition getDataTypeDefinitionForEntry(ExperimentEntry entry, User user) throws RemoteException {
		return new com.renlavex.api.datatype.DataTypeDefinition(server, entry.getDataTypeName());
	}

	public void storeEnbDataTypeDefinition(com.renlavex.api.datatype.DataTypeDefinition definition, User user) throws RemoteException {
		definition.store();
	}
}
