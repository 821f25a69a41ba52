/*
 * Drives the save plugins through host.onSave on lists of records and compares each plugin's
 * result list and the last saved values. A Device type set up before each test carries, in each
 * field's description, a marker that selects the check for that field. A refused save leaves the
 * stored row at its earlier values, which a direct SQL select shows.
 */
package com.renlavex.plugin;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Field validation when records are saved. */
class OnSaveTest extends LimsTestBase {

	@BeforeEach
	void deviceType() {
		// The HTML comment in each Field's fourth argument is the marker: IP ADDRESS checks dotted
		// addresses, SINGLE SELECTION refuses several values, and VALIDATE FIELD FORMAT gives a
		// pattern.
		server.defineDataType("Device", "Device", new Field("Address", Field.Type.STRING, "Address", "<!-- IP ADDRESS -->", List.of()),
				new Field("Mode", Field.Type.SELECTION, "Mode", "<!-- SINGLE SELECTION -->", List.of()),
				new Field("Code", Field.Type.STRING, "Code", "<!-- VALIDATE FIELD FORMAT [A-Z]{3} -->", List.of()));
	}

	@Test
	void generalOnSaveRefusesMalformedAddressesAndSeveralSelections() throws Exception {
		DataRecord device = server.addRecord("Device", Map.of("Address", "10.0.0.1"), user);
		// 300 is outside the 0–255 range of an address part, and Fast,Slow is two selections, so
		// both messages come back, Mode first, each ending in a newline.
		device.setDataField("Address", "300.1.2.3", user);
		device.setDataField("Mode", "Fast,Slow", user);
		PluginHost.Run refused = host.onSave(List.of(device), user);
		assertFalse(refused.passed());
		assertEquals(List.of("The field(s) 'Mode' requires a single selected value.\n", "The field(s) 'Address' requires a valid IP address value.\n"),
				refused.result("GeneralOnSave").getResultList());
		// The stored row still has the address given to addRecord and an empty Mode, so neither
		// refused edit was written.
		assertArrayEquals(new Object[] {"10.0.0.1", null}, server.select("SELECT ADDRESS, MODE FROM DEVICE WHERE RECORDID = ?", device.getRecordId()).get(0));
		device.setDataField("Address", "192.168.1.20", user);
		device.setDataField("Mode", "Fast", user);
		assertTrue(host.onSave(List.of(device), user).passed());
		assertEquals("192.168.1.20", server.getRecord(device.getRecordId()).getLastSavedValue("Address", user));
	}

	@Test
	void generalOnSaveCompletesARequestWithoutStatusWhenItsProcessesComplete() throws Exception {
		server.defineDataType("Request", "Request", Field.of("RequestId", Field.Type.STRING), Field.of("Status", Field.Type.STRING));
		server.defineDataType("AssignedProcess", "Assigned Process", Field.of("Status", Field.Type.STRING),
				Field.of("ProcessStepNumber", Field.Type.LONG), Field.of("RequestRecordId", Field.Type.LONG));
		DataRecord request = server.addRecord("Request", Map.of("RequestId", "R-1"), user);
		// The request has one process step and no status; setting that step to Completed completes
		// the request as well.
		DataRecord process = server.addRecord("AssignedProcess", Map.of("ProcessStepNumber", 1L, "RequestRecordId", request.getRecordId()), user);
		process.setDataField("Status", "Completed", user);
		assertTrue(host.onSave(List.of(process), user).passed());
		assertEquals("Completed", server.getRecord(request.getRecordId()).getLastSavedValue("Status", user));
	}

	@Test
	void generalOnSaveScalesPicomolarConcentrationsAThousandTimesBelowNanomolarForTheTotalMass() throws Exception {
		server.addField("Sample", Field.of("Concentration", Field.Type.DOUBLE));
		server.addField("Sample", Field.of("ConcentrationUnits", Field.Type.STRING));
		server.addField("Sample", Field.of("TotalMass", Field.Type.DOUBLE));
		// With 5.0 concentration and 10.0 volume, the nM sample's TotalMass is 5e-5, and the pM
		// one is a thousand times smaller at 5e-8.
		DataRecord nano = server.addRecord("Sample", Map.of("SampleId", "S1", "Volume", 10.0, "ConcentrationUnits", "nM"), user);
		DataRecord pico = server.addRecord("Sample", Map.of("SampleId", "S2", "Volume", 10.0, "ConcentrationUnits", "pM"), user);
		nano.setDataField("Concentration", 5.0, user);
		pico.setDataField("Concentration", 5.0, user);
		assertTrue(host.onSave(List.of(nano, pico), user).passed());
		assertEquals(5e-5, (Double) server.getRecord(nano.getRecordId()).getLastSavedValue("TotalMass", user), 1e-12);
		assertEquals(5e-8, (Double) server.getRecord(pico.getRecordId()).getLastSavedValue("TotalMass", user), 1e-15);
	}

	@Test
	void formattedFieldValidationIsRefusedWithoutItsLicence() throws Exception {
		DataRecord device = server.addRecord("Device", Map.of(), user);
		device.setDataField("Code", "abc", user);
		// Without its licence the format plugin gives no result at all, so abc is saved even
		// though it does not match [A-Z]{3}.
		assertNull(host.onSave(List.of(device), user).result("ValidateFieldOnSave"));
		assertEquals("abc", server.getRecord(device.getRecordId()).getLastSavedValue("Code", user));
	}
}
