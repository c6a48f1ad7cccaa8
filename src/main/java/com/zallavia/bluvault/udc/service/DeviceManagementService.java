/*
 * Declares device registration, lookup, blocking, container, backup-overview and reporting
 * operations. Most methods take an int id first, named either cloudId or tenantId. The container
 * register and remove methods take it second, three methods take a Cloud instead, and getUIVersion
 * takes no arguments. Devices are identified in several ways: by a UUID string, by a BSON
 * ObjectId, or by device name together with a user.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserDevicesElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.bson.types.ObjectId;

public interface DeviceManagementService {

	public DeviceElement registerUUID(int cloudId, String cloudName, String deviceUUID);

	/**
	 * Takes the device as a BSON ObjectId, whereas most lookups here use a UUID or name string.
	 */
	public Device getDeviceByObjectId(int cloudId, String userName, ObjectId deviceObjectId);

	public List<DeviceElement> getAllDevices(int cloudId, String cloudName);

	/**
	 * Has the same parameter list and return type as registerDeviceV2 below, taking the device
	 * element, its AuthorizationTokens, the User and an int client type; only the implementations
	 * tell the two apart.
	 */
	public AuthorizationDeviceTo registerDevice(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens deviceTokens, User user, int clientType);

	public AuthorizationDeviceTo registerDeviceV2(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens deviceTokens, User user, int clientType);

	public DeviceElement getDeviceInfo(int cloudId, String cloudName, String deviceUUID);

	public Device getDeviceProperties(int cloudId, String cloudName, String deviceUUID);

	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock);

	public DeviceElement updateInfo(int cloudId, String cloudName, DeviceElement deviceElement, User user);

	public List<DeviceElement> getDevicesForUser(int cloudId, String cloudName, String userName);

	public UserAnouncement getDeviceAndClientDetailsForUser(int cloudId, String cloudName, String userName);

	/**
	 * getDeviceByName is overloaded: this five-argument form adds a UUID and a device type, while
	 * the three-argument form below takes only a cloud name and a device name. Java picks the form
	 * by argument count and types.
	 */
	public Device getDeviceByName(int cloudId, String userName, String deviceName,String deviceUUID,String devType);
	
	/**
	 * Returns a list, so more than one Device may match the same name.
	 */
	public List<Device> getActiveDeviceByName(int cloudId, String userNameString, String deviceName,String deviceUUID);

	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String userNameString, String deviceName,String usernameString);

	public  void  updateDeviceDecoupled(int cloudId, String cloudName, String deviceUUID);

	public Device getDeviceByName(int cloudId, String cloudName, String deviceName);

	/**
	 * Takes both an admin user name and a user name, plus a boolean saying whether the request
	 * comes from an admin.
	 */
	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String adminUserName, String userName, String deviceUUID, boolean isRequestFromAdmin);
	
	public Device getDeviceByNameForUserId(int cloudId, String userName, String deviceName,ObjectId userId,String deviceType);
	
	/**
	 * Takes the certificate as raw bytes and returns a boolean verdict.
	 */
	public boolean checkDeviceCertAuth(int cloudId,byte[]devCert);

	/**
	 * The only method here with no tenant argument; it returns a single int.
	 */
	public int getUIVersion();

	/**
	 * Overloads getAllDevices, narrowing by a list of device names instead of a cloud name; the
	 * getDevicesForUser overload below does the same.
	 */
	public List<DeviceElement> getAllDevices(int cloudId, List<String> deviceNames);

	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, List<String> deviceNames);

	public void saveDeviceBackupOverView(int cloudId, Device device);

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overview);

	public List<UserDevicesElement> getAllUserDevices(int cloudId);

	public List<Device> getAllDevicesForUser(int tenantId, String cloudName, String userName);
	
	/**
	 * Takes the element before the cloud id, as removeContainer does, unlike most methods in this
	 * interface.
	 */
	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName);
	
	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String deviceUUID);

	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String deviceUUID);

	public boolean removeContainer(DeviceContainerElement device, int cloudId, String cloudName);
	
	public List<DeviceElement> getAllDevicesByGroup(int tenantId, Group group);

	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int tenantId, String deviceUUID, Group group);
	
	public boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement);

	/**
	 * Receives the HttpServletResponse and returns void, so any result reaches the caller only
	 * through that response.
	 */
	public void deleteDevice(int cloudId , String cloudName, String deviceUUID,HttpServletResponse response);

	public List<Device> getAllDeletedDevices(int cloudId, String userName);
	
	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(int cloudId, String cloudName, String userName, String deviceUUID);
	
	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String cloudName, String userName, String deviceUUID);
	
	/**
	 * The only method in this interface that declares throws Exception, so callers must catch or
	 * propagate any checked exception.
	 */
	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String userName, List<DeviceElement> devices) throws Exception;

	/**
	 * Returns a boxed Long, so a caller that unboxes it must handle null.
	 */
	public Long getFirstBackupEndDate(int cloudId, String id, String UUID);

	/**
	 * These overview-report updates take only the tenant id and return nothing, as does
	 * updateAllDeviceOverviewReport further down.
	 */
	public void updateOverviewReport(int tenantId);

	public void updateFirstBkpEndTimeOverviewReport(int tenantId);

	public void updateClientServiceVersion(int cloudId, String version, String deviceUUID);

	public void updateLastHeardTime(int cloudId, ObjectId object);

	/**
	 * Extends updateLastHeardTime with a policy modified time passed as a long.
	 */
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId deviceObjectId, long policyModifiedTime);

	public Device getDeviceByDeviceUUID(int cloudId, String cloudName, String deviceUUID);

	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String uuid);

	public void updateAllDeviceOverviewReport(int tenantId);

	public void updateDeviceName(int cloudId,String deviceName,String deviceUUID);

	public List<DeviceElement> getDevicesByUserNames(int cloudId, List<String> userNames);

	public boolean createExcelForDevices(int cloudId, List<String> deviceNames);

	public List<Device> getAllBlockedAndUnblockedDeviceForUser(int tenantId, String adminUserId, String userId);

	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement);

	public boolean remoteWipe(int cloudId, String cloudName, Device toBeDeletedDevice);

	public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId,	String uuid);

	public void saveStatisticToDatabase(int cloudId, String userId, String deviceId, String deviceInfoId,
			String string, String displayName, long timeness, int count);

	public List<DeviceElement> getUsersForDevice(int cloudId, String cloudName, String deviceName);

	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userId, String deviceName);

	public void saveO365BlackListUser(int cloudId, O365BlackListUser blackListUser);

	public void updateClientVersion(int tenantId, String clientVersion, String deviceUUID, String previousClientVersion);

	/**
	 * Takes the owner list as a single String rather than a collection, together with the device
	 * UUID and the acting User.
	 */
	public boolean updateDeviceOwnership(Cloud cloud, String ownerList, String deviceUUID, User user);

	public DeviceElement getUserDeviceAccessControl(int cloudId, String deviceUUID);

	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId userId);

	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName);
	
	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement);

	public long getAllDeviceCount(int cloudId);

	public void updateDevDisplayName(int cloudId, String displayName, String deviceUUID);

	public List<Device> getDevicesByUserName(int cloudId, String userName);
	
	/**
	 * Stores a MailBackupBatch together with an EventHub. EventHubManagementService declares a
	 * getMailBackupBatch with the same signature as the one below.
	 */
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub mSGEvent);

	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID);

	public List<DeviceElement> getDevicesByUser(int cloudId, String adminUserName, User user);

	/**
	 * The paginated listings take a page index and a list of policy names.
	 * getAllReadOnlyAdminDeviceCount takes the same kind of policy-name list and returns a long.
	 */
	public List<DeviceElement> getAllDevicesWithPagination(int cloudId, int pageIndex, List<String> policyNames);
	
	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId);
	
	public List<DeviceBackupOverView>  getAllDeviceBkpOverviewsForDeviceUUID(int cloudId, String uuid);

	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId, int pageIndex, List<String> policyNames);

	public long getAllReadOnlyAdminDeviceCount(int tenantId, List<String> policyNames);
	
	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, DeviceElement deviceElement);
}
