/*
 * Saves pool lane assignments sent from the client as pooling specifications, running either
 * within a notebook experiment entry or within a workflow task. The run checks the license, reads
 * options from the entry or the task, and hands the call to a separately installed sequencing
 * plugin when the PoolMaker option is absent. Otherwise it settles a destination plate ID,
 * accessioning a new one if configured, and stores it in the options and on the active step. The
 * assignment maps in the first element of the user object become PoolMakerAssignment objects for
 * PoolingSpecificationManager, whose entries are saved to the experiment in notebook mode.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.plugin.EnbPluginResult;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.AccessionPlateIDTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PoolMakerSaveLaneAssignments extends DefaultGenericPlugin
{

	private ActiveTask createTask;

	@Override
	protected boolean isELN()
	{
		// Notebook mode applies whenever an experiment is present or no workflow task exists, so
		// the task branch runs only with a task and no experiment.
		return (notebookExperiment != null) || (activeTask == null);
	}

	@Override
	public PluginResult run() throws Throwable
	{
		// Induce a plugin failure if the license isn't there.
		((SapioFoundationsLicenseManager) getManager(SapioFoundationsLicenseManager.class)).checkLicense(SapioFoundationsLicense.Aliquot);

		Map taskOptions = null;
		if (isELN())
		{
			taskOptions = notebookExperiment.getEntryOptions(experimentEntry, user);
		}
		else
		{
			taskOptions = activeTask.getTask().getTaskOptions();
		}

		// Without the PoolMaker task option, hand the call over to the sequencing PoolMaker plugin if it is installed.
		if (!TagUtilities.isTaskKeyInTask(PoolMakerTag.POOL_MAKER, taskOptions))
		{
			ServerPluginManager pluginManager = dataMgmtServer.getServerPluginManager(user);
			ServerPluginDescriptor descriptor = pluginManager.getPluginDescriptor("com.renlavex.sequencing.poolmaker.PoolMakerSaveLaneAssignments");
			// With no descriptor found, processing falls through to the local handling below
			// instead of delegating.
			if (descriptor != null)
			{
				descriptor.setUserObject(userObject);
				return pluginManager.runPlugin(user, activeWorkflow, activeTask, clientCallback.getClientCallbackRMI(), descriptor);
			}
		}

		// A list user object carries the assignment maps at index 0 and the requested plate ID at
		// index 1; a shorter list or a non-list leaves the ID empty.
		String plateId = "";
		if (userObject instanceof List)
		{
			if (((List) userObject).size() > 1)
			{
				plateId = (String) ((List) userObject).get(1);
			}
		}
		Step activeStep = exemplarContext.get(Step.ACTIVE_STEP);
		// The literal "New Plate" skips both accessioning and storing a plate ID in the options.
		if (!("New Plate".equals(plateId)))
		{
			// Auto-accessioning is on when the task options carry the accession tag or the active
			// step's options carry the on-entry key.
			boolean isAutoAccessionPlateIds =
				TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.class, taskOptions)
				|| TagUtilities.isTaskKeyInTask(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY, activeStep.getOptions());

			// Accession a plate ID, using the given plate ID as prefix
			if (isAutoAccessionPlateIds)
			{
				String prefix = plateId;
				if (StringUtils.isBlank(prefix))
				{
					prefix = "";
				}

				AccessionServiceBasicManager accMan = (AccessionServiceBasicManager) getManager(AccessionServiceBasicManager.class);
				// Whether the Plate type enforces unique PlateId values decides between
				// accessioning against that field and drawing from the global affixed ID sequence,
				// with the same prefix in both cases.
				boolean isPlateIdUnique =
					dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition("Plate")
									.getVeloxFieldDefinition("PlateId", user).isUniqueValue();
				if (notebookExperiment != null)
				{
					String accessKey = "ENTRY_SET_ACCESSIONED_PLATES";
					// Inside an experiment, a plate ID already accessioned for this entry set is
					// reused instead of drawing a new one.
					if (taskOptions.containsKey(accessKey))
					{
						// use the previous accessioned plate name
						plateId = (String)taskOptions.get(accessKey);
					}
					else if (isPlateIdUnique)
					{
						plateId = (String)accMan.getAffixedIDsInBatch("Plate", "PlateId", 1, prefix, "", 4).get(0);
					}
					else
					{
						plateId = (String)accMan.getGlobalAffixedIDsInBatch(1, prefix, "",  4, 1000).get(0);
					}
				}
				else if (isPlateIdUnique)
				{
					plateId = (String)accMan.getAffixedIDsInBatch("Plate", "PlateId", 1, prefix, "", 4).get(0);
				}
				else
				{
					plateId = (String)accMan.getGlobalAffixedIDsInBatch(1, prefix, "", 4, 1000).get(0);
				}
			}
			// The chosen ID is stored under the first permutation of the on-entry key, and the
			// whole option map is then set as the active step's options.
			taskOptions.put(AccessionPlateIDTag.ACCESSION_PLATE_ID_ON_ENTRY.getPermutations().iterator().next(), plateId);
			activeStep.setOptions(taskOptions);
		}

		logInfo("Attempting to save plate well assignments....");
		// Retrieve the data
		// If the data wasn't there to begin with, record it and throw
		List<Object> inputSet = null;
		inputSet = (List<Object>) userObject;
		// A null input is added to the result list before the run fails, so the message reaches
		// the caller as well as the exception.
		if (inputSet == null)
		{
			resultList.add("The input data was null.");
			throw new Exception("The input data was null.");
		}

		// Process the well assignment data
		List<Map<String, Object>> poolMakerAssignmentMaps = (List<Map<String, Object>>) inputSet.get(0);

		// Each client map becomes one assignment, in input order.
		List<PoolMakerAssignment> poolMakerAssignments = new ArrayList<>(poolMakerAssignmentMaps.size());
		for (Map<String, Object> poolMakerAssignmentMap : poolMakerAssignmentMaps)
		{
			poolMakerAssignments.add(new PoolMakerAssignment(poolMakerAssignmentMap));
		}

		PoolingSpecificationManager poolingSpecManager = new PoolingSpecificationManager(managerContext);
		boolean success = poolingSpecManager.createPoolingSpecificationsFromPoolingData(poolMakerAssignments);
		if (isELN())
		{
			// In notebook mode both entries built by the manager are set on the experiment and
			// stored with their records before the result listing them is returned; otherwise only
			// the success flag is returned.
			ExperimentEntry protocolEntry = poolingSpecManager.getProtocolEntry();
			notebookExperiment.setExperimentEntry(protocolEntry, user);
			notebookExperiment.setExperimentEntry(poolingSpecManager.getSampleEntry(), user);
			EnbPluginResult result = new EnbPluginResult(success, new ExperimentEntry[] { protocolEntry , poolingSpecManager.getSampleEntry()});
			dataMgmtServer.getNotebookExperimentManager(user).storeNotebookExperimentAndRecords( notebookExperiment, "Added Pooling Entry", clientCallback.getClientCallbackRMI(), user);
			return result;
		}
		return new PluginResult(success);
	}
}
