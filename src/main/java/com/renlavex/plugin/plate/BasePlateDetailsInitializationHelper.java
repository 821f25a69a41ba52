/*
 * Fills an empty plate-details step in an experiment protocol with one new record per plate found
 * in a related source-plate step. It then enables the step's experiment entry and marks its
 * template item fulfilled. Subclasses choose the field that stores each plate id. Callers can
 * locate the step by tag, in which case a missing step only logs a warning and returns an empty
 * result.
 */
package com.renlavex.plugin.plate;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;
import com.renlavex.generic.recordmodels.PlateModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BasePlateDetailsInitializationHelper extends ManagerBase {

    protected BasePlateDetailsInitializationHelper(ExemplarContext exemplarContext) {
        setExemplarContext(exemplarContext);
    }


    /**
     * Gives the field on the details data type that receives each plate's id; it is called once
     * per initialization, before any record is made.
     */
    protected abstract VeloxFieldDefinition getPlateIdField(Step plateDetailsStep) throws Exception;


    /**
     * Takes the first step in protocol order whose options include the tag.
     */
    public PluginResult findPlateDetailsStepByTagAndInitialize(Protocol protocol, StepKey tag) throws Exception {
        Step stepWithTag = protocol.getStepList().stream()
                .filter(step -> step.hasOptionKey(tag))
                .findFirst().orElse(null);
        if (stepWithTag == null) {
            exemplarContext.getLogger().warn("Unable to initialize a plate details step. Step with tag " + tag + " is missing in this experiment.");
        }
        // A missing step returns the same empty PluginResult as success, so the outcome is only
        // visible in the log.
        return stepWithTag == null ? new PluginResult() : initializePlateDetailsStep(stepWithTag);
    }


    public PluginResult initializePlateDetailsStep(Step plateDetailsStep) throws Exception {
        // Any existing record makes the step count as done: no records are created and the entry
        // is not enabled again, so repeated calls are harmless.
        if (!plateDetailsStep.getRecords().isEmpty()) {
            // Plate details already populated
            return new PluginResult();
        }
        RecordModelManager recMan = exemplarContext.getInstance(RecordModelManager.class);
        RecordModelInstanceManager instMan = recMan.getInstanceManager();

        // Collect plates from source plates step
        Step sourcePlateStep = getSourcePlateStep(plateDetailsStep);
        // getSourcePlateStep throws if no source step is found, so nothing is created in that
        // case.
        Collection<PlateModel> sourcePlates = sourcePlateStep.getRecords(PlateModel.class);
        String experimentDetailDatatypeName = plateDetailsStep.getDataTypeName();

        /*
         * Create one experiment detail record per source plate.
         */
        VeloxFieldDefinition plateIdField = getPlateIdField(plateDetailsStep);
        // With zero source plates, no records are made but the entry is still enabled.
        List<RecordModel> newExperimentDetails = new ArrayList<RecordModel>(sourcePlates.size());
        for (PlateModel plate : sourcePlates) {
            RecordModel entryDetail = instMan.addNewRecord(experimentDetailDatatypeName);
            entryDetail.setField(plateIdField.getDataFieldName(), plate.getPlateId());
            newExperimentDetails.add(entryDetail);
        }
        // The new records are stored through the record model manager before being attached to the
        // step.
        recMan.storeChanges();
        plateDetailsStep.addRecords(newExperimentDetails);

        // Fulfill template and enable the entry
        enableEntry(plateDetailsStep);
        return new PluginResult();
    }


    private void enableEntry(Step plateDetailsStep) throws Exception {
        // The step's source must be an ExperimentEntry and the protocol's source a
        // NotebookExperiment, or the cast throws ClassCastException.
        ExperimentEntry entry = (ExperimentEntry) plateDetailsStep.getSource();
        entry.setEntryStatus(ExperimentEntryStatus.Enabled);
        entry.setTemplateItemFulfilledTimestamp(System.currentTimeMillis());

        NotebookExperiment notebookExperiment = (NotebookExperiment) plateDetailsStep.getProtocol().getSource();

        // The changed status and timestamp are handed back to the experiment together with the
        // user inherited from ManagerBase.
        notebookExperiment.setExperimentEntry(entry, user);
    }


    /**
     * Tries three lookups in order and stops at the first step with the Plate data type: related
     * steps, then step dependencies, then an earlier protocol step found with no step types given.
     */
    protected Step getSourcePlateStep(Step indexAssignmentStep) throws Exception {
        Step sourcePlateStep = indexAssignmentStep.getRelatedSteps().stream()
                .filter(dependency -> dependency.hasDataType("Plate"))
                .findFirst().orElse(null);
        if (sourcePlateStep == null) {
            sourcePlateStep = indexAssignmentStep.getStepDependencies().stream()
                    .filter(dependency -> dependency.hasDataType("Plate"))
                    .findFirst().orElse(null);
        }
        if (sourcePlateStep == null) {
            sourcePlateStep = indexAssignmentStep.getProtocol().getPreviousStep(indexAssignmentStep, "Plate", new StepType[0]);
        }
        if (sourcePlateStep == null) {
            throw new UnsupportedOperationException("Missing a source plate entry which should be a dependency of this entry.");
        }
        return sourcePlateStep;
    }
}
