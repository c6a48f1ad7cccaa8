package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.AADCredentialsElement;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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
public class DeviceManagementController extends BaseController {

    private static Logger logger = LoggerFactory.getLogger(DeviceManagementController.class);

    @Autowired
    private DeviceManagementService deviceManagementService;

    @Autowired
    private UserManagementService managementService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private AuthorizationService authorizationService1;

    @Autowired
    private AuditHistoryService auditHistoryService;

    @Autowired
    private AADManagementService aadManagementService;

    @Autowired
    private LdapService ldapService;

    /**
     * Registers a device: checks the license, handles AAD and LDAP login, validates the
     * user and device, and returns the device with its sync and backup policies.
     */
    @RequestMapping(value = "versions/{versionNumber}/cloud/{cloudName}/register/device", method = RequestMethod.POST)
    public ModelAndView registerDeviceNew(@PathVariable("cloudName") String cloudName1, @RequestBody DeviceElement deviceElement, HttpServletRequest request,
                                          HttpServletResponse response) {
        String cloudName = cloudName1;
        ModelAndView modelAndView = new ModelAndView();
        String contentType = request.getHeader("Content-Type");
        String macAddress = request.getHeader("mac-address");
        if (contentType.equalsIgnoreCase("application/json")) {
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

        boolean checkForMultipleUserandDevice = false;
        String checkForMultipleUserandDevice1 = request.getHeader("checkForMultipleUserandDevice");
        if (!StringUtils.isEmpty(checkForMultipleUserandDevice1)) {
            checkForMultipleUserandDevice = Boolean.parseBoolean(checkForMultipleUserandDevice1);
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

        if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails()) && StringUtils.isEmpty(password) && StringUtils.isEmpty(request.getHeader("encPwd"))) {
            String aadAuthCode = request.getHeader("aadAuthCode");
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
                String accessToken = request.getHeader("aadAccessToken");
                aadUserByCode = aadManagementService.getAADUserByCode(aadAuthCode, cl.getCloud(), false, "", accessToken);
                if (aadUserByCode == null) {
                    logger.debug("Failed to get aad user using aadAuthCode");
                    response.setStatus(436);
                    return null;
                }
                logger.debug("Got AAD user form aadAuthCode " + aadUserByCode.getUserPrincipalName());
                username = aadUserByCode.getUserPrincipalName();
                response.addHeader("access-token", aadUserByCode.getPassword());
                String deviceUUID = generateDeviceUIID(deviceElement.getDeviceName().toLowerCase(), username.toLowerCase());
                logger.debug("New device uuid based on aad login user name:" + deviceUUID);
                deviceElement.setDeviceUUID(deviceUUID);
            }
        }
        if ((StringUtils.hasText(username) && deviceElement != null && StringUtils.hasText(deviceElement.getDeviceName())
                && StringUtils.hasText(deviceElement.getDeviceUUID()))) {

            boolean isDeviceBlocked = false;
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

                List<DeviceElement> listForUsersforDevice = deviceManagementService.getUsersForDevice(cloudId, cloudName, deviceElement.getDeviceName());
                int activeUsersForDevice = activeuserssForDevice(listForUsersforDevice, cloudId, cloudName, deviceElement.getDeviceUUID());
                logger.debug("active users for the Device " + deviceElement.getDeviceName() + "is :" + " " + activeUsersForDevice);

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
                            Object[] objArr = ldapService.authenticate(username, password);
                            isAuthenticated = (boolean) objArr[0];
                            licenseEnabled = (String) objArr[1];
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
                        AuthorizationTokens authorizationTokens = authorizationService1.getAuthorizationTokenForUserName(cloudId, cloudName, username);
                        if (authorizationTokens == null) {
                            UUID uuid = UUID.randomUUID();
                            String token = String.valueOf(uuid);
                            authorizationService1.addTokenByUser(cloudId, cloudName, token, username, clientType);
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
                user = managementService.getAdminUserWithServerBackupEnabled(cloudId);
            }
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
                AuthorizationTokens oldTokens = authorizationService1.getAuthorizationTokenForDeviceUUID(cloudId, cloudName, deviceElement.getDeviceUUID());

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
                authorizationService1.addTokenOrUpdate(cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());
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

                long count = deviceManagementService.getDeviceBackupOverviewCountByDeviceUUID(cloudId, authorizationDeviceTo.getDevice().getDeviceUUID());
                if (count >= 2) {
                    logger.debug("$%$%$%$%$%$%$%$%$%$%$% There are duplicates deviceBkp overview are present for deviceUUID :" + deviceElement.getDeviceUUID() + " count of bkpOverview :" + count);
                    response.setStatus(500);
                    return null;
                }
                deviceManagementService.saveOdbFolderNameTODeviceUUIDMapping(cloudId, d);
                modelAndView.addObject(deviceRegistrationElement);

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
                response.setStatus(500);
            }
            return modelAndView;
        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error(" Invlaid UserName or devicename or deviceUUID ....");
        }
        return null;
    }
}
