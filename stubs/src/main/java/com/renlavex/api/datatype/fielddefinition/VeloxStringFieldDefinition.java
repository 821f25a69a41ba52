/* Stand-in for the LIMS server API (not the real one): a text field's definition. */
package com.renlavex.api.datatype.fielddefinition;

public class VeloxStringFieldDefinition extends VeloxFieldDefinition<String> {
	private int maxLength = 100;
	private int numLines = 1;

	public VeloxStringFieldDefinition() {
		super(FieldType.STRING);
	}

	public static class Builder extends VeloxFieldDefinition.Builder<Builder, VeloxStringFieldDefinition, String> {
		Builder() {
			super(new VeloxStringFieldDefinition());
		}

		public Builder maxLength(int maxLength) {
			def.maxLength = maxLength;
			return this;
		}

		public Builder numLines(int numLines) {
			def.numLines = numLines;
			return this;
		}
	}
}
