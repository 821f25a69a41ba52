/*
 * Stand-in for the maker's exemplar library (not the real one): finds entries of a notebook
 * experiment by their place, data type and dependencies.
 */
package com.renlavex.sapio.commons.exemplar.eln;

import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentTab;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ElnEntryManager extends ManagerBase {
	/** The nearest form or table entry of one of the data types before the entry (earlier on its tab, then on earlier tabs). */
	public ExperimentEntry getPreviousEntryForDataTypes(Set<String> dataTypeNames, ExperimentEntry entry, NotebookExperiment notebookExperiment)
			throws RemoteException {
		return getPreviousEntryForDataTypes(dataTypeNames, entry.getNotebookExperimentTabId(), entry.getOrder(), notebookExperiment, true);
	}

	public ExperimentEntry getPreviousEntryForDataTypes(Set<String> dataTypeNames, Long tabId, Integer order, NotebookExperiment notebookExperiment)
			throws RemoteException {
		return getPreviousEntryForDataTypes(dataTypeNames, tabId, order, notebookExperiment, true);
	}

	/**
	 * The nearest form or table entry of one of the data types before the place (tab, order);
	 * with searchEarlierTabs the tabs before the place's tab are searched too, nearest first.
	 */
	public ExperimentEntry getPreviousEntryForDataTypes(Set<String> dataTypeNames, Long tabId, Integer order, NotebookExperiment notebookExperiment,
			boolean searchEarlierTabs) throws RemoteException {
		List<NotebookExperimentTab> tabs = notebookExperiment.getNotebookExperimentTabList(user);
		int tabIndex = Math.min(indexOf(tabs, tabId), tabs.size() - 1);
		List<ExperimentEntry> before = new ArrayList<>();
		for (ExperimentEntry e : notebookExperiment.getExperimentEntryList(user)) {
			int index = indexOf(tabs, e.getNotebookExperimentTabId());
			boolean earlier = index == tabIndex ? (order == null || (e.getOrder() != null && e.getOrder() < order))
					: searchEarlierTabs && index < tabIndex;
			if (earlier && (e instanceof ExperimentTableEntry || e instanceof ExperimentFormEntry)
					&& dataTypeNames.stream().anyMatch(t -> t.equalsIgnoreCase(e.getDataTypeName()))) {
				before.add(e);
			}
		}
		return before.isEmpty() ? null : before.get(before.size() - 1);
	}

	private static int indexOf(List<NotebookExperimentTab> tabs, Long tabId) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getNotebookExperimentTabId().equals(tabId)) {
				return i;
			}
		}
		return tabs.size();
	}

	/** The entries that list the entry among the ones they depend on, in their place. */
	public Set<ExperimentEntry> getEntriesDependOnThisEntry(NotebookExperiment notebookExperiment, ExperimentEntry entry) throws RemoteException {
		if (entry == null) {
			return Collections.emptySet();
		}
		Set<ExperimentEntry> dependent = new LinkedHashSet<>();
		for (ExperimentEntry e : notebookExperiment.getExperimentEntryList(user)) {
			if (e.getDependencySet().contains(entry.getExperimentEntryId())) {
				dependent.add(e);
			}
		}
		return dependent;
	}

	/** The entries after the entry (later on its tab, or on a later tab) that depend on it or take their records from it. */
	public List<ExperimentEntry> getEntriesImplicitlyDependsAndOrderedAfterThisEntry(NotebookExperiment notebookExperiment, ExperimentEntry entry)
			throws RemoteException {
		List<ExperimentEntry> all = notebookExperiment.getExperimentEntryList(user);
		int index = all.indexOf(entry);
		List<ExperimentEntry> after = new ArrayList<>();
		for (ExperimentEntry e : all.subList(index + 1, all.size())) {
			if (e.getDependencySet().contains(entry.getExperimentEntryId()) || e.getRelatedEntryIdList().contains(entry.getExperimentEntryId())) {
				after.add(e);
			}
		}
		return after;
	}
}
