/*
 * Tests the high-throughput pooling plugins through the test host. Before each test, two one-well
 * plates are built, and a four-entry experiment is set up: Plates, Pooling, Normalization, Pooled
 * Samples, each entry depending on the one before. The tests then run entry initialization,
 * validation, a toolbar button or the grabber, and check the records, dialogs and files left
 * behind. Most tests start with plateDetailsInTubeOne, which fills the pooling entry and puts
 * every plate in tube 1, so later validation sees one tube holding two wells.
 */
package com.renlavex.plugin.workflows.poolmaker.highthroughput;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.invocation.NotebookExperimentGrabberPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentGrabberContext;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * High-throughput pooling in the ELN: plates are pooled into tubes (a tube per pool number), the
 * pools are normalized to a target volume and pooled samples are made.
 */
class HTPoolingTest extends LimsTestBase {
	/**
	 * One-letter aliases for the two field types used most, to keep the field lists below short.
	 */
	private static final Field.Type S = Field.Type.STRING;
	private static final Field.Type D = Field.Type.DOUBLE;
	/**
	 * The experiment and its four entries are rebuilt before every test, so no test sees another's
	 * records.
	 */
	private NotebookExperiment experiment;
	private ExperimentEntry plates;
	private ExperimentEntry pooling;
	private ExperimentEntry normalization;
	private ExperimentEntry pooledSamples;
	/**
	 * P-1 holds 30 uL at index ATCACG and P-2 holds 50 uL at index CGATGT, both at 2 ng/uL.
	 */
	private DataRecord p1;
	private DataRecord p2;

	/**
	 * Uses the name for both the field's name and its display name and carries the tag; only the
	 * PoolingDetail and NormalizationDetail fields are built this way.
	 */
	private static Field tagged(String name, Field.Type type, String tag) {
		return new Field(name, type, name, tag, List.of());
	}

	@BeforeEach
	void experiment() throws Exception {
		// Adds the fields a pooled sample is given, such as concentration, total mass and
		// IsPooled, which the validation tests read back from the pool.
		for (Field f : List.of(Field.of("VolumeUnits", S), Field.of("Concentration", D), Field.of("ConcentrationUnits", S), Field.of("TotalMass", D),
				Field.of("OtherSampleId", S), Field.of("ExemplarSampleType", S), Field.of("ContainerType", S), Field.of("IsPooled", Field.Type.BOOLEAN))) {
			server.addField("Sample", f);
		}
		server.defineDataType("Plate", "Plate", Field.of("PlateId", S));
		// SourceSampleRecordId links each well to the sample record that plate() makes for it,
		// stored as the record ID in string form.
		server.defineDataType("PlateWell", "Plate Well", Field.of("PlateId", S), Field.of("SampleId", S), Field.of("RowPosition", S),
				Field.of("ColPosition", S), Field.of("Volume", D), Field.of("VolumeUnits", S), Field.of("Concentration", D),
				Field.of("ConcentrationUnits", S), Field.of("TotalMass", D), Field.of("ExemplarSampleType", S), Field.of("SourceSampleRecordId", S));
		server.defineDataType("PlateWellIndex", "Plate Well Index", Field.of("SampleId", S), Field.of("IndexTag", S));
		// The tags mark PlateId and TubeNumber as the pooling detail's plate and tube fields; the
		// tests set TubeNumber and read PlateId.
		server.defineDataType("PoolingDetail", "Pooling Detail", tagged("PlateId", S, "<!-- HT Pooling Plate ID -->"),
				tagged("TubeNumber", Field.Type.INTEGER, "<!-- HT Pooling Tube Number -->"));
		// TargetVolume is the value the normalization uses; the tests expect 40 here, either from
		// the entry option or set by hand.
		server.defineDataType("NormalizationDetail", "Normalization Detail", tagged("TargetVolume", D, "<!-- ALIQUOT TARGET VOLUME -->"));
		// These parent links let plate() add wells and indexes as children, which wellOf and the
		// tests reach again through getChildrenOfType.
		server.allowChild("Plate", "PlateWell");
		server.allowChild("PlateWell", "PlateWellIndex");
		p1 = plate("P-1", "ATCACG", 30.0);
		p2 = plate("P-2", "CGATGT", 50.0);
		// Commits the plates and samples before they are put into the experiment's entries.
		server.commit();

		experiment = server.addNotebookExperiment("HT Pooling 1", user);
		// Entries are numbered 1 to 4 in the order the workflow runs them.
		plates = experiment.addExperimentTableEntry("Plates", 1, "Plate", user);
		experiment.addRecordsToTableEntry(plates, List.of(p1, p2), user);
		pooling = experiment.addExperimentTableEntry("Pooling", 2, "PoolingDetail", user);
		// Marks this entry as the high-throughput pooling step that the validation tests act on.
		experiment.setEntryOptions(pooling, Map.of("HIGH THROUGHPUT POOLING", ""), user);
		// The dependency chain links each entry to the one before: pooling to plates,
		// normalization to pooling, pooled samples to normalization.
		pooling.addDependency(plates);
		normalization = experiment.addExperimentTableEntry("Normalization", 3, "NormalizationDetail", user);
		// The default target volume "40" is what pooling validation writes into the normalization
		// detail, giving the 40.0 that several tests check.
		experiment.setEntryOptions(normalization, Map.of("HIGH THROUGHPUT NORMALIZATION", "", "DEFAULT TARGET VOLUME FOR HT POOLING", "40"), user);
		normalization.addDependency(pooling);
		// Normalization starts with one empty detail record, and the tests read or set
		// TargetVolume on records().get(0).
		experiment.addRecordsToTableEntry(normalization, List.of(server.addRecord("NormalizationDetail", Map.of(), user)), user);
		pooledSamples = experiment.addExperimentTableEntry("Pooled Samples", 4, "Sample", user);
		pooledSamples.addDependency(normalization);
	}

