/* Stand-in for the LIMS server API (not the real one): a decimal field's definition. */
package com.renlavex.api.datatype.fielddefinition;

public class VeloxDoubleFieldDefinition extends VeloxFieldDefinition<Double> {
	private short precision = 2;
	private double minValue = -Double.MAX_VALUE;
	private double maxValue = Double.MAX_VALUE;

	public VeloxDoubleFieldDefinition() {
		super(FieldType.DOUBLE);
	}

	/** The number of decimals shown. */
	public short getPrecision() {
		return precision;
	}

	public static class Builder extends VeloxFieldDefinition.Builder<Builder, VeloxDoubleFieldDefinition, Double> {
		Builder() {
			super(new VeloxDoubleFieldDefinition());
		}

		public Builder precision(short precision) {
			def.precision = precision;
			return this;
		}

		public Builder minValue(double minValue) {
			def.minValue = minValue;
			return this;
		}

		public Builder maxValue(double maxValue) {
			def.maxValue = maxValue;
			return this;
		}
	}
}
