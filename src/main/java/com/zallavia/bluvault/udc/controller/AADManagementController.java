/*
 * Exposes per-cloud HTTP endpoints that read and save AAD credentials and an AAD authorization
 * token, sync user attributes, look up AAD users by name, and migrate AAD users into local users.
 * Every endpoint first resolves the path cloud name through licenseService.validateLicense and
 * then calls performAuthorization with the request's "token" header. Most endpoints then require
 * an "AAD Enabled" entry among the cloud's customisable details before calling
 * AADManagementService. Migration handles one user at a time through migrateUserFromAAD, which
 * picks the sync, backup and O365 flags and fills default policies before creating the user. It
 * then writes either an audit record or a failed MigrationStatus, and a user-limit error triggers
 * an email to all admins.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.UserLimitReachedException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADAuthorizationTokenElement;
import com.zallavia.paracloud.element.AADCredentialsElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.AADUserNamesList;
import com.zallavia.paracloud.element.AADUsersListElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.MigrationStatus;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AADManagementController extends BaseController {

	private static Logger logger = LoggerFactory.getLogger(AADManagementController.class);

	/**
	 * Prefix used in the exception log lines of the endpoints and helpers.
	 */
	private static final String EXCEPTION = " Exception  :";
	/**
	 * Category string passed to auditHistoryService each time a user is created by migration.
	 */
	private static final String MIGRATION = "MIGRATION";

	@Autowired
	private AADManagementService aadManagementService;
	@Autowired
	private UserManagementService userManagementService;

	@Autowired
	private CloudMailService cloudMailService;

	@Autowired
	private LicenseService licenseService; 
	
	@Autowired
	private AuditHistoryService auditHistoryService;

	/**
	 * Returns the stored AAD credentials for the cloud, or null with a status set: 443 when AAD is
	 * not enabled, 404 when nothing is stored, 500 on any exception.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/AADCredentials/", method = RequestMethod.GET)
	public ModelAndView getAADCredentials(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("versions/{versionNumber}/clouds/{cloudName}/AADCredentials/ ....");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			// When checkLicense returns false, the method stops here and sets no status itself.
			if(!this.checkLicense(cl, response)) {
				return null;
			}
			ModelAndView andView = new ModelAndView();
			// Swaps the path value for the cloud name held on the license record, so later calls
			// use that name.
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			// Blank user handed to performAuthorization; the migrate endpoint later reads the user
			// name from this object.
			User currentUser = new User();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response)) {
				return null;
			}

			List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();			
			boolean isAADEnabled = isAADEnabled(list);
			if (!isAADEnabled) {
				// Non-standard status 443 is the signal every AAD endpoint here uses when the
				// cloud has no "AAD Enabled" detail.
				response.setStatus(443);
				return null;
			}
			AADCredentialsElement aadCredentialsElement = aadManagementService.getAADCredentials(cloudId);
			if (aadCredentialsElement == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return null;
			}
			logger.debug(".........................." + aadCredentialsElement.isAuthRequired());
			andView.addObject(aadCredentialsElement);
			return andView;
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}

	}

	/**
	 * Goes through the same license, token and AAD-enabled gates as the GET, then stores the body.
	 * On success no status is set, so the container default applies.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/AADCredentials/", method = RequestMethod.POST)
	public void saveAADCredentials(@PathVariable("cloudName") String cloudName,
			@RequestBody AADCredentialsElement aadCredentials, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("versions/{versionNumber}/clouds/{cloudName}/AADCredentials/ ....");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!this.checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			User currentUser = new User();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response)) {
				return;
			}

			List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();		
			boolean isAADEnabled = isAADEnabled(list);
			if (!isAADEnabled) {
				response.setStatus(443);
				return;
			}
			aadManagementService.saveAADCredentials(cloudId, aadCredentials);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Unlike the other AAD endpoints, this one does not check isAADEnabled. Once the license and
	 * token pass, it hands the whole Cloud to synUserAttributes.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/synAADUsers/", method = RequestMethod.POST)
	public void syncAADUsers(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("versions/{versionNumber}/clouds/{cloudName}/synAADUsers/ ....");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!this.checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			User currentUser = new User();
			String token = request.getHeader("token");
			if (!performAuthorization(cl.getCloud().getCloudId(), cloudName, token, currentUser, response)) {
				return;
			}
						
			aadManagementService.synUserAttributes(cl.getCloud());
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Stores the posted authorization token for the cloud after the same three gates as the
	 * credentials endpoints; failures give 500.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/aadauthorizationtoken", method = RequestMethod.POST)
	public void saveAADAuthorizationtoken(@PathVariable("cloudName") String cloudName,
			@RequestBody AADAuthorizationTokenElement aadCredentials, HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("versions/{versionNumber}/clouds/{cloudName}/aadauthorizationtoken ....");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!this.checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			User currentUser = new User();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response)) {
				return;
			}
			List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
					
			boolean isAADEnabled = isAADEnabled(list);
			if (!isAADEnabled) {
				response.setStatus(443);
				return;
			}
			logger.debug("AADAuthorizationTokenElement ............" + aadCredentials.toString());
			aadManagementService.saveAADAuthorizationtoken(cloudId, aadCredentials);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Resolves the posted user names to AAD user elements. An empty or null result gives 204 and a
	 * null body, while a non-empty result gives 200 with the list in the "jsonview" model.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/aad/users", method = RequestMethod.POST)
	public ModelAndView getAADUsers(@PathVariable("cloudName") String cloudName,
			@RequestBody AADUserNamesList aadUserNamesList, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if(!this.checkLicense(cl, response)) {
				return null;
			}
			User currentUser = new User();
			String token = request.getHeader("token");
			if (!performAuthorization(cl.getCloud().getCloudId(), cl.getCloud().getCloudName(), token, currentUser, response)) {
				return null;
			}
			List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();					
			boolean isAADEnabled = isAADEnabled(list);
			if (!isAADEnabled) {
				response.setStatus(443);
				return null;
			}

			int cloudId = cl.getCloud().getCloudId();
			List<AADUserElement> aadUsersListElement = aadManagementService.getAADUsersFromUserNames(cloudId,
					aadUserNamesList);
			if (CollectionUtils.isEmpty(aadUsersListElement)) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			response.setStatus(HttpServletResponse.SC_OK);		
			modelAndView.addObject(aadUsersListElement);

		} catch (Exception e) {
			// Any exception here maps to 400 rather than 500, and the empty "jsonview" model is
			// still returned below.
			logger.trace("error trying to load elements  ..........." + e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.error(EXCEPTION + e.getMessage());
		}
		return modelAndView;
	}

	/**
	 * Migrates each posted AAD user and reports an aggregate status. With 0 migrated the status is
	 * 417. A partial result gives 206 with the counts in the model, and when all are migrated the
	 * status is 200.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/aad/users/migrate", method = RequestMethod.POST)
	public ModelAndView migrateAADUsers(@PathVariable("cloudName") String pathCloudName,
			@RequestBody AADUsersListElement aadUsersListElement, HttpServletRequest request,
			HttpServletResponse response) {

		String cloudName = pathCloudName;
		logger.debug(request.getHeader("o365BackupEnabled") + " Inside migrate users ........ sync enabled>>" + request.getHeader("syncEnabled"));
		// The count is taken from the request before any gate runs, and it is the denominator in
		// the final status choice.
		int totalUsersCount = aadUsersListElement.getAadUsersList().size();
		int totalUsersMigrated = 0;
		logger.debug(" Inside migrate users ........ backup enabled>>" + request.getHeader("backupEnabled"));
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {
			// There is no checkLicense call here, so cl is used directly after validation.
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			User currentUser = new User();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response)) {
				return null;
			}
			String adminName = currentUser.getUserName();
			// Boolean.parseBoolean yields true only for "true" in any case, so a missing header or
			// any other value disables that product.
			boolean isSyncEnabled = Boolean.parseBoolean(request.getHeader("syncEnabled"));
			boolean isBackupEnabled = Boolean.parseBoolean(request.getHeader("backupEnabled"));
			boolean isO365BackupEnabled = Boolean.parseBoolean(request.getHeader("o365BackupEnabled"));
			List<String> users = new ArrayList<String>();
			boolean userMigrated = false;
			for (AADUserElement aadUserElement : aadUsersListElement.getAadUsersList()) {
				try {
					logger.debug(".... odb policy name... "+ aadUserElement.getUserName()+ 
							"..getDefaultO365Policy.." + aadUserElement.getDefaultOdbPolicy());
					// Reset before each user so that one user's success is never counted for the
					// next user after an exception.
					userMigrated = false;
					try {
						userMigrated = migrateUserFromAAD(cl.getCloud(), aadUserElement, isSyncEnabled, isBackupEnabled,
								isO365BackupEnabled, adminName);
					}catch(UserLimitReachedException e) {
						logger.error("...user limit reached during migration... ");
						sendEmailForUserLimitExceded (cl.getCloud().getCloudId(),cloudName,aadUserElement.getUserName(),"User");						
					}						
					
					if (userMigrated) {
						totalUsersMigrated++;
					}
				} catch (Exception e) {
					logger.error(" USERS CANNOT BE MIGRATED ................." + e);
					logger.debug("USERS CANNOT BE MIGRATED ................." + e.getMessage());
				}
				users.add(aadUserElement.getUserName());
			}
			// Example: 5 posted and 3 migrated gives 206 with totalUsersMigrated 3 and
			// totalUsersCount 5. An empty list gives 0 migrated and so 417.
			if (totalUsersMigrated == 0) {
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			} else {
				if (totalUsersMigrated != totalUsersCount) {
					modelAndView.addObject("totalUsersMigrated", totalUsersMigrated);
					modelAndView.addObject("totalUsersCount", totalUsersCount);
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				} else {
					response.setStatus(HttpServletResponse.SC_OK);
				}
			}
		} catch (Exception e) {
			logger.trace("error trying to load elements  ..........." + e);
			logger.error(EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug("End of Inside migrate users ........ ");		
		return modelAndView;
	}

	/**
	 * Builds a "user-limit-reached" mail addressed to every admin of the cloud. The affected user
	 * name goes in as device name, user name and action-on, and userLicense goes in as the support
	 * description.
	 */
	private void sendEmailForUserLimitExceded (int cloudId,String cloudName, String userName,String userLicense ) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("user-limit-reached");		
		EmailRecipent emailRecipent = new EmailRecipent();
		try {
			// If loading the admins fails, the error is only logged and the mail below is still
			// sent with however many recipients were gathered, possibly none.
			List<User> allAdmins = userManagementService.getAllAdmins(cloudId, cloudName);
			
			for (User adminUser : allAdmins) {
				emailRecipent = new EmailRecipent();				
				emailRecipent.setUserName(adminUser.getUserName());
				emailRecipent.setEmail(adminUser.getEmailId());
				emailRecipents.add(emailRecipent);
			}
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
		logger.debug("Toatal email recipents count...:" + emailRecipents.size());
		email.setActionBy("");
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
		email.setDeviceName(userName);
		//Set this to get multiple email addresses
		email.setRecipents(emailRecipents);
		//Send the email to the users
		email.setToUser(true);
		email.setBodyData("Portal");
		email.setSupportDescription(userLicense);
		email.setUserName(userName);
		//set user name in action on
		email.setActionOn(userName);
		email.setUserName(userName);
		cloudMailService.sendMail(email);
	}

	/**
	 * True as soon as any detail's name equals "AAD Enabled" exactly, case-sensitive; the detail's
	 * value is never read. An empty list gives false, and a null list throws, which the callers
	 * turn into an error status.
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
	 * Re-reads the user from AAD by name and lets the stored product type override the requested
	 * flags. It fills empty policies on the posted element, creates the user, and returns true
	 * only when creation succeeds and the audit row is written.
	 */
	private boolean migrateUserFromAAD(Cloud cloud, AADUserElement aadUserElement, boolean isSyncEnable,
			boolean isBackupEnable, boolean isO365BackupEnable, String migratedBy) {

		boolean userMigrated = false;
		boolean isSyncEnabled = isSyncEnable;
		boolean isBackupEnabled = isBackupEnable;
		boolean isO365BackupEnabled = isO365BackupEnable;

		int cloudId = cloud.getCloudId();
		try {

			AADUserElement user = aadManagementService.getAADUserFromUserName(cloudId, aadUserElement.getUserName());
			// The user is skipped with false when AAD returns nothing, and the next check skips it
			// when no product type is set.
			if (user == null) {
				return userMigrated;
			}
			if (StringUtils.isEmpty(user.getProductType())) {
				logger.debug("User is not part of any type .... so skip " + user.getUserPrincipalName());
				return userMigrated;
			}
			// Matching ignores case. SYNC turns off backup, BACKUP and O365 turn off sync, and
			// BOTH turns all three on. Any other type keeps the header flags. Example: headers
			// sync=true, backup=true with type BACKUP gives sync false, backup true.
			if ("SYNC".equalsIgnoreCase(user.getProductType())) {
				isBackupEnabled = false;
			} else if ("BACKUP".equalsIgnoreCase(user.getProductType())) {
				isSyncEnabled = false;
			}else if("O365".equalsIgnoreCase(user.getProductType())) {
				isSyncEnabled = false;
			}else if ("BOTH".equalsIgnoreCase(user.getProductType())) {
				isBackupEnabled = true;
				isSyncEnabled = true;
				isO365BackupEnabled=true;
			}	
			
			// Defaults are written onto the posted element, not onto the re-read user, because the
			// posted element is what createUserFromAAD receives. The sync and ODB policy defaults
			// are always filled, but the backup policy is filled only when backup ends up enabled.
			if(StringUtils.isEmpty(aadUserElement.getDefaultSyncPolicy())) {
				aadUserElement.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
			}
			
			if(StringUtils.isEmpty(aadUserElement.getDefaultOdbPolicy())) {
				aadUserElement.setDefaultOdbPolicy(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
			}
			
			if(isBackupEnabled && StringUtils.isEmpty(aadUserElement.getDefaultPolicy())) {
				aadUserElement.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
			}

			if(aadUserElement!=null) {
				logger.debug(isO365BackupEnabled + "...AAD User Element ...." + aadUserElement.toString());
			}
			
			boolean userCreated = userManagementService.createUserFromAAD(cloudId, cloud.getCloudName(), aadUserElement,
					migratedBy, isSyncEnabled, isBackupEnabled, isO365BackupEnabled,cloud);
			
			// The audit statistic is recorded only for users actually created, with the principal
			// name as target and "AAD" as source.
			if (userCreated) {				
				auditHistoryService.saveStatisticToDatabase(cloudId, cloud.getCloudName(), MIGRATION, migratedBy,
						aadUserElement.getUserPrincipalName(), "AAD", System.currentTimeMillis(),
						PCActionTypes.AAD_USER_MIGRATION.getActionTypeValue());
				userMigrated = true;
			}
		} catch(UserLimitReachedException e) {
			throw new UserLimitReachedException("user limit reached");
		}catch (Exception e) {

			MigrationStatus migrationStatus = new MigrationStatus();
			migrationStatus.setMigratedBy(migratedBy);
			migrationStatus.setMigratededTimestamp(System.currentTimeMillis());
			migrationStatus.setMigrated(false);
			migrationStatus.setReason("Failed to get user form AD");
			migrationStatus.setUserName( aadUserElement.getUserPrincipalName());
			if (StringUtils.isEmpty(aadUserElement.getMail())) {
				migrationStatus.setEmailId(aadUserElement.getUserPrincipalName());
			} else {
				migrationStatus.setEmailId(aadUserElement.getMail());
			}

			userManagementService.saveMigrationStatus(cloudId, migrationStatus);
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
		return userMigrated;
	}	
}
