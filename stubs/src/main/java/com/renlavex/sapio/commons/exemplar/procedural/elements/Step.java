/*
 * Stand-in for the maker's exemplar library (not the real one): one step of a protocol as the
 * exemplar plugins see it: a task of an active workflow (TaskStepImpl) or an entry of a notebook
 * experiment (EntryStepImpl), with its options, its records and the steps it depends on.
 */
package com.renlavex.sapio.commons.exemplar.procedural.elements;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.sapio.commons.exemplar.context.ContextKey;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Step {
	/** The step a plugin runs on, kept in the exemplar context of the run. */
	ContextKey<Step> ACTIVE_STEP = new ContextKey<>("ActiveStep");

	/** What the step stands for: the ActiveTask or the ExperimentEntry. */
	Object getSource();

	Protocol getProtocol();

	/** The task's or entry's name. */
	String getName();

	/** The name of the step in its template (the task or entry name). */
	String getTemplateName();

	/** The active task id or the entry id. */
	Long getActiveId();

	StepType getStepType();

	/** The step's place in its protocol, from 1. */
	int getStepNumber();

	StepStatus getStatus();

	/** Open for work (ready, or an enabled entry). */
	boolean isAvailable();

	boolean isSubmitted();

	/** The step's options; changes are kept on the step. */
	Map<String, String> getOptions();

	String getOption(String key);

	void setOption(String key, String value);

	/** Replaces the step's options. */
	void setOptions(Map<String, String> options);

	boolean hasOptionKey(StepKey key);

	/** The value of the first option whose key matches, or null. */
	String getOptionValue(StepKey key);

	/** The first of the step's data types. */
	String getDataTypeName();

	List<String> getDataTypeNames();

	boolean hasDataType(String dataTypeName);

	/** The fields the step shows of the data type. */
	List<VeloxFieldDefinition<?>> getDisplayedFields(String dataTypeName);

	/** The records the step holds, as record models of the run. */
	List<RecordModel> getRecords();

	List<RecordModel> getRecords(String dataTypeName);

	/** The step's records of the wrapper class's data type, as that class. */
	<T extends RecordModel> List<T> getRecords(Class<T> modelClass);

	void addRecords(Iterable<? extends RecordModel> records);

	void removeRecords(Collection<? extends RecordModel> records);

	/** The steps this one waits for. */
	Collection<Step> getStepDependencies();

	/** The steps that wait for this one. */
	Collection<Step> getDependentSteps();

	/** The steps this one is related to (entries only). */
	List<Step> getRelatedSteps();

	/** Stores the record changes of the run. */
	void storeChanges();
}
