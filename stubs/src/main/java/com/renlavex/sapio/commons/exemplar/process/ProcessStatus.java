/* Stand-in for the maker's exemplar library (not the real one): where a tracked record stands at a process step. */
package com.renlavex.sapio.commons.exemplar.process;

public enum ProcessStatus {
	READY("Ready for - "), IN_PROCESS("In Process - "), COMPLETED("Completed - "), FAILED("Failed - "), CANCELLED("Cancelled - ");

	private final String prefix;

	ProcessStatus(String prefix) {
		this.prefix = prefix;
	}

	/** The assigned process's Status text for this status at the step: "In Process - Library Prep". */
	public String text(String stepName) {
		return prefix + stepName;
	}

	/** The status an assigned process's Status text names (its prefix, in any case), or null. */
	public static ProcessStatus of(String text) {
		if (text != null) {
			for (ProcessStatus status : values()) {
				if (text.regionMatches(true, 0, status.prefix, 0, status.prefix.length() - 3)) {
					return status;
				}
			}
		}
		return null;
	}
}