	/** A plate with one well (A1) holding a new sample with the index; the well has the volume, at 2 ng/uL. */
	private DataRecord plate(String plateId, String indexTag, double volume) throws Exception {
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", plateId), user);
		// Makes the source sample with ID plateId + "-S", the same ID the well and its index
		// carry.
		DataRecord source = sample(plateId + "-S");
		// One well at row A, column 1 holds the given volume at 2 ng/uL, so P-1 holds 60 ng and
		// P-2 holds 100 ng.
		DataRecord well = plate.addChild("PlateWell", Map.of("PlateId", plateId, "SampleId", plateId + "-S", "RowPosition", "A",
				"ColPosition", "1", "Volume", volume, "VolumeUnits", "uL", "Concentration", 2.0, "ConcentrationUnits", "ng/uL",
				"ExemplarSampleType", "Library", "SourceSampleRecordId", String.valueOf(source.getRecordId())), user);
		// The index tag sits under the well; the collision test changes P-2's tag to match P-1's.
		well.addChild("PlateWellIndex", Map.of("SampleId", plateId + "-S", "IndexTag", indexTag), user);
		return plate;
	}

	/** Fills the pooling entry: a detail for each plate of the plate entry, then puts both plates in tube 1. */
	private void plateDetailsInTubeOne() throws Exception {
		// Initialization must pass; it creates one pooling detail for each plate of the plates
		// entry.
		assertTrue(host.entryInitialization(experiment, pooling, user).passed());
		// Every detail goes to tube 1, so both plates are pooled into a single tube.
		for (DataRecord detail : pooling.records()) {
			detail.setDataField("TubeNumber", 1, user);
		}
		// Commits the tube numbers so that the validation run next reads them.
		server.commit();
	}

