/*
 * Carries a directory user's identity, location data, account status and three default policy
 * names as a mutable bean. All strings start null and accountStatus starts false, so a user built
 * without setAccountStatus(true) reads as having a false status.
 */
package com.zallavia.paracloud.element;

/**
 * A user found in LDAP/Active Directory or in Azure AD, to be created in the cloud.
 */
public class LdapUserElement {

	private String userName;

	private String emailId;

	private String displayName;

	private String organizationUnit;

	private String location;

	private String department;

	private boolean accountStatus;

	/**
	 * The three policy names are independent strings. Nothing here requires them to be set
	 * together or checks that they name existing policies.
	 */
	private String defaultPolicy;

	private String defaultSyncPolicy;

	/**
	 * Named defaultO365Policy here, while AADUserElement uses defaultOdbPolicy, so code that
	 * copies between the two by property name does not match this pair.
	 */
	private String defaultO365Policy;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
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

	public String getDefaultO365Policy() {
		return defaultO365Policy;
	}

	public void setDefaultO365Policy(String defaultO365Policy) {
		this.defaultO365Policy = defaultO365Policy;
	}
}
