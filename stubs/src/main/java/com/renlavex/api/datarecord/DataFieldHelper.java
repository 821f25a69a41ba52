/* Stand-in for the LIMS server API (not the real server): reads a value typed by a person into the kind a field holds. */
package com.renlavex.api.datarecord;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DataFieldHelper {
	/** The date forms a person may type, tried in order. */
	private static final String[] DATE_FORMS = { "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy" };

	private DataFieldHelper() {
	}

	/**
	 * The text as the field's kind: blank gives null; a boolean reads true/yes as true; a date reads
	 * epoch milliseconds or one of the usual date forms; numbers as numbers; text kinds stay text.
	 * Text that does not fit the kind throws InvalidValue.
	 */
	public static Object fromHumanReadableString(DataFieldDefinition field, String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		String value = text.trim();
		try {
			switch (field.dataFieldType) {
				case 0:
					return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
				case 7:
					return parseDate(value);
				case 1:
					return Double.valueOf(value);
				case 3:
					return Long.valueOf(value);
				case 4:
					return Integer.valueOf(value);
				case 2:
				case 5:
					return Short.valueOf(value);
				default:
					return value;
			}
		} catch (NumberFormatException e) {
			throw new InvalidValue("'" + value + "' is not a valid " + DataFieldDefinition.getStringForType(field.dataFieldType)
					+ " value for field " + field.dataFieldName);
		}
	}

	private static long parseDate(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			for (String form : DATE_FORMS) {
				SimpleDateFormat format = new SimpleDateFormat(form);
				format.setLenient(false);
				try {
					return format.parse(value).getTime();
				} catch (ParseException notThisForm) {
					// try the next form
				}
			}
			throw e;
		}
	}
}
