/* Stand-in for the maker's exemplar library (not the real one): the first parent of one type of a record model. */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public class Parent<T> extends ModelType<T> {

	private Parent(String typeName, Class<T> modelClass) {
		super(typeName, modelClass);
	}

	public static Parent<RecordModel> ofType(String typeName) {
		return new Parent<>(typeName, plain());
	}

	public static <T extends RecordModel> Parent<T> ofType(Class<T> modelClass) {
		return new Parent<>(typeNameOf(modelClass), modelClass);
	}
}
