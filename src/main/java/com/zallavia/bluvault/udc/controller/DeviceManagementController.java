/*
 * Spring MVC endpoints for device registration, device listing and search, blocking, deletion,
 * containers, ownership and agent version reporting, used by both browser and agent clients.
 * Nearly every endpoint runs the same sequence: validate the license for the cloud name in the
 * path, switch to the canonical cloud name and id from that license, authorize the "token" header,
 * delegate to DeviceManagementService, and record the action through AuditHistoryService. The
 * registration endpoints add a login stage. It finds the user locally or migrates them from AAD or
 * LDAP, authenticates by stored password hash or by directory, and checks device limits. It then
 * returns the device policies in the body and the feature flags and token in response headers.
 * Failures map to HTTP statuses, including the non-standard 418, 420, 425, 431 to 436, 444, 450,
 * 451, 601 and 901 that clients act on.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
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
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AADCredentialsElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.element.response.DeviceElementResponse;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.domain.SyncPolicy;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for fetching device and user information. this controller is
 * consumed by both web-ui and client apps.
 */
@Controller
public class DeviceManagementController extends BaseController {
	private static final String SYNC = "Sync";
	private static final String BKP = "Bkp";

	private static final String BKP_SYNC = "Bkp-Sync";

	/** The logger. */
	private static Logger logger = LoggerFactory
			.getLogger(DeviceManagementController.class);
	/**
	 * Log prefixes for the catch blocks: each failure is logged twice, the whole exception at
	 * trace level and only its message at error level.
	 */
	private static final String DATA_INTEGRITY_VIOLATION_EXCEPTION = " DataIntegrityViolationException  :";
	private static final String DATA_ACCESS_EXCEPTION = " DataAccessException  :";
	private static final String BASE_EXCEPTION = " BaseException  :";
	private static final String EXCEPTION = " Exception  :";
	/**
	 * Compared against the lower-cased Content-Type header as a prefix, so a value like
	 * "application/json;charset=UTF-8" still selects the JSON view in the registration endpoints.
	 */
	private static final String APPLICATION_JSON = "application/json";
	private static final String DEVICE_NOT_FOUND = "Device not found.";

	private static final String EMPTY_RESULT_DATA_ACCESS_EXCEPTION = " EmptyResultDataAccessException  :";
	private static final String DEVICE_UUID = "deviceUUID";
	/**
	 * Path variable name for the user in getAllRegisteredDevicesByUser.
	 */
	private static final String USER_NAME = "userName";

	
	private static final String INVALID_REQUEST = "Invalid Request.";
	private static final String AUTHENTICATION_FAILED = " Authentication failed  for user ";
	private final static String BACKUP_ENABLED = "Backup Enabled";
	private final static String SYNC_ENABLED = "Sync Enabled";
	private static final String BACK_UP_ENABLED = "Backup Enabled";
	/** The device management service. */
	@Autowired
	private DeviceManagementService deviceManagementService;

	/**
	 * Holds the UserManagementService, whatever the field name suggests. User look-ups, password
	 * authentication, policy reads, group resolution and the creation of users migrated from LDAP
	 * or AAD all go through it.
	 */
	@Autowired
	private UserManagementService managementService;

	/**
	 * validateLicense turns the URL's cloud name into a CloudLicenseTo. Its Cloud supplies the
	 * canonical name, the numeric id and the list of enabled feature names, and every endpoint
	 * calls it first.
	 */
	@Autowired
	private LicenseService licenseService;

	/**
	 * Token store, used to read the user behind a token, to find tokens by device UUID or user
	 * name, and to add or replace the token issued at registration.
	 */
	@Autowired
	private AuthorizationService authorizationService;

	/**
	 * Sends the blocked, deleted, decoupled and limit-reached mails built by the private email
	 * helpers near the end of the class.
	 */
	@Autowired
	private CloudMailService cloudMailService;

	/**
	 * Persists AlertHistory entries for device-limit and decoupling events.
	 */
	@Autowired
	private AlertHistoryService alertHistoryService;

	/**
	 * Audit trail: successful writes are recorded through saveStatisticToDatabase, and so are
	 * failed registrations when clientType is 3.
	 */
	@Autowired
	private AuditHistoryService auditHistoryService;

	/**
	 * Reads the cloud's AAD credentials and resolves AAD users, either by principal name and
	 * password or by an authorization code.
	 */
	@Autowired
	private AADManagementService aadManagementService;

	/**
	 * Directory access. authenticate returns an Object array whose first element is the Boolean
	 * result and whose second is a licence string. getPersonByUserName supplies the record used
	 * when a directory user is migrated.
	 */
	@Autowired
	private LdapService ldapService;

	/**
	 * Returns integer codes for the overall user, sync, backup and office-backup quotas. Each code
	 * is judged by checkLicense(int, response) before a migrated user is created.
	 */
	@Autowired
	private DeviceAndUserSecurityService deviceAndUserSecurityService;

