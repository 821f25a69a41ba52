package com.renlavex.plugin.workflows.aliquotmaker;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class OnEntryExtensionTags extends ExemplarGenericPlugin {
	private Map<String, String> optionsMap;
	
	public OnEntryExtensionTags() {
		super();
		// Runs when an experiment entry is initialized.
		this.setExperimentEntryInitialization(true);
		this.setPluginFeatureId(SapioFoundationsLicense.Aliquot.getLicenseName());
	}
	
	@Override
	public boolean shouldRun() throws RemoteException, ServerException {
		final boolean SHOULD_RUN = true;
		final boolean SHOULD_NOT_RUN = false;
		
		// Only entries named exactly "Resulting Aliquots" qualify, and only when one of the three
		// extension options is set. shouldRun also caches optionsMap for run, so run depends on
		// shouldRun being called first.
		if (this.experimentEntry.getExperimentEntryName().equals("Resulting Aliquots")) {
			optionsMap = notebookExperiment.getEntryOptions(experimentEntry, user);
			if (optionsMap.containsKey("ADD EXTENSION") || optionsMap.containsKey("ADD EXTENSION AND COPY")
					|| optionsMap.containsKey("INHERIT EXTENSION")) {
				return SHOULD_RUN;
			}
		}

		return SHOULD_NOT_RUN;
	}

	@Override
	public PluginResult run() throws Throwable {
		//Get all the aliquots from this notebook entry
		List<RecordModel> sampleList = instMan.addExistingRecords(
				this.notebookExperiment.getDataRecordsForExperimentEntry(this.experimentEntry, user));

		//Add the extension type listed in the notebook entry options to all the aliquots
		if (optionsMap.containsKey("ADD EXTENSION")) {
			String extensionType = optionsMap.get("ADD EXTENSION");
			for (RecordModel sample : sampleList) {
				String name = (String) sample.getField("DataRecordName");

				// Instantiate a new extension
				RecordModel extensionRecord = instMan.addNewRecord(extensionType);

				// Add the extension to the aliquot
				sample.add(Child.ref(extensionRecord));
			}
		}
		//Copy the extension type listed in the notebook entry options from the aliquot's parent
		else if (optionsMap.containsKey("ADD EXTENSION AND COPY")) {
			String extensionType = optionsMap.get("ADD EXTENSION AND COPY");

			//this converts a list of samples into a list of their parents (using a map to preserve record IDs for each sample)
			relationshipMan.loadParents(sampleList, SampleModel.class);
			// An aliquot with no loaded Sample parent maps to null.
			Map<Long,RecordModel> recordIdToParent = sampleList.stream().collect(HashMap::new,
				(map, s) -> map.put(s.getRecordId(), s.get(Parent.ofType("Sample"))),
				HashMap::putAll);

			relationshipMan.loadChildren(recordIdToParent.values().stream().filter(Objects::nonNull).collect(Collectors.toList()), extensionType);

			for (RecordModel sample : sampleList) {
				//Get the parent of the sample from the map
				RecordModel parent = recordIdToParent.get(sample.getRecordId());

				//Instantiate a new extension
				RecordModel extensionRecord = instMan.addNewRecord(extensionType);

				if (parent != null) {
					//Find the parent's extension
					RecordModel extension = parent.get(Child.ofType(extensionType));

					if (extension != null) {
						// Copy all the fields from the parent's extension to the sample's extension
						Map<String, Object> extensionFields = extension.getFields();
						// Copies all field values from the parent's extension. When the parent has
						// no extension, the new one stays empty.
						extensionRecord.setFields(extensionFields);
					}
				}

				// Add the extension to the aliquot
				sample.add(Child.ref(extensionRecord));
			}
		}
		//Reuse the extension of the aliquot's parent, or create a new one if it has none
		else {
			String extensionType = optionsMap.get("INHERIT EXTENSION");

			//this converts a list of samples into a list of their parents (using a map to preserve record IDs for each sample)
			relationshipMan.loadParents(sampleList, SampleModel.class);
			Map<Long,RecordModel> recordIdToParent = sampleList.stream().collect(HashMap::new,
					(map, s) -> map.put(s.getRecordId(), s.get(Parent.ofType("Sample"))),
					HashMap::putAll);

			relationshipMan.loadChildren(recordIdToParent.values().stream().filter(Objects::nonNull).collect(Collectors.toList()), extensionType);

			for (RecordModel sample : sampleList) {
				//Get the parent of the sample from the map
				RecordModel parent = recordIdToParent.get(sample.getRecordId());

				//Find the parent's extension
				RecordModel extension;
				// Links the parent's existing extension record itself, without copying it, so
				// parent and aliquot share one record. A new record is made only when there is
				// none.
				if (parent != null && parent.get(Child.ofType(extensionType)) != null) {
					extension = parent.get(Child.ofType(extensionType));
				} else {
					//Instantiate a new extension
					extension = instMan.addNewRecord(extensionType);
				}

				// Add the extension to the aliquot
				sample.add(Child.ref(extension));
			}
		}

		//save everything
		this.transMan.storeChanges();
		this.dataRecordManager.storeAndCommit("Added extension records",
				clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
		
		return new PluginResult(true);
	}
}
