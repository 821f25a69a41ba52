/* Stand-in for the maker's exemplar library (not the real one): the first child of one type, or a child to add (a new record of a type, or an existing model). */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

public class Child<T> extends ModelType<T> {
	private final T ref;

	private Child(String typeName, Class<T> modelClass) {
		this(typeName, modelClass, null);
	}

	private Child(String typeName, Class<T> modelClass, T ref) {
		super(typeName, modelClass);
		this.ref = ref;
	}

	/** A new record of the type, for add(). */
	public static Child<RecordModel> create(String typeName) {
		return ofType(typeName);
	}

	/** A new record of the wrapper class's type, for add(). */
	public static <T extends RecordModel> Child<T> create(Class<T> modelClass) {
		return ofType(modelClass);
	}

	/** An existing model, for add(). */
	@SuppressWarnings("unchecked")
	public static <T extends RecordModel> Child<T> ref(T model) {
		return new Child<>(model.getDataTypeName(), (Class<T>) model.getClass(), model);
	}

	/** The existing model to add; null when a new record is to be made. */
	public T getRef() {
		return ref;
	}

	public static Child<RecordModel> ofType(String typeName) {
		return new Child<>(typeName, plain());
	}

	public static <T extends RecordModel> Child<T> ofType(Class<T> modelClass) {
		return new Child<>(typeNameOf(modelClass), modelClass);
	}
}
