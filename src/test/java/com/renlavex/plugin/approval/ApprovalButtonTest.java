/*
 * Checks that the approval button changes nothing when its licence is missing, and that the
 * barcode manager writes CSV files into folders taken from the printer-paths setting, here under a
 * temporary directory made for each test.
 */
package com.renlavex.plugin.approval;

import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.host.Field;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Request approval: the licensed button is refused; the barcode CSV it writes lands in the configured printer folder. */
class ApprovalButtonTest extends LimsTestBase {
	@TempDir
	Path printers;

	@Test
	void approvalButtonNeedsALicenceTheServerDoesNotHave() throws Exception {
		server.defineDataType("Request", "Request", Field.of("RequestId", Field.Type.STRING), Field.of("Approved", Field.Type.BOOLEAN));
		DataRecord request = server.addRecord("Request", Map.of("RequestId", "R1"), user);
		assertNotNull(host.descriptor("ApprovalButton").getPrototype().getPluginFeatureId());
		// No result, Approved still null and nothing in the outbox together show the refused
		// button ran nothing.
		assertNull(host.actionDataField(request, "ChangeApproval", user).result("ApprovalButton"));
		assertNull(request.getDataField("Approved", user));
		assertTrue(server.outbox.isEmpty());
	}

	@Test
	void barcodeCsvGoesToTheFolderTheSettingNamesForTheLocation() throws Exception {
		Path lab2 = Files.createDirectory(printers.resolve("lab2"));
		// The setting's first line is the default folder and a further line maps a location code
		// to a folder, here L2 to lab2.
		server.settings.put("Barcode Printer Paths", printers + "\nL2=" + lab2);
		ManagerContext context = new ManagerContext(host.context(PluginPoint.ACTIONDATAFIELD, user));
		BartenderManager bartender = new BartenderManager(context);
		// The file name comes from the RequestId value, so R1 gives R1.csv in the default folder.
		File main = bartender.createApprovalBarcode(false, List.of(sample("S1"), sample("S,2")), Map.of("RequestId", "R1"), null);
		assertEquals(printers.resolve("R1.csv").toFile(), main);
		// Lines end in CRLF and the value holding a comma is quoted.
		assertEquals("SampleId\r\nS1\r\n\"S,2\"\r\n", Files.readString(main.toPath()));
		File located = bartender.printBarcodes("R2", "PlateId", "L2");
		assertEquals(lab2.resolve("R2.csv").toFile(), located);
		// A name that climbs out of the folder with .. throws.
		assertThrows(Exception.class, () -> bartender.printBarcodes("../R3", "x", null));
	}
}
