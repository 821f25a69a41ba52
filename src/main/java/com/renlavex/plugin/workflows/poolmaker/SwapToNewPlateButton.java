/*
 * Works out the row and column counts for a new plate from the active step's task options and
 * returns them in a single map. The defaults are overridden first by the 384-well option and then
 * by a custom plate-size option. When the accession option is present, one plate id is generated,
 * added to the map, recorded on the step and persisted with the notebook experiment.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.tags.aliquoting.AccessionPlateIDTag;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.Aliquotto384PlateTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Returns the dimensions for a new plate, accessioning its plate id when the task is configured to do so.
 */
public class SwapToNewPlateButton extends ExemplarGenericPlugin {

  @Override
  protected PluginResult run() throws Throwable {
    final Step activeStep = (Step) exemplarContext.get(Step.ACTIVE_STEP);
    final Map<String, String> taskOptions = activeStep.getOptions();

    final boolean use384Well = TagUtilities.isTaskKeyInTask(Aliquotto384PlateTag.ALIQUOTING_384_WELL, taskOptions);
    final boolean useCustomWell = TagUtilities.isTaskKeyInTask(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE,
        taskOptions);

    // Starts at 8 rows by 12 columns (96 wells); the later blocks overwrite these keys in place.
    Map<String, Object> plateDimensions = new HashMap<>();
    plateDimensions.put("PlateRows", 8);
    plateDimensions.put("PlateColumns", 12);
    if (use384Well) {
      plateDimensions.put("PlateRows", 16);
      plateDimensions.put("PlateColumns", 24);
    }
    // The custom size is checked after the 384-well flag, so it wins when both are set. If either
    // pattern fails to match the whole option value, the earlier dimensions are kept.
    if (useCustomWell) {
      String dimensions = TagUtilities.getTaskOptionValue(AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE,
          taskOptions);
      Matcher rowMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_ROWS.getRegex().matcher(dimensions);
      Matcher colMatcher = AliquotMakerPlateSizeTag.NUMBER_OF_COLUMNS.getRegex().matcher(dimensions);

      if (rowMatcher.matches() && colMatcher.matches()) {
        // Group 1 of each pattern captures the number, so a matching value yields integer row and
        // column counts.
        plateDimensions.put("PlateRows", Integer.parseInt(rowMatcher.group(1)));
        plateDimensions.put("PlateColumns", Integer.parseInt(colMatcher.group(1)));
      }
    }

    // assume if there is an ACCESSION_PLATE_ID_ON_ENTRY key with some value we want to accession the plate.
    final boolean autoAccessionPlate = TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY,
        taskOptions);

    if (autoAccessionPlate) {
      // The field definition decides the ID source. A unique PlateId draws from an ID sequence
      // scoped to Plate.PlateId; otherwise the global sequence is used. Either way exactly one ID
      // is requested with the option value as its prefix and an empty suffix.
      final boolean isPlateIdUnique = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Plate")
          .getVeloxFieldDefinition("PlateId", user).isUniqueValue();

      final String accessionPrefix = TagUtilities.getTaskOptionValue(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY,
          taskOptions);
      final AccessionServiceBasicManager accMan = (AccessionServiceBasicManager) getInstance(
          AccessionServiceBasicManager.class);

      List<String> accessionedId = new ArrayList<>();
      if (isPlateIdUnique) {
        accessionedId = accMan.getAffixedIDsInBatch("Plate", "PlateId", 1, accessionPrefix, "", 5);
      } else {
        accessionedId = accMan.getGlobalAffixedIDsInBatch(1, accessionPrefix, "", 5);
      }

      // Only one ID was requested, so element 0 is the accessioned plate id.
      plateDimensions.put("PlateId", accessionedId.get(0));

      // The ID is also stored on the step under ENTRY_SET_ACCESSIONED_PLATES, and the experiment
      // is saved so the option persists.
      activeStep.setOption("ENTRY_SET_ACCESSIONED_PLATES", accessionedId.get(0));
      activeStep.storeChanges();
      dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperimentAndRecords(notebookExperiment,
          "Updated Plate Id", clientCallback.getClientCallbackRMI(), user);
    }

    List<Object> returnSet = new ArrayList<>();
    // The caller receives one element: the dimension map, plus PlateId when accessioning ran.
    returnSet.add(plateDimensions);
    return new PluginResult(true, returnSet);
  }
}