	@Test
	void entryInitializationGivesThePoolingEntryADetailForEachPlate() throws Exception {
		plateDetailsInTubeOne();
		assertEquals(2, pooling.records().size());
		// Details follow the order in which the plates were added to the plates entry: P-1 first,
		// then P-2.
		assertEquals("P-1", pooling.records().get(0).getStringVal("PlateId", user));
		assertEquals("P-2", pooling.records().get(1).getStringVal("PlateId", user));
	}

	@Test
	void openingANewExperimentInitializesThePoolingEntryWhenTheProtocolAsks() throws Exception {
		// With this experiment option set, opening the notebook fills the pooling entry just as
		// entryInitialization does, giving two details.
		experiment.setNotebookExperimentOptionMap(Map.of("INITIALIZE HT POOLING STEP ON EXPERIMENT LAUNCH", ""), user);
		assertTrue(host.notebookOpened(experiment, user).passed());
		assertEquals(2, pooling.records().size());
	}

	@Test
	void poolingValidationSetsTheDefaultTargetVolumeOnTheNormalization() throws Exception {
		plateDetailsInTubeOne();
		// If the assertion fails, its message lists the dialogs shown so far.
		assertTrue(host.entryValidation(experiment, pooling, user).passed(), String.valueOf(server.shown));
		// The 40.0 comes from the normalization entry's "DEFAULT TARGET VOLUME FOR HT POOLING"
		// option.
		assertEquals(40.0, normalization.records().get(0).getDoubleVal("TargetVolume", user));
	}

	@Test
	void normalizationValidationMakesAPooledSampleOfEachTubeUnderItsSources() throws Exception {
		plateDetailsInTubeOne();
		// Sets the target volume directly instead of running pooling validation to copy in the
		// default.
		normalization.records().get(0).setDataField("TargetVolume", 40.0, user);
		server.commit();
		assertTrue(host.entryValidation(experiment, normalization, user).passed(), String.valueOf(server.shown));
		assertEquals(1, pooledSamples.records().size());
		DataRecord pool = pooledSamples.records().get(0);
		// each of the two wells gives 40 / 2 = 20 uL (40 ng), the pool's mass; they keep 10 and 30 uL
		assertEquals(40.0, pool.getDoubleVal("Volume", user));
		// The two 40 ng portions add up to 80 ng, and 80 ng in 40 uL gives the 2.0 ng/uL checked
		// next.
		assertEquals(80.0, pool.getDoubleVal("TotalMass", user));
		assertEquals(2.0, pool.getDoubleVal("Concentration", user));
		// Pooled sample IDs start with "Pool-"; the rest of the ID is not checked.
		assertTrue(pool.getStringVal("SampleId", user).startsWith("Pool-"));
		// The pool is placed as the single Sample child of plate P-1.
		assertEquals(List.of(pool), List.of(p1.getChildrenOfType("Sample", user)));
		// P-1's well started with 30 uL and gave 20 uL, leaving 10 uL.
		assertEquals(10.0, p1.getChildrenOfType("PlateWell", user)[0].getDoubleVal("Volume", user));
	}

	@Test
	void thePooledSampleHoldsTheMassTakenFromTheWells() throws Exception {
		plateDetailsInTubeOne();
		normalization.records().get(0).setDataField("TargetVolume", 40.0, user);
		// Doubling P-2's concentration to 4 ng/uL makes the two equal 20 uL draws give different
		// masses.
		p2.getChildrenOfType("PlateWell", user)[0].setDataField("Concentration", 4.0, user);
		server.commit();
		assertTrue(host.entryValidation(experiment, normalization, user).passed(), String.valueOf(server.shown));
		DataRecord pool = pooledSamples.records().get(0);
		// 20 uL from each well: 40 ng at 2 ng/uL and 80 ng at 4 ng/uL
		assertEquals(120.0, pool.getDoubleVal("TotalMass", user));
		// 120 ng in 40 uL gives 3 ng/uL.
		assertEquals(3.0, pool.getDoubleVal("Concentration", user));
	}

