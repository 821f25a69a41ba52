/* Stand-in for the maker's exemplar library (not the real one): the ancestors of one type of a record model (parents, their parents, ...). */
package com.renlavex.sapio.commons.exemplar.recordmodel.ancestor;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.ModelType;

public class ExemplarAncestors<T> extends ModelType<T> {

	private ExemplarAncestors(String typeName, Class<T> modelClass) {
		super(typeName, modelClass);
	}

	@SuppressWarnings("unchecked")
	public static ExemplarAncestors<RecordModel> ofType(String typeName) {
		return new ExemplarAncestors<>(typeName, (Class<RecordModel>) (Class<?>) RecordModel.class);
	}

	public static <T extends RecordModel> ExemplarAncestors<T> ofType(Class<T> modelClass) {
		return new ExemplarAncestors<>(typeNameOf(modelClass), modelClass);
	}
}
