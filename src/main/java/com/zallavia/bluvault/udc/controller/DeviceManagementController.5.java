package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;
import java.util.List;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

@Controller
public class DeviceManagementController extends BaseController{
	private static Logger logger = LoggerFactory.getLogger(DeviceManagementController.class);
	@Autowired private DeviceManagementService deviceManagementService;
	@Autowired private UserManagementService managementService;
	@Autowired private AlertHistoryService alertHistoryService;
	@Autowired private AuditHistoryService auditHistoryService;
	@Autowired private AADManagementService aadManagementService ;
	@Autowired private LdapService ldapService ;
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	/**
	 * Builds the device id as MD5 of device name followed by the lower-cased user name, with
	 * spaces turned into underscores. For example, "My PC" and "Alice" hash "My_PCalice".
	 * User-name case never changes the id, but device-name case does.
	 */
	private String generateDeviceUIID(String deviceName, String userName) {
		StringBuilder compleUUID = new StringBuilder();
		compleUUID.append(deviceName);
		compleUUID.append(userName.toLowerCase());
		String completeUUIDString = compleUUID.toString().replace(' ', '_');
		return MD5Generator.generateMD5OfString(completeUUIDString);
	}

	/**
	 * True only if some entry's name equals "AAD Enabled" exactly, case-sensitive. Presence of the
	 * entry is all that counts. An empty list gives false.
	 */
	private boolean isAADEnabled(List<CloudCustomisableDetails> list) {
		boolean isAADEnabled = false;
		for (CloudCustomisableDetails customisableDetails : list) {
			if ("AAD Enabled".equals(customisableDetails.getName())) {
				isAADEnabled = true;
				break;
			}
		}
		return isAADEnabled;
	}
	
	/**
	 * Succeeds only when the lookup returns a user with a non-empty product type. Any exception
	 * from the lookup counts as a failed login rather than propagating.
	 */
	private boolean authenticateAADUser(Cloud cloud, UserElement userElement, String password) {
		boolean success = false;
		AADUserElement aaDUserRequestElement = new AADUserElement();
		String userPrincipleName = userElement.getUserName();
		// A non-empty AAD login id takes precedence over the user name as the principal name.
		if (!StringUtils.isEmpty(userElement.getAadLoginId())) {
			userPrincipleName = userElement.getAadLoginId();
		}
		aaDUserRequestElement.setPassword(password);
		aaDUserRequestElement.setUserName(userPrincipleName);
		logger.debug("...userPrincipleName..." + userPrincipleName);
		AADUserElement aadUser = null;
		try {
			aadUser = (AADUserElement) aadManagementService.getAADUser(cloud, userPrincipleName, password);
		} catch (Exception e) {
			logger.debug("Fail to login for " + userPrincipleName);
			return false;
		}
		if (aadUser != null && !StringUtils.isEmpty(aadUser.getProductType())) {
			logger.debug("login sucees in aad for " + userPrincipleName);
			return true;
		}
		return success;
	}
	
