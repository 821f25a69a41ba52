/*
 * Stand-in for the maker's plugin utilities (not the real library): fills the rule derived fields
 * of records. A field is rule derived when its tag holds <!-- FORMULA expression -->; the
 * expression may use the variables a-z and [FieldName] (the record's own field values).
 */
package com.renlavex.sapioutils.shared.expressionevaluator;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluator {
	/** The formula in a field's tag. */
	public static final Pattern FORMULA_IN_TAG = Pattern.compile("<!--\\s*FORMULA\\s+(.+?)\\s*-->", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern VARIABLE = Pattern.compile("(?<![A-Za-z\\[])([a-z])(?![A-Za-z])");

	private final ManagerContext managerContext;

	public ExpressionEvaluator(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/**
	 * Sets each named field that carries a formula, on each record, to the formula's value; with
	 * skipNonBlank a field that has a value keeps it. A variable used but not given fails the run.
	 */
	public void evaluateRuleDerivedDataFields(List<DataRecord> records, List<String> fieldNames, Double[] variables, boolean skipNonBlank)
			throws Exception {
		for (DataRecord record : records) {
			DataFieldDefinitions definitions = managerContext.getDataMgmtServer().getDataFieldDefManager(managerContext.getUser())
					.getDataFieldDefinitions(record.getDataTypeName());
			for (String fieldName : fieldNames) {
				DataFieldDefinition field = definitions.get(fieldName);
				Matcher formula = field == null || field.tag == null ? null : FORMULA_IN_TAG.matcher(field.tag);
				if (formula == null || !formula.find()) {
					continue;
				}
				Object current = record.getDataField(fieldName, managerContext.getUser());
				if (skipNonBlank && current != null && !current.toString().isBlank()) {
					continue;
				}
				String expression = substitute(formula.group(1), variables, fieldName);
				Parser parser = new Parser(record, managerContext.getDataMgmtServer(), managerContext.getUser(), managerContext.getPluginLogger());
				parser.setExpression(expression);
				parser.initPosition();
				double value = Double.parseDouble(parser.parse());
				record.setDataField(fieldName, FieldDefinitions.getConvertedValueForFieldType(field, field.dataFieldType == 1 ? value : Math.round(value)),
						managerContext.getUser());
			}
		}
	}

	private static String substitute(String expression, Double[] variables, String fieldName) throws WorkflowException {
		Matcher m = VARIABLE.matcher(expression);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			Double value = variables[m.group(1).charAt(0) - 'a'];
			if (value == null) {
				throw new WorkflowException("Formula of field " + fieldName + " uses variable " + m.group(1) + ", which is not defined.");
			}
			m.appendReplacement(out, Matcher.quoteReplacement(Double.toString(value)));
		}
		m.appendTail(out);
		return out.toString();
	}
}
