package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.helper.utils.MD5Generator;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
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

  private static Logger logger = LoggerFactory
      .getLogger(DeviceManagementController.class);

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

  private ModelAndView errorMessage(HttpServletResponse response,
      ModelAndView modelAndView, BaseException e) {

    ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
    modelAndView.addObject(err);
    logger.debug("status message:" + e.getMessage());
    response.setStatus(e.getErrorStatus());

    return modelAndView;
  }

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

      int maxDeviceAllowed = getMaxDeviceAllowed(cl.getCloud(), user);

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
      logger.debug("max device allowed>>>>>>>>>>>" + maxDeviceAllowed);
      if (!deviceElement.isBlocked()
          && noOfDevicesConnectedForUser >= maxDeviceAllowed) {
        response.setStatus(418);
        return null;
      }

      DeviceElement devElement = deviceManagementService.updateInfo(cloudId,
          cloudName, deviceElement, user);

      modelAndView.addObject(devElement);
      response.setStatus(200);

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
      response.setStatus(409);

      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());

    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(500);

      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());

    } catch (BaseException e) {

      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(400);

      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }

    return modelAndView;
  }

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
      boolean blocked = Boolean.parseBoolean(request.getHeader("blocked"));
      if (!StringUtils.hasText(deviceUUIDs)) {
        throw new BaseException("Invalid Request.");
      }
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
      response.setStatus(409);

      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());

    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(500);

      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());

    } catch (BaseException e) {

      ErrorElement err = createErrorElement(e.getErrorCode(), null);
      modelAndView.addObject(err);
      response.setStatus(400);

      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
    }
  }

  private void updateDeviceInformationInBulk(String cloudName, String userName,
      HttpServletResponse response, ModelAndView modelAndView,
      CloudLicenseTo cl, int cloudId, User user, String deviceUUID,
      boolean blocked) {
    DeviceElement deviceElement = deviceManagementService.getDeviceInfo(
        cloudId, cloudName, deviceUUID);
    deviceElement.setBlocked(blocked);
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
    if (!deviceElement.isBlocked()
        && noOfDevicesConnectedForUser >= maxDevicesAllowed) {
      response.setStatus(418);
      return;
    }

    DeviceElement devElement = deviceManagementService.updateInfo(cloudId,
        cloudName, deviceElement, user);

    modelAndView.addObject(devElement);
    response.setStatus(200);

    auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
        "updated the device", userName, deviceElement.getDeviceName(),
        "Portal", System.currentTimeMillis(),
        PCActionTypes.DEVICE_UPDATE.getActionTypeValue());

  }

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
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser,
          response)) {
        return null;
      }
      Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId,
          cloudName, deviceUUID);
      deviceManagementService.blockUnblockDevice(cloudId, cloudName, device,
          toBlock);
      if (toBlock) {
        sendEmail("device-blocked", currentUser.getUserName(), userName,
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
      response.setStatus(200);
      return null;

    } catch (EmptyResultDataAccessException e) {
      ErrorElement err = createErrorElement(null, "Device not found.");
      modelAndView.addObject(err);
      response.setStatus(409);

      logger.trace(" EmptyResultDataAccessException  :" + e);
      logger.error(" EmptyResultDataAccessException  :" + e.getMessage());

    } catch (DataAccessException e) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(500);

      logger.trace(" DataAccessException  :" + e);
      logger.error(" DataAccessException  :" + e.getMessage());

    } catch (BaseException e) {

      ErrorElement err = createErrorElement(e.getErrorCode(), e.getMessage());
      modelAndView.addObject(err);
      response.setStatus(400);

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
      File file = new File("/var/lib/parablusys/bin/devID.txt");
      try (Scanner scan = new Scanner(file);) {
        logger.debug(" Inside checkDeviceId value for deviceID " + deviceId);
        deviceIdFromDevIdTxt = "";
        while (scan.hasNextLine()) {
          deviceIdFromDevIdTxt = scan.nextLine();
        }
        deviceIdFromDevIdTxt = MD5Generator
            .generateMD5OfString(deviceIdFromDevIdTxt + "SALT_PLACEHOLDER");
        if (deviceId.equals(deviceIdFromDevIdTxt)) {
          response.setStatus(200);
        } else {
          response.setStatus(400);
        }
      }

      catch (Exception e) {
        logger.trace(" Exception  :" + e);
        logger.error(" Exception  :" + e.getMessage());
      }
    } catch (Exception e) {
      response.setStatus(400);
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
    logger.debug(
        "Entering DeviceManagementController.auditDeviceDecoupled ....  ");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();
      cloudName = cl.getCloud().getCloudName();
      Device device = deviceManagementService.getDeviceProperties(cloudId,
          cloudName, deviceUUID);
      if (device == null) {
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
      AuthorizationTokens authorizationTokens = authorizationService1
          .getAuthorizationTokenForDeviceUUID(cloudId, cloudName, deviceUUID);
      User userObj = authorizationTokens.getUser();
      User user = userObj;
      logger.debug(device
          + "*****************auditDeviceDecoupled*************************************"
          + user);
      auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
          "decoupled device", user.getUserName(), device.getDeviceName(),
          "EndPoint", System.currentTimeMillis(),
          PCActionTypes.DEVICE_DECOUPLE.getActionTypeValue());
      sendEmail("decoupled-device", user.getUserName(), user.getUserName(),
          device.getDeviceName());
      deviceManagementService.updateDeviceDecoupled(cloudId, cloudName,
          deviceUUID);
      createAlertHistory(cloudId, cloudName, device, userObj);
      response.setStatus(200);

    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
      response.setStatus(500);
    }
    logger.debug(
        "End of DeviceManagementController.auditDeviceDecoupled ....  ");
  }

}
