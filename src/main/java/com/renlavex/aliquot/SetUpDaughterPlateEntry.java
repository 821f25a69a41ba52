/*
 * Fills a daughter plate's destination well fields at task entry by copying the row and column
 * position of the attached source sample that each aliquoting row names. Only blank position, row
 * and column fields are written, so values already entered are kept. Rows flagged as skipped or as
 * new controls are passed over, and a missing sample or missing position stops the step with an
 * AliquotingException.
 */
package com.renlavex.aliquot;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.tags.aliquoting.SetUpDaughterPlateTag;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Aliquoting Plugin on Task Entry of daughter plate set-up tasks. Fills blank
 * destination well position, row and column fields from the row and column
 * position of the attached source sample.
 */
public class SetUpDaughterPlateEntry extends SetUpAliquotsEntry{

	public SetUpDaughterPlateEntry() {
		setTaskEntry(true);
		// The order is one above MIDDLE, so this plugin sits one step past the MIDDLE slot in
		// plugin ordering.
		setOrder(PluginOrder.MIDDLE.getOrder() + 1);
	}

	@Override
	protected TaskKey getTaskOptionKey() throws InstantiationException, IllegalAccessException {
		return SetUpDaughterPlateTag.SET_UP_DAUGHTER_PLATE;
	}
	
	/**
	 * Skipped rows and new controls are left untouched.
	 */
	@Override
	protected void setAliquotingValues(RecMapPair aliquotingPair, Map<String, Object> aliquotingFields) throws Exception {
		// Boolean.TRUE.equals treats a null flag as false, so a row with neither flag set is
		// processed.
		if(Boolean.TRUE.equals(aliquotingPair.get(skipSetupField)) || Boolean.TRUE.equals(aliquotingPair.get(newControlField)))
			return;
		
		String sampleId = (String) aliquotingPair.get("SampleId");
		// The lookup is by the row's SampleId; a row whose sample is not attached cannot be placed
		// and fails the step.
		RecMapPair samplePair = inputSamplePairsById.get(sampleId);
		if(samplePair == null)
			throw new AliquotingException("No attached sample found with Sample ID \"" + sampleId + "\"");
		
		String row = (String) samplePair.get("RowPosition");
		String column = (String) samplePair.get("ColPosition");
		
		if(row == null || column == null)
			throw new AliquotingException("No row and/or column position set for \"" + samplePair + "\"");
		
		// For example, row "C" and column "5" put "C5" in the position field, "C" in the row field
		// and "5" in the column field, each only when that field is configured and blank.
		if(destinationWellPositionField != null && StringUtils.isBlank((String) aliquotingPair.get(destinationWellPositionField))){
			aliquotingFields.put(destinationWellPositionField, (row + column));
		}
		if(destinationWellRowField != null && StringUtils.isBlank((String) aliquotingPair.get(destinationWellRowField))) {
			aliquotingFields.put(destinationWellRowField, row);
		}
		if(destinationWellColumnField != null && StringUtils.isBlank((String) aliquotingPair.get(destinationWellColumnField))){
			aliquotingFields.put(destinationWellColumnField, column);
		}
		
		if(destinationPlateIdField != null){
		}
	}
}
