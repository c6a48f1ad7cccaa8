package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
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
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.EndpointUiPreferencesElement;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Device registration endpoint: checks the license, resolves and authenticates the user, and
 * then registers the device and returns its policies.
 */
@Controller
public class DeviceManagementController extends BaseController {
  private static Logger logger = LoggerFactory.getLogger(DeviceManagementController.class);
  @Autowired private DeviceManagementService deviceManagementService;
  @Autowired private UserManagementService managementService;
  @Autowired private LicenseService licenseService;
  @Autowired private AuthorizationService authorizationService1;
  @Autowired private AuditHistoryService auditHistoryService;
  @Autowired private LdapService ldapService;

  @RequestMapping(value = "cloud/{cloudName}/register/device", method = RequestMethod.POST)
  public ModelAndView registerDevice(
      @PathVariable("cloudName") String cloudNameFromPath,
      @RequestBody DeviceElement deviceElement,
      HttpServletRequest request,
      HttpServletResponse response) {
    String cloudName = cloudNameFromPath;
    ModelAndView modelAndView = new ModelAndView();
    String contentType = request.getHeader("Content-Type");
    if (contentType.equalsIgnoreCase("application/json")) {
      logger.debug("@@@ calling register device JSON_VIEW /register/device ..." + contentType);
      modelAndView.setViewName("jsonview");
    } else {
      logger.debug("@@@ calling register device XML_VIEW  /register/device ..." + contentType);
      modelAndView.setViewName("xmlview");
    }
    String licenseEnabled = "";
    logger.debug("$%$%  calling /registerAsNewDevice ..." + deviceElement.getDeviceUUID());
    logger.debug(" ELEMENT .... " + deviceElement.toString());
    String username = request.getHeader("userName");
    String password = request.getHeader("password");
    logger.debug(username + " username .... ");
    String productVersion = request.getHeader("productVersion");
    logger.debug("THE PRODUCT VERSION OF AGENT IS>>>>>>" + productVersion);
    if (productVersion != null) {
      deviceElement.setClientVersion(productVersion);
    }
    String client = request.getHeader("clientType");
    int clientType = 1;
    if (client != null) {
      clientType = PCClientTypes.getClientType(client);
    }
    if (!org.apache.commons.lang.StringUtils.isEmpty(client) && !"portal".equalsIgnoreCase(client)) {
      client = client.toLowerCase();
    } else {
      client = "portal";
    }
    User user = new User();
    DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    if (!checkLicense(cl, response)) {
      logger.error(" Invlaid cloud license ....");
      return null;
    }
    cloudName = cl.getCloud().getCloudName();
    if (StringUtils.hasText(username)
        && deviceElement != null
        && StringUtils.hasText(deviceElement.getDeviceName())
        && StringUtils.hasText(deviceElement.getDeviceUUID())) {
      int cloudId = cl.getCloud().getCloudId();
      Device device =
          deviceManagementService.getDeviceProperties(
              cloudId, cloudName, deviceElement.getDeviceUUID());
      if (!isFeatureEnabled(cl, "Server Backup Enabled")) {
        UserElement userElement;
        try {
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
            if (userElement.isSuspended()) {
              logger.debug("User is suspended.....");
              response.setStatus(451);
              return null;
            }
          }
          if (userElement == null) {
            if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
              String encPwd = request.getHeader("encPwd");
              password = decryptBS(encPwd, "<decryption-key>");
              boolean success =
                  migrateUserFromAAD(username, password, cl, cl.getCloud(), cloudName, response);
              if (!success) {
                logger.error(
                    " Authentication failed form AAD for user " + username + "............");
                return null;
              }
              userElement = managementService.getUserByUserNameOrEmail(cl.getCloud(), username);
            } else if (isLdapEnabledForCloud(cl.getCloud())) {
              logger.debug("User is not our database so check in AD");
              boolean success =
                  checkWithADandMigrateUser(cl, cloudId, cloudName, username, response);
              if (!success) {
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
          BeanUtils.copyProperties(userElement, user);
          username = userElement.getUserName();
        } catch (BaseException e) {
          ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
          modelAndView.addObject(err);
          response.setStatus(400);
          logger.trace(" BaseException  :" + e);
          logger.error(" BaseException  :" + e.getMessage());
          return null;
        }
        try {
          if (!StringUtils.isEmpty(user.getPasswdHash())) {
            user = managementService.authenticate(cloudId, cloudName, username, password);
          } else {
            String encPwd = request.getHeader("encPwd");
            password = decryptBS(encPwd, "<decryption-key>");
            boolean isAuthenticated = false;
            if (isAADEnabled(cl.getCloud().getCloudCustomisableDetails())) {
              isAuthenticated = authenticateAADUser(cl.getCloud(), userElement, password);
            } else if (isLdapEnabledForCloud(cl.getCloud())) {
              Object[] objArr = ldapService.authenticate(username, password);
              isAuthenticated = (Boolean) objArr[0];
              licenseEnabled = (String) objArr[1];
            }
            if (!isAuthenticated) {
              logger.error(" Authentication failed  for user " + username + "............");
              response.setStatus(401);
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
            AuthorizationTokens authorizationTokens =
                authorizationService1.getAuthorizationTokenForUserName(
                    cloudId, cloudName, username);
            if (authorizationTokens == null) {
              UUID uuid = UUID.randomUUID();
              String token = String.valueOf(uuid);
              authorizationService1.addTokenByUser(cloudId, cloudName, token, username, clientType);
            }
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
        user = managementService.getAdminUserWithServerBackupEnabled(cloudId);
      }
      boolean isDeviceBlocked = false;
      if (device != null && device.isBlocked()) {
        isDeviceBlocked = true;
      }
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
        AuthorizationTokens oldTokens =
            authorizationService1.getAuthorizationTokenForDeviceUUID(
                cloudId, cloudName, deviceElement.getDeviceUUID());

        AuthorizationDeviceTo authorizationDeviceTo =
            deviceManagementService.registerDeviceV2(
                cloudId, cloudName, deviceElement, oldTokens, user, clientType);

        // DEVICE IS BLOCKED NULL HANDLE
        if (authorizationDeviceTo == null) {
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

        authorizationService1.addTokenOrUpdate(
            cloudId, cloudName, authorizationDeviceTo.getAuthorizationTokens());

        // Feature for external storage
        boolean isExternalStorageSelected = false;
        if (cl.getCloud().getExternalStorageAllowed() == 1) {
          isExternalStorageSelected = true;
        }

        Integer uiVersion = deviceManagementService.getUIVersion();
        response.addHeader("uiVersion", uiVersion.toString());
        response.addHeader(
            "isExternalStorageSelected", Boolean.toString(isExternalStorageSelected));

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

          logger.debug("Sync Enabled ");
          BluSyncGroupSyncPolicyElement groupSyncPolicyElement =
              deviceManagementService.getBluSyncGroupSyncPolicyElement(
                  cloudId, cloudName, user.getUserName(), d.getDeviceUUID());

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
        auditHistoryService.saveStatisticToDatabase(
            cloudId,
            cloudName,
            "registered a new device",
            user.getUserName(),
            authorizationDeviceTo.getDevice().getDeviceName(),
            "Endpoint",
            System.currentTimeMillis(),
            PCActionTypes.DEVICE_REGISTER.getActionTypeValue());
        response.addHeader("cloudName", cl.getCloud().getCloudName());
        response.setStatus(201);
      } catch (Exception e) {
        logger.trace(" Exception  :" + e);
        logger.error(" Exception  :" + e.getMessage());
        ErrorElement err = createErrorElement(null, null);
        modelAndView.addObject(err);
        response.setStatus(500);
      }
      return modelAndView;
    }
    response.setStatus(400);
    logger.error(" Invlaid UserName or devicename or deviceUUID ....");
    return null;
  }
}
