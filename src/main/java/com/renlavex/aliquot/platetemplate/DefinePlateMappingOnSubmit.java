/*
 * Runs when the "Define Input and Output Plate Attributes" task of the "Plate Mapping Template
 * Setup" workflow is submitted. It reads the attached template record and rejects reserved names.
 * It attaches the template's existing source items and well mappings to the "Define Well Mappings"
 * task. When the template has no source items yet, it creates them, either as source plates with
 * positioned wells or as plain tubes, and gives each an ID from one accession batch. It then sets
 * that downstream task's options, or its pooling custom action, from the plating method and the
 * source-position flag. run() must fill the record-model managers before execute() uses instMan
 * and recMan.
 */
package com.renlavex.aliquot.platetemplate;

import com.renlavex.accessionservice.AccessionService;
import com.renlavex.accessionservice.AccessionServiceDescriptor;
import com.renlavex.accessionservice.operators.AccessionWithPrefixSuffix;
import com.renlavex.accessionservice.operators.definitions.AccessionOperator;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.utils.RecordModelUtils;
import com.renlavex.generic.recordmodels.PlateMappingSrcItemModel;
import com.renlavex.generic.recordmodels.PlateMappingTemplateExpModel;
import com.renlavex.generic.recordmodels.PlateModel;
import com.renlavex.generic.recordmodels.PlateWellMappingModel;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;


/**
 * Plugin that acts on task submission; shouldRun() limits it to one workflow task by name.
 */
public class DefinePlateMappingOnSubmit extends DefaultGenericPlugin implements PlateMappingTemplateConstants{

	/**
	 * Compared with exact, case-sensitive equals in shouldRun().
	 */
	public static final String WORKFLOW_NAME = "Plate Mapping Template Setup";
	public static final String TASK_NAME = "Define Input and Output Plate Attributes";

	/**
	 * These managers stay null until run() assigns them, so nothing may touch them before run().
	 */
	protected RecordModelManager recMan;
	protected RecordModelInstanceManager instMan;
	protected RecordModelTransactionManager transMan;
	protected RecordModelRelationshipManager relationshipMan;
	protected DataFieldDefinitionManager defMan;


