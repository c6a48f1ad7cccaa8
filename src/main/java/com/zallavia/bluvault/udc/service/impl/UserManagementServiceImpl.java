package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.sync.element.SyncOverviewElement;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.SearchUserElement;
import com.zallavia.paracloud.element.SyncPolicyElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.UserGroupElement;
import com.zallavia.paracloud.element.UserListElement;
import com.zallavia.paracloud.element.response.UserErrorReponse;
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
import com.zallavia.pcsd.domain.SyncPolicy;
import java.util.List;
import javax.servlet.http.HttpServletResponse;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class UserManagementServiceImpl implements UserManagementService {

	@Override
	public UserElement createUser(int cloudId, String userName, UserElement userElement, String policyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User authenticate(int cloudId, String userName, String rawCredential, String salt) {
		throw new UnsupportedOperationException();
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
	public User getUserDetails(int cloudId, String adminUser, String userName) {
		throw new UnsupportedOperationException();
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
	public List<User> getAllAdmins(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public User authenticateV2(int cloudId, String userName, String rowCredential) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createUserFromLdap(int cloudId, String userName, LdapUserElement ldapUserElement, String policyName, boolean assignLicense, boolean backupEnabled, boolean syncEnabled, boolean isLdap) throws Exception {
		throw new UnsupportedOperationException();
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
		throw new UnsupportedOperationException();
	}

	@Override
	public User getAdminUserWithServerBackupEnabled(int cloudId) {
		throw new UnsupportedOperationException();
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
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getUserNamesByBackupPoliciesAdmin(int cloudId, List<String> policyNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeUsersByName(int cloudId, List<String> usersNotRegisteredInLdap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createUserFromAAD(int cloudId, String userName, AADUserElement aadUserElement, String policyName, boolean assignLicense, boolean backupEnabled, boolean incluedOnpremESOnì, Cloud cloud) throws Exception {
		throw new UnsupportedOperationException();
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
		throw new UnsupportedOperationException();
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String backupPolicyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String syncPolicyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getSyncPolicyMappedUserCountbyPolicyName(int cloudId, String policyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void mapODBIdsByFilePath(UserListElement userListElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement getUserByUserNameOrEmail(Cloud fromCloudObject, String primaryEmailId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement getUserByUserName(Cloud cloud, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserElement getUserByAADLoginId(Cloud cloud, String aadLoginId) {
		throw new UnsupportedOperationException();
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

