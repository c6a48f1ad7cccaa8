/*
 * Bean holding a cloud's identity application settings as string properties, plus a map of group
 * rules. Every property has a getter and a setter, which lets a by-name copy reach it.
 */
package com.zallavia.pcbd.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud's AAD (or Okta) application settings (one per cloud). Copied to and from
 * {@code AADCredentialsElement} by property name. The group config maps a lower-cased group name
 * ('.' stored as '#') to a product type; the key "" applies to every user.
 */
public class AADCredentials {

	/**
	 * The by-name copy matches this property only to one that is also named tenentId.
	 */
	private String tenentId;

	private String clientId;

	private String clientIdForLogin;

	private String secretKey;

	private String endpointRedirectURI;

	private String portalRedirectURI;

	private String loginMode;

	/**
	 * Starts as an empty HashMap, so getGroupConfig returns null only after setGroupConfig(null).
	 */
	private Map<String, String> groupConfig = new HashMap<>();

	/** The Graph group delta link to resume from, set by the DAO. */
	private String groupDeltaNextLink;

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

	/**
	 * Keeps the caller's map itself, not a copy, so later changes to that map show up here.
	 */
	public void setGroupConfig(Map<String, String> groupConfig) {
		this.groupConfig = groupConfig;
	}
}
