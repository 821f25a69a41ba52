/*
 * Listens for the start of a protocol under persistent process tracking and passes
 * ProcessWorkflowTATTracker the assigned processes of samples that are in process on that
 * protocol. Nothing happens before the protocol begins. After it begins, the tracker is first
 * given the active protocol and then the distinct list of assigned processes. The whole step is
 * skipped when the tracker reports that workflow tracking is unsupported.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatus;
import com.renlavex.sapio.commons.exemplar.process.ProcessStatusContainer;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.eventbus.BeginProtocolEventListener;
import com.renlavex.sapio.commons.exemplar.process.eventbus.PersistentProcessTrackingEvent;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

@PersistentProcessTrackingEvent
public class ProcessWorkflowTATEventListener implements BeginProtocolEventListener
{
	@Override
	public int getPluginOrder()
	{
		return PluginOrder.LAST.getOrder();
	}

	@Override
	public void preBeginProtocol(Protocol activeProtocol, Collection<? extends ProcessTrackedRecord> trackedRecords,
			ExemplarContext exemplarContext) throws Exception
	{		
		// nothing to do before the protocol begins.
	}

	@Override
	public void postBeginProtocol(Protocol activeProtocol, Collection<? extends ProcessTrackedRecord> trackedRecords,
			ExemplarContext exemplarContext) throws Exception
	{
		ProcessWorkflowTATTracker tracker = ServerManagerContext.from(exemplarContext).getManager(ProcessWorkflowTATTracker.class);
		
		if(!tracker.isProcessWorkflowTrackingSupported()) return;
		
		tracker.setActiveProtocol(activeProtocol);
		
		ArrayList<RecordModel> assignedProcessModelList = new ArrayList<RecordModel>();
		
		for(ProcessTrackedRecord trackedRecord : trackedRecords)
		{
			// Only sample tracked records are examined, and other ProcessTrackedRecord kinds add
			// nothing.
			if(trackedRecord instanceof ProcessTrackedSampleRecordImpl sampleTrackedRecord)
			{
				Collection<ProcessStatusContainer> statuses = sampleTrackedRecord.getStatus(activeProtocol);
	
				for(ProcessStatusContainer status : statuses)
				{
					// Each status container for this protocol that is IN_PROCESS adds its assigned
					// process, so a sample with two such statuses adds two entries.
					if(status.status == ProcessStatus.IN_PROCESS)
					{
						assignedProcessModelList.add(sampleTrackedRecord.getAssignedProcessForStatus(status));
					}
				}
			}
		}
		
		// Records are wrapped as AssignedProcessModel, and duplicates are dropped by equals while
		// first-seen order is kept, so a process shared by several samples is sent once if its
		// wrappers compare equal.
		ArrayList<AssignedProcessModel> assignedProcessList = assignedProcessModelList.stream()
				.map(model -> (AssignedProcessModel) model.wrap(AssignedProcessModel.class))
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		
		tracker.processInProcessAssignedProcesses(assignedProcessList);
	}

}
