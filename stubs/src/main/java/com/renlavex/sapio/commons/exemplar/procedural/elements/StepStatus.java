/* Stand-in for the maker's exemplar library (not the real one): where a step stands: not yet open, open for work, or submitted. */
package com.renlavex.sapio.commons.exemplar.procedural.elements;

public enum StepStatus {
	DISABLED, AVAILABLE, COMPLETE
}