	@Override
	protected PluginResult run() throws Throwable {
		recMan = (RecordModelManager)exemplarContext.getSingletonManager().getInstance(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		transMan = recMan.getTransactionManager();
		relationshipMan = recMan.getRelationshipManager();
		defMan = (DataFieldDefinitionManager)managerContext.getSingletonManager().getInstance(DataFieldDefinitionManager.class);

		// Delegates only after every manager is set, because execute() and the generators depend
		// on instMan and recMan.
		return execute();
	}

	/**
	 * Registers the plugin for task submit and gives it the late plugin order.
	 */
	public DefinePlateMappingOnSubmit() {
		setTaskSubmit(true);
		setOrder(PluginOrder.LATE.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		// Outside an active workflow task there is nothing to configure, so the plugin is skipped.
		if(activeTask == null || activeWorkflow == null){
			return false;
		}

		if(activeWorkflow.getWorkflow().getWorkflowName().equals(WORKFLOW_NAME) && activeTask.getTask().getTaskName().equals(TASK_NAME)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Ends with a failed result and an error message when the downstream task or the attached
	 * template is missing; reserved names and unknown plating methods throw WorkflowException
	 * instead.
	 */
	protected PluginResult execute() throws Throwable {
		TaskUtilManager tum = new TaskUtilManager(managerContext);
		// The task is looked up by name, so a workflow that lacks a task named "Define Well
		// Mappings" stops here.
		ActiveTask aliquotActiveTask = tum.getTask("Define Well Mappings");
		if(aliquotActiveTask == null){
			clientCallback.displayError("No task found with name Define Well Mappings. Stop.");
			return new PluginResult(false);
		}

		List<DataRecord> mappingRecs = activeTask.getAttachedDataRecords("PlateMappingTemplateExp", user);
		if(mappingRecs.isEmpty()){
			clientCallback.displayError("No plate mapping definition attached. Stop.");
			return new PluginResult(false);
		}

		// When several templates are attached, only the first one returned is used.
		PlateMappingTemplateExpModel mapping = instMan.addExistingRecordOfType(mappingRecs.iterator().next(), PlateMappingTemplateExpModel.class);
		// COMPLETED and PROMPT USER are reserved workflow keywords and cannot be used as template
		// names.
		if(mapping.getMappingName().equals("COMPLETED")){
			throw new WorkflowException("You cannot use mapping name COMPLETED because it is a reserved workflow keyword. Please rename the template.");
		}
		if(mapping.getMappingName().equals("PROMPT USER")){
			throw new WorkflowException("You cannot use mapping name PROMPT USER because it is a reserved workflow keyword. Please rename the template.");
		}

		// Existing records are attached first, so a resubmitted template keeps its earlier source
		// items and mappings.
		List<PlateMappingSrcItemModel> existingSrcItems = getExistingSrcItems(mapping);
		TaskUtilManager.attachRecordsToTask(aliquotActiveTask, RecordModelUtils.getDataRecordList(existingSrcItems));

		List<PlateWellMappingModel> mappings = getExistingWellMappings(mapping);
		TaskUtilManager.attachRecordsToTask(aliquotActiveTask, RecordModelUtils.getDataRecordList(mappings));

		// Generation runs only when the template has no source items yet, so submitting again does
		// not create duplicates.
		if(existingSrcItems.isEmpty()){
			List<PlateMappingSrcItemModel> srcItems = null;
			if(Boolean.TRUE.equals(mapping.getField("SamplesHaveSourcePosition"))){
				srcItems = generateSrcItemsForSrcPlate(mapping);	//each of these src record is represented by a src well.
			}else{
				srcItems = generateSrcItemsForTube(mapping);
			}
			// The new child models are stored before their data records are attached to the
			// downstream task.
			recMan.storeChanges();
			TaskUtilManager.attachRecordsToTask(aliquotActiveTask, RecordModelUtils.getDataRecordList(srcItems));
		}


		Task aliquotTask = aliquotActiveTask.getTask();
		// The source plate view option is set or removed on every submit, so it follows the
		// current value of the flag.
		if(Boolean.TRUE.equals(mapping.getField("SamplesHaveSourcePosition"))){
			aliquotTask.setTaskOption("ENABLE ALIQUOT MAKER SOURCE PLATE VIEW","");
		}else{
			aliquotTask.removeTaskOption("ENABLE ALIQUOT MAKER SOURCE PLATE VIEW");
		}

		// The pooling branch runs only when samples have source positions and the plating method
		// is neither blank nor "Aliquot to Plate(s)".
		if (Boolean.TRUE.equals(mapping.getSamplesHaveSourcePosition()) && (!"Aliquot to Plate(s)".equals(mapping.getPlatingMethod())) && !StringUtils.isBlank(mapping.getPlatingMethod()))
		{
			if ( "Pool to Plate(s)".equals(mapping.getPlatingMethod()) ){
				aliquotTask.setCustomAction("com.renlavex.gwt.client.plugins.poolmaker.core.PoolMakerPlugin");
				aliquotTask.setTaskOption("DISABLE NO INDEX WARNING", "");
				aliquotTask.setTaskOption("DISABLE DUPLICATE INDEX CHECK", "");
			} else if ("Pool to Tube(s)".equals(mapping.getPlatingMethod())) {
				aliquotTask.setCustomAction("com.renlavex.gwt.client.plugins.poolmaker.core.PoolMakerPlugin");
				aliquotTask.setTaskOption("POOL TO TUBES", "");
				aliquotTask.setTaskOption("DISABLE NO INDEX WARNING", "");
				aliquotTask.setTaskOption("DISABLE DUPLICATE INDEX CHECK", "");
			} else {
				// With source positions set, any plating method other than the two pooling ones is
				// rejected.
				throw new WorkflowException("Illegal Argument on Mapping's Plating Method.");
			}
		}
		else
		{
			// In every other case the method is forced to "Aliquot to Plate(s)". For example, tube
			// samples with "Pool to Tube(s)" are switched to it and the user is told.
			if (!"Aliquot to Plate(s)".equals(mapping.getPlatingMethod())){
				displayInfo("Setting Plating Method to Aliquot to Plate(s)");
				mapping.setPlatingMethod("Aliquot to Plate(s)");
			}
			/* Setting some task options for AM: */
			int targetNumRows = mapping.getDstPlateSizeRow();
			int targetNumCols = mapping.getDstPlateSizeCol();
			// For example, 8 rows and 12 columns give "ROWS(8),COLUMNS(12)".
			String sizeValue = "ROWS("+targetNumRows+")"+","+"COLUMNS("+targetNumCols+")";
			aliquotTask.setTaskOption("ALIQUOT MAKER PLATE SIZE", sizeValue);
			
			String controlType = mapping.getControlType();
			// A null control type becomes an empty option value, and commas become pipes: "A,B"
			// becomes "A|B".
			aliquotTask.setTaskOption("CONTROL TYPES", StringUtils.defaultString(controlType).replaceAll(",","|"));

			// With any other plating order, the fill-by option is left as it was.
			if ("Row".equals(mapping.getDestinationPlatingOrder()))
				aliquotTask.setTaskOption("DEFAULT FILL BY METHOD", "Fill By Row");
			else if ("Column".equals(mapping.getDestinationPlatingOrder()))
				aliquotTask.setTaskOption("DEFAULT FILL BY METHOD", "Fill By Column");
		}

		// Persists the plating-method change made above, then commits the downstream task's option
		// and action edits.
		recMan.storeChanges();
		aliquotTask.commitChanges(user);

		return new PluginResult(true);
	}

	private List<PlateWellMappingModel> getExistingWellMappings(PlateMappingTemplateExpModel parentMap) throws Throwable{
		// Collects descendants, not only direct children, so mappings at any depth under the
		// template are found.
		List<DataRecord> allWellMappingsUnderTemplate = parentMap.getDataRecord().getDescendantsOfType("PlateWellMapping", user);
		return instMan.addExistingRecordsOfType(allWellMappingsUnderTemplate, PlateWellMappingModel.class);
	}

	/**
	 * Searches descendants because plate-based source items sit under child plates, not directly
	 * under the template.
	 */
	private List<PlateMappingSrcItemModel> getExistingSrcItems(PlateMappingTemplateExpModel parentMap) throws Throwable{
		List<DataRecord> allSamplesUnderTemplate = parentMap.getDataRecord().getDescendantsOfType("PlateMappingSrcItem", user);
		return instMan.addExistingRecordsOfType(allSamplesUnderTemplate, PlateMappingSrcItemModel.class);
	}

    /**
     * Creates one source item per sample directly under the template. Sample j gets barcode j and
     * a 0-based description, and a count of zero creates nothing.
     */
    public List<PlateMappingSrcItemModel> generateSrcItemsForTube(PlateMappingTemplateExpModel mapping) throws Throwable {
    	int numSrcSamples = mapping.getNumberOfSamples();
    	List<String> barcodes  = generateBatchBarcodes(exemplarContext, numSrcSamples, mapping.getMappingName());

        List<PlateMappingSrcItemModel> samples = new ArrayList<PlateMappingSrcItemModel>();
        for (int j=0; j<numSrcSamples; j++) {
        	PlateMappingSrcItemModel sample = (PlateMappingSrcItemModel) mapping.add(Child.create(PlateMappingSrcItemModel.class));
        	sample.setSourceItemId(barcodes.get(j));
            sample.setDescription("Source sample " + j);
            samples.add(sample);
        }
        return samples;
    }

    public List<PlateMappingSrcItemModel> generateSrcItemsForSrcPlate(PlateMappingTemplateExpModel mapping) throws Throwable {
    	int numOfSamples = mapping.getSrcPlateSizeCol() * mapping.getSrcPlateSizeRow();
    	int numOfPlates = mapping.getNumberOfPlates();
    	List<PlateMappingSrcItemModel> samples = new ArrayList<PlateMappingSrcItemModel>();
    	// All barcodes are requested in one batch. For example, an 8x12 source plate with 2 plates
    	// asks for 192.
    	List<String> barcodes = generateBatchBarcodes(exemplarContext, numOfSamples*numOfPlates, mapping.getMappingName());

    	for (int i=0; i<numOfPlates; i++){
    		PlateModel srcPlate = (PlateModel)mapping.add(Child.create(PlateModel.class));
    		// Plate numbers in the IDs start at 1, as in "Source 1 of <name>".
    		srcPlate.setPlateId("Source "+(i+1)+" of "+mapping.getMappingName());
    		srcPlate.setExemplarPlateStatus("Template Well");
    		srcPlate.setPlateRows(mapping.getSrcPlateSizeRow());
    		srcPlate.setPlateColumns(mapping.getSrcPlateSizeCol());

    		for (int j=0; j<numOfSamples; j++){
    			PlateMappingSrcItemModel srcItem = (PlateMappingSrcItemModel)srcPlate.add(Child.create(PlateMappingSrcItemModel.class));
    			// Each plate uses its own slice of the batch: plate i=1, well j=0 of a 96-well
    			// plate takes barcode 96.
    			srcItem.setSourceItemId(barcodes.get(j+numOfSamples*i));
    			// Wells are numbered row by row: the row letter comes from j / columns, and the
    			// 1-based column from j % columns. For example, with 12 columns, j=13 gives row B,
    			// column 2.
    			String rowPos=""+(char)('A'+(j/mapping.getSrcPlateSizeCol()));//result already in string
    			String colPos=""+((j%mapping.getSrcPlateSizeCol())+1);
                srcItem.setDescription("Source sample on plate="+(i+1)+" index="+j+" row "+rowPos+" col "+colPos);
                srcItem.setRowPosition(rowPos);
                srcItem.setColPosition(colPos);
    			samples.add(srcItem);
    		}
    	}
    	return samples;
    }
    
    
    /**
     * Asks AccessionService for numBarcodes values for the SourceItemId field of
     * PlateMappingSrcItem, each prefixed with the template name and "-" and with no suffix. The
     * accessor name is derived from that same prefix and suffix.
     */
    public static List<String> generateBatchBarcodes(ExemplarContext exemplarContext, int numBarcodes, 
			String mapName) throws ServerException, URISyntaxException, IOException {
		String prefix = mapName+"-";
		
		AccessionOperator operator = new AccessionWithPrefixSuffix(prefix, "");
		String accessorName = AccessionWithPrefixSuffix.getDefaultAccessorName(prefix, "");
		AccessionServiceDescriptor desc = new AccessionServiceDescriptor(
			"PlateMappingSrcItem", 
			"SourceItemId", 
			accessorName, 
			numBarcodes, 
			operator.getClass().getName(),
			operator
		);

		return AccessionService.accessionInBatch(exemplarContext, desc);
	}

}
