/* Stand-in for the LIMS server API (not the real server): the answer of an e-signature dialog. */
package com.renlavex.api.user;

public class ESignAuthentication {
	private final UserInfo userInfo;
	private final String userComment;
	private final boolean authenticated;
	private final String validationMessage;

	public ESignAuthentication(UserInfo userInfo, String userComment, boolean authenticated, String validationMessage) {
		this.userInfo = userInfo;
		this.userComment = userComment;
		this.authenticated = authenticated;
		this.validationMessage = validationMessage;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public String getUserComment() {
		return userComment;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public String getValidationMessage() {
		return validationMessage;
	}
}
