/* Stand-in for the LIMS server API (not the real server): what the user manager tells of a user. */
package com.renlavex.api.user;

public class UserInfo {
	private final String username;
	private final String groupName;
	private final String emailAddress;

	public UserInfo(String username, String groupName, String emailAddress) {
		this.username = username;
		this.groupName = groupName;
		this.emailAddress = emailAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	private String firstName;
	private String lastName;

	void setName(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	private String middleName;
	private String fullName;
	private boolean apiUser;
	private boolean saasAdmin;

	void setMore(String middleName, String fullName, boolean apiUser, boolean saasAdmin) {
		this.middleName = middleName == null ? "" : middleName;
		this.fullName = fullName;
		this.apiUser = apiUser;
		this.saasAdmin = saasAdmin;
	}

	/** The middle name; empty when the user has none. */
	public String getMiddleName() {
		return middleName;
	}

	public String getFullName() {
		return fullName;
	}

	/** The groups the user is in (the stand-in's users are in one group, or none). */
	public java.util.List<String> getGroupNameList() {
		return groupName == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.List.of(groupName));
	}

	public boolean isApiUser() {
		return apiUser;
	}

	public boolean isSaasAdmin() {
		return saasAdmin;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
