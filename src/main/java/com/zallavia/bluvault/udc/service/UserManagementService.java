package com.zallavia.bluvault.udc.service;

import com.zallavia.bluvault.sync.element.SyncOverviewElement;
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

/**
 * Every method is scoped to one cloud, passed either as an int cloudId or as a Cloud object.
 */
public interface UserManagementService {
	/**
	 * Creates the user with the specified information.
	 * 
	 * @param userElement
	 *            the details of the user to be created.
	 * @return the User created.
	 */
	public UserElement createUser(int cloudId, String userName, UserElement userElement, String policyName);

	/**
	 * Authenticates raw credential.
	 * 
	 * @param password
	 *            credential raw credential.
	 * @return the authenticated User.
	 */
	public User authenticate(int cloudId, String cloudName, String userName, String password);

	/**
	 * Retrieves all the users.
	 * 
	 * @return the list of all users from the DB.
	 */
	public List<UserElement> getAllUsers(int cloudId, String userName);

	/**
	 * Retrieves all the users as domain objects.
	 */
	public List<User> getAllUsersDetails(int cloudId, String userName);

	/**
	 * Retrieves the User information from the DB based on their userName.
	 * 
	 * @param userName
	 *            the id of the User whose information is required.
	 * @return the retrieved User.
	 */
	public UserElement getUserInfo(int cloudId, String userName, String string);

	public User getUserDetails(int cloudId, String cloudName, String userName);

	/**
	 * Updates the information of the user specified in the UserElement.
	 * 
	 * @param userName
	 *            the id of the user whose information is to be updated in the
	 *            DB.
	 * @param userElement
	 *            the details of the User to be updated in the DB.
	 * @return the retrieved and updated user details.
	 */
	public UserElement updateUserInfo(int cloudId, String userName, UserElement userElement);

	public User updateUserInfo(int cloudId, String userName, User user);

	/**
	 * Deletes a user with the specified userName.
	 * 
	 * @param userName
	 *            the id of the user to be deleted from the DB.
	 * @return the deleted User.
	 */
	public UserElement deleteUser(int cloudId, String userName,String string);

	/**
	 * Verifies the recovery key.
	 * 
	 * @param userName
	 *            the id of the user for whom the key has to be verified.
	 * @param key
	 *            the key.
	 * @param rawCredential
	 *            password.
	 */
	public void verifyRecoveryKey(int cloudId, String userName, String key, String rawCredential);

	/**
	 * Validate the recovery params.
	 * 
	 * @param userName
	 *            the id of the user for whom params has to be validated.
	 */
	public UserElement validateRecoveryParams(int cloudId, String userName, UserElement user);
	
	/**
	 * Retrieves all admin users.
	 */
	public List<User> getAllAdmins(int cloudId, String cloudName);

	
	public User authenticateV2(int cloudId, String userName, String rowCredential);

	public boolean createUserFromLdap(int cloudId, String cloudName, LdapUserElement ldapUserElement,
			String migratedBy, boolean syncEnabled, boolean backupEnabled, boolean onedriveBkpEnabled, boolean exchangeBkpEnabled) throws Exception;
	
	public List<User> getAllShareEnabledActiveUsers(int cloudId, String userName);

	public void saveFailedLogin(int cloudId, String userName, FailedLogin failedLogin);
	
	public UserElement createUser(int cloudId, String userName, User user);

	public User getUserInfoById(int cloudId, String userName, String id);
	
	public List<UserElement> searchUsers(int cloudId, String userName);

	public List<UserElement> getAllUsers(int cloudId, int page);

	public void markUserAsDelete(int cloudId, String object, String id, String currentUserName);

	public List<DeletedUser> getAllDeletedUsers(int cloudId, String string);
	
	public List<UserElement> getAllDeletedUsersById(int cloudId, String string, List<ObjectId> userIds);

	boolean isUserUnderLegalHold(int cloudId, String userName);
	
	boolean isUserUnderLegalHoldForUserName(int cloudId, String userName);
	
	List<UserElement> getAllLegalHoldUsers(int cloudId, String userName);
   
	List<User> getAllActiveUsers(int cloudId);
	
	public boolean isUserOwnerOfAnyMiniCloud(int cloudId, String userName);
	
	public boolean checkIfEmailAlreadyExists(int cloudId, String email);
	
	public List<User> getAllUsersForNames(int cloudId, List<String> names);

	public Group getGroupByName(int cloudId, String adminUser);

	public List<UserGroup> getAllUsersForGroup(int cloudId, String group, String adminUser);
	
	public void saveGroup(int cloudId, List<String> users, String group);

	public List<Group> getAllGroups(int cloudId);

	public UserGroupElement getGroupElement(int cloudId, String group);

	public void deleteGroup(int cloudId, Group group);

	public List<Group> getAllGroups(int cloudId, int page);

	public List<Group> searchGroups(int cloudId, String searchCriteria);

	public Group getUserGroup(int cloudId, User user);

	public User getAdminUserWithServerBackupEnabled(int cloudId);

	public User getUserDetailsForEmail(int cloudId, String email);

	public SyncOverviewElement getSyncOverview(int cloudId);

	public void saveSyncOverview(int cloudId, long totalCount, long failedDevices, long syncedDevices, long pendingDevices);
	
	public void deleteOldSyncOverView(int cloudId);

