/* Stand-in for the maker's exemplar library (not the real one): the data type a relationship reads, given by name or by its wrapper class. */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.annotation.ExemplarDataTypeModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public abstract class ModelType<T> {
	private final String typeName;
	private final Class<T> modelClass;

	protected ModelType(String typeName, Class<T> modelClass) {
		this.typeName = typeName;
		this.modelClass = modelClass;
	}

	/** The data type named by a wrapper class's ExemplarDataTypeModel annotation. */
	public static String typeNameOf(Class<?> modelClass) {
		ExemplarDataTypeModel a = modelClass.getAnnotation(ExemplarDataTypeModel.class);
		if (a == null) {
			throw new IllegalArgumentException(modelClass.getName() + " names no data type");
		}
		return a.dataTypeName();
	}

	@SuppressWarnings("unchecked")
	static <T> Class<T> plain() {
		return (Class<T>) (Class<?>) RecordModel.class;
	}

	public String getTypeName() {
		return typeName;
	}

	/** The wrapper class the models come back as; RecordModel for plain models. */
	public Class<T> getModelClass() {
		return modelClass;
	}
}
