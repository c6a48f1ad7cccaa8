/*
 * Creates, authenticates and looks up the users of one cloud, each call keyed by an int cloud id
 * that is passed through to the DAOs. Logins are checked against a salted SHA-256 digest stored as
 * "salt:digest". Directory migration builds a new user from an LDAP entry (stored directly through
 * the user DAO) or from an Azure AD entry. The AAD path first asks the security service about the
 * cloud's user limits, then creates the user through UserValidateService and records a
 * MigrationStatus. Lookups return stored User objects, or copies of them as UserElement, and
 * resolve backup and sync policies by name.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.sync.element.SyncOverviewElement;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.exceptions.UserLimitReachedException;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.SearchUserElement;
import com.zallavia.paracloud.element.SyncPolicyElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.UserGroupElement;
import com.zallavia.paracloud.element.UserListElement;
import com.zallavia.paracloud.element.response.UserErrorReponse;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.MigrationStatusDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserGroup;
import com.zallavia.pcsd.dao.SyncPolicyDao;
import com.zallavia.pcsd.domain.SyncPolicy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.digest.DigestUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring service bean. Its DAO and security collaborators are field-injected, so the class is
 * used only as a container-managed bean and never through a plain constructor.
 */
@Service
public class UserManagementServiceImpl implements UserManagementService {

	/**
	 * Writes the per-user MigrationStatus records that saveMigrationStatus and the AAD migration
	 * produce.
	 */
	@Autowired
	private MigrationStatusDao migrationStatusDao;

	/**
	 * Answers the cloud's user-limit questions before an AAD user is created; a result of 0 means
	 * the limit still allows one more user.
	 */
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	/**
	 * Holds the User records: lookups by name, e-mail or AAD login id, admin queries, group lookup
	 * and saving of LDAP-migrated users; it is also handed to UserValidateService for AAD
	 * creation.
	 */
	@Autowired
	private UserDao userDao;

	/**
	 * Resolves backup policies by name for getBackupPolicy.
	 */
	@Autowired
	private BackupPolicyDao backupPolicyDao;

	/**
	 * Resolves sync policies by name for getSyncPolicyByPolicyName.
	 */
	@Autowired
	private SyncPolicyDao syncPolicyDao;

