/*
 * Gathers one directory user's identity strings, the derived product type, three feature flags and
 * three default policy names into one bean. ignoreUnknown lets JSON with extra properties bind
 * without error and keeps only the fields declared here. The flags start false and the policy
 * names start null until a caller fills them.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An AAD user: the Graph user properties (also filled from an Okta user), plus the product type
 * worked out from the user's groups, the features and default policies used when the user is
 * created, and, after a code or token login, the access token in {@code password}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AADUserElement {

	/**
	 * Object id of the user in the directory. It also takes the Okta subject, since
	 * OktaUserElement maps its sub claim onto a property of the same name.
	 */
	private String id;

	private String userPrincipalName;

	private String mail;

	private String displayName;

	private String department;

	private String officeLocation;

	private String userName;

	private String password;

	/** BACKUP, SYNC, O365 or BOTH; empty when the user is in no configured group. */
	private String productType;

	/**
	 * backupEnabled, syncEnabled and o365Enabled are independent booleans. Nothing in this class
	 * keeps them in step with productType, so a caller that sets one must set the others itself.
	 */
	private boolean backupEnabled;

	private boolean syncEnabled;

	private boolean o365Enabled;

	/**
	 * Default policy names are plain strings, null unless set, and nothing here checks that a
	 * policy of that name exists.
	 */
	private String defaultPolicy;

	private String defaultSyncPolicy;

	private String defaultOdbPolicy;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDepartment() {
		return department;
	}

	public String getOfficeLocation() {
		return officeLocation;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isO365Enabled() {
		return o365Enabled;
	}

	public void setO365Enabled(boolean o365Enabled) {
		this.o365Enabled = o365Enabled;
	}

	public String getDefaultPolicy() {
		return defaultPolicy;
	}

	public void setDefaultPolicy(String defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	public String getDefaultSyncPolicy() {
		return defaultSyncPolicy;
	}

	public void setDefaultSyncPolicy(String defaultSyncPolicy) {
		this.defaultSyncPolicy = defaultSyncPolicy;
	}

	public String getDefaultOdbPolicy() {
		return defaultOdbPolicy;
	}

	public void setDefaultOdbPolicy(String defaultOdbPolicy) {
		this.defaultOdbPolicy = defaultOdbPolicy;
	}
}