	/**
	 * Records a bare device UUID for the cloud after the license and token checks, answering 201
	 * with no body. A blank UUID is answered 400 with the exception's message. A UUID that already
	 * exists surfaces as DataIntegrityViolationException and is answered 409.
	 */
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
			// Checked before any service call, so a blank UUID never reaches the license lookup;
			// the BaseException is answered 400 in the catch below.
			if (!StringUtils.hasText(uuid)) {
				throw new BaseException("UUID not found.");
			}
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			// The license record carries the canonical cloud name, which replaces the path value
			// for every later call; most endpoints below do the same swap.
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			// The client's session token travels in the "token" header and is checked against the
			// cloud before any data is read or written.
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}
			deviceManagementService.registerUUID(cloudId, cloudName, uuid);
			// Success has no body: returning null after setting 201 leaves only the status for the
			// client.
			response.setStatus(HttpServletResponse.SC_CREATED);
			return null;
		} catch (DataIntegrityViolationException e) {
			// Java requires this catch ahead of the DataAccessException one because
			// DataIntegrityViolationException is its subclass; it gives duplicates their own 409
			// and message.
			ErrorElement err = createErrorElement(null,
					"Device UUID already exists.");
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_CONFLICT);
			logger.trace(DATA_INTEGRITY_VIOLATION_EXCEPTION + e);
			logger.error(DATA_INTEGRITY_VIOLATION_EXCEPTION + e.getMessage());
		} catch (DataAccessException e) {
			// Any other persistence failure gets an error element without code or message and
			// status 500.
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

	/**
	 * Lists devices in a view chosen by the caller's role. Full admins page through every device,
	 * read-only admins page through devices under the policies they administer, and other users
	 * get only their own devices. Every list has blank names filled from the UUID, which is also
	 * written to the store, and is then sorted by status, device name and user name.
	 */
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
			// The token record identifies the caller, and the role checks below use its User
			// rather than any user named in the request.
			AuthorizationTokens authorizationTokens = authorizationService
					.getTokenDetailsForToken(cloudId, cloudName, token);
			User user = authorizationTokens.getUser();
			if (user.isAdmin() ) {
				// getIntHeader returns -1 when skipValue is absent and throws
				// NumberFormatException when it is not an integer; the broad catch turns that into
				// 500.
				int skipValue = request.getIntHeader("skipValue");
				logger.debug(" Skip value for all devices .... "+skipValue);
				// A null policy filter asks the service for devices under any policy.
				List<DeviceElement> devList = deviceManagementService
						.getAllDevicesWithPagination(cloudId,skipValue,null);
				logger.debug("device list for admin user " + devList.size());
				devList = updateDeviceNameIfEmpty(cloudId, devList);
				sortDeviceByName(devList);
				devices.setDevices(devList);
			}else if(user.isReadOnlyAdmin()) {
				// The filter joins the backup and ODB policy lists the read-only admin manages.
				// When both are empty an empty list is passed, and its meaning is left to the
				// service.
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
				// Normal users see only the devices owned under their own user name, and without
				// pagination.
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

	/**
	 * Sorts the list in place by status label, then by lower-cased device name, then by
	 * lower-cased user name. getStatus yields "Active" or "Blocked", and "Active" sorts first
	 * alphabetically, so an active "Zeta" precedes a blocked "alpha".
	 */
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
				// Reached when either side is null or lacks a device or user name. Boolean.compare
				// puts false before true, so incomplete entries gather at the front and two
				// incomplete entries compare equal.
				return Boolean.compare(hasNames(d1), hasNames(d2));
			}
		});
	}

	/**
	 * True only for a non-null element with both a device name and a user name. The comparators
	 * use it to keep incomplete entries away from the toLowerCase calls.
	 */
	private static boolean hasNames(DeviceElement d) {
		return d != null && d.getDeviceName() != null && d.getUserName() != null;
	}

	/**
	 * Fills in missing device names. Any element whose name is null or empty gets its UUID as the
	 * name, both in the store through updateDeviceName and on the element itself, so the sort that
	 * follows never sees a blank name. The returned list holds the same elements in the same
	 * order, and an empty input returns an empty list.
	 */
	private List<DeviceElement> updateDeviceNameIfEmpty(int cloudId,
			List<DeviceElement> devList) {
		List<DeviceElement> filteredDevList = new ArrayList<>();
		for (DeviceElement devElement : devList) {
			// Spring's isEmpty catches only null and the empty string, so a name made of spaces is
			// kept as it is and never written.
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

	/**
	 * Searches devices by the comma-separated names in the deviceNames header and returns JSON
	 * built by toJSON instead of a view. Admins search every device, and read-only admins with
	 * backup policies see only matches whose owner is on one of those policies. Other users get
	 * their own matches plus shared devices whose names contain a search term. A missing header is
	 * answered 400, and any exception 500 with code 1203 in the body.
	 */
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
			// hasText rejects null, empty and all-space values, so a header of " " is answered 400
			// before any lookup.
			if (!StringUtils.hasText(deviceNames)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return toJSON(HttpServletResponse.SC_BAD_REQUEST);
			}
			// Duplicates are removed through a HashSet, which also drops the header's order:
			// "pc1,pc2,pc1" becomes pc1 and pc2 in hash order. Terms are not trimmed here, so
			// "pc1, pc2" passes " pc2", leading space included, to the admin and owner queries.
			List<String> list = new ArrayList<String>(
					Arrays.asList(deviceNames.split(",")));
			Set<String> removeSet = new HashSet<String>();
			removeSet.addAll(list);
			list.clear();
			list.addAll(removeSet);
			AuthorizationTokens authorizationTokens = authorizationService
					.getTokenDetailsForToken(cloudId, cloudName, token);
			User user = authorizationTokens.getUser();
			// Admins get no owner filter; the service matches the names against every device of
			// the cloud.
			if (user.isAdmin()) {
				List<DeviceElement> devList = deviceManagementService
						.getAllDevices(cloudId, list);
				logger.debug("device list for admin user " + devList.size());

				// Same ordering as sortDeviceByName, with the null checks folded into hasNames.
				Collections.sort(devList, new Comparator<DeviceElement>() {
					public int compare(DeviceElement d1, DeviceElement d2) {
						if (!hasNames(d1) || !hasNames(d2)) {
							return Boolean.compare(hasNames(d1), hasNames(d2));
						}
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

				// A LinkedHashSet keeps the sorted order while dropping entries that
				// DeviceElement.equals reports as equal.
				Set<DeviceElement> devElementSet = new LinkedHashSet<DeviceElement>(
						devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			} else if (user != null && user.isReadOnlyAdmin() && !CollectionUtils.isEmpty(user.getBackupPoliciesAdmin())) {
				logger.debug("...inside read only admin...");
				List<String> backupPoliciesAdmin = user.getBackupPoliciesAdmin();
				List<DeviceElement> devicesList = deviceManagementService.getAllDevices(cloudId, list);
				List<DeviceElement> devList = new ArrayList<>();
				for (DeviceElement deviceElement : devicesList) {
					// One user lookup per device found. A device is kept only when its owner
					// exists and that owner's backup policy name is in the admin's list.
					User deviceUser = managementService.getUserDetails(cloudId, cloudName, deviceElement.getUserName());
					if (deviceUser != null && !StringUtils.isEmpty(deviceUser.getPolicyName())
							&& backupPoliciesAdmin.contains(deviceUser.getPolicyName())) {
						devList.add(deviceElement);
					}
				}
				devices.getDevices().clear();
				Set<DeviceElement> devElementSet = new LinkedHashSet<DeviceElement>(
						devList);
				devList = devElementSet.stream().collect(Collectors.toList());
				devices.setDevices(devList);
			}
			else {
				// The owner query here and the shared-device query below are combined, so the user
				// sees devices they own and devices granted to them.
				List<DeviceElement> devList = deviceManagementService
						.getDevicesForUser(cloudId, user.getUserName(), list);
				logger.debug(user.getUserName() + "device list for normal user "
						+ devList.size());

				// Devices the caller may reach through access control, fetched once and then
				// filtered per search term.
				List<DeviceElement> devByOwner = deviceManagementService
						.getUserDeviceAccessControlByUserName(cloudId,
								user.getUserName());
				logger.debug(user.getUserName() + "device list for normal user "
						+ devByOwner.size());
				if (!CollectionUtils.isEmpty(devByOwner)) {
					for (String deviceName : list) {
						// Shared devices match by trimmed, case-insensitive substring: the term
						// "lap" matches a shared device named "MyLaptop".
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
							// A shared device matching several terms is added once per term; the
							// set built below removes repeats that compare equal.
							devList.addAll(filteredDevice);
						}
					}
				}

				// Same status, device name and user name order as the admin branch.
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

				Set<DeviceElement> devElementSet = new LinkedHashSet<DeviceElement>(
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
			// 1203 is the error code written into the JSON body; the HTTP status is 500.
			return toJSON(1203);
		}
	}

	/**
	 * Lists the devices of the user named in the path, which arrives Base64-encoded. Callers may
	 * ask about themselves, or about anyone when they are admin or read-only admin. For
	 * server-backup users the list is every device (admin) or the group's devices. For others it
	 * is the user's own devices plus those shared with them through access control.
	 */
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
			// The path carries the user name Base64-encoded; it is decoded by the BaseController
			// helper before any comparison or lookup.
			userName = decodeBase64UTFString(userName);
			int cloudId = cl.getCloud().getCloudId();
			cloudName = cl.getCloud().getCloudName();
			String token = request.getHeader("token");
			// This empty User is handed to performAuthorization, and mayAskFor then reads its
			// admin flags and name. The || order makes sure mayAskFor runs only after
			// authorization has passed.
			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response)
					|| !mayAskFor(currentUser, userName, response)) {
				return null;
			}
			User user = managementService.getUserDetails(cloudId, cloudName,
					userName);
			// An unknown user is answered 204 with no body rather than as an error.
			if (user == null) {
				logger.debug("user not exists");
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return null;
			}
			List<DeviceElement> devList = null;
			// Server-backup users are resolved by role instead of by ownership: an admin gets
			// every device of the cloud, others every device of their group.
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
				// The list returned by the service is extended in place with the devices granted
				// to the user by id.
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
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
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return modelAndView;
	}


  /**
   * Gets the user client download details.
   * 
   * @param cloudName
   *          the cloud name
   * @param request
   *          the request
   * @param response
   *          the response
   * @return the user client download details
   */
  @RequestMapping(value = "cloud/{cloudName}/device/anouncement/user", method = RequestMethod.GET)
  public ModelAndView getUserClientDownloadDetails(
      @PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();
   
    logger.debug("calling getUserClientDownloadDetails...");
    
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
      	return null;
      }

      String token = request.getHeader("token");
      // Filled by performAuthorization. Its user name selects whose details are fetched, so the
      // request cannot name another user.
      User user = new User();
      
      int cloudId = cl.getCloud().getCloudId();
      cloudName = cl.getCloud().getCloudName(); 

      if(!performAuthorization(cloudId, cloudName, token, user, response)){
        return null;
      }
      
      UserAnouncement anouncement = deviceManagementService
          .getDeviceAndClientDetailsForUser(cloudId, cloudName,
              user.getUserName());
      response.setStatus(HttpServletResponse.SC_OK);
      
      // The request's Content-Type picks the output format, and a missing header defaults to JSON.
      String applicationType = request.getContentType();
      if(applicationType == null){
        applicationType = "application/json";
      }

      // Compared whole and without case: "application/xml; charset=UTF-8" does not match, so that
      // request is answered in JSON.
      if("application/xml".equalsIgnoreCase(applicationType)){
        response.setContentType("application/xml");
        modelAndView.setViewName("xmlview");
      }else{
        response.setContentType("application/json");
        modelAndView.setViewName("jsonview");
      }
      modelAndView.addObject(anouncement);
    } catch (DataAccessException e) {
      logger.trace("DataAccessException", e);
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } catch (BaseException e) {
      logger.trace("BaseException", e);
      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      // The status comes from the exception itself rather than a fixed 400.
      response.setStatus(e.getErrorStatus());
    }
    return modelAndView;
  }

  /**
   * Gets the device information.
   * 
   * @param cloudName
   *          the cloud name
   * @param deviceUUID
   *          the device UUID
   * @param request
   *          the request
   * @param response
   *          the response
   * @return the device information
   */
  @RequestMapping(value = "cloud/{cloudName}/getDeviceInfo/{deviceUUID}", method = RequestMethod.GET)
  public ModelAndView getDeviceInformation(
      @PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID,
      HttpServletRequest request, HttpServletResponse response) {

    // Returns one device by UUID after the license and token checks. A device the store cannot
    // find, reported as EmptyResultDataAccessException, becomes 409 with "Device not found.".
    ModelAndView modelAndView = new ModelAndView();

    modelAndView.setViewName("xmlview");
    logger.debug("calling /getDeviceInfo ...");
    int cloudId;

    try {
      // A blank UUID is rejected as a BaseException and answered 400 with its message.
      if (!StringUtils.hasText(deviceUUID)) {
        throw new BaseException("Device registeration ID not found.");
      }
      
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
      	return null;
      }

      cloudName = cl.getCloud().getCloudName();
      cloudId = cl.getCloud().getCloudId();
      
      String token = request.getHeader("token");
      if(!performAuthorization(cloudId, cloudName, token, response)){
        return null;
      }
      DeviceElement de = deviceManagementService.getDeviceInfo(cloudId,
          cloudName, deviceUUID);
      modelAndView.addObject(de);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (EmptyResultDataAccessException e) {
      // EmptyResultDataAccessException extends DataAccessException, so this catch must come first;
      // it turns a missing device into 409 instead of 500.
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());
    } catch (BaseException e) {
      ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }

    return modelAndView;
  }

  /**
   * Register device.
   * 
   * @param cloudName
   *          the cloud name
   * @param deviceElement
   *          the device element
   * @param request
   *          the request
   * @param response
   *          the response
   * @return the model and view
   */

  @Deprecated
  @RequestMapping(value = "cloud/{cloudName}/register/deviceold", method = RequestMethod.POST)
  public ModelAndView registerDeviceOld(
      @PathVariable("cloudName") String cloudName,
      @RequestBody DeviceElement deviceElement, HttpServletRequest request,
      HttpServletResponse response) {
    // Older registration flow driven by the userName, password, firstRegistration and clientType
    // headers, with authentication against the local store only. The device is refused when
    // blocked (420), when the user's other active devices exceed the cloud limit (418), or, with
    // firstRegistration=false, when it matches none of the user's tokens (409). Success answers
    // 201 with the device name in the body and the token and feature flags in headers.
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");
    logger.debug("$%$%  calling /registerAsNewDevice ..."
        + deviceElement.getDeviceUUID());
    String username = request.getHeader("userName");
    String password = request.getHeader("password");
    String resgistration = request
        .getHeader("firstRegistration");
    String client = request.getHeader("clientType");
    // clientType defaults to 1 when the header is absent; any value present is mapped by
    // PCClientTypes.
    int clientType = 1;

    if (client != null) {
      clientType = PCClientTypes.getClientType(client);
    }

    // false enables the check for conflicting registered devices
    boolean forceReg = true;
    // Boolean.valueOf treats anything other than "true", in any case, as false, so an unexpected
    // value switches the conflict check on.
    if (resgistration != null) {
      forceReg = Boolean.valueOf(resgistration);
    }

    DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
    // A missing user name is answered 400 with an empty error element, before the license is even
    // checked.
    if (!StringUtils.hasText(username)) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return modelAndView;
    }

    CloudLicenseTo cl;
    int cloudId;
    User user;
    try {
      cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
      	return null;
      }

      cloudId = cl.getCloud().getCloudId();
      cloudName = cl.getCloud().getCloudName();

      // authenticate throws BaseException on bad credentials, and errorMessage answers with the
      // exception's own status.
      user = managementService.authenticate(cloudId, cloudName, username,
          password);

      // 425 when the user has none of sync, backup or server backup.
      if (!user.isSyncEnabled() && !user.isBackupEnabled()
          && !user.isServerBackupEnabled()) {
        response.setStatus(425);
        return null;
      }

    } catch (BaseException e) {
      return errorMessage(response, modelAndView, e);
    }

    /*
     * return 420 device blocked && verify no of user devices > license return
     * 418
     */
    Device device = deviceManagementService.getDeviceProperties(cloudId,
        cloudName, deviceElement.getDeviceUUID());

    // A stored device marked blocked is refused with 420 before any limit check. An unknown UUID
    // yields null here and registration goes on.
    if (device != null && device.isBlocked()) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(420);
      return modelAndView;
    }
    List<DeviceElement> list = deviceManagementService.getDevicesForUser(
        cloudId, cloudName, username);

    // eliminating the same device regestration from the active device list
    int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName,
        username, deviceElement.getDeviceUUID());

    // The limit here is the cloud-wide device count and the test is strictly greater. With a limit
    // of 3, three other active devices pass and four are refused with 418.
    Cloud cloud = cl.getCloud();
    if (activeDevicesForUser > cloud.getNoOfDevicesAllowed()) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(418);
      return modelAndView;
    }

    try {
      // Name and UUID are required. The BaseException is answered 400, or with its own status when
      // it carries one.
      if (deviceElement == null || !StringUtils.hasText(deviceElement.getDeviceName())
          || !StringUtils.hasText(deviceElement.getDeviceUUID())) {
        throw new BaseException("Invalid input parameters.");
      }
      logger.debug(" check for old tokens ***************** ");

      // getting token information
      AuthorizationTokens oldTokens = authorizationService
          .getAuthorizationTokenForDeviceUUID(cloudId, cloudName,
              deviceElement.getDeviceUUID());

      // The latest tokens the user holds for this client type on registered devices; they drive
      // the conflict check below.
      List<AuthorizationTokens> existingDeviceConnections = authorizationService
          .getLatestTokensByUserAndClientTypeForRegisterdDevices(cloudId,
              cloudName, user, clientType, cl.getCloud());

      // With forceReg false the device must already be known: if no token's uniqueId equals the
      // incoming UUID, the request is answered 409. With tokens for UUIDs A and B, a request for A
      // passes and one for C is refused.
      if (!forceReg && existingDeviceConnections != null) {
        boolean isConfilcted = true;
        for (AuthorizationTokens tokens : existingDeviceConnections) {
          if (tokens.getUniqueId() != null && tokens.getUniqueId().equals(deviceElement.getDeviceUUID())) {
            isConfilcted = false;
            break;
          }
        }
        if (isConfilcted) {
          response.setStatus(HttpServletResponse.SC_CONFLICT);
          return null;
        }
      }
      // A null result from registerDevice is treated as a blocked device and answered 420.
      AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService
          .registerDevice(cloudId, cloudName, deviceElement, oldTokens, user,
              clientType);
      if (authorizationDeviceTo == null) {
        ErrorElement err = createErrorElement(null, null);
        modelAndView.addObject(err);
        response.setStatus(420);
        return modelAndView;
      }

      // new id created, then new token is created.
      authorizationService.addTokenOrUpdate(cloudId, cloudName,
          authorizationDeviceTo.getAuthorizationTokens());

      // The body carries only the device name; the token and the flags go in headers.
      DeviceElement d = new DeviceElement();
      d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
      deviceRegistrationElement.setDeviceElement(d);
      modelAndView.addObject(deviceRegistrationElement);

      response.setHeader("backup-enabled",
          String.valueOf(user.isBackupEnabled()));
      response.setHeader("sync-enabled",
          String.valueOf(user.isSyncEnabled()));
      
      // restore-enabled reflects the cloud feature "Restore Enabled", not any setting of the user.
      boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
      response.setHeader("restore-enabled",String.valueOf(isRestoreEnabled));
      response.setHeader("token", authorizationDeviceTo
          .getAuthorizationTokens().getToken());
      // Sent as "true" whatever the cloud's LDAP setting.
      response.setHeader("isLdapEnabled", "true");
      response.setStatus(HttpServletResponse.SC_CREATED);

    } catch (DataIntegrityViolationException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" DataIntegrityViolationException  :" + e);
      logger.error(" DataIntegrityViolationException  :" + e.getMessage());
    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());
    } catch (BaseException e) {
      ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
      modelAndView.addObject(err);
      // A BaseException without a status (0) falls back to 400.
      if (e.getErrorStatus() == 0) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      } else {
        response.setStatus(e.getErrorStatus());
      }
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * Device registration endpoint: checks the license, resolves and authenticates the user, and
   * then registers the device and returns its policies.
   */
  @RequestMapping(value = "cloud/{cloudName}/register/device", method = RequestMethod.POST)
  public ModelAndView registerDevice(
      @PathVariable("cloudName") String cloudNameFromPath,
      @RequestBody DeviceElement deviceElement,
      HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = cloudNameFromPath;
    ModelAndView modelAndView = new ModelAndView();
    // Only the view depends on Content-Type: any value that starts with application/json after
    // lower-casing gives JSON, and everything else gives XML.
    String contentType = request.getHeader("Content-Type");
    if (contentType.toLowerCase().startsWith(APPLICATION_JSON)) {
      logger.debug("@@@ calling register device JSON_VIEW /register/device ..." + contentType);
      modelAndView.setViewName("jsonview");
    } else {
      logger.debug("@@@ calling register device XML_VIEW  /register/device ..." + contentType);
      modelAndView.setViewName("xmlview");
    }
    // Stays empty unless LDAP authentication returns a licence string. A value of Bkp-Sync, Bkp or
    // Sync later chooses the policies and overrides the user's flags in the headers.
    String licenseEnabled = "";
    logger.debug("$%$%  calling /registerAsNewDevice ..." + deviceElement.getDeviceUUID());
    logger.debug(" ELEMENT .... " + deviceElement.toString());
    String username = request.getHeader("userName");
    String password = request.getHeader("password");
    logger.debug(username + " username .... ");
    String productVersion = request.getHeader("productVersion");
    logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>" + productVersion);
    // The agent's version from the productVersion header is set on the incoming element, so
    // registerDeviceV2 receives it along with the device.
    if (productVersion != null) {
      deviceElement.setClientVersion(productVersion);
    }
    // clientType comes from the raw header and defaults to 1. The value 3 is the one that enables
    // audit entries for failed registrations below.
    String client = request.getHeader("clientType");
    int clientType = 1;
    if (client != null) {
      clientType = PCClientTypes.getClientType(client);
    }
    // The normalized client text appears only inside audit messages: an empty value or "portal" in
    // any case becomes "portal", and anything else is lower-cased.
    if (!org.apache.commons.lang.StringUtils.isEmpty(client) && !"portal".equalsIgnoreCase(client)) {
      client = client.toLowerCase();
    } else {
      client = "portal";
    }
    User user = new User();
    DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
    // This lookup runs outside any try block, so its exceptions are not mapped to a status by this
    // method.
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    if (!checkLicense(cl, response)) {
      logger.error(" Invlaid cloud license ....");
      return null;
    }
    cloudName = cl.getCloud().getCloudName();
    // User name, device name and UUID are all required; otherwise control falls through to the 400
    // at the end of the method.
    if (StringUtils.hasText(username)
        && deviceElement != null
        && StringUtils.hasText(deviceElement.getDeviceName())
        && StringUtils.hasText(deviceElement.getDeviceUUID())) {
      int cloudId = cl.getCloud().getCloudId();
      Device device =
          deviceManagementService.getDeviceProperties(
              cloudId, cloudName, deviceElement.getDeviceUUID());
      // Without the cloud feature "Server Backup Enabled", the request is authenticated and
      // registered as its own user. With it, the credentials are only checked, and the device is
      // registered to the cloud's server-backup admin.
      if (!isFeatureEnabled(cl, "Server Backup Enabled")) {
        UserElement userElement;
        try {
          // With AAD enabled, a user not found by name is looked up by AAD login id, so an AAD
          // principal name can log in as the stored user it maps to.
          userElement = managementService.getUserByUserName(cl.getCloud(), username);
          if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && userElement == null) {
            logger.debug(
                "AAD enable and user is null for userName "
                    + username
                    + " so check with field aadLoginId");
            userElement = managementService.getUserByAADLoginId(cl.getCloud(), username);
          }
          if (userElement != null) {
            logger.debug("user exists ........ " + userElement.getUserName());
            // Suspended users get 451 before any password check.
            if (userElement.isSuspended()) {
              logger.debug("User is suspended.....");
              response.setStatus(451);
              return null;
            }
          }
          // An unknown user may be created on the fly, from AAD using the password decrypted from
          // encPwd or from the LDAP directory. With neither enabled the user stays null and gets
          // 401 below.
          if (userElement == null) {
            if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
              String encPwd = request.getHeader("encPwd");
              // encPwd carries the AES-encrypted password in Base64. decryptBS returns an empty
              // string when decryption fails, and that empty string is then used as the password.
              password = decryptBS(encPwd, "<decryption-key>");
              boolean success =
                  migrateUserFromAAD(username, password, cl, cl.getCloud(), cloudName, response);
              if (!success) {
                logger.error(
                    " Authentication failed form AAD for user " + username + "............");
                return null;
              }
              // After migration the user is read back by user name or email, because the migrated
              // record's name may differ from what was typed.
              userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
            } else if (isLdapEnabledForCloud(cl.getCloud())) {
              logger.debug("User is not our database so check in AD");
              boolean success =
                  checkWithADandMigrateUser(cl, cloudId, cloudName, username, response);
              if (!success) {
                // Either way the request ends with null and whatever status was set during the
                // lookup.
                if (StringUtils.isEmpty(password)) {
                  logger.debug("User not in AD also");
                  return null;
                } else {
                  return null;
                }
              } else {
                logger.debug("User Present in AD and migrated success fully.");
                userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
              }
            }
          }
          // Still no user after the lookups and migrations: 401.
          if (userElement == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
          }
          // Spring's BeanUtils copies every property with a matching name and type from the
          // UserElement into the local User.
          BeanUtils.copyProperties(userElement, user);
          // From here on the stored user name is used; it may differ from the header value, for
          // example when the header held an AAD login id.
          username = userElement.getUserName();
        } catch (BaseException e) {
          ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
          modelAndView.addObject(err);
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          logger.trace(" BaseException  :" + e);
          logger.error(" BaseException  :" + e.getMessage());
          return null;
        }
        try {
          // Local accounts have a password hash and are checked by the store. Directory users have
          // none and are checked against AAD or LDAP with the decrypted encPwd.
          if (!StringUtils.isEmpty(user.getPasswdHash())) {
            user = managementService.authenticate(cloudId, cloudName, username, password);
          } else {
            String encPwd = request.getHeader("encPwd");
            password = decryptBS(encPwd, "<decryption-key>");
            boolean isAuthenticated = false;
            if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
              isAuthenticated = authenticateAADUser(cl.getCloud(), userElement, password);
            } else if (isLdapEnabledForCloud(cl.getCloud())) {
              // LDAP returns the result and a licence string; the licence string is kept for
              // policy selection and the header flags later.
              Object[] ldapLogin = ldapService.authenticate(username, password);
              isAuthenticated = (Boolean) ldapLogin[0];
              licenseEnabled = (String) ldapLogin[1];
            }
            // Also reached when the cloud has neither AAD nor LDAP enabled, since isAuthenticated
            // then stays false and the answer is 401.
            if (!isAuthenticated) {
              logger.error(" Authentication failed  for user " + username + "............");
              response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
              // Failed logins are audited only for clientType 3.
              if (3 == clientType) {
                auditHistoryService.saveStatisticToDatabase(
                    cloudId,
                    cloudName,
                    " Authentication failed  for user " + client,
                    username,
                    "",
                    deviceElement.getDeviceName(),
                    System.currentTimeMillis(),
                    PCActionTypes.LOGIN.getActionTypeValue());
              }
              return null;
            }
            // A directory user without a token gets one keyed by user name, a random UUID string,
            // before the user record is reloaded.
            AuthorizationTokens authorizationTokens =
                authorizationService.getAuthorizationTokenForUserName(
                    cloudId, cloudName, username);
            if (authorizationTokens == null) {
              UUID uuid = UUID.randomUUID();
              String token = String.valueOf(uuid);
              authorizationService.addTokenByUser(cloudId, cloudName, token, username, clientType);
            }
            // The full User is reloaded from the store and replaces the copy made from the
            // UserElement.
            user = managementService.getUserDetails(cloudId, cloudName, username);
          }
        } catch (BaseException e) {
          if (3 == clientType) {
            auditHistoryService.saveStatisticToDatabase(
                cloudId,
                cloudName,
                " Authentication failed  for user " + client,
                username,
                "",
                deviceElement.getDeviceName(),
                System.currentTimeMillis(),
                PCActionTypes.LOGIN.getActionTypeValue());
          }
          logger.trace("inside base exception status code:" + e.getErrorStatus());
          return errorMessage(response, modelAndView, e);
        }
      } else {
        try {
          managementService.authenticate(cloudId, cloudName, username, password);
        } catch (BaseException e) {
          return errorMessage(response, modelAndView, e);
        }
        // In server-backup mode the header user only proves the credentials. Policies, limits and
        // ownership all come from the admin with server backup enabled.
        user = managementService.getAdminUserWithServerBackupEnabled(cloudId);
      }
      boolean isDeviceBlocked = false;
      if (device != null && device.isBlocked()) {
        isDeviceBlocked = true;
      }
      // Nonzero means refused (420 blocked, 418 device limit, 425 no feature enabled), and the
      // code is sent to the client as the HTTP status.
      int statusCode =
          validateDeviceAndUser(
              cloudId,
              cloudName,
              username,
              cl,
              deviceElement,
              user,
              deviceElement.getDeviceUUID(),
              isDeviceBlocked);
      if (statusCode > 0) {
        response.setStatus(statusCode);
        logger.error(" validation failed ............");
        if (3 == clientType) {
          auditHistoryService.saveStatisticToDatabase(
              cloudId,
              cloudName,
              "validation failed " + client,
              username,
              "",
              deviceElement.getDeviceName(),
              System.currentTimeMillis(),
              PCActionTypes.VALIDATION_FAIL.getActionTypeValue());
        }
        return null;
      }
      try {
        logger.debug("############################ BEFORE RGISTERING ");
        // The device's existing token, or null, is passed to registerDeviceV2, and the token in
        // its result is then stored with addTokenOrUpdate.
        AuthorizationTokens oldTokens =
            authorizationService.getAuthorizationTokenForDeviceUUID(
                cloudId, cloudName, deviceElement.getDeviceUUID());

        AuthorizationDeviceTo authorizationDeviceTo =
            deviceManagementService.registerDeviceV2(
                cloudId, cloudName, deviceElement, oldTokens, user, clientType);

        // DEVICE IS BLOCKED NULL HANDLE
        if (authorizationDeviceTo == null) {
          // The refusal is also audited as a device block when clientType is 3.
          ErrorElement err = createErrorElement(null, null);
          modelAndView.addObject(err);
          response.setStatus(420);
          if (3 == clientType) {
            auditHistoryService.saveStatisticToDatabase(
                cloudId,
                cloudName,
                "Device blocked " + client,
                username,
                "",
                deviceElement.getDeviceName(),
                System.currentTimeMillis(),
                PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
          }
          return modelAndView;
        }

        authorizationService.addTokenOrUpdate(
            cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());

        // Feature for external storage
        boolean isExternalStorageSelected = false;
        // Only the exact value 1 counts as allowed; the result is sent as the
        // isExternalStorageSelected header.
        if (cl.getCloud().getExternalStorageAllowed() == 1) {
          isExternalStorageSelected = true;
        }

        // The UI version from the service is sent to the client as the uiVersion header.
        Integer uiVersion = deviceManagementService.getUIVersion();
        response.addHeader("uiVersion", uiVersion.toString());
        response.addHeader(
            "isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));

        // The body gets a trimmed copy of the registered device, carrying the stored user name
        // rather than the one the client sent.
        DeviceElement d = new DeviceElement();
        d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
        d.setDecoupled(authorizationDeviceTo.getDevice().isDecoupled());
        d.setDeviceId(authorizationDeviceTo.getDevice().getId().toString());
        d.setDeviceUUID(authorizationDeviceTo.getDevice().getDeviceUUID());
        d.setUserName(username);

        logger.debug(
            "############################ device id::::: "
                + authorizationDeviceTo.getDevice().getId().toString());
        logger.debug(
            "############################ device uuid::::: "
                + authorizationDeviceTo.getDevice().getDeviceUUID());
        boolean isPoliciesAvailable = false;
        // Policies are chosen from the LDAP licence string first, then from the user's flags, in
        // the order Bkp-Sync, Bkp, Sync. A user with both backup and sync needs both policies; if
        // either is missing, none is set and the client gets 901.
        if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp-Sync"))
            || (user.isBackupEnabled() && user.isSyncEnabled())) {
          BluSyncGroupBackupPolicyElement groupPolicyElement =
              deviceManagementService.getBluSyncGroupPolicyElement(
                  cloudId, cloudName, user.getUserName(), d.getDeviceUUID());

          BluSyncGroupSyncPolicyElement groupSyncPolicyElement =
              deviceManagementService.getBluSyncGroupSyncPolicyElement(
                  cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
          logger.debug("Sync and backup Enabled ");

          if (groupPolicyElement != null && groupSyncPolicyElement != null) {
            List<EndpointUiPreferencesElement> endpointUiPreferencesElementList =
                groupPolicyElement.getEndpointUiPreferencesElementList();
            if (!CollectionUtils.isEmpty(endpointUiPreferencesElementList)) {
              List<EndpointUiPreferencesElement> responseValues = new ArrayList<>();
              for (EndpointUiPreferencesElement endpointUiPreferencesElement :
                  endpointUiPreferencesElementList) {
                logger.debug(
                    ".................."
                        + endpointUiPreferencesElement.getEndpointsUiPreferences());
                // PAUSE_BACKUP preferences are dropped so clients never receive them; the rest
                // keep their order.
                if (!endpointUiPreferencesElement
                    .getEndpointsUiPreferences()
                    .equals("PAUSE_BACKUP")) {
                  responseValues.add(endpointUiPreferencesElement);
                }
              }
              groupPolicyElement.setEndpointUiPreferencesElementList(responseValues);
            }
            deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
            deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
            isPoliciesAvailable = true;
          }
        } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp"))
            || user.isBackupEnabled()) {
          // Backup-only path: only the backup policy is looked up, and it is filtered the same
          // way.
          BluSyncGroupBackupPolicyElement groupPolicyElement =
              deviceManagementService.getBluSyncGroupPolicyElement(
                  cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
          logger.debug(
              user.getUserName()
                  + "...."
                  + d.getDeviceUUID()
                  + "...Backup Enabled "
                  + groupPolicyElement);

          if (groupPolicyElement != null) {
            List<EndpointUiPreferencesElement> endpointUiPreferencesElementList =
                groupPolicyElement.getEndpointUiPreferencesElementList();
            if (!CollectionUtils.isEmpty(endpointUiPreferencesElementList)) {
              List<EndpointUiPreferencesElement> responseValues = new ArrayList<>();
              for (EndpointUiPreferencesElement endpointUiPreferencesElement :
                  endpointUiPreferencesElementList) {
                logger.debug(
                    ".................."
                        + endpointUiPreferencesElement.getEndpointsUiPreferences());
                if (!endpointUiPreferencesElement
                    .getEndpointsUiPreferences()
                    .equals("PAUSE_BACKUP")) {
                  responseValues.add(endpointUiPreferencesElement);
                }
              }
              groupPolicyElement.setEndpointUiPreferencesElementList(responseValues);
            }
            deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
            isPoliciesAvailable = true;
          }
        } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Sync"))
            || user.isSyncEnabled()) {

          // Sync-only path: a missing sync policy leaves isPoliciesAvailable false.
          logger.debug("Sync Enabled ");
          BluSyncGroupSyncPolicyElement groupSyncPolicyElement =
              deviceManagementService.getBluSyncGroupSyncPolicyElement(
                  cloudId, cloudName, user.getUserName(), d.getDeviceUUID());

          if (groupSyncPolicyElement != null) {
            deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
            isPoliciesAvailable = true;
          }
        }
        // 901 means the user passed validation but no policy matched. The device is already
        // registered and its token stored at this point.
        if (!isPoliciesAvailable) {
          ErrorElement err = createErrorElement(null, null);
          modelAndView.addObject(err);
          response.setStatus(901);
          if (3 == clientType) {
            auditHistoryService.saveStatisticToDatabase(
                cloudId,
                cloudName,
                "No Policy Mapped" + client,
                username,
                "",
                deviceElement.getDeviceName(),
                System.currentTimeMillis(),
                PCActionTypes.NO_POLICY_MAP.getActionTypeValue());
          }
          return modelAndView;
        }
        deviceRegistrationElement.setDeviceElement(d);
        modelAndView.addObject(deviceRegistrationElement);
        // The LDAP licence string overrides the user's flags in memory before the headers are
        // written. For "Bkp" the client sees backup-enabled true and sync-enabled false whatever
        // the stored user says.
        if (!StringUtils.isEmpty(licenseEnabled)) {
          if (licenseEnabled.equalsIgnoreCase("Bkp-Sync")) {
            user.setBackupEnabled(true);
            user.setSyncEnabled(true);
          } else if (licenseEnabled.equalsIgnoreCase("Bkp")) {
            user.setBackupEnabled(true);
            user.setSyncEnabled(false);
          } else if (licenseEnabled.equalsIgnoreCase("Sync")) {
            user.setBackupEnabled(false);
            user.setSyncEnabled(true);
          }
        }
        // Feature flags, role flags, email and the new token go out as headers.
        setValuesInResponseHeader(response, user, cl, authorizationDeviceTo);
        auditHistoryService.saveStatisticToDatabase(
            cloudId,
            cloudName,
            "registered a new device",
            user.getUserName(),
            authorizationDeviceTo.getDevice().getDeviceName(),
            "Endpoint",
            System.currentTimeMillis(),
            PCActionTypes.DEVICE_REGISTER.getActionTypeValue());
        // The canonical cloud name is returned so the client can use it instead of the path value
        // it sent.
        response.addHeader("cloudName", cl.getCloud().getCloudName());
        response.setStatus(HttpServletResponse.SC_CREATED);
      } catch (Exception e) {
        // Any failure after validation becomes 500 with an empty error element.
        logger.trace(" Exception  :" + e);
        logger.error(" Exception  :" + e.getMessage());
        ErrorElement err = createErrorElement(null, null);
        modelAndView.addObject(err);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
      return modelAndView;
    }
    // Reached when the user name, device name or UUID is missing.
    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    logger.error(" Invlaid UserName or devicename or deviceUUID ....");
    return null;
  }

    /**
     * Registers a device: checks the license, handles AAD and LDAP login, validates the
     * user and device, and returns the device with its sync and backup policies.
     */
    @RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/register/device", method = RequestMethod.POST)
    public ModelAndView registerDeviceNew(@PathVariable("cloudName") String pathCloudName, @RequestBody DeviceElement deviceElement, HttpServletRequest request,
                                          HttpServletResponse response) {
        String cloudName = pathCloudName;
        ModelAndView modelAndView = new ModelAndView();
        String contentType = request.getHeader("Content-Type");
        // Read only for the debug log.
        String macAddress = request.getHeader("mac-address");
        if (contentType.toLowerCase().startsWith(APPLICATION_JSON)) {
            logger.debug("@@@ calling register device JSON_VIEW /register/device ..." + contentType);
            modelAndView.setViewName("jsonview");
        } else {
            logger.debug("@@@ calling register device XML_VIEW  /register/device ..." + contentType);
            modelAndView.setViewName("xmlview");
        }

        String licenseEnabled = "";
        logger.debug("Mac Address and ip:" + macAddress + "$%$%  calling /registerAsNewDevice ..." + deviceElement.getDeviceUUID());
        logger.debug(" ELEMENT .... " + deviceElement.toString());

        String username = request.getHeader("userName");
        String password = request.getHeader("password");

        // When the checkForMultipleUserandDevice header is "true", registration is refused if the
        // user already has other active devices or the device name already has other active users.
        boolean checkForMultipleUserandDevice = false;
        String checkForMultipleUserandDeviceHeader = request.getHeader("checkForMultipleUserandDevice");
        if (!StringUtils.isEmpty(checkForMultipleUserandDeviceHeader)) {
            checkForMultipleUserandDevice = Boolean.parseBoolean(checkForMultipleUserandDeviceHeader);
        }
        logger.debug(username + " username ....");

        String productVersion = request.getHeader("productVersion");
        logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>" + productVersion);
        if (productVersion != null)
            deviceElement.setClientVersion(productVersion);

        String client = request.getHeader("clientType");
        int clientType = 1;
        if (client != null) {
            clientType = PCClientTypes.getClientType(client);
        }
        // Same normalization as registerDevice: empty or "portal" becomes "portal", anything else
        // is lower-cased, and the result appears only in audit messages.
        if ((org.apache.commons.lang.StringUtils.isEmpty(client)) ||
                ("portal").equalsIgnoreCase(client))
            client = "portal";
        else
            client = client.toLowerCase();

        User user = new User();

        DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
        CloudLicenseTo cl = licenseService.validateLicense(cloudName);

        if (!checkLicense(cl, response)) {
            logger.error(" Invlaid cloud license ....");
            return null;
        }


        cloudName = cl.getCloud().getCloudName();
        int cloudId = cl.getCloud().getCloudId();

        List<Device> devices = null;
        AADUserElement aadUserByCode = null;

        // Code-based AAD login applies only when AAD is enabled and the client sent neither a
        // password nor encPwd.
        if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && StringUtils.isEmpty(password) && StringUtils.isEmpty(request.getHeader("encPwd"))) {
            String aadAuthCode = request.getHeader("aadAuthCode");
            // First call without a code: the client is told where to sign in. The answer is 444
            // with clientId, endpointRedirectURI, tenantName and loginMode headers when the
            // credentials are complete, and 450 when the tenant id or redirect URI is missing.
            if (StringUtils.isEmpty(aadAuthCode)) {
                logger.debug("AAD enabled and aadAuthCode in header aadAuthCode is empty so return..");
                AADCredentialsElement aadCredentials = aadManagementService.getAADCredentials(cl.getCloud().getCloudId());
                if (aadCredentials != null && !StringUtils.isEmpty(aadCredentials.getTenentId())
                        && !StringUtils.isEmpty(aadCredentials.getEndpointRedirectURI())) {
                    response.setStatus(444);
                    response.addHeader("clientId", aadCredentials.getClientId());
                    response.addHeader("endpointRedirectURI", aadCredentials.getEndpointRedirectURI());
                    response.addHeader("tenantName", aadCredentials.getTenentId());
                    response.addHeader("loginMode", aadCredentials.getLoginMode());
                    return null;
                } else {
                    logger.debug("AAD credentials or endpointredirect url or tenetId is empty is empty....");
                    response.setStatus(450);
                    return null;
                }
            } else {
                // Second call: the code and the optional aadAccessToken are exchanged for the AAD
                // user, and a failed exchange is answered 436.
                String accessToken = request.getHeader("aadAccessToken");
                aadUserByCode = aadManagementService.getAADUserByCode(aadAuthCode, cl.getCloud(), false, "", accessToken);
                if (aadUserByCode == null) {
                    logger.debug("Failed to get aad user using aadAuthCode");
                    response.setStatus(436);
                    return null;
                }
                logger.debug("Got AAD user form aadAuthCode " + aadUserByCode.getUserPrincipalName());
                // The user principal name from AAD replaces the userName header.
                username = aadUserByCode.getUserPrincipalName();
                // Sent back as access-token; it carries whatever the service stored in the AAD
                // user's password field.
                response.addHeader("access-token", aadUserByCode.getPassword());
                // The device name is required here because the UUID is derived from it.
                if (!StringUtils.hasText(deviceElement.getDeviceName())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return null;
                }
                // For code logins the device UUID is derived from the lower-cased device name and
                // principal name, so the same machine and user always get the same UUID.
                String deviceUUID = generateDeviceUIID(deviceElement.getDeviceName().toLowerCase(), username.toLowerCase());
                logger.debug("New device uuid based on aad login user name:" + deviceUUID);
                deviceElement.setDeviceUUID(deviceUUID);
            }
        }
        // Same required fields as registerDevice; here the UUID may have come from the AAD step
        // above.
        if ((StringUtils.hasText(username) && deviceElement != null && StringUtils.hasText(deviceElement.getDeviceName())
                && StringUtils.hasText(deviceElement.getDeviceUUID()))) {

            boolean isDeviceBlocked = false;
            // Resolves the stored user so that the device lookup and later steps use the stored
            // name. With AAD, a match by login id yields a User holding only the name.
            User userDetailsByUserName = managementService.getUserDetails(cloudId, cloudName, username);
            if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && userDetailsByUserName == null) {
                logger.debug("AAD enable and user is null for userName " + username + " so check with field aadLoginId");
                UserElement userElmnt = managementService.getUserByAADLoginId(cl.getCloud(), username);
                if (userElmnt != null) {
                    userDetailsByUserName = new User();
                    userDetailsByUserName.setUserName(userElmnt.getUserName());
                }
            }
            if (null != userDetailsByUserName) {
                devices = deviceManagementService.getDevicesByUserName(cloudId, userDetailsByUserName.getUserName());
                username = userDetailsByUserName.getUserName();
            }
            if (!CollectionUtils.isEmpty(devices)) {
                // A device already stored under this user whose device name or display name equals
                // the request's, ignoring case, takes over: its UUID and owner replace the
                // request's, and its blocked flag is kept. A request named "office-pc" matches a
                // stored display name "Office-PC".
                Optional<Device> deviceForDeviceName = devices.stream()
                        .filter(dev -> (dev.getDeviceName().equalsIgnoreCase(deviceElement.getDeviceName()) ||
                                (dev.getDisplayName().equalsIgnoreCase(deviceElement.getDeviceName()))))
                        .findFirst();
                logger.debug("device for device name:" + deviceForDeviceName);
                if (deviceForDeviceName.isPresent()) {
                    Device device = deviceForDeviceName.get();

                    if (device != null && !StringUtils.isEmpty(device.getDeviceUUID())) {
                        deviceElement.setDeviceUUID(device.getDeviceUUID());
                        deviceElement.setUserName(device.getUserName());
                        if (device.isBlocked()) {
                            isDeviceBlocked = true;
                        }
                    }
                }
            }
            if (checkForMultipleUserandDevice) {
                List<DeviceElement> list = deviceManagementService.getDevicesForUser(cloudId, cloudName, username);
                int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, username, deviceElement.getDeviceUUID());
                logger.debug("active devices for the user " + username + "is :" + " " + activeDevicesForUser);

                // The device's users are found by device name, and both counts leave out blocked
                // entries and the incoming UUID.
                List<DeviceElement> listForUsersforDevice = deviceManagementService.getUsersForDevice(cloudId, cloudName, deviceElement.getDeviceName());
                int activeUsersForDevice = activeuserssForDevice(listForUsersforDevice, cloudId, cloudName, deviceElement.getDeviceUUID());
                logger.debug("active users for the Device " + deviceElement.getDeviceName() + "is :" + " " + activeUsersForDevice);

                // 433 when both counts are positive, 432 when only the user has other devices, 431
                // when only the device has other users. With counts 1 and 0 the answer is 432.
                if (activeDevicesForUser > 0 && activeUsersForDevice > 0) {
                    response.setStatus(433);
                    return null;
                } else if (activeDevicesForUser > 0) {
                    response.setStatus(432);
                    return null;
                } else if (activeUsersForDevice > 0) {
                    response.setStatus(431);
                    return null;
                }
            }
            // From here the flow follows registerDevice, except that AAD code logins skip the
            // password check and AAD failures are answered 436.
            if (!isFeatureEnabled(cl, "Server Backup Enabled")) {
                UserElement userElement;
                try {
                    userElement = managementService.getUserByUserName(cl.getCloud(), username);
                    if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && userElement == null) {
                        logger.debug("AAD enable and user is null for userName " + username + " so check with field aadLoginId");
                        userElement = managementService.getUserByAADLoginId(cl.getCloud(), username);
                    }
                    if (userElement != null) {
                        logger.debug("user exists ........ " + userElement.getUserName());
                        if (userElement.isSuspended()) {
                            logger.debug("User is suspended.....");
                            response.setStatus(451);
                            return null;
                        }
                    }
                    if (userElement == null) {
                        if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
                            boolean success = false;
                            logger.debug("...aad migration....");
                            // Without a code, the AAD user is found by name and the decrypted
                            // encPwd. With a code, the AAD user resolved above is migrated
                            // directly.
                            if (aadUserByCode == null) {
                                String encPwd = request.getHeader("encPwd");
                                password = decryptBS(encPwd, "<DECRYPTION_KEY>");
                                success = migrateUserFromAAD(username, password, cl, cl.getCloud(), cloudName, response);
                            } else {
                                success = migrateUserFromAAD(aadUserByCode, cl, cl.getCloud(), cloudName, response);
                            }
                            logger.debug("...after aad migration...." + success);
                            if (!success) {
                                logger.error(" Authentication failed form AAD for user " + username + "............");
                                response.setStatus(436);
                                return null;
                            }
                            userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
                        } else if (isLdapEnabledForCloud(cl.getCloud())) {
                            //check with AD
                            logger.debug("User is not our database so check in AD");
                            boolean success = checkWithADandMigrateUser(cl, cloudId, cloudName, username, response);
                            if (!success) {
                                // A failed directory lookup is answered 400 when no password was
                                // sent; otherwise the request returns with the status set during
                                // the lookup.
                                if (StringUtils.isEmpty(password)) {
                                    logger.debug("User not in AD also");
                                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                    return null;
                                } else {
                                    return null;
                                }
                            } else {
                                logger.debug("User Present in AD and migrated success fully.");
                                userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
                            }
                        }
                    }
                    if (userElement == null) {
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        return null;
                    }
                    BeanUtils.copyProperties(userElement, user);
                    username = userElement.getUserName();
                } catch (BaseException e) {
                    ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
                    modelAndView.addObject(err);
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    logger.trace(" BaseException  :" + e);
                    logger.error(" BaseException  :" + e.getMessage());
                    return null;
                }
                try {
                    if (!StringUtils.isEmpty(user.getPasswdHash())) {
                        // check user password with db
                        user = managementService.authenticate(cloudId, cloudName, username, password);
                    } else {
                        // check with AAD or AD
                        String encPwd = request.getHeader("encPwd");
                        password = decryptBS(encPwd, "<DECRYPTION_KEY>");
                        boolean isAuthenticated = false;
                        if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
                            // A code login was already verified by the AAD exchange, so no
                            // password is checked.
                            if (aadUserByCode == null) {
                                isAuthenticated = authenticateAADUser(cl.getCloud(), userElement, password);
                            } else {
                                logger.debug("Since AAD login happen using code no need to authenticate...");
                                isAuthenticated = true;
                            }
                            if (!isAuthenticated) {
                                logger.debug("AAD auth is failed...");
                                response.setStatus(436);
                                return null;
                            }
                        } else if (isLdapEnabledForCloud(cl.getCloud())) {
                            Object[] ldapLogin = ldapService.authenticate(username, password);
                            isAuthenticated = (boolean) ldapLogin[0];
                            licenseEnabled = (String) ldapLogin[1];
                        }
                        if (!isAuthenticated) {
                            logger.error(" Authentication failed  for user " + username + "............");
                            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                            if (3 == clientType) {
                                auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                                        " Authentication failed  for user " + client, username, "",
                                        deviceElement.getDeviceName(), System.currentTimeMillis(),
                                        PCActionTypes.LOGIN.getActionTypeValue());
                            }
                            return null;
                        }
                        AuthorizationTokens authorizationTokens = authorizationService.getAuthorizationTokenForUserName(cloudId, cloudName, username);
                        if (authorizationTokens == null) {
                            UUID uuid = UUID.randomUUID();
                            String token = String.valueOf(uuid);
                            authorizationService.addTokenByUser(cloudId, cloudName, token, username, clientType);
                        }
                        user = managementService.getUserDetails(cloudId, cloudName, username);
                    }
                } catch (BaseException e) {
                    if (3 == clientType) {
                        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                                " Authentication failed  for user " + client, username, "",
                                deviceElement.getDeviceName(), System.currentTimeMillis(),
                                PCActionTypes.LOGIN.getActionTypeValue());
                    }
                    logger.trace("inside base exception status code:" + e.getErrorStatus());
                    return errorMessage(response, modelAndView, e);
                }
            } else {
                try {
                    managementService.authenticate(cloudId, cloudName, username, password);
                } catch (BaseException e) {
                    return errorMessage(response, modelAndView, e);
                }
                user = managementService.getAdminUserWithServerBackupEnabled(cloudId);
            }
            // Same validation as registerDevice, using the blocked flag of the matching stored
            // device found above, or false when none matched.
            int statusCode = validateDeviceAndUser(cloudId, cloudName, username, cl, deviceElement, user, deviceElement.getDeviceUUID(), isDeviceBlocked);

            if (statusCode > 0) {
                response.setStatus(statusCode);
                logger.error(" validation failed ............");
                if (3 == clientType) {
                    auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "validation failed " + client, username, "",
                            deviceElement.getDeviceName(), System.currentTimeMillis(), PCActionTypes.VALIDATION_FAIL.getActionTypeValue());
                }
                return null;
            }


            try {
                logger.debug("############################ BEFORE RGISTERING ");
                AuthorizationTokens oldTokens = authorizationService.getAuthorizationTokenForDeviceUUID(cloudId, cloudName, deviceElement.getDeviceUUID());

                AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService.registerDeviceV2(cloudId, cloudName, deviceElement, oldTokens, user, clientType);

                if (authorizationDeviceTo == null) {
                    ErrorElement err = createErrorElement(null, null);
                    modelAndView.addObject(err);
                    response.setStatus(420);
                    if (3 == clientType) {
                        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Device blocked " + client, username, "",
                                deviceElement.getDeviceName(), System.currentTimeMillis(),
                                PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
                    }
                    return modelAndView;
                }
                authorizationService.addTokenOrUpdate(cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());
                boolean isExternalStorageSelected = false;
                if (cl.getCloud().getExternalStorageAllowed() == 1) {
                    isExternalStorageSelected = true;
                }
                Integer uiVersion = deviceManagementService.getUIVersion();
                response.addHeader("uiVersion", uiVersion.toString());
                response.addHeader("isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));
                DeviceElement d = new DeviceElement();
                d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
                d.setDecoupled(authorizationDeviceTo.getDevice().isDecoupled());
                d.setDeviceId(authorizationDeviceTo.getDevice().getId().toString());
                d.setDeviceUUID(authorizationDeviceTo.getDevice().getDeviceUUID());
                d.setUserName(username);
                logger.debug("############################ device id::::: " + authorizationDeviceTo.getDevice().getId().toString());
                logger.debug("############################ device uuid::::: " + authorizationDeviceTo.getDevice().getDeviceUUID());

                boolean isPoliciesAvailable = false;
                // Unlike registerDevice, the backup policy is sent with its UI preferences
                // unfiltered.
                if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp-Sync")) || (user.isBackupEnabled() && user.isSyncEnabled())) {
                    BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
                    BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());

                    logger.debug("Sync and backup Enabled ");
                    if (groupPolicyElement != null && groupSyncPolicyElement != null) {
                        deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
                        deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
                        isPoliciesAvailable = true;
                    }
                } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Bkp")) || user.isBackupEnabled()) {
                    BluSyncGroupBackupPolicyElement groupPolicyElement = deviceManagementService.getBluSyncGroupPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
                    logger.debug(user.getUserName() + "...." + d.getDeviceUUID() + "...Backup Enabled " + groupPolicyElement);
                    if (groupPolicyElement != null) {
                        deviceRegistrationElement.setBackupPolicyElement(groupPolicyElement);
                        isPoliciesAvailable = true;
                    }
                } else if ((!StringUtils.isEmpty(licenseEnabled) && licenseEnabled.equalsIgnoreCase("Sync")) || user.isSyncEnabled()) {
                    logger.debug("Sync Enabled ");
                    BluSyncGroupSyncPolicyElement groupSyncPolicyElement = deviceManagementService.getBluSyncGroupSyncPolicyElement(cloudId, cloudName, user.getUserName(), d.getDeviceUUID());
                    if (groupSyncPolicyElement != null) {
                        deviceRegistrationElement.setSyncPolicyElement(groupSyncPolicyElement);
                        isPoliciesAvailable = true;
                    }
                }
                if (!isPoliciesAvailable) {
                    ErrorElement err = createErrorElement(null, null);
                    modelAndView.addObject(err);
                    response.setStatus(901);
                    if (3 == clientType) {
                        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "No Policy Mapped" + client, username, "",
                                deviceElement.getDeviceName(), System.currentTimeMillis(),
                                PCActionTypes.NO_POLICY_MAP.getActionTypeValue());
                    }
                    return modelAndView;
                }
                deviceRegistrationElement.setDeviceElement(d);

                // Two or more backup overview records for the device's UUID end the request with
                // 500 and no body. The check runs after registration and the token update, so
                // those writes stay in place.
                long count = deviceManagementService.getDeviceBackupOverviewCountByDeviceUUID(cloudId, authorizationDeviceTo.getDevice().getDeviceUUID());
                if (count >= 2) {
                    logger.debug("$%$%$%$%$%$%$%$%$%$%$% There are duplicates deviceBkp overview are present for deviceUUID :" + deviceElement.getDeviceUUID() + " count of bkpOverview :" + count);
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return null;
                }
                // Stores the mapping between the device's UUID and its ODB folder name, using the
                // trimmed element built above.
                deviceManagementService.saveOdbFolderNameTODeviceUUIDMapping(cloudId, d);
                modelAndView.addObject(deviceRegistrationElement);

                // The LDAP licence string overrides the in-memory flags before the headers are
                // written, as in registerDevice.
                if (!StringUtils.isEmpty(licenseEnabled)) {
                    if (licenseEnabled.equalsIgnoreCase("Bkp-Sync")) {
                        user.setBackupEnabled(true);
                        user.setSyncEnabled(true);
                    } else if (licenseEnabled.equalsIgnoreCase("Bkp")) {
                        user.setBackupEnabled(true);
                        user.setSyncEnabled(false);
                    } else if (licenseEnabled.equalsIgnoreCase("Sync")) {
                        user.setBackupEnabled(false);
                        user.setSyncEnabled(true);
                    }
                }
                setValuesInResponseHeader(response, user, cl, authorizationDeviceTo);
                auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "registered a new device", user.getUserName(),
                        authorizationDeviceTo.getDevice().getDeviceName(), "Endpoint", System.currentTimeMillis(),
                        PCActionTypes.DEVICE_REGISTER.getActionTypeValue());

                response.addHeader("cloudName", cl.getCloud().getCloudName());
                response.setStatus(HttpServletResponse.SC_CREATED);
            } catch (Exception e) {
                logger.trace(" Exception  :" + e);
                logger.error(" Exception  :" + e.getMessage());
                ErrorElement err = createErrorElement(null, null);
                modelAndView.addObject(err);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            return modelAndView;
        } else {
            // Missing user name, device name or UUID: 400.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error(" Invlaid UserName or devicename or deviceUUID ....");
        }
        return null;
    }

	/**
	 * Builds the device id as MD5 of device name followed by the lower-cased user name, with
	 * spaces turned into underscores.
	 */
	private String generateDeviceUIID(String deviceName, String userName) {
		StringBuilder compleUUID = new StringBuilder();
		compleUUID.append(deviceName);
		compleUUID.append(userName.toLowerCase());
		// Only the space character is replaced; tabs and other whitespace stay. Callers pass the
		// device name already lower-cased, so device "office pc" with user "user1" hashes the text
		// "office_pcuser1".
		String completeUUIDString = compleUUID.toString().replace(' ', '_');
		return MD5Generator.generateMD5OfString(completeUUIDString);
	}

	/**
	 * True when the feature list holds an entry named exactly "AAD Enabled". The match is
	 * case-sensitive, unlike isFeatureEnabled, and an empty list gives false.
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
	 * Checks an AAD password by asking the service for the user; success needs a returned user
	 * that carries a product type. The AAD login id is used instead of the stored user name when
	 * present, and any exception counts as a failed login.
	 */
	private boolean authenticateAADUser(Cloud cloud, UserElement userElement, String password) {
		boolean success = false;
		String userPrincipleName = userElement.getUserName();
		if (!StringUtils.isEmpty(userElement.getAadLoginId())) {
			userPrincipleName = userElement.getAadLoginId();
		}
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
	 * Creates a local user for an AAD principal on first login, provided the AAD account exists
	 * with this password and has a product type. Cloud features give the candidate rights, and the
	 * product type narrows them: SYNC drops backup, BACKUP drops sync. Each quota check can drop a
	 * right and mail the admins, but the overall user quota aborts the migration. The user is
	 * created through createUserFromLdap only if some right remains, and success means that
	 * creation returned true.
	 */
	private boolean migrateUserFromAAD(String userPrincipleName, String password,CloudLicenseTo cl,Cloud cloud,String cloudName,HttpServletResponse response ) {
		boolean success = false;
		// Unlike authenticateAADUser, this method does not catch exceptions from getAADUser; they
		// reach the caller.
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
				// Feature names are compared without case, and a cloud without "Sync Enabled"
				// never grants sync to a migrated user.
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
				// For a cloud with sync and backup and a product type of SYNC, backup is dropped
				// and only the sync quota is checked below.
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
				// The overall user quota is the only check that stops the migration outright; the
				// admins are mailed with the licence label "User".
				if (!checkLicense(code, response)) {
					logger.debug("USER LIMIT REACHED........");
					sendEmailForUserLimitExceded(cloud.getCloudId(), cloudName, userPrincipleName, "User");
					return success;
				}
				if (isSyncEnabled) {
					code = deviceAndUserSecurityService.validateSyncUserRestrictions(cloud.getCloudId(), cloudName,
							cl.getCloud());
					// A full sync quota drops only sync; backup can still let the migration go
					// ahead.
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
				// One office quota covers both OneDrive and Exchange backup, so both are dropped
				// together.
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
				// If every right has been dropped, no user is created and the method returns
				// false.
				if (isSyncEnabled || isBackupEnabled || exchangeBkpEnabled || odbBkpEnabled) {
					// Migrate user as ldap
					LdapUserElement ldapUserElement = new LdapUserElement();
					ldapUserElement.setUserName(aadUser.getUserPrincipalName());
					// When AAD has no mail attribute, the principal name is used as the email
					// address.
					if(StringUtils.isEmpty(aadUser.getMail())){
						ldapUserElement.setEmailId(aadUser.getUserPrincipalName());
					}else {
						ldapUserElement.setEmailId(aadUser.getMail());
					}
					ldapUserElement.setDisplayName(aadUser.getDisplayName());
					// The default backup, sync and O365 policy names come from the property file
					// through PCHelperConstant.
					ldapUserElement.setDefaultPolicy(PCHelperConstant.getPropertyFileValueDefaultBkpPolicy());
					ldapUserElement.setDefaultSyncPolicy(PCHelperConstant.getPropertyFileValueDefaultSyncPolicy());
					ldapUserElement.setDefaultO365Policy(PCHelperConstant.getPropertyFileValueDefaultO365PolicyName());
					ldapUserElement.setLocation(aadUser.getOfficeLocation());	
					ldapUserElement.setDepartment(aadUser.getDepartment());
					ldapUserElement.setAccountStatus(true);

					boolean userCreated = false;
					try {
						// A creation failure sets 401 on the response and leaves success false.
						userCreated = managementService.createUserFromLdap(cloud.getCloudId(), cloudName, ldapUserElement,
								"AUTO", isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled);
					} catch (Exception e) {
						logger.trace(" Exception  :" + e);
						logger.error(" Exception  :" + e.getMessage());
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						success = false;
					}
					if (userCreated) {
						// The audit entry records the automatic migration with "Auto" as actor.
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
	 * Creates a local user from the LDAP directory for a name not stored yet. The person must
	 * exist and have an email and an active account, and the cloud features plus the person's AD
	 * group type decide the sync and backup rights. Any failed quota check ends the migration with
	 * false after mailing the admins, unlike the AAD path, which drops only that right. A missing
	 * person or any exception sets 401.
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
				// No email or an inactive account returns false without changing the response
				// status.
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
				// Group type "sync" drops backup and "backup" drops sync, compared without case;
				// any other group type keeps both.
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
				// The OneDrive and Exchange rights come straight from the cloud features; this
				// path runs no office quota check.
				LdapUserElement ldapUserElement = new LdapUserElement();
				// The new user is named after the person's full name in the directory, which is
				// why callers read the user back by name or email afterwards.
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
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				logger.debug(" PERSON NOT FOUND  ..... " + userName);
				success = false;
			}

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			success = false;
		}
		return success;
	}
	
	/**
	 * Writes the registration result headers from the User passed in, including any licence
	 * overrides applied just before the call; emailId goes out as stored.
	 */
	private void setValuesInResponseHeader(HttpServletResponse response, User user, CloudLicenseTo cl,
			AuthorizationDeviceTo authorizationDeviceTo) {
		boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
		response.setHeader("restore-enabled", String.valueOf(isRestoreEnabled));
		response.setHeader("backup-enabled", String.valueOf(user.isBackupEnabled()));
		response.setHeader("serverbackup-enabled", String.valueOf(user.isServerBackupEnabled()));
		response.setHeader("sync-enabled", String.valueOf(user.isSyncEnabled()));
		response.setHeader("token", authorizationDeviceTo.getAuthorizationTokens().getToken());

		response.setHeader("isLdapEnabled", "true");
		response.setHeader("admin", String.valueOf(user.isAdmin()));
		response.setHeader("readOnlyAdmin", String.valueOf(user.isReadOnlyAdmin()));
		response.setHeader("emailId", user.getEmailId());
	}

	/**
	 * Returns 0 when allowed, 420 for a blocked device, 418 for the device limit, or 425 when no
	 * feature is enabled.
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
			// Counts the user's other active devices, skipping ONEDRIVE and OUTLOOK entries,
			// blocked ones and the device being registered.
			int activeDevicesForUser = activeDevicesForUser(list, cloudId, cloudName, username, deviceUUID);
			int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);
			logger.debug("maxDeviceAllowed.........." + maxDeviceAllowed);
			// At or above the policy limit is refused: with a limit of 2, two other active devices
			// already give 418. A user with neither backup nor sync gets a limit of 0, and 0 >= 0
			// sends them here too unless the 425 check below replaces the code.
			if (activeDevicesForUser >= maxDeviceAllowed) {
				statuCode = 418;// no of devices exceded
				logger.error("Device limit exceeded for user ..... " + activeDevicesForUser);
				if (deviceElement != null) {
					logger.error("EMAIL Device limit exceeded for user ..... " + deviceElement.getDeviceName());
					sendEmailForUserDeviceLimitExceeded(cloudId, cl.getCloud().getCloudName(), user,
							activeDevicesForUser, deviceElement.getDeviceName());
					// The alert names the user's first listed device, or no device when the list
					// is empty, not the device being registered.
					DeviceElement element = list.isEmpty() ? null : list.get(0);
					Device device = element == null ? null : deviceManagementService.getDeviceByName(cloudId, cloudName,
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
		// Checked last, so 425 replaces 420 or 418 when the user has none of the five features
		// enabled.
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
	 * Reads the device limit from the user's backup policy when backup is enabled, otherwise from
	 * the sync policy when sync is enabled. A missing policy, or a user with neither feature,
	 * leaves 0.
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
	 * UUID.
	 */
	private int activeDevicesForUser(List<DeviceElement> list, int cloudId, String cloudName, String username,
			String deviceUUID) {
		// With a ONEDRIVE entry, a blocked laptop, the device being registered and one desktop in
		// the list, the count is 1. Type names are matched without case.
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


  /**
   * Answers a BaseException with its code and message in an error element and sets the exception's
   * own status on the response.
   */
  private ModelAndView errorMessage(HttpServletResponse response,
      ModelAndView modelAndView, BaseException e) {

    ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
    modelAndView.addObject(err);
    logger.debug("status message:" + e.getMessage());
    response.setStatus(e.getErrorStatus());

    return modelAndView;
  }

  /**
   * True when the cloud lists the feature "Restore Enabled", matched exactly and with case; a null
   * or empty list gives false.
   */
  private boolean isRestoreEnabledForCloud(CloudLicenseTo cl) {
    boolean isRestoreEnabled = false;
    List<CloudCustomisableDetails> list = cl.getCloud()
        .getCloudCustomisableDetails();
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        if ("Restore Enabled".equals(cloudPluginDetails.getName())) {
          isRestoreEnabled = true;
          break;
        }
      }
    }
    return isRestoreEnabled;
  }

  /**
   * True when any feature is named "LDAP Enabled" in any case; a null or empty list gives false.
   */
  private boolean isLdapEnabledForCloud(Cloud cl) {
    boolean isLdapEnabled = false;
    List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        if ("LDAP Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
          isLdapEnabled = true;
          break;
        }
      }
    }
    return isLdapEnabled;
  }

  /**
   * Updates one device of the user named in the path, mainly its blocked flag. Unblocking is
   * refused with 418 when the owner's other unblocked devices already reach the limit of the path
   * user's policy. The audit entry records block or unblock from the state updateInfo returns, not
   * from the request.
   */
  @RequestMapping(value = "cloud/{cloudName}/device/user/{userName}/", method = RequestMethod.PUT)
  public ModelAndView updateDeviceInformation(
      @PathVariable("cloudName") String cloudName,
      @RequestBody DeviceElement deviceElement,
      @PathVariable("userName") String userName,
      HttpServletRequest request, HttpServletResponse response) {

    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");

    logger.debug("calling /updateDevice..." + userName);

    try {

      // A blank UUID, device name or user name is a BaseException, answered 400 with its code
      // only.
      if (!StringUtils.hasText(deviceElement.getDeviceUUID())
          || !StringUtils.hasText(deviceElement.getDeviceName())
          || !StringUtils.hasText(userName)) {
        throw new BaseException("Invalid Request.");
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
      User user = managementService.getUserDetails(cloudId, cloudName,
          userName);

      // The limit comes from the path user's backup or sync policy, while the devices counted
      // below belong to the user name in the body.
      int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);

      long noOfDevicesConnectedForUser = 0;

      List<Device> allDevicesForUser = deviceManagementService
          .getAllDevicesForUser(cloudId, cloudName,
              deviceElement.getUserName());

      // Counts unblocked devices other than the one being updated. With a limit of 2 and two such
      // devices, an unblock request gets 418, while a block request always passes.
      for (Device device : allDevicesForUser) {
        if (!device.isBlocked() && !deviceElement.getDeviceUUID().equals(device.getDeviceUUID()))
          noOfDevicesConnectedForUser += 1;
      }
      logger.debug("no of devices connected for user>>>>>>>>>>>"
          + noOfDevicesConnectedForUser);
      logger.debug("max device allowed>>>>>>>>>>>" + maxDeviceAllowed);
      if (!deviceElement.isBlocked()
          && noOfDevicesConnectedForUser >= maxDeviceAllowed) {
        response.setStatus(418);
        return null;
      }

      DeviceElement devElement = deviceManagementService.updateInfo(cloudId,
          cloudName, deviceElement, user);

      modelAndView.addObject(devElement);
      response.setStatus(HttpServletResponse.SC_OK);

      // The audit action follows the blocked state in the element returned by updateInfo.
      if (devElement.isBlocked()) {
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
            "blocked the device", userName, deviceElement.getDeviceName(),
            "Portal", System.currentTimeMillis(),
            PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
      } else {
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
            "unblocked the device", userName, deviceElement.getDeviceName(),
            "Portal", System.currentTimeMillis(),
            PCActionTypes.DEVICE_UNBLOCK.getActionTypeValue());
      }

    } catch (EmptyResultDataAccessException e) {
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);

      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());

    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());

    } catch (BaseException e) {

      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }

    return modelAndView;
  }

  /**
   * Sets the blocked flag of every device in the comma-separated deviceUUIDs header to the value
   * of the blocked header. Each UUID goes through the private overload in header order, and an
   * exception stops the loop with earlier devices already updated.
   */
  @RequestMapping(value = "cloud/{cloudName}/device/update/{userName}/", method = RequestMethod.PUT)
  public void updateDeviceInformationInBulk(
      @PathVariable("cloudName") String cloudName,
      @RequestBody List<DeviceElement> deviceElementList,
      @PathVariable("userName") String userName,
      HttpServletRequest request, HttpServletResponse response) {

    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");

    logger.debug("calling /updateDevice..." + userName);
    String deviceUUIDs = request.getHeader("deviceUUIDs");
    try {
      // parseBoolean is true only for "true" in any case, so a missing header means unblock.
      boolean blocked = Boolean.parseBoolean(request.getHeader("blocked"));
      if (!StringUtils.hasText(deviceUUIDs)) {
        throw new BaseException("Invalid Request.");
      }
      // UUIDs are split on commas without trimming, so a space after a comma stays part of the
      // next UUID.
      List<String> deviceUUIDList = new ArrayList<String>(
          Arrays.asList(deviceUUIDs.split(",")));
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);

      if (!checkLicense(cl, response)) {
        return;
      }

      cloudName = cl.getCloud().getCloudName();

      int cloudId = cl.getCloud().getCloudId();

      String token = request.getHeader("token");

      if (!performAuthorization(cloudId, cloudName, token, response)) {
        return;
      }
      User user = managementService.getUserDetails(cloudId, cloudName,
          userName);

      for (String deviceUUID : deviceUUIDList) {
        updateDeviceInformationInBulk(cloudName, userName, response,
            modelAndView, cl, cloudId, user, deviceUUID, blocked);
      }

    } catch (EmptyResultDataAccessException e) {
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);

      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());

    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());

    } catch (BaseException e) {

      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }
  }

  /**
   * Applies the blocked flag to one device. The limit here is the cloud-wide device count, and the
   * count includes every unblocked device of the owner, this one too if it is unblocked at the
   * moment. An unblock at or above the limit sets 418 and skips the device.
   */
  private void updateDeviceInformationInBulk(String cloudName, String userName,
      HttpServletResponse response, ModelAndView modelAndView,
      CloudLicenseTo cl, int cloudId, User user, String deviceUUID,
      boolean blocked) {
    DeviceElement deviceElement = deviceManagementService.getDeviceInfo(
        cloudId, cloudName, deviceUUID);
    // The flag is set on the fetched element before the checks, so the limit test below sees the
    // requested state.
    deviceElement.setBlocked(blocked);
    // A device with blank fields is skipped without changing the status.
    if (!StringUtils.hasText(deviceElement.getDeviceUUID())
        || !StringUtils.hasText(deviceElement.getDeviceName())
        || !StringUtils.hasText(userName)) {
      return;
    }

    long maxDevicesAllowed = cl.getCloud().getNoOfDevicesAllowed();

    long noOfDevicesConnectedForUser = 0;

    List<Device> allDevicesForUser = deviceManagementService
        .getAllDevicesForUser(cloudId, cloudName,
            deviceElement.getUserName());

    for (Device device : allDevicesForUser) {
      if (!device.isBlocked())
        noOfDevicesConnectedForUser += 1;
    }
    logger.debug("no of devices connected for user>>>>>>>>>>>"
        + noOfDevicesConnectedForUser);
    logger.debug("max device allowed>>>>>>>>>>>" + maxDevicesAllowed);
    // With a limit of 3 and an owner with 3 unblocked devices, an unblock request gets 418 and
    // nothing is written. A block request is never refused.
    if (!deviceElement.isBlocked()
        && noOfDevicesConnectedForUser >= maxDevicesAllowed) {
      response.setStatus(418);
      return;
    }

    DeviceElement devElement = deviceManagementService.updateInfo(cloudId,
        cloudName, deviceElement, user);

    modelAndView.addObject(devElement);
    // a device refused before keeps its status for the whole request
    if (response.getStatus() != 418) {
      response.setStatus(HttpServletResponse.SC_OK);
    }

    // Audited as a generic update whatever the new blocked state.
    auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
        "updated the device", userName, deviceElement.getDeviceName(),
        "Portal", System.currentTimeMillis(),
        PCActionTypes.DEVICE_UPDATE.getActionTypeValue());

  }

  /**
   * Blocks or unblocks one device by UUID; two URL forms map here. The user-name and device-name
   * headers are used only in the mail and audit text. Blocking mails the user named in user-name,
   * while unblocking is only audited.
   */
  @RequestMapping(value = { "cloud/{cloudName}/device/{deviceUUID}/block/{toBlock}",
      "versions/{versionNumber}/clouds/{cloudName}/device/{deviceUUID}/block/{toBlock}/" }, method = RequestMethod.PUT)
  public ModelAndView blockDevice(@PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID,
      @PathVariable("toBlock") boolean toBlock, HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");

    String userName;
    String deviceName;

    logger.debug("calling /blockDevice ...");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      userName = request.getHeader("user-name");
      deviceName = request.getHeader("device-name");
      // Filled by performAuthorization; its name is recorded as the one who acted.
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser,
          response)) {
        return null;
      }
      Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId,
          cloudName, deviceUUID);
      deviceManagementService.blockUnblockDevice(cloudId, cloudName, device,
          toBlock);
      // Only blocking sends a mail, and sendEmail skips it when the named user cannot be found.
      if (toBlock) {
        sendEmail(cloudId, "device-blocked", currentUser.getUserName(), userName,
            deviceName);
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
            "blocked Device:" + deviceName + " of User:",
            currentUser.getUserName(), userName, "Portal",
            System.currentTimeMillis(),
            PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
      } else {
        auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
            "unblocked Device:" + deviceName + " of User:",
            currentUser.getUserName(), userName, "Portal",
            System.currentTimeMillis(),
            PCActionTypes.DEVICE_UNBLOCK.getActionTypeValue());
      }
      response.setStatus(HttpServletResponse.SC_OK);
      return null;

    } catch (EmptyResultDataAccessException e) {
      // A device the store cannot find surfaces as EmptyResultDataAccessException and is answered
      // 409.
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);

      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());

    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());

    } catch (BaseException e) {

      ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * Compares the given device ID with the salted MD5 of the last line of the
   * local device ID file.
   */
  @RequestMapping(value = "/devicecheck/{deviceId}", method = RequestMethod.GET)
  public void checkDeviceId(@PathVariable("deviceId") String deviceId,
      HttpServletRequest request, HttpServletResponse response)
      throws FileNotFoundException {
    logger.trace("Entering DeviceManagementController.checkDeviceId");
    String deviceIdFromDevIdTxt;
    try {
      // The reference id is read from a fixed path on the server's file system; any failure,
      // including a missing file, is answered 400.
      File file = new File("/var/lib/parablusys/bin/devID.txt");
      try (Scanner scan = new Scanner(file);) {
        logger.debug(" Inside checkDeviceId value for deviceID " + deviceId);
        deviceIdFromDevIdTxt = "";
        // Only the last line is kept. An empty file leaves the empty string, which is still salted
        // and hashed.
        while (scan.hasNextLine()) {
          deviceIdFromDevIdTxt = scan.nextLine();
        }
        // A fixed suffix is appended before hashing, and the result must equal the path value
        // exactly, case included.
        deviceIdFromDevIdTxt = MD5Generator
            .generateMD5OfString(deviceIdFromDevIdTxt + "SALT_PLACEHOLDER");
        if (deviceId.equals(deviceIdFromDevIdTxt)) {
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
      }

      catch (Exception e) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        logger.trace(" Exception  :" + e);
        logger.error(" Exception  :" + e.getMessage());
      }
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
    }
  }

  /**
   * Capture device decoupled from user
   */
  @RequestMapping(value = "cloud/{cloudName}/device/{deviceUUID}/decoupled/", method = RequestMethod.POST)
  public void auditDeviceDecoupled(
      @PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID,
      HttpServletRequest request, HttpServletResponse response)
      throws FileNotFoundException {
    // Handles an endpoint's report that its device was decoupled from its user. An unknown UUID is
    // a no-op answered 200. Otherwise the user comes from the device's token, and the event is
    // audited, the user mailed, the device marked decoupled and an alert saved, in that order. Any
    // exception stops the sequence and answers 500.
    logger.debug(
        "Entering DeviceManagementController.auditDeviceDecoupled ....  ");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      cloudName = cl.getCloud().getCloudName();
      String token = request.getHeader("token");
      if (!performAuthorization(cloudId, cloudName, token, response)) {
        return;
      }
      Device device = deviceManagementService.getDeviceProperties(cloudId,
          cloudName, deviceUUID);
      if (device == null) {
        // An unknown device is not treated as an error: 200, with nothing recorded.
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
      AuthorizationTokens authorizationTokens = authorizationService
          .getAuthorizationTokenForDeviceUUID(cloudId, cloudName, deviceUUID);
      // The user is taken from the token stored for this device UUID, not from the caller's token.
      User user = authorizationTokens.getUser();
      logger.debug(device
          + "*****************auditDeviceDecoupled*************************************"
          + user);
      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
          "decoupled device", user.getUserName(), device.getDeviceName(),
          "EndPoint", System.currentTimeMillis(),
          PCActionTypes.DEVICE_DECOUPLE.getActionTypeValue());
      // The same user is both the actor and the recipient of the decoupled-device mail.
      sendEmail(cloudId, "decoupled-device", user.getUserName(), user.getUserName(),
          device.getDeviceName());
      deviceManagementService.updateDeviceDecoupled(cloudId, cloudName,
          deviceUUID);
      createAlertHistory(cloudId, cloudName, device, user);
      response.setStatus(HttpServletResponse.SC_OK);

    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    logger.debug(
        "End of DeviceManagementController.auditDeviceDecoupled ....  ");
  }

	
	
	/**
	 * Saves a "Decoupled" alert for the device and user, with start and end set to now and an
	 * action text naming the date and the user.
	 */
	private void createAlertHistory(int cloudId, String cloudName, 
			Device device, User userObj) {
		AlertHistory alertHistory = new AlertHistory();
		alertHistory.setUser(userObj);
		alertHistory.setDevice(device);
		alertHistory.setJobType("Decoupled");
		alertHistory.setBatchStartTimestamp(System.currentTimeMillis());
		alertHistory.setBatchEndTimestamp(System.currentTimeMillis());
		alertHistory.setAction("Device Decoupled" + " on " + DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()) + " by " + userObj.getUserName());
		alertHistoryService.saveAlertHistory(cloudId, cloudName, alertHistory);

	}

	/**
	 * Builds a mail to a single recipient for the given action. The recipient is looked up by
	 * userName with an empty cloud name, and when no user is found nothing is sent.
	 * currentUserName appears only as the actor.
	 */
	private void sendEmail(int cloudId,
							String action, 
							String currentUserName, 
							String userName,
							String deviceName)
	{
		EmailProps email = new EmailProps(); 
		email.setAction(action);
		email.setActionBy(currentUserName);
		email.setActionOn(userName);
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
		email.setDeviceName(deviceName);
		
		User user = managementService.getUserDetails(cloudId, "", userName);
		if (user == null) {
			return;
		}
		
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		emailRecipents.add(emailRecipent);
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(email);
	}

	/**
	 * Builds the device-limit mail, whose only possible recipient is the affected user. When the
	 * admins-only property is set, a non-admin user is not added, and the mail still goes to the
	 * mail service with an empty recipient list.
	 */
	private void sendEmailForUserDeviceLimitExceeded(int cloudId, String cloudName, User userObj, int noOfDevices, String deviceName)
	{
		EmailProps email = new EmailProps(); 
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("device-limit-reached");
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(userObj.getUserName());
		emailRecipent.setEmail(userObj.getEmailId());
		// when mails go to admins only, a non-admin user gets no recipient entry
		if(PCHelperConstant.getPropertyFileValueEmailsToadminsOnly() == true){
			if(userObj.isAdmin()){
				emailRecipents.add(emailRecipent);
			}
		}
		else{
			emailRecipents.add(emailRecipent);
		}
		
		email.setActionBy(userObj.getUserName());
		email.setStartDate(DateUtil.getDateInddMMMyyyy(System.currentTimeMillis()));
		email.setDeviceName(deviceName);
		email.setNoOfDevices(noOfDevices);
		
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(email);		
	}
	
	
	/**
	 * Get the status of the device.
	 * 
	 * @return Status
	 */
	private static String getStatus(boolean val) {
		// These labels are compared as text by the sort comparators, and "Active" sorts before
		// "Blocked", which puts active devices first.
		if (val)
			return "Blocked";
		return "Active";
	}
	/**
	 * Decrypts a Base64 AES ciphertext with the key's UTF-8 bytes, which must be 16, 24 or 32
	 * bytes long. Cipher.getInstance("AES") uses the provider's default mode and padding, so the
	 * sender must encrypt the same way. Any failure is logged and returns an empty string, and the
	 * plaintext bytes are decoded with the platform charset.
	 */
	public static final String decryptBS(String encrypted, String key) {
		try {
			
			SecretKeySpec keySpecification = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpecification);
			byte[] plainBytes = cipher.doFinal(Base64.decodeBase64(encrypted));
			return new String(plainBytes);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
        return "";
	}
	/**
	 * Registers a device container if its name is unique.
	 * 
	 * @param deviceContainerElement {@link DeviceContainerElement}
	 */
	@RequestMapping(value = "/cloud/{cloudName}/registerContainer/", method = RequestMethod.POST)
	public void createContainer(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response,
			@RequestBody DeviceContainerElement deviceContainerElement) {

		// Creates a device container when isContainerUnique accepts it (200 and an audit entry),
		// answers 601 when it does not, and 400 on any exception. The path cloud name is passed on
		// as given, not swapped for the canonical one.
		logger.trace("/cloud/{cloudName}/registerContainer/");
		try {
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return;
			}
				
			if (deviceManagementService.isContainerUnique(cloudId,
					deviceContainerElement)) {
					deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId,
						cloudName);
					response.setStatus(HttpServletResponse.SC_OK);
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Created the container", "", deviceContainerElement.getContainerName(), "Portal" , System.currentTimeMillis(), PCActionTypes.CREATE_CONTAINER.getActionTypeValue());
				
			} else {
				logger.debug("Container already exists in add container");
				response.setStatus(601);
			}

		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}

	}
	
	/**
	 * This is the service method to retrieve {@link DeviceContainerListElement}
	 * from the database.
	 * 
	 * @return {@link ModelAndView}
	 */
	@RequestMapping(value = "/cloud/{cloudName}/getContainer/", method = RequestMethod.POST)
	public ModelAndView getContainer(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		// Returns the containers of the device in the deviceUUID header as an XML view; any
		// exception gives 400.
		logger.trace("/cloud/{cloudName}/getContainer/");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		String deviceUUID = request.getHeader("deviceUUID");
		try {
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return null;
			}

			DeviceContainerListElement deviceContainerListElement = deviceManagementService.getDeviceContainerElements(cloudId, deviceUUID);
			
			modelAndView.addObject(deviceContainerListElement);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
		return modelAndView;

	}
	
	@RequestMapping(value = "/cloud/{cloudName}/getAllContainers/", method = RequestMethod.POST)
	public ModelAndView getAllContainer(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

		// Lists containers for the deviceUUID header, scoped by the user in the userName header:
		// admins see all of them, others those of their group. Callers may ask about themselves,
		// or about anyone when admin or read-only admin.
		logger.trace("/cloud/{cloudName}/getContainer/");
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		String deviceUUID = request.getHeader("deviceUUID");
		String userName = request.getHeader("userName");
		
		try {
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return null;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName, token, currentUser, response)
					|| !mayAskFor(currentUser, userName, response)) {
				return null;
			}

			List<EditDeviceContainerElement> containers;
			
			// The scope follows the named user's role, not the caller's, once mayAskFor has let
			// the request through.
			User user = managementService.getUserDetails(cloudId, cloudName, userName);
			
			// admins see all containers, other users only those of their group
			if(user.isAdmin()){
				containers = deviceManagementService.getAllDeviceContainers(cloudId, deviceUUID);
			}
			else{
				Group group = managementService.getUserGroup(cloudId, user);
				containers = deviceManagementService.getAllDeviceContainersByGroup(cloudId, deviceUUID, group);
			}

			modelAndView.addObject(containers);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
		return modelAndView;

	}

	/**
	 * This is the service method to remove a {@link DeviceContainerElement} from
	 * the database.
	 * 
	 * @param deviceContainerElement
	 */
	@RequestMapping(value = "/cloud/{cloudName}/removeContainer/", method = RequestMethod.POST)
	public void removeContainer(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response,
			@RequestBody DeviceContainerElement deviceContainerElement) {
		// Removes the container in the body, audits it under its name and answers 200; any
		// exception gives 400.
		logger.trace("/cloud/{cloudName}/removeContainer/");
		ModelAndView modelAndView = new ModelAndView();

		modelAndView.setViewName("jsonview");
		try {
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return;
			}
			
			deviceManagementService.removeContainer(deviceContainerElement,
					cloudId, cloudName);
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Removed the container", "", deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(), PCActionTypes.DELETE_CONTAINER.getActionTypeValue());

			response.setStatus(HttpServletResponse.SC_OK);

		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}

	}
	
	/**
	 *  This is the service method to Update {@link DeviceContainerElement} in the
	 * database.
	 * 
	 * @param deviceContainerElement
	 */
	@RequestMapping(value = "/cloud/{cloudName}/editContainer/", method = RequestMethod.POST)
	  public void editContainer(@PathVariable("cloudName") String cloudName,
								HttpServletRequest request,
								HttpServletResponse response, 
								@RequestBody
								DeviceContainerElement deviceContainerElement) {
	 // Runs the same isContainerUnique check and registerDeviceContainer call as createContainer.
	 // The edit is saved only when the service reports the container as unique, and 601 is
	 // answered otherwise. The audit entry records it as an edit.
	 logger.debug("/cloud/{cloudName}/editContainer/");
	 ModelAndView modelAndView = new ModelAndView();
	 modelAndView.setViewName("jsonview");
	
	 try {
		 
		 CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			if (!performAuthorization(cloudId, cloudName, token, response)) {
				return;
			}
	     if(deviceManagementService.isContainerUnique(cloudId, deviceContainerElement)) {
	    	 deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId, cloudName);
	    	 response.setStatus(HttpServletResponse.SC_OK);
	    	 auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Edited the container", "", deviceContainerElement.getContainerName(), "Portal" , System.currentTimeMillis(), PCActionTypes.UPDATE_CONTAINER.getActionTypeValue());

	    		  
	        }
	        else
	        {
	         logger.debug("Container already exists");
	          response.setStatus(601);
	        } 
	 } catch (Exception e) {
		 response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		 logger.trace(" Exception  :" + e);
		 logger.error(" Exception  :" + e.getMessage());
	 }
	
	}
	
	/**
	 * This api delete the device information and relatad infor
	 * @param pathCloudName
	 * @param deviceElement
	 * @param userName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/delete/user/{userName}/", method = RequestMethod.PUT)

	public void deleteDevice(@PathVariable("cloudName") String pathCloudName,
		@RequestBody DeviceElement deviceElement,		
		@PathVariable("userName") String userName, HttpServletRequest request,
		HttpServletResponse response) {

		// Deletes one device named in the body, provided it is blocked. The service writes its own
		// outcome to the response, and the deletion is audited only when that outcome is 200.
		String cloudName = pathCloudName;
		logger.debug("calling /delete Device..." + deviceElement.isBlocked());
		try {
			
			// A blank UUID, device name or path user name is a BaseException, answered 400.
			if (!StringUtils.hasText(deviceElement.getDeviceUUID()) || !StringUtils.hasText(deviceElement.getDeviceName())
					|| !StringUtils.hasText(userName)) {
				throw new BaseException("Invalid Request.");
			}
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");

			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName,
					token, currentUser, response)) {
				return;
			}
			
			// The stored blocked flag is checked, not the one sent in the body, and an unblocked
			// device gets 403.
			Device storedDevice = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			// only blocked devices may be deleted
			if (!storedDevice.isBlocked()) {
				response.setStatus(HttpStatus.FORBIDDEN.value());
				return;
			}

			deviceManagementService.deleteDevice(cloudId, cloudName, deviceElement.getDeviceUUID(), response);
			
			// A servlet response starts at 200, so the audit is written unless the service set
			// another status.
			if (response.getStatus() == HttpServletResponse.SC_OK) {
				auditHistoryService.saveStatisticToDatabase(cloudId,
						cloudName, "deleted Device:" + deviceElement.getDeviceName() + " of User:", currentUser.getUserName(),
						userName, "Portal", System.currentTimeMillis(), PCActionTypes.DEVICE_DELETE.getActionTypeValue());
			}
		} catch (EmptyResultDataAccessException e) {
			// 409 when the device cannot be found.
			response.setStatus(HttpStatus.CONFLICT.value());
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}

	/**
	 * Deletes one blocked device by UUID. The deletedBy, user-name and device-name headers feed
	 * only the mail; the audit names the authorized caller as actor. An unblocked device is
	 * refused with 403 before anything is deleted.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/", method = RequestMethod.DELETE)

	public void deleteDeviceByDevicUUID(@PathVariable("cloudName") String pathCloudName,
		@PathVariable("deviceUUID") String deviceUUID,	
		HttpServletRequest request,
		HttpServletResponse response) {

		String cloudName = pathCloudName;
		try {
			
			if (!StringUtils.hasText(deviceUUID)) {
				throw new BaseException("Invalid Request.");
			}
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");
			String currentUserName = request.getHeader("deletedBy");
			String userName = request.getHeader("user-name");
			String deviceName = request.getHeader("device-name");

			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName,
					token, currentUser, response)) {
				return;
			}
			Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceUUID);
			// only blocked devices may be deleted
			if (!device.isBlocked()) {
				response.setStatus(HttpStatus.FORBIDDEN.value());
				return;
			}
			
			deviceManagementService.deleteDevice(cloudId, cloudName, device.getDeviceUUID(), response);
			
			if (response.getStatus() == HttpServletResponse.SC_OK) {
				// On success the user in user-name is mailed, with deletedBy as the actor.
				sendEmail(cloudId, "device-deleted", currentUserName, userName, deviceName);
				auditHistoryService.saveStatisticToDatabase(cloudId,
						cloudName, "deleted Device:" + device.getDeviceName() + " of User:", currentUser.getUserName(),
						userName, "Portal", System.currentTimeMillis(), PCActionTypes.DEVICE_DELETE.getActionTypeValue());
				
			}
		} catch (EmptyResultDataAccessException e) {
			response.setStatus(HttpStatus.CONFLICT.value());
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}
	
	/**
	 * This api delete the device information and relatad infor
	 * for every device UUID listed in the deviceUUIDs header
	 * @param pathCloudName
	 * @param deviceElementList
	 * @param userName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/delete/bulk/user/{userName}/", method = RequestMethod.PUT)
	public void deleteDevicesInBulk(@PathVariable("cloudName") String pathCloudName,
		@RequestBody List<DeviceElement> deviceElementList,		
		@PathVariable("userName") String userName, HttpServletRequest request,
		HttpServletResponse response) {

		// Deletes each blocked device listed in the comma-separated deviceUUIDs header through
		// deleteDeviceInformationInBulk, in header order; an exception aborts the rest of the
		// list.
		String cloudName = pathCloudName;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /delete Device..." + userName);
		String deviceUUIDs = request.getHeader("deviceUUIDs");
		try {
			
			if (!StringUtils.hasText(deviceUUIDs)) {
				throw new BaseException("Invalid Request.");
			}
			// Split without trimming, as in the bulk update.
			List<String> deviceUUIDList = new ArrayList<String>(Arrays.asList(deviceUUIDs.split(",")));
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			cloudName = cl.getCloud().getCloudName();
			int cloudId = cl.getCloud().getCloudId();
			String token = request.getHeader("token");

			User currentUser = new User();
			if (!performAuthorization(cloudId, cloudName,
					token, currentUser, response)) {
				return;
			}
			
			for(String deviceUUID: deviceUUIDList) {
				deleteDeviceInformationInBulk(cloudName,userName,response,modelAndView,cl,cloudId,deviceUUID, currentUser.getUserName());
			}
		} catch (EmptyResultDataAccessException e) {
			ErrorElement err = createErrorElement(null, "Device not found.");
			modelAndView.addObject(err);
			response.setStatus(HttpStatus.CONFLICT.value());
			logger.trace(" EmptyResultDataAccessException  :" + e);
			logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
		} catch (DataAccessException e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			logger.trace(" DataAccessException  :" + e);
			logger.error(" DataAccessException  :" + e.getMessage());
		} catch (BaseException e) {
			ErrorElement err = createErrorElement(e.getErrorCode(), null);
			modelAndView.addObject(err);
			response.setStatus(HttpStatus.BAD_REQUEST.value());
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
	}
	
	

/**
 * Deletes one device if it is blocked and mails its owner. An unblocked device sets 403 and is
 * skipped while the callers' loops go on, and a blank userName argument skips every device.
 */
