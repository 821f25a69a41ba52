/* Stand-in for the maker's exemplar library (not the real one): the descendants of one type of a record model (children, their children, ...). */
package com.renlavex.sapio.commons.exemplar.recordmodel.ancestor;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.ModelType;

public class ExemplarDescendants<T> extends ModelType<T> {

	private ExemplarDescendants(String typeName, Class<T> modelClass) {
		super(typeName, modelClass);
	}

	@SuppressWarnings("unchecked")
	public static ExemplarDescendants<RecordModel> ofType(String typeName) {
		return new ExemplarDescendants<>(typeName, (Class<RecordModel>) (Class<?>) RecordModel.class);
	}

	public static <T extends RecordModel> ExemplarDescendants<T> ofType(Class<T> modelClass) {
		return new ExemplarDescendants<>(typeNameOf(modelClass), modelClass);
	}
}
