/*
 * Stand-in for the maker's exemplar library (not the real one): the process-tracking system's
 * settings for a run, and its event bus. The bus's listeners are the classes of the plugin jar
 * marked PersistentProcessTrackingEvent, which the plugin host found when it loaded the jar; when a
 * protocol begins for tracked records each is made and told before and after, in plugin order.
 */
package com.renlavex.sapio.commons.exemplar.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.PluginHost;
import com.renlavex.sapio.commons.exemplar.context.ContextKey;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.process.eventbus.BeginProtocolEventListener;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class ProcessTrackingSystem {
	/** Whether processes may branch: the ProcessWorkflow data type has the BranchLongId field. */
	public static final ContextKey<Boolean> IS_BRANCHING_SUPPORTED = new ContextKey<>("IsBranchingSupported", context -> {
		DataTypeDef processWorkflow = context.getDataMgmtServer().getServer().getDataType("ProcessWorkflow");
		return processWorkflow != null && processWorkflow.getField("BranchLongId") != null;
	});

	/** Code that begins a protocol. */
	public interface Begin {
		void run() throws Exception;
	}

	private ProcessTrackingSystem() {
	}

	/** The event bus's listeners, made for this event, in plugin order. */
	private static List<BeginProtocolEventListener> listeners(ExemplarContext context) throws ReflectiveOperationException {
		List<BeginProtocolEventListener> listeners = new ArrayList<>();
		PluginHost host = context.getDataMgmtServer().getServer().getHost();
		for (Class<?> c : host == null ? List.<Class<?>>of() : host.getProcessTrackingListeners()) {
			if (BeginProtocolEventListener.class.isAssignableFrom(c)) {
				listeners.add((BeginProtocolEventListener) c.getDeclaredConstructor().newInstance());
			}
		}
		listeners.sort(Comparator.comparingInt(BeginProtocolEventListener::getPluginOrder));
		return listeners;
	}

	/** Tells the listeners before the protocol begins for the records, begins it, and tells them after. */
	public static void beginProtocol(Protocol protocol, Collection<? extends ProcessTrackedRecord> trackedRecords, ExemplarContext context,
			Begin begin) throws Exception {
		List<BeginProtocolEventListener> listeners = listeners(context);
		for (BeginProtocolEventListener listener : listeners) {
			listener.preBeginProtocol(protocol, trackedRecords, context);
		}
		begin.run();
		for (BeginProtocolEventListener listener : listeners) {
			listener.postBeginProtocol(protocol, trackedRecords, context);
		}
	}

	/** The same for samples given as data records. */
	public static void beginProtocol(Protocol protocol, List<DataRecord> samples, ExemplarContext context, Begin begin) throws Exception {
		beginProtocol(protocol, ProcessTrackedRecord.SAMPLE.get(
				context.getInstance(RecordModelManager.class).getInstanceManager().addExistingRecords(samples), context), context, begin);
	}
}
