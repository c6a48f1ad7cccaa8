/*
 * Holds an access token, its refresh token and the principal they were issued to, as plain get and
 * set properties.
 */
package com.zallavia.pcbd.domain;

/**
 * The cloud's AAD OAuth token (one per cloud). The properties keep the token endpoint's names, so
 * they are copied from {@code AADAuthorizationTokenElement} by name.
 */
public class AADAuthorizationToken {

	/**
	 * The by-name copy only finds a property whose name matches exactly, so renaming one of these
	 * breaks that copy.
	 */
	private String access_token;

	private String refresh_token;

	/** The user (mail) the token was issued to. */
	private String user_principal;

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

	public String getUser_principal() {
		return user_principal;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}
}
