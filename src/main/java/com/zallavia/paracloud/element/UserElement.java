/*
 * Holds one user's account record as plain mutable properties: identity strings, policy names, and
 * a set of status and feature flags. Every string starts null and every flag false, so an element
 * built field by field reads as a non-admin, inactive user with every feature off until setters
 * say otherwise. Copying to and from the domain user goes by property name, so renaming a getter
 * or setter here quietly stops that property from being copied instead of failing to compile.
 */
package com.zallavia.paracloud.element;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A cloud user as the services hand it around. Property names match
 * {@link com.zallavia.pcbd.domain.User}, so the two are copied with {@code BeanUtils}.
 */
public class UserElement {

	private String userName;

	/**
	 * Kept beside userName with no link between them here. setUserName does not update it, so code
	 * that changes the name must set both.
	 */
	private String userNameLowerCase;

	private String emailId;

	private String displayName;

	private String aadLoginId;

	/** Copied to the domain user; never sent to clients. */
	@JsonIgnore
	private String passwdHash;

	private String securityRecoveryKey;

	/**
	 * A timestamp held as a string. Nothing here parses or checks its format, so it holds exactly
	 * what the setter was given.
	 */
	private String createdTimestamp;

	private String migratedBy;

	private String location;

	private String department;

	/**
	 * policyName, syncPolicyName and odbPolicyName are separate strings, each null until set.
	 * Nothing here checks that they name existing policies.
	 */
	private String policyName;

	private String syncPolicyName;

	private String odbPolicyName;

	/**
	 * Starts false, so a user is an administrator only after an explicit setAdmin(true).
	 */
	private boolean admin;

	private boolean active;

	/**
	 * active, suspended, softBlockEnabled and accountStatus are separate flags with no rule tying
	 * them together here, so a caller may set any mix of them.
	 */
	private boolean suspended;

	private boolean softBlockEnabled;

	private boolean accountStatus;

	private boolean localUser;

	private boolean firstLogin;

	private boolean shareEnabled;

	/**
	 * The product flags are independent of the policy names above: setting a flag does not assign
	 * a policy, and setting a policy does not turn on its flag.
	 */
	private boolean backupEnabled;

	private boolean syncEnabled;

	private boolean onedriveBkpEnabled;

	private boolean exchangeBkpEnabled;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNameLowerCase() {
		return userNameLowerCase;
	}

	public void setUserNameLowerCase(String userNameLowerCase) {
		this.userNameLowerCase = userNameLowerCase;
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

	public String getAadLoginId() {
		return aadLoginId;
	}

	public void setAadLoginId(String aadLoginId) {
		this.aadLoginId = aadLoginId;
	}

	public String getPasswdHash() {
		return passwdHash;
	}

	public void setPasswdHash(String passwdHash) {
		this.passwdHash = passwdHash;
	}

	public String getSecurityRecoveryKey() {
		return securityRecoveryKey;
	}

	public void setSecurityRecoveryKey(String securityRecoveryKey) {
		this.securityRecoveryKey = securityRecoveryKey;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getMigratedBy() {
		return migratedBy;
	}

	public void setMigratedBy(String migratedBy) {
		this.migratedBy = migratedBy;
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

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isSoftBlockEnabled() {
		return softBlockEnabled;
	}

	public void setSoftBlockEnabled(boolean softBlockEnabled) {
		this.softBlockEnabled = softBlockEnabled;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public boolean isLocalUser() {
		return localUser;
	}

	public void setLocalUser(boolean localUser) {
		this.localUser = localUser;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	public void setShareEnabled(boolean shareEnabled) {
		this.shareEnabled = shareEnabled;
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

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}
}
