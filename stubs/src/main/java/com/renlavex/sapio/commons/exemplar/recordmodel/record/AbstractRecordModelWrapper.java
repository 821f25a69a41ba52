/* Stand-in for the maker's exemplar library (not the real one): the base of the typed record models (SampleModel, ...); every call goes to the wrapped model. */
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

public abstract class AbstractRecordModelWrapper implements RecordModel {
	private final RecordModel backingModel;

	protected AbstractRecordModelWrapper(RecordModel backingModel) {
		this.backingModel = backingModel.getBackingModel();
	}

	@Override
	public RecordModel getBackingModel() {
		return backingModel;
	}

	@Override
	public <T> T wrap(Class<T> modelClass) {
		return backingModel.wrap(modelClass);
	}

	@Override
	public DataRecord getDataRecord() {
		return backingModel.getDataRecord();
	}

	@Override
	public String getDataTypeName() {
		return backingModel.getDataTypeName();
	}

	@Override
	public Long getRecordId() {
		return backingModel.getRecordId();
	}

	@Override
	public <T> T getField(String fieldName) {
		return backingModel.getField(fieldName);
	}

	@Override
	public void setField(String fieldName, Object value) {
		backingModel.setField(fieldName, value);
	}

	@Override
	public Map<String, Object> getFields() {
		return backingModel.getFields();
	}

	@Override
	public void setFields(Map<String, Object> fields) {
		backingModel.setFields(fields);
	}

	@Override
	public Map<String, Object> getExemplarFields() {
		return backingModel.getExemplarFields();
	}

	@Override
	public void delete() {
		backingModel.delete();
	}

	@Override
	public <T> Relationships<T> get(Children<T> children) {
		return backingModel.get(children);
	}

	@Override
	public <T> Relationships<T> get(Parents<T> parents) {
		return backingModel.get(parents);
	}

	@Override
	public <T> T get(Child<T> child) {
		return backingModel.get(child);
	}

	@Override
	public <T> T get(Parent<T> parent) {
		return backingModel.get(parent);
	}

	@Override
	public <T> Collection<T> get(ExemplarAncestors<T> ancestors) {
		return backingModel.get(ancestors);
	}

	@Override
	public <T> Collection<T> get(ExemplarDescendants<T> descendants) {
		return backingModel.get(descendants);
	}

	@Override
	public <T> T add(Child<T> child) {
		return backingModel.add(child);
	}

	@Override
	public <T> void add(Children<T> children) {
		backingModel.add(children);
	}

	@Override
	public String toString() {
		return backingModel.toString();
	}
}
