/*
 * Cucumber step definitions that set up and run sample aliquoting on a notebook experiment, then
 * check the resulting child records. The aliquot step adds the given sample records to a Samples
 * table entry and adds aliquoting entries that carry the target criteria as entry options. It then
 * runs server plugins in a fixed order for tubes or plates, committing records between steps. The
 * plate mapping template step only records a name in plateTemplateId, which later steps read, so
 * it must run before the aliquot step to have any effect. Helper methods find entries by
 * option-key regex or by data type substring, and build plugin contexts from the world's user and
 * server.
 */
package com.renlavex.generic.cucumber.commonsteps;

import com.renlavex.aliquot.create.CreatePlateSubmit;
import com.renlavex.aliquot.create.CreateSamplesSubmit;
import com.renlavex.aliquot.platetemplate.ApplyPlateMappingTemplate;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentFormEntry;
import com.renlavex.api.eln.experimententry.ExperimentPluginEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginContextBuilder;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.EnbPredefinedFieldManager;
import com.renlavex.plugin.workflows.aliquotmaker.AliquotMakerGrabberPlugin;
import com.renlavex.plugin.workflows.aliquotmaker.SaveData;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.testdriver.cucumber.CucumberExemplarWorld;
import com.renlavex.sapioelnutils.enums.ElnBaseDataType;
import com.renlavex.tags.aliquoting.AliquotMakerPlateSizeTag;
import com.renlavex.tags.aliquoting.SetUpAliquotsTag;

import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Assertions;

public class AliquotingCommonSteps {
    /**
     * Every step reads the user, managers and test-id maps from the world passed here. The only
     * other state kept is plateTemplateId and serverPluginMan.
     */
    public AliquotingCommonSteps(final CucumberExemplarWorld exemplarWorld) {
        eWorld = exemplarWorld;
    }

    private CucumberExemplarWorld eWorld;

    /**
     * The criteria group accepts only "mass N, concentration N, volume N" or "no criteria", for
     * example "samples S1,S2, aliquot by mass 5, concentration 20, volume 10, to tubes on
     * experiment NB1". The sample list is split on commas without trimming, so it must be written
     * with no spaces, as in "S1,S2".
     */
    @Given("^samples (.+), aliquot by (mass \\d+, concentration \\d+, volume \\d+|no criteria), to (.+) on experiment (.+)$")
    public void aliquot(String commaDelimitedListOfSampleTestIds,
                        String criteria,
                        String aliquotingType,
                        String notebookTestId) throws Throwable {
        // Set plugin autostore commit to true so we can run plugins without saving
        eWorld.testMan.setPluginAutoStoreCommit(true);
        // Store any unstored records and commit
        eWorld.dataRecordManager.storeAndCommit("", null, eWorld.user);
        //--------------------- Create test data ------------------------------
        //Add provided samples to notebook experiment
        addSamplesToNotebook(commaDelimitedListOfSampleTestIds, notebookTestId);
        // Only the plates branch uses this reference, to run the template plugin. Every other
        // helper fetches the experiment again by test id.
        var notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);

        //Get list of RecordModel from passed in test ids
        getRecsFromCommaList(commaDelimitedListOfSampleTestIds);

        //Get options from provided criteria
        Map<String, String> criteriaMap = getCritereaOptions(criteria);
        //Add aliquot entries
        addAliquotEntries(aliquotingType, notebookTestId, criteriaMap);