	/**
	 * Feature flags start from the cloud's enabled features and are narrowed by product type. Each
	 * per-feature license check then clears only its own flags. Only the overall user limit aborts
	 * outright. A user is created only if at least one feature survives.
	 */
	private boolean migrateUserFromAAD(String userPrincipleName, String password,CloudLicenseTo cl,Cloud cloud,String cloudName,HttpServletResponse response ) {
		boolean success = false;
		AADUserElement aaDUserRequestElement = new AADUserElement();
		aaDUserRequestElement.setPassword(password);
		aaDUserRequestElement.setUserName(userPrincipleName);
		AADUserElement aadUser = (AADUserElement) aadManagementService.getAADUser(cloud, userPrincipleName, password);
		if (aadUser != null && !StringUtils.isEmpty(aadUser.getProductType())) {
			if (StringUtils.isEmpty(aadUser.getProductType())) {
				logger.debug("User not part of any product");
				return success;
			} else {
				//User is part of aad
				boolean isSyncEnabled=false;
				boolean isBackupEnabled=false;
				boolean odbBkpEnabled=false;
				boolean exchangeBkpEnabled=false;
				// A feature counts as enabled when an entry with that name is present, matched
				// case-insensitively.
				List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
				for (CloudCustomisableDetails customisableDetails : list) {
					if(customisableDetails.getName().equalsIgnoreCase("Sync Enabled")){
						isSyncEnabled=true;
					}
					if(customisableDetails.getName().equalsIgnoreCase("Backup Enabled")){
						isBackupEnabled=true;
					}
					if("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
						odbBkpEnabled=true;
					}
					if("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
						exchangeBkpEnabled=true;
					}
				}
				// Only the product types SYNC and BACKUP narrow the flags; any other value keeps
				// both.
				if ("SYNC".equalsIgnoreCase(aadUser.getProductType())) {
					// sync-only user: backup disabled
					isBackupEnabled = false;
				}
				if ("BACKUP".equalsIgnoreCase(aadUser.getProductType())) {
					// backup-only user: sync disabled
					isSyncEnabled = false;
				}
				// User Validation
				int code = deviceAndUserSecurityService.validateUserRestrictions(cloud.getCloudId(), cloudName,
						cl.getCloud());
				// The overall user limit is checked first and always, before any per-feature
				// limit.
				if (!checkLicense(code, response)) {
					logger.debug("USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud.getCloudId(), cloudName, userPrincipleName, "User");
					return success;
				}
				if (isSyncEnabled) {
					code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloud.getCloudId(), cloudName,
							cl.getCloud());
					if (!checkLicense(code, response)) {
						logger.debug(" SYNC USER LIMIT REACHED........");
						sendEmailForUserLimitExceded(cloud.getCloudId(), cloudName, userPrincipleName, "Sync User");
						isSyncEnabled = false;
					}
				}
				if (isBackupEnabled) {
					code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloud.getCloudId(), cloudName,
							cl.getCloud());
					if (!checkLicense(code, response)) {
						logger.debug("BACKUP USER LIMIT REACHED........");
						sendEmailForUserLimitExceded(cloud.getCloudId(), cloudName, userPrincipleName, "Backup User");
						isBackupEnabled = false;
					}
				}
				// One Office license check covers both OneDrive and Exchange backup, so failing it
				// clears both together.
				if (exchangeBkpEnabled || odbBkpEnabled) {
					code = deviceAndUserSecurityService.validateO365BackupUserRestrictions(cloud.getCloudId(), cloudName,
							cl.getCloud());
					if (!checkLicense(code, response)) {
						logger.debug("Office USER LIMIT REACHED........");
						sendEmailForUserLimitExceded(cloud.getCloudId(), cloudName, userPrincipleName, "Office Backup User");
						exchangeBkpEnabled = false;
						odbBkpEnabled = false;
					}
				}
				// If every feature was cleared, no user is created and false is returned.
				if (isSyncEnabled || isBackupEnabled || exchangeBkpEnabled || odbBkpEnabled) {
					// Migrate user as ldap
					LdapUserElement ldapUserElement = new LdapUserElement();
					ldapUserElement.setUserName(aadUser.getUserPrincipalName());
					// Falls back to the principal name when the AAD user has no mail address.
					if(StringUtils.isEmpty(aadUser.getMail())){
						ldapUserElement.setEmailId(aadUser.getUserPrincipalName());
					}else {
						ldapUserElement.setEmailId(aadUser.getMail());
					}
					ldapUserElement.setDisplayName(aadUser.getDisplayName());
					ldapUserElement.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
					ldapUserElement.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
					ldapUserElement.setDefaultO365Policy(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
					ldapUserElement.setLocation(aadUser.getOfficeLocation());	
					ldapUserElement.setDepartment(aadUser.getDepartment());
					ldapUserElement.setAccountStatus(true);

					// A creation exception sets 401 and leaves the result false. The audit record
					// is written only when creation returned true.
					boolean userCreated = false;
					try {
						userCreated = managementService.createUserFromLdap(cloud.getCloudId(), cloudName, ldapUserElement,
								"AUTO", isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled);
					} catch (Exception e) {
						logger.trace(" Exception  :" + e);
						logger.error(" Exception  :" + e.getMessage());
						response.setStatus(401);
						success = false;
					}
					if (userCreated) {
						auditHistoryService.saveStatisticToDatabase(cloud.getCloudId(), cloudName, "migrated", "Auto",
								ldapUserElement.getUserName(), "Agent", System.currentTimeMillis());
						success = true;
					}
				} else {
					logger.debug("..USER LIMIT REACHED........");
				}
			}
		} else {
			logger.debug("Fail to login for " + userPrincipleName);
		}
		return success;
	}

