/*
 * Supplies drop-down options for the two indexing fields, index type and index set name. shouldRun
 * reads the field's definition, matches its tag, and records which kind it is in instance flags
 * that run then reads, so run depends on shouldRun having run first on the same instance. Index
 * types come from the "Index Types" pick list, or from the distinct IndexType values on
 * IndexAssignmentBatch records when that list is absent. Set names are the distinct batch set
 * names for the type already entered on the record. Either list is sorted with the alpha-integer
 * comparator.
 */
package com.renlavex.plugin.indexing.highthroughput;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.SelectionListPlugin;
import com.renlavex.api.plugin.invocation.context.SelectionListContext;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapio.commons.exemplar.report.datarecordquery.DataRecordQuery;
import com.renlavex.tags.multiplexing.HTIndexingTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class HTIndexTypeOrSetSelectionList extends ExemplarVeloxServerPlugin<SelectionListContext> implements SelectionListPlugin {

	/**
	 * Set by shouldRun and read by run, so they carry state between the two calls.
	 */
	private boolean indexSetNameField = false;
	private boolean indexTypeField = false;

	@Override
	protected boolean shouldRun(SelectionListContext ctx) throws Throwable {
		DataTypeDefinition dataTypeDefinition = dataMgmtServer.getDataTypeManager(user)
				.getDataTypeDefinition(ctx.getDataTypeName());
		VeloxFieldDefinition<?> veloxFieldDefinition = dataTypeDefinition == null ? null :
				dataTypeDefinition.getVeloxFieldDefinition(ctx.getDataFieldName(), user);

		if (veloxFieldDefinition == null) {
			return false;
		}
		indexSetNameField = HTIndexingTag.HT_INDEXING_SET_NAME.matches(veloxFieldDefinition.getTag());
		// The set-name tag is checked first, so at most one flag is true even if a tag matched
		// both.
		indexTypeField = indexSetNameField ? false : HTIndexingTag.HT_INDEXING_INDEX_TYPE.matches(veloxFieldDefinition.getTag());
		return indexSetNameField || indexTypeField;
	}

	@Override
	protected PluginResult run(SelectionListContext ctx) throws Throwable {
		final Collection<String> options;
		// shouldRun only passes when one flag is true, so the else branch always serves a set-name
		// field.
		if (indexTypeField) {
			options = getIndexTypes();
		} else {
			options = getIndexSetNames(ctx);
		}
		List<Object> result = options.stream()
				.sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
				.map(value -> (Object) value)
				.collect(Collectors.toList());

		return new PluginResult(true, result);
	}

	private Collection<String> getIndexTypes() throws Exception {
		PickListConfig indexTypesPickList = dataMgmtServer.getPickListManager(user).getPickListConfig("Index Types");

		// A configured pick list wins outright; otherwise the query's values pass through a set,
		// so duplicates collapse before sorting.
		if (indexTypesPickList != null) {
			return indexTypesPickList.getEntryList();
		}
		return (Collection) DataRecordQuery.select("IndexType")
				.from("IndexAssignmentBatch")
				.run(exemplarContext)
				.stream()
				.map(row -> row.get("IndexType"))
				.collect(Collectors.toSet());
	}

	private Collection<String> getIndexSetNames(SelectionListContext ctx) throws Exception {
		// The set-name list depends on the index type field found by tag in the same entry and
		// read from the current record's field map.
		VeloxFieldDefinition indexTypeField = HTIndexingTag.HT_INDEXING_INDEX_TYPE.findInEntry(ctx.getExperimentEntry(), true, exemplarContext);
		Map<String, Object> fieldMap = ctx.getFieldMap();
		String indexType = (String) fieldMap.get(indexTypeField.getDataFieldName());

		// With no type chosen yet, the set-name drop-down stays empty; a chosen type is trimmed
		// before the query, so surrounding spaces do not stop a match.
		if (StringUtils.isBlank(indexType)) {
			return new ArrayList<>();
		}
		return (Collection) DataRecordQuery.select("IndexSetName")
				.from("IndexAssignmentBatch")
				.where("IndexType")
				.equalsTo(indexType.trim())
				.run(exemplarContext)
				.stream()
				.map(row -> row.get("IndexSetName"))
				.collect(Collectors.toSet());
	}
}
