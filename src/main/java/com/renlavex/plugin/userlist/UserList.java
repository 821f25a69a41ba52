/*
 * Selection-list plugin for fields tagged USER LIST that returns the display strings of users
 * allowed by the tag's groups, formatted by the tag's display arguments. shouldRun stores the
 * field tag in fieldTag and run parses that stored tag, so run depends on shouldRun having run
 * first on the same instance. Tag problems come back as a single error entry in the list, except
 * partly invalid groups, which raise a client warning and go on. formatUsers filters and formats
 * users keyed by username. run then removes the current user for witness fields, drops blanks and
 * duplicates, and sorts.
 */
package com.renlavex.plugin.userlist;

import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.invocation.SelectionListPlugin;
import com.renlavex.api.plugin.invocation.context.SelectionListContext;
import com.renlavex.api.user.UserInfo;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.plugin.veloxplugin.ExemplarVeloxServerPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.selectionlist.UserListDatafieldTag;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class UserList extends ExemplarVeloxServerPlugin<SelectionListContext> implements SelectionListPlugin {
	/**
	 * Written by shouldRun, even when the tag is blank, and read by run.
	 */
	private String fieldTag;

	@Override
	public String getDescription() {
		return "User List Selection List Plugin";
	}

	@Override
	public int getOrder() {
		return PluginOrder.MIDDLE.getOrder();
	}

	@Override
	protected boolean shouldRun(SelectionListContext ctx) throws Throwable {
		if (StringUtils.isAnyBlank(ctx.getDataTypeName(), ctx.getDataFieldName())) {
			return false;
		}

		DataTypeDefinition dataTypeDef = dtMan.getDataTypeDefinition(ctx.getDataTypeName());
		if (dataTypeDef == null)
			return false;
		VeloxFieldDefinition<?> dataFieldDef = dataTypeDef.getVeloxFieldDefinition(ctx.getDataFieldName(), user);
		if (dataFieldDef == null)
			return false;

		this.fieldTag = dataFieldDef.getTag();
		if (StringUtils.isBlank(fieldTag))
			return false;

		return UserListDatafieldTag.USER_LIST.getRegex(Pattern.CASE_INSENSITIVE)
				.matcher(fieldTag)
				.find();
	}

	@Override
	protected PluginResult run(SelectionListContext ctx) throws Throwable {
		UserListTagHelper userListTagHelper = null;
		try {
			// Only ParseException from an unknown display argument is caught; a tag the helper
			// cannot match throws past this method.
			userListTagHelper = new UserListTagHelper(getExemplarContext(), fieldTag);
		} catch (ParseException ex) {
			return new PluginResult(true, new ArrayList<>(Collections.singleton("[USER LIST][ERROR] Failed to parse USER LIST tag")));
		}
		List<String> invalidGroupNames = userListTagHelper.getInvalidGroupNames();
		if (invalidGroupNames.size() > 0) {
			// With groups A and B both unknown the list shows only the error; with only B unknown
			// a warning names [B] and users are built from A.
			if (userListTagHelper.getGroups().size() == invalidGroupNames.size()) {
				return new PluginResult(true, new ArrayList<>(Collections.singleton("[USER LIST][ERROR] This USER LIST tag has no valid groups specified")));
			}
			clientCallback.displayWarning("Invalid Groups(" + invalidGroupNames.toString() + ") exist for DataType "
					+ "\"" + ctx.getDataTypeName() + "\", Field \"" + ctx.getDataFieldName() + "\"");
		}

		List<UserInfo> userInfoList = dataMgmtServer.getVeloxUserManager(user).getUserInfoList(false, false, user);
		Map<String, String> users = formatUsers(userInfoList, userListTagHelper.getGroups(), userListTagHelper.getFormats());
		
		if (userListTagHelper.hasWitnessTag()) {
			// The map is keyed by username, so the current user's entry is removed by name
			// whatever its display text.
			users.remove(user.getUsername());
		}
		
		// Users with identical display text, such as two with the same full name under a FULLNAME
		// format, collapse to one entry.
		Set<String> usersToReturn = new HashSet<>(users.values());
		
		// Removes entries whose display text is blank.
		Iterator<String> resultIter = usersToReturn.iterator();
		while (resultIter.hasNext()) {
			if (StringUtils.isBlank(resultIter.next())) {
				resultIter.remove();
			}
		}

		return new PluginResult(true, usersToReturn.stream()
				.sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
				.collect(Collectors.toList()));
	}

	/**
	 * API users and SaaS admins are always excluded; with a non-blank group whitelist, a user must
	 * share at least one group with it.
	 */
	private Map<String, String> formatUsers(List<UserInfo> userInfoList, Collection<String> groupWhitelist, EnumSet<UserListTagHelper.UserDisplayArgs> formats) throws Throwable {
		Map<String, String> retUsers = new HashMap<>();
		for (UserInfo userInfo : userInfoList) {
			// First check exclusion criteria
			if (userInfo.isApiUser() || userInfo.isSaasAdmin())
				continue;
			if (!IterableUtil.isBlank(groupWhitelist) && Collections.disjoint(groupWhitelist, userInfo.getGroupNameList()))
				continue;

			retUsers.put(userInfo.getUsername(), UserListTagHelper.UserDisplayArgs.applyFormat(userInfo, formats));
		}
		return retUsers;
	}
}
