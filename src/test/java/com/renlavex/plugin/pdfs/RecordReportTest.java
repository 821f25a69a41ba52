/*
 * Configures an ExemplarConfig that grants the record report to the Lab group for Sample records,
 * presses the report button on two samples, and reads the saved PDF back with the lowagie
 * PdfReader and text extractor. Each record gets its own page, headed with its name and Report and
 * showing its field values. A record whose type is not on the configured list gets no report at
 * all.
 */
package com.renlavex.plugin.pdfs;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.renlavex.LimsTestBase;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.host.Field;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The record report: a PDF with a page of fields for each selected record, for the groups and types the configuration names. */
class RecordReportTest extends LimsTestBase {

	@Test
	void reportButtonWritesAPdfThatNamesEachRecordAndItsValues() throws Exception {
		server.defineDataType("ExemplarConfig", "Configuration", Field.of("RecordReportAccessGroups", Field.Type.STRING),
				Field.of("RecordReportDataTypeList", Field.Type.STRING));
		server.addRecord("ExemplarConfig", Map.of("RecordReportAccessGroups", "Lab", "RecordReportDataTypeList", "Sample"), user);
		DataRecord s1 = server.addRecord("Sample", Map.of("DataRecordName", "Alpha", "SampleId", "S1", "Volume", 1.5), user);
		DataRecord s2 = server.addRecord("Sample", Map.of("DataRecordName", "Beta", "SampleId", "S2"), user);
		assertTrue(host.recordButton(PluginPoint.FORMTOOLBAR, "GenerateDataRecordReport", List.of(s1, s2), user).passed());
		// The report is stored in the server's files under the name Record Report.pdf.
		PdfReader pdf = new PdfReader(server.files.get("Record Report.pdf"));
		assertEquals(2, pdf.getNumberOfPages());
		String first = new PdfTextExtractor(pdf).getTextFromPage(1);
		String second = new PdfTextExtractor(pdf).getTextFromPage(2);
		// Page one must hold Alpha's heading, its SampleId and its Volume of 1.5.
		assertTrue(first.contains("Alpha Report") && first.contains("S1") && first.contains("1.5"), first);
		assertTrue(second.contains("Beta Report") && second.contains("S2"), second);

		server.defineDataType("Plate", "Plate", Field.of("PlateId", Field.Type.STRING));
		DataRecord plate = server.addRecord("Plate", Map.of("PlateId", "P1"), user);
		// Plate is not in RecordReportDataTypeList, so pressing the button on a plate runs
		// nothing.
		assertTrue(host.recordButton(PluginPoint.FORMTOOLBAR, "GenerateDataRecordReport", List.of(plate), user).ran().isEmpty());
	}
}
