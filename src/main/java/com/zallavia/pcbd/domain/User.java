/*
 * Bean of one user record: identity and contact fields, password hash and recovery key,
 * account-state flags, admin rights, per-product switches, and the policy names those products
 * use. Every accessor passes its field through without checks. Booleans default to false and
 * strings and lists to null, so a new User is an inactive non-admin with every product off. The
 * AAD sync and migration write userName, aadLoginId, emailId, migratedBy, active and the product
 * flags, as the tests show.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A user of a cloud. The id is the document's _id, read and written as userId. Users are copied
 * bean to bean (to another User and to and from UserElement), so each property has a getter and
 * a setter. The three policy lists name the policies a read-only admin may see.
 */
public class User {

	/**
	 * Exposed only as the property userId: getUserId and setUserId read and write this field, so a
	 * by-name copy matches it on userId, not on id.
	 */
	private ObjectId id;
	private String userName;
	/**
	 * Stored beside userName and never derived from it here, so whoever sets userName must keep
	 * this in step.
	 */
	private String userNameLowerCase;
	private String emailId;
	/**
	 * The tests' AAD users carry the same value here as in userName.
	 */
	private String aadLoginId;
	private String displayName;
	private String department;
	private String location;
	/**
	 * The hash string as stored; this bean neither computes nor compares it.
	 */
	private String passwdHash;
	private String securityRecoveryKey;
	/**
	 * Creation time kept as text, not as a number.
	 */
	private String createdTimestamp;
	/**
	 * Who moved the user in. The tests see the admin's user name after a migration and AUTO for a
	 * user the sync created.
	 */
	private String migratedBy;
	/**
	 * The AAD sync clears this, together with the product flags, for a member who is no longer in
	 * a configured group, and it blocks that user's devices at the same time.
	 */
	private boolean active;
	/**
	 * accountStatus, suspended and softBlockEnabled are separate flags; this bean does not derive
	 * one from another.
	 */
	private boolean accountStatus;
	private boolean suspended;
	private boolean softBlockEnabled;
	private boolean firstLogin;
	/**
	 * Set for accounts outside AAD; the sync test stores its admin this way.
	 */
	private boolean localUser;
	private boolean admin;
	/**
	 * The three policy lists below are null unless set, not empty.
	 */
	private boolean readOnlyAdmin;
	private List<String> backupPoliciesAdmin;
	private List<String> syncPoliciesAdmin;
	private List<String> odbPoliciesAdmin;
	/**
	 * Product switches. AAD migration turns on each product whose configured group holds the user,
	 * so a user in both a backup group and a sync group gets both products.
	 */
	private boolean backupEnabled;
	private boolean serverBackupEnabled;
	private boolean syncEnabled;
	private boolean onedriveBkpEnabled;
	private boolean exchangeBkpEnabled;
	private boolean shareEnabled;
	/**
	 * Name of the backup policy; the tests see migration set it to Default.
	 */
	private String policyName;
	private String syncPolicyName;
	private String odbPolicyName;
	/**
	 * A long time value of the last policy change; zero on a new instance.
	 */
	private long policyModifiedTime;

	public ObjectId getUserId() {
		return id;
	}

	public void setUserId(ObjectId id) {
		this.id = id;
	}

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

	public String getAadLoginId() {
		return aadLoginId;
	}

	public void setAadLoginId(String aadLoginId) {
		this.aadLoginId = aadLoginId;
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

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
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

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isLocalUser() {
		return localUser;
	}

	/**
	 * Named setlocalUser, not setLocalUser, yet bean introspection still pairs it with
	 * isLocalUser. Both yield the property localUser, because the part after set already starts in
	 * lower case.
	 */
	public void setlocalUser(boolean localUser) {
		this.localUser = localUser;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}

	public List<String> getSyncPoliciesAdmin() {
		return syncPoliciesAdmin;
	}

	public void setSyncPoliciesAdmin(List<String> syncPoliciesAdmin) {
		this.syncPoliciesAdmin = syncPoliciesAdmin;
	}

	public List<String> getOdbPoliciesAdmin() {
		return odbPoliciesAdmin;
	}

	public void setOdbPoliciesAdmin(List<String> odbPoliciesAdmin) {
		this.odbPoliciesAdmin = odbPoliciesAdmin;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isServerBackupEnabled() {
		return serverBackupEnabled;
	}

	public void setServerBackupEnabled(boolean serverBackupEnabled) {
		this.serverBackupEnabled = serverBackupEnabled;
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

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	public void setShareEnabled(boolean shareEnabled) {
		this.shareEnabled = shareEnabled;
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

	public long getPolicyModifiedTime() {
		return policyModifiedTime;
	}

	public void setPolicyModifiedTime(long policyModifiedTime) {
		this.policyModifiedTime = policyModifiedTime;
	}
}
