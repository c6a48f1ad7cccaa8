package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {

	private static Logger logger = LoggerFactory.getLogger(DeviceManagementController.class);

	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private CloudMailService cloudMailService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	private void sendEmailForUserLimitExceded(int cloudId, String cloudName, String userName, String userLicense) {
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<>();
		email.setAction("user-limit-reached");
		EmailRecipent emailRecipent = new EmailRecipent();
		try {
			// all admin
			List<User> allAdmins = managementService.getAllAdmins(cloudId, cloudName);
			for (User adminUser : allAdmins) {
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(adminUser.getUserName());
				emailRecipent.setEmail(adminUser.getEmailId());
				emailRecipents.add(emailRecipent);
			}

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
		logger.debug("Toatal email recipents count...:" + emailRecipents.size());
		email.setActionBy("");
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));

		email.setDeviceName(userName);
		email.setRecipents(emailRecipents);
		email.setToUser(true);
		email.setBodyData("EndPoint");
		email.setSupportDescription(userLicense);
		email.setUserName(userName);
		email.setActionOn(userName);
		email.setUserName(userName);
		cloudMailService.sendMail(email);

	}

	private boolean migrateUserFromAAD(AADUserElement aadUser, CloudLicenseTo cl, Cloud cloud, String cloudName,
			HttpServletResponse response) {
		boolean success = false;

		if (aadUser == null) {
			logger.debug("aadUser user is null ");
			return success;
		} else {
			if (StringUtils.isEmpty(aadUser.getProductType())) {
				logger.debug("User not part of any product");
				return success;
			}

		}
		boolean isSyncEnabled = false;
		boolean isBackupEnabled = false;
		boolean odbBkpEnabled = false;
		boolean exchangeBkpEnabled = false;

		List<CloudCustomisableDetails> list = cl.getCloud().getCloudCustomisableDetails();
		for (CloudCustomisableDetails customisableDetails : list) {
			if (customisableDetails.getName().equalsIgnoreCase("Sync Enabled")) {
				isSyncEnabled = true;
			}

			if (customisableDetails.getName().equalsIgnoreCase("Backup Enabled")) {
				isBackupEnabled = true;
			}
			if ("OneDrive Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				odbBkpEnabled = true;
			}

			if ("Exchange Backup Enabled".equalsIgnoreCase(customisableDetails.getName())) {
				exchangeBkpEnabled = true;
			}

		}
		if ("SYNC".equalsIgnoreCase(aadUser.getProductType())) {
			isBackupEnabled = false;
		}
		if ("BACKUP".equalsIgnoreCase(aadUser.getProductType())) {
			isSyncEnabled = false;
		}

		int code = deviceAndUserSecurityService.validateUserRestrictions(cloud.getCloudId(), cloudName, cl.getCloud());
		if (!checkLicense(code, response)) {
			logger.debug("USER LIMIT REACHED........");
			return success;

		}
		/**
		 * Sync User Limit Check.
		 */
		if (isSyncEnabled) {
			code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloud.getCloudId(), cloudName,
					cl.getCloud());

			if (!checkLicense(code, response)) {
				logger.debug(" SYNC USER LIMIT REACHED........");
				isSyncEnabled = false;
			}
		}

		/**
		 * Backup User Limit Check.
		 */
		if (isBackupEnabled) {
			code = deviceAndUserSecurityService.validateBackupUserRestrictions(cloud.getCloudId(), cloudName,
					cl.getCloud());

			if (!checkLicense(code, response)) {
				logger.debug("BACKUP USER LIMIT REACHED........");
				isBackupEnabled = false;
			}
		}

		if (exchangeBkpEnabled || odbBkpEnabled) {
			code = deviceAndUserSecurityService.validateO365BackupUserRestrictions(cloud.getCloudId(), cloudName,
					cl.getCloud());

			if (!checkLicense(code, response)) {
				logger.debug("Office USER LIMIT REACHED........");
				exchangeBkpEnabled = false;
				odbBkpEnabled = false;
			}
		}

		// Check if any license option is enabled.
		if (isSyncEnabled || isBackupEnabled || exchangeBkpEnabled || odbBkpEnabled) {

		} else {
			logger.debug("..USER LIMIT REACHED........");
			return false;
		}

		LdapUserElement ldapUserElement = new LdapUserElement();
		ldapUserElement.setUserName(aadUser.getUserPrincipalName());
		if (StringUtils.isEmpty(aadUser.getMail())) {
			ldapUserElement.setEmailId(aadUser.getUserPrincipalName());
		} else {
			ldapUserElement.setEmailId(aadUser.getMail());
		}

		ldapUserElement.setDisplayName(aadUser.getDisplayName());
		ldapUserElement.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
		ldapUserElement.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
		ldapUserElement.setDefaultO365Policy(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
		ldapUserElement.setLocation(aadUser.getOfficeLocation());
		ldapUserElement.setDepartment(aadUser.getDepartment());

		ldapUserElement.setAccountStatus(true);
		boolean userCreated = false;
		try {
			userCreated = managementService.createUserFromLdap(cloud.getCloudId(), cloudName, ldapUserElement, "AUTO",
					isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled);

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

		return success;

	}

	/**
	 * Updates the owner list of the device
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = { "cloud/{cloudName}/device/updateOwnership/" }, method = RequestMethod.POST)
	public void updateDeviceOwnership(@PathVariable(value = "cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		String deviceUUID = request.getHeader("deviceUUID");
		logger.debug("calling update updateOwnership...:");
		ModelAndView modelAndView = new ModelAndView();
		User user = new User();
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response))
				return;
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			// Authorization
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response))
				return;

			String ownerList = request.getHeader("ownerList");
			boolean updateDeviceOwnership = deviceManagementService.updateDeviceOwnership(cl.getCloud(), ownerList,
					deviceUUID, user);
			if (updateDeviceOwnership)
				response.setStatus(200);
			else
				response.setStatus(206);

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(500);
		}
		logger.debug(" end of update updateOwnership ... ");
	}

	/**
	 * Gets the owner list of the device
	 * 
	 * @param cloudName
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "cloud/{cloudName}/device/owner/" }, method = RequestMethod.GET)
	public ModelAndView getDeviceOwners(@PathVariable(value = "cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String deviceUUID = request.getHeader("deviceUUID");
		logger.debug("calling getDeviceOwners...:" + deviceUUID);
		ModelAndView modelAndView = new ModelAndView();
		User user = new User();
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response))
				return null;
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			// Authorization
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response))
				return null;
			DeviceElement deviceElement = deviceManagementService.getUserDeviceAccessControl(cloudId, deviceUUID);
			modelAndView.addObject(deviceElement);
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(500);
		}
		logger.debug(" end of getDeviceOwners ... ");
		return modelAndView;
	}

	@RequestMapping(value = { "versions/{versionNumber}/clouds/{cloudName}/devices/" }, method = RequestMethod.GET)
	public ModelAndView myDevices(@PathVariable(value = "cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		ModelAndView modelAndView = new ModelAndView();
		User user = new User();
		String cloudNameTemp = cloudName;
		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudNameTemp);
			if (!checkLicense(cl, response))
				return null;
			cloudNameTemp = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String userName = request.getHeader("userName");
			userName = decodeBase64UTFString(userName);
			// Authorization
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response))
				return null;
			List<DeviceElement> deviceElement = deviceManagementService
					.getUserDeviceAccessControlByUserName(cloudId, userName);
			modelAndView.addObject(deviceElement);
			response.setStatus(200);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(500);
		}
		logger.debug(" end of getDeviceOwners ... ");
		return modelAndView;
	}

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/all", method = RequestMethod.POST)
	public @ResponseBody Object getAllDevices(@PathVariable(value = "cloudName") String cloudNameParam,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "pageNumber") int pageNumberParam) {
		String cloudName = cloudNameParam;
		logger.debug("calling getAllDevices ... ");
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				response.setStatus(400);
				return null;
			}

			Cloud cloud = cl.getCloud();
			int cloudId = cloud.getCloudId();
			cloudName = cloud.getCloudName();
			int pageNumber = pageNumberParam;

			String token = request.getHeader("token");
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token, user, response)) {
				return toJSON(1201);
			}

			CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
			int pagNum = 0;

			if (pageNumber > 0) {
				pagNum = pageNumber - 1;
			}
			List<String> policyNames = new ArrayList<>();

			if (user != null && user.isReadOnlyAdmin()) {
				logger.debug("...user is read only admin.....");
				if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin()))
					policyNames.addAll(user.getBackupPoliciesAdmin());
				if (!CollectionUtils.isEmpty(user.getSyncPoliciesAdmin()))
					policyNames.addAll(user.getSyncPoliciesAdmin());
				if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin()))
					policyNames.addAll(user.getOdbPoliciesAdmin());

			}
			DeviceElementResponse devices = new DeviceElementResponse();

			List<DeviceElement> devList = new ArrayList<>();
			if (user.isReadOnlyAdmin()) {
				devList = deviceManagementService.getAllDevicesForReadOnlyWithPagination(cloudId, pagNum, policyNames);
			} else if (user.isAdmin()) {
				devList = deviceManagementService.getAllDevicesWithPagination(cloudId, pagNum, policyNames);
			} else {
				devList = deviceManagementService.getDevicesForUser(cloudId, user.getUserName(), policyNames);
			}
			logger.debug("device list for admin user " + devList.size());
			devList = updateDeviceNameIfEmpty(cloudId, devList);

			// sorting - status, devicenames, username
			Collections.sort(devList, new Comparator<DeviceElement>() {
				@Override
				public int compare(DeviceElement d1, DeviceElement d2) {
					if (d1 != null && d2 != null && d1.getDeviceName() != null && d2.getDeviceName() != null
							&& d1.getUserName() != null && d2.getUserName() != null) {
						return new CompareToBuilder().append(getStatus(d1.isBlocked()), getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(), d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(), d2.getUserName().toLowerCase())
								.toComparison();
					} else {
						return -1;
					}

				}
			});

			devices.setDevices(devList);

			Map<String, String[]> paramSet = request.getParameterMap();

			long totalRecordsCount = 0;
			if (user.isReadOnlyAdmin()) {
				totalRecordsCount = deviceManagementService.getAllReadOnlyAdminDeviceCount(cloudId, policyNames);
			} else if (user.isAdmin()) {
				totalRecordsCount = deviceManagementService.getAllDeviceCount(cloudId);

			} else {
				totalRecordsCount = devList.size();
			}

			response.setStatus(200);

			return toJSON(200,
					getMetadataElement(cloudPropertyElement.getReportRows(), pageNumber, totalRecordsCount,
							request.getRequestURI(), paramSet),
					devices);
		} catch (BaseException e) {
			logger.debug("EXception..." + e.getMessage());
			response.setStatus(500);
			return toJSON(400);
		}
	}

	@RequestMapping(value = {
			"cloud/{cloudName}/getDeviceInfoForId/{deviceId}/" }, method = RequestMethod.GET)
	public ModelAndView getDeviceInformationForId(@PathVariable(value = "cloudName") String cloudNameParam,
			@PathVariable(value = "deviceId") String deviceId, HttpServletRequest request,
			HttpServletResponse response) {
		String cloudName = cloudNameParam;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		logger.debug("calling /getDeviceInfoForId ...");
		try {
			if (StringUtils.isEmpty(deviceId)) {
				throw new BaseException("Device registeration ID not found.");
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			logger.debug("..before authorization...");
			// Authorization
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}
			logger.debug("..after authorization...");
			Device de = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, new ObjectId(deviceId));
			modelAndView.addObject(de);
			response.setHeader("deviceUUID", de.getDeviceUUID());
			response.setStatus(200);
		} catch (Exception e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(400);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
		logger.debug("end calling /getDeviceInfoForId ...");
		return modelAndView;
	}

}
