/* Stand-in for the maker's exemplar library (not the real one): helpers over lists of record models. */
package com.renlavex.sapio.commons.exemplar.recordmodel.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarDescendants;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RecordModelUtil {

	protected RecordModelUtil() {
	}

	public static List<DataRecord> getDataRecordList(Collection<? extends RecordModel> models) {
		List<DataRecord> list = new ArrayList<>();
		for (RecordModel m : models) {
			list.add(m.getDataRecord());
		}
		return list;
	}

	public static List<List<DataRecord>> getDataRecordListList(Collection<? extends Collection<? extends RecordModel>> modelLists) {
		List<List<DataRecord>> list = new ArrayList<>();
		for (Collection<? extends RecordModel> models : modelLists) {
			list.add(getDataRecordList(models));
		}
		return list;
	}

	/** The field's value of each model, in order. */
	@SuppressWarnings("unchecked")
	public static <V> List<V> getValueList(Collection<? extends RecordModel> models, String fieldName) {
		List<V> list = new ArrayList<>();
		for (RecordModel m : models) {
			list.add((V) m.getField(fieldName));
		}
		return list;
	}

	/** The field maps of the models, as the models give them. */
	public static List<Map<String, Object>> getFieldsList(Collection<? extends RecordModel> models) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (RecordModel m : models) {
			list.add(m.getFields());
		}
		return list;
	}

	/** Copies of the field maps of the models. */
	public static List<Map<String, Object>> getClonedFieldsList(Collection<? extends RecordModel> models) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (RecordModel m : models) {
			list.add(new HashMap<>(m.getFields()));
		}
		return list;
	}

	/** Sets the field to the value on every model. */
	public static void setValue(Collection<? extends RecordModel> models, String fieldName, Object value) {
		for (RecordModel m : models) {
			m.setField(fieldName, value);
		}
	}

	/** The models by their value of the field; of models sharing a value the last one stays. */
	@SuppressWarnings("unchecked")
	public static <K, T extends RecordModel> Map<K, T> mapRecordsByFieldValue(Iterable<T> models, String fieldName) {
		Map<K, T> map = new LinkedHashMap<>();
		for (T m : models) {
			map.put((K) m.getField(fieldName), m);
		}
		return map;
	}

	/** The models by their value of the field. */
	@SuppressWarnings("unchecked")
	public static <K, T extends RecordModel> ListMultimap<K, T> multimapRecordsByFieldValue(Iterable<T> models, String fieldName) {
		ListMultimap<K, T> map = ArrayListMultimap.create();
		for (T m : models) {
			map.put((K) m.getField(fieldName), m);
		}
		return map;
	}

	/** The models by their data type name. */
	public static <T extends RecordModel> ListMultimap<String, T> multimapByDataTypeName(Iterable<T> models) {
		ListMultimap<String, T> map = ArrayListMultimap.create();
		for (T m : models) {
			map.put(m.getDataTypeName(), m);
		}
		return map;
	}

	private static <T> List<Collection<T>> fromAll(Iterable<? extends RecordModel> models, Function<RecordModel, Collection<T>> get) {
		List<Collection<T>> list = new ArrayList<>();
		for (RecordModel m : models) {
			list.add(get.apply(m));
		}
		return list;
	}

	/** The children of the type of each model, one collection per model. */
	public static <T> List<Collection<T>> getFromAll(Iterable<? extends RecordModel> models, Children<T> children) {
		return fromAll(models, m -> m.get(children));
	}

	public static <T> List<Collection<T>> getFromAll(Iterable<? extends RecordModel> models, Parents<T> parents) {
		return fromAll(models, m -> m.get(parents));
	}

	public static <T> List<Collection<T>> getFromAll(Iterable<? extends RecordModel> models, ExemplarAncestors<T> ancestors) {
		return fromAll(models, m -> m.get(ancestors));
	}

	public static <T> List<Collection<T>> getFromAll(Iterable<? extends RecordModel> models, ExemplarDescendants<T> descendants) {
		return fromAll(models, m -> m.get(descendants));
	}
}
