/*
 * Plays scenario lines against the aliquoting step definitions by matching them to the step
 * annotations' expressions, with no Cucumber runner. A world built on the host and user holds
 * records by test id; later lines and assertions find what earlier steps made there, such as the
 * notebook experiment NB1.
 */
package com.renlavex.generic.cucumber.commonsteps;

import com.renlavex.aliquot.AliquotingTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentTableEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.host.Field;
import com.renlavex.sapio.commons.testdriver.cucumber.CucumberExemplarWorld;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The aliquoting steps run as a scenario would: each line goes to the step whose expression it matches, in a world on the test's server. */
class AliquotingCommonStepsTest extends AliquotingTestBase {

	/**
	 * Finds the first public method, in the order getMethods returns them, whose Given or Then
	 * expression matches the whole line and whose parameter count equals its group count, and
	 * calls it with the captured groups as strings.
	 */
	private static void step(Object glue, String line) throws Throwable {
		for (Method m : glue.getClass().getMethods()) {
			Given given = m.getAnnotation(Given.class);
			Then then = m.getAnnotation(Then.class);
			// A method with both annotations is matched only by its Given expression; methods with
			// neither get no matcher and are passed over.
			Matcher matcher = given != null || then != null ? Pattern.compile(given != null ? given.value() : then.value()).matcher(line) : null;
			// Comparing the group count with the parameter count keeps invoke from being called
			// with the wrong number of arguments when an expression matches a line.
			if (matcher != null && matcher.matches() && matcher.groupCount() == m.getParameterCount()) {
				Object[] args = new Object[matcher.groupCount()];
				for (int i = 0; i < args.length; i++) {
					args[i] = matcher.group(i + 1);
				}
				try {
					m.invoke(glue, args);
				} catch (InvocationTargetException e) {
					// Unwrapping rethrows the step's own exception, so an AssertionError from a
					// Then step reaches assertThrows as itself.
					throw e.getCause();
				}
				return;
			}
		}
		fail("No step for: " + line);
	}

	@Test
	void aliquotingToTubesSetsUpTheNotebookAndTheThenStepsCheckTheAliquots() throws Throwable {
		server.defineDataType("ELNSampleDetail", "Sample Detail", Field.of("SampleId", Field.Type.STRING), Field.of("OtherSampleId", Field.Type.STRING),
				tagged("TargetVolume", Field.Type.DOUBLE, "ALIQUOT TARGET VOLUME"),
				tagged("TargetConcentration", Field.Type.DOUBLE, "ALIQUOT TARGET CONCENTRATION"), Field.of("TargetMass", Field.Type.DOUBLE),
				Field.of("NumberOfReplicates", Field.Type.INTEGER), Field.of("SourceVolume", Field.Type.DOUBLE),
				Field.of("SourceVolumeToUse", Field.Type.DOUBLE), Field.of("SourceConcentration", Field.Type.DOUBLE),
				Field.of("DiluentToUse", Field.Type.DOUBLE), Field.of("SourceMass", Field.Type.DOUBLE));
		CucumberExemplarWorld world = new CucumberExemplarWorld(host, user);
		world.dataRecordByTestId.put("S1", sample("S1", 50, 4));
		world.dataRecordByTestId.put("S2", sample("S2", 20, 2));
		AliquotingCommonSteps glue = new AliquotingCommonSteps(world);

		step(glue, "samples S1,S2, aliquot by mass 5, concentration 2, volume 10, to tubes on experiment NB1");
		NotebookExperiment nb = world.getNotebookExperimentByTestId("NB1");
		List<ExperimentEntry> entries = nb.getExperimentEntryList(user);
		assertEquals(List.of("Samples", "Aliquot to Tubes"), entries.stream().map(ExperimentEntry::getExperimentEntryName).toList());
		assertEquals(List.of(world.dataRecordByTestId.get("S1"), world.dataRecordByTestId.get("S2")), nb.getDataRecordsForExperimentEntry(entries.get(0), user));
		// The mass 5 from the step line is stored as the text "5" in the second entry's options
		// under TARGET MASS.
		assertEquals("5", nb.getEntryOptions(entries.get(1), user).get("TARGET MASS"));
		// No detail rows are attached yet, so this error is shown and the next line expects S1 to
		// have no aliquots.
		assertEquals(List.of("No Sample Details found attached to the task"), shown("error"));
		step(glue, "sample S1 has 0 aliquots");

		// the detail row the (licensed, so refused) grabber would have made
		server.allowChild("Sample", "ELNSampleDetail");
		// The parent-child link must be allowed before the detail can be added under S1; its
		// target volume 10.0 and concentration 2.0 are what the later Then step compares.
		DataRecord detail = world.dataRecordByTestId.get("S1").addChild("ELNSampleDetail",
				Map.of("SampleId", "S1", "TargetVolume", 10.0, "TargetConcentration", 2.0, "NumberOfReplicates", 1), user);
		nb.addRecordsToTableEntry((ExperimentTableEntry) entries.get(1), List.of(detail), user);
		server.commit();
		// The aliquot count goes from 0 to 1 across this validation run, per the checks on either
		// side of it.
		assertTrue(glue.runAliquotingDetailsEntryValidationPlugin("NB1").isPassed());
		step(glue, "sample S1 has 1 aliquots");
		step(glue, "sample S1 has target concentration 2.0, and target volume 10.0 for all target aliquots.");
		// The aliquot's volume is not 20.0, so the Then step's assertion fails and step passes
		// that AssertionError on.
		assertThrows(AssertionError.class, () -> step(glue, "sample S1's aliquot has Volume of 20.0"));
	}
}