	@Override
	public UserElement createUser(int cloudId, String userName, UserElement userElement, String policyName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The stored user of that name whose password matches; the arguments follow the callers (cloud
	 * name, user name, password). The stored passwdHash is "salt:digest", the digest being the
	 * SHA-256 (hex) of the salt followed by the password. A BaseException with 401 for an unknown
	 * user, a user without a stored hash or a wrong password.
	 */
	@Override
	public User authenticate(int cloudId, String cloudName, String userName, String password) {
		// A null user name never reaches the DAO; it is treated like an unknown user, so the same
		// 401 follows.
		User user = userName == null ? null : userDao.getUserByName(cloudId, userName);
		// The user, password and hash checks all end in the same exception, so a caller cannot
		// tell an unknown name from a wrong password.
		if (user == null || password == null || !credentialMatches(user.getPasswdHash(), password)) {
			throw new BaseException("Invalid user name or password.", HttpServletResponse.SC_UNAUTHORIZED);
		}
		return user;
	}

	/**
	 * Splits the stored hash at its first colon and recomputes the digest from that salt. Example:
	 * for "ab:<64 hex chars>" the salt is "ab", and sha256Hex("ab" + password) must equal the part
	 * after the colon.
	 */
	private static boolean credentialMatches(String passwdHash, String password) {
		// A null hash gives -1 here, which the next check turns into a failed match instead of a
		// NullPointerException.
		int separator = passwdHash == null ? -1 : passwdHash.indexOf(':');
		// Rejects both a hash with no colon (-1) and one whose colon is at index 0, so an empty
		// salt never matches.
		if (separator < 1) {
			return false;
		}
		String salt = passwdHash.substring(0, separator);
		// Everything after the first colon is the stored digest, so a digest that itself contains
		// a colon is compared as a whole string.
		byte[] stored = passwdHash.substring(separator + 1).getBytes(StandardCharsets.UTF_8);
		// sha256Hex yields lowercase hex, so the stored digest matches only if it was also written
		// in lowercase.
		byte[] given = DigestUtils.sha256Hex(salt + password).getBytes(StandardCharsets.UTF_8);
		// MessageDigest.isEqual returns false when the lengths differ and otherwise compares every
		// byte.
		return MessageDigest.isEqual(stored, given);
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllUsersDetails(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement getUserInfo(int cloudId, String userName, String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User getUserDetails(int cloudId, String cloudName, String userName) {
		// Returns null for an unknown name as well as for a null one; unlike authenticate, it
		// never throws.
		return userName == null ? null : userDao.getUserByName(cloudId, userName);
	}

	@Override
	public UserElement updateUserInfo(int cloudId, String userName, UserElement userElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User updateUserInfo(int cloudId, String userName, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement deleteUser(int cloudId, String userName,String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void verifyRecoveryKey(int cloudId, String userName, String key, String rawCredential) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement validateRecoveryParams(int cloudId, String userName, UserElement user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return userDao.getAllAdmins(cloudId);
	}

	@Override
	public User authenticateV2(int cloudId, String userName, String rowCredential) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores a user found in the directory (or in Azure AD) as an active, non-local user with the
	 * products the flags enable and, for each enabled product, the element's default policy or the
	 * settings' default policy. The arguments follow the callers: cloud name, creator ("AUTO"),
	 * then sync, backup, OneDrive and Exchange. False when a user of that name or AAD login exists.
	 */
	@Override
	public boolean createUserFromLdap(int cloudId, String cloudName, LdapUserElement ldapUserElement, String migratedBy,
			boolean syncEnabled, boolean backupEnabled, boolean onedriveBkpEnabled, boolean exchangeBkpEnabled)
			throws Exception {
		// The element's user name becomes the stored name exactly as given. It is checked only for
		// blankness and is not trimmed.
		String userName = ldapUserElement.getUserName();
		// The duplicate check covers both user names and AAD login ids. A name already used as
		// some user's AAD login id is therefore refused too, and nothing is saved or recorded.
		if (userName == null || userName.trim().isEmpty()
				|| userDao.getUserByUserNameOrAADLoginId(cloudId, userName) != null) {
			return false;
		}
		User user = new User();
		user.setUserName(userName);
		// The lower-case copy uses the JVM's default locale. Lookups that go by this field depend
		// on that locale matching the one used at query time.
		user.setUserNameLowerCase(userName.toLowerCase());
		user.setEmailId(ldapUserElement.getEmailId());
		user.setDisplayName(ldapUserElement.getDisplayName());
		user.setLocation(ldapUserElement.getLocation());
		user.setDepartment(ldapUserElement.getDepartment());
		// Each migrated user gets a fresh random UUID as its security recovery key.
		user.setSecurityRecoveryKey(UUID.randomUUID().toString());
		// The creation time is stored as a string of epoch milliseconds, for example
		// "1700000000000".
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		user.setMigratedBy(migratedBy);
		user.setActive(true);
		// callers migrate enabled accounts only
		user.setAccountStatus(true);
		user.setFirstLogin(true);
		user.setShareEnabled(true);
		user.setlocalUser(false);
		// The product flags are stored as passed; unlike the AAD path, no user-limit check is made
		// here.
		user.setBackupEnabled(backupEnabled);
		user.setSyncEnabled(syncEnabled);
		user.setOnedriveBkpEnabled(onedriveBkpEnabled);
		user.setExchangeBkpEnabled(exchangeBkpEnabled);
		// A policy name is set only for an enabled product, so a disabled product leaves its
		// policy field at whatever a new User holds.
		if (backupEnabled) {
			user.setPolicyName(policyOrDefault(ldapUserElement.getDefaultPolicy(),
					PCHelperConstant.getPropertyFileValueDefaultBkpPolicy()));
		}
		if (syncEnabled) {
			user.setSyncPolicyName(policyOrDefault(ldapUserElement.getDefaultSyncPolicy(),
					PCHelperConstant.getPropertyFileValueDefaultSyncPolicy()));
		}
		// OneDrive and Exchange share a single Office 365 policy name, which is set when either of
		// them is enabled.
		if (onedriveBkpEnabled || exchangeBkpEnabled) {
			user.setOdbPolicyName(policyOrDefault(ldapUserElement.getDefaultO365Policy(),
					PCHelperConstant.getPropertyFileValueDefaultO365PolicyName()));
		}
		// The user is saved straight through the DAO, with no migration status written on either
		// outcome.
		userDao.saveUser(cloudId, cloudName, user);
		return true;
	}

	/**
	 * A null or whitespace-only name falls back to the default. Any other name is returned
	 * untrimmed, so " Gold " keeps its spaces while "  " yields the default.
	 */
	private static String policyOrDefault(String policyName, String defaultPolicyName) {
		return policyName == null || policyName.trim().isEmpty() ? defaultPolicyName : policyName;
	}

	@Override
	public List<User> getAllShareEnabledActiveUsers(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveFailedLogin(int cloudId, String userName, FailedLogin failedLogin) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement createUser(int cloudId, String userName, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User getUserInfoById(int cloudId, String userName, String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> searchUsers(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, int page) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void markUserAsDelete(int cloudId, String object, String id, String currentUserName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllDeletedUsersById(int cloudId, String string, List<ObjectId> userIds) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUserUnderLegalHold(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUserUnderLegalHoldForUserName(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllLegalHoldUsers(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllActiveUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUserOwnerOfAnyMiniCloud(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean checkIfEmailAlreadyExists(int cloudId, String email) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllUsersForNames(int cloudId, List<String> names) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Group getGroupByName(int cloudId, String adminUser) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserGroup> getAllUsersForGroup(int cloudId, String group, String adminUser) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveGroup(int cloudId, List<String> users, String group) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Group> getAllGroups(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserGroupElement getGroupElement(int cloudId, String group) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteGroup(int cloudId, Group group) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Group> getAllGroups(int cloudId, int page) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Group> searchGroups(int cloudId, String searchCriteria) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Group getUserGroup(int cloudId, User user) {
		// Returns null without a DAO call when there is no user or the user has no name.
		if (user == null || user.getUserName() == null) {
			return null;
		}
		// The group is looked up by the user's name alone; other fields of the passed User play no
		// part.
		return userDao.getGroupOfUser(cloudId, user.getUserName());
	}

	/** An admin with server backup enabled (the user a cloud with "Server Backup Enabled" registers devices for); or null. */
	@Override
	public User getAdminUserWithServerBackupEnabled(int cloudId) {
		return userDao.getAdminWithServerBackupEnabled(cloudId);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String email) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncOverviewElement getSyncOverview(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveSyncOverview(int cloudId, long totalCount, long failedDevices, long syncedDevices, long pendingDevices) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteOldSyncOverView(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void syncExistingUsersAttributes(Cloud cloud) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateUserLoggedInTime(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<SearchUserElement> searchUsersWithDevices(int cloudId, String userName, final User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getUserListByNames(Cloud cloud, List<String> users, String policyName, HttpServletResponse response, CloudLicenseTo cloudLicenseTo,String errorMsg) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserErrorReponse> createMultipleUsers(Cloud cloud, UserListElement userListElement, String adminUser) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public long countOfPresentUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void multipleUserBlockOrDeleteMail(String userNames, int cloudId, String userName, String email, String body, String subject) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User getOneADUser(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> searchUserbyUsernameOrDisplaynameOrEmailId(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement getUserInfoLatest(Cloud cloud, String adminUser) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveMigrationStatus(int cloudId, MigrationStatus migrationStatus) {
		// Also called internally by createUserFromAAD for both the success and the failure record.
		migrationStatusDao.saveMigrationStatus(cloudId, migrationStatus);
	}

	@Override
	public List<String> getUserNamesByBackupPoliciesAdmin(int cloudId, List<String> policyNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeUsersByName(int cloudId, List<String> usersNotRegisteredInLdap) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores an AAD user an admin migrates as an active, non-local user; the arguments follow the
	 * call: cloud name, the admin who migrates, then sync, backup and Office 365 (OneDrive and
	 * Exchange) backup. The user name is the element's userName (the name the admin looked up), else
	 * its userPrincipalName, which is kept as the AAD login id. A UserLimitReachedException when the
	 * cloud allows no further active user. A product whose own user limit is reached is left off;
	 * when no product is left the user is not stored (false, with a failed migration status). Each
	 * product gets the element's default policy or the settings' one. A BaseException (1200) when
	 * the name or login id is taken. A stored user gets a migration status.
	 */
	@Override
	public boolean createUserFromAAD(int cloudId, String cloudName, AADUserElement aadUserElement, String migratedBy,
			boolean syncEnabled, boolean backupEnabled, boolean o365Enabled, Cloud cloud) throws Exception {
		// The principal is the UPN when it has text, otherwise the element's user name. If both
		// are blank, the principal and the user name below end up as that same blank value.
		String principal = StringUtils.hasText(aadUserElement.getUserPrincipalName()) ? aadUserElement.getUserPrincipalName()
				: aadUserElement.getUserName();
		// The element's user name is preferred over the principal. Example: userName "jdoe" and
		// UPN "jdoe@corp" give user name "jdoe" and AAD login id "jdoe@corp".
		String userName = StringUtils.hasText(aadUserElement.getUserName()) ? aadUserElement.getUserName() : principal;
		// Without a mail value, the principal doubles as the e-mail id.
		String emailId = StringUtils.hasText(aadUserElement.getMail()) ? aadUserElement.getMail() : principal;
		// The overall limit is checked before anything is written. When it is reached, the
		// exception leaves no user and no migration status behind.
		if (deviceAndUserSecurityService.validateUserRestrictions(cloudId, cloudName, cloud) != 0) {
			throw new UserLimitReachedException("User limit of cloud " + cloudName + " reached.");
		}
		// Thanks to short-circuit evaluation, a product that was not requested never consults its
		// limit. Example: sync and Office 365 are requested, and the sync limit returns non-zero.
		// The user is then created with Office 365 backup only.
		boolean sync = syncEnabled
				&& deviceAndUserSecurityService.validateSyncUserRestrictions(cloudId, cloudName, cloud) == 0;
		boolean backup = backupEnabled
				&& deviceAndUserSecurityService.validateBackupUserRestrictions(cloudId, cloudName, cloud) == 0;
		boolean o365 = o365Enabled
				&& deviceAndUserSecurityService.validateO365BackupUserRestrictions(cloudId, cloudName, cloud) == 0;
		// Reached when every requested product was refused, or when none was requested at all.
		if (!sync && !backup && !o365) {
			// The failure is recorded with a reason, so the admin's migration report shows the
			// user even though no account exists.
			saveMigrationStatus(cloudId, migrationStatus(userName, emailId, migratedBy, false,
					"No product enabled within the cloud's user limits."));
			return false;
		}
		// Unlike the LDAP path, the AAD path builds a UserElement and lets UserValidateService
		// turn it into a stored user.
		UserElement user = new UserElement();
		user.setUserName(userName);
		user.setAadLoginId(principal);
		user.setEmailId(emailId);
		user.setDisplayName(aadUserElement.getDisplayName());
		user.setDepartment(aadUserElement.getDepartment());
		user.setLocation(aadUserElement.getOfficeLocation());
		user.setSecurityRecoveryKey(UUID.randomUUID().toString());
		user.setCreatedTimestamp(String.valueOf(System.currentTimeMillis()));
		user.setMigratedBy(migratedBy);
		user.setActive(true);
		user.setAccountStatus(true);
		user.setFirstLogin(true);
		user.setShareEnabled(true);
		user.setLocalUser(false);
		user.setSyncEnabled(sync);
		user.setBackupEnabled(backup);
		// One Office 365 flag drives both OneDrive and Exchange backup, so the two cannot differ
		// for an AAD-migrated user.
		user.setOnedriveBkpEnabled(o365);
		user.setExchangeBkpEnabled(o365);
		if (backup) {
			user.setPolicyName(policyOrDefault(aadUserElement.getDefaultPolicy(),
					PCHelperConstant.getPropertyFileValueDefaultBkpPolicy()));
		}
		if (sync) {
			user.setSyncPolicyName(policyOrDefault(aadUserElement.getDefaultSyncPolicy(),
					PCHelperConstant.getPropertyFileValueDefaultSyncPolicy()));
		}
		// The Office 365 policy comes from the element's default ODB policy, with the
		// property-file Office 365 policy as fallback.
		if (o365) {
			user.setOdbPolicyName(policyOrDefault(aadUserElement.getDefaultOdbPolicy(),
					PCHelperConstant.getPropertyFileValueDefaultO365PolicyName()));
		}
		// A new UserValidateService is built for each call and given this service's userDao. Any
		// exception it throws propagates before the success status below is saved.
		new UserValidateService().createUser(cloudId, cloudName, user, true, userDao);
		// The success record is written only after creation has returned, so a failed creation
		// leaves no migrated status.
		saveMigrationStatus(cloudId, migrationStatus(userName, emailId, migratedBy, true, null));
		return true;
	}

	/**
	 * Builds a status record in memory only; the caller decides whether to save it.
	 */
	private static MigrationStatus migrationStatus(String userName, String emailId, String migratedBy,
			boolean migrated, String reason) {
		MigrationStatus status = new MigrationStatus();
		status.setUserName(userName);
		status.setEmailId(emailId);
		status.setMigratedBy(migratedBy);
		// The timestamp is taken at the moment the record is built, in epoch milliseconds. A
		// success record passes a null reason.
		status.setMigratededTimestamp(System.currentTimeMillis());
		status.setMigrated(migrated);
		status.setReason(reason);
		return status;
	}

	@Override
	public SyncPolicyElement getSyncPolicyElement(int cloudId, String policyName, String suUsername) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getUsersWithoutDevices(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getUsersWithoutOutlookDevices(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllDeletedUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> blockUnblockDevicebyUserName(int cloudId, String adminUserName, String deviceId, boolean b) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createTextForBlackListAndMappedUser(int cloudId, String userName, boolean whiteListUser, boolean mappedUser, boolean backupEnabled, boolean syncEnabled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String backupPolicyName) {
		// A null name returns null without querying the DAO.
		return backupPolicyName == null ? null : backupPolicyDao.getBackupPolicyByName(cloudId, backupPolicyName);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String backupPolicyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String syncPolicyName) {
		// A null name returns null without querying the DAO.
		return syncPolicyName == null ? null : syncPolicyDao.getSyncPolicyByName(cloudId, syncPolicyName);
	}

	@Override
	public long getSyncPolicyMappedUserCountbyPolicyName(int cloudId, String policyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void mapODBIdsByFilePath(UserListElement userListElement) {
		throw new UnsupportedOperationException();
	}

	/** The user whose user name or e-mail is the name, ignoring case; or null. */
	@Override
	public UserElement getUserByUserNameOrEmail(Cloud cloud, String userNameOrEmail) {
		// The cloud is dereferenced only for a non-null name, so a null cloud fails only when a
		// name is given.
		return userNameOrEmail == null ? null
				: userElementOf(userDao.getUserByUserNameOrEmail(cloud.getCloudId(), userNameOrEmail));
	}

	/** The user of that name, ignoring case; or null. */
	@Override
	public UserElement getUserByUserName(Cloud cloud, String userName) {
		return userName == null ? null : userElementOf(userDao.getUserByName(cloud.getCloudId(), userName));
	}

	/** The user with that AAD login id, ignoring case; or null. */
	@Override
	public UserElement getUserByAADLoginId(Cloud cloud, String aadLoginId) {
		return aadLoginId == null ? null : userElementOf(userDao.getUserByAADLoginId(cloud.getCloudId(), aadLoginId));
	}

	/**
	 * Turns a DAO result into the element form the callers use, and maps a missing user to null.
	 */
	private static UserElement userElementOf(User user) {
		if (user == null) {
			return null;
		}
		UserElement element = new UserElement();
		// BeanUtils copies each readable User property onto the UserElement property of the same
		// name and a compatible type. Properties without a match on both sides keep their default
		// values.
		BeanUtils.copyProperties(user, element);
		return element;
	}

	@Override
	public void autoDeviceBlockBasedOnPolicy(Cloud cloudObj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getUsersForDataMigration(int fromCloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllBlockedUsersForDataMigration(int fromCloudId, int page) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean startMigration(int cloudId, String sfUsername, String checkSumTotal) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateMigrationStatusAndFolderName(int cloudId, String username, String overallStatus) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateMailBoxFailStatus(int cloudId, String username, boolean errorInMailBox) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void mapODBIdAndErrorCode(UserListElement userListElement, Cloud cloud) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllUsers(int cloudId, int page, User userObjforAccFilter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getAllUsersCount(int cloudId, List<String> userNamesInAccFilter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> loadAllUsersEmailIds(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean mapODBIds(int cloudId, String email, String odbId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllUnMapedUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllUsersWithoutdevice(int cloudId, int page, List<String> usernames, boolean isSuObject, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createUserWithoutExcel(CloudLicenseTo cloudLicenseTo, int cloudId, int filecount, List<String> result, boolean byAd, String errorMessage) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createExcelForUsers(CloudLicenseTo cloudLicenseTo, int cloudId, String fileName, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getUserNamesByOfficePoliciesAdmin(int cloudId, List<String> upnList) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> searchUsersForReport(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllOneDriveBkpEnabledUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<User> getAllExchangeBkpEnabledUsers(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean checkIfEmailAlreadyExistsAsUserName(int cloudId, String email) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long countOfPresentBackupUsers(int cloudId, String searchString, boolean prlUserObj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long countOfPresentSyncUsers(int cloudId, String searchString, boolean prlUserObj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long countOfPresentODBBackupUsers(int cloudId, String searchString, boolean prlUserObj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllSoftBlockUsers(int cloudId, int page, User userObjforAccFilter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getAllSoftBlockUsersCount(int cloudId, List<String> userNamesInAccFilter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserElement> getAllUsersForReadOnlyWithPagination(int cloudId, int page, List<String> totalUserList) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User getUserElementByUserName(Cloud cloud, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<BackupPolicy> getAllBackupPolicies(int cloudId) {
		throw new UnsupportedOperationException();
	}
}

