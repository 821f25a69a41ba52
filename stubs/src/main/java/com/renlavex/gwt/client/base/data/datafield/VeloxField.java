/*
 * Stand-in for the LIMS client library (not the real one): a field as the client pages know it.
 * The field of an extension type is named "ExtensionType.FieldName".
 */
package com.renlavex.gwt.client.base.data.datafield;

import java.io.Serializable;

public abstract class VeloxField<T> implements Serializable {
	private String dataFieldName;
	private String displayName;

	public String getDataFieldName() {
		return dataFieldName;
	}

	public void setDataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
	}

	public String getDisplayName() {
		return displayName == null ? dataFieldName : displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** The kind of value the field holds (String, Double, ...). */
	public abstract String getDataFieldType();

	/** Whether the field name is of an extension type's field. */
	public static boolean isExtension(String dataFieldName) {
		return dataFieldName != null && dataFieldName.indexOf('.') > 0;
	}

	/** The extension type of an extension field's name; null for a field of the type itself. */
	public static String getExtensionDataTypeName(String dataFieldName) {
		return isExtension(dataFieldName) ? dataFieldName.substring(0, dataFieldName.indexOf('.')) : null;
	}
}
