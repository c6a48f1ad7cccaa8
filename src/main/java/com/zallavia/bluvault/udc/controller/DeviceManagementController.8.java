package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.ReportQueryElement;
import com.zallavia.pcbd.domain.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DeviceManagementController extends BaseController {

  private static Logger logger =
      LoggerFactory.getLogger(DeviceManagementController.class);

  @Autowired
  private DeviceManagementService deviceManagementService;

  @Autowired
  private LicenseService licenseService;

  

  @Autowired
  private AuditHistoryService auditHistoryService;

private void deleteDeviceInformationInBulk(String cloudName, String userName,
      HttpServletResponse response, ModelAndView modelAndView, CloudLicenseTo cl,
      int cloudId, String deviceUUID, String currentUserName) {
    DeviceElement deviceElement =
        deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
    if (StringUtils.hasText(deviceElement.getDeviceUUID())
        && StringUtils.hasText(deviceElement.getDeviceName())
        && StringUtils.hasText(userName)) {

      if (deviceElement.isBlocked() != true) {
        response.setStatus(403);
        return;
      } else {
        deviceManagementService.deleteDevice(cloudId, cloudName,
            deviceElement.getDeviceUUID(), response);
        if (response.getStatus() == 200) {
          sendEmail("device-deleted", currentUserName, deviceElement.getUserName(),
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
      List<DeviceElement> devList = deviceManagementService
          .getDeviceByDeviceNameAndUserName(cloudId, cloudName,
              userDevicesElementList.getDeviceList());
      logger.debug("device list " + devList.size());
      modelAndView.addObject(devList);
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Exception e) {
      logger.trace(" Exception  :" + e);
      logger.error(" Exception  :" + e.getMessage());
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
      boolean toBlock = Boolean
          .parseBoolean(request.getHeader("active"));
      User currentUser = new User();
      if (!performAuthorization(cloudId, cloudName, token, currentUser,
          response)) {
        return null;
      }
      for (String deviceUUID : deviceUUIDList) {
        Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId,
            cloudName, deviceUUID);
        deviceManagementService.blockUnblockDevice(cloudId, cloudName, device,
            toBlock);

        if (toBlock) {
          sendEmail("device-blocked", currentUser.getUserName(),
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
   * @param requestDeviceUUIDList
   * @param response
   * @param request url to call this web service
   * versions/{versionNumber}/clouds/{cloudName}/devices/delete/
   */
  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/devices/delete/",
      method = RequestMethod.PUT)
  public void deleteDevicesBulk(
      @PathVariable("cloudName") String pathCloudName,
      @RequestBody List<String> requestDeviceUUIDList,
      HttpServletRequest request, HttpServletResponse response) {
    String cloudName = pathCloudName;
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    String userName = request.getHeader("deletedBy");
    logger.debug("calling /devices/delete/ ....." + userName);
    try {
      List<String> deviceUUIDList = requestDeviceUUIDList;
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
      response.setStatus(400);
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
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
      cloudName = cl.getCloud().getCloudName();
      int cloudId = cl.getCloud().getCloudId();

      String deviceUUID = request.getHeader("deviceUUID");
      String productVersion = request.getHeader("productVersion");
      String serviceVersion = request.getHeader("serviceVersion");
      String reqDispalyName = request.getHeader("displayName");

      logger.debug(PCHelperConstant.isWinDeviceDisplayNameUpdate() + "...displayName..." + reqDispalyName);
      try {
        if (StringUtils.isEmpty(productVersion) || StringUtils.isEmpty(deviceUUID) || productVersion.equals("null")) {
          logger.debug("product version or uuid is empty.....");
          response.setStatus(406);
          return;
        }

        DeviceElement deviceElement = deviceManagementService.getDeviceInfo(cloudId, cloudName, deviceUUID);
        logger.debug(
            PCHelperConstant.isWinDeviceDisplayNameUpdate() + "...deviceElement..." + deviceElement.getDisplayName());
        if (deviceElement != null) {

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

          String clientVersion = deviceElement.getClientVersion();
          logger.debug("Device element product version..........." + clientVersion);

          if (clientVersion != null) {
            if (!clientVersion.contentEquals(productVersion)) {
              deviceManagementService.updateClientVersion(cloudId, productVersion, deviceUUID, clientVersion);
            }
          } else {
            deviceManagementService.updateClientVersion(cloudId, productVersion, deviceUUID, clientVersion);
          }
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
        logger.trace("check version and update is Failed..." + e);
        logger.error("check version and update is Failed..." + e.getMessage());
      }
      response.setStatus(HttpServletResponse.SC_OK);
      return;
    } catch (BaseException e) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      logger.trace(" BaseException  :" + e);
      logger.error(" BaseException  :" + e.getMessage());
      return;
    }
  }

  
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
    CloudLicenseTo cl = licenseService.validateLicense(cloudName);
    if (!checkLicense(cl, response)) {
      logger.debug("Invalid Cloud Name.....");
      return;
    }
    try {
      int cloudId = cl.getCloud().getCloudId();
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

  @RequestMapping(
      value = "versions/{versionNumber}/clouds/{cloudName}/device/forceDelete/{deviceUUID}",
      method = RequestMethod.DELETE)
  public void deleteDeviceByAdmin(
      @PathVariable("cloudName") String cloudName,
      @PathVariable("deviceUUID") String deviceUUID, HttpServletRequest request,
      HttpServletResponse response) {
    String cloudNameCopy = cloudName;

    String token = request.getHeader("token");
    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudNameCopy);
      if (!checkLicense(cl, response)) {
        return;
      }
      int cloudId = cl.getCloud().getCloudId();

      User user = new User();
      if (!performAuthorization(cloudId, cloudNameCopy, token, user, response)) {
        return;
      }

      boolean isRemoteWipe = false;
          Device device = deviceManagementService.getDeviceByDeviceUUID(cloudId,
              cloudNameCopy, deviceUUID);

      if (device != null) {
          isRemoteWipe = deviceManagementService.remoteWipe(cloudId, cloudNameCopy,
              device);

          if (isRemoteWipe) {
            saveStatisticToDatabase(cloudName, cloudId, user, device);
            response.setStatus(HttpServletResponse.SC_OK);

        } else {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }

    } catch (Exception e) {
      logger.trace("Exception" + e);
      logger.error("Exception" + e.getMessage());

    }
  }


  private void saveStatisticToDatabase(String cloudName, int cloudId, User user,
      Device device) {
    auditHistoryService.saveStatisticToDatabase(cloudId, cloudName,
        "deleted the device", user.getUserName(), device.getDeviceName(),
        "Portal", System.currentTimeMillis(),
        PCActionTypes.DEVICE_DELETE.getActionTypeValue());
  }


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

}
