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
		return new UserInfo(username, userGroup == null ? null : userGroup.getGroupName(), emailAddress);
	}
}
