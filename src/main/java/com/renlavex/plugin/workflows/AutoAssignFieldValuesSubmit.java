/*
 * Does the same pair collection as the entry variant, but on task submit and experiment entry
 * validation, at the middle plugin order.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.fieldsetting.AutoAssignFieldValuesTag;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AutoAssignFieldValuesSubmit extends AutoAssignFieldValuesBase
{
	public AutoAssignFieldValuesSubmit()
	{
		setTaskSubmit(true);
		setExperimentEntryValidation(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}

	// only run if the tag for the autoAssign is being used on submit
	@Override
	protected boolean shouldRun() throws Exception
	{
	  // Rebuilt on each call so that only this step's tagged keys are kept.
	  this.autoAssignDataTypes = new ArrayList<String>();
	  this.autoAssignDataTypeFields = new ArrayList<String>();
		Map<String, String> taskOptions = this.activeStep.getOptions();
		for(String taskOption : taskOptions.keySet()){
			Matcher autoAssignMatcher = AutoAssignFieldValuesTag.AUTO_ASSIGN_FIELD_VALUES.getRegex().matcher(taskOption);
			// A key with a blank third group qualifies for both entry and submit. Otherwise its
			// third group must contain ON SUBMIT or ON TASK SUBMIT, in upper case and with
			// optional whitespace.
			if(autoAssignMatcher.matches() && (StringUtils.isBlank(autoAssignMatcher.group(3))
			    || (Pattern.matches(".*ON\\s*(?:TASK)?\\s*SUBMIT.*", autoAssignMatcher.group(3))))){
					this.autoAssignDataTypes.add(autoAssignMatcher.group(1));
					this.autoAssignDataTypeFields.add(autoAssignMatcher.group(2));
			}
		}
		// False when no option key qualifies.
		return !this.autoAssignDataTypes.isEmpty();
	}

}