	public void syncExistingUsersAttributes(Cloud cloud);

	void updateUserLoggedInTime(int cloudId, String userName);

	public List<SearchUserElement> searchUsersWithDevices(int cloudId, String userName, final User user);

	public List<UserElement> getUserListByNames(Cloud cloud, List<String> users, String policyName, HttpServletResponse response, CloudLicenseTo cloudLicenseTo,String errorMsg) throws Exception; 
	
	List<UserErrorReponse> createMultipleUsers(Cloud cloud, UserListElement userListElement, String adminUser) throws Exception;

	public long countOfPresentUsers(int cloudId);
	void multipleUserBlockOrDeleteMail(String userNames, int cloudId, String userName, String email, String body,
			String subject);

	public User  getOneADUser(int cloudId, String userName);

	public List<UserElement> searchUserbyUsernameOrDisplaynameOrEmailId(int cloudId, String userName);
	
	public UserElement getUserInfoLatest(Cloud cloud, String adminUser);




	void saveMigrationStatus(int cloudId, MigrationStatus migrationStatus);

	List<String> getUserNamesByBackupPoliciesAdmin(int cloudId, List<String> policyNames);

	public void removeUsersByName(int cloudId, List<String> usersNotRegisteredInLdap);

	

	boolean createUserFromAAD(int cloudId, String cloudName, AADUserElement aadUserElement, String migratedBy,
			boolean syncEnabled, boolean backupEnabled, boolean o365Enabled, Cloud cloud) throws Exception;
	

	public SyncPolicyElement getSyncPolicyElement(int cloudId, String policyName, String suUsername);
	
	public List<User> getUsersWithoutDevices(int cloudId);

	List<User> getUsersWithoutOutlookDevices(int cloudId);

	public  List<User> getAllDeletedUsers(int cloudId);

	public List<Device> blockUnblockDevicebyUserName(int cloudId, String adminUserName, String deviceId, boolean b);

	boolean createTextForBlackListAndMappedUser(int cloudId, String userName, boolean whiteListUser, boolean mappedUser,
			boolean backupEnabled, boolean syncEnabled);

	public BackupPolicy getBackupPolicy(int cloudId, String backupPolicyName);
	
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId, String backupPolicyName);
	
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String syncPolicyName);
	
	public long getSyncPolicyMappedUserCountbyPolicyName(int cloudId, String policyName);	
	
	public void mapODBIdsByFilePath(UserListElement userListElement);

	public UserElement getUserByUserNameOrEmail(Cloud cloud, String userNameOrEmail);
	
	public UserElement getUserByUserName(Cloud cloud, String userName);

	public UserElement getUserByAADLoginId(Cloud cloud, String aadLoginId);

	public void autoDeviceBlockBasedOnPolicy(Cloud cloudObj);

	List<User> getUsersForDataMigration(int fromCloudId);

	List<UserElement> getAllBlockedUsersForDataMigration(int fromCloudId, int page);

	public boolean startMigration(int cloudId, String sfUsername, String checkSumTotal);
	
	public void updateMigrationStatusAndFolderName(int cloudId, String username, String overallStatus);
	
	public void updateMailBoxFailStatus(int cloudId, String username, boolean errorInMailBox);
	
	public void mapODBIdAndErrorCode(UserListElement userListElement, Cloud cloud);



	List<UserElement> getAllUsers(int cloudId, int page, User userObjforAccFilter);
	
	public long getAllUsersCount(int cloudId, List<String> userNamesInAccFilter);
	
	List<UserElement> loadAllUsersEmailIds(int cloudId);

	public boolean mapODBIds(int cloudId, String email, String odbId);

	public List<UserElement> getAllUnMapedUsers(int cloudId);
	
	List<UserElement> getAllUsersWithoutdevice(int cloudId, int page, List<String> usernames, boolean isSuObject, String userName);
	
	boolean createUserWithoutExcel(CloudLicenseTo cloudLicenseTo, int cloudId, int filecount, List<String> result, boolean byAd, String errorMessage);
	
	boolean createExcelForUsers(CloudLicenseTo cloudLicenseTo, int cloudId, String fileName, User user);
	
	public List<String> getUserNamesByOfficePoliciesAdmin(int cloudId, List<String> upnList);
	
	List<UserElement> searchUsersForReport(int cloudId, String userName);

	public List<User> getAllOneDriveBkpEnabledUsers(int cloudId);

	public List<User> getAllExchangeBkpEnabledUsers(int cloudId);
	
	boolean checkIfEmailAlreadyExistsAsUserName(int cloudId, String email);
	
	long countOfPresentBackupUsers(int cloudId, String searchString,  boolean prlUserObj);
	long countOfPresentSyncUsers(int cloudId, String searchString,  boolean prlUserObj);
	long countOfPresentODBBackupUsers(int cloudId, String searchString, boolean prlUserObj);
	
	public List<UserElement> getAllSoftBlockUsers(int cloudId, int page, User userObjforAccFilter);
	
	public long getAllSoftBlockUsersCount(int cloudId, List<String> userNamesInAccFilter);
	
	public List<UserElement> getAllUsersForReadOnlyWithPagination(int cloudId, int page, List<String> totalUserList);

	public User getUserElementByUserName(Cloud cloud, String userName);

	List<BackupPolicy> getAllBackupPolicies(int cloudId);
	
}
