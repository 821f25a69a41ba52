/*
 * Stand-in for the maker's exemplar library (not the real one): the protocol the steps belong to:
 * an active workflow (TaskProtocolImpl) or a notebook experiment (NotebookProtocolImpl).
 */
package com.renlavex.sapio.commons.exemplar.procedural.elements;

import com.renlavex.sapio.commons.exemplar.context.ContextKey;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.ProtocolKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Protocol {
	/** The protocol a plugin runs in, kept in the exemplar context of the run. */
	ContextKey<Protocol> ACTIVE_PROTOCOL = new ContextKey<>("ActiveProtocol");

	/** What the protocol stands for: the ActiveWorkflow or the NotebookExperiment. */
	Object getSource();

	/** The active workflow's or experiment's name. */
	String getName();

	/** The name of the workflow template (the experiment's name in the ELN). */
	String getTemplateName();

	/** The active workflow id or the notebook experiment id. */
	Long getActiveId();

	/** The workflow template's id; null in the ELN. */
	Long getTemplateId();

	/** The workflow template's version; null in the ELN. */
	Long getTemplateVersion();

	Map<String, String> getOptions();

	boolean hasOptionKey(ProtocolKey key);

	/** The record the protocol runs for (the experiment record), or null. */
	RecordModel getExperiment();

	/** The steps in order. */
	List<Step> getStepList();

	/** The nearest step before this one. */
	Step getPreviousStep(Step step);

	/** The nearest step before this one of one of the kinds. */
	Step getPreviousStep(Step step, StepType... types);

	/** The nearest step before this one holding the data type. */
	Step getPreviousStep(Step step, String dataTypeName);

	Step getPreviousStep(Step step, String dataTypeName, StepType... types);

	/** The nearest step after this one holding the data type. */
	Step getNextStep(Step step, String dataTypeName);

	/** The steps the step waits for. */
	Collection<Step> getStepDependencies(Step step);

	/** The steps that wait for the step. */
	Collection<Step> getDependentSteps(Step step);

	/** Stores the record changes of the run. */
	void storeChanges();
}
