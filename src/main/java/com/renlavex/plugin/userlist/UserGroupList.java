/*
 * Selection-list plugin that lists every group name found on any user, for fields whose tag
 * contains the USER GROUP LIST pattern. shouldRun resolves the field definition and tests its tag
 * case-insensitively. run gathers the groups of all users returned by the user manager into a set
 * and returns them sorted.
 */
package com.renlavex.plugin.userlist;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.SelectionListPlugin;
import com.renlavex.api.plugin.invocation.context.SelectionListContext;
import com.renlavex.api.user.UserInfo;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.tags.selectionlist.UserListDatafieldTag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class UserGroupList extends ExemplarVeloxServerPlugin<SelectionListContext> implements SelectionListPlugin {
	@Override
	public String getDescription() {
		return "User Group List Selection List Plugin";
	}

	@Override
	public int getOrder() {
		// Placed one step after the MIDDLE position of this PluginOrder.
		return PluginOrder.MIDDLE.getOrder() + 1;
	}

	@Override
	protected boolean shouldRun(SelectionListContext ctx) throws Throwable {
		// Without both a data type and a field name there is no tag to test.
		if (StringUtils.isAnyBlank(ctx.getDataTypeName(), ctx.getDataFieldName())) {
			return false;
		}

		DataTypeDefinition dataTypeDef = dtMan.getDataTypeDefinition(ctx.getDataTypeName());
		if (dataTypeDef == null)
			return false;
		VeloxFieldDefinition<?> dataFieldDef = dataTypeDef.getVeloxFieldDefinition(ctx.getDataFieldName(), user);
		if (dataFieldDef == null)
			return false;

		String tag = dataFieldDef.getTag();
		if (StringUtils.isBlank(tag))
			return false;

		// find lets the pattern sit anywhere in the tag, in any letter case.
		return UserListDatafieldTag.USER_GROUP_LIST.getRegex(Pattern.CASE_INSENSITIVE)
				.matcher(tag)
				.find();
	}

	@Override
	protected PluginResult run(SelectionListContext ctx) throws Throwable {
		List<UserInfo> userInfoList = dataMgmtServer.getVeloxUserManager(user).getUserInfoList(false, false, user);
		// A set keeps each group once even when many users share it.
		Set<String> groups = new HashSet<>();

		for (UserInfo userInfo : userInfoList) {
			groups.addAll(userInfo.getGroupNameList());
		}

		// The set has no order of its own, so sorting with ALPHA_INTEGER fixes the order of the
		// returned list.
		return new PluginResult(true, groups.stream()
				.sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
				.collect(Collectors.toList()));
	}
}
