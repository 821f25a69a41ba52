/*
 * Action-field plugin that saves the current record's field values as the current user's options
 * template for its data type. It reuses the first existing template and deletes any others, so
 * only one remains.
 */
package com.renlavex.plugin.template;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SaveTemplateButton extends DefaultGenericPlugin {
	public SaveTemplateButton() {
		this.setActionDataField(true);
	}
	
	protected PluginResult run() throws Exception {
		// Other action fields on the type do nothing but still report success.
		if (this.dataFieldName.equals("SaveOptionsAsTemplate")) {
			// single quotes in the username are doubled so they stay inside the string literal
			StringBuilder where = (new StringBuilder(this.dataTypeName.toUpperCase())
					.append(".CREATEDBY = '").append(StringUtils.replace(this.user.getUsername(), "'", "''")).append("' AND ")
					.append(this.dataTypeName.toUpperCase()).append(".ISOPTIONSTEMPLATE = 1"));
			// For data type Opt and user o'x the clause reads OPT.CREATEDBY = 'o''x' AND
			// OPT.ISOPTIONSTEMPLATE = 1.
			List<DataRecord> templates = this.dataRecordManager.queryDataRecords(this.dataTypeName, 
					where.toString(), this.user);
			DataRecord template;
			if (templates.size() == 0) {
				template = this.dataRecordManager.addDataRecord(this.dataTypeName, this.user);
			} else {
				template = templates.get(0);
				for (int index = 1; index < templates.size(); index++) {
					templates.get(index).delete(null, this.user, false);
				}
			}
			Map<String, Object> fields = this.dataRecord.getFields(this.user);
			// Set on the copied map so the saved template is found by the same query next time.
			fields.put("IsOptionsTemplate", true);
			template.setFields(fields, this.user);
			// The creation, the deletions and the field updates are committed together here.
			this.dataRecordManager.storeAndCommit("Stored new " + this.dataTypeName+ " template", this.user);
		}
		
		return new PluginResult(true);
	}

}
