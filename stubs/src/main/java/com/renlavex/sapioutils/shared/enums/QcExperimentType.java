/*
 * Stand-in for the maker's plugin utilities (not the real library): the kinds of QC experiment. A
 * kind is switched on in a QC configuration by a field "(prefix)Enable" of the QCConfig data type;
 * in the stand-in the experiment is named as its prefix, and its data is kept in the types
 * "(name)QCDatum" and "(name)Reagent".
 */
package com.renlavex.sapioutils.shared.enums;

import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.LinkedHashSet;
import java.util.Set;

public class QcExperimentType {
	private final String experimentName;

	private QcExperimentType(String experimentName) {
		this.experimentName = experimentName;
	}

	/** The prefixes of the QCConfig type's "(prefix)Enable" fields. */
	public static Set<String> getPossiblePrefixes(ManagerContext managerContext) {
		Set<String> prefixes = new LinkedHashSet<>();
		DataTypeDef config = managerContext.getDataMgmtServer().getServer().getDataType("QCConfig");
		if (config != null) {
			for (Field f : config.getFields()) {
				if (f.name().endsWith("Enable") && f.name().length() > "Enable".length()) {
					prefixes.add(f.name().substring(0, f.name().length() - "Enable".length()));
				}
			}
		}
		return prefixes;
	}

	public static String getExperimentNameForPrefix(String prefix) {
		return prefix;
	}

	public static QcExperimentType getExperimentTypeForExperimentString(String experimentName) {
		return experimentName == null ? null : new QcExperimentType(experimentName);
	}

	public String getQCDataTypeName() {
		return experimentName + "QCDatum";
	}

	public String getReagentDataTypeName() {
		return experimentName + "Reagent";
	}
}
