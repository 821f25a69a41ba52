/* Stand-in for the maker's accession service (not the real one): a kind of control sample, with the name its records carry. */
package com.renlavex.accessionservice.aliquoting;

import java.util.Objects;

public class ControlType {
	public static final ControlType POSITIVE_CONTROL = new ControlType("Positive Control", null);
	public static final ControlType NEGATIVE_CONTROL = new ControlType("Negative Control", null);

	private final String controlName;
	private final String otherControlName;

	private ControlType(String controlName, String otherControlName) {
		this.controlName = controlName;
		this.otherControlName = otherControlName;
	}

	/** The control type of the name: positive, negative, or one of its own (NTC, a custom type). */
	public static ControlType getControlType(String controlName) {
		if (POSITIVE_CONTROL.controlName.equalsIgnoreCase(controlName)) {
			return POSITIVE_CONTROL;
		}
		if (NEGATIVE_CONTROL.controlName.equalsIgnoreCase(controlName)) {
			return NEGATIVE_CONTROL;
		}
		return new ControlType(controlName, null);
	}

	/** The same type, its records named otherwise (their OtherSampleId). */
	public ControlType withOtherControlName(String otherControlName) {
		return new ControlType(controlName, otherControlName);
	}

	public String getControlName() {
		return controlName;
	}

	/** The name the control's records carry as OtherSampleId. */
	public String getOtherControlName() {
		return otherControlName == null ? controlName : otherControlName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ControlType c && Objects.equals(controlName, c.controlName) && Objects.equals(otherControlName, c.otherControlName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(controlName, otherControlName);
	}

	@Override
	public String toString() {
		return controlName;
	}
}
