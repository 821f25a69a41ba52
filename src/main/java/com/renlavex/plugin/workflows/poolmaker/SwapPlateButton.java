/*
 * Lets the user pick one existing plate, then returns that plate's pool maker assignments and a
 * copy of its field values to the caller. The selection dialog repeats until exactly one plate is
 * chosen, and an empty selection cancels the request. The plate's record id is then appended to
 * the active step's existing-plate option and the notebook experiment is stored. The result list
 * holds the assignment maps at index 0 and the plate field map at index 1.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.PopupType;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.tags.aliquoting.CreateAliquotsTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Allows the user to select an existing plate to swap in, and returns the pool maker
 * assignments and field values of that plate.
 */
public class SwapPlateButton extends ExemplarGenericPlugin {

  @Override
  protected PluginResult run() throws Throwable {
    // Stays null only until the loop below breaks, which happens only after exactly one plate has
    // been wrapped.
    PlateModel newPlate = null;
    while (true) {
      // Prompt the user for a plate, and validate that they've only selected one plate.
      List<DataRecord> existingPlateSelections = clientCallback.showInputSelectionDialog("Plate",
          "Please select the existing Plate to use.", user);

      // An empty selection means the user dismissed the dialog, so the whole request is cancelled
      // instead of looping again.
      if (IterableUtil.isBlank(existingPlateSelections)) {
        throw new UserRequestedCancelServerException();
      } else if (existingPlateSelections.size() == 1) {
        // The size check above guarantees one element, so the orElseThrow branch is not reached in
        // practice.
        newPlate = instMan.addExistingRecordOfType(existingPlateSelections.stream().findFirst()
            .orElseThrow(() -> new IllegalStateException("Error swapping plates.")), PlateModel.class);
        break;
      }
      // Reached only when more than one plate was selected; after the popup the loop shows the
      // selection dialog again.
      clientCallback.displayPopup("Error", "Please only select one plate", PopupType.Error);
    }

    // Pull up the pool maker assignments for the new swapped in plate.
    List<Object> returnSet = new ArrayList<>();
    // The single plate is wrapped in a list because the utility looks up assignments for a list of
    // plates.
    List<PoolMakerAssignment> assignments = PoolMakerUtil.getPlatePoolMakerAssignments(
        Collections.singletonList(newPlate), exemplarContext);
    List<Map<String, Object>> previousAssignmentsAsMapList = convertToAssignmentMaps(assignments);

    returnSet.add(previousAssignmentsAsMapList);
    // The field map is copied into a new HashMap, so the returned values are a snapshot of the
    // plate fields.
    returnSet.add(new HashMap(newPlate.getFields()));

    // This runs after the return values are built, so the step option and the experiment store
    // reflect the plate being returned.
    updateTagWithSwappedPlateId(newPlate);

    return new PluginResult(true, returnSet);
  }

  /**
   * Produces one map per assignment in the same order; an empty assignment list gives an empty
   * list.
   */
  private List<Map<String, Object>> convertToAssignmentMaps(List<PoolMakerAssignment> assignments) {
    List<Map<String, Object>> previousAssignmentsAsMapList = new ArrayList<>();
    for (PoolMakerAssignment assignment : assignments) {
      previousAssignmentsAsMapList.add(assignment.toMap());
    }
    return previousAssignmentsAsMapList;
  }

  private void updateTagWithSwappedPlateId(PlateModel plate) throws Exception {
    if (plate == null) {
      return;
    }

    // Both values are read from the shared exemplar context; only the step is used below.
    final Step activeStep = (Step) exemplarContext.get(Step.ACTIVE_STEP);
    final Protocol activeProtocol = (Protocol) exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
    if (activeStep == null) {
      logError("Entry not found when trying to set USE EXISTING PLATE RECORD ID tag options.");
      return;
    }

    // The option is keyed by the tag's first permutation and holds a comma-separated list of
    // record ids. For example, "101,102" plus a plate with record id 205 becomes "101,102,205".
    final String plateTagValue = activeStep
        .getOption(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next());
    List<String> plateRecIds = new ArrayList<>();
    // A blank or missing value starts an empty list, so the first swapped plate is stored as its
    // id alone.
    if (StringUtils.isNotBlank(plateTagValue)) {
      plateRecIds.addAll(Arrays.asList(plateTagValue.split(",")));
    }

    plateRecIds.add(String.valueOf(plate.getRecordId()));
    activeStep.setOption(CreateAliquotsTag.USE_EXISTING_PLATE_RECORD_ID.getPermutations().iterator().next(),
        String.join(",", plateRecIds));
    // The step change is stored first and then the notebook experiment is saved, so the new option
    // value is persisted with the experiment.
    activeStep.storeChanges();
    dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperimentAndRecords(notebookExperiment,
        "Updated existing pooling plates", clientCallback.getClientCallbackRMI(), user);
  }
}
