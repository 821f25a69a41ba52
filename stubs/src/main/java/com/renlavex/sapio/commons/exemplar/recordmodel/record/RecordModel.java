/*
 * Stand-in for the maker's exemplar library (not the real one): a data record as the record-model
 * layer sees it. Field reads and writes go to the record (kept until the transaction stores them);
 * relationships are read and changed through the relationship objects (Children, Parent, ...).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;

import java.util.Collection;
import java.util.Map;

public interface RecordModel {

	DataRecord getDataRecord();

	String getDataTypeName();

	Long getRecordId();

	/** The field's value, as the type the caller takes it as; RecordId gives the record id. */
	<T> T getField(String fieldName);

	void setField(String fieldName, Object value);

	/** Every field and its value, RecordId included. */
	Map<String, Object> getFields();

	void setFields(Map<String, Object> fields);

	/** The fields of the record as the exemplar screens show them (the same as getFields()). */
	Map<String, Object> getExemplarFields();

	/** Deletes the record when the changes are stored. */
	void delete();

	/** The model this one stands for (itself, or the model a wrapper wraps). */
	RecordModel getBackingModel();

	/** This record as the wrapper class (SampleModel, ...). */
	<T> T wrap(Class<T> modelClass);

	/** The children of the type; empty until they are loaded, but for those added in this run. */
	<T> Relationships<T> get(Children<T> children);

	<T> Relationships<T> get(Parents<T> parents);

	/** The first child of the type, or null. */
	<T> T get(Child<T> child);

	/** The first parent of the type, or null. */
	<T> T get(Parent<T> parent);

	/** The loaded ancestors of the type. */
	<T> Collection<T> get(ExemplarAncestors<T> ancestors);

	/** The loaded descendants of the type. */
	<T> Collection<T> get(ExemplarDescendants<T> descendants);

	/** Adds a child: a new record (Child.create, Child.ofType) or an existing model (Child.ref). */
	<T> T add(Child<T> child);

	/** Gives an attachment record its file content. */
	default void set(com.renlavex.sapio.commons.exemplar.recordmodel.attachment.AttachmentData data) {
		data.applyTo(getDataRecord());
	}

	/** Adds existing models as children. */
	<T> void add(Children<T> children);
}
