package com.renlavex.plugin.workflows;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapio.commons.exemplar.plugin.ExemplarGenericPlugin;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;
import com.renlavex.sapio.commons.exemplar.tag.support.TagUtilities;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.tags.fieldsetting.AutoAssignFieldValuesTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/*
 * Auto-assigns accession IDs to fields. For each datatype and field pair collected by the subclass,
 * the records of that datatype in the step that have no value in the field yet get an ID,
 * in record id order.
 */
public class AutoAssignFieldValuesBase extends ExemplarGenericPlugin
{
	// variables used throught to save having setting them in the parsing method and using in the run
	protected RecordModelManager recModelMan;
	protected RecordModelInstanceManager instanceMan;
	protected RecordModelTransactionManager transacMan; 
	protected List<String> autoAssignDataTypes;
	protected List<String> autoAssignDataTypeFields;

	@Override
	protected PluginResult run() throws Exception
	{
		DataTypeManager dtMan = this.dataMgmtServer.getDataTypeManager(this.user);
		this.recModelMan = this.getInstance(RecordModelManager.class);
		this.instanceMan = this.recModelMan.getInstanceManager();
		this.transacMan = this.recModelMan.getTransactionManager();

		
		Map<String, String> taskOptions = this.activeStep.getOptions();
		
		String tagValue = TagUtilities.getTaskOptionValue(AutoAssignFieldValuesTag.AUTO_ASSIGN_FIELD_VALUES , taskOptions);
		// some defaults if there isn't matching data. Used in calling method
		String prefix = "";
		String suffix = "";
		Integer numberOfDigits = null;
		Integer startNum = null;
		
		// default is local operator: IDs are taken per datatype and field
		boolean globalOperator = false;
		if(StringUtils.isNotBlank(tagValue)){
		  
		  Matcher prefixMatcher = AutoAssignFieldValuesTag.PREFIX.getRegex().matcher(tagValue);
		  if(prefixMatcher.matches()){
		    prefix = prefixMatcher.group(1);
		  }
		  
		  Matcher suffixMatcher = AutoAssignFieldValuesTag.SUFFIX.getRegex().matcher(tagValue);
		  if(suffixMatcher.matches()){
		    suffix = suffixMatcher.group(1);
		  }
		  
		  Matcher numDigitsMatcher = AutoAssignFieldValuesTag.NUMBER_OF_DIGITS.getRegex().matcher(tagValue);
		  if(numDigitsMatcher.matches()){
		    // The digits value may exceed what the pattern allows; a number that does not fit in
		    // an int throws NumberFormatException here.
		    numberOfDigits = Integer.parseInt(numDigitsMatcher.group(1));
		    if (numberOfDigits < 1) {
		      throw new WorkflowException("Number of digits must be at least 1 when specified.");
		    }
		  }
		  
		  Matcher globalMatcher = AutoAssignFieldValuesTag.GLOBAL_OPERATOR.getRegex().matcher(tagValue);
		  if(globalMatcher.matches()){
		    globalOperator = true;
		  }
		  
		  Matcher startNumMatcher = AutoAssignFieldValuesTag.START_AT.getRegex().matcher(tagValue);
		  if(startNumMatcher.matches()){
		    startNum = Integer.parseInt(startNumMatcher.group(1));
		  }
		}
		
		// go through each of the AutoSubmit and assign the accession
		for(int count=0; count < this.autoAssignDataTypes.size(); count++){
			String dataTypeName = this.autoAssignDataTypes.get(count);
			
			String dataFieldName = this.autoAssignDataTypeFields.get(count);
			// get the list of records
			List<RecordModel> dataRecordMapPairs = new ArrayList<RecordModel>(this.activeStep.getRecords(dataTypeName));
			
			if (dataRecordMapPairs.isEmpty()){ continue; }
			
			// check that the datatype and field exist and the field is not auto generated
			DataTypeDefinition dataTypeDef = dtMan.getDataTypeDefinition(dataTypeName);
			// Unknown datatypes, unknown fields and fields the server already auto-accessions are
			// skipped instead of failing the step.
			if (dataTypeDef == null){ continue; }
			@SuppressWarnings("rawtypes")
			VeloxFieldDefinition veloxFieldDef = dataTypeDef.getVeloxFieldDefinition(dataFieldName, this.user);
		    if (veloxFieldDef == null
		    			|| VeloxFieldDefinition.FieldType.AUTO_ACCESSION.equals(veloxFieldDef.getDataFieldType())
		    			){ continue; }
		    
		    // there is something to accession and there is a valid datatype and field 
		    ArrayList<RecordModel> toAccession = new ArrayList<RecordModel>(); 
		    
			for(RecordModel recordModel : dataRecordMapPairs){
				// The cast assumes the target is a string field; a record whose non-null value is
				// another type throws ClassCastException.
				if(recordModel.getField(dataFieldName) == null || StringUtils.isBlank((String)recordModel.getField(dataFieldName))){
					toAccession.add(recordModel);
				}
			}
			// sort by record id so the IDs are assigned in a consistent order
			toAccession.sort(new Comparator<RecordModel>() {

				@Override
				public int compare(RecordModel o1, RecordModel o2) {
					// Every record is assumed to have a non-null RecordId; a null value here would
					// throw in compareTo.
					Long sampleId0 = (Long)o1.getField("RecordId");
					Long sampleId1 = (Long)o2.getField("RecordId");
					 return sampleId0.compareTo(sampleId1);
				}
			});
			// now set them up 
			ArrayList<Object> ids = null;
			AccessionServiceBasicManager accessionMan = this.getInstance(AccessionServiceBasicManager.class);
	    
			if(globalOperator){
			  // global ID sequence
			  ids = new ArrayList<Object>(accessionMan.getGlobalAffixedIDsInBatch(toAccession.size(), prefix, suffix, numberOfDigits, startNum));
			}else{
			  // ID sequence of this datatype and field
		      ids = new ArrayList<Object>(accessionMan.getAffixedIDsInBatch(dataTypeName, dataFieldName, toAccession.size(), prefix, suffix, numberOfDigits, startNum));
			}

		    // Loops over the returned ids, so if fewer ids than records come back, the last
		    // records stay blank.
		    for(int i = 0; i < ids.size(); i++){
		    	RecordModel rec = toAccession.get(i);
		    	rec.setField(dataFieldName, ids.get(i));
		    }
		}
		// now save the records
		this.transacMan.storeChanges();
		return new PluginResult(true);
	}

}
