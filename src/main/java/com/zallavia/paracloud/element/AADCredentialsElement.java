/*
 * Carries a cloud's directory application settings as mutable bean properties, read and written
 * only through getter and setter pairs. Every string starts null and authRequired starts false, so
 * a freshly built element says no token is needed until a caller sets it. The group map is the
 * only collection, and it starts empty.
 */
package com.zallavia.paracloud.element;

import java.util.HashMap;
import java.util.Map;

/**
 * A cloud's AAD (or Okta) application settings as clients read and save them. The shared
 * properties are copied to and from the stored {@code AADCredentials} by name. The group config
 * maps a group name to a product type (BACKUP, SYNC, O365 or both); on save its keys are
 * lower-cased with '.' replaced by '#'.
 */
public class AADCredentialsElement {

	/**
	 * The property name tenentId comes from this getter and setter pair, and by-name copying
	 * matches on it exactly, so renaming either side ends the match.
	 */
	private String tenentId;

	private String clientId;

	private String clientIdForLogin;

	private String secretKey;

	private String endpointRedirectURI;

	private String portalRedirectURI;

	private String loginMode;

	/**
	 * Starts as an empty map, so a new element never yields null here. setGroupConfig stores the
	 * caller's map as given, null included, and getGroupConfig hands back that same map, so a
	 * caller's edits change this element.
	 */
	private Map<String, String> groupConfig = new HashMap<>();

	/** True when no authorization token has been saved for the cloud yet. */
	private boolean authRequired;

	/** The user the saved authorization token belongs to. */
	private String user_principal;

	public String getTenentId() {
		return tenentId;
	}

	public void setTenentId(String tenentId) {
		this.tenentId = tenentId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientIdForLogin() {
		return clientIdForLogin;
	}

	public void setClientIdForLogin(String clientIdForLogin) {
		this.clientIdForLogin = clientIdForLogin;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getEndpointRedirectURI() {
		return endpointRedirectURI;
	}

	public void setEndpointRedirectURI(String endpointRedirectURI) {
		this.endpointRedirectURI = endpointRedirectURI;
	}

	public String getPortalRedirectURI() {
		return portalRedirectURI;
	}

	public void setPortalRedirectURI(String portalRedirectURI) {
		this.portalRedirectURI = portalRedirectURI;
	}

	public String getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(String loginMode) {
		this.loginMode = loginMode;
	}

	public Map<String, String> getGroupConfig() {
		return groupConfig;
	}

	public void setGroupConfig(Map<String, String> groupConfig) {
		this.groupConfig = groupConfig;
	}

	public boolean isAuthRequired() {
		return authRequired;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public void setUser_principal(String user_principal) {
		this.user_principal = user_principal;
	}
}
