/*
 * Tests formula task options. A Sample field tagged "<!-- FORMULA ... -->" gets its value from
 * variables defined in the task's FORMULA option on entry, or in its FORMULA BUTTON option when
 * the button is pressed. Scripts are ";"-separated assignments that may use NUMBER OF SAMPLES,
 * comparisons that count as 1 or 0, IF/THEN/ELSE chains and [Field] references. Using an undefined
 * variable fails the entry and shows an error.
 */
package com.renlavex.plugin.workflows.formula;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FormulaTest extends LimsTestBase {

	@Test
	void formulaFieldsAreComputedOnEntryAndByTheButton() throws Exception {
		// Dilution is computed as variable b times the record's own Volume.
		server.addField("Sample", new Field("Dilution", Field.Type.DOUBLE, "Dilution", "<!-- FORMULA b * [Volume] -->", List.of()));
		DataRecord s1 = server.addRecord("Sample", Map.of("SampleId", "S-1", "Volume", 2.0), user);
		DataRecord s2 = server.addRecord("Sample", Map.of("SampleId", "S-2", "Volume", 3.0, "Dilution", 1.0), user);
		// With two samples, a = 2. (2 > 1) is 1 and (2 <= 1) is 0, so b = 1*2*10 + 0 = 20.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("FORMULA", "a = NUMBER OF SAMPLES; b = (a > 1) * a * 10 + (a <= 1);",
				"FORMULA BUTTON", "b = 5;"));
		ActiveTask task = aw.getActiveTaskList().get(0);
		task.addAttachedDataRecords(List.of(s1, s2));
		assertTrue(host.taskEntry(aw, task, user).plugins().contains(CalculateFormulaEntryEarly.class.getName()));
		// S1 gets 20 * 2.0 = 40.0.
		assertEquals(40.0, s1.getDoubleVal("Dilution", user));
		// S2 already had Dilution 1.0, and the test expects entry to leave that value as it was.
		assertEquals(1.0, s2.getDoubleVal("Dilution", user));
		assertTrue(host.taskButton(PluginPoint.TASKFORMTOOLBAR, "CalculateFormulaTaskButton", aw, task, user).passed());
		// The button sets b = 5, so S2 gets 5 * 3.0 = 15.0.
		assertEquals(15.0, s2.getDoubleVal("Dilution", user));
	}

	@Test
	void formulasBranchOnConditionsAndFailOnUndefinedVariables() throws Exception {
		// Dilution takes the value of the variable c.
		server.addField("Sample", new Field("Dilution", Field.Type.DOUBLE, "Dilution", "<!-- FORMULA c -->", List.of()));
		DataRecord s1 = sample("S-1");
		// a = 3 is not above 5 but is above 2, so c = 2 * 3 = 6. The second task's script uses b,
		// which it never defines.
		ActiveWorkflow aw = workflow(Map.of(), Map.of("FORMULA", "a = 3; c = IF a > 5 THEN 1 ELSE IF a > 2 THEN 2 * a ELSE 0;"),
				Map.of("FORMULA", "a = b + 1;"));
		List<ActiveTask> tasks = aw.getActiveTaskList();
		tasks.get(0).addAttachedDataRecords(List.of(s1));
		assertTrue(host.taskEntry(aw, tasks.get(0), user).passed(), String.valueOf(server.shown));
		assertEquals(6.0, s1.getDoubleVal("Dilution", user));
		tasks.get(1).addAttachedDataRecords(List.of(s1));
		assertFalse(host.taskEntry(aw, tasks.get(1), user).passed());
		// Shows the exact error text for the undefined variable, and the entry does not pass.
		assertEquals("Variable b has not yet been defined!", shown("error").get(0));
	}
}
