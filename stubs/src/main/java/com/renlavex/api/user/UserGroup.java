/* Stand-in for the LIMS server API (not the real server): a user group. */
package com.renlavex.api.user;

public class UserGroup {
	private final int groupId;
	private final String groupName;

	public UserGroup(int groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