	/**
	 * Unlike the AAD path, any failed sync or backup limit aborts the whole migration instead of
	 * just dropping that feature. OneDrive and Exchange flags are passed through without their own
	 * license check. A missing person or any exception sets 401 and returns false.
	 */
	private boolean checkWithADandMigrateUser(CloudLicenseTo cl, int cloudId, String cloudName, String userName,
			HttpServletResponse response) {
		boolean success = false;
		boolean isSyncEnabled = false;
		boolean isBackupEnabled = false;
		boolean odbBkpEnabled=false;
		boolean exchangeBkpEnabled=false;
		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
		try {
			Person personWithADType = ldapService.getPersonByUserName(userName);
			if (personWithADType != null) {
				// A directory person without an email or with an inactive account is never
				// migrated, and the response status is left untouched.
				if (StringUtils.isEmpty(personWithADType.getEmailId()) || !personWithADType.isAccountStatus()) {
					return false;
				}
				for (CloudCustomisableDetails customisableDetails : list) {
					if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
						isSyncEnabled = true;
					}
					if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
						isBackupEnabled = true;
					}
					if("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
						odbBkpEnabled=true;
					}
					if("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())){
						exchangeBkpEnabled=true;
					}
				}
				// Group type "sync" or "backup", matched case-insensitively, removes the other
				// feature; any other group type keeps both.
				if (isBackupEnabled && "sync".equalsIgnoreCase(personWithADType.getAdGroupType())) {
					// sync group: backup disabled
					isBackupEnabled = false;
				}
				if (isSyncEnabled && "backup".equalsIgnoreCase(personWithADType.getAdGroupType())) {
					// backup group: sync disabled
					isSyncEnabled = false;
				}
				// User Validation
				int code = deviceAndUserSecurityService.validateUserRestrictions(cloudId, cloudName, cl.getCloud());
				if (!checkLicense(code, response)) {
					logger.debug("USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cl.getCloud().getCloudId(), cloudName, userName, "User");
					return success;
				}
				if (isSyncEnabled) {
					code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloudId, cloudName, cl.getCloud());
					if (!checkLicense(code, response)) {
						logger.debug(" SYNC USER LIMIT REACHED........");
						sendEmailForUserLimitExceded(cl.getCloud().getCloudId(), cloudName, userName, "Sync User");
						return success;
					}
				}
				if (isBackupEnabled) {
					code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloudId, cloudName,
							cl.getCloud());
					if (!checkLicense(code, response)) {
						logger.debug("BACKUP USER LIMIT REACHED........");
						sendEmailForUserLimitExceded(cl.getCloud().getCloudId(), cloudName, userName, "Backup User");
						return success;
					}
				}
				LdapUserElement ldapUserElement = new LdapUserElement();
				// The created user's name comes from the person's full name, while the audit
				// record uses the login user name.
				ldapUserElement.setUserName(personWithADType.getFullName());
				ldapUserElement.setEmailId(personWithADType.getEmailId());
				ldapUserElement.setOrganizationUnit(personWithADType.getOrganizationalUnit());
				ldapUserElement.setDisplayName(personWithADType.getDisplayName());
				ldapUserElement.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
				ldapUserElement.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
				boolean userCreated = managementService.createUserFromLdap(cloudId, cloudName, ldapUserElement,
						"AUTO", isSyncEnabled, isBackupEnabled,odbBkpEnabled,exchangeBkpEnabled);
				if (userCreated) {
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "migrated", "Auto",
							userName,"Agent", System.currentTimeMillis(),PCActionTypes.AD_USER_MIGRATION.getActionTypeValue());
					success = true;
				}
			} else {
				response.setStatus(401);
				logger.debug(" PERSON NOT FOUND  ..... " + userName);
				success = false;
			}

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(401);
			success = false;
		}
		return success;
	}
	
	/**
	 * Header values mirror the stored user's flags, except restore-enabled, which comes from the
	 * cloud license.
	 */
	private void setValuesInResponseHeader(HttpServletResponse response, User user, CloudLicenseTo cl,
			AuthorizationDeviceTo authorizationDeviceTo) {
		boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
		response.setHeader("restore-enabled", String.valueOf(isRestoreEnabled));
		response.setHeader("backup-enabled", String.valueOf(user.isBackupEnabled()));
		response.setHeader("serverbackup-enabled", String.valueOf(user.isServerBackupEnabled()));
		response.setHeader("sync-enabled", String.valueOf(user.isSyncEnabled()));
		response.setHeader("token", authorizationDeviceTo.getAuthorizationTokens().getToken());

		// isLdapEnabled is always sent as true
		response.setHeader("isLdapEnabled", "true");
		response.setHeader("admin", String.valueOf(user.isAdmin()));
		response.setHeader("readOnlyAdmin", String.valueOf(user.isReadOnlyAdmin()));
		response.setHeader("emailId", user.getEmailId());
	}

	/**
	 * Returns 0 when allowed, 420 for a blocked device, 418 for the device limit, or 425 when no
	 * feature is enabled. The 425 check runs last and overrides 420 or 418.
	 */
	private int validateDeviceAndUser(int cloudId, String cloudName, String username, CloudLicenseTo cl,
			DeviceElement deviceElement, User user, String deviceUUID, boolean isDeviceBlocked) {
		int statuCode = 0;
		// check if device is blocked
		if (isDeviceBlocked) {
			statuCode = 420;// blocked device
			logger.error("Device Blocked for user ..... ");
		} else {
			// Check if no of devices are exceded.
			List<DeviceElement> list = deviceManagementService.getDevicesForUser(cloudId, cloudName, username);
			// The count excludes the device being validated, so re-registering an existing device
			// does not count against itself.
			int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, username, deviceUUID);
			int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);
			logger.debug("maxDeviceAllowed.........." + maxDeviceAllowed);
			// The limit is reached when the other active devices already equal the maximum. With a
			// maximum of 2 and two other active devices, the result is 418. When the maximum comes
			// back 0, even zero devices gives 418.
			if (activeDevicesForUser >= maxDeviceAllowed) {
				statuCode = 418;// no of devices exceded
				logger.error("Device limit exceeded for user ..... " + activeDevicesForUser);
				// The email and alert are sent only when a device element was supplied; the status
				// code is set either way.
				if (deviceElement != null) {
					logger.error("EMAIL Device limit exceeded for user ..... " + deviceElement.getDeviceName());
					sendEmailForUserDeviceLimitExceeded(cloudId, cl.getCloud().getCloudName(), user,
							activeDevicesForUser, deviceElement.getDeviceName());
					// The alert is attached to the first device returned for the user, not to the
					// device being validated.
					DeviceElement element = list.get(0);
					Device device = deviceManagementService.getDeviceByName(cloudId, cloudName,
							element.getDeviceName());
					AlertHistory alertHistory = new AlertHistory();
					alertHistory.setUser(user);
					alertHistory.setDevice(device);
					alertHistory.setJobType("Device Limit Reached");
					alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
					alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
					alertHistory.setAction(user.getUserName() + " already has " + activeDevicesForUser
							+ " active devices. ");
					alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);
				}
			}
		}
		if (user != null && (user.isSyncEnabled() == false) && (user.isBackupEnabled() == false)
				&& user.isServerBackupEnabled() == false 
				&& user.isExchangeBkpEnabled() == false 
				&& user.isOnedriveBkpEnabled() == false) {
			statuCode = 425;// user has none of sync, backup, server-backup, exchange or onedrive backup enabled
			logger.error("User does not have backup/server-backup and Sync Enabled ...");
		}
		return statuCode;
	}

	/**
	 * The backup policy takes precedence over the sync policy for users with both enabled. Returns
	 * 0 when neither is enabled or the named policy is not found.
	 */
	private int getMaxDeviceAllowed(Cloud cloud, User user) {
		int maxDeviceAllowed = 0;

		// check if policies are there and find max device here based on policy name
		if (user.isBackupEnabled()) {
			BackupPolicy bkpPolicy = managementService.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
			if (bkpPolicy != null) {
				maxDeviceAllowed = bkpPolicy.getNoOfDevicesAllowed();
			} else {
				logger.debug("Bkp policy not found for userName " + user.getUserName() + " and policyName :"
						+ user.getPolicyName());
			}
		} else if (user.isSyncEnabled()) {
			SyncPolicy syncPolicy = managementService.getSyncPolicyByPolicyName(cloud.getCloudId(),
					user.getSyncPolicyName());
			if (syncPolicy != null) {
				maxDeviceAllowed = syncPolicy.getNoOfDevicesAllowed();
			} else {
				logger.debug("SyncPolicy not found for userName " + user.getUserName() + " and policyName :"
						+ user.getSyncPolicyName());
			}
		}
		logger.debug("maxDeviceAllowedInPolicy..." + maxDeviceAllowed);
		return maxDeviceAllowed;
	}

	/**
	 * Skips OneDrive and Outlook type devices, blocked devices, and the device with the given
	 * UUID. For example, an active laptop, a blocked desktop, a OneDrive entry and the current
	 * device count as 1.
	 */
	private int activeDevicesForUser(List<DeviceElement> list, int cloudId, String cloudName, String username,
			String deviceUUID) {
		int activeDevicesForUser = 0;
		for (DeviceElement element : list) {
			if ((Device.TYPE.ONEDRIVE.toString()).equalsIgnoreCase(element.getDeviceType()) || 
					(Device.TYPE.OUTLOOK.toString()).equalsIgnoreCase(element.getDeviceType())) {
				continue;
			} else if (element.isBlocked() == true) {
				continue;
			} else if (element.getDeviceUUID().equals(deviceUUID)) {
				continue;
			}
			activeDevicesForUser++;
		}

		return activeDevicesForUser;
	}

}
