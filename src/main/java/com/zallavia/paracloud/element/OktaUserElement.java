/*
 * Maps four userinfo claims onto fields named like AADUserElement's: sub to id, preferred_username
 * to userPrincipalName, email to mail and name to displayName. @JsonProperty renames the whole
 * property, so writing this object back to JSON uses the claim names again.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Okta {@code userinfo} response. Property names follow {@link AADUserElement}, which it is
 * copied into.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaUserElement {

	@JsonProperty("sub")
	private String id;

	@JsonProperty("preferred_username")
	private String userPrincipalName;

	@JsonProperty("email")
	private String mail;

	@JsonProperty("name")
	private String displayName;

	public String getId() {
		return id;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public String getMail() {
		return mail;
	}

	public String getDisplayName() {
		return displayName;
	}
}
