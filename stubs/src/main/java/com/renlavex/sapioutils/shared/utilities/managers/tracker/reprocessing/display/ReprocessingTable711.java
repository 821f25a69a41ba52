/* Stand-in for the maker's plugin utilities (not the real library): the return points a user may send a sample back to. */
package com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display;

import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReprocessingTable711 {
	private ReprocessingTable711() {
	}

	/** The return points by the option the user sees: "Step n - workflow" (with the attach point when there is one). */
	public static Map<String, DataRecordMapPair> generateReturnPointOptions(List<DataRecordMapPair> returnPoints, ManagerContext managerContext) {
		Map<String, DataRecordMapPair> options = new LinkedHashMap<>();
		for (DataRecordMapPair returnPoint : returnPoints) {
			Map<String, Object> fields = returnPoint.getFields();
			String option = "Step " + fields.get("ProcessPointNumber") + " - " + fields.get("WorkflowName");
			if (fields.get("AttachPointId") != null && !fields.get("AttachPointId").toString().isBlank()) {
				option += " (" + fields.get("AttachPointId") + ")";
			}
			options.put(option, returnPoint);
		}
		return options;
	}
}
