/* Stand-in for the maker's exemplar library (not the real one): the parents of one type of a record model. */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public class Parents<T> extends ModelType<T> {

	private Parents(String typeName, Class<T> modelClass) {
		super(typeName, modelClass);
	}

	public static Parents<RecordModel> ofType(String typeName) {
		return new Parents<>(typeName, plain());
	}

	public static <T extends RecordModel> Parents<T> ofType(Class<T> modelClass) {
		return new Parents<>(typeNameOf(modelClass), modelClass);
	}
}
