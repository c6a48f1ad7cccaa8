package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {
	private static final String SYNC = "Sync";
	private static final String BKP = "Bkp";

	private static final String BKP_SYNC = "Bkp-Sync";

	private static Logger logger = LoggerFactory
			.getLogger(DeviceManagementController.class);
	private static final String DATA_INTEGRITY_VIOLATION_EXCEPTION = " DataIntegrityViolationException  :";
	private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";
	private static final String BASE_EXCEPTION = " BaseException  :";
	private static final String EXCEPTION = " Exception  :";
	private static final String APPLICATION_JSON = "application/json";
	private static final String DEVICE_NOT_FOUND = "Device not found.";

	private static final String EMPTY_RESULT_DATA_ACCESS_EXCEPTION = " EmptyResultDataAccessException  :";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String USER_NAME = "userName";

	
	private static final String INVALID_REQUEST = "Invalid Request.";
	private static final String AUTHENTICATION_FAILED = " Authentication failed  for user ";
	private final static String BACKUP_ENABLED = "Backup Enabled";
	private final static String SYNC_ENABLED = "Sync Enabled";
	private static final String BACK_UP_ENABLED = "Backup Enabled";
	@Autowired
	private DeviceManagementService deviceManagementService;

	@Autowired
	private UserManagementService managementService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private AuthorizationService authorizationService1;

	@Autowired
	private CloudMailService cloudMailService;

	@Autowired
	private AlertHistoryService alertHistoryService;

	@Autowired
	private AuditHistoryService auditHistoryService;

	@Autowired
	private AADManagementService aadManagementService;

	@Autowired
	private LdapService ldapService;

	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/device/uuid/{uuid}", method = RequestMethod.POST)
	public ModelAndView registerDeviceUUID(
			@PathVariable("cloudName") String cloudName,
			@PathVariable("uuid") String uuid, HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /registerDeviceUUID ...");

		try {
			if (!StringUtils.hasText(uuid)) {
				throw new BaseException("UUID not found.");
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}
			deviceManagementService.registerUUID(cloudId, cloudName, uuid);
			response.setStatus(HttpServletResponse.SC_CREATED);
			return null;
		} catch (DataIntegrityViolationException e) {
			ErrorElement err = createErrorElement(null,
					"Device UUID already exists.");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(DATA_INTEGRITY_VIOLATION_EXCEPTION + e);
			logger.error(DATA_INTEGRITY_VIOLATION_EXCEPTION + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(),
					e.getMessage());
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
		}
		return modelAndView;
	}

	@RequestMapping(value = "cloud/{cloudName}/device/all", method = RequestMethod.GET)
	public ModelAndView getAllRegisteredDevices(
			@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		DeviceElementResponse devices = new DeviceElementResponse();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /device/all...");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}
			AuthorizationTokens authorizationTokens = authorizationService1
					.getTokenDetailsForToken(cloudId, cloudName, token);
			User user = authorizationTokens.getUser();
			if (user.isAdmin() ) {
				int skipValue = request.getIntHeader("skipValue");
				logger.debug(" Skip value for all devices .... "+skipValue);
				List<DeviceElement> devList = deviceManagementService
						.getAllDevicesWithPagination(cloudId,skipValue,null);
				logger.debug("device list for admin user " + devList.size());
				devList = updateDeviceNameIfEmpty(cloudId, devList);
				sortDeviceByName(devList);
				devices.setDevices(devList);
			}else if(user.isReadOnlyAdmin()) {
				List<String> policyList = new ArrayList<>();
				if (!CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
				policyList.addAll(user.getBackupPoliciesAdmin());
				}
				if (!CollectionUtils.isEmpty(user.getOdbPoliciesAdmin())) {
					policyList.addAll(user.getOdbPoliciesAdmin());
				}
				int skipValue = request.getIntHeader("skipValue");
				logger.debug(" Skip value for all devices .... "+skipValue);
				List<DeviceElement> devList = deviceManagementService
						.getAllDevicesWithPagination(cloudId,skipValue,policyList);
				logger.debug("device list for admin user " + devList.size());
				devList = updateDeviceNameIfEmpty(cloudId, devList);
				sortDeviceByName(devList);
				devices.setDevices(devList);
			}  else {
				List<DeviceElement> devList = deviceManagementService
						.getDevicesForUser(cloudId, cloudName,
								user.getUserName());
				logger.debug("device list for normal user " + devList.size());

				devList = updateDeviceNameIfEmpty(cloudId, devList);

				sortDeviceByName(devList);

				devices.setDevices(devList);
			}
			modelAndView.addObject(devices);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
			ErrorElement err = createErrorElement();
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}

	private void sortDeviceByName(List<DeviceElement> devList) {
		Collections.sort(devList, new Comparator<DeviceElement>() {
			public int compare(DeviceElement d1, DeviceElement d2) {
				if (d1 != null && d2 != null && d1.getDeviceName() != null
						&& d2.getDeviceName() != null
						&& d1.getUserName() != null
						&& d2.getUserName() != null) {
					return new CompareToBuilder()
							.append(getStatus(d1.isBlocked()),
									getStatus(d2.isBlocked()))
							.append(d1.getDeviceName().toLowerCase(),
									d2.getDeviceName().toLowerCase())
							.append(d1.getUserName().toLowerCase(),
									d2.getUserName().toLowerCase())
							.toComparison();
				}
				return -1;
			}
		});
	}

	private List<DeviceElement> updateDeviceNameIfEmpty(int cloudId,
			List<DeviceElement> devList) {
		List<DeviceElement> filteredDevList = new ArrayList<>();
		for (DeviceElement devElement : devList) {
			if (StringUtils.isEmpty(devElement.getDeviceName())) {
				logger.debug("Device Name is empty for devceUUID :"
						+ devElement.getDeviceUUID()
						+ " so set device Name same as deviceUUID");
				deviceManagementService.updateDeviceName(cloudId,
						devElement.getDeviceUUID(), devElement.getDeviceUUID());
				devElement.setDeviceName(devElement.getDeviceUUID());
			}
			filteredDevList.add(devElement);
		}
		return filteredDevList;
	}

	@RequestMapping(value = "cloud/{cloudName}/search/device/", method = RequestMethod.GET)
	@ResponseBody
	public Object searchDevices(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		DeviceElementResponse devices = new DeviceElementResponse();

		logger.debug("calling /device/all...");

		try {
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}
			String deviceNames = request.getHeader("deviceNames");
			logger.debug(" device names .....................  " + deviceNames);
			List<String> list = new ArrayList<String>(
					Arrays.asList(deviceNames.split(",")));
			Set<String> removeSet = new HashSet<String>();
			removeSet.addAll(list);
			list.clear();
			list.addAll(removeSet);
			AuthorizationTokens authorizationTokens = authorizationService1
					.getTokenDetailsForToken(cloudId, cloudName, token);
			User user = authorizationTokens.getUser();
			if (user.isAdmin()) {
				List<DeviceElement> devList = deviceManagementService
						.getAllDevices(cloudId, list);
				logger.debug("device list for admin user " + devList.size());

				Collections.sort(devList, new Comparator<DeviceElement>() {
					public int compare(DeviceElement d1, DeviceElement d2) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()),
										getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(),
										d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(),
										d2.getUserName().toLowerCase())
								.toComparison();
					}
				});

				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(
						devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			} else if (user != null && user.isReadOnlyAdmin() && !CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
				logger.debug("...inside read only admin...");
				List<String> backupPoliciesAdmin = user.getBackupPoliciesAdmin();
				List<DeviceElement> devicesList = deviceManagementService.getAllDevices(cloudId, list);
				List<DeviceElement> devList = new ArrayList<>();
				for (DeviceElement deviceElement : devicesList) {
					User deviceUser = managementService.getUserDetails(cloudId, cloudName, deviceElement.getUserName());
					if (deviceUser != null && !StringUtils.isEmpty(deviceUser.getPolicyName())
							&& backupPoliciesAdmin.contains(deviceUser.getPolicyName())) {
						devList.add(deviceElement);
					}
				}
				devices.getDevices().clear();
				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(
						devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			}
			else {
				List<DeviceElement> devList = deviceManagementService
						.getDevicesForUser(cloudId, user.getUserName(), list);
				logger.debug(user.getUserName() + "device list for normal user "
						+ devList.size());

				List<DeviceElement> devByOwner = deviceManagementService
						.getUserDeviceAccessControlByUserName(cloudId,
								user.getUserName());
				logger.debug(user.getUserName() + "device list for normal user "
						+ devByOwner.size());
				if (!CollectionUtils.isEmpty(devByOwner)) {
					for (String deviceName : list) {
						String devName = deviceName.trim();
						logger.debug("....devName..." + devName);
						List<DeviceElement> filteredDevice = devByOwner
								.stream()
								.filter(dev -> dev.getDeviceName()
										.toLowerCase()
										.contains(devName.toLowerCase()))
								.collect(Collectors.toList());

						logger.debug(
								"......filteredDevice....." + filteredDevice.size());
						if (!CollectionUtils.isEmpty(filteredDevice)) {
							devList.addAll(filteredDevice);
						}
					}
				}

				Collections.sort(devList, new Comparator<DeviceElement>() {
					public int compare(DeviceElement d1, DeviceElement d2) {
						return new CompareToBuilder()
								.append(getStatus(d1.isBlocked()),
										getStatus(d2.isBlocked()))
								.append(d1.getDeviceName().toLowerCase(),
										d2.getDeviceName().toLowerCase())
								.append(d1.getUserName().toLowerCase(),
										d2.getUserName().toLowerCase())
								.toComparison();
					}
				});

				Set<DeviceElement> devElementSet = new HashSet<DeviceElement>(
						devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			}
			response.setStatus(HttpServletResponse.SC_OK);
			return toJSON(HttpServletResponse.SC_OK, devices);
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return toJSON(1203);
		}
	}

	@Deprecated
	@RequestMapping(value = "cloud/{cloudName}/device/user/{userName}/", method = RequestMethod.GET)

	public ModelAndView getAllRegisteredDevicesByUser(
			@PathVariable("cloudName") String cloudName,
			@PathVariable(USER_NAME) String userName,
			HttpServletRequest request, HttpServletResponse response) {
		ModelAndView modelAndView = new ModelAndView();
		DeviceElementResponse devices = new DeviceElementResponse();
		modelAndView.setViewName("xmlview");

		logger.debug("calling /getAllDeviceAllbyUser...");

		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			userName = decodeBase64UTFString(userName);
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}
			User user = managementService.getUserDetails(cloudId, cloudName,
					userName);
			if (user == null) {
				logger.debug("user not exists");
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			List<DeviceElement> devList = null;
			if (user.isServerBackupEnabled()) {
				if (user.isAdmin()) {
					devList = deviceManagementService.getAllDevices(cloudId,
							cloudName);
				} else {
					Group group = managementService.getUserGroup(cloudId, user);
					devList = deviceManagementService.getAllDevicesByGroup(
							cloudId, group);
				}
			} else {
				devList = deviceManagementService.getDevicesForUser(cloudId,
						cloudName, userName);
				devList.addAll(deviceManagementService.getUserDeviceAccessControlByUserId(
						cloudId,user.getUserId()));
			}
			if (devList == null) {
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			logger.debug("device list >>>>>>>>>>>" + devList.size());
			devices.setDevices(devList);
			modelAndView.addObject(devices);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (DataAccessException e) {
			logger.trace(DATA_ACCESS_EXCEPTION + e);
			logger.error(DATA_ACCESS_EXCEPTION + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} catch (BaseException e) {
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			logger.debug("...........&&&&&&&&&&&.......");
			logger.trace(BASE_EXCEPTION + e);
			logger.error(BASE_EXCEPTION + e.getMessage());
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
		return modelAndView;
	}

}
