package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.element.ErrorElement;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.util.DateUtil;
import com.zallavia.pcbd.domain.AlertHistory;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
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
	private CloudMailService cloudMailService;
	@Autowired
	private AlertHistoryService alertHistoryService;
	@Autowired 
	private AuditHistoryService auditHistoryService;
	
	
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

	private void sendEmail(String action, 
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
		
		User user = managementService.getUserDetails(1, "", userName);
		
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		emailRecipents.add(emailRecipent);
		email.setRecipents(emailRecipents);
		cloudMailService.sendMail(email);
	}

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
		if (val)
			return "Blocked";
		return "Active";
	}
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

		logger.trace("/cloud/{cloudName}/registerContainer/");
		try {
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
				
			if (deviceManagementService.isContainerUnique(cloudId,
					deviceContainerElement)) {
					deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId,
						cloudName);
					response.setStatus(200);
					auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Created the container", "", deviceContainerElement.getContainerName(), "Portal" , System.currentTimeMillis(), PCActionTypes.CREATE_CONTAINER.getActionTypeValue());
				
			} else {
				logger.debug("Container already exists in add container");
				response.setStatus(601);
			}

		} catch (Exception e) {
			response.setStatus(400);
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

			DeviceContainerListElement deviceContainerListElement = deviceManagementService.getDeviceContainerElements(cloudId, deviceUUID);
			
			modelAndView.addObject(deviceContainerListElement);
			response.setStatus(200);
		} catch (Exception e) {
			response.setStatus(400);
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
		return modelAndView;

	}
	
	@RequestMapping(value = "/cloud/{cloudName}/getAllContainers/", method = RequestMethod.POST)
	public ModelAndView getAllContainer(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {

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

			List<EditDeviceContainerElement> containers;
			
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
			response.setStatus(200);
		} catch (Exception e) {
			response.setStatus(400);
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
		logger.trace("/cloud/{cloudName}/removeContainer/");
		ModelAndView modelAndView = new ModelAndView();

		modelAndView.setViewName("jsonview");
		try {
			
			CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
			
			deviceManagementService.removeContainer(deviceContainerElement,
					cloudId, cloudName);
			auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Removed the container", "", deviceContainerElement.getContainerName(), "Portal", System.currentTimeMillis(), PCActionTypes.DELETE_CONTAINER.getActionTypeValue());

			response.setStatus(200);

		} catch (Exception e) {
			response.setStatus(400);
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
	 logger.debug("/cloud/{cloudName}/editContainer/");
	 ModelAndView modelAndView = new ModelAndView();
	 modelAndView.setViewName("jsonview");
	
	 try {
		 
		 CloudLicenseTo cl = licenseService.validateLicense(cloudName);
			if (!checkLicense(cl, response)) {
				return;
			}
			int cloudId = cl.getCloud().getCloudId();
	     if(deviceManagementService.isContainerUnique(cloudId, deviceContainerElement)) {
	    	 deviceManagementService.registerDeviceContainer(deviceContainerElement, cloudId, cloudName);
	    	 response.setStatus(200);
	    	 auditHistoryService.saveStatisticToDatabase(cloudId, cloudName, "Edited the container", "", deviceContainerElement.getContainerName(), "Portal" , System.currentTimeMillis(), PCActionTypes.UPDATE_CONTAINER.getActionTypeValue());

	    		  
	        }
	        else
	        {
	         logger.debug("Container already exists");
	          response.setStatus(601);
	        } 
	 } catch (Exception e) {
		 response.setStatus(400);
		 logger.trace(" Exception  :" + e);
		 logger.error(" Exception  :" + e.getMessage());
	 }
	
	}
	
	/**
	 * This api delete the device information and relatad infor
	 * @param cloudName1
	 * @param deviceElement
	 * @param userName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/delete/user/{userName}/", method = RequestMethod.PUT)

	public void deleteDevice(@PathVariable("cloudName") String cloudName1,
		@RequestBody DeviceElement deviceElement,		
		@PathVariable("userName") String userName, HttpServletRequest request,
		HttpServletResponse response) {

		String cloudName = cloudName1;
		logger.debug("calling /delete Device..." + deviceElement.isBlocked());
		try {
			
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
			
			Device storedDevice = deviceManagementService.getDeviceByDeviceUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
			// only blocked devices may be deleted
			if (!storedDevice.isBlocked()) {
				response.setStatus(HttpStatus.FORBIDDEN.value());
				return;
			}

			deviceManagementService.deleteDevice(cloudId, cloudName, deviceElement.getDeviceUUID(), response);
			
			if (response.getStatus() == 200) {
				auditHistoryService.saveStatisticToDatabase(cloudId,
						cloudName, "deleted Device:" + deviceElement.getDeviceName() + " of User:", currentUser.getUserName(),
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

	@RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/device/delete/{deviceUUID}/", method = RequestMethod.DELETE)

	public void deleteDeviceByDevicUUID(@PathVariable("cloudName") String cloudName1,
		@PathVariable("deviceUUID") String deviceUUID,	
		HttpServletRequest request,
		HttpServletResponse response) {

		String cloudName = cloudName1;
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
			
			if (response.getStatus() == 200) {
				String emailAction = "device-deleted";
				sendEmail(emailAction, currentUserName, userName, deviceName);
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
	 * @param cloudName1
	 * @param deviceElementList
	 * @param userName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "cloud/{cloudName}/device/delete/bulk/user/{userName}/", method = RequestMethod.PUT)
	public void deleteDevicesInBulk(@PathVariable("cloudName") String cloudName1,
		@RequestBody List<DeviceElement> deviceElementList,		
		@PathVariable("userName") String userName, HttpServletRequest request,
		HttpServletResponse response) {

		String cloudName = cloudName1;
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("xmlview");
		logger.debug("calling /delete Device..." + userName);
		String deviceUUIDs = request.getHeader("deviceUUIDs");
		try {
			
			if (!StringUtils.hasText(deviceUUIDs)) {
				throw new BaseException("Invalid Request.");
			}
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
	
	
	}
