/*
 * Lets the user set the destination plate ID on the aliquoting records attached to a task. It
 * prompts once when the records share at most one plate ID, and shows an editable table when they
 * span several. run checks the task setup, counts records per current plate ID with
 * getPlateIdToFillSize, and branches on how many keys remain once blank IDs are dropped. Both
 * branches write the chosen IDs through DataRecordUtilManager and save them under the
 * ENTERED_PLATE_ID option, in the notebook entry options for ELN or as a task option otherwise, so
 * the next run can offer them again. showNonControl must be set before counting, since it adds
 * non-control counts to the same map under suffixed keys.
 */
package com.renlavex.aliquot;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.PromptforPlateorMatrixIDTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PromptForPlateIdEntry extends SetUpAliquotsEntry {

    /**
     * Option key under which the entered plate ID is saved and read back as previousPlateId on the
     * next run; in the multi-plate case the value is the comma-joined IDs.
     */
    private static final String ENTERED_PLATE_ID = "_ENTERED_PLATE_ID";

    /**
     * Uniqueness against existing Plate records is enforced only when the task matcher's first
     * group equals this text exactly.
     */
    private static final String ENFORCE_UNIQUE = "ENFORCE UNIQUE";

    // Names of layout fields
    private static final String PROMPT_CURRENT_PLATE_ID = "CurrentPlateId";

    /**
     * Row key of the editable column; each row starts with it equal to the current ID, and a blank
     * value means keep on reentry but is an error on first entry.
     */
    private static final String PROMPT_SPECIFIED_PLATE_ID = "UserSpecifiedPlateId";

    private static final String PROMPT_PLATE_FILL_SIZE = "PlateFillSize";

    /**
     * Used both as the name of the non-control count column and as the suffix appended to a plate
     * ID to key that plate's non-control count in the fill-size map.
     */
    private static final String PROMPT_PLATE_NON_CONTROL_FILL_SIZE = "PlateNonControlFillSize";

    /**
     * Assigned true in run before the fill sizes are counted; getPlateIdToFillSize, the row loop
     * and getPlateIdPromptLayout all read it.
     */
    private boolean showNonControl = false;

    private boolean enforcePlateIdUniqueness;

    public PromptForPlateIdEntry() {
        setTaskEntry(true);
        setOrder(PluginOrder.MIDDLE.getOrder() + 2);
    }

    @Override
    protected TaskKey getTaskOptionKey() {
        return PromptforPlateorMatrixIDTag.PROMPT_FOR_PLATE_ID;
    }

    @Override
    protected PluginResult run() throws Throwable {

        // When the task status is 2, nothing is prompted or written and the plugin reports
        // success.
        if (activeTask.getStatus() == 2) {
            return new PluginResult(true);
        }

        setUpCollections();

        // Read before any prompt so an earlier ID can be offered for reuse; a blank value means
        // there was no earlier entry.
        String previousPlateId = taskOptions.get(ENTERED_PLATE_ID);

        setAliquotingFieldNames(); // needs to be called to initialize such things as aliquotingPluralDisplayName

        enforcePlateIdUniqueness = taskMatcher.group(1) != null && taskMatcher.group(1).equals(ENFORCE_UNIQUE);

        // setAliquotingFieldNames must resolve the plate ID field; if it is missing, the error
        // names the task option key and the first permutation of the expected field tag.
        if( destinationPlateIdField == null ) {
            String taskKey = TagUtilities.getTaskOptionKey( getTaskOptionKey(), taskOptions );
            String expectedFieldTag = (String) PromptforPlateorMatrixIDTag.ALIQUOT_DESTINATION_PLATE_ID.getPermutations().iterator().next();
            throw new AliquotingException( taskKey + " requires a field tagged with " + expectedFieldTag + " to be shown on the task");
        }

        if (aliquotingRecs.isEmpty()) {
            throw new WorkflowException("No " + aliquotingPluralDisplayName + " found attached to the task");
        }

        // Must run before getPlateIdToFillSize, which adds non-control counts only when this flag
        // is set.
        if (PromptforPlateorMatrixIDTag.SHOW_NONCONTROL.matches(taskOptions.get(taskOptionKey))) {
            showNonControl = true;
        }

        // Maps each plate ID to its record count, e.g. records with IDs A, A, B give {A=2, B=1};
        // with showNonControl the map also holds keys of the form A + suffix for non-control
        // counts.
        Map<String, Long> plateIdToFillSize = getPlateIdToFillSize(destinationPlateIdField, aliquotingRecs);
        // Strip out any blank plate IDs
        plateIdToFillSize.remove("");
        plateIdToFillSize.remove(null);

        // The suffixed non-control keys also count here, so with showNonControl a single plate
        // holding non-control records, e.g. {A=2, APlateNonControlFillSize=1}, reaches the table
        // prompt; zero or one plain ID takes the single-prompt path.
        if (plateIdToFillSize.size() > 1) {
            return setPlateIdOnMultiplePlates(aliquotingRecs, previousPlateId, plateIdToFillSize);
        } else {
            return setPlateIdOnOnePlate(aliquotingRecs, previousPlateId);
        }
	}

    /**
     * Applies one plate ID to every record: it offers to keep previousPlateId when that is not
     * blank and otherwise asks for a new ID. Under uniqueness it rejects an ID already used by a
     * Plate record, then writes the ID and saves it as an option.
     */
    private PluginResult setPlateIdOnOnePlate(List<DataRecord> aliquotingRecs, String previousPlateId) throws Exception {
        String plateId = null;

        if (!StringUtils.isBlank(previousPlateId)) {
            // Offer to reuse existing plate id
            String title = "Change Plate ID?";
            String message = "Enter a new Plate ID or keep the previously entered one?";
            String[] buttonList = new String[] { "Keep \"" + previousPlateId + "\"", "Enter new Plate ID" };
            // Index of the Keep button; any other returned selection falls through to the input
            // prompt.
            int keepSelectionIndex = 0;

            int selection = clientCallback.showOptionDialog(title, message, buttonList, keepSelectionIndex);
            if (keepSelectionIndex == selection) {
                plateId = previousPlateId;
            }
        }

        if (plateId == null) {
            // Repeats until a non-empty value is given, and a null from the dialog cancels through
            // CancelException; whitespace-only input passes, since isEmpty rather than isBlank is
            // checked.
            do {
                plateId = clientCallback.showInputDialog("Enter Plate ID");
                if (plateId == null) { // cancel
                    throw new CancelException();
                }
            } while (StringUtils.isEmpty(plateId));
        }

        // Escaping keeps a quote inside the entered ID from ending the string literal in the where
        // clause.
        String whereClause = "PLATE.PLATEID = '" + ReportTerm.escapeValue(plateId) + "'";
        // Any existing Plate with this ID stops the plugin with an exception before anything is
        // written, including when the previous ID was kept.
        if(enforcePlateIdUniqueness) {
            List<DataRecord> matchingPlatesIfAny = dataRecordManager.queryDataRecords("Plate", whereClause, user);
            if( ! matchingPlatesIfAny.isEmpty()) {
                throw new Exception("Plate ID already exists and cannot be used when uniqueness is enforced.");
            }
        }
        // One value per record, e.g. three records and ID P7 give [P7, P7, P7].
        List<Object> plateIdList = Collections.nCopies(aliquotingRecs.size(), plateId);
        new DataRecordUtilManager(managerContext).setValuesForRecords(aliquotingRecs, destinationPlateIdField, plateIdList);
        checkAborted();

        // The ELN path re-reads the entry options, adds the ID, and saves both the options and the
        // entry; outside ELN the ID is stored as a task option.
        if(isELN()) {
            Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
            options.put(ENTERED_PLATE_ID, plateId);
            notebookExperiment.setEntryOptions(experimentEntry, options, user);
            notebookExperiment.setExperimentEntry(experimentEntry, user);
        } else {
            task.setTaskOption(ENTERED_PLATE_ID, plateId);
        }
        return new PluginResult();
    }

    /**
     * Shows one table row per distinct plate ID and loops until the rows pass validation. On first
     * entry every row needs an ID, and under uniqueness the entered IDs must not repeat or match
     * an existing Plate record. It then maps each record's current ID to its entered ID and writes
     * the result.
     */
    private PluginResult setPlateIdOnMultiplePlates(List<DataRecord> aliquotingRecs, String previousPlateId, Map<String, Long> plateIdToFillSize) throws RemoteException, ServerException, NotFound, IoError {
        boolean plateIdReentry = StringUtils.isNotBlank(previousPlateId);
        DataFieldDefinitions formLayout = getPlateIdPromptLayout(plateIdReentry);

        List<Map<String, Object>> plateIdInfoList = new ArrayList<>();

        // Rows follow the HashMap key order, so plates are not listed in any sorted order.
        for(String currentPlateId : plateIdToFillSize.keySet()) {
            // When showing non-control counts, keys carrying the non-control size suffix are not plates of their own, so skip them.
            if(this.showNonControl && currentPlateId.contains(PROMPT_PLATE_NON_CONTROL_FILL_SIZE)) continue;

            Map<String, Object> plateIdInfo = new HashMap<>();
            plateIdInfoList.add(plateIdInfo);
            plateIdInfo.put(PROMPT_CURRENT_PLATE_ID, currentPlateId);
            // The editable column starts as the current ID, so leaving a row untouched keeps that
            // plate's ID.
            plateIdInfo.put(PROMPT_SPECIFIED_PLATE_ID, currentPlateId);
            plateIdInfo.put(PROMPT_PLATE_FILL_SIZE, plateIdToFillSize.get(currentPlateId)); 
            if(this.showNonControl) {
                // Null when the plate has no non-control records, since no suffixed key was
                // counted for it.
                plateIdInfo.put(PROMPT_PLATE_NON_CONTROL_FILL_SIZE, plateIdToFillSize.get(currentPlateId + PROMPT_PLATE_NON_CONTROL_FILL_SIZE)); 
            }
        }

        String messageForExistingPlates = "Enter new plate IDs or keep existing ones. To keep existing ones, you may keep the \"New Plate ID\" field blank.";
        String messageForNewPlates = "Please enter plate IDs for the below listed plates.";

        List<Map<String, Object>> userResponseMapList = null;

        // Keep prompting until the entered plate IDs are fully validated
        boolean passed = false;
        // Declared outside the loop, so a retry overwrites entries by current ID rather than
        // starting empty; keys are the current plate IDs and values are the IDs to apply.
        Map<String, String> currentPlateIdToEnteredId = new HashMap<>();
        while(!passed) {

            // Rebuilt on each pass so duplicates are judged only among the latest answers.
            Set<String> uniquenessCheckEnteredIds = new HashSet<>();

            userResponseMapList = clientCallback.showTableEntryDialog("Enter Plate IDs", 
                (plateIdReentry ? messageForExistingPlates : messageForNewPlates),
                formLayout, 
                plateIdInfoList);
            // A null or empty response counts as cancel and returns an unsuccessful result without
            // writing anything.
            if(userResponseMapList == null || userResponseMapList.isEmpty()) return new PluginResult(false); // User pressed cancel
            passed = true;

            for(Map<String, Object> userResponseMap : userResponseMapList) {

                // A blank entry keeps the current ID when a previous ID exists; on first entry it
                // is an error.
                if(StringUtils.isBlank( (String) userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID) )) {
                    if(plateIdReentry) {
                        currentPlateIdToEnteredId.put((String) userResponseMap.get(PROMPT_CURRENT_PLATE_ID), (String) userResponseMap.get(PROMPT_CURRENT_PLATE_ID));
                        if(enforcePlateIdUniqueness && !uniquenessCheckEnteredIds.add((String) userResponseMap.get(PROMPT_CURRENT_PLATE_ID))) {
                            boolean shouldContinue = displayErrorToUser("Plate Id's must be unique. Please enter in unique plate Id's to continue.");
                            if(!shouldContinue) {
                                return new PluginResult(false); // user willingly quit
                            } else {
                                passed = false;
                                // Passing the user's answers back as the rows makes the next
                                // prompt show their edits instead of the original values; break
                                // skips the remaining rows.
                                plateIdInfoList = userResponseMapList;
                                break;
                            }
                        }
                    } else {
                        boolean shouldContinue = displayErrorToUser("Please enter all plate IDs prior to continuing.");
                        if(!shouldContinue) {
                            return new PluginResult(false); // user willingly quit
                        } else {
                            passed = false;
                            plateIdInfoList = userResponseMapList;
                            break;
                        }
                    }
                } else {
                    currentPlateIdToEnteredId.put((String) userResponseMap.get(PROMPT_CURRENT_PLATE_ID), (String) userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID));
                    if(enforcePlateIdUniqueness) {
                        // Set.add returns false for an ID already entered on another row, e.g. two
                        // rows both set to P9.
                        if(!uniquenessCheckEnteredIds.add((String) userResponseMap.get(PROMPT_SPECIFIED_PLATE_ID))) {
                            boolean shouldContinue = displayErrorToUser("Plate Id's must be unique. Please enter in unique plate Id's to continue.");
                            if(!shouldContinue) {
                                return new PluginResult(false); // user willingly quit
                            } else {
                                passed = false;
                                plateIdInfoList = userResponseMapList;
                                break;
                            }
                        }
                    }
                }
            }

            // Runs after the row scan even when that scan already asked for a retry, and checks
            // every mapped ID against existing Plate records in one query; only the first match is
            // named.
            if(enforcePlateIdUniqueness) {
                List<Object> plateIdList = new ArrayList<>();
                for(String currentPlateId : currentPlateIdToEnteredId.keySet()) {
                    plateIdList.add(currentPlateIdToEnteredId.get(currentPlateId));
                }
                List<DataRecord> existingPlates = dataRecordManager.queryDataRecords("Plate", "PlateId", plateIdList, user);
                if(!existingPlates.isEmpty()) { //then error
                    boolean shouldContinue = displayErrorToUser("Plate ID \"" + existingPlates.get(0).getValue("PlateId", user) + "\" already exists" +
                        " and cannot be used when uniqueness is enforced.");
                    if(!shouldContinue) {
                        return new PluginResult(false); // user willingly quit
                    } else {
                        passed = false;
                        plateIdInfoList = userResponseMapList;
                    }
                }
            }
        }

        //With this accomplished, set the plate ID field on all samples to the newly set plate ID
        List<Object> plateIdsToSet = new ArrayList<>();
        // Values are read per record so the new list lines up with aliquotingRecs, e.g. current
        // [A, A, B] with A→X and B→Y gives [X, X, Y]; a record whose current ID was blank maps to
        // null.
        List<Object> currentPlateIds = dataRecordManager.getValueList(aliquotingRecs, destinationPlateIdField, user);
        // Build the new values in record order so each record gets the ID entered for its current plate
        for(Object currentPlateId : currentPlateIds) {
            plateIdsToSet.add(currentPlateIdToEnteredId.get(currentPlateId));
        }

        new DataRecordUtilManager(managerContext).setValuesForRecords(aliquotingRecs, destinationPlateIdField, plateIdsToSet);
        if(isELN()) {
            Map<String, String> options = notebookExperiment.getEntryOptions(experimentEntry, user);
            // Saves the distinct entered IDs joined by commas, e.g. X,Y; a later run reads that as
            // one previous ID, and the single-plate path would offer it as the Keep choice.
            options.put(ENTERED_PLATE_ID, StringUtils.join(ListUtils.removeDuplicates(plateIdsToSet), ","));
            notebookExperiment.setEntryOptions(experimentEntry, options, user);
            notebookExperiment.setExperimentEntry(experimentEntry, user);
        } else {
            task.setTaskOption(ENTERED_PLATE_ID, StringUtils.join(ListUtils.removeDuplicates(plateIdsToSet), ","));
        }
        return new PluginResult(true);
    }

    /**
     * Returns true only when the OK/Cancel dialog returns Boolean.TRUE, so a null result counts as
     * quitting.
     */
    private boolean displayErrorToUser(String message) throws ServerException, RemoteException {
        return Boolean.TRUE.equals( clientCallback.showOkCancelDialog("Error!", message ));
    }

    /**
     * Counts records per plate ID from the field values and skips nulls. With showNonControl it
     * also counts records whose NewControl is not true, under the plate ID plus the non-control
     * suffix.
     */
    private Map<String, Long> getPlateIdToFillSize(String plateIdField, List<DataRecord> aliquotingRecs) throws RemoteException, ServerException {
        List<Object> plateIdList = dataRecordManager.getValueList(aliquotingRecs, plateIdField, user);

        Map<String, Long> plateIdToFillSize = new HashMap<>();
        for (Object plateId : plateIdList) {
            if (plateId != null) {
                plateIdToFillSize.put(
                    (String) plateId, 
                    plateIdToFillSize.containsKey(plateId) ? plateIdToFillSize.get(plateId) + 1L : 1L);
            }
        }
        if (showNonControl) {
            String nonControlField = "NewControl";
            List<Object> nonControlList = dataRecordManager.getValueList(aliquotingRecs, nonControlField, user);
            // Index i pairs each NewControl value with the plate ID read for the same record, so
            // both value lists must come back in the same record order; e.g. plate P1 with
            // NewControl true, false and null gives P1=3 and P1PlateNonControlFillSize=2.
            for(int i = 0; i < nonControlList.size(); i++) {
                // A null NewControl counts as false.
                boolean nonControlVal = Boolean.TRUE.equals(nonControlList.get(i));
                if(!nonControlVal) {
                    // A null plate ID concatenates as the text null, giving the key
                    // nullPlateNonControlFillSize.
                    String key = ((String) plateIdList.get(i)) + PROMPT_PLATE_NON_CONTROL_FILL_SIZE;
                    plateIdToFillSize.put(
                        key, 
                        plateIdToFillSize.containsKey(key) ? plateIdToFillSize.get(key) + 1L : 1L);
                }
            }
        }
        return plateIdToFillSize;
    }

    /**
     * Builds the table columns keyed by the PROMPT_ names, so they line up with the row maps built
     * in setPlateIdOnMultiplePlates; only the new plate ID column is editable.
     */
    private DataFieldDefinitions getPlateIdPromptLayout(boolean plateIdReentry) throws RemoteException, ServerException {
        
        // Build the table layout used by the plate ID prompt
        FormBuilder formBuilder = new FormBuilder(managerContext);
        Map<String, FormBuilder.FieldDefinitionValues> fieldInfoMap = new HashMap<>();

        // The label and description depend on whether a previous ID exists, matching the two
        // prompt messages.
        FormBuilder.FieldDefinitionValues existingPlateIdField = formBuilder.new FieldDefinitionValues(
            plateIdReentry ? "Current Plate ID          " : "System Defined Plate ID    ");
        existingPlateIdField.setDescription(plateIdReentry ? 
            "Previously defined Plate ID."
            : 
            "This is a system defined Plate ID which should be set to an appropriate value.");
        existingPlateIdField.setEditable(false);
        existingPlateIdField.setFieldType("String");
        existingPlateIdField.setFormOrder(1);
        fieldInfoMap.put(PROMPT_CURRENT_PLATE_ID, existingPlateIdField);

        FormBuilder.FieldDefinitionValues newPlateIdField = formBuilder.new FieldDefinitionValues("New Plate ID              ");
        newPlateIdField.setDescription("A new Plate ID used to take place of the " + (plateIdReentry ? "previously defined" : "system defined") + " Plate ID.");
        newPlateIdField.setEditable(true);
        newPlateIdField.setFieldType("String");
        newPlateIdField.setFormOrder(2);
        fieldInfoMap.put(PROMPT_SPECIFIED_PLATE_ID, newPlateIdField);

        FormBuilder.FieldDefinitionValues plateFillSizeField = formBuilder.new FieldDefinitionValues("Sample Count   ");
        plateFillSizeField.setDescription("Number of samples contained within this plate.");
        plateFillSizeField.setEditable(false);
        plateFillSizeField.setFieldType("Long");
        plateFillSizeField.setFormOrder(3);
        fieldInfoMap.put(PROMPT_PLATE_FILL_SIZE, plateFillSizeField);

        // The non-control column is added only with showNonControl, matching the rows that carry
        // that key.
        if(this.showNonControl) {
            FormBuilder.FieldDefinitionValues plateFillNonControlSizeField = formBuilder.new FieldDefinitionValues("Non-Control Sample Count   ");
            plateFillNonControlSizeField.setDescription("Number of non-control samples contained within this plate.");
            plateFillNonControlSizeField.setEditable(false);
            plateFillNonControlSizeField.setFieldType("Long");
            plateFillNonControlSizeField.setFormOrder(4);
            fieldInfoMap.put(PROMPT_PLATE_NON_CONTROL_FILL_SIZE, plateFillNonControlSizeField);
        }

        formBuilder.addFieldDefinitions(fieldInfoMap, "Plate ID Specification");
        return formBuilder.getDataFieldDefinitions();
    }

    /**
     * Turns each row's values into strings by the field's numeric type code, e.g. a Long 12
     * becomes "12" and a null boolean becomes "false"; null numbers stay null and other types pass
     * through unchanged.
     */
    private List<Map<String, Object>> formatValuesForDisplayWithTableViewer(
        List<Map<String, Object>> valuesMapList,
        DataFieldDefinitions fieldDefinitions
        ) {
        Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<>();
        for(DataFieldDefinition fieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
            fieldNameToDefinitionMap.put(fieldDef.dataFieldName, fieldDef);
        }

        List<Map<String, Object>> mapToReturnList = new ArrayList<>();

        for(Map<String, Object> valuesMap : valuesMapList) {
            Map<String, Object> mapToReturn = new HashMap<>();
            mapToReturnList.add(mapToReturn);

            for(String fieldName : valuesMap.keySet()) {
                // Every key in a row must have a definition, since the looked-up definition is
                // used without a null check.
                switch(fieldNameToDefinitionMap.get(fieldName).dataFieldType) {
                    case 0: { // boolean
                        mapToReturn.put(
                            fieldName,
                            Boolean.toString( Boolean.TRUE.equals( valuesMap.get(fieldName) ) )
                            );
                        break;
                    }
                    case 1: { // double
                        mapToReturn.put(
                            fieldName,
                            ( valuesMap.get(fieldName) != null ) ? Double.toString( (Double) valuesMap.get(fieldName) ) : null
                            );
                        break;
                    }
                    case 4: { // integer
                        mapToReturn.put(
                            fieldName,
                            ( valuesMap.get(fieldName) != null ) ? Integer.toString( (Integer) valuesMap.get(fieldName) ) : null
                            );
                        break;
                    }
                    case 3: { // long
                        mapToReturn.put(
                            fieldName,
                            ( valuesMap.get(fieldName) != null ) ? Long.toString( (Long) valuesMap.get(fieldName) ) : null
                            );
                        break;
                    }
                    case 5: { // short
                            mapToReturn.put(
                                fieldName,
                                ( valuesMap.get(fieldName) != null ) ? Short.toString( (Short) valuesMap.get(fieldName) ) : null
                                );
                            break;
                    }
                    default: {  // other types pass through unchanged
                        mapToReturn.put(fieldName, valuesMap.get(fieldName));
                        break;

                    }
            
                }
            }
        }

        return mapToReturnList;
    }
}
