/*
 * Builds the aliquoting data model before each test in the subclasses. JUnit runs the parent
 * class's startServer first, so server and user already exist when aliquotingTypes adds Sample
 * fields, defines the plate, storage, experiment and Aliquot types and registers the allowed
 * parent–child links. Tests then build rows with sample and record, and start runs with
 * typedWorkflow, which ties each run to the experiment created here.
 */
package com.renlavex.aliquot;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.BeforeEach;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The aliquoting data types on a fresh stand-in server: samples with volumes and concentrations,
 * plates, storage units, an experiment, and an "Aliquot" type whose fields carry the aliquoting
 * field tags.
 */
public abstract class AliquotingTestBase extends LimsTestBase {
	/**
	 * The one experiment record per test, made at the end of setup, which every typedWorkflow run
	 * refers to.
	 */
	protected DataRecord experiment;

	@BeforeEach
	void aliquotingTypes() {
		// The Sample type defined in LimsTestBase gets the extra position, storage, container and
		// control fields that the aliquoting plugins read and write.
		for (Field f : List.of(Field.of("OtherSampleId", Field.Type.STRING), Field.of("Concentration", Field.Type.DOUBLE),
				Field.of("TotalMass", Field.Type.DOUBLE), Field.of("ExemplarSampleType", Field.Type.STRING),
				Field.of("RowPosition", Field.Type.STRING), Field.of("ColPosition", Field.Type.STRING),
				Field.of("StorageLocationBarcode", Field.Type.STRING), Field.of("ContainerType", Field.Type.STRING),
				Field.of("IsControl", Field.Type.BOOLEAN), Field.of("ConcentrationUnits", Field.Type.STRING))) {
			server.addField("Sample", f);
		}
		// PlateId is tagged ENFORCE UNIQUE PLATE ID; PlateRows and PlateColumns carry the plate
		// size that the tests set or check.
		server.defineDataType("Plate", "Plate", tagged("PlateId", Field.Type.STRING, "ENFORCE UNIQUE PLATE ID"), Field.of("PlateWellCnt", Field.Type.SHORT),
				Field.of("PlateRows", Field.Type.INTEGER), Field.of("PlateColumns", Field.Type.INTEGER));
		server.defineDataType("StorageUnit", "Storage Unit", Field.of("StorageUnitId", Field.Type.STRING),
				Field.of("StorageUnitType", Field.Type.STRING), Field.of("UnitRows", Field.Type.INTEGER),
				Field.of("UnitColumns", Field.Type.INTEGER), Field.of("StorageUnitCapacity", Field.Type.INTEGER));
		server.defineDataType("Experiment", "Experiment", Field.of("ExperimentId", Field.Type.STRING));
		// Every Aliquot field that a plugin must find by role carries its tag through tagged,
		// while the untagged fields are plain extra columns.
		server.defineDataType("Aliquot", "Aliquot", Field.of("OtherSampleId", Field.Type.STRING),
				tagged("SampleId", Field.Type.STRING, "ALIQUOT ORIGINAL SAMPLE ID"),
				tagged("StartingConcentration", Field.Type.DOUBLE, "ALIQUOT STARTING CONCENTRATION"),
				tagged("StartingVolume", Field.Type.DOUBLE, "ALIQUOT STARTING VOLUME"),
				tagged("TargetConcentration", Field.Type.DOUBLE, "ALIQUOT TARGET CONCENTRATION"),
				tagged("TargetVolume", Field.Type.DOUBLE, "ALIQUOT TARGET VOLUME"),
				tagged("SourceVolumeToUse", Field.Type.DOUBLE, "ALIQUOT SOURCE VOLUME TO USE"),
				tagged("DilutantVolumeToUse", Field.Type.DOUBLE, "ALIQUOT DILUTANT VOLUME TO USE"),
				tagged("NumReplicates", Field.Type.LONG, "ALIQUOT NUMBER OF REPLICATES"),
				tagged("DestinationPlateId", Field.Type.STRING, "ALIQUOT DESTINATION PLATE ID"),
				tagged("DestinationWell", Field.Type.STRING, "ALIQUOT DESTINATION WELL POSITION"),
				tagged("DestinationSampleId", Field.Type.STRING, "ALIQUOT DESTINATION SAMPLE ID"),
				tagged("DestinationRack", Field.Type.STRING, "ALIQUOT DESTINATION MATRIX RACK ID"),
				tagged("NewControl", Field.Type.BOOLEAN, "ALIQUOT NEW CONTROL"), Field.of("TargetPlate", Field.Type.STRING),
				tagged("PlateBarcode", Field.Type.STRING, "ACCESSION PLATE ID"),
				tagged("NewPlateId", Field.Type.STRING, "UPDATE PLATE ID WITH FIELD VALUE tag"), tagged("ControlType", Field.Type.STRING, "ALIQUOT CONTROL TYPE"),
				Field.of("ExperimentId", Field.Type.STRING), Field.of("ExperimentType", Field.Type.STRING),
				Field.of("ExperimentRecordId", Field.Type.LONG), Field.of("ActiveWorkflowId", Field.Type.LONG));
		// These links let plates, samples and storage units sit under the experiment, aliquots
		// under their source sample, and wells under a plate.
		for (String child : List.of("Plate", "Sample", "StorageUnit")) {
			server.allowChild("Experiment", child);
		}
		server.allowChild("Sample", "Sample");
		server.allowChild("Plate", "Sample");
		experiment = server.addRecord("Experiment", Map.of("ExperimentId", "EXP-1"), user);
	}

	/**
	 * Wraps the tag in an HTML comment and passes it as the fourth constructor argument, with the
	 * field name repeated as the third and no extra list entries.
	 */
	protected static Field tagged(String name, Field.Type type, String tag) {
		return new Field(name, type, name, "<!-- " + tag + " -->", List.of());
	}

	/**
	 * Both numbers are stored as doubles, and Map.of rejects null values, so every sample made
	 * here has a volume and a concentration.
	 */
	protected DataRecord sample(String sampleId, double volume, double concentration) {
		return server.addRecord("Sample", Map.of("SampleId", sampleId, "Volume", volume, "Concentration", concentration), user);
	}

	/**
	 * Takes alternating field names and values; an odd count fails with an index error and a
	 * non-String name with a class cast error. HashMap lets a later pair override an earlier one
	 * and, unlike Map.of, accepts null values.
	 */
	protected DataRecord record(String type, Object... fieldsAndValues) {
		Map<String, Object> fields = new HashMap<>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			fields.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return server.addRecord(type, fields, user);
	}

	/** A running workflow for the experiment, one task of the data type per option map. */
	@SafeVarargs
	protected final ActiveWorkflow typedWorkflow(String dataTypeName, Map<String, String>... taskOptions) {
		// Each task is a data collection task on the given type and keeps its own options; for
		// example, Map.of() then a tag map gives an option-less first task followed by a tagged
		// second one.
		Workflow workflow = server.addWorkflow("Aliquoting", Map.of(), "Aliquoting");
		for (int i = 0; i < taskOptions.length; i++) {
			workflow.addTask("Task " + (i + 1), "Data Collection", dataTypeName, taskOptions[i]);
		}
		ActiveWorkflow aw = server.launch(workflow, user);
		// Linking the run to the experiment after launch is what lets plugins find the parent for
		// new plates, as CreateAliquotsTest checks.
		aw.setRelatedRecordId(experiment.getRecordId());
		return aw;
	}
}
