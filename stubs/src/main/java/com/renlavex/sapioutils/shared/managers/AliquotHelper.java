/*
 * Stand-in for the maker's plugin utilities (not the real library): ids and fields of new aliquots.
 * An aliquot's SampleId is its source's SampleId, the configured delimiter and the next number
 * not yet used by a sample of the store (S1_1, S1_2, ...).
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliquotHelper {
	/** Fields of a source that its aliquots do not take: its identity, where it sits and how much there is. */
	private static final Set<String> NOT_COPIED = Set.of("RecordId", "DataRecordName", "DateCreated", "CreatedBy", "SampleId", "RowPosition",
			"ColPosition", "StorageLocationBarcode", "Volume", "TotalMass");

	private final ManagerContext managerContext;

	public AliquotHelper(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	private Server server() {
		return managerContext.getDataMgmtServer().getServer();
	}

	/** For each sample's SampleId, the next aliquot number. */
	public Map<String, Integer> getNextSampleIdDigitsForRecords(List<DataRecord> samples) throws RemoteException {
		List<String> ids = new ArrayList<>();
		for (DataRecord sample : samples) {
			ids.add(sample.getStringVal("SampleId", managerContext.getUser()));
		}
		return getNextSampleIdDigits(ids);
	}

	/** For each SampleId, one more than the highest aliquot number a sample of the store has under it (1 when none). */
	public Map<String, Integer> getNextSampleIdDigits(List<?> sampleIds) throws RemoteException {
		String delimiter = ExemplarConfig.getSampleDelimiter(managerContext);
		Map<String, Integer> next = new HashMap<>();
		for (Object sampleId : sampleIds) {
			if (sampleId == null) {
				continue;
			}
			String id = sampleId.toString();
			int highest = 0;
			Pattern aliquot = Pattern.compile(Pattern.quote(id + delimiter) + "(\\d+)");
			List<Object[]> rows = server().select("SELECT \"SAMPLEID\" FROM \"SAMPLE\" WHERE \"SAMPLEID\" LIKE ?", id + delimiter + "%");
			for (Object[] row : rows) {
				Matcher m = aliquot.matcher(String.valueOf(row[0]));
				if (m.matches()) {
					highest = Math.max(highest, Integer.parseInt(m.group(1)));
				}
			}
			next.put(id, highest + 1);
		}
		return next;
	}

	/** The next number of the sample id sequence (the ids of controls and other new samples). */
	public String getSampleIdSequenceNumber() {
		return new AccessionServiceBasicManager(server()).getAffixedIDsInBatch("Sample", "SampleIdSequence", 1, "", "", null, null).get(0);
	}

	/** The source's fields that a record of the destination type has, without those an aliquot does not take. */
	public Map<String, Object> mapFieldsToAliquotFields(Map<String, Object> sourceFields, String sourceDataTypeName, String destinationDataTypeName) {
		DataTypeDef destination = server().getDataType(destinationDataTypeName);
		Map<String, Object> fields = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : sourceFields.entrySet()) {
			if (!NOT_COPIED.contains(e.getKey()) && (destination == null || destination.getField(e.getKey()) != null)) {
				fields.put(e.getKey(), e.getValue());
			}
		}
		return fields;
	}

	/**
	 * One new aliquot of each sample, its child, with the sample's fields, the next aliquot id and
	 * the sample's volume; the lists are in the samples' order.
	 */
	public List<List<DataRecord>> createSampleAliquots(List<DataRecord> samples) throws RemoteException {
		User user = managerContext.getUser();
		Map<String, Integer> digits = getNextSampleIdDigitsForRecords(samples);
		String delimiter = ExemplarConfig.getSampleDelimiter(managerContext);
		List<List<DataRecord>> aliquots = new ArrayList<>();
		for (DataRecord sample : samples) {
			Map<String, Object> sourceFields = sample.getFields(user);
			String sampleId = (String) sourceFields.get("SampleId");
			Map<String, Object> fields = mapFieldsToAliquotFields(sourceFields, sample.getDataTypeName(), "Sample");
			fields.put("SampleId", sampleId + delimiter + digits.get(sampleId));
			digits.put(sampleId, digits.get(sampleId) + 1);
			if (sourceFields.get("Volume") != null && hasField("Volume")) {
				fields.put("Volume", sourceFields.get("Volume"));
			}
			DataRecord aliquot = sample.addChild("Sample", user);
			aliquot.setFields(fields, user);
			aliquots.add(new ArrayList<>(List.of(aliquot)));
		}
		return aliquots;
	}

	private boolean hasField(String fieldName) {
		DataTypeDef sample = server().getDataType("Sample");
		return sample != null && sample.getField(fieldName) != null;
	}
}
