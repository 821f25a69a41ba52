/* Stand-in for the maker's exemplar library (not the real one): what task and entry steps share: option look-ups, records as models, data types. */
package com.renlavex.sapio.commons.exemplar.procedural.elements;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AbstractStep implements Step {
	protected final ExemplarContext exemplarContext;

	protected AbstractStep(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
	}

	/** The records the step holds. */
	protected abstract List<DataRecord> records() throws RemoteException;

	protected abstract void attach(List<DataRecord> records) throws RemoteException;

	protected abstract void detach(List<DataRecord> records) throws RemoteException;

	@Override
	public String getOption(String key) {
		return getOptions().get(key);
	}

	@Override
	public void setOption(String key, String value) {
		Map<String, String> options = getOptions();
		options.put(key, value);
		setOptions(options);
	}

	@Override
	public boolean hasOptionKey(StepKey key) {
		return getOptions().keySet().stream().anyMatch(key::matches);
	}

	@Override
	public String getOptionValue(StepKey key) {
		Map<String, String> options = getOptions();
		return options.keySet().stream().filter(key::matches).findFirst().map(options::get).orElse(null);
	}

	@Override
	public String getDataTypeName() {
		List<String> names = getDataTypeNames();
		return names.isEmpty() ? null : names.get(0);
	}

	@Override
	public boolean hasDataType(String dataTypeName) {
		return getDataTypeNames().stream().anyMatch(n -> n.equalsIgnoreCase(dataTypeName));
	}

	@Override
	public boolean isAvailable() {
		return getStatus() == StepStatus.AVAILABLE;
	}

	@Override
	public boolean isSubmitted() {
		return getStatus() == StepStatus.COMPLETE;
	}

	@Override
	public int getStepNumber() {
		return getProtocol().getStepList().indexOf(this) + 1;
	}

	private RecordModelManager recMan() {
		return exemplarContext.getInstance(RecordModelManager.class);
	}

	@Override
	public List<RecordModel> getRecords() {
		try {
			return recMan().getInstanceManager().addExistingRecords(records());
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public List<RecordModel> getRecords(String dataTypeName) {
		List<RecordModel> list = new ArrayList<>();
		for (RecordModel m : getRecords()) {
			if (m.getDataTypeName().equalsIgnoreCase(dataTypeName)) {
				list.add(m);
			}
		}
		return list;
	}

	@Override
	public <T extends RecordModel> List<T> getRecords(Class<T> modelClass) {
		RecordModelManager recMan = recMan();
		return recMan.getInstanceManager().wrapList(getRecords(recMan.getInstanceManager().getDataTypeNameForType(modelClass)), modelClass);
	}

	/** The definitions of the named fields of the data type, in order; unknown names are left out. */
	protected List<VeloxFieldDefinition<?>> definitions(String dataTypeName, List<String> fieldNames) {
		List<VeloxFieldDefinition<?>> list = new ArrayList<>();
		try {
			DataTypeDefinition type = exemplarContext.getDataMgmtServer().getDataTypeManager(exemplarContext.getUser()).getDataTypeDefinition(dataTypeName);
			for (String name : fieldNames) {
				VeloxFieldDefinition<?> def = type == null ? null : type.getVeloxFieldDefinition(name, exemplarContext.getUser());
				if (def != null) {
					list.add(def);
				}
			}
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
		return list;
	}

	@Override
	public void addRecords(Iterable<? extends RecordModel> records) {
		List<DataRecord> list = new ArrayList<>();
		records.forEach(m -> list.add(m.getDataRecord()));
		try {
			attach(list);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public void removeRecords(Collection<? extends RecordModel> records) {
		List<DataRecord> list = new ArrayList<>();
		records.forEach(m -> list.add(m.getDataRecord()));
		try {
			detach(list);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	@Override
	public Collection<Step> getDependentSteps() {
		return getProtocol().getDependentSteps(this);
	}

	@Override
	public void storeChanges() {
		recMan().storeChanges();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Step) o).getSource() == getSource();
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(getSource());
	}

	@Override
	public String toString() {
		return getName();
	}
}
