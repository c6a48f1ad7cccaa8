package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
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
import org.springframework.stereotype.Service;

@Service
public class DeviceManagementServiceImpl implements DeviceManagementService {

	@Override
	public DeviceElement registerUUID(int cloudId, String userName, String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByObjectId(int cloudId, String userName, ObjectId deviceObjectId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllDevices(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AuthorizationDeviceTo registerDevice(int cloudId, String userName, DeviceElement deviceElement, AuthorizationTokens authorizationTokens, User user, int timeDeviffTolerance) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AuthorizationDeviceTo registerDeviceV2(int cloudId, String userName, DeviceElement deviceElement, AuthorizationTokens authorizationTokens, User user, int timeDeviffTolerance) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DeviceElement getDeviceInfo(int cloudId, String userName, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceProperties(int cloudId, String userName, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void blockUnblockDevice(int cloudId, String userName, Device device, boolean status) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DeviceElement updateInfo(int cloudId, String userName, DeviceElement deviceElement, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserAnouncement getDeviceAndClientDetailsForUser(int tenantId, String userName, String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByName(int cloudId, String userName, String deviceName,String deviceUUID,String devType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getActiveDeviceByName(int cloudId, String userNameString, String deviceName,String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getActiveDeviceByNameAndUser(int cloudId, String userNameString, String deviceName,String usernameString) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDeviceDecoupled(int cloudId, String deviceObjectId, String decoupled) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByName(int cloudId, String userName, String deviceName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BSDeviceInfoElement getDeviceInfoForUserAndDeviceUUID(int cloudId, String adminUserName, String userName, String deviceUUID, boolean isRequestFromAdmin) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByNameForUserId(int cloudId, String userName, String deviceName,ObjectId userId,String deviceType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean checkDeviceCertAuth(int cloudId,byte[]devCert) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getUIVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllDevices(int cloudId, List<String> userNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String userId, List<String> userIds) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveDeviceBackupOverView(int cloudId, Device device) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overview) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<UserDevicesElement> getAllUserDevices(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getAllDevicesForUser(int tenantId, String username, String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String userId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String userId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String adminUserName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeContainer(DeviceContainerElement device, int cloudId, String adminUserName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllDevicesByGroup(int tenantId, Group group) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int tenantId, String userId, Group group) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteDevice(int cloudId , String adminUserName, String deviceObjectId,HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getAllDeletedDevices(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(int cloudId, String ownerId, String syncGroupId, String deviceUUId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String ownerId, String syncDeviceName, String accessUserName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String userName, List<DeviceElement> devices) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String id, String UUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateOverviewReport(int tenantId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateFirstBkpEndTimeOverviewReport(int tenantId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateClientServiceVersion(int cloudId, String deviceObjId, String version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateLastHeardTime(int cloudId, ObjectId object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId deviceObjectId, long policyModifiedTime) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByDeviceUUID(int cloudId, String userName, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateAllDeviceOverviewReport(int tenantId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDeviceName(int cloudId,String deviceName,String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getDevicesByUserNames(int cloudId, List<String> userNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createExcelForDevices(int cloudId, List<String> elements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getAllBlockedAndUnblockedDeviceForUser(int tenantId, String adminUserId, String userId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean registerOneDriveBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remoteWipe(int cloudId, String userId, Device toBeDeletedDevice) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String userId, String deviceId, String deviceInfoId, String string, String displayName, long timeness, int count) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getUsersForDevice(int cloudId, String userName, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByUserNameAndDeviceName(int cloudId, String userId, String deviceName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveO365BlackListUser(int cloudId, O365BlackListUser blackListUser) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateClientVersion(int tenantId, String clientVersion, String deviceId, String osType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean updateDeviceOwnership(Cloud cloud, String deviceUUID, String destUserId, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DeviceElement getUserDeviceAccessControl(int cloudId, String adminUserName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId adminUserId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String adminUserName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getAllDeviceCount(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDevDisplayName(int cloudId, String devUUID, String devDisplaayName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Device> getDevicesByUserName(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub mSGEvent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String backupbatch1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getDevicesByUser(int cloudId, String adminUserName, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllDevicesWithPagination(int cloudId, int pageLimit, List<String> elements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllUserDeviceAccessControl(int cloudId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceBackupOverView> getAllDeviceBkpOverviewsForDeviceUUID(int cloudId, String uuid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId, int pageLimit, List<String> elements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getAllReadOnlyAdminDeviceCount(int tenantId, List<String> elements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, DeviceElement deviceElement) {
		throw new UnsupportedOperationException();
	}
}

