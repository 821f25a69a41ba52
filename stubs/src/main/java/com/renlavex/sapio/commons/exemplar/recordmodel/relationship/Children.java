/* Stand-in for the maker's exemplar library (not the real one): the children of one type of a record model. */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Children<T> extends ModelType<T> {
	private final List<T> refs = new ArrayList<>();

	private Children(String typeName, Class<T> modelClass) {
		super(typeName, modelClass);
	}

	/** Existing models, for add(). */
	public static <T extends RecordModel> Children<T> refs(Collection<T> models) {
		Children<T> children = new Children<>(null, plain());
		children.refs.addAll(models);
		return children;
	}

	/** The existing models to add. */
	public List<T> getRefs() {
		return refs;
	}

	public static Children<RecordModel> ofType(String typeName) {
		return new Children<>(typeName, plain());
	}

	public static <T extends RecordModel> Children<T> ofType(Class<T> modelClass) {
		return new Children<>(typeNameOf(modelClass), modelClass);
	}
}
