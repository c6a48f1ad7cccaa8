package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCClientTypes;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceRegistrationElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for fetching device and user information. this controller is
 * consumed by both web-ui and client apps.
 */
@Controller
public class DeviceManagementController extends BaseController {

  /** The logger. */
  private static Logger logger = LoggerFactory
      .getLogger(DeviceManagementController.class);

  /** The device management service. */
  @Autowired
  private DeviceManagementService deviceManagementService;

  @Autowired
  private UserManagementService managementService;

  @Autowired
  private LicenseService licenseService;

  @Autowired
  private AuthorizationService authorizationService1;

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
      // Returning null tells Spring the response is already handled, so whatever status
      // checkLicense left is what the client sees.
      if (!checkLicense(cl, response)) {
      	return null;
      }

      String token = request.getHeader("token");
      User user = new User();
      
      int cloudId = cl.getCloud().getCloudId();
      // From here on, the cloud name comes from the license record rather than the path, so later
      // calls use that value.
      cloudName = cl.getCloud().getCloudName(); 

      if(!performAuthorization(cloudId, cloudName, token, user, response)){
        return null;
      }
      
      // user was created empty and is only passed to performAuthorization before this call, so the
      // user name read here must come from that call.
      UserAnouncement anouncement = deviceManagementService
          .getDeviceAndClientDetailsForUser(cloudId, cloudName,
              user.getUserName());
      response.setStatus(HttpServletResponse.SC_OK);
      
      String applicationType = request.getContentType();
      if(applicationType == null){
        applicationType = "application/json";
      }

      // Only a Content-Type equal to "application/xml", in any case, selects XML;
      // "application/xml; charset=UTF-8" falls through to JSON, and a missing header was already
      // defaulted to JSON above.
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

    ModelAndView modelAndView = new ModelAndView();

    // This endpoint always renders XML, whatever the request content type.
    modelAndView.setViewName("xmlview");
    logger.debug("calling /getDeviceInfo ...");
    int cloudId;

    try {
      // A blank UUID is thrown as BaseException so that the catch below answers it with 400.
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
      // This catch must stay ahead of DataAccessException, its superclass, or Java rejects it as
      // unreachable. An empty result is answered with 409 and "Device not found."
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
      // Every BaseException here becomes 400, whatever its error status, unlike the other handlers
      // in this class.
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
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("xmlview");
    logger.debug("$%$%  calling /registerAsNewDevice ..."
        + deviceElement.getDeviceUUID());
    String username = request.getHeader("userName");
    String password = request.getHeader("password");
    String resgistration = request
        .getHeader("firstRegistration");
    String client = request.getHeader("clientType");
    // Without a clientType header, client type 1 is used.
    int clientType = 1;

    if (client != null) {
      clientType = PCClientTypes.getClientType(client);
    }

    // false enables the check for conflicting registered devices
    boolean forceReg = true;
    // Boolean.valueOf returns true only for "true" in any case, so any other header value, such as
    // "yes", turns the conflict check on.
    if (resgistration != null) {
      forceReg = Boolean.valueOf(resgistration);
    }

    DeviceRegistrationElement deviceRegistrationElement = new DeviceRegistrationElement();
    // A blank user name is rejected with 400 before the license is checked or the password is
    // used.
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

      user = managementService.authenticate(cloudId, cloudName, username,
          password);

      // A user with sync, backup and server backup all disabled gets status 425 with no body.
      if (!user.isSyncEnabled() && !user.isBackupEnabled()
          && !user.isServerBackupEnabled()) {
        response.setStatus(425);
        return null;
      }

    } catch (BaseException e) {
      // BaseException from license validation or authentication is answered through errorMessage,
      // before any device lookup.
      return errorMessage(response, modelAndView, e);
    }

    /*
     * return 420 device blocked && verify no of user devices > license return
     * 418
     */
    Device device = deviceManagementService.getDeviceProperties(cloudId,
        cloudName, deviceElement.getDeviceUUID());

    // A device with no stored properties (null) is not blocked and continues to registration.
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

    Cloud cloud = cl.getCloud();
    // The comparison is strictly greater, so with three devices allowed a count of 3 passes and 4
    // gets 418.
    if (activeDevicesForUser > cloud.getNoOfDevicesAllowed()) {
      ErrorElement err = createErrorElement(null, null);
      modelAndView.addObject(err);
      response.setStatus(418);
      return modelAndView;
    }

    try {
      if (deviceElement == null || !StringUtils.hasText(deviceElement.getDeviceName())
          || !StringUtils.hasText(deviceElement.getDeviceUUID())) {
        throw new BaseException("Invalid input parameters.");
      }
      logger.debug(" check for old tokens ***************** ");

      // getting token information
      AuthorizationTokens oldTokens = authorizationService1
          .getAuthorizationTokenForDeviceUUID(cloudId, cloudName,
              deviceElement.getDeviceUUID());

      List<AuthorizationTokens> existingDeviceConnections = authorizationService1
          .getLatestTokensByUserAndClientTypeForRegisterdDevices(cloudId,
              cloudName, user, clientType, cl.getCloud());

      // With forceReg false, an empty token list leaves isConfilcted true and yields 409; a null
      // list skips the check entirely. The device passes only if some token's unique id equals its
      // UUID.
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
      AuthorizationDeviceTo authorizationDeviceTo = deviceManagementService
          .registerDevice(cloudId, cloudName, deviceElement, oldTokens, user,
              clientType);
      // A null registration result is reported with 420, the same status as a blocked device.
      if (authorizationDeviceTo == null) {
        ErrorElement err = createErrorElement(null, null);
        modelAndView.addObject(err);
        response.setStatus(420);
        return modelAndView;
      }

      // new id created, then new token is created.
      authorizationService1.addTokenOrUpdate(cloudId, cloudName,
          authorizationDeviceTo.getAuthorizationTokens());

      // The body carries only the device name; the token is returned in a header instead.
      DeviceElement d = new DeviceElement();
      d.setDeviceName(authorizationDeviceTo.getDevice().getDeviceName());
      deviceRegistrationElement.setDeviceElement(d);
      modelAndView.addObject(deviceRegistrationElement);

      response.setHeader("backup-enabled",
          String.valueOf(user.isBackupEnabled()));
      response.setHeader("sync-enabled",
          String.valueOf(user.isSyncEnabled()));
      
      boolean isRestoreEnabled = isRestoreEnabledForCloud(cl);
      response.setHeader("restore-enabled",String.valueOf(isRestoreEnabled));
      response.setHeader("token", authorizationDeviceTo
          .getAuthorizationTokens().getToken());
      // This header is always "true".
      response.setHeader("isLdapEnabled", "true");
      response.setStatus(HttpServletResponse.SC_CREATED);

    } catch (DataIntegrityViolationException e) {
      // Listed before DataAccessException because it is a subclass; both currently produce the
      // same 500 response.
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
      // An error status of 0 is treated as unset and mapped to 400.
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
}
