/* Stand-in for the LIMS server API (not the real one): a whole-number (or date) field's definition. */
package com.renlavex.api.datatype.fielddefinition;

public class VeloxLongFieldDefinition extends VeloxFieldDefinition<Long> {
	private long minValue = Long.MIN_VALUE;
	private long maxValue = Long.MAX_VALUE;

	public VeloxLongFieldDefinition() {
		this(FieldType.LONG);
	}

	VeloxLongFieldDefinition(FieldType fieldType) {
		super(fieldType);
	}

	public static class Builder extends VeloxFieldDefinition.Builder<Builder, VeloxLongFieldDefinition, Long> {
		Builder() {
			super(new VeloxLongFieldDefinition());
		}

		public Builder minValue(long minValue) {
			def.minValue = minValue;
			return this;
		}

		public Builder maxValue(long maxValue) {
			def.maxValue = maxValue;
			return this;
		}
	}
}
