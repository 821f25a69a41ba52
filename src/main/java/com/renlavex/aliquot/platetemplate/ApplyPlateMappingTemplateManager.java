/*
 * Plates a list of samples onto protocol records by applying plate mapping templates in repeated
 * passes, until no samples remain or the user stops. applyPlateMappingTemplate first collects
 * source plate sizes from each sample's parent plates. Each pass then fetches a template by name,
 * or through a manual prompt from PlateMappingTemplateManager, and applies it with a
 * PlateMappingTemplateApplicator. It stores the changes and drops the plated samples from the
 * remaining list. The name-to-template map is loaded once per manager instance and shared by
 * retrievePlateTemplate and retrieveValidPlateTemplates.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.AbstractRecordModelWrapper;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.SampleModel;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.singleton.IgnoreAccessRestriction;
import com.renlavex.tags.aliquoting.ApplyPlateMappingTemplateTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ApplyPlateMappingTemplateManager extends ManagerBase {

	private RecordModelManager recMan;
	private RecordModelInstanceManager instMan;
	private RecordModelRelationshipManager relMan;
	/**
	 * Filled by initPlateMappingTemplates with every PlateMappingTemplateExp record keyed by its
	 * MappingName, and null until the first call that needs it.
	 */
	private Map<String, PlateMappingTemplateExpModel> nameToPlateMappingTemplate;

	@IgnoreAccessRestriction
	private ApplyPlateMappingTemplateManager(ManagerContext managerContext) {
		setManagerContext(managerContext);

		this.recMan = getManager(RecordModelManager.class);
		this.instMan = recMan.getInstanceManager();
		this.relMan = recMan.getRelationshipManager();
	}

	/**
	 * Returns nested pairs in this order: all protocols touched, control type names, created
	 * protocols, then modified protocols. Each list is gathered over every pass and rewrapped as
	 * protocolClass. Parents and protocol children are loaded up front so the later per-sample
	 * relationship reads find them.
	 */
	public <T extends RecordModel,
			Y extends RecordModel> Pair<List<Y>, Pair<List<String>, Pair<List<Y>, List<Y>>>> applyPlateMappingTemplate(
			List<T> inputSamples, String plateMappingTemplateName, Class<Y> protocolClass,
			Map<String, String> options) throws Throwable {
		String protocolDataTypeName = instMan.getDataTypeNameForType(protocolClass);
		managerContext.setDataTypeName(protocolDataTypeName);

		PlateMappingTemplateManager plateMan = getManager(PlateMappingTemplateManager.class);

		List<SampleModel> samples = instMan.wrapList(inputSamples, SampleModel.class);
		relMan.loadParents(samples, PlateModel.class);
		relMan.loadChildren(samples, protocolClass);

		boolean subset;
		// Subset mode is on only when the task option matches the SAMPLE_SELECTION_ENABLED
		// pattern; a missing or blank option turns it off.
		String value = TagUtilities.getTaskOptionValue(
				ApplyPlateMappingTemplateTag.APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, options);
		if (StringUtils.isBlank(value)) {
			subset = false;
		}
		else {
			Matcher subsetMatcher = ApplyPlateMappingTemplateTag.SAMPLE_SELECTION_ENABLED.getRegex().matcher(value);
			subset = subsetMatcher.matches();
		}

		boolean usingStorageUnits = false;

		// Set when any sample already has a row and column position
		boolean userBroughtSamplesWithPositions = false;

		Set<String> sources = new HashSet<>();
		Set<Integer> sourceRows = new HashSet<>();
		Set<Integer> sourceCols = new HashSet<>();
		// Collects distinct source ids and distinct source row and column counts. A sample with no
		// parent plate contributes its storage location barcode and marks the run as using storage
		// units.
		for (SampleModel sample : samples) {
			Relationships<PlateModel> parentPlates = sample.get(Parents.ofType(PlateModel.class));
			if (IterableUtil.isBlank(parentPlates)) {
				sources.add(sample.getStorageLocationBarcode());
				usingStorageUnits = true;
			}
			if (!StringUtils.isAnyBlank(sample.getRowPosition(), sample.getColPosition())) {
				userBroughtSamplesWithPositions = true;
			}
			if (IterableUtil.isBlank(parentPlates)) {
				continue;
			}
			else {
				for (PlateModel parentPlate : parentPlates) {
					sources.add(parentPlate.getPlateId());

					Integer sourceRow = parentPlate.getPlateRows();
					Integer sourceCol = parentPlate.getPlateColumns();
					Short plateWellCnt = parentPlate.getPlateWellCnt();

					// Use plate rows and plate columns if available
					if (sourceRow != null && sourceCol != null) {
						sourceRows.add(sourceRow);
						sourceCols.add(sourceCol);
					}
					// Use plate well count if available
					else {
						// A parent plate with neither dimensions nor a well count adds no size,
						// and a well count code other than 0, 1 or 2 adds none either.
						if (plateWellCnt == null) {
							continue;
						}
						// 96-well plate template
						else if (plateWellCnt == 0) {
							sourceRows.add(8);
							sourceCols.add(12);
						}
						// 384-well plate template
						else if (plateWellCnt == 1) {
							sourceRows.add(16);
							sourceCols.add(24);
						}
						// 1536-well plate template
						else if (plateWellCnt == 2) {
							sourceRows.add(32);
							sourceCols.add(48);
						}
					}
				}
			}
		}

		// Blank barcodes and null ids are dropped so they are not kept as sources.
		sources.remove("");
		sources.remove(null);

		List<String> controlTypes = new ArrayList<>();
		List<RecordModel> protocols = new ArrayList<>();
		List<RecordModel> createdProtocols = new ArrayList<>();
		List<RecordModel> modifiedProtocols = new ArrayList<>();

		boolean runMapping = true;
		boolean hasSourcePositions = true;
		List<String> usedPlateIDs = new ArrayList<>();
		List<SampleModel> remainingSamples = new ArrayList<>(samples);
		// Each pass works only on remainingSamples, and samplesBeforePass lets the end of the pass
		// tell whether anything was plated.
		while (runMapping) {
			int samplesBeforePass = remainingSamples.size();
			// The lookup repeats every pass, so an unknown template name prompts the user for
			// manual plate options on each pass.
			PlateMappingTemplateExpModel plateMappingTemplate = retrievePlateTemplate(plateMan,
					plateMappingTemplateName);
			relMan.loadAllChildren(Collections.singleton(plateMappingTemplate));
			// A null flag counts as no source positions.
			hasSourcePositions = Boolean.TRUE.equals(plateMappingTemplate.getSamplesHaveSourcePosition());

			PlateMappingTemplateApplicator templateApplicator = new PlateMappingTemplateApplicator(managerContext,
					hasSourcePositions);
			templateApplicator.setAliquotingFieldNames(protocolDataTypeName,
					new ArrayList<>(((DataTypeManager) getManager(DataTypeManager.class))
							.getDataTypeDefinition(protocolDataTypeName).getVeloxFieldDefinitionMap(user).keySet()));

			// The size check warns without stopping. It flags a template size missing from the
			// collected set, and also a set with more than one value. For example, rows {8, 16}
			// against a template of 8 warn because the set holds two sizes.
			if (userBroughtSamplesWithPositions && hasSourcePositions && !usingStorageUnits) {
				Integer templateRows = plateMappingTemplate.getSrcPlateSizeRow();
				Integer templateCols = plateMappingTemplate.getSrcPlateSizeCol();
				if (!sourceRows.contains(templateRows) || sourceRows.size() > 1) {
					displayWarning("There is a mismatch between the source rows(" + sourceRows + ") and the expected "
							+ "source rows([" + templateRows + "]).");
				}
				if (!sourceCols.contains(templateCols) || sourceCols.size() > 1) {
					displayWarning("There is a mismatch between the source columns(" + sourceCols + ") and the expected"
							+ " source columns([" + templateCols + "]).");
				}
			}

			// A template in the plate manager's temporary list is applied without source positions
			// and ends plating, because remainingSamples is cleared whatever was selected.
			if (plateMan.tempTemplatesToRemove.contains(plateMappingTemplate)) {
				List<SampleModel> selectedSamples = plateMan.selectSamplesToPlate(subset, remainingSamples,
						plateMappingTemplate);
				templateApplicator.applyPlateMappingTemplateNoSourcePos(selectedSamples, plateMappingTemplate);
				remainingSamples.clear();
			}
			else if (!hasSourcePositions) {
				List<SampleModel> selectedSamples = plateMan.selectSamplesToPlate(subset, remainingSamples,
						plateMappingTemplate);
				templateApplicator.applyPlateMappingTemplateNoSourcePos(selectedSamples, plateMappingTemplate);
				// Remove samples that have been plated
				remainingSamples.removeAll(selectedSamples);
			}
			else {
				// The user maps storage units to source plates in the template; usedPlateIDs
				// passes in the units already mapped in earlier passes.
				Map<String, String> sampleStorageUnitToSrcPlateInTemplate = plateMan
						.promptForSourceStorageToSourcePlateIdMap(subset, remainingSamples, usedPlateIDs,
								plateMappingTemplate);
				templateApplicator.applyPlateMappingTemplateHasSourcePos(remainingSamples,
						sampleStorageUnitToSrcPlateInTemplate,
						plateMappingTemplate);

				// Get plate ids of selected storage units
				Set<String> selectedStorageUnits = sampleStorageUnitToSrcPlateInTemplate.keySet();
				usedPlateIDs.addAll(selectedStorageUnits);
				// Remove samples that have been plated
				removePlatedSamples(plateMan, remainingSamples, selectedStorageUnits);
			}

			// Storing at the end of each pass saves each template application before the next
			// prompt or pass.
			recMan.storeChanges();

			// Get the list of controls from the plate map template
			if (plateMappingTemplate.getControlType() != null) {
				// The split does no trimming, so "A, B" yields "A" and " B". Names repeat when
				// several passes use the same template.
				String[] controls = plateMappingTemplate.getControlType().split(",");
				controlTypes.addAll(Arrays.asList(controls));
			}

			protocols.addAll(templateApplicator.allSampleProtocols);
			modifiedProtocols.addAll(templateApplicator.modifiedProtocolsModels);
			createdProtocols.addAll(templateApplicator.createdProtocolModels);

			// A null or false AutoApplyTemplate always leads to the dialog while samples remain.
			Boolean autoApply = (Boolean) plateMappingTemplate.getField("AutoApplyTemplate");
			// With auto apply set the loop goes on without asking. If a pass plates no sample, the
			// user is asked instead.
			if (remainingSamples.size() <= 0) {
				runMapping = false;
			}
			else if (autoApply != null && autoApply && remainingSamples.size() < samplesBeforePass) {
				runMapping = true;
			}
			else {
				String message = "There are still " + remainingSamples.size()
						+ " samples remaining. Apply plate template on remaining samples?";
				String title = "Continue Plating?";
				runMapping = clientCallback.showYesNoDialog(title, message);
			}
		}

		// Templates the plate manager listed as temporary are deleted only after every pass, so
		// later passes can still use them.
		plateMan.tempTemplatesToRemove.forEach(AbstractRecordModelWrapper::delete);

		return Pair.of(instMan.wrapList(protocols, protocolClass),
				Pair.of(controlTypes,
						Pair.of(instMan.wrapList(createdProtocols, protocolClass),
								instMan.wrapList(modifiedProtocols, protocolClass))));
	}

	/**
	 * Returns the MappingName of each usable template. Templates flagged with source positions are
	 * kept only when the list is non-empty and every sample has both a row and a column position.
	 * An empty sample list yields only templates without that flag.
	 */
	public <T extends RecordModel> List<String> retrieveValidPlateTemplates(List<T> inputSamples) throws Throwable {
		initPlateMappingTemplates();

		List<SampleModel> samples = instMan.wrapList(inputSamples, SampleModel.class);
		boolean userBroughtSamplesWithPositions = false;
		for (SampleModel sample : samples) {
			if (!StringUtils.isAnyBlank(sample.getRowPosition(), sample.getColPosition())) {
				userBroughtSamplesWithPositions = true;
				break;
			}
		}
		List<PlateMappingTemplateExpModel> validPlateMappingTemplates = new ArrayList<>();
		if (userBroughtSamplesWithPositions) {
			validPlateMappingTemplates.addAll(nameToPlateMappingTemplate.values());
		}
		else {
			validPlateMappingTemplates.addAll(nameToPlateMappingTemplate.values().stream()
					.filter(template -> !Boolean.TRUE.equals(template.getSamplesHaveSourcePosition()))
					.collect(Collectors.toList()));
		}

		boolean allHaveSourcePosition = samples.stream().allMatch(
				sample -> !StringUtils.isAnyBlank(sample.getColPosition(), sample.getRowPosition()));
		if (!allHaveSourcePosition) {
			validPlateMappingTemplates = validPlateMappingTemplates.stream()
					.filter(template -> !Boolean.TRUE.equals(template.getSamplesHaveSourcePosition()))
					.collect(Collectors.toList());
		}

		return RecordModelUtil.getValueList(validPlateMappingTemplates, "MappingName");
	}

	/**
	 * Removes a sample when its container id from the plate manager is among the storage units
	 * mapped this pass; samples with no container id stay.
	 */
	private void removePlatedSamples(PlateMappingTemplateManager plateMan, List<SampleModel> remainingSamples,
			Set<String> selectedStorageUnits) {
		Map<SampleModel, String> sampleToContainer = plateMan.getSampleToContainerIdMap(remainingSamples);

		List<SampleModel> toRemove = new ArrayList<>();
		for (SampleModel sample : remainingSamples) {
			String storageID = sampleToContainer.get(sample);
			if (storageID != null && selectedStorageUnits.contains(storageID)) {
				toRemove.add(sample);
			}
		}

		remainingSamples.removeAll(toRemove);
	}

	/**
	 * An unknown name falls back to a template built from the user's answers in
	 * promptForManualPlateOptions.
	 */
	private PlateMappingTemplateExpModel retrievePlateTemplate(PlateMappingTemplateManager plateMan,
			String plateMappingTemplateName) throws Throwable {
		initPlateMappingTemplates();

		if (!nameToPlateMappingTemplate.containsKey(plateMappingTemplateName)) {
			return plateMan.promptForManualPlateOptions();
		}
		return nameToPlateMappingTemplate.get(plateMappingTemplateName);
	}

	/**
	 * Queries every PlateMappingTemplateExp record on the first call only, and later calls reuse
	 * the cached map.
	 */
	private void initPlateMappingTemplates() throws Throwable {
		if (nameToPlateMappingTemplate == null) {

			List<PlateMappingTemplateExpModel> plateMappingTemplates = instMan
					.addExistingRecordsOfType(
							dataRecordManager.queryDataRecords("PlateMappingTemplateExp", null, user),
							PlateMappingTemplateExpModel.class);
			nameToPlateMappingTemplate = RecordModelUtil.mapRecordsByFieldValue(plateMappingTemplates,
					"MappingName");
		}
	}
}
