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
}