	@Test
	void theNormalizationButtonExportsTheCalculationPerWell() throws Exception {
		plateDetailsInTubeOne();
		normalization.records().get(0).setDataField("TargetVolume", 40.0, user);
		server.commit();
		// The button is run by its class name on the normalization entry.
		PluginHost.Run run = host.entryToolbarButton(HTPoolingNormalizationExportButton.class.getName(), experiment, normalization, user);
		assertTrue(run.passed());
		// The file name is "Normalization_Details_" followed by the experiment's name and ".csv".
		String csv = new String(server.files.get("Normalization_Details_HT Pooling 1.csv"), StandardCharsets.UTF_8);
		// Three lines: a header plus one row for each of the two wells.
		assertEquals(3, csv.split("\n").length);
		// P-1's row starts with its sample ID, plate ID, row, two position values, 30.0 uL volume
		// and 2.0 concentration; later columns are not checked.
		assertTrue(csv.split("\n")[1].startsWith("P-1-S,P-1,A,1,1,30.0,2.0,"), csv);
	}

	@Test
	void theGrabberNeedsTheIndexBarcodeLicenceSoTheHostDoesNotRunIt() throws Exception {
		// a place after the plate entry, where the grabber would add its pooling entries
		PluginHost.Run run = host.invoke(NotebookExperimentGrabberPlugin.class,
				new NotebookExperimentGrabberContext(host.context(null, user).eln(experiment, null, new ExperimentEntryPosition(null, 5))));
		// A null result means the host never ran the grabber.
		assertNull(run.result(HighthroughputPoolingGrabber.class.getSimpleName()));
		// No entries were added; the experiment still has its four.
		assertEquals(4, experiment.getExperimentEntryList(user).size());
	}

	// ---- the rules the pooling rests on ----

	private DataRecord wellOf(DataRecord plate) throws Exception {
		// Every plate built here has exactly one well, so the first child is that well.
		return plate.getChildrenOfType("PlateWell", user)[0];
	}

	@Test
	void theSameIndexTwiceInATubeFailsThePoolingUnlessTheCheckIsOff() throws Exception {
		plateDetailsInTubeOne();
		// Gives P-2's well the same index as P-1's, while both plates sit in tube 1.
		wellOf(p2).getChildrenOfType("PlateWellIndex", user)[0].setDataField("IndexTag", "ATCACG", user);
		server.commit();
		assertFalse(host.entryValidation(experiment, pooling, user).passed());
		// The last dialog's title names the tube in which the indexes collide.
		assertEquals("Index collisions in tube 1", server.shown.get(server.shown.size() - 1).title());

		// Adds this option to the pooling entry's existing options; with the check turned off,
		// validation passes and goes on to set the 40.0 target volume.
		experiment.addEntryOptions(pooling, Map.of("DISABLE DUPLICATE INDEX CHECK", ""), user);
		assertTrue(host.entryValidation(experiment, pooling, user).passed());
		assertEquals(40.0, normalization.records().get(0).getDoubleVal("TargetVolume", user));
	}

	@Test
	void poolsOfWellsInOtherUnitsOrWithoutATargetVolumeAreNotMade() throws Exception {
		plateDetailsInTubeOne();
		// The normalization detail still has no target volume, so validation fails before any pool
		// is made.
		assertFalse(host.entryValidation(experiment, normalization, user).passed());
		assertEquals("Target volume is not specified", server.shown.get(server.shown.size() - 1).message());

		normalization.records().get(0).setDataField("TargetVolume", 40.0, user);
		// P-1's well stays in uL while P-2's is now in mL, so the two wells' units differ.
		wellOf(p2).setDataField("VolumeUnits", "mL", user);
		server.commit();
		assertFalse(host.entryValidation(experiment, normalization, user).passed());
		assertTrue(server.shown.get(server.shown.size() - 1).message().contains("Volume units are different"));
		// Neither failed validation left a pooled sample behind.
		assertTrue(pooledSamples.records().isEmpty());
	}
}