        //--------------------- Run aliquoting plugin flow  ------------------------------
        switch (aliquotingType.toLowerCase()) {
            // Tube aliquots using the Sample data type
            case "tubes" -> {
                // Run aliquoting grabber plugin to set up aliquots
                runAliquotingGrabberPlugin(notebookTestId);
                // commit any data records created
                eWorld.dataRecordManager.storeAndCommit("", null, eWorld.user);
                // run the validation plugin to create sample detail records
                runAliquotingDetailsEntryValidationPlugin(notebookTestId);
            }
            // Plate aliquots using the Plate data type
            case "plates" -> {
                // When applyPlateTemplate has recorded a name, ApplyPlateMappingTemplate runs
                // first on the entry that carries the plate-size option.
                // runPlateMakerSaveDataPlugin then passes null to SaveData instead of its own well
                // assignments.
                if (this.plateTemplateId != null) {
                    runApplyPlateTemplatePlugin(notebookExperiment);
                }
                // run the Plate Maker Save Data plugin to create plate records
                runPlateMakerSaveDataPlugin(notebookTestId);
                // run the validation plugin to create sample detail records
                runAliquotingDetailsEntryValidationPlateCreationPlugin(notebookTestId);
            }
            // Pool aliquots
            case "pools" -> {}
            // Sample pool aliquots
            case "plate pools" -> {}

            default -> throw new Error("Invalid aliquoting type parameter. Use 'tubes', 'plates', 'pools', or 'plate pools'");
        }
        // Commit any created records
        eWorld.dataRecordManager.storeAndCommit("", null, eWorld.user);
        // TODO make assertions
    }


    /**
     * Null means no template. Only applyPlateTemplate assigns it and nothing here sets it back, so
     * a name stays in effect for every later step on this instance. It is read by aliquot, both
     * entry builders and runPlateMakerSaveDataPlugin.
     */
    String plateTemplateId = null;
    /**
     * The name is only stored here. It reaches the notebook only when the aliquot step later
     * builds entry options, so this step must come first in a scenario.
     */
    @Given("^when plate mapping template (.+) is applied$")
    public void applyPlateTemplate(String templateName) throws Throwable {
        plateTemplateId = templateName;
    }

    // BEGIN - Assertion Steps
    @Then("^sample (.+) has (.+) aliquots$")
    public void thenSampleHasNumberOfAliquots(String sampleTestId, String numberOfExpectedAliquots) throws Throwable {
        //validate that the sample has the expected number of aliquots and matching detail records
        var record = eWorld.dataRecordByTestId.get(sampleTestId);
        // The children are read from the server at call time, so this step sees whatever the
        // earlier plugin runs and commits created.
        DataRecord[] children = record.getChildren(eWorld.user);
        List<DataRecord> detailChildren = new ArrayList<>();
        List<DataRecord> sampleChildren = new ArrayList<>();

        String recordSampleId = record.getDataField("SampleId",eWorld.user).toString();

        for(var child : children) {
            //if child is a detail record for this sample, adds it to the list of detail children
            String childSampleId = child.getDataField("SampleId",eWorld.user).toString();
            // A detail record is matched when its type name merely contains ELNSampleDetail and
            // its SampleId equals the parent's, ignoring case.
            if(child.getDataTypeName().contains("ELNSampleDetail") ){
                if (childSampleId.equalsIgnoreCase(recordSampleId)) {
                    detailChildren.add(child);
                }
            }
            //if child is an aliquot sample of this sample, adds it to the list of sample children
            else if (child.getDataTypeName().equalsIgnoreCase("Sample") && childSampleId.contains(recordSampleId + "_")) {
                    sampleChildren.add(child);
            }
        }

        // Both counts must equal the expected number. With expected "2", two aliquots with two
        // detail records pass, but two aliquots with one detail record fail. Non-numeric text
        // makes parseInt throw NumberFormatException.
        Assertions.assertTrue(sampleChildren.size() == detailChildren.size() && detailChildren.size() == Integer.parseInt(numberOfExpectedAliquots));
    }

    @Then("^sample (.+)'s aliquot has (.+) of (.+)$")
    public void thenSamplesAliquotHasAliquotField(String sampleTestId, String fieldName, String expectedValue) throws Throwable {
        //validate that each aliquot of the sample has the expected field value
        var record = eWorld.dataRecordByTestId.get(sampleTestId);
        var baseValue = record.getDataField(fieldName,eWorld.user);
        var baseValueStr = baseValue == null ? "" : baseValue.toString();
        DataRecord[] children = record.getChildren(eWorld.user);

        String recordSampleId = record.getDataField("SampleId",eWorld.user).toString();

        for(var child : children) {
            //if child is an aliquot sample of this sample, checks its field value
             String childSampleId = child.getDataField("SampleId",eWorld.user).toString();
            // If no child matches, the loop makes no assertion and the step passes.
            if (child.getDataTypeName().equalsIgnoreCase("Sample") && childSampleId.contains(recordSampleId + "_")) {
                    child.getFields(eWorld.user);
                    var aliquotBaseValue = child.getDataField(fieldName,eWorld.user);
                    // A null field is compared as an empty string, and the comparison ignores case
                    // on the value's toString text. A numeric field must therefore be written in
                    // the form its toString yields.
                    String aliquotBaseValueStr = aliquotBaseValue == null ? "" : aliquotBaseValue.toString();
                    Assertions.assertTrue(expectedValue.equalsIgnoreCase(aliquotBaseValueStr));
            }
        }
    }

    /**
     * The trailing "." in the pattern is a regex wildcard, so the step text needs exactly one
     * character after "aliquots".
     */
    @Then("^sample (.+) has target concentration (.+), and target volume (.+) for all target aliquots.$")
    public void thenSampleHasConcAndVolumeForTargetAliquots(String sampleTestId, String expectedTargetConcentration, String expectedTargetVolume) throws Throwable {
        //validate that each aliquot of the sample has the expected concentration and volume
        var baseRecord = eWorld.dataRecordByTestId.get(sampleTestId);
        var baseRecordSampleId = baseRecord.getDataField("SampleId", eWorld.user).toString();
        var records = baseRecord.getChildren(eWorld.user);
        baseRecord.getFields(eWorld.user);
        // Only Sample children whose SampleId contains the base SampleId plus "_" are checked. As
        // in the other assertion steps, a sample with no aliquots passes without any assertion.
        for (var record : records) {
            record.getFields(eWorld.user);

            if (!record.getDataTypeName().equalsIgnoreCase("Sample")) {
                continue;
            }
            var childSampleId = (String) record.getDataField("SampleId", eWorld.user);
            if (!childSampleId.contains(baseRecordSampleId + "_"))
            {
                continue;
            }
            // Missing concentration or volume become empty strings. Each value is compared by its
            // toString text, ignoring case, against the text captured from the step.
            var concentrationObj = record.getDataField("Concentration", eWorld.user);
            var concentration = concentrationObj == null ? "" : concentrationObj.toString();
            var volumeObj = record.getDataField("Volume", eWorld.user);
            var volume = volumeObj == null ? "" : volumeObj.toString();
            Assertions.assertTrue(expectedTargetConcentration.equalsIgnoreCase(concentration));
            Assertions.assertTrue(expectedTargetVolume.equalsIgnoreCase(volume));
        }
    }
    // END - Assertion Steps

    // BEGIN - Helper Functions
    List<RecordModel> getRecsFromCommaList(String commaDelimitedListOfSampleTestIds) throws RemoteException {
        List<RecordModel> recs = new ArrayList<>();
        for (var sampleTestId : commaDelimitedListOfSampleTestIds.split(",")) {
            var record = (eWorld.dataRecordByTestId.get(sampleTestId));
            if (record != null) {
                recs.add(eWorld.instMan.addExistingRecord(record));
            }
        }
        return recs;
    }

    /**
     * Each call adds a new table entry named Samples, with order 1 and data type Sample, and fills
     * it with the listed records. The entry builders and plugin runners later locate it through
     * getEntryByDataType with "Sample".
     */
    @Given("^Add samples (.+) to notebook (.+)$")
    public void addSamplesToNotebook(String commaDelimitedListOfSampleTestIds, String notebookTestId) throws Exception {
        List<RecordModel> recs = getRecsFromCommaList(commaDelimitedListOfSampleTestIds);
        NotebookExperiment notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);
        notebookExperiment.getNotebookExperimentRoleCandidateList();
        notebookExperiment.getNotebookExperimentRoleAssignment(eWorld.user);


        // getEntryByDataType returns the first entry whose type name contains "Sample", which
        // would also match an ELNSampleDetail entry. The entry added here must therefore come
        // first in the experiment's entry list.
        ExperimentTableEntry samplesEntry = notebookExperiment.addExperimentTableEntry("Samples", 1, "Sample", eWorld.user);
        notebookExperiment.addRecordsToTableEntry(samplesEntry, RecordModelUtil.getDataRecordList(recs), eWorld.user);
    }

    @Given("^Add aliquoting to (tubes|plates|pools|plate pools) entries to notebook (.+)")
    public List<ExperimentEntry> addAliquotEntries(String aliquotingType, String notebookTestId, Map<String, String> critera) throws Exception {
        List<ExperimentEntry> addedEntries = new ArrayList<>();
        boolean aliquotingToTubes = false;
        boolean aliquotingToPlates = false;
        boolean aliquotingToPools = false;
        boolean aliquotingToPlatePools = false;
        // Exactly one flag is set for a valid type. Any other value throws before the experiment
        // is touched.
        switch(aliquotingType.toLowerCase()) {
            case "tubes" -> {
                aliquotingToTubes = true;
            }
            case "plates" -> {
                aliquotingToPlates = true;
            }
            case "pools" -> {
                aliquotingToPools  = true;
            }
            case "plate pools" -> {
                aliquotingToPlatePools = true;
            }
            default -> throw new Error("Invalid aliquoting type parameter. Use 'tubes', 'plates', 'pools', or 'plate pools'");
        }

        NotebookExperiment notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);
        if( aliquotingToPlates ) {
            // add plugin entry
            var pluginEntry = addAliquotingPluginEntry(notebookExperiment);
            // add details entry form
            var detailsEntry = addAliquotingDetailsEntry(notebookExperiment, true);

            // The criteria options are placed on both entries, so each carries the TARGET MASS,
            // CONCENTRATION and VOLUME keys when criteria were given.
            notebookExperiment.addEntryOptions(pluginEntry, critera, eWorld.user);
            notebookExperiment.addEntryOptions(detailsEntry, critera, eWorld.user);
            // The details entry is ordered directly after the plugin entry and made dependent on
            // it.
            detailsEntry.setOrder(pluginEntry.getOrder() + 1);

            addedEntries.add(pluginEntry);
            addedEntries.add(detailsEntry);
            detailsEntry.addDependency(pluginEntry);
            detailsEntry.addRelatedEntryId(pluginEntry.getExperimentEntryId());
        }
        if ( aliquotingToTubes ) {
            // add details entry form
            var detailsEntry = addAliquotingDetailsEntry(notebookExperiment, false);
            notebookExperiment.addEntryOptions(detailsEntry, critera, eWorld.user);
            addedEntries.add(detailsEntry);
        }

        notebookExperiment.setExperimentEntryList(addedEntries, eWorld.user);
        eWorld.notebookMan.storeNotebookExperiment(notebookExperiment, null, eWorld.user);
        return addedEntries;
    }

    /**
     * Builds the entry options from the given criteria, with keys such as
     *      [TARGET MASS, 5]
     *      [TARGET CONCENTRATION, 20]
     *      [TARGET VOLUME, 10]
     */
    private Map<String, String> getCritereaOptions(String criterea) {
        // find() searches anywhere in the text, so "no criteria" yields no match and the method
        // returns an empty map.
        Pattern pattern = Pattern.compile("mass (\\d+), concentration (\\d+), volume (\\d+)");
        Matcher matcher = pattern.matcher(criterea);
        Map<String, String> maps = new HashMap<>();
        if (matcher.find()) {
            String mass = matcher.group(1); // The first parenthesized value
            String concentration = matcher.group(2); // The second parenthesized value
            String volume = matcher.group(3); // The third parenthesized value

            maps.put("TARGET MASS",mass);
            maps.put("TARGET CONCENTRATION",concentration);
            maps.put("TARGET VOLUME",volume);
        }
        return maps;
    }


    /**
     * Builds an ELNSampleDetail table entry titled "Aliquot to Tubes" for both modes. It is linked
     * to and dependent on the first entry whose type contains "Sample", so addSamplesToNotebook
     * must have run first. With isPlate, TargetPlate and TargetPosition are added both as field
     * names and as field definitions.
     */
    private ExperimentTableEntry addAliquotingDetailsEntry(NotebookExperiment notebookExperiment, boolean isPlate) throws Exception {
        ExperimentEntry sampleEntry = getEntryByDataType(notebookExperiment, "Sample");

        // Order 2 places this entry after the order-1 Samples entry.
        ExperimentTableEntry aliquotDetailsEntry = notebookExperiment.addExperimentTableEntry("Aliquot to Tubes", 2, "ELNSampleDetail", eWorld.user);
        aliquotDetailsEntry.addRelatedEntryId(sampleEntry.getExperimentEntryId());
        aliquotDetailsEntry.addDependency(sampleEntry);
        aliquotDetailsEntry.setEnbBaseDataType("ELNSampleDetail");

        // Add data fields
        aliquotDetailsEntry.addDataFieldName("SampleId");
        aliquotDetailsEntry.addDataFieldName("OtherSampleId");
        aliquotDetailsEntry.addDataFieldName("TargetVolume");
        aliquotDetailsEntry.addDataFieldName("TargetConcentration");
        aliquotDetailsEntry.addDataFieldName("TargetMass");
        aliquotDetailsEntry.addDataFieldName("NumberOfReplicates");
        aliquotDetailsEntry.addDataFieldName("SourceVolume");
        aliquotDetailsEntry.addDataFieldName("SourceVolumeToUse");
        aliquotDetailsEntry.addDataFieldName("SourceConcentration");
        aliquotDetailsEntry.addDataFieldName("DiluentToUse");
        aliquotDetailsEntry.addDataFieldName("SourceMass");
        if(isPlate) {
            aliquotDetailsEntry.addDataFieldName("TargetPlate");
            aliquotDetailsEntry.addDataFieldName("TargetPosition");
        }

        // add entry options
        Map<String, String> aliquotingOptions = new HashMap<>();
        aliquotingOptions.put("SET UP ALIQUOTS", "");
        // The key embeds the mode, giving "CREATE Plate ALIQUOTS SUBMIT NO SET UP" or "CREATE
        // Sample ALIQUOTS SUBMIT NO SET UP".
        aliquotingOptions.put("CREATE " + (isPlate ? "Plate" : "Sample") + " ALIQUOTS SUBMIT NO SET UP", "");
        aliquotingOptions.put("NUMBER OF REPLICATES", "1");
        aliquotingOptions.put("GENERATE SAMPLE DETAILS RECORDS FOR ALIQUOTED SAMPLES", "");
        aliquotingOptions.put("COMPUTE NORMALIZATIONS", "FROM TARGET MASS AND TARGET CONCENTRATION");
        aliquotingOptions.put("MOVE PROCESS TRACKING TO CHILD SAMPLES", "");
        // The template option is added only when a name was recorded earlier. The plugin entry
        // builder applies the same rule.
        if(this.plateTemplateId != null) {
            aliquotingOptions.put("APPLY PLATE MAPPING TEMPLATE", "USE TEMPLATE [" + this.plateTemplateId  +"]");
        }

        notebookExperiment.addEntryOptions(aliquotDetailsEntry, aliquotingOptions, eWorld.user);

        // A data type definition is created for the entry's own data type name. Its field list is
        // taken from the predefined ELNSampleDetail fields, following the field names added above,
        // and the definition is stored back on the experiment.
        String tempDataType = aliquotDetailsEntry.getDataTypeName();
        eWorld.dataMgmtServer.getDataTypeManager(eWorld.user);
        EnbPredefinedFieldManager pfmm = eWorld.dataMgmtServer.getEnbPredefinedFieldManager(eWorld.user);
        DataTypeDefinition newDataTypeDef = notebookExperiment.createEnbDataTypeDefinition(tempDataType, eWorld.user);
        List<VeloxFieldDefinition<?>> fieldList = new ArrayList<>();
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "SampleId", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "OtherSampleId", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "TargetVolume", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "TargetConcentration", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "TargetConcentration", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "TargetMass", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "NumberOfReplicates", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "SourceVolume", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "SourceVolumeToUse", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "DiluentToUse", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "SourceConcentration", eWorld.user));
        fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "SourceMass", eWorld.user));
        if(isPlate) {
            fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "TargetPlate", eWorld.user));
            fieldList.add(pfmm.getEnbPredefinedFieldDefinition("ELNSampleDetail", "TargetPosition", eWorld.user));
        }
        newDataTypeDef.setVeloxFieldDefinitionList(fieldList, eWorld.user);
        notebookExperiment.storeEnbDataTypeDefinition(newDataTypeDef, eWorld.user);

        return aliquotDetailsEntry;
    }



    /**
     * Adds an order-1 plugin entry named Aliquoting on the Sample type, linked to and dependent on
     * the Samples entry. Its options are what the plate plugin runners search for.
     */
    private ExperimentPluginEntry addAliquotingPluginEntry(NotebookExperiment notebookExperiment) throws Exception {
        ExperimentEntry sampleEntry = getEntryByDataType(notebookExperiment, "Sample");

        ExperimentPluginEntry aliquotPluginEntry = notebookExperiment.addExperimentPluginEntry("Aliquoting", 1, "Sample", eWorld.user);
        aliquotPluginEntry.addRelatedEntryId(sampleEntry.getExperimentEntryId());
        aliquotPluginEntry.addDependency(sampleEntry);

        // add entry options
        Map<String, String> aliquotingOptions = new HashMap<>();
        aliquotingOptions.put("SET UP ALIQUOTS", "");
        aliquotingOptions.put("SET OUTPUT SAMPLE TYPE", "");
        // The 8-row by 12-column size matches the well counter in runPlateMakerSaveDataPlugin.
        // runApplyPlateTemplatePlugin and runPlateMakerSaveDataPlugin locate this entry by
        // matching AliquotMakerPlateSizeTag's regex against option keys.
        aliquotingOptions.put("ALIQUOT MAKER PLATE SIZE", "ROWS (8) COLUMNS (12)");
        aliquotingOptions.put("ENABLE MANUAL ADDITION OF PLATES", "");
        aliquotingOptions.put("SHOW PLATE LAYOUT VIEW", "Sample Info -> (SampleId, Volume, Concentration)");
        aliquotingOptions.put("COMPUTE NORMALIZATIONS", "FROM TARGET MASS AND TARGET CONCENTRATION");
        if(this.plateTemplateId != null) {
            aliquotingOptions.put("APPLY PLATE MAPPING TEMPLATE", "USE TEMPLATE [" + this.plateTemplateId  +"]");
        }

        notebookExperiment.addEntryOptions(aliquotPluginEntry, aliquotingOptions, eWorld.user);
        return aliquotPluginEntry;
    }

    /**
     * Runs ApplyPlateMappingTemplate, found by its class name, on the first entry with an option
     * key matching the plate-size tag regex. The entry is passed to the context as found, without
     * checking for null.
     */
    public PluginResult runApplyPlateTemplatePlugin(NotebookExperiment notebookExperiment) throws Exception {

        ExperimentEntry aliquotingEntry = getEntryBasedOnTag(notebookExperiment, AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE.getRegex().toString());
        serverPluginMan = eWorld.dataMgmtServer.getServerPluginManager(eWorld.user);

        ServerPluginContextBuilder testContextBuilder = ServerPluginContext.builder().user(eWorld.user).notebookExperiment(notebookExperiment).experimentEntry(aliquotingEntry);
        ServerPluginDescriptor desc = serverPluginMan.getPluginDescriptor(ApplyPlateMappingTemplate.class.getName());
        PluginResult result = serverPluginMan.runPlugin(testContextBuilder, desc);
        return result;
    }

    /**
     * Builds well assignments for the plate Save Data plugin unless a template is in use, then
     * runs SaveData on the plate-size-tagged entry.
     */
    public PluginResult runPlateMakerSaveDataPlugin(String notebookTestId) throws Exception {
        String SAMPLE_RECORD_ID_FIELD_NAME = "SampleRecordId";
        String WELL_LOCATION_FIELD_NAME = "WellLocation";
        String PLATE_ID_FIELD_NAME = "PlateId";
        String EXISTING_PLATE_RECORD_ID_FIELD_NAME = "ExistingPlateRecordId";

        NotebookExperiment notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);
        ExperimentEntry aliquotingEntry = getEntryBasedOnTag(notebookExperiment, AliquotMakerPlateSizeTag.ALIQUOT_MAKER_PLATE_SIZE.getRegex().toString());
        ExperimentTableEntry samplesEntry = (ExperimentTableEntry)getEntryByDataType(notebookExperiment,"Sample");
        // Construct aliquot assignments
        List<Object> inputSet = new ArrayList<>();
        // The samples come from the first entry whose type contains "Sample", cast to a table
        // entry, in the order the experiment returns them.
        List<DataRecord> samples = notebookExperiment.getDataRecordsForExperimentEntry(samplesEntry, eWorld.user);
        List<Map<String, Object>> aliquotAssignmentMapList = new ArrayList<>();
        // If plate map template isn't used aliquot assignments should be passed to plugin
        if (this.plateTemplateId == null) {

            // The counter fills a 96-well plate column by column. Index 0 gives PLATE-0 A1, index
            // 7 gives H1, and index 8 wraps to A2. Index 95 is H12. At index 96 the column reaches
            // 13 and resets to 1, so that sample gets PLATE-1 A1.
            int rowNum = 0;
            int colNum = 1;
            int plateNum = 0;
            for (var sample : samples) {
                if (rowNum == 8) {
                    rowNum = 0;
                    colNum++;
                }
                if (colNum == 13) {
                    colNum = 1;
                    plateNum++;
                }
                Map<String, Object> fakeAliquotAssignmentMap = new HashMap<>();
                fakeAliquotAssignmentMap.put(SAMPLE_RECORD_ID_FIELD_NAME, sample.getRecordId());
                fakeAliquotAssignmentMap.put(PLATE_ID_FIELD_NAME, "PLATE-" + plateNum);
                // The row steps once per sample, and the column steps when the row wraps. The well
                // label is the row letter plus the column number, for example rowNum 2 and colNum 5 give "C5".
                fakeAliquotAssignmentMap.put(WELL_LOCATION_FIELD_NAME, Character.toString((char) ('A' + rowNum++)) + colNum);
                aliquotAssignmentMapList.add(fakeAliquotAssignmentMap);
            }
            // The plugin receives a list holding one element: the list of assignment maps.
            inputSet.add(aliquotAssignmentMapList);
        }
        // If plate map template is used aliquot assignments should NOT be passed to plugin.
        else {
            // When a template is in use, SaveData receives null as its user object instead of
            // assignments.
            inputSet = null;
        }

        // The manager is fetched again on every plugin run and stored in the shared field.
        serverPluginMan = eWorld.dataMgmtServer.getServerPluginManager(eWorld.user);
        ServerPluginContextBuilder testContextBuilder = ServerPluginContext.builder().user(eWorld.user).notebookExperiment(notebookExperiment).experimentEntry(aliquotingEntry);
        ServerPluginDescriptor desc = serverPluginMan.getPluginDescriptor(SaveData.class.getName());
        // The user object is how the assignments reach SaveData. It must be set on the descriptor
        // before runPlugin.
        desc.setUserObject(inputSet);
        return serverPluginMan.runPlugin(testContextBuilder, desc);
    }

    @Given("^Run aliquoting to tubes grabber plugin (.+)$")
    public PluginResult runAliquotingGrabberPlugin(String notebookTestId) throws Exception {
        NotebookExperiment notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);
        ExperimentEntry aliquotingEntry = getEntryBasedOnTag(notebookExperiment, SetUpAliquotsTag.SET_UP_ALIQUOTS.getRegex().toString());
        serverPluginMan = eWorld.dataMgmtServer.getServerPluginManager(eWorld.user);

        ServerPluginContextBuilder testContextBuilder = ServerPluginContext.builder().user(eWorld.user).notebookExperiment(notebookExperiment).experimentEntry(aliquotingEntry);
        ServerPluginDescriptor desc = serverPluginMan.getPluginDescriptor(AliquotMakerGrabberPlugin.class.getName());
        PluginResult result = serverPluginMan.runPlugin(testContextBuilder, desc);
        return result;
    }

    /**
     * Runs CreateSamplesSubmit on the first entry whose type name contains ELNSampleDetail. The
     * tubes path runs this after the grabber.
     */
    public PluginResult runAliquotingDetailsEntryValidationPlugin(String notebookTestId) throws Exception {
        NotebookExperiment notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);
        ExperimentEntry aliquotingEntry = getEntryByDataType(notebookExperiment, "ELNSampleDetail");
        serverPluginMan = eWorld.dataMgmtServer.getServerPluginManager(eWorld.user);

        ServerPluginContextBuilder testContextBuilder = ServerPluginContext.builder().user(eWorld.user).notebookExperiment(notebookExperiment).experimentEntry(aliquotingEntry);
        ServerPluginDescriptor desc = serverPluginMan.getPluginDescriptor(CreateSamplesSubmit.class.getName());
        PluginResult result = serverPluginMan.runPlugin(testContextBuilder, desc);
        return result;
    }

    /**
     * Same lookup as the tube validation, but runs CreatePlateSubmit. The plates path runs this
     * after SaveData.
     */
    public PluginResult runAliquotingDetailsEntryValidationPlateCreationPlugin(String notebookTestId) throws Exception {
        NotebookExperiment notebookExperiment = eWorld.getNotebookExperimentByTestId(notebookTestId);
        ExperimentEntry aliquotingEntry = getEntryByDataType(notebookExperiment, "ELNSampleDetail");
        serverPluginMan = eWorld.dataMgmtServer.getServerPluginManager(eWorld.user);

        ServerPluginContextBuilder testContextBuilder = ServerPluginContext.builder().user(eWorld.user).notebookExperiment(notebookExperiment).experimentEntry(aliquotingEntry);
        ServerPluginDescriptor desc = serverPluginMan.getPluginDescriptor(CreatePlateSubmit.class.getName());
        PluginResult result = serverPluginMan.runPlugin(testContextBuilder, desc);
        return result;
    }

    /**
     * Walks entries in list order and returns the first with any option key that fully matches the
     * regex, since String.matches needs the whole key to match. Returns null when none does, and
     * callers use the result without checking.
     */
    public ExperimentEntry getEntryBasedOnTag(NotebookExperiment notebookExperiment, String tagRegex) throws Exception {
        List<ExperimentEntry> entries = notebookExperiment.getExperimentEntryList(eWorld.user);

        for (ExperimentEntry entry : entries) {
            Map<String, String> options = notebookExperiment.getEntryOptions(entry, eWorld.user);
            for (String option : options.keySet()) {
                if (option.matches(tagRegex)) {
                    return entry;
                }
            }
        }
        return null;
    }

   /**
    * Matching is a substring test on the type name, and the first hit wins. "Sample" therefore
    * also matches ELNSampleDetail types, and null comes back when nothing matches.
    */
   public ExperimentEntry getEntryByDataType(NotebookExperiment notebookExperiment, String dataType) throws Exception {
        List<ExperimentEntry> entries = notebookExperiment.getExperimentEntryList(eWorld.user);

        for (ExperimentEntry entry : entries) {
            if (entry.getDataTypeName().contains(dataType)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Copies each named predefined field of the entry's base type onto the entry's data type in a
     * General form, stores the definitions, then reloads the entry. Sample detail fields are
     * numbered from 2 and others from 0, so names [A, B] on a sample detail entry get orders 2 and
     * 3.
     */
    public <T extends ExperimentEntry>T setPredefinedFieldsOnEntry(T experimentEntry,
                                                                   List<String> predefinedFieldNames) throws Exception {
        ElnBaseDataType baseDataType = ElnBaseDataType.getBaseDataTypeEnum(experimentEntry.getDataTypeName());
        int startOrder = ElnBaseDataType.SAMPLE_DETAIL.equals(baseDataType) ? 2 : 0;

        EnbPredefinedFieldManager enbManager = eWorld.dataMgmtServer.getEnbPredefinedFieldManager(eWorld.user);
        DataFieldDefinitionManager dataFieldDefManager = eWorld.dataMgmtServer.getDataFieldDefManager(eWorld.user);
        eWorld.dataMgmtServer.getDataTypeManager(eWorld.user).getDataTypeDefinition(experimentEntry.getDataTypeName());
        DataFieldDefinitions elnDataFieldDefs = eWorld.dataMgmtServer.getDataFieldDefManager(eWorld.user).getDataFieldDefinitions(experimentEntry.getDataTypeName());

        for (String field:predefinedFieldNames) {
            // SerializationUtils.clone makes a deep copy through serialization, so the changes
            // below apply to the copy rather than to the object the manager returned.
            DataFieldDefinition dataFieldDefinition = (DataFieldDefinition) SerializationUtils.clone(enbManager.getEnbPredefinedField(baseDataType.getDataType(), field, eWorld.user));
            dataFieldDefinition.dataTypeName = experimentEntry.getDataTypeName();
            dataFieldDefinition.order = startOrder++;
            dataFieldDefinition.formName = "General";
            elnDataFieldDefs.set(dataFieldDefinition);
        }

        // The General form named on each field is added here. Form entries are also pointed at it,
        // so they show those fields.
        DataForm form = new DataForm(baseDataType.getDataType(), "General", 0);
        elnDataFieldDefs.addDataForm(form);
        if (experimentEntry instanceof ExperimentFormEntry) {
            ExperimentFormEntry formEntry = (ExperimentFormEntry) experimentEntry;
            formEntry.setFormName("General");
        }
        dataFieldDefManager.setEnbDataFieldDefinitions(eWorld.user, elnDataFieldDefs, null);

        // The experiment is reloaded from the notebook manager so the returned entry reflects what
        // was stored. The unchecked cast relies on the server returning the same entry kind as was
        // passed in.
        NotebookExperiment notebookExperiment = eWorld.dataMgmtServer.getNotebookExperimentManager(eWorld.user)
                .getNotebookExperiment(experimentEntry.getNotebookExperimentId(), eWorld.user);
        return (T) notebookExperiment.getExperimentEntry(experimentEntry.getExperimentEntryId(), eWorld.user);
    }
    // END - Helper Functions

    private ServerPluginManager serverPluginMan;
}