private void deleteDeviceInformationInBulk(String cloudName, String userName,
      HttpServletResponse response, ModelAndView modelAndView, CloudLicenseTo cl,
      int cloudId, String deviceUUID, String currentUserName) {
    DeviceElement deviceElement =
        deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
    if (StringUtils.hasText(deviceElement.getDeviceUUID())
        && StringUtils.hasText(deviceElement.getDeviceName())
        && StringUtils.hasText(userName)) {

      if (deviceElement.isBlocked() != true) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        return;
      } else {
        // With devices A (unblocked) and B (blocked) in that order, A sets 403, B is deleted, and
        // restoring this value leaves the final status at 403.
        int statusBefore = response.getStatus();
        deviceManagementService.deleteDevice(cloudId, cloudName,
            deviceElement.getDeviceUUID(), response);
        if (response.getStatus() == HttpServletResponse.SC_OK) {
          // a device refused before keeps its status for the whole request
          response.setStatus(statusBefore);
          // The owner recorded on the device is mailed, with the authorized caller as the actor.
          sendEmail(cloudId, "device-deleted", currentUserName, deviceElement.getUserName(),
              deviceElement.getDeviceName());
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
              "deleted Device:" + deviceElement.getDeviceName() + " of User:",
              currentUserName,
              deviceElement.getUserName(), "Portal", System.currentTimeMillis(),
              PCActionTypes.DEVICE_DELETE.getActionTypeValue());
        }
      }
    }
  }

  /** Admins and read-only admins may ask for any user; other users for themselves only (403). */
  private boolean mayAskFor(User currentUser, String userName, HttpServletResponse response) {
    // Names are compared without case. A null requested name matches no one, so a non-admin then
    // gets 403.
    if (currentUser.isAdmin() || currentUser.isReadOnlyAdmin()
        || currentUser.getUserName().equalsIgnoreCase(userName)) {
      return true;
    }
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    return false;
  }

  /**
   * True when any cloud feature matches the given name without case; an empty list gives false.
   */
  private boolean isFeatureEnabled(CloudLicenseTo cl, String feature) {
    List<CloudCustomisableDetails> list =
        cl.getCloud().getCloudCustomisableDetails();
    for (CloudCustomisableDetails customisableDetails : list) {
      if (customisableDetails.getName().equalsIgnoreCase(feature))
        return true;
    }
    return false;
  }



 
  /**
   * Used to get the DeviceList based on the deviceName and userName.
   * 
   * @param userDevicesElementList
   * @param response
   * @param request url to call this web service
   * versions/{versionNumber}/clouds/{cloudName}/devices/
   * @return the model holding the device list, or null when the license or
   * authorization check fails
   */
  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/devices/",
      method = RequestMethod.POST)
  public ModelAndView getDeviceByDeviceNameAndUserName( 
      @PathVariable("cloudName") String pathCloudName,
      @RequestBody DeviceListElement userDevicesElementList,
      HttpServletRequest request, HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    logger.debug("calling /devices/...");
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
      // The service resolves each entry of the body's device list, and the result goes back as a
      // JSON view.
      List<DeviceElement> devList = deviceManagementService
          .getDeviceByDeviceNameAndUserName(cloudId, cloudName,
              userDevicesElementList.getDeviceList());
      logger.debug("device list " + devList.size());
      modelAndView.addObject(devList);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
      // Any exception gives an empty error element and 500.
      ErrorElement err = createErrorElement();
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    return modelAndView;
  }

 
  /**
   * This method is used for bulk block unblock
   * 
   * @param deviceUUIDList list of device uuid
   * @param request url to call this web service
   * versions/{versionNumber}/clouds/{cloudName}/devices/block/
   * @param response
   * @return null on success, otherwise the model holding the error
   */
  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/devices/block/",
      method = RequestMethod.PUT)
  public ModelAndView bulkDeviceBlock(
      @PathVariable("cloudName") String pathCloudName,
      @RequestBody List<String> deviceUUIDList, HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    logger.debug("calling /devices/block/ ...");
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return null;
      }
      cloudName = cl.getCloud().getCloudName();

      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      // The "active" header holds the target blocked state: "true" blocks, and anything else, or
      // no header, unblocks.
      boolean toBlock = Boolean
          .parseBoolean(request.getHeader("active"));
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser,
          response)) {
        return null;
      }
      // Devices are processed in body order; a failure stops the loop and leaves the earlier
      // devices changed.
      for (String deviceUUID : deviceUUIDList) {
        Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId,
            cloudName, deviceUUID);
        deviceManagementService.blockUnblockDevice(cloudId, cloudName, device,
            toBlock);

        if (toBlock) {
          // Blocking mails the device's owner; unblocking is only audited.
          sendEmail(cloudId, "device-blocked", currentUser.getUserName(),
              device.getUserName(), device.getDeviceName());
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
              "blocked Device:" + device.getDeviceName() + " of User:",
              currentUser.getUserName(), device.getUserName(), "Portal",
              System.currentTimeMillis(),
              PCActionTypes.DEVICE_BLOCK.getActionTypeValue());
        } else {
          auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
              "unblocked Device:" + device.getDeviceName() + " of User:",
              currentUser.getUserName(), device.getUserName(), "Portal",
              System.currentTimeMillis(),
              PCActionTypes.DEVICE_UNBLOCK.getActionTypeValue());
        }
      }

      response.setStatus(HttpServletResponse.SC_OK);
      // Success returns null after 200, so no body is rendered.
      return null;
    } catch (EmptyResultDataAccessException e) {
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());
    } catch (BaseException e) {
      ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }
    return modelAndView;
  }

  /**
   * Used to perform device delete bulk.
   * 
   * @param deviceUUIDList
   * @param response
   * @param request url to call this web service
   * versions/{versionNumber}/clouds/{cloudName}/devices/delete/
   */
  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/devices/delete/",
      method = RequestMethod.PUT)
  public void deleteDevicesBulk(
      @PathVariable("cloudName") String pathCloudName,
      @RequestBody List<String> deviceUUIDList,
      HttpServletRequest request, HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    // The deletedBy header is passed as the userName argument of deleteDeviceInformationInBulk,
    // which skips every device when it is blank.
    String userName = request.getHeader("deletedBy");
    logger.debug("calling /devices/delete/ ....." + userName);
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser,
          response)) {
        return;
      }
      // Body UUIDs are processed in order, with the same 403 carry-over as the header-driven bulk
      // delete.
      for (String deviceUUID : deviceUUIDList) {
        deleteDeviceInformationInBulk(cloudName, userName, response,
            modelAndView, cl, cloudId, deviceUUID, currentUser.getUserName());
      }
    } catch (EmptyResultDataAccessException e) {
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());
    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());
    } catch (BaseException e) {
      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }
  }


  /**
   * This method is used to update the agent version of a device based on
   * deviceUUID.
   * 
   * @param request
   * @param response
   */
  @RequestMapping(value = "cloud/{cloudName}/update/agentProductVersion",
      method = RequestMethod.POST)
  public void updateAgentVersion(
      @PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request, HttpServletResponse response) {
    String cloudName = pathCloudName;
    logger.debug("calling update/agentProductVersion ...");
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        // A failed license check is answered 400 here, replacing whatever status the check set.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      if (!performAuthorization(cloudId, cloudName, token, response)) {
        return;
      }

      String deviceUUID = request.getHeader("deviceUUID");
      String productVersion = request.getHeader("productVersion");
      String serviceVersion = request.getHeader("serviceVersion");
      String reqDispalyName = request.getHeader("displayName");

      logger.debug(PCHelperConstant.isWinDeviceDisplayNameUpdate() + "...displayName..." + reqDispalyName);
      try {
        // Both headers are required, and the literal text "null" counts as missing: 406.
        if (StringUtils.isEmpty(productVersion) || StringUtils.isEmpty(deviceUUID) || productVersion.equals("null")) {
          logger.debug("product version or uuid is empty.....");
          response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
          return;
        }

        DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
        logger.debug(
            PCHelperConstant.isWinDeviceDisplayNameUpdate() + "...deviceElement..."
                + (deviceElement == null ? null : deviceElement.getDisplayName()));
        if (deviceElement != null) {

          // The display name is updated only for Windows or Mac devices whose update switch is on
          // in the properties, and only when the new name differs ignoring case.
          if ((deviceElement.getOsType().contains("Windows") && PCHelperConstant.isWinDeviceDisplayNameUpdate())
              || (deviceElement.getOsType().contains("Mac") && PCHelperConstant.isMacDeviceDisplayNameUpdate())) {
            logger.debug("...updateDevDisplayNameMac....." + reqDispalyName);

            if (!StringUtils.isEmpty(reqDispalyName)
                && !reqDispalyName.equalsIgnoreCase(deviceElement.getDisplayName())) {
              logger.debug("...updateDevDisplayName..." + reqDispalyName);
              deviceManagementService.updateDevDisplayName(cloudId, reqDispalyName, deviceUUID);
              auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
                  "update device displayname from " +
                      deviceElement.getDisplayName() + " to ",
                  deviceElement.getUserName(), reqDispalyName, "Portal", System.currentTimeMillis(),
                  PCActionTypes.UPDATED_DEVICE_DISPLAY_NAME.getActionTypeValue());
            }

          }

          // The product version is written when none is stored or the stored one differs exactly;
          // the old value goes along to the service.
          String clientVersion = deviceElement.getClientVersion();
          logger.debug("Device element product version..........." + clientVersion);

          if (clientVersion != null) {
            if (!clientVersion.contentEquals(productVersion)) {
              deviceManagementService.updateClientVersion(cloudId, productVersion, deviceUUID, clientVersion);
            }
          } else {
            deviceManagementService.updateClientVersion(cloudId, productVersion, deviceUUID, clientVersion);
          }
          // The service version is optional. When sent, it is written if the stored one is empty
          // or differs ignoring case.
          if (!StringUtils.isEmpty(serviceVersion)) {
            String clientServiceVersion = deviceElement.getClientServiceVersion();
            logger.debug("Device element service version..........." + clientServiceVersion + "---- service version : "
                + serviceVersion);
            if (StringUtils.isEmpty(clientServiceVersion)
                || !clientServiceVersion.equalsIgnoreCase(serviceVersion)) {
              deviceManagementService.updateClientServiceVersion(cloudId, serviceVersion, deviceUUID);
            }
          }
        } else {
          logger.error("device element is nulll...........");
        }
      } catch (Exception e) {
        // Failures in the update block are only logged, and the request still ends with 200.
        logger.trace("check version and update is Failed..." + e);
        logger.error("check version and update is Failed..." + e.getMessage());
      }
      response.setStatus(HttpServletResponse.SC_OK);
      return;
    } catch (BaseException e) {
      // Only a BaseException from the license or authorization steps reaches here, and it is
      // answered 500.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
      return;
    }
  }

  
  /**
   * Asks the service to build the device report for the comma-separated names in the body's
   * deviceName field, passing an empty list when the field is empty. The answer is 200 when the
   * report was created, 403 when not and 500 on any exception.
   */
  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/devices/createExcel/",
      method = RequestMethod.POST)
  public void createExcel(
      @PathVariable("cloudName") String pathCloudName,
      HttpServletRequest request,
      @RequestBody ReportQueryElement deviceQueryElement,
      HttpServletResponse response) {
    String cloudName = pathCloudName;
    logger.debug("Cloud name :" + cloudName);
    // Runs before the try block, so its exceptions are not mapped to 500 by this method.
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    if (!checkLicense(cl, response)) {
      logger.debug("Invalid Cloud Name.....");
      return;
    }
    try {
      int cloudId = cl.getCloud().getCloudId();
      String token = request.getHeader("token");
      if (!performAuthorization(cloudId, cl.getCloud().getCloudName(), token, response)) {
        return;
      }
      String deviceNames = deviceQueryElement.getDeviceName(); // comma-separated
                                                               // device names
      List<String> list = new ArrayList<>();
      if (!StringUtils.isEmpty(deviceNames)) {
        list = new ArrayList<String>(Arrays.asList(deviceNames.split(",")));
      }
      boolean isExcelCreated =
          deviceManagementService.createExcelForDevices(cloudId, list);
      if (isExcelCreated) {
        response.setStatus(HttpServletResponse.SC_OK);
      } else {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      }
    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

  }

  /**
   * Force-deletes a device by remote wipe, using the path cloud name as given for authorization
   * and lookups. A true wipe result is audited and answered 200, a false one 500, and a null
   * device sets no status.
   */
  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/device/forceDelete/{deviceUUID}",
      method = RequestMethod.DELETE)
  public void deleteDeviceByAdmin(
      @PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    String token = request.getHeader("token");
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();

      User user = new User();
      if (!performAuthorization(cloudId, cloudName, token, user, response)) {
        return;
      }

      boolean isRemoteWipe = false;
          Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId,
              cloudName, deviceUUID);

      if (device != null) {
          isRemoteWipe = deviceManagementService.remoteWipe(cloudId, cloudName,
              device);

          if (isRemoteWipe) {
            saveStatisticToDatabase(cloudName, cloudId, user, device);
            response.setStatus(HttpServletResponse.SC_OK);

        } else {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }

    } catch (EmptyResultDataAccessException e) {
      response.setStatus(HttpServletResponse.SC_CONFLICT);
      logger.trace("Exception" + e);
      logger.error("Exception" + e.getMessage());
    } catch (Exception e) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace("Exception" + e);
      logger.error("Exception" + e.getMessage());

    }
  }


  /**
   * Audits a forced deletion with the authorized caller as actor and the device name as target.
   */
  private void saveStatisticToDatabase(String cloudName, int cloudId, User user,
      Device device) {
    auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
        "deleted the device", user.getUserName(), device.getDeviceName(),
        "Portal", System.currentTimeMillis(),
        PCActionTypes.DEVICE_DELETE.getActionTypeValue());
  }


  /**
   * Counts entries that are not blocked and are not the incoming UUID. With entries for A
   * (active), B (blocked) and C (active) and incoming C, the count is 1.
   */
  private int activeuserssForDevice(List<DeviceElement> list, int cloudId,
      String cloudName, String deviceUUID) {
    int activeuserssForDevice = 0;
    for (DeviceElement element : list) {
      if (!element.isBlocked() && !element.getDeviceUUID().equals(deviceUUID)) {
        activeuserssForDevice++;
      }
    }
    return activeuserssForDevice;
  }


	/**
	 * Mails every admin of the cloud that a quota stopped a migration, with userLicense naming the
	 * quota in the support description. A failed admin lookup is logged, and the mail is still
	 * sent with the recipients gathered so far, possibly none.
	 */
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

		// The user name fills the device name, user name and action-on fields of the mail.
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

	/**
	 * Creates a local user from an AAD user already resolved by authorization code. The rights
	 * logic matches the password-based overload, but no quota mails are sent, and a null user or
	 * one without a product type returns false at once.
	 */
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

		// The overall user quota ends the migration; the quotas below drop only their own right.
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
			// The product type and the quotas have dropped every right, so no user is created.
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
		// A creation exception sets 401 and leaves success false; only a true result counts as
		// migrated.
		try {
			userCreated = managementService.createUserFromLdap(cloud.getCloudId(), cloudName, ldapUserElement, "AUTO",
					isSyncEnabled, isBackupEnabled, odbBkpEnabled, exchangeBkpEnabled);

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());

			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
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
		// Passes the raw ownerList header, the deviceUUID header and the authorized caller to the
		// service. The answer is 200 when the service reports success, 206 otherwise and 500 on
		// any exception.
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
				response.setStatus(HttpServletResponse.SC_OK);
			else
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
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
		// Returns the access-control record of the device in the deviceUUID header; any exception
		// gives an empty error element and 500.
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
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" end of getDeviceOwners ... ");
		return modelAndView;
	}

	/**
	 * Returns the devices granted through access control to the user in the Base64-encoded
	 * userName header. Callers may ask about themselves, or about anyone when admin or read-only
	 * admin.
	 */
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
			if (!performAuthorization(cloudId, cloudNameTemp, token, user, response)
					|| !mayAskFor(user, userName, response))
				return null;
			List<DeviceElement> deviceElement = deviceManagementService
					.getUserDeviceAccessControlByUserName(cloudId, userName);
			modelAndView.addObject(deviceElement);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		logger.debug(" end of getDeviceOwners ... ");
		return modelAndView;
	}

	/**
	 * Pages through devices for the JSON device list, with the caller's role choosing the query.
	 * Read-only admins get devices under the policies they manage, admins every device, and others
	 * their own devices. The list has blank names filled and is sorted by status, name and user,
	 * and the body carries paging metadata with the total count.
	 */
	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/all", method = RequestMethod.POST)
	public @ResponseBody Object getAllDevices(@PathVariable(value = "cloudName") String cloudNameParam,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "pageNumber") int pageNumber) {
		String cloudName = cloudNameParam;
		logger.debug("calling getAllDevices ... ");
		try {

			CloudLicenseTo cl = licenseService.validateLicense(cloudName);

			if (!checkLicense(cl, response)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}

			Cloud cloud = cl.getCloud();
			int cloudId = cloud.getCloudId();
			cloudName = cloud.getCloudName();

			String token = request.getHeader("token");
			User user = new User();
			if (!performAuthorization(cloudId, cloudName, token, user, response)) {
				// 1201 is the code placed in the JSON body when authorization fails.
				return toJSON(1201);
			}

			CloudPropertyElement cloudPropertyElement = licenseService.getCloudPropertyElement(cloudId);
			int pagNum = 0;

			// pageNumber is 1-based and becomes the 0-based index the service expects, so page 3
			// becomes index 2. Zero or negative values map to index 0.
			if (pageNumber > 0) {
				pagNum = pageNumber - 1;
			}
			List<String> policyNames = new ArrayList<>();

			// Read-only admins filter by the union of the backup, sync and ODB policy lists they
			// manage.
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
			// Read-only admin is tested before admin, so a user with both flags gets the read-only
			// view.
			if (user.isReadOnlyAdmin()) {
				devList = deviceManagementService.getAllDevicesForReadOnlyWithPagination(cloudId, pagNum, policyNames);
			} else if (user.isAdmin()) {
				// For admins the policy list is empty, since only read-only admins fill it.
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
						return Boolean.compare(hasNames(d1), hasNames(d2));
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
				// Normal users are not paged, so their total is the size of the list itself.
				totalRecordsCount = devList.size();
			}

			response.setStatus(HttpServletResponse.SC_OK);

			// The metadata uses the report row count from the cloud properties and the original
			// 1-based page number.
			return toJSON(HttpServletResponse.SC_OK,
					getMetadataElement(cloudPropertyElement.getReportRows(), pageNumber, totalRecordsCount,
							request.getRequestURI(), paramSet),
					devices);
		} catch (BaseException e) {
			// Only BaseException is caught here, and it is answered 400 with that code in the
			// body.
			logger.debug("EXception..." + e.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return toJSON(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Returns a device by its object id and echoes its UUID in the deviceUUID header. Any
	 * exception is answered 400 with an empty error element.
	 */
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
			// new ObjectId throws IllegalArgumentException for a string that is not 24 hex digits,
			// and the broad catch turns that into 400.
			Device de = deviceManagementService.getDeviceByObjectId(cloudId, cloudName, new ObjectId(deviceId));
			modelAndView.addObject(de);
			response.setHeader("deviceUUID", de.getDeviceUUID());
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			ErrorElement err = createErrorElement(null, null);
			modelAndView.addObject(err);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.trace(" BaseException  :" + e);
			logger.error(" BaseException  :" + e.getMessage());
		}
		logger.debug("end calling /getDeviceInfoForId ...");
		return modelAndView;
	}

}
