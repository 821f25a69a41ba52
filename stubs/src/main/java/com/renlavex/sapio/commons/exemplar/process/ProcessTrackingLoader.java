/*
 * Stand-in for the maker's exemplar library (not the real one): gives the process-tracking object
 * of a record (a process, a request, a tracked sample or plate), one per record in a run: the
 * objects are kept in the run's ExemplarContext, so loading them first lets later look-ups share them.
 */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.context.ContextKey;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public final class ProcessTrackingLoader<I> {
	private final String dataTypeName;
	private final String idField;
	private final BiFunction<RecordModel, ExemplarContext, I> maker;
	private final ContextKey<Map<Long, I>> loaded;

	ProcessTrackingLoader(String dataTypeName, String idField, BiFunction<RecordModel, ExemplarContext, I> maker) {
		this.dataTypeName = dataTypeName;
		this.idField = idField;
		this.maker = maker;
		this.loaded = new ContextKey<>("Loaded " + dataTypeName, context -> new HashMap<>());
	}

	public void load(Collection<? extends RecordModel> records, ExemplarContext context) {
		get(records, context);
	}

	/** The object of the record; null for no record. */
	public I get(RecordModel record, ExemplarContext context) {
		return record == null ? null : context.get(loaded).computeIfAbsent(record.getRecordId(), id -> maker.apply(record, context));
	}

	public List<I> get(Collection<? extends RecordModel> records, ExemplarContext context) {
		List<I> list = new ArrayList<>();
		for (RecordModel record : records) {
			list.add(get(record, context));
		}
		return list;
	}

	/** The objects of the records whose id (ProcessName of a process, RequestId of a request, ...) is one of the ids. */
	public List<I> getByIds(Collection<String> ids, ExemplarContext context) throws RemoteException {
		List<DataRecord> records = context.getDataRecordManager().queryDataRecords(dataTypeName, idField, new ArrayList<>(ids),
				context.getUser());
		return get(context.getInstance(RecordModelManager.class).getInstanceManager().addExistingRecords(records), context);
	}
}
