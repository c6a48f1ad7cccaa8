/*
 * Keeps a cloud's devices through the DAOs: registration and its token, block and unblock,
 * removal, device containers, ownership lists, the user's backup and sync policies, paged listings
 * and a spreadsheet export. Stored Device records always leave through toDeviceElement, so every
 * listing carries the same fields. Tokens tie the parts together: registerDeviceV2 sets the device
 * UUID as the token's uniqueId, and blocking and removal delete tokens by that uniqueId, so both
 * end the device's access. Paging reads its page size from the licence service's cloud properties,
 * and policy filters first turn policy names into user names.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.dto.AuthorizationDeviceTo;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.BSDeviceInfoElement;
import com.zallavia.paracloud.element.BluSyncGroupBackupPolicyElement;
import com.zallavia.paracloud.element.BluSyncGroupSyncPolicyElement;
import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.paracloud.element.DeviceContainerListElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.EditDeviceContainerElement;
import com.zallavia.paracloud.element.UserAnouncement;
import com.zallavia.paracloud.element.UserDevicesElement;
import com.zallavia.pcbd.dao.AuthorizationDao;
import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.dao.DeviceContainerDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceContainer;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.Group;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcsd.dao.SyncPolicyDao;
import com.zallavia.pcsd.domain.SyncPolicy;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.types.ObjectId;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class DeviceManagementServiceImpl implements DeviceManagementService {

	@Autowired
	private UserDao userDao;

	/**
	 * Read only by devicesPage, for the cloud's reportRows page size.
	 */
	@Autowired
	private LicenseService licenseService;

	@Autowired
	private DeviceContainerDao deviceContainerDao;

	@Autowired
	private DeviceDao deviceDao;

	/**
	 * Used to delete a device's tokens when it is blocked or removed.
	 */
	@Autowired
	private AuthorizationDao authorizationDao;

	@Autowired
	private BackupPolicyDao backupPolicyDao;

	@Autowired
	private SyncPolicyDao syncPolicyDao;

	/**
	 * Adds a device known only by its UUID; a DuplicateKeyException (a DataIntegrityViolationException)
	 * when the UUID exists.
	 */
	@Override
	public DeviceElement registerUUID(int cloudId, String cloudName, String deviceUUID) {
		deviceDao.addDeviceUUID(cloudId, deviceUUID);
		// The device is read back after the insert, so the element shows what was stored,
		// including its object id.
		return toDeviceElement(deviceDao.getDeviceByUUID(cloudId, deviceUUID));
	}

	@Override
	public Device getDeviceByObjectId(int cloudId, String userName, ObjectId deviceObjectId) {
		return deviceDao.getDeviceById(cloudId, deviceObjectId);
	}

	@Override
	public List<DeviceElement> getAllDevices(int cloudId, String cloudName) {
		return toDeviceElements(deviceDao.getAllDevices(cloudId));
	}

	/** The same registration as {@link #registerDeviceV2}. */
	@Override
	public AuthorizationDeviceTo registerDevice(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens deviceTokens, User user, int clientType) {
		return registerDeviceV2(cloudId, cloudName, deviceElement, deviceTokens, user, clientType);
	}

	/**
	 * Registers the device to the user; the arguments follow the callers (cloud name, device, the
	 * device's current token or null, user, client type). Stores the device (names, user, OS, client
	 * version; added when new) and its backup overview, and returns it with a new token bound to the
	 * device, for the caller to store: the device's current token record gets the new value, so the
	 * old value stops working. Null when the stored device is blocked.
	 */
	@Override
	public AuthorizationDeviceTo registerDeviceV2(int cloudId, String cloudName, DeviceElement deviceElement,
			AuthorizationTokens deviceTokens, User user, int clientType) {
		String deviceUUID = deviceElement.getDeviceUUID();
		// One lookup by UUID serves both the blocked check and the display-name fallback below.
		// Null means the UUID has not been registered yet.
		Device stored = deviceDao.getDeviceByUUID(cloudId, deviceUUID);
		// The check comes before any write, so a blocked device changes nothing: no device save,
		// no overview and no token, and the caller gets null.
		if (stored != null && stored.isBlocked()) {
			return null;
		}
		String displayName = deviceElement.getDisplayName();
		// A blank display name never overwrites a known one. Example: the element's display name
		// is empty and the stored one is "Office PC", so "Office PC" is kept. A first registration
		// with no display name takes the device name instead.
		if (!StringUtils.hasText(displayName)) {
			displayName = stored != null && StringUtils.hasText(stored.getDisplayName()) ? stored.getDisplayName()
					: deviceElement.getDeviceName();
		}
		// user must not be null, since its name is read here and below. The returned device, not
		// the element, is what the result and the overview's blocked flag use.
		Device device = deviceDao.saveRegisteredDevice(cloudId, deviceUUID, deviceElement.getDeviceName(),
				displayName, user.getUserName(), deviceElement.getOsType(), deviceElement.getClientVersion());
		// the device takes its policy now
		deviceDao.saveDeviceBkpOverview(cloudId, deviceUUID, user.getUserName(), device.isBlocked(), user.isActive(),
				user.isBackupEnabled(), System.currentTimeMillis());
		// A token record handed in is reused and changed in place, so the caller's object ends up
		// holding the new value. Otherwise a fresh record is built.
		AuthorizationTokens tokens = deviceTokens != null ? deviceTokens : new AuthorizationTokens();
		// A random UUID as text, 36 characters in the 8-4-4-4-12 form, becomes the new token value
		// on every registration.
		tokens.setToken(UUID.randomUUID().toString());
		// uniqueId is the device UUID, and blockUnblockDevice and removeDevice delete tokens by
		// this value.
		tokens.setUniqueId(deviceUUID);
		tokens.setUserName(user.getUserName());
		tokens.setUser(user);
		tokens.setClientType(clientType);
		AuthorizationDeviceTo authorizationDeviceTo = new AuthorizationDeviceTo();
		authorizationDeviceTo.setDevice(device);
		authorizationDeviceTo.setAuthorizationTokens(tokens);
		return authorizationDeviceTo;
	}

	/** The device with that UUID in the cloud; an EmptyResultDataAccessException when there is none. */
	@Override
	public DeviceElement getDeviceInfo(int cloudId, String cloudName, String deviceUUID) {
		// A null UUID also yields null here, so it throws the same not-found exception.
		Device device = getDeviceProperties(cloudId, cloudName, deviceUUID);
		if (device == null) {
			throw new EmptyResultDataAccessException("Device not found.", 1);
		}
		return toDeviceElement(device);
	}

	/** The device with that UUID in the cloud; or null. */
	@Override
	public Device getDeviceProperties(int cloudId, String cloudName, String deviceUUID) {
		return deviceUUID == null ? null : deviceDao.getDeviceByUUID(cloudId, deviceUUID);
	}

	@Override
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean toBlock) {
		// The device record is written first, then its overview status, then the tokens.
		// Unblocking restores no token; a fresh one comes from registering again.
		deviceDao.blockUnblockDevice(cloudId, cloudName, device, toBlock);
		deviceDao.updateDeviceStatusInOverview(cloudId, device.getDeviceUUID(), toBlock);
		if (toBlock) {
			// a blocked device may no longer use its token, whoever it belongs to
			authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, null, device.getDeviceUUID());
		}
	}

	@Override
	public DeviceElement updateInfo(int cloudId, String cloudName, DeviceElement deviceElement, User user) {
		// Throws EmptyResultDataAccessException for an unknown or null UUID, before anything is
		// written.
		Device device = getDeviceByDeviceUUID(cloudId, cloudName, deviceElement.getDeviceUUID());
		// Only the device name changes here. Display name, owners and versions stay as stored.
		deviceDao.updateDeviceByUUID(cloudId, device.getDeviceUUID(),
				Update.update("deviceName", deviceElement.getDeviceName()));
		// The element's blocked flag is always applied. An element with blocked false unblocks the
		// device, and one with true also deletes its tokens.
		blockUnblockDevice(cloudId, cloudName, device, deviceElement.isBlocked());
		// The device is read back after both writes, so the result shows the new name and block
		// state.
		return toDeviceElement(deviceDao.getDeviceByUUID(cloudId, device.getDeviceUUID()));
	}

	/**
	 * The devices registered by the user (Device.userName, ignoring case); the arguments follow the
	 * callers (cloud name, user name).
	 */
	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String cloudName, String userName) {
		return toDeviceElements(getDevicesByUserName(cloudId, userName));
	}

	/** The user's products and devices; the arguments follow the callers (cloud name, user name). */
	@Override
	public UserAnouncement getDeviceAndClientDetailsForUser(int cloudId, String cloudName, String userName) {
		UserAnouncement anouncement = new UserAnouncement();
		anouncement.setUserName(userName);
		// An unknown or null user still gets an answer. The flags keep UserAnouncement's defaults,
		// and the device list comes from getDevicesForUser, which is empty for a null name.
		User user = userName == null ? null : userDao.getUserByName(cloudId, userName);
		if (user != null) {
			anouncement.setBackupEnabled(user.isBackupEnabled());
			anouncement.setSyncEnabled(user.isSyncEnabled());
		}
		anouncement.setDevices(getDevicesForUser(cloudId, cloudName, userName));
		return anouncement;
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
	public void updateDeviceDecoupled(int cloudId, String cloudName, String deviceUUID) {
		deviceDao.updateDeviceByUUID(cloudId, deviceUUID, Update.update("decoupled", true));
	}

	/** A device of that name (ignoring case), of any user; or null. */
	@Override
	public Device getDeviceByName(int cloudId, String cloudName, String deviceName) {
		// Several users may have devices of the same name, and the first one the DAO returns wins.
		// A null name yields null without a query.
		List<Device> devices = deviceName == null ? new ArrayList<>()
				: deviceDao.getDevicesByDeviceName(cloudId, deviceName);
		return devices.isEmpty() ? null : devices.get(0);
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
		return PCHelperConstant.getUiVersion();
	}

	@Override
	public List<DeviceElement> getAllDevices(int cloudId, List<String> deviceNames) {
		return toDeviceElements(deviceDao.searchDevicesByNames(cloudId, null, deviceNames));
	}

	@Override
	public List<DeviceElement> getDevicesForUser(int cloudId, String userName, List<String> deviceNames) {
		// An empty or null name list means no filter, so all of the user's devices are returned,
		// not none.
		if (CollectionUtils.isEmpty(deviceNames)) {
			return toDeviceElements(deviceDao.getDeviceByUserName(cloudId, userName));
		}
		return toDeviceElements(deviceDao.searchDevicesByNames(cloudId, userName, deviceNames));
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
	public List<Device> getAllDevicesForUser(int tenantId, String cloudName, String userName) {
		return getDevicesByUserName(tenantId, userName);
	}

	@Override
	public void registerDeviceContainer(DeviceContainerElement deviceContainerElement, int cloudId, String cloudName) {
		// Without a container id a new container is built and saved. With one, the stored
		// container is edited in place.
		DeviceContainer container = new DeviceContainer();
		String containerId = deviceContainerElement.getContainerId();
		if (containerId != null) {
			// editing: the container must exist
			container = ObjectId.isValid(containerId)
					? deviceContainerDao.getContainerById(cloudId, new ObjectId(containerId)) : null;
			if (container == null) {
				throw new BaseException("No container with id " + containerId, HttpServletResponse.SC_NOT_FOUND);
			}
		}
		// The name is saved as given. Its uniqueness is checked by isContainerUnique, not here.
		container.setContainerName(deviceContainerElement.getContainerName());
		List<String> devices = deviceContainerElement.getDevices();
		// A null device list is stored as empty, so the saved container always holds a list.
		container.setDevices(devices == null ? new ArrayList<>() : devices);
		deviceContainerDao.saveContainer(cloudId, container);
	}

	@Override
	public DeviceContainerListElement getDeviceContainerElements(int cloudId, String deviceUUID) {
		DeviceContainerListElement listElement = new DeviceContainerListElement();
		// With no UUID there is no query, and an empty list element is returned.
		if (deviceUUID == null) {
			return listElement;
		}
		List<String> deviceUUIDs = new ArrayList<>();
		deviceUUIDs.add(deviceUUID);
		// The DAO takes a list of UUIDs, so a one-item list asks for the containers that hold this
		// device.
		for (DeviceContainer container : deviceContainerDao.getContainersByDevices(cloudId, deviceUUIDs)) {
			DeviceContainerElement element = new DeviceContainerElement();
			element.setContainerId(container.getId().toHexString());
			element.setContainerName(container.getContainerName());
			element.setDevices(container.getDevices());
			listElement.getDeviceContainers().add(element);
		}
		return listElement;
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainers(int cloudId, String deviceUUID) {
		return toEditElements(deviceContainerDao.getAllContainers(cloudId));
	}

	@Override
	public boolean removeContainer(DeviceContainerElement device, int cloudId, String cloudName) {
		// Containers are removed by name, not by id. The boolean is the DAO's answer.
		if (device.getContainerName() == null) {
			throw new BaseException("The container name is required", HttpServletResponse.SC_BAD_REQUEST);
		}
		return deviceContainerDao.removeContainerByName(cloudId, device.getContainerName());
	}

	@Override
	public List<DeviceElement> getAllDevicesByGroup(int tenantId, Group group) {
		// A null group, or one with no users, returns an empty list without a query.
		if (group == null || CollectionUtils.isEmpty(group.getUsers())) {
			return new ArrayList<>();
		}
		return toDeviceElements(deviceDao.getDevicesByUserNames(tenantId, group.getUsers()));
	}

	@Override
	public List<EditDeviceContainerElement> getAllDeviceContainersByGroup(int tenantId, String deviceUUID, Group group) {
		// the containers holding a device of a user of the group
		List<String> deviceUUIDs = new ArrayList<>();
		if (group != null) {
			for (Device device : deviceDao.getDevicesByUserNames(tenantId, group.getUsers())) {
				deviceUUIDs.add(device.getDeviceUUID());
			}
		}
		// No devices, or a null group, means no containers. The container DAO is then never asked
		// with an empty UUID list.
		if (deviceUUIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return toEditElements(deviceContainerDao.getContainersByDevices(tenantId, deviceUUIDs));
	}

	private List<EditDeviceContainerElement> toEditElements(List<DeviceContainer> containers) {
		List<EditDeviceContainerElement> elements = new ArrayList<>();
		for (DeviceContainer container : containers) {
			EditDeviceContainerElement element = new EditDeviceContainerElement();
			// Stored containers are expected to have an id. Its hex form is what
			// registerDeviceContainer and isContainerUnique take back as containerId.
			element.setContainerId(container.getId().toHexString());
			element.setContainerName(container.getContainerName());
			element.setDevices(container.getDevices());
			elements.add(element);
		}
		return elements;
	}

	@Override
	public boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement) {
		String containerName = deviceContainerElement.getContainerName();
		if (containerName == null || containerName.trim().isEmpty()) {
			throw new BaseException("The container name is required", HttpServletResponse.SC_BAD_REQUEST);
		}
		// unique when no container has the name, or only the one being edited
		DeviceContainer existing = deviceContainerDao.getContainerByName(cloudId, containerName);
		// Example: editing container X under its own name finds X, the ids match, and the result
		// is true. A new element with a null id and a taken name gets equals(null), which is
		// false, so it is not unique.
		return existing == null || existing.getId().toHexString().equals(deviceContainerElement.getContainerId());
	}

	@Override
	public void deleteDevice(int cloudId, String cloudName, String deviceUUID, HttpServletResponse response) {
		// 200 when the device existed and was removed; 404 when the UUID is null or no device
		// matched.
		response.setStatus(removeDevice(cloudId, deviceUUID) ? HttpServletResponse.SC_OK
				: HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public List<Device> getAllDeletedDevices(int cloudId, String userName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The user's backup policy (User.policyName) as sent to a registering device; the arguments
	 * follow the callers (cloud name, user name, device UUID). Null when the user or the policy is
	 * missing.
	 */
	@Override
	public BluSyncGroupBackupPolicyElement getBluSyncGroupPolicyElement(int cloudId, String cloudName, String userName,
			String deviceUUID) {
		User user = userName == null ? null : userDao.getUserByName(cloudId, userName);
		// A user without a policy name gets null without a policy lookup. Otherwise the policy is
		// found by name within the cloud.
		BackupPolicy policy = user == null || user.getPolicyName() == null ? null
				: backupPolicyDao.getBackupPolicyByName(cloudId, user.getPolicyName());
		if (policy == null) {
			return null;
		}
		BluSyncGroupBackupPolicyElement element = new BluSyncGroupBackupPolicyElement();
		// Only the name, device limit, folders and schedules are passed on to the device.
		element.setPolicyName(policy.getPolicyName());
		element.setNoOfDevicesAllowed(policy.getNoOfDevicesAllowed());
		element.setBackupFolders(policy.getBackupFolders());
		element.setSchedules(policy.getSchedules());
		return element;
	}

	/**
	 * The user's sync policy (User.syncPolicyName) as sent to a registering device; the arguments
	 * follow the callers (cloud name, user name, device UUID). Null when the user or the policy is
	 * missing.
	 */
	@Override
	public BluSyncGroupSyncPolicyElement getBluSyncGroupSyncPolicyElement(int cloudId, String cloudName,
			String userName, String deviceUUID) {
		User user = userName == null ? null : userDao.getUserByName(cloudId, userName);
		// Same lookup as the backup policy, keyed by the user's sync policy name. Only the name
		// and device limit are sent.
		SyncPolicy policy = user == null || user.getSyncPolicyName() == null ? null
				: syncPolicyDao.getSyncPolicyByName(cloudId, user.getSyncPolicyName());
		if (policy == null) {
			return null;
		}
		BluSyncGroupSyncPolicyElement element = new BluSyncGroupSyncPolicyElement();
		element.setPolicyName(policy.getPolicyName());
		element.setNoOfDevicesAllowed(policy.getNoOfDevicesAllowed());
		return element;
	}

	@Override
	public List<DeviceElement> getDeviceByDeviceNameAndUserName(int cloudId, String userName, List<DeviceElement> devices) throws Exception {
		// The LinkedHashSet keeps the order of first appearance and drops elements that are equal
		// under DeviceElement.equals.
		Set<DeviceElement> found = new LinkedHashSet<>();
		for (DeviceElement device : devices) {
			// Entries missing a device name or a user name are skipped rather than matched
			// loosely.
			if (StringUtils.hasText(device.getDeviceName()) && StringUtils.hasText(device.getUserName())) {
				found.addAll(toDeviceElements(
						deviceDao.getDevicesByNameAndUserName(cloudId, device.getDeviceName(), device.getUserName())));
			}
		}
		return new ArrayList<>(found);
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
	public void updateClientServiceVersion(int cloudId, String version, String deviceUUID) {
		deviceDao.updateDeviceByUUID(cloudId, deviceUUID, Update.update("clientServiceVersion", version));
	}

	@Override
	public void updateLastHeardTime(int cloudId, ObjectId object) {
		// the poll hands in the id of the device's backup overview
		deviceDao.updateLastHeardTime(cloudId, object);
	}

	@Override
	public void updateLastHeardTimeAndPolicyModifiedTime(int cloudId, ObjectId deviceObjectId, long policyModifiedTime) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getDeviceByDeviceUUID(int cloudId, String cloudName, String deviceUUID) {
		// A null UUID and an unknown UUID both throw, so callers never get null.
		Device device = deviceUUID == null ? null : deviceDao.getDeviceByUUID(cloudId, deviceUUID);
		if (device == null) {
			throw new EmptyResultDataAccessException("No device with UUID " + deviceUUID, 1);
		}
		return device;
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String uuid) {
		return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, uuid);
	}

	@Override
	public void updateAllDeviceOverviewReport(int tenantId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateDeviceName(int cloudId, String deviceName, String deviceUUID) {
		deviceDao.updateDeviceName(cloudId, deviceUUID, deviceName);
	}

	@Override
	public List<DeviceElement> getDevicesByUserNames(int cloudId, List<String> userNames) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean createExcelForDevices(int cloudId, List<String> deviceNames) {
		// Names are trimmed and blank ones dropped before the lookup. Example: [" pc1 ", ""]
		// becomes ["pc1"].
		List<String> names = new ArrayList<>();
		for (String name : deviceNames) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		File folder = new File(PCHelperConstant.getExcelFolder());
		// There is one file per cloud: cloud 7 gives devices_7.xlsx, and each call overwrites the
		// previous export.
		File file = new File(folder, "devices_" + cloudId + ".xlsx");
		// try-with-resources closes the workbook whether or not writing succeeds.
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			XSSFSheet sheet = workbook.createSheet("Devices");
			// The header is written first, so it lands in row 0 and device rows follow in the
			// DAO's order.
			addExcelRow(sheet, "Device Name", "Display Name", "User Name", "Device UUID", "OS Type", "Client Version",
					"Client Service Version", "Status");
			for (Device device : deviceDao.getDevicesByNames(cloudId, names)) {
				// Status is the only derived column: "Blocked" when isBlocked is true, "Active"
				// otherwise.
				addExcelRow(sheet, device.getDeviceName(), device.getDisplayName(), device.getUserName(),
						device.getDeviceUUID(), device.getOsType(), device.getClientVersion(),
						device.getClientServiceVersion(), device.isBlocked() ? "Blocked" : "Active");
			}
			// The folder is created only after the sheet is built. createDirectories does nothing
			// when the folder already exists.
			Files.createDirectories(folder.toPath());
			try (OutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}
			return true;
		} catch (IOException e) {
			LoggerFactory.getLogger(DeviceManagementServiceImpl.class)
					.error("Cannot write the devices spreadsheet " + file + ": " + e.getMessage());
			return false;
		}
	}

	private void addExcelRow(XSSFSheet sheet, String... values) {
		// Rows are created without gaps, so the physical row count is the next index. After the
		// header the count is 1, so the next row is 1.
		XSSFRow row = sheet.createRow(sheet.getPhysicalNumberOfRows());
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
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
	public boolean remoteWipe(int cloudId, String cloudName, Device toBeDeletedDevice) {
		// Wiping is removal: tokens, device and overviews all go. The result is false when the
		// device was not found.
		return removeDevice(cloudId, toBeDeletedDevice.getDeviceUUID());
	}

	/** Removes the device, its backup overviews and its tokens; false when there was no such device. */
	private boolean removeDevice(int cloudId, String deviceUUID) {
		if (deviceUUID == null) {
			return false;
		}
		// Tokens go first, and they are deleted even when no device record exists for the UUID.
		authorizationDao.deleteAuthTokenByUserAndUniqueID(cloudId, null, deviceUUID);
		return deviceDao.deleteDeviceAndOverviewsByUUID(cloudId, deviceUUID);
	}

	@Override
	public long getDeviceBackupOverviewCountByDeviceUUID(int cloudId, String uuid) {
		return deviceDao.countDeviceBkpOverviews(cloudId, uuid);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, String userId, String deviceId, String deviceInfoId, String string, String displayName, long timeness, int count) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The devices of that name (ignoring case), of any user; the arguments follow the callers (cloud
	 * name, device name).
	 */
	@Override
	public List<DeviceElement> getUsersForDevice(int cloudId, String cloudName, String deviceName) {
		// A null name returns an empty list without a query.
		return deviceName == null ? new ArrayList<>()
				: toDeviceElements(deviceDao.getDevicesByDeviceName(cloudId, deviceName));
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
	public void updateClientVersion(int tenantId, String clientVersion, String deviceUUID, String previousClientVersion) {
		deviceDao.updateDeviceByUUID(tenantId, deviceUUID, Update.update("clientVersion", clientVersion));
	}

	@Override
	public boolean updateDeviceOwnership(Cloud cloud, String ownerList, String deviceUUID, User user) {
		// Nothing is written when either value is null.
		if (ownerList == null || deviceUUID == null) {
			return false;
		}
		List<String> owners = new ArrayList<>();
		// The comma list is trimmed, blanks are dropped and repeats removed, keeping first order:
		// "alice, bob,,alice" gives [alice, bob]. The repeat check is case-sensitive, so "Alice"
		// and "alice" both stay. The stored owners list is replaced, not merged.
		for (String owner : ownerList.split(",")) {
			if (!owner.trim().isEmpty() && !owners.contains(owner.trim())) {
				owners.add(owner.trim());
			}
		}
		return deviceDao.updateDeviceByUUID(cloud.getCloudId(), deviceUUID, Update.update("owners", owners));
	}

	@Override
	public DeviceElement getUserDeviceAccessControl(int cloudId, String deviceUUID) {
		Device device = deviceDao.getDeviceByUUID(cloudId, deviceUUID);
		// Unlike getDeviceInfo, an unknown UUID gives null instead of throwing.
		return device == null ? null : toDeviceElement(device);
	}

	/** The devices shared with the user: those whose owners hold it, less those it registered. */
	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserId(int cloudId, ObjectId userId) {
		// An unknown user id yields an empty list.
		User user = userDao.getUserById(cloudId, userId);
		if (user == null) {
			return new ArrayList<>();
		}
		List<DeviceElement> shared = getUserDeviceAccessControlByUserName(cloudId, user.getUserName());
		// toDeviceElements always builds a new list, so removeIf alters only this result. Example:
		// alice is an owner of a device registered by bob and of one registered by "ALICE", so
		// only bob's device remains.
		shared.removeIf(device -> user.getUserName().equalsIgnoreCase(device.getUserName()));
		return shared;
	}

	@Override
	public List<DeviceElement> getUserDeviceAccessControlByUserName(int cloudId, String userName) {
		return toDeviceElements(deviceDao.getDevicesByOwner(cloudId, userName));
	}

	@Override
	public boolean registerOutlookBkpDevice(Cloud cloud, DeviceElement deviceElement) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getAllDeviceCount(int cloudId) {
		// A null user-name list counts every device, matching what devicesPage does for a null
		// filter.
		return deviceDao.countDevices(cloudId, null);
	}

	@Override
	public void updateDevDisplayName(int cloudId, String displayName, String deviceUUID) {
		deviceDao.updateDeviceByUUID(cloudId, deviceUUID, Update.update("displayName", displayName));
	}

	/** The devices registered by the user (Device.userName, ignoring case). */
	@Override
	public List<Device> getDevicesByUserName(int cloudId, String userName) {
		// A null user name returns an empty list without a query.
		return userName == null ? new ArrayList<>() : deviceDao.getDeviceByUserName(cloudId, userName);
	}

	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch, EventHub mSGEvent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getDevicesByUser(int cloudId, String adminUserName, User user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeviceElement> getAllDevicesWithPagination(int cloudId, int pageIndex, List<String> policyNames) {
		// An empty or null policy list passes null, which lists all devices. A non-empty list that
		// matches no users passes an empty list, so no devices are returned.
		List<String> userNames = CollectionUtils.isEmpty(policyNames) ? null : userNamesUnderPolicies(cloudId, policyNames);
		return devicesPage(cloudId, pageIndex, userNames);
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
	public List<DeviceElement> getAllDevicesForReadOnlyWithPagination(int cloudId, int pageIndex, List<String> policyNames) {
		// Unlike getAllDevicesWithPagination, an empty or null policy list still passes an empty
		// list here, so no devices are returned.
		return devicesPage(cloudId, pageIndex, userNamesUnderPolicies(cloudId, policyNames));
	}

	@Override
	public long getAllReadOnlyAdminDeviceCount(int tenantId, List<String> policyNames) {
		// The count uses the same user filter as the read-only listing, so it matches the pages
		// that listing returns.
		return deviceDao.countDevices(tenantId, userNamesUnderPolicies(tenantId, policyNames));
	}

	/** Maps the device's OneDrive folder, named after the device, to its UUID and user. */
	@Override
	public void saveOdbFolderNameTODeviceUUIDMapping(int cloudId, DeviceElement deviceElement) {
		deviceDao.saveOdbFolderMapping(cloudId, deviceElement.getDeviceName(), deviceElement.getDeviceUUID(),
				deviceElement.getUserName());
	}

	/**
	 * One page of devices (page index from 0, the cloud's reportRows per page; all devices when
	 * reportRows is not set): all devices when userNames is null, else those of the users.
	 */
	private List<DeviceElement> devicesPage(int cloudId, int pageIndex, List<String> userNames) {
		// A negative reportRows is clamped to 0, which means no page limit.
		int rows = Math.max(licenseService.getCloudPropertyElement(cloudId).getReportRows(), 0);
		// Example: pageIndex 2 with 25 rows skips 50 and takes 25. A negative page index counts as
		// 0, and with 0 rows the skip is always 0.
		int skip = Math.max(pageIndex, 0) * rows;
		return toDeviceElements(deviceDao.getDevicesPage(cloudId, userNames, skip, rows));
	}

	/** Names of the users under any of the (backup, sync or OneDrive) policies. */
	private List<String> userNamesUnderPolicies(int cloudId, List<String> policyNames) {
		List<String> userNames = new ArrayList<>();
		// An empty or null policy list yields an empty list without querying users.
		if (!CollectionUtils.isEmpty(policyNames)) {
			for (User user : userDao.getUsersUnderPolicies(cloudId, policyNames)) {
				userNames.add(user.getUserName());
			}
		}
		return userNames;
	}

	private List<DeviceElement> toDeviceElements(List<Device> devices) {
		List<DeviceElement> elements = new ArrayList<>();
		for (Device device : devices) {
			elements.add(toDeviceElement(device));
		}
		return elements;
	}

	/** The element of a stored device: its fields, the hex object id as deviceId and a copy of its owners. */
	private DeviceElement toDeviceElement(Device device) {
		DeviceElement element = new DeviceElement();
		// A device with no object id gives a null deviceId rather than failing.
		element.setDeviceId(device.getId() == null ? null : device.getId().toHexString());
		element.setDeviceUUID(device.getDeviceUUID());
		element.setDeviceName(device.getDeviceName());
		element.setDisplayName(device.getDisplayName());
		element.setUserName(device.getUserName());
		element.setDeviceType(device.getDeviceType());
		element.setOsType(device.getOsType());
		element.setClientVersion(device.getClientVersion());
		element.setClientServiceVersion(device.getClientServiceVersion());
		element.setBlocked(device.isBlocked());
		element.setDecoupled(device.isDecoupled());
		// The owners list is copied, so changing the element's list leaves the Device untouched. A
		// null list becomes empty.
		element.setOwners(device.getOwners() == null ? new ArrayList<>() : new ArrayList<>(device.getOwners()));
		return element;
	}
}
