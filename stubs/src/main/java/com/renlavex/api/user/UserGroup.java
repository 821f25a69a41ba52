/* Stand-in for the LIMS server API (not the real server): a user group. */
package com.renlavex.api.user;

public class UserGroup {
	private final int groupId;
	private final String groupName;

	public UserGroup(int groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	private final java.util.Map<String, java.util.Set<Integer>> dataTypeAccess = new java.util.HashMap<>();
	private final java.util.Set<String> hiddenFields = new java.util.HashSet<>();

	/** Grants the group an access level (e.g. 1 read, 2 write, 3 delete) on a data type. */
	public void grantDataTypeAccess(User user, String dataTypeName, int level) {
		dataTypeAccess.computeIfAbsent(dataTypeName.toUpperCase(), t -> new java.util.HashSet<>()).add(level);
	}

	/** Whether the group may use the field at the access level; every field not hidden from it. */
	public boolean hasDataFieldAccess(String dataTypeName, String dataFieldName, int level) {
		return !hiddenFields.contains((dataTypeName + "." + dataFieldName).toUpperCase());
	}

	/** The users of the server (the one the asking user belongs to) whose group this is. */
	public java.util.List<User> getUserList(User user) {
		java.util.List<User> list = new java.util.ArrayList<>();
		if (user != null && user.server() != null) {
			for (User u : user.server().getUsers()) {
				if (u.getUserGroup() == this) {
					list.add(u);
				}
			}
		}
		return list;
	}
}
