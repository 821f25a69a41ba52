/*
 * Stand-in for the maker's accession service (not the real one): the numbers and field values of
 * new control samples. A control's SampleId is its type's name, a dash and the next number of the
 * SampleId counter of that name (Negative Control-0001).
 */
package com.renlavex.accessionservice.aliquoting;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlTypeManager {
	private static final int DIGITS = 4;
	private final Server server;

	public ControlTypeManager(ManagerContext managerContext) {
		this.server = managerContext.getDataMgmtServer().getServer();
	}

	/** One new SampleId for each control, in order. */
	public List<String> getControlNumbersForNewControls(List<ControlType> controlTypes, Integer numberOfDigits) {
		AccessionServiceBasicManager accession = new AccessionServiceBasicManager(server);
		List<String> ids = new ArrayList<>();
		for (ControlType type : controlTypes) {
			ids.add(accession.getAffixedIDsInBatch("Sample", "SampleId", 1, type.getControlName() + "-", "",
					numberOfDigits == null ? DIGITS : numberOfDigits, null).get(0));
		}
		return ids;
	}

	/**
	 * The field values of a new record of the data type for each control: its new SampleId, its
	 * OtherSampleId (the control's name), IsControl, the sample type when one is given, and the
	 * extra fields; a field the data type does not have is left out.
	 */
	public List<Map<String, Object>> createControlFieldMapList(List<ControlType> controlTypes, String dataTypeName, String sampleType,
			Map<String, Object> extraFields, Integer numberOfDigits) {
		DataTypeDef def = server.getDataType(dataTypeName);
		List<String> ids = getControlNumbersForNewControls(controlTypes, numberOfDigits);
		List<Map<String, Object>> maps = new ArrayList<>();
		for (int i = 0; i < controlTypes.size(); i++) {
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("SampleId", ids.get(i));
			fields.put("OtherSampleId", controlTypes.get(i).getOtherControlName());
			fields.put("IsControl", true);
			if (sampleType != null) {
				fields.put("ExemplarSampleType", sampleType);
			}
			if (extraFields != null) {
				fields.putAll(extraFields);
			}
			if (def != null) {
				fields.keySet().removeIf(f -> def.getField(f) == null);
			}
			maps.add(fields);
		}
		return maps;
	}
}
