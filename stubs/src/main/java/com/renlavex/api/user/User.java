/* Stand-in for the LIMS server API (not the real server): the user a plugin runs for. */
package com.renlavex.api.user;

public class User {
	private final String username;
	private final UserGroup userGroup;
	private final String emailAddress;

	public User(String username, UserGroup userGroup, String emailAddress) {
		this.username = username;
		this.userGroup = userGroup;
		this.emailAddress = emailAddress;
	}

	public String getUsername() {
		return username;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/** What user lists and signatures show of this user. */
	public UserInfo getUserInfo() {
		UserInfo info = new UserInfo(username, userGroup == null ? null : userGroup.getGroupName(), emailAddress);
		info.setName(firstName, lastName);
		info.setMore(middleName, getFullName(), apiUser, saasAdmin);
		return info;
	}

	private String middleName;
	private boolean apiUser;
	private boolean saasAdmin;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	/** Marks the user as an API (non-person) user or a SaaS administrator, as the caller of the stand-in sets it. */
	public User kind(boolean apiUser, boolean saasAdmin) {
		this.apiUser = apiUser;
		this.saasAdmin = saasAdmin;
		return this;
	}

	private String firstName;
	private String lastName;
	private boolean loggedIn;
	private final java.util.Set<Integer> systemPrivileges = new java.util.HashSet<>();
	private com.renlavex.host.Server server;

	/** The user's first and last name, as the caller of the stand-in sets them. */
	public User name(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
		return this;
	}

	/** "First Last", or the user name when no name was set. */
	public String getFullName() {
		if (firstName == null && lastName == null) {
			return username;
		}
		return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean hasSystemPrivilege(int privilege) {
		return systemPrivileges.contains(privilege);
	}

	/** The server the user belongs to (set when the server adds the user). */
	public void setServer(com.renlavex.host.Server server) {
		this.server = server;
	}

	/** The audit log of the user's server. */
	public com.renlavex.api.datarecord.AuditLog getAuditLog() {
		return new com.renlavex.api.datarecord.AuditLog(server);
	}

	/** The user's root folder: the Directory record named after the user, made at first use. */
	public com.renlavex.api.datarecord.DataRecord getRootDirectory() {
		java.util.List<com.renlavex.api.datarecord.DataRecord> found = server.queryByField("Directory", "DirectoryName", java.util.List.of(username));
		if (!found.isEmpty()) {
			return found.get(0);
		}
		return server.addRecord("Directory", java.util.Map.of("DirectoryName", username), this);
	}

	/** The layout the user sees the data type in: the type's default layout (the stand-in keeps no choice per user); null for an unknown type. */
	public com.renlavex.api.datatype.datatypelayout.DataTypeLayout getDataTypeLayout(String dataTypeName) {
		if (server == null || server.getDataType(dataTypeName) == null) {
			return null;
		}
		return new com.renlavex.api.datatype.DataTypeDefinition(server, dataTypeName).getDefaultDataTypeLayout(this);
	}

	/** Whether the user may use the data type (the access kind, by its number, aside): the stand-in lets every user use every defined type. */
	public boolean hasAccess(String dataTypeName, int accessType) {
		return server != null && server.getDataType(dataTypeName) != null;
	}

	/** Whether the user uses the LIMS: every user of the stand-in does. */
	public boolean isLimsUser() {
		return true;
	}

	/** Whether the user uses the electronic notebook: none does, the stand-in's licence not holding it. */
	public boolean isElnUser() {
		return false;
	}

	/** Whether the user is an API (non-person) user. */
	public boolean isApiUser() {
		return apiUser;
	}

	/** The server the user belongs to, or null. */
	public com.renlavex.host.Server server() {
		return server;
	}

	/** The name of the layout the user sees the data type in, or null. */
	public String getDataTypeLayoutId(String dataTypeName) {
		com.renlavex.api.datatype.datatypelayout.DataTypeLayout layout = getDataTypeLayout(dataTypeName);
		return layout == null ? null : layout.getLayoutName();
	}
}
