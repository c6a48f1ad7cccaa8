/*
 * Holds the two token strings a client posts as plain getter and setter pairs. The underscored
 * names make the bean properties access_token and refresh_token, and both stay null until set.
 */
package com.zallavia.paracloud.element;

/**
 * The AAD OAuth token a client posts for a cloud. Its properties are copied onto the stored
 * {@code AADAuthorizationToken} by name, so they keep the token endpoint's names.
 */
public class AADAuthorizationTokenElement {

	private String access_token;

	private String refresh_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}
}
